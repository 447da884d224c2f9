/*
 * Drives turn-by-turn navigation. It builds a Directions API query from a DirectionsRequest, sends
 * it through a Volley queue, parses the JSON into Route and RouteStep objects and caches the
 * request and response on disk. It then matches each location fix against the active route and
 * publishes maneuver, distance, off-route, wrong-way and arrival updates to the map panels and to
 * speech. Location fixes and route changes are both posted to one looper worker thread, so
 * matching runs serially, while a reentrant stateLock guards the request, route and progress state
 * that public calls reach from other threads. Guidance runs only while the active flag is set (by
 * startRouteRequest or restoreNavigation) and currentRoute is non-null.
 */
package app.map;

import android.graphics.Color;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.maps.android.PolyUtil;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.ui.MapPanel;
import com.dorvero.urbanbiker.ui.NavigationPanel;
import com.dorvero.urbanbiker.ui.NavigationPanel.NavigationInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.SensorHub;
import app.integral.Smoothing;
import app.map2.MapLayers;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.tracking.LicenseManager;
import app.tracking.LocaleUtils;
import app.tracking.OneShotListener;
import app.tracking.ProfileManager;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationHandler
{
    /**
     * Result of matching a fix to the route. steps holds the step the rider is on and the
     * following step, with second null on the final step. distance is the summed length of all
     * steps after the first, or -1 when none has a known length.
     */
    public static class RouteMatch
    {
        private volatile Pair<RouteStep, RouteStep> steps = null;
        private volatile double distance = -1;

        public Pair<RouteStep, RouteStep> getSteps()
        {
            return steps;
        }

        public RouteMatch setSteps(Pair<RouteStep, RouteStep> steps)
        {
            this.steps = steps;
            return this;
        }

        public RouteMatch setDistance(double distance)
        {
            this.distance = distance;
            return this;
        }
    }

    /**
     * Snapshot of where a fix sits relative to one polyline segment: the segment's start and end
     * indices in Route.points and the straight-line distances to each. Every field uses -1 for
     * unset. matchRouteIndex keeps a current and a last instance to tell forward motion from
     * backward motion.
     */
    private static class PointProgress
    {
        private volatile int stepIndex = -1;
        private volatile int pointIndex = -1;
        private volatile int nextPointIndex = -1;

        private volatile double distanceToPoint = -1;
        private volatile double distanceToNextPoint = -1;

        public void reset()
        {
            this.stepIndex = -1;
            this.pointIndex = -1;
            this.nextPointIndex = -1;

            this.distanceToPoint = -1;
            this.distanceToNextPoint = -1;
        }

        /**
         * Copies all five fields; a null source leaves this instance unchanged.
         */
        public void copyFrom(PointProgress other)
        {
            if (null != other)
            {
                stepIndex = other.stepIndex;
                pointIndex = other.pointIndex;
                nextPointIndex = other.nextPointIndex;

                distanceToPoint = other.distanceToPoint;
                distanceToNextPoint = other.distanceToNextPoint;
            }
        }

        /**
         * stepIndex is not checked, so a progress counts as valid once both point indices and both
         * distances have been set to non-negative values.
         */
        public static boolean isValid(PointProgress self)
        {
            return (null != self
                    && self.pointIndex >= 0
                    && self.nextPointIndex >= 0
                    && self.distanceToPoint >= 0
                    && self.distanceToNextPoint >= 0
            );
        }

        // return  1 : we are behind
        //         2 : we are ahead
        //         3 : point is closer, next point is farther
        //         4 : point is farther, next point is closer
        //         0 : can't decide
        public int compareWith(PointProgress that, double accuracy)
        {
            int ret = 0;

            if (isValid(this) && isValid(that))
            {
                // Index comparison wins first. matchRouteIndex always sets nextPointIndex to
                // pointIndex + 1, so both tests move together, and a fix on an earlier segment
                // than the reference reads as behind.
                if ((this.pointIndex < that.pointIndex) || (this.nextPointIndex < that.nextPointIndex))
                {
                    ret = 1;
                }
                else if ((this.pointIndex > that.pointIndex) || (this.nextPointIndex > that.nextPointIndex))
                {
                    ret = 2;
                }
                else
                {
                    // Same segment, so the result depends on how the two distances moved. If the
                    // point got closer by more than accuracy and the next point got farther by
                    // more than half of it (as MyUtils.isLess/isGreater judge the margin), the
                    // rider is heading back toward the segment start (3); the mirror case gives 4.
                    // Smaller changes leave 0.
                    if (MyUtils.isLess(this.distanceToPoint,  that.distanceToPoint, accuracy))
                    {
                        if (MyUtils.isGreater(this.distanceToNextPoint,  that.distanceToNextPoint, accuracy / 2.0))
                        {
                            ret = 3;
                        }
                    }
                    else if (MyUtils.isGreater(this.distanceToPoint,  that.distanceToPoint, accuracy))
                    {
                        if (MyUtils.isLess(this.distanceToNextPoint,  that.distanceToNextPoint, accuracy / 2.0))
                        {
                            ret = 4;
                        }
                    }
                    else
                    {
                        // The distance to the point barely changed, so the next point alone
                        // decides, now against the full accuracy.
                        if (MyUtils.isLess(this.distanceToNextPoint,  that.distanceToNextPoint, accuracy))
                        {
                            ret = 4;
                        }
                        else if (MyUtils.isGreater(this.distanceToNextPoint,  that.distanceToNextPoint, accuracy))
                        {
                            ret = 3;
                        }
                    }
                }
            }

            return ret;
        }

        public int getStepIndex()
        {
            return stepIndex;
        }

        public PointProgress setStepIndex(int stepIndex)
        {
            this.stepIndex = stepIndex;
            return this;
        }

        public double getDistanceToPoint()
        {
            return distanceToPoint;
        }

        public PointProgress setDistanceToPoint(double distanceToPoint)
        {
            this.distanceToPoint = distanceToPoint;
            return this;
        }

        public double getDistanceToNextPoint()
        {
            return distanceToNextPoint;
        }

        public PointProgress setDistanceToNextPoint(double distanceToNextPoint)
        {
            this.distanceToNextPoint = distanceToNextPoint;
            return this;
        }

        public int getNextPointIndex()
        {
            return nextPointIndex;
        }

        public PointProgress setNextPointIndex(int nextPointIndex)
        {
            this.nextPointIndex = nextPointIndex;
            return this;
        }

        public PointProgress setPointIndex(int pointIndex)
        {
            this.pointIndex = pointIndex;
            return this;
        }
    }

    /**
     * Parameters of one directions query plus display data. A place id and a coordinate are
     * alternative ways to name the origin or destination, and toQueryString prefers the id.
     * transportMode codes 1, 2 and 4 become walking, bicycling and transit, and any other code
     * becomes driving.
     */
    public static class DirectionsRequest
    {
        private volatile LatLng origin = null;
        private volatile String originId = null;
        private volatile LatLng destination = null;
        private volatile String destinationId = null;
        private volatile String destinationName = null;
        private volatile Place place = null;
        /**
         * Straight-line distance from origin to destination as set by the callers; 0 until set.
         */
        private volatile double distance = 0;
        private volatile long transportMode = 1L;
        /**
         * Bit set of avoid flags: 1 tolls, 2 highways, 4 ferries, 8 indoor.
         */
        private volatile long options = 0L;
        private volatile boolean imperial = false;

        /**
         * Copies a fresh instance over this one, so every field returns to its default without
         * replacing the object. This matters because the handler's currentRequest is final and
         * shared.
         */
        public void reset()
        {
            copyFrom(new DirectionsRequest());
        }

        /**
         * Shallow copy of all ten fields; the Place and LatLng references are shared with the
         * source. A null source leaves this unchanged.
         */
        public DirectionsRequest copyFrom(DirectionsRequest that)
        {
            if (null != that)
            {
                this.origin = that.origin;
                this.originId = that.originId;
                this.destination = that.destination;
                this.destinationName = that.destinationName;
                this.destinationId = that.destinationId;
                this.place = that.place;
                this.distance = that.distance;
                this.transportMode = that.transportMode;
                this.options = that.options;
                this.imperial = that.imperial;
            }

            return this;
        }

        public String getDestinationId()
        {
            return destinationId;
        }

        public DirectionsRequest setDestinationId(String destinationId)
        {
            this.destinationId = destinationId;
            return this;
        }

        public LatLng getDestination()
        {
            return destination;
        }

        public DirectionsRequest setDestination(LatLng destination)
        {
            this.destination = destination;
            return this;
        }

        public String getDestinationName()
        {
            return destinationName;
        }

        public DirectionsRequest setDestinationName(String destinationName)
        {
            this.destinationName = destinationName;
            return this;
        }

        public Place getPlace()
        {
            return place;
        }

        public DirectionsRequest setPlace(Place place)
        {
            this.place = place;
            return this;
        }

        public double getDistance()
        {
            return distance;
        }

        public DirectionsRequest setDistance(double distance)
        {
            this.distance = distance;
            return this;
        }

        public long getOptions()
        {
            return options;
        }

        public DirectionsRequest setOptions(long options)
        {
            this.options = options;
            return this;
        }

        public String getOriginId()
        {
            return originId;
        }

        public DirectionsRequest setOriginId(String originId)
        {
            this.originId = originId;
            return this;
        }

        public LatLng getOrigin()
        {
            return origin;
        }

        public DirectionsRequest setOrigin(LatLng origin)
        {
            this.origin = origin;
            return this;
        }

        public long getTransportMode()
        {
            return transportMode;
        }

        public DirectionsRequest setTransportMode(long transportMode)
        {
            this.transportMode = transportMode;
            return this;
        }

        /**
         * Either a coordinate or a non-empty place id is enough; a name alone does not count.
         */
        public boolean hasDestination()
        {
            return ((null != getDestination()) || MyUtils.isNotEmpty(getDestinationId()));
        }

        public boolean isImperial()
        {
            return imperial;
        }

        public DirectionsRequest setImperial(boolean imperial)
        {
            this.imperial = imperial;
            return this;
        }

        /**
         * Reads the keys that toJson writes. Any missing key falls back to the default of a fresh
         * instance, and the two coordinates come from nested objects through jsonToLatLng. place
         * is neither written nor read, so it does not survive a round trip. A null json yields
         * null, not a default request.
         */
        static public DirectionsRequest fromJson(JSONObject json)
        {
            DirectionsRequest ret = null;

            if (null != json)
            {
                ret = new DirectionsRequest();

                {
                    ret.setDestinationId(JsonHelper.getStringOr(json, "destId", ret.getDestinationId()));
                    ret.setDestinationName(JsonHelper.getStringOr(json, "destName", ret.getDestinationName()));
                    ret.setDestination(JsonHelper.jsonToLatLng(JsonHelper.getJsonObject(json, "destLoc")));

                    ret.setOriginId(JsonHelper.getStringOr(json, "originId", ret.getOriginId()));
                    ret.setOrigin(JsonHelper.jsonToLatLng(JsonHelper.getJsonObject(json, "originLoc")));

                    ret.setDistance(JsonHelper.getDoubleOr(json, "distance", ret.getDistance()));

                    ret.setTransportMode(JsonHelper.getLongOr(json, "transportMode", ret.getTransportMode()));
                    ret.setOptions(JsonHelper.getLongOr(json, "options", ret.getOptions()));
                    ret.setImperial(JsonHelper.getBooleanOr(json, "isUnitsImperial", ret.isImperial()));
                }
            }

            return ret;
        }

        /**
         * Writes every field except place under the keys fromJson expects. The saved preferences
         * and the directions cache both use this form, so a key renamed here must be renamed there
         * too.
         */
        public JSONObject toJson()
        {
            JSONObject ret = new JSONObject();

            JsonHelper.putString(ret, "destId", getDestinationId());
            JsonHelper.putString(ret, "destName", getDestinationName());
            JsonHelper.putJsonObject(ret, "destLoc", JsonHelper.latLngToJson(getDestination()));

            JsonHelper.putString(ret, "originId", getOriginId());
            JsonHelper.putJsonObject(ret, "originLoc", JsonHelper.latLngToJson(getOrigin()));

            JsonHelper.putDouble(ret, "distance", getDistance());

            JsonHelper.putLong(ret, "transportMode", getTransportMode());
            JsonHelper.putLong(ret, "options", getOptions());
            JsonHelper.putBoolean(ret, "isUnitsImperial", isImperial());

            return ret;
        }

        /**
         * Builds the Directions API query without the key. Example: originId "abc", a destination
         * coordinate, transportMode 2, options 5 and metric units give
         * origin=place_id:abc&destination=<lat>,<lng>&mode=bicycling&units=metric&avoid=tolls|ferries.
         * With neither an id nor a coordinate, the parameter is sent with an empty value.
         */
        public String toQueryString()
        {
            String unitsText = "units=" + (imperial ? "imperial" : "metric");

            String transportModeText = "";
            switch ((int) transportMode)
            {
                case 1:
                {
                    transportModeText = "mode=walking";
                    break;
                }

                case 2:
                {
                    transportModeText = "mode=bicycling";
                    break;
                }

                case 4:
                {
                    transportModeText = "mode=transit";
                    break;
                }

                default:
                {
                    transportModeText = "mode=driving";
                    break;
                }
            }

            String optionsText = "";
            // Each set bit among 1, 2, 4 and 8 adds one avoid value. doAnd inserts the | separator
            // only between values, so options 6 gives &avoid=highways|ferries.
            if (options > 0)
            {
                boolean doAnd = false;
                optionsText += "&avoid=";

                if ((options & 1L) != 0)
                {
                    optionsText += "tolls";
                    doAnd = true;
                }

                if ((options & 2L) != 0)
                {
                    if (doAnd)
                    {
                        optionsText += "|";
                    }
                    optionsText += "highways";
                    doAnd = true;
                }

                if ((options & 4L) != 0)
                {
                    if (doAnd)
                    {
                        optionsText += "|";
                    }
                    optionsText += "ferries";
                    doAnd = true;
                }

                if ((options & 8L) != 0)
                {
                    if (doAnd)
                    {
                        optionsText += "|";
                    }
                    optionsText += "indoor";
                }
            }

            String originText = "origin=";
            if (MyUtils.isNotEmpty(originId))
            {
                originText = "origin=place_id:" + originId;
            }
            else if (null != origin)
            {
                originText = "origin=" + MyUtils.formatCoordinate(origin.latitude, 8) + "," + MyUtils.formatCoordinate(origin.longitude, 8);
            }

            String destinationText = "destination=";
            if (MyUtils.isNotEmpty(destinationId))
            {
                destinationText = "destination=place_id:" + destinationId;
            }
            else if (null != destination)
            {
                destinationText = "destination=" + MyUtils.formatCoordinate(destination.latitude, 8) + "," + MyUtils.formatCoordinate(destination.longitude, 8);
            }

            return originText + "&" + destinationText + "&" + transportModeText + "&" + unitsText + optionsText;
        }
    }

    /**
     * One route of a directions response: total distance (meters) and duration (seconds) as the
     * API reports them, the merged polyline of all steps in points, and the split by step in
     * steps. parseDirections trims the point shared by consecutive steps, so the step list sizes
     * add up to points.size(), which locateOnRoute relies on.
     */
    public static class Route
    {
        private volatile double distance = -1;
        private volatile double duration = -1;
        private volatile String summary = null;
        private volatile LatLngBounds bounds = null;
        private volatile LatLngBounds paddedBounds = null;
        private volatile List<RouteStep> steps = null;
        private volatile List<LatLng> points = null;

        public LatLngBounds getPaddedBounds()
        {
            return paddedBounds;
        }

        public List<LatLng> getPoints()
        {
            return points;
        }

        public List<RouteStep> getSteps()
        {
            return steps;
        }

        public Route setDistance(double distance)
        {
            this.distance = distance;
            return this;
        }

        public Route setDuration(double duration)
        {
            this.duration = duration;
            return this;
        }

        public Route setSummary(String summary)
        {
            this.summary = summary;
            return this;
        }

        /**
         * Also derives paddedBounds, grown by 400 through MyUtils.expandBounds. isWithinBounds
         * checks only the padded box, so a fix just outside the API's bounds still reaches
         * matching.
         */
        public Route setBounds(LatLngBounds bounds)
        {
            this.bounds = bounds;
            this.paddedBounds = MyUtils.expandBounds(bounds, 400);
            return this;
        }

        public Route setSteps(List<RouteStep> steps)
        {
            this.steps = steps;
            return this;
        }

        public Route setPoints(List<LatLng> points)
        {
            this.points = points;
            return this;
        }
    }

    /**
     * One segment of the route from maneuver to maneuver. travelMode uses the same codes as
     * DirectionsRequest.transportMode and defaults to 3, the code parseStep gives to "driving".
     * distance and duration stay -1 when the API omits them.
     */
    public static class RouteStep
    {
        private volatile double distance = -1;
        private volatile double duration = -1;
        private volatile int travelMode = 3;

        private volatile LatLng startLocation = null;
        private volatile LatLng endLocation = null;
        private volatile List<LatLng> points =  null;
        private volatile Maneuver maneuver = null;
        private volatile String instructions = null;

        public double getDistance()
        {
            return distance;
        }

        public RouteStep setDistance(double distance)
        {
            this.distance = distance;
            return this;
        }

        public RouteStep setDuration(double duration)
        {
            this.duration = duration;
            return this;
        }

        public LatLng getStartLocation()
        {
            return startLocation;
        }

        public RouteStep setStartLocation(LatLng startLocation)
        {
            this.startLocation = startLocation;
            return this;
        }

        public LatLng getEndLocation()
        {
            return endLocation;
        }

        public RouteStep setEndLocation(LatLng endLocation)
        {
            this.endLocation = endLocation;
            return this;
        }

        public List<LatLng> getPoints()
        {
            return points;
        }

        public RouteStep setPoints(List<LatLng> points)
        {
            this.points = points;
            return this;
        }

        public Maneuver getManeuver()
        {
            return maneuver;
        }

        public RouteStep setManeuver(Maneuver maneuver)
        {
            this.maneuver = maneuver;
            return this;
        }

        public RouteStep setTravelMode(int travelMode)
        {
            this.travelMode = travelMode;
            return this;
        }

        public String getInstructions()
        {
            return instructions;
        }

        public RouteStep setInstructions(String instructions)
        {
            this.instructions = instructions;
            return this;
        }


        /**
         * Maps one API step object. Missing numbers give -1, an unknown travel_mode leaves the
         * default 3, and a missing or unknown maneuver becomes Maneuver.NA, so a parsed step never
         * has a null maneuver. points is not set here; parseDirections attaches the decoded
         * polyline.
         */
        static public RouteStep parseStep(JSONObject step)
        {
            RouteStep ret = null;
            if (null != step)
            {
                ret = new RouteStep();
                final RouteStep finalRet = ret;

                JSONObject distance = JsonHelper.getJsonObject(step, "distance");
                JSONObject duration = JsonHelper.getJsonObject(step, "duration");

                {
                    double number = JsonHelper.getDoubleOr(distance, "value", -1.0);
                    finalRet.setDistance(number);
                }

                {
                    double number = JsonHelper.getDoubleOr(duration, "value", -1.0);
                    finalRet.setDuration(number);
                }

                JSONObject startLocation = JsonHelper.getJsonObject(step, "start_location");
                JSONObject endLocation = JsonHelper.getJsonObject(step, "end_location");

                {
                    // Absent coordinates fall back to a fixed sentinel value, and a pair is kept
                    // only if Smoothing.areValid accepts it; otherwise that location stays null.
                    double lat = JsonHelper.getDoubleOr(startLocation, "lat", -8.900295434028806e-308);
                    double lng = JsonHelper.getDoubleOr(startLocation, "lng", -8.900295434028806e-308);
                    if (Smoothing.areValid(lat, lng))
                    {
                        finalRet.setStartLocation(new LatLng(lat, lng));
                    }

                    lat = JsonHelper.getDoubleOr(endLocation, "lat", -8.900295434028806e-308);
                    lng = JsonHelper.getDoubleOr(endLocation, "lng", -8.900295434028806e-308);
                    if (Smoothing.areValid(lat, lng))
                    {
                        finalRet.setEndLocation(new LatLng(lat, lng));
                    }
                }

                {
                    String text = JsonHelper.getStringOr(step, "travel_mode", null);
                    if (MyUtils.stringEquals("driving", text))
                    {
                        finalRet.setTravelMode(3);
                    }
                    else if (MyUtils.stringEquals("walking", text))
                    {
                        finalRet.setTravelMode(1);
                    }
                    else if (MyUtils.stringEquals("bicycling", text))
                    {
                        finalRet.setTravelMode(2);
                    }
                    else if (MyUtils.stringEquals("transit", text))
                    {
                        finalRet.setTravelMode(4);
                    }
                }

                {
                    Maneuver maneuver =
                            Maneuver.fromLabel(
                                    JsonHelper.getStringOr(step, "maneuver", null)
                            );
                    finalRet.setManeuver(maneuver);
                }

                {
                    // Kept as HTML; announceStep converts it with Html.fromHtml before display and
                    // speech.
                    String text = JsonHelper.getStringOr(step, "html_instructions", null);
                    finalRet.setInstructions(text);
                }
            }

            return ret;
        }
    }

    /**
     * Parsed routes together with the root JSON they came from. The JSON is kept so that
     * saveRouteToCache can write the server's reply verbatim and restoreNavigation can parse it
     * again.
     */
    public static class DirectionsResponse
    {
        private volatile List<Route> routes = null;
        private volatile JSONObject json = null;

        public List<Route> getRoutes()
        {
            return routes;
        }

        public DirectionsResponse setRoutes(List<Route> routes)
        {
            this.routes = routes;
            return this;
        }

        public JSONObject getJson()
        {
            return json;
        }

        public DirectionsResponse setJson(JSONObject json)
        {
            this.json = json;
            return this;
        }
    }

    /**
     * 1000 km in meters. startNavigationFromLocation compares it with the straight-line distance
     * to the destination, not with a route length.
     */
    public static final double MAX_ROUTE_LENGTH = UnitConverter.kmToMeters(1000);
    /**
     * Static, so all instances serialize their reads and writes of the navigation preferences on
     * one lock.
     */
    private static final Object SAVE_LOCK = new Object();

    /**
     * Set once ensureLoaded has restored the saved request; volatile for the unlocked first check.
     */
    private volatile boolean cacheLoaded = false;
    /**
     * Reloaded before every request by loadApiKey.
     */
    private volatile String apiKey = null;

    private final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * Whether the last handled fix lay inside the route's padded bounds.
     */
    private final AtomicBoolean insideRouteBounds = new AtomicBoolean(false);
    /**
     * Set when a fix falls outside the padded bounds or no segment is near it. Cleared once
     * locateOnRoute places the fix on the route. It decides whether entering the reroute state is
     * announced.
     */
    private final AtomicBoolean gotOffRoute = new AtomicBoolean(false);

    /**
     * Guards only the one-time restore in ensureLoaded, separately from stateLock.
     */
    private final Lock loadLock = new ReentrantLock();
    /**
     * Reentrant, so a method holding it can call others that take it again, as setCurrentRoute
     * does through resetNavigation and applyRequest through updateSearchText.
     */
    private final Lock stateLock = new ReentrantLock();

    /**
     * Single looper thread. Location fixes, route swaps and request starts are all posted here, so
     * route matching never runs at the same time as a route swap.
     */
    private final ThreadUtils.LooperThread worker = new ThreadUtils.LooperThread("UrbanNavigationHandlerThread");
    /**
     * The latest directions request handed to Volley; replacing it cancels the previous one.
     */
    private final AtomicReference<StringRequest> pendingRequest = new AtomicReference<>(null);

    /**
     * Route being followed; null means no guidance. It is written only in setCurrentRoute and
     * resetNavigation.
     */
    private volatile Route currentRoute = null;
    /**
     * currentProgress is rebuilt on each fix. lastProgress is the reference it is compared with,
     * and matchRouteIndex overwrites it only when the new fix shows real movement.
     */
    private final PointProgress currentProgress = new PointProgress();
    private final PointProgress lastProgress = new PointProgress();

    /**
     * The instruction last shown, compared by reference against the route's steps and the four
     * marker steps below, so that each instruction is announced once per change.
     */
    private final AtomicReference<RouteStep> activeStep = new AtomicReference<>(null);
    /**
     * MyUtils.nowNanos time of the last wrong-way announcement, or -1 when the rider is not
     * considered to be going the wrong way.
     */
    private final AtomicLong offRouteStartTime = new AtomicLong(-1);
    /**
     * GPS time in nanoseconds at which activeStep last changed; it drives the 20 s fallback to the
     * continue instruction.
     */
    private final AtomicLong stepChangedTime = new AtomicLong(-1);

    /**
     * Match radius for step starts. It is 40 by default and is replaced on each fix inside the
     * bounds by the speed-based value from getCurrentSpeed.
     */
    private volatile double toleranceMeters = getDefaultPointTolerance();

    /**
     * Marker steps that carry no data. They serve only as identities for activeStep, so the
     * handler can tell which synthetic instruction is showing.
     */
    private final RouteStep continueStep = new RouteStep();
    private final RouteStep arrivalStep = new RouteStep();
    private final RouteStep rerouteStep = new RouteStep();
    private final RouteStep wrongWayStep = new RouteStep();

    /**
     * Accumulated panel state. publishUiState merges every partial update into it, and
     * applyUiState hands it to panels.
     */
    private final NavigationPanel.NavigationInfo uiState = new NavigationPanel.NavigationInfo();
    /**
     * The destination the user chose. The object is final and reused, and its fields are changed
     * one by one under stateLock.
     */
    private final DirectionsRequest currentRequest = new DirectionsRequest();

    public NavigationHandler()
    {
    }

    private void clearUiState()
    {
        uiState.setDirectionsDefaults();
    }

    /**
     * Merges a fresh defaults object into uiState instead of setting the defaults on it in place,
     * as clearUiState does.
     */
    private void resetUiState()
    {
        NavigationInfo reset = new NavigationInfo().setDirectionsDefaults();
        uiState.merge(reset);
    }

    /**
     * Turns a Directions API JSON root into routes, reading only the first leg of each. A route is
     * dropped when it has no steps array or no decodable polyline. The whole result is null when
     * the json is null, has no routes array, or no route survives.
     */
    public static DirectionsResponse parseDirections(@Nullable JSONObject json)
    {
        DirectionsResponse ret = null;

        if (null != json)
        {
            JSONArray routes = JsonHelper.getJsonArray(json, "routes");
            if (null != routes)
            {
                List<Route> tmpRoutes = new ArrayList<>();

                for (int i = 0; i < routes.length(); ++i)
                {
                    JSONObject route = JsonHelper.getJsonObjectAt(routes, i);
                    JSONObject leg = JsonHelper.getJsonObjectAt(JsonHelper.getJsonArray(route, "legs"), 0);
                    JSONArray steps = JsonHelper.getJsonArray(leg, "steps");

                    if (null != steps)
                    {
                        String summary = JsonHelper.getStringOr(route, "summary", null);
                        JSONObject bounds = JsonHelper.getJsonObject(route, "bounds");
                        JSONObject northEast = JsonHelper.getJsonObject(bounds, "northeast");
                        JSONObject southWest = JsonHelper.getJsonObject(bounds, "southwest");

                        // Fixed sentinel fallbacks; the bounds are applied below only if both
                        // corners pass Smoothing.areValid.
                        double northLat = JsonHelper.getDoubleOr(northEast, "lat", -8.900295434028806e-308);
                        double northLng = JsonHelper.getDoubleOr(northEast, "lng", -8.900295434028806e-308);
                        double southLat = JsonHelper.getDoubleOr(southWest, "lat", -8.900295434028806e-308);
                        double southLng = JsonHelper.getDoubleOr(southWest, "lng", -8.900295434028806e-308);

                        JSONObject totalDistance = JsonHelper.getJsonObject(leg, "distance");
                        JSONObject totalDuration = JsonHelper.getJsonObject(leg, "duration");

                        double distance = JsonHelper.getDoubleOr(totalDistance, "value", -1.0);
                        double duration = JsonHelper.getDoubleOr(totalDuration, "value", -1.0);

                        // stepPoints refers to the previous step's own point list, the same object
                        // stored on that step, so trimming it keeps that step consistent with
                        // tmpPoints.
                        List<RouteStep> tmpSteps = new SimpleList<>();
                        List<LatLng> tmpPoints = new SimpleList<>();
                        List<LatLng> stepPoints = null;

                        for (int j = 0; j < steps.length(); ++j)
                        {
                            JSONObject step = JsonHelper.getJsonObjectAt(steps, j);
                            JSONObject polyLine = JsonHelper.getJsonObject(step, "polyline");
                            String points = JsonHelper.getStringOr(polyLine, "points", null);
                            if (MyUtils.isNotEmpty(points))
                            {
                                List<LatLng> tmp = PolyUtil.decode(points);
                                if (null != tmp)
                                {
                                    tmpSteps.add(RouteStep.parseStep(step).setPoints(tmp));

                                    LatLng last = CollectionUtils.lastOfList(tmpPoints);
                                    LatLng first = CollectionUtils.firstOfList(tmp);

                                    // When a step starts where the previous one ended (per
                                    // AppUtils.isNearby), the previous copy of that point is
                                    // dropped from both the merged list and the previous step, so
                                    // the shared point appears once. Example: steps of 5 and 4
                                    // points with a shared joint give a merged list of 8 and step
                                    // sizes of 4 and 4, which still add up to 8.
                                    if (AppUtils.isNearby(UnitConverter.latLngToLocation(last), UnitConverter.latLngToLocation(first)))
                                    {
                                        CollectionUtils.removeLastOfList(tmpPoints);
                                        CollectionUtils.removeLastOfList(stepPoints);
                                    }

                                    tmpPoints.addAll(tmp);
                                    stepPoints = tmp;
                                }
                            }
                        }

                        // A route is kept only if at least one step decoded. Summary, distance,
                        // duration and bounds are optional and keep their defaults when missing,
                        // negative or invalid.
                        if (CollectionUtils.isNotEmpty(tmpPoints))
                        {
                            Route entry = new Route();
                            entry.setSteps(tmpSteps);
                            entry.setPoints(tmpPoints);

                            if (null != summary)
                            {
                                entry.setSummary(summary);
                            }

                            if (distance >= 0)
                            {
                                entry.setDistance(distance);
                            }

                            if (duration >= 0)
                            {
                                entry.setDuration(duration);
                            }

                            if (Smoothing.areValid(northLat, northLng)
                                && Smoothing.areValid(southLat, southLng))
                            {
                                LatLngBounds b = new LatLngBounds(
                                        new LatLng(southLat, southLng), new LatLng(northLat, northLng)
                                );
                                entry.setBounds(b);
                            }

                            tmpRoutes.add(entry);
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(tmpRoutes))
                {
                    DirectionsResponse tmpResponse = new DirectionsResponse();
                    tmpResponse.setJson(json);
                    tmpResponse.setRoutes(tmpRoutes);
                    ret = tmpResponse;
                }
            }
        }

        return ret;
    }

    /**
     * Calls MapLayers.refresh before reading the spare key; requestDirections refuses to send when
     * the resulting key is empty.
     */
    private void loadApiKey()
    {
        MapLayers.refresh();
        apiKey = MapLayers.getSpareKeyOne();
    }

    /**
     * Returns true when the directions file exists and both its params and its response parse. It
     * does not compare them with the current request, so any usable cached route counts.
     */
    private boolean matchesCachedRoute()
    {
        boolean ret = false;

        File file = ProfileManager.getDirectionsFile();
        if (null != file)
        {
            JSONObject json = JsonHelper.readJsonFile(file);

            DirectionsRequest thatParams = DirectionsRequest.fromJson(JsonHelper.getJsonObject(json, "params"));
            DirectionsResponse thatResponse = parseDirections(JsonHelper.getJsonObject(json, "response"));

            ret = MyUtils.areNonNull(thatParams, thatResponse);
        }

        return ret;
    }

    /**
     * Runs on the worker for each fix while navigating. Inside the padded bounds it refreshes the
     * tolerance from speed, matches the fix to a step, and updates the arrival, next-step or
     * continue instruction and the near and far distance texts. Outside the bounds, or without a
     * match, it switches to the reroute state and shows the straight-line distance to the route
     * end.
     */
    private void onLocationUpdate(@NonNull Location location, long gpsTimeNanos)
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            if (isNavigating())
            {
                final Route route = currentRoute;
                boolean handled = false;

                if (isWithinBounds(route, UnitConverter.locationToLatLng(location)))
                {
                    insideRouteBounds.set(true);

                    // A negative speed means no usable reading, so the previous tolerance stays.
                    double currentSpeed = getCurrentSpeed();
                    if (currentSpeed >= 0)
                    {
                        toleranceMeters = currentSpeed;
                    }

                    RouteMatch match = matchLocationToRoute(route, location, toleranceMeters);

                    if (null != match && null != match.getSteps())
                    {
                        handled = true;

                        Pair<RouteStep, RouteStep> stepPair = match.getSteps();

                        double distanceAfterStep = match.distance;
                        double distanceToDestination = -1;

                        // On the last step second is null, so the fix is checked against the
                        // route's end. Otherwise it is checked against the start of the next step,
                        // where that step's maneuver happens.
                        boolean measureToEnd = (null == stepPair.second);
                        RouteStep step = measureToEnd ? stepPair.first : stepPair.second;

                        boolean reachedEnd = false;

                        if (null != step)
                        {
                            if (measureToEnd)
                            {
                                Location endLocation = UnitConverter.latLngToLocation(step.getEndLocation());
                                if (null != endLocation)
                                {
                                    reachedEnd = true;
                                    distanceToDestination = AppUtils.distanceBetween(location, endLocation);

                                    // Arrival needs half the tolerance: with the default 40, the
                                    // rider must be within 20 of the end point. Farther away,
                                    // reachedEnd is cleared and the block below falls back to
                                    // measuring from the start of the last step, overwriting the
                                    // distance text.
                                    if (distanceToDestination <= toleranceMeters / 2.0)
                                    {
                                        if (updateActiveStep(arrivalStep, gpsTimeNanos))
                                        {
                                            announceArrival();
                                        }
                                    }
                                    else
                                    {
                                        reachedEnd = false;
                                    }

                                    updateDistance(distanceToDestination);
                                    // The far distance adds the lengths of all later steps. On the
                                    // last step remainingDistance gives -1, which is passed
                                    // through and blanks the far text.
                                    announceFarDistance((distanceAfterStep >= 0) ? (distanceToDestination + distanceAfterStep) : distanceAfterStep);
                                }
                            }

                            if (!reachedEnd)
                            {
                                Location startLocation = UnitConverter.latLngToLocation(step.getStartLocation());
                                if (null != startLocation)
                                {
                                    distanceToDestination = AppUtils.distanceBetween(location, startLocation);

                                    // Within tolerance of the next maneuver point the step's
                                    // instruction is announced, once, because updateActiveStep
                                    // reports only a change.
                                    if ((distanceToDestination <= toleranceMeters))
                                    {
                                        if (updateActiveStep(step, gpsTimeNanos))
                                        {
                                            announceStep(step);
                                        }
                                    }
                                    else if ((activeStep.get() == rerouteStep) || (null == activeStep.get()))
                                    {
                                        // Coming back from the reroute state, or on the first
                                        // match, the continue instruction with its alert icon is
                                        // shown at once.
                                        announceContinueAlert();
                                        updateActiveStep(continueStep, gpsTimeNanos);
                                    }
                                    else if (activeStep.get() != continueStep)
                                    {
                                        // Otherwise the display falls back to plain continue once
                                        // 20 s of GPS time have passed since the last instruction
                                        // change. Example: a turn announced at GPS time t keeps
                                        // showing until a fix at t + 20 s or later.
                                        final long continuePeriod = UnitConverter.secondsToNanos(20);

                                        long time = stepChangedTime.get();
                                        if (time != -1)
                                        {
                                            if (MyUtils.isElapsed(gpsTimeNanos, time, continuePeriod))
                                            {
                                                announceContinue(false);
                                                updateActiveStep(continueStep, gpsTimeNanos);
                                            }
                                        }
                                    }

                                    updateDistance(distanceToDestination);
                                    // Example: the next step starts 80 away and the steps after
                                    // the current one measure 300 and 500, so the far distance is
                                    // 80 + 300 + 500 = 880, shown in km or miles.
                                    announceFarDistance((distanceAfterStep >= 0) ? (distanceToDestination + distanceAfterStep) : distanceAfterStep);
                                }
                            }
                        }
                    }
                }
                else
                {
                    insideRouteBounds.set(false);
                    gotOffRoute.set(true);
                }

                // Reached when the fix is outside the bounds, when no segment is near it, or when
                // matchRouteIndex rejects it. The off-route message is spoken only on entering the
                // reroute state, and only if gotOffRoute is set, so a wrong-way rejection stays
                // silent here.
                if (!handled)
                {
                    if (updateActiveStep(rerouteStep, gpsTimeNanos))
                    {
                        if (gotOffRoute.get())
                        {
                            announceGotOffRoute();
                        }
                    }

                    // Straight-line distance to the end of the last step, shown as the far
                    // distance. A result of -1 leaves the text untouched.
                    double distanceToDestination = distanceToRouteEnd(route, location);
                    if (distanceToDestination >= 0)
                    {
                        announceFarDistance(distanceToDestination);
                    }
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    /**
     * Publishes the straight-ahead instruction. showIcon adds secondary icon 50, which also
     * switches TrackingManager's mode and delays the speech in publishUiState.
     */
    private void announceContinue(boolean showIcon)
    {
        String message = AppUtils.getCachedString(R.string.navigationContinue);
        String speech = AppUtils.getCachedString(R.string.speechNavigationContinue);
        int image = Maneuver.Straight.getIconRes();
        NavigationInfo state = new NavigationInfo().setTitle(message).setStepText(speech).setManeuverIcon(image);

        if (showIcon)
        {
            state.setSecondaryIcon(50);
        }

        publishUiState(state);
    }

    /**
     * Sets the near-distance text in meters or feet according to the unit setting. A value not
     * judged greater than zero with margin 1 clears it, as announceWrongWay does by passing 0.
     */
    private void updateDistance(double distance)
    {
        CharSequence finalDistance;

        if (MyUtils.isGreater(distance, 0, 1))
        {
            boolean metric = TrackingManager.settings.units.metric;

            double unitReading = UnitConverter.toFeetOrMeters(distance, metric);
            String unitText = AppUtils.getCachedString(metric ? R.string.unitM : R.string.unitFt);
            finalDistance = MyUtils.formatShortDistance(MyUtils.formatNumber(unitReading, 2), unitText);
        }
        else
        {
            finalDistance = "";
        }

        NavigationInfo state = new NavigationInfo().setDistanceText(finalDistance);
        publishUiState(state);
    }

    /**
     * Works like updateDistance but fills the far text, in kilometers or miles, passing 3 to
     * formatNumber; the -1 that callers pass clears it.
     */
    private void announceFarDistance(double distance)
    {
        CharSequence finalDistance;

        if (MyUtils.isGreater(distance, 0, 1))
        {
            boolean metric = TrackingManager.settings.units.metric;

            double temp = UnitConverter.toKilometersOrMiles(distance, metric);
            String unit = AppUtils.getCachedString(metric ? R.string.unitKm : R.string.unitMiles);
            finalDistance = MyUtils.formatLongDistance(MyUtils.formatNumber(temp, 3), unit);
        }
        else
        {
            finalDistance = "";
        }

        NavigationInfo state = new NavigationInfo().setDistanceLeftText(finalDistance);
        publishUiState(state);
    }

    /**
     * Puts the reroute command text into the distance slot alongside the off-route icon and
     * speech.
     */
    private void announceGotOffRoute()
    {
        String message = AppUtils.getCachedString(R.string.navigationGotOffRoute);
        String speech = AppUtils.getCachedString(R.string.speechNavigationGotOffRoute);
        String reRouteText = AppUtils.getCachedString(R.string.navigationRerouteCmd);
        NavigationInfo state = new NavigationInfo().setTitle(message).setDistanceText(reRouteText)
                                                    .setStepText(speech).setSecondaryIcon(50)
                                                    .setManeuverIcon(R.drawable.navi_off_route);
        publishUiState(state);
    }

    private void announceContinueAlert()
    {
        announceContinue(true);
    }

    /**
     * Spoken once per arrival, because onLocationUpdate calls it only when activeStep changes to
     * arrivalStep.
     */
    private void announceArrival()
    {
        String message = AppUtils.getCachedString(R.string.navigationDestinationReached);
        String speech = AppUtils.getCachedString(R.string.speechNavigationDestinationReached);
        NavigationInfo state = new NavigationInfo().setTitle(message).setStepText(speech)
                                                    .setSecondaryIcon(50)
                                                    .setManeuverIcon(R.drawable.navi_destination);
        publishUiState(state);
    }

    /**
     * Title and speech both come from the step's HTML instructions; the maneuver icon is 0 for
     * Maneuver.NA.
     */
    private void announceStep(@Nullable RouteStep step)
    {
        if (null != step)
        {
            Spanned message = Html.fromHtml(step.getInstructions());
            Maneuver maneuver = step.getManeuver();
            NavigationInfo state = new NavigationInfo().setTitle(message).setStepText(message)
                                                        .setSecondaryIcon(50)
                                                        .setManeuverIcon(maneuver.getIconRes());
            publishUiState(state);
        }
    }

    /**
     * Uses secondary icon 51, unlike the other announcements, and clears the near distance.
     */
    private void announceWrongWay()
    {
        String message = AppUtils.getCachedString(R.string.navigationWrongWay);
        String speech = AppUtils.getCachedString(R.string.speechNavigationWrongWay);
        NavigationInfo state = new NavigationInfo().setTitle(message).setStepText(speech)
                                                    .setSecondaryIcon(51)
                                                    .setManeuverIcon(R.drawable.navi_wrong_way);
        publishUiState(state);
        updateDistance(0);
    }

    /**
     * Clears the route, progress, timers and active step and restores the default tolerance. It
     * leaves the active flag, the request and the UI alone; resetState handles those.
     */
    private void resetNavigation()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            currentRoute = null;
            insideRouteBounds.set(false);
            gotOffRoute.set(false);
            currentProgress.reset();
            lastProgress.reset();
            offRouteStartTime.set(-1);
            stepChangedTime.set(-1);
            activeStep.set(null);
            toleranceToDefault();
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    private void toleranceToDefault()
    {
        toleranceMeters = getDefaultPointTolerance();
    }

    /**
     * Also the floor of the speed-based tolerance and the base of the match radius in
     * matchLocationToRoute.
     */
    private static double getDefaultPointTolerance()
    {
        return 40;
    }

    /**
     * Queues a Directions API GET when LicenseManager.hasProOrAbove holds, the request is non-null
     * and a key is loaded. It returns false otherwise, or when no queue exists, so the caller can
     * fall back. Network errors go to failureCallback.
     */
    private boolean requestDirections(final DirectionsRequest request, final MyUtils.ResultCallback<DirectionsResponse> callback, final Runnable failureCallback)
    {
        boolean ret = false;

        loadApiKey();
        if (LicenseManager.hasProOrAbove() && (null != request) && MyUtils.isNotEmpty(apiKey))
        {
            // The key is substituted first, so a "{apikey}" sequence in the query text stays
            // literal.
            String url = "https://maps.googleapis.com/maps/api/directions/json?{params}&key={apikey}"
                                .replace("{apikey}", apiKey)
                                .replace("{params}", request.toQueryString())
            ;
            url = MapLayers.toMapServer(url);

            StringRequest req = new StringRequest(
                    Request.Method.GET,
                    url,
                    new OneShotListener<String>()
                    {
                        @Override
                        public void onResponse(final String text)
                        {
                            super.onResponse(text);

                            TrackingManager.postImmediate(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Parsing runs on a TrackingManager task rather than
                                            // in the Volley callback. entry is null when the body
                                            // has no usable route, and callback receives that
                                            // null.
                                            DirectionsResponse entry = parseDirectionsJson(text);
                                            if (null != callback)
                                            {
                                                callback.onResult(entry);
                                            }
                                        }
                                    }
                            );
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError serverError)
                        {
                            // Any Volley error, including a timeout, goes to failureCallback.
                            ThreadUtils.runSafe(failureCallback);
                        }
                    }
            )
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    // Volley's default header map is immutable, so an empty one is swapped for a
                    // HashMap before the language header is added.
                    Map<String, String> ret = super.getHeaders();
                    if ((null == ret) || ret.equals(Collections.EMPTY_MAP))
                    {
                        ret = new HashMap<String, String>();
                    }

                    ret.put("Accept-Language", LocaleUtils.getLanguageOrDefault(AppSettings.getAppLanguage()));

                    return ret;
                }
            }
            ;

            RequestQueue queue = TrackingManager.getRequestQueue2();
            if (null != queue)
            {
                // Cancels whatever request was pending and records this one, so only the latest
                // route request can deliver a result.
                cancelPendingRequest(req);
                queue.add(req);

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Derives a match tolerance from the latest speed window: nine times the speed, never below
     * 40. Example: 6 gives 54, while 3 gives 27 and so 40. Returns -1 when there is no window or
     * the value fails the validity check.
     */
    private double getCurrentSpeed()
    {
        double value = -1;

        RideTracker.MetricWindow window = RideTracker.getSpeedAt(new RideTracker.Metric[]{RideTracker.Metric.Speed});
        if (null != window)
        {
            double speed = window.values[0];

            if (SensorHub.isValidHeartRateValue(speed))
            {
                value = MyUtils.maxOf(speed * 9.0, 40.0);
            }
        }

        return value;
    }

    /**
     * Straight-line distance from the fix to the end location of the last step; -1 with no route
     * or no steps.
     */
    private double distanceToRouteEnd(final Route route, @NonNull final Location location)
    {
        double ret = -1;
        if ((null != route) && (null != location))
        {
            RouteStep step = CollectionUtils.lastOfList(route.getSteps());
            if (null != step)
            {
                ret = AppUtils.distanceBetween(
                        location,
                        UnitConverter.latLngToLocation(step.endLocation)
                );
            }
        }

        return ret;
    }

    /**
     * Swaps in the new active step atomically and reports whether it differed by identity. Only a
     * real change stamps stepChangedTime, so repeated fixes on the same step neither re-announce
     * nor restart the 20 s timer.
     */
    private boolean updateActiveStep(final RouteStep newActiveStep, long gpsTimeNanos)
    {
        boolean ret = (newActiveStep != activeStep.getAndSet(newActiveStep));
        if (ret)
        {
            stepChangedTime.set(gpsTimeNanos);
        }

        return ret;
    }

    /**
     * A different route, including null, first wipes all progress. Setting the same route again
     * keeps the progress, so repeated scheduleRouteUpdate calls with one route lose nothing.
     */
    private void setCurrentRoute(final Route route)
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            if (route != currentRoute)
            {
                resetNavigation();
            }

            currentRoute = route;
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    // Without known bounds every point counts as inside
    private boolean isWithinBounds(final Route route, final LatLng point)
    {
        if (null != route)
        {
            LatLngBounds bounds = route.getPaddedBounds();
            if ((null != bounds) && (null != point))
            {
                return bounds.contains(point);
            }

            return true;
        }

        return false;
    }

    /**
     * The search radius grows with GPS accuracy: min(100, 2.5 × accuracy) + 40. Accuracy 10 gives
     * 25 + 40 = 65, and accuracy 60 reaches the cap for 140. A fix found on the route clears
     * gotOffRoute before matchRouteIndex checks direction; a fix with no segment in range sets it.
     */
    private RouteMatch matchLocationToRoute(final Route route, @NonNull final Location location, double tolerance)
    {
        RouteMatch ret = null;

        if (null != route)
        {
            double radius = MyUtils.minOf(100.0, location.getAccuracy() * 2.5) + getDefaultPointTolerance();
            Pair<Integer, Integer> result = locateOnRoute(route, UnitConverter.locationToLatLng(location), radius);

            if (null != result)
            {
                int stepIndex = result.first;

                if (stepIndex >= 0)
                {
                    gotOffRoute.getAndSet(false);

                    stepIndex = matchRouteIndex(route, stepIndex, result.second, location, tolerance);
                    if (stepIndex >= 0)
                    {
                        RouteMatch entry = new RouteMatch();

                        RouteStep s1 = CollectionUtils.getClamped(route.getSteps(), stepIndex);
                        RouteStep s2 = CollectionUtils.getClamped(route.getSteps(), stepIndex + 1);
                        // Pairs the step with its successor, or with null when clamping returns
                        // the same last step.
                        entry.setSteps(new Pair<>(s1, s1 != s2 ? s2 : null));
                        entry.setDistance(remainingDistance(route, stepIndex));
                        ret = entry;
                    }
                }
            }
            else
            {
                gotOffRoute.set(true);
            }
        }

        return ret;
    }

    /**
     * Asks for directions and routes the outcome. A response with routes starts navigation with
     * caching and then posts successCallback; an empty or unparseable one shows a not-found toast
     * and fails. A network error, or a request that could not be queued, runs cachedCallback when
     * one is given and matchesCachedRoute holds, and otherwise failureCallback.
     */
    private void requestRoute(
            final DirectionsRequest request,
            final Runnable successCallback,
            final Runnable failureCallback,
            final Runnable cachedCallback,
            final AtomicBoolean cancelled)
    {
        boolean valid = false;

        ThreadUtils.lockSafe(stateLock);
        try
        {
            if (null != request)
            {
                valid = requestDirections(
                        request,
                        new MyUtils.ResultCallback<DirectionsResponse>()
                        {
                            @Override
                            public void onResult(@Nullable DirectionsResponse response)
                            {
                                if ((null != response) && CollectionUtils.isNotEmpty(response.getRoutes()))
                                {
                                    // New route
                                    startNavigation(request, response, true);

                                    TrackingManager.postDefault(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    ThreadUtils.runSafe(successCallback);
                                                }
                                            }
                                    );
                                }
                                else
                                {
                                    TrackingManager.showToastText(R.string.navigationRouteNotFound);
                                    ThreadUtils.runSafe(failureCallback);
                                }
                            }
                        },
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ((null != cachedCallback) && matchesCachedRoute())
                                {
                                    ThreadUtils.runSafe(cachedCallback);
                                }
                                else
                                {
                                    TrackingManager.showToastText(R.string.generalError);
                                    ThreadUtils.runSafe(failureCallback);
                                }
                            }
                        }
                );
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }

        // The unqueued case is handled after stateLock is released, so the callbacks run without
        // the lock.
        if (!valid)
        {
            if ((null != cachedCallback) && matchesCachedRoute())
            {
                ThreadUtils.runSafe(cachedCallback);
            }
            else
            {
                ThreadUtils.runSafe(failureCallback);
            }
        }
    }

    /**
     * Sums the known distances of the steps after stepIndex, skipping negative ones; the result
     * stays -1 if no distance is known. Example: lengths 200, 300, -1 and 500 with stepIndex 0
     * give 800.
     */
    private double remainingDistance(final Route route, int stepIndex)
    {
        double ret = -1;

        if (null != route)
        {
            List<RouteStep> steps = route.getSteps();
            if (null != steps)
            {
                for (int i = stepIndex + 1; i < steps.size(); ++i)
                {
                    RouteStep step = CollectionUtils.getClamped(steps, i);

                    if (null != step)
                    {
                        double distance = step.getDistance();
                        if (distance >= 0)
                        {
                            if (ret < 0)
                            {
                                ret = 0;
                            }

                            ret += distance;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Reads the saved navigation preferences under the same lock that saveRequestParams writes
     * with.
     */
    public static JSONObject getSavedState()
    {
        synchronized (SAVE_LOCK)
        {
            return Prefs.getNavigationSettings();
        }
    }

    /**
     * Takes every map panel out of fullscreen navigation mode.
     */
    private void hideRouteOnMap()
    {
        TrackingManager.forEachUiActivity(
                new TrackingManager.ItemAction()
                {
                    @Override
                    @UiThread
                    public <T extends MapPanel> void apply(T arg)
                    {
                        if (null != arg)
                        {
                            arg.setFullscreen(false);
                        }
                    }
                }
        );
    }

    /**
     * Double-checked lazy restore. The volatile flag skips the lock once loading is done, and the
     * second check inside loadLock keeps concurrent first callers from restoring twice.
     */
    private void ensureLoaded()
    {
        if (!cacheLoaded)
        {
            ThreadUtils.lockSafe(loadLock);
            try
            {
                if (!cacheLoaded)
                {
                    restoreRequest();
                    cacheLoaded = true;
                }
            }
            finally
            {
                ThreadUtils.unlockSafe(loadLock);
            }
        }
    }

    public boolean isActive()
    {
        return active.get();
    }

    /**
     * Guidance needs both a route and the active flag. stopNavigation clears the flag at once and
     * clears the route later on the worker.
     */
    public boolean isNavigating()
    {
        return hasRoute() && isActive();
    }

    /**
     * Locked because currentRequest's fields change as a group under stateLock.
     */
    public boolean hasDestination()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            return currentRequest.hasDestination();
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    public boolean isInsideBounds()
    {
        return insideRouteBounds.get();
    }

    public boolean hasRoute()
    {
        return (null != currentRoute);
    }

    public boolean isGotOffRoute()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            return gotOffRoute.get();
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    /**
     * Atomically replaces the pending request and cancels the one it displaces; passing null only
     * cancels, as cancelRequest does.
     */
    public void cancelPendingRequest(@Nullable StringRequest newRequest)
    {
        StringRequest current = pendingRequest.getAndSet(newRequest);
        if (null != current)
        {
            current.cancel();
        }
    }

    /**
     * Hands the fix to the worker, so matching runs in order with route updates and off the
     * caller's thread.
     */
    public void onLocationChanged(final @NonNull Location location, final long gpsTimeNanos)
    {
        worker.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onLocationUpdate(location, gpsTimeNanos);
                    }
                }
        );
    }

    /**
     * Full reset that then reloads the saved destination, if any, from preferences and refreshes
     * the search text from it.
     */
    public void reset()
    {
        hideRouteOnMap();
        resetState();
        restoreRequest();
    }

    /**
     * Both the destination text and the extra text show the destination name, or the place-search
     * prompt when no name is set.
     */
    public void updateSearchText()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            String title;

            if (MyUtils.isNotEmpty(currentRequest.getDestinationName()))
            {
                title = currentRequest.getDestinationName();

                uiState.setDestinationText(title);
                uiState.setExtraText(title);
            }
            else
            {
                title = AppUtils.getCachedString(R.string.mapPlaceSearch);

                uiState.setDestinationText(title);
                uiState.setExtraText(title);
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    public void resetLocked()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            resetState();
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    /**
     * Stops navigation and clears the request and UI state; the map leaves fullscreen after
     * stateLock is released.
     */
    public void resetState()
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            resetNavigation();

            currentRequest.reset();
            uiState.reset();
            clearUiState();

            active.set(false);
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }

        hideRouteOnMap();
    }

    /**
     * ensureLoaded runs first, so on the first call the saved destination is restored into
     * currentRequest before it is written back.
     */
    public void saveCurrentParams()
    {
        ensureLoaded();

        ThreadUtils.lockSafe(stateLock);
        try
        {
            saveRequestParams(currentRequest);
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    /**
     * Replaces the whole navigation preference object with one that holds only params.
     */
    public static void saveRequestParams(final DirectionsRequest request)
    {
        if (null != request)
        {
            synchronized (SAVE_LOCK)
            {
                JSONObject json = new JSONObject();
                JsonHelper.putJsonObject(json, "params", request.toJson());
                Prefs.setNavigationSettings(json);
            }
        }
    }

    /**
     * Writes a timestamp, the request and the server's raw JSON to the directions file as
     * pretty-printed JSON. Returns false when the response, request, raw JSON or file is missing,
     * or when the write fails.
     */
    public static boolean saveRouteToCache(final DirectionsRequest request, final DirectionsResponse response)
    {
        boolean ret = false;

        if (null != response)
        {
            JSONObject json = new JSONObject();
            JSONObject resultJson = response.getJson();
            File file = ProfileManager.getDirectionsFile();

            if (MyUtils.areNonNull(request, resultJson) && (null != file))
            {
                JsonHelper.putString(json, "date", AppUtils.formatIsoTimestamp(MyUtils.currentTime()));
                JsonHelper.putJsonObject(json, "params", request.toJson());
                JsonHelper.putJsonObject(json, "response", resultJson);

                ret = FileUtils.writeTextFile(file, JsonHelper.toPrettyString(json));
            }
        }

        return ret;
    }

    /**
     * Takes only the destination fields, distance and place from newParams, keeping origin,
     * transport mode, options and units. ensureLoaded runs first, so a later lazy restore cannot
     * overwrite the new destination.
     */
    public void applyRequest(final DirectionsRequest newParams)
    {
        if (null != newParams)
        {
            ensureLoaded();

            ThreadUtils.lockSafe(stateLock);
            try
            {
                currentRequest.setDestinationId(newParams.getDestinationId());
                currentRequest.setDestination(newParams.getDestination());
                currentRequest.setDestinationName(newParams.getDestinationName());
                currentRequest.setDistance(newParams.getDistance());
                currentRequest.setPlace(newParams.getPlace());

                updateSearchText();

                if (MyUtils.isNotEmpty(currentRequest.getDestinationName()))
                {
                    publishUiState(new NavigationPanel.NavigationInfo().setExtraText(currentRequest.getDestinationName()));
                }
                else
                {
                    String text = AppUtils.getCachedString(R.string.mapPlaceSearch);
                    publishUiState(new NavigationPanel.NavigationInfo().setExtraText(text));
                }

            }
            finally
            {
                ThreadUtils.unlockSafe(stateLock);
            }
        }
    }

    /**
     * Route changes go through the worker, so they are ordered with pending location fixes.
     */
    public void scheduleRouteUpdate(final Route route)
    {
        worker.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setCurrentRoute(route);
                    }
                }
        );
    }

    /**
     * Copies the destination id, name, coordinate and distance from the saved params into
     * currentRequest, but only when they name a destination; otherwise the current request is left
     * as it is.
     */
    public final void restoreRequest()
    {
        JSONObject json = getSavedState();
        DirectionsRequest request = DirectionsRequest.fromJson(JsonHelper.getJsonObject(json, "params"));

        if ((null != request) && request.hasDestination())
        {
            ThreadUtils.lockSafe(stateLock);
            try
            {
                currentRequest.setDestinationId(request.getDestinationId());
                currentRequest.setDestinationName(request.getDestinationName());
                currentRequest.setDestination(request.getDestination());
                currentRequest.setDistance(request.getDistance());
            }
            finally
            {
                ThreadUtils.unlockSafe(stateLock);
            }

            updateSearchText();
        }
    }

    /**
     * Starts a route from the current fix to the saved destination. The request copy takes the fix
     * as origin and takes transport mode and avoid options from preferences, and it is saved
     * before the length check. Without a location, or when the straight-line distance exceeds
     * MAX_ROUTE_LENGTH, a toast is shown and failureCallback runs after the lock is released.
     */
    public void startNavigationFromLocation(
            final Runnable successCallback,
            final Runnable failureCallback,
            final Runnable cachedCallback,
            final AtomicBoolean cancelled)
    {
        boolean ret = false;

        ThreadUtils.lockSafe(stateLock);
        try
        {
            Location location = TrackingManager.getCurrentLocation();

            if (null == location)
            {
                TrackingManager.showToastText(R.string.toastLocationUnavailable);
            }
            else
            {
                restoreRequest();

                {
                    // Straight-line distance; for example, a destination 1200 km away exceeds the
                    // 1000 km limit below.
                    currentRequest.setDistance(
                            AppUtils.distanceBetween(
                                    location,
                                    UnitConverter.latLngToLocation(currentRequest.getDestination())
                            )
                    );
                }

                DirectionsRequest request = new DirectionsRequest().copyFrom(currentRequest);

                {
                    request.setOrigin(UnitConverter.locationToLatLng(location));
                    request.setTransportMode(Prefs.getNavigationTransportMode());
                    request.setOptions(Prefs.getNavigationRouteOptions());
                }

                saveRequestParams(request);

                if (request.getDistance() > MAX_ROUTE_LENGTH)
                {
                    TrackingManager.showToastText(R.string.navigationRouteTooLong);
                }
                else
                {
                    startRouteRequest(request, successCallback, failureCallback, cachedCallback, cancelled);
                    ret = true;
                }
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }

        if (!ret)
        {
            ThreadUtils.runSafe(failureCallback);
        }
    }

    public void cancelRequest()
    {
        cancelPendingRequest(null);
    }

    /**
     * Marks navigation active and resets the guidance texts at once, then requests the route on
     * the worker. A failed post or a failed licence check runs failureCallback.
     */
    public void startRouteRequest(
            final DirectionsRequest request,
            final Runnable successCallback,
            final Runnable failureCallback,
            final Runnable cachedCallback,
            final AtomicBoolean cancelled)
    {
        ThreadUtils.lockSafe(stateLock);
        try
        {
            active.set(true);

            resetUiState();

            if (!worker.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // New request
                            if (LicenseManager.hasProOrAbove())
                            {
                                requestRoute(request, successCallback, failureCallback, cachedCallback, cancelled);
                            }
                            else
                            {
                                ThreadUtils.runSafe(failureCallback);
                            }
                        }
                    }
            ))
            {
                ThreadUtils.runSafe(failureCallback);
            }
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }
    }

    /**
     * Rebuilds navigation from the directions file on the worker, with no network call. The cached
     * params are applied as the destination, and the cached response becomes the route without
     * rewriting the cache. active is set before successCallback runs. A missing licence or file,
     * or a failed post, runs failureCallback.
     */
    public void restoreNavigation(
            final Runnable successCallback,
            final Runnable failureCallback,
            final AtomicBoolean cancelled)
    {
        boolean ret = false;

        ThreadUtils.lockSafe(stateLock);
        try
        {
            ret = worker.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            boolean loaded = false;

                            if (LicenseManager.hasProOrAbove())
                            {
                                File file = ProfileManager.getDirectionsFile();   // Actual request and response
                                if (null != file)
                                {
                                    resetUiState();

                                    JSONObject json = JsonHelper.readJsonFile(file);
                                    DirectionsRequest params = DirectionsRequest.fromJson(JsonHelper.getJsonObject(json, "params"));
                                    DirectionsResponse response = parseDirections(JsonHelper.getJsonObject(json, "response"));
                                    restoreRequest();

                                    applyRequest(params);

                                    {
                                        // The distance is recomputed from the cached origin to the
                                        // destination now held in currentRequest.
                                        currentRequest.setDistance(
                                                AppUtils.distanceBetween(
                                                        UnitConverter.latLngToLocation(params.getOrigin()),
                                                        UnitConverter.latLngToLocation(currentRequest.getDestination())
                                                )
                                        );
                                    }

                                    DirectionsRequest request = new DirectionsRequest().copyFrom(currentRequest);

                                    {
                                        request.setOrigin(params.getOrigin());
                                        request.setTransportMode(Prefs.getNavigationTransportMode());
                                        request.setOptions(Prefs.getNavigationRouteOptions());
                                    }

                                    startNavigation(params, response, false);
                                    loaded = true;
                                    active.set(true);

                                    ThreadUtils.runSafe(successCallback);
                                }
                            }

                            if (!loaded)
                            {
                                ThreadUtils.runSafe(failureCallback);
                            }
                        }
                    }
            );
        }
        finally
        {
            ThreadUtils.unlockSafe(stateLock);
        }

        if (!ret)
        {
            ThreadUtils.runSafe(failureCallback);
        }
    }

    public void deactivate()
    {
        active.set(false);
    }

    /**
     * Deactivates immediately, so fixes already queued on the worker skip matching, and then
     * clears the route there.
     */
    public void stopNavigation()
    {
        deactivate();
        scheduleRouteUpdate(null);
    }

    /**
     * Fills the given panel state from the accumulated uiState, loading the saved request first,
     * so a panel shows the current guidance.
     */
    public void applyUiState(NavigationPanel.NavigationInfo state)
    {
        ensureLoaded();

        if (null != state)
        {
            state.mergeFrom(uiState, true);
        }
    }

    /**
     * Merges the partial update into uiState, pushes the same partial to every map panel, switches
     * TrackingManager's mode when a secondary icon is set, and speaks any step text. The 600 ms
     * sleep before speech blocks whichever thread called it.
     */
    private void publishUiState(final NavigationPanel.NavigationInfo state)
    {
        if (null != state)
        {
            uiState.merge(state);

            TrackingManager.forEachUiActivity(
                new TrackingManager.ItemAction()
                {
                    @Override
                    @UiThread
                    public <T extends MapPanel> void apply(T arg)
                    {
                        arg.onStateChanged(state);
                    }
                }
            );

            if (state.hasSecondaryIcon)
            {
                TrackingManager.setMode(state.secondaryIconRes);
            }

            if (MyUtils.hasText(state.stepText))
            {
                if (state.hasSecondaryIcon)
                {
                    ThreadUtils.sleepMillis(600);
                }

                TrackingManager.announce(state.stepText, 9);
            }
        }
    }

    /**
     * Follows the first route of the response. The route swap is posted to the worker; a separate
     * task optionally caches the pair, shows the total distance, and switches each map panel to
     * fullscreen and schedules its track start. Returns false without side effects when either
     * argument is null or there are no routes. It does not set the active flag.
     */
    private boolean startNavigation(final DirectionsRequest request, final DirectionsResponse response, final boolean save)
    {
        if (MyUtils.areNonNull(request, response) && CollectionUtils.isNotEmpty(response.getRoutes()))
        {
            final Route route = CollectionUtils.getClamped(response.getRoutes(), 0);
            scheduleRouteUpdate(route);

            TrackingManager.postDefault(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (save)
                            {
                                saveRouteToCache(request, response);
                            }

                            // The route distance is -1 when the API omitted it, which clears the
                            // far text.
                            announceFarDistance(route.distance);

                            TrackingManager.forEachUiActivity(
                                    new TrackingManager.ItemAction()
                                    {
                                        @UiThread
                                        @Override
                                        public <T extends MapPanel> void apply(T activity)
                                        {
                                            if (null != activity)
                                            {
                                                activity.setFullscreen(true);

                                                MapController track = activity.getTrackState();
                                                if (null != track)
                                                {
                                                    track.scheduleTrackStart();
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );

            return true;
        }

        return false;
    }

    /**
     * Null or empty text, or JSON that parseDirections rejects, gives null.
     */
    public static DirectionsResponse parseDirectionsJson(final String jsonString)
    {
        DirectionsResponse entry = null;
        if (MyUtils.isNotEmpty(jsonString))
        {
            entry = parseDirections(JsonHelper.parseJson(jsonString));
        }

        return entry;
    }

    /**
     * Wraps all points of one route in a single chunk of a new ChunkStore. Returns null when the
     * response is null, the index is out of range, or the route has no points.
     */
    @Nullable
    public static ChunkStore<LatLng> createRoutePolyline(final @Nullable NavigationHandler.DirectionsResponse response, int routeIndex)
    {
        ChunkStore<LatLng> ret = null;

        if (null != response)
        {
            List<NavigationHandler.Route> routes = response.getRoutes();

            if ((null != routes) && (routeIndex >= 0) && (routes.size() > routeIndex))
            {
                List<LatLng> points = routes.get(routeIndex).getPoints();
                if (CollectionUtils.isNotEmpty(points))
                {
                    ChunkStore<LatLng> result = new ChunkStore<>();

                    ChunkStore.Chunk<LatLng> chunk = new ChunkStore.Chunk<>();
                    chunk.items.addAll(points);
                    chunk.count = Color.BLUE;
                    result.addChunk(chunk);

                    result.promotePending();
                    ret = result;
                }
            }
        }

        return ret;
    }

    /**
     * Finds the nearest polyline segment within tolerance and maps its index to a step using
     * running totals of step point counts. Example: steps of 5, 3 and 4 points and index 6 give
     * totals 5 and then 8, so step 1. An index past the last total maps to the last step. Returns
     * (step index, point index), or null when nothing lies within tolerance or steps is null.
     */
    public static Pair<Integer, Integer> locateOnRoute(final Route route, final LatLng location, final double tolerance)
    {
        Pair<Integer, Integer> ret = null;

        if (null != route)
        {
            int pointIndex = findClosestPointIndex(route.getPoints(), location, tolerance);

            if (pointIndex >= 0)
            {
                List<RouteStep> steps = route.getSteps();

                if (null != steps)
                {
                    int totalPoints = 0;

                    for (int i = 0; i < steps.size(); ++i)
                    {
                        RouteStep step = CollectionUtils.getClamped(steps, i);
                        int stepPoints = CollectionUtils.sizeOfList(step.getPoints());
                        totalPoints += stepPoints;

                        if ((totalPoints > pointIndex) || (i == steps.size() - 1))
                        {
                            ret = Pair.create(i, pointIndex);
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Checks the direction of travel by comparing this fix's progress on its segment with
     * lastProgress, and returns the step index to use or -1 to reject the fix. Backward motion
     * counts as wrong way unless the fix is still near the last next point; forward motion ends a
     * wrong-way episode.
     */
    private int matchRouteIndex(final Route route, final int stepIndex, final int pointIndex, @NonNull final Location location, final double tolerance)
    {
        int ret = stepIndex;

        final long offRouteDelay = UnitConverter.secondsToNanos(7.0);

        if (MyUtils.areNonNull(route, location))
        {
            int numPoints = CollectionUtils.sizeOfList(route.getPoints());

            if (numPoints >= 2)
            {
                // Clamped so that pointIdx + 1 is a valid index; a fix on the final point uses the
                // last segment.
                int pointIdx = MyUtils.minOf(pointIndex, numPoints - 2);

                LatLng thisPoint = CollectionUtils.getClamped(route.getPoints(), pointIdx);
                LatLng nextPoint = CollectionUtils.getClamped(route.getPoints(), pointIdx + 1);

                currentProgress.setStepIndex(stepIndex);
                currentProgress.setPointIndex(pointIdx);
                currentProgress.setNextPointIndex(pointIdx + 1);

                currentProgress.setDistanceToPoint(
                        AppUtils.distanceBetween(UnitConverter.latLngToLocation(thisPoint), location)
                );
                currentProgress.setDistanceToNextPoint(
                        AppUtils.distanceBetween(UnitConverter.latLngToLocation(nextPoint), location)
                );

                // Never below 10 (40 / 4); with a speed-based tolerance of 54, the margin is 54.
                double accuracy = Math.max(tolerance, getDefaultPointTolerance() / 4.0);
                int comparison = currentProgress.compareWith(lastProgress, accuracy);

                ret = -1;   // No match
                boolean wrongWay = false;

                switch (comparison)
                {
                    // Undecided: the fix is accepted only while no wrong-way episode is running.
                    case 0:
                    {
                        if (-1 == offRouteStartTime.get())
                        {
                            ret = stepIndex;
                        }
                        break;
                    }

                    case 1:
                    {
                        wrongWay = true;

                        // Behind the last progress, but still accepted as the last step if the fix
                        // is within 2 × accuracy of the last next point; for example, under 108
                        // with accuracy 54.
                        int lastStepIndex = lastProgress.getStepIndex();
                        if ((lastStepIndex >= 0) && (-1 == offRouteStartTime.get()))
                        {
                            LatLng lastNextPoint = CollectionUtils.getClamped(route.getPoints(), lastProgress.getNextPointIndex());
                            if ((null != lastNextPoint) && (AppUtils.distanceBetween(UnitConverter.latLngToLocation(lastNextPoint), location) < 2.0 * accuracy))
                            {
                                ret = lastStepIndex;
                                wrongWay = false;
                            }
                        }
                        break;
                    }

                    // Ahead, or nearing the next point: normal progress ends any wrong-way
                    // episode.
                    case 2:
                    case 4:
                    {
                        offRouteStartTime.set(-1);
                        ret = stepIndex;
                        break;
                    }

                    // Moving back toward the segment start, so the fix is rejected as wrong way.
                    case 3:
                    {
                        wrongWay = true;
                        break;
                    }

                    default:
                    {
                        ret = stepIndex;
                        break;
                    }
                }

                if (wrongWay)
                {
                    // Uses the system clock, not GPS time. The first wrong-way fix announces at
                    // once; later ones announce only after 7 s since the last announcement, and
                    // each announcement restarts that window.
                    long time = MyUtils.nowNanos();
                    if (offRouteStartTime.compareAndSet(-1, time)
                        || MyUtils.isElapsed(time, offRouteStartTime.get(), offRouteDelay))
                    {
                        offRouteStartTime.set(time);

                        // It seems we're going the wrong way
                        updateActiveStep(wrongWayStep, time);
                        announceWrongWay();
                    }
                }

                boolean keepLastProgress;

                // A backward fix that was matched back to the last step keeps the older reference,
                // which lies farther ahead; an unmatched one replaces it.
                if (1 == comparison)
                {
                    keepLastProgress = (ret >= 0);
                }
                else if ((0 == comparison) || (3 == comparison) || (4 == comparison))
                {
                    // Distances barely changed, keep the last progress
                    keepLastProgress = PointProgress.isValid(lastProgress)
                            && MyUtils.isClose(currentProgress.getDistanceToPoint(),
                            lastProgress.getDistanceToPoint(),
                            accuracy)
                            && MyUtils.isClose(currentProgress.getDistanceToNextPoint(),
                            lastProgress.getDistanceToNextPoint(),
                            accuracy);
                }
                else
                {
                    keepLastProgress = false;
                }

                if (!keepLastProgress)
                {
                    lastProgress.copyFrom(currentProgress);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the index of the segment that PolyUtil.locationIndexOnPath places the location on,
     * refining the search distance. It starts at min(10, tolerance), narrows by 0.5 after a hit or
     * widens by 1.75 after a miss, and repeats while MyUtils.isBetween keeps the range between 2
     * and tolerance, stopping at the first miss. Example: tolerance 65 with no hit at 10 tries
     * 17.5, 30.6 and 53.6, and 93.8 leaves the band. Returns -1 when nothing is found.
     */
    public static int findClosestPointIndex(final List<LatLng> points, final LatLng location, final double tolerance)
    {
        double strict = Math.min(10, tolerance);
        int ret = PolyUtil.locationIndexOnPath(location, points, false, strict);

        // While widening, a hit does not end the loop; the range keeps growing, so the result
        // comes from the widest successful search. While narrowing, it comes from the narrowest.
        double adjustment = (ret >= 0 ? 0.50 : 1.75);
        double range = strict * adjustment;

        while (MyUtils.isBetween(range, 2.0, tolerance))
        {
            int tmp = PolyUtil.locationIndexOnPath(location, points, false, range);

            if (tmp >= 0)
            {
                ret = tmp;
                range *= adjustment;
            }
            else
            {
                break;
            }
        }

        return ret;
    }

    /**
     * Maneuver labels as the Directions API names them. toString returns the label, which
     * fromLabel matches against; NA, with an empty label, stands for none or unknown.
     */
    public enum Maneuver
    {
        NA("")
        ,
        TurnSlightLeft("turn-slight-left")
        ,
        TurnSharpLeft("turn-sharp-left")
        ,
        TurnLeft("turn-left")
        ,
        TurnSlightRight("turn-slight-right")
        ,
        TurnSharpRight("turn-sharp-right")
        ,
        KeepRight("keep-right")
        ,
        KeepLeft("keep-left")
        ,
        UturnLeft("uturn-left")
        ,
        UturnRight("uturn-right")
        ,
        TurnRight("turn-right")
        ,
        Straight("straight")
        ,
        RampLeft("ramp-left")
        ,
        RampRight("ramp-right")
        ,
        Merge("merge")
        ,
        ForkLeft("fork-left")
        ,
        ForkRight("fork-right")
        ,
        Ferry("ferry")
        ,
        FerryTrain("ferry-train")
        ,
        RoundaboutLeft("roundabout-left")
        ,
        RoundaboutRight("roundabout-right");

        final String value;

        Maneuver(String value)
        {
            this.value = value;
        }

        String getValue()
        {
            return value;
        }

        /**
         * Compares each label in turn; null, empty or unrecognized text gives NA.
         */
        public static Maneuver fromLabel(final String value)
        {
            Maneuver ret = NA;

            if (MyUtils.stringEquals(TurnSlightLeft.toString(), value))
            {
                ret = TurnSlightLeft;
            }
            else if (MyUtils.stringEquals(TurnSharpLeft.toString(), value))
            {
                ret = TurnSharpLeft;
            }
            else if (MyUtils.stringEquals(TurnLeft.toString(), value))
            {
                ret = TurnLeft;
            }
            else if (MyUtils.stringEquals(TurnSlightRight.toString(), value))
            {
                ret = TurnSlightRight;
            }
            else if (MyUtils.stringEquals(TurnSharpRight.toString(), value))
            {
                ret = TurnSharpRight;
            }
            else if (MyUtils.stringEquals(KeepRight.toString(), value))
            {
                ret = KeepRight;
            }
            else if (MyUtils.stringEquals(KeepLeft.toString(), value))
            {
                ret = KeepLeft;
            }
            else if (MyUtils.stringEquals(UturnLeft.toString(), value))
            {
                ret = UturnLeft;
            }
            else if (MyUtils.stringEquals(UturnRight.toString(), value))
            {
                ret = UturnRight;
            }
            else if (MyUtils.stringEquals(TurnRight.toString(), value))
            {
                ret = TurnRight;
            }
            else if (MyUtils.stringEquals(Straight.toString(), value))
            {
                ret = Straight;
            }
            else if (MyUtils.stringEquals(RampLeft.toString(), value))
            {
                ret = RampLeft;
            }
            else if (MyUtils.stringEquals(RampRight.toString(), value))
            {
                ret = RampRight;
            }
            else if (MyUtils.stringEquals(Merge.toString(), value))
            {
                ret = Merge;
            }
            else if (MyUtils.stringEquals(ForkLeft.toString(), value))
            {
                ret = ForkLeft;
            }
            else if (MyUtils.stringEquals(ForkRight.toString(), value))
            {
                ret = ForkRight;
            }
            else if (MyUtils.stringEquals(Ferry.toString(), value))
            {
                ret = Ferry;
            }
            else if (MyUtils.stringEquals(FerryTrain.toString(), value))
            {
                ret = FerryTrain;
            }
            else if (MyUtils.stringEquals(RoundaboutLeft.toString(), value))
            {
                ret = RoundaboutLeft;
            }
            else if (MyUtils.stringEquals(RoundaboutRight.toString(), value))
            {
                ret = RoundaboutRight;
            }

            return ret;
        }

        @Override
        public String toString()
        {
            return getValue();
        }

        /**
         * KeepLeft and KeepRight share the straight arrow, and FerryTrain uses the ferry icon; NA
         * gives 0.
         */
        public int getIconRes()
        {
            int ret = 0;

            switch (this)
            {
                case TurnSlightLeft:
                {
                    ret = R.drawable.navi_turn_slight_left;
                    break;
                }

                case TurnSharpLeft:
                {
                    ret = R.drawable.navi_turn_sharp_left;
                    break;
                }

                case TurnLeft:
                {
                    ret = R.drawable.navi_turn_left;
                    break;
                }

                case TurnSlightRight:
                {
                    ret = R.drawable.navi_turn_slight_right;
                    break;
                }

                case TurnSharpRight:
                {
                    ret = R.drawable.navi_turn_sharp_right;
                    break;
                }

                case KeepRight:
                {
                    ret = R.drawable.navi_straight;
                    break;
                }

                case KeepLeft:
                {
                    ret = R.drawable.navi_straight;
                    break;
                }

                case UturnLeft:
                {
                    ret = R.drawable.navi_u_turn_left;
                    break;
                }

                case UturnRight:
                {
                    ret = R.drawable.navi_u_turn_right;
                    break;
                }

                case TurnRight:
                {
                    ret = R.drawable.navi_turn_right;
                    break;
                }

                case Straight:
                {
                    ret = R.drawable.navi_straight;
                    break;
                }

                case RampLeft:
                {
                    ret = R.drawable.navi_ramp_left;
                    break;
                }

                case RampRight:
                {
                    ret = R.drawable.navi_ramp_right;
                    break;
                }

                case Merge:
                {
                    ret = R.drawable.navi_merge;
                    break;
                }

                case ForkLeft:
                {
                    ret = R.drawable.navi_fork_left;
                    break;
                }

                case ForkRight:
                {
                    ret = R.drawable.navi_fork_right;
                    break;
                }

                case Ferry:
                {
                    ret = R.drawable.navi_ferry;
                    break;
                }

                case FerryTrain:
                {
                    ret = R.drawable.navi_ferry;
                    break;
                }

                case RoundaboutLeft:
                {
                    ret = R.drawable.navi_roundabout_left;
                    break;
                }

                case RoundaboutRight:
                {
                    ret = R.drawable.navi_roundabout_right;
                    break;
                }

                default:
                {
                    break;
                }
            }

            return ret;
        }
    }
}
