/*
 * Tracks user-defined rectangular zones and, while the guard is on and a fix falls inside one,
 * swaps the real positions for points walked along a synthetic closed loop. Each zone's box is
 * centred on a randomly shifted point, not on the spot where it was created. computeEvents is the
 * main entry: it compares the current fix with the state left by the previous call, drives the
 * PathSimulator, and returns the points to record. load must run before fences take effect. Each
 * add, remove or gate change is written back through AppPrefs at once. Locking uses both this
 * manager's monitor and the fence set itself.
 */
package com.dorvero.urbanbiker.storage;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.Track.TrackPoint;

import app.collect.JsonHelper;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is mostly volatile fields changed inside synchronized methods; the fence set has
 * its own lock, which the fence-editing helpers take.
 */
public class GeoFenceManager
{
    /**
     * Guard switch read from Prefs in load; computeEvents compares it with wasEnabled to spot the
     * call right after it was turned off.
     */
    private volatile boolean enabled;
    private final PathSimulator pathSimulator;
    /**
     * GeoFence does not override equals, so the set removes duplicates by identity only;
     * loadFences and addFence reject or merge overlapping fences themselves.
     */
    private final CopyOnWriteArraySet<GeoFence> fences;
    /**
     * Half-size in the same units as sizeLat and sizeLon, used by loadFences when a stored fence
     * has no size.
     */
    private volatile double defaultSize;
    /**
     * Public view for isInside, written by updateInside and at the end of each computeEvents call.
     */
    private volatile boolean inFence;
    /**
     * Previous real fix passed to computeEvents; null means the next entry into a fence has no
     * earlier point to start the simulated path from.
     */
    private volatile Location lastLocation;
    /**
     * Start of the simulated path chosen on entry, either the fence's gate or a point derived from
     * the real location; cleared when the fix leaves the fence.
     */
    private volatile Location simLocation;
    /**
     * Timestamp of the previous computeEvents call, used as the start time of the simulated path
     * when a fence is entered.
     */
    private volatile long lastTime;
    private volatile boolean wasEnabled;
    /**
     * Result of the previous inside test; together with the current one it picks the enter, stay
     * or exit branch.
     */
    private volatile boolean wasInside;
    /**
     * The elevation argument from the previous call; computeEvents subtracts it from the new one
     * to get timeInSegment.
     */
    private volatile double lastTravel;

    /**
     * Rectangle in degrees plus an optional altitude ceiling. The anchor point (latitude,
     * longitude, altitude) marks where the fence was set. The box is built around the shifted
     * point (latRnd, lonRnd), so the anchor is not at its centre.
     */
    public static class GeoFence
    {
        private volatile double latitude;
        private volatile double longitude;
        private volatile double altitude;
        private volatile double sizeLat;
        private volatile double sizeLon;
        private volatile double latGate;
        private volatile double lonGate;
        private volatile String name;
        /**
         * Shifted centre of the box, kept so the same box is rebuilt after saving and loading.
         */
        private volatile double latRnd;
        private volatile double lonRnd;

        /**
         * Box bounds derived in setValues; they must be recomputed whenever the centre or sizes
         * change.
         */
        private volatile double minLat;
        private volatile double maxLat;
        private volatile double minLon;
        private volatile double maxLon;

        private GeoFence()
        {
            super();
        }

        public GeoFence(double latitude, double longitude, double altitude, double latRnd, double lonRnd, double sizeLat, double sizeLon, double latGate, double lonGate)
        {
            this();
            setValues(latitude, longitude, altitude, latRnd, lonRnd, sizeLat, sizeLon, latGate, lonGate);
        }

        /**
         * Field-by-field copy, derived bounds included. Callers get these copies so that changes
         * to them leave the stored fences untouched.
         */
        public GeoFence(GeoFence other)
        {
            this();

            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.altitude = other.altitude;
            this.sizeLat = other.sizeLat;
            this.sizeLon = other.sizeLon;
            this.latRnd = other.latRnd;
            this.lonRnd = other.lonRnd;
            this.latGate = other.latGate;
            this.lonGate = other.lonGate;

            this.name = other.name;

            this.minLat = other.minLat;
            this.maxLat = other.maxLat;
            this.minLon = other.minLon;
            this.maxLon = other.maxLon;
        }


        /**
         * Box corners in ring order: south-west, north-west, north-east, south-east.
         */
        public ArrayList<LatLng> getCorners()
        {
            ArrayList<LatLng> corners = new ArrayList<LatLng>();

            corners.add(new LatLng(minLat, minLon));
            corners.add(new LatLng(maxLat, minLon));
            corners.add(new LatLng(maxLat, maxLon));
            corners.add(new LatLng(minLat, maxLon));

            return corners;
        }


        /**
         * Inclusive box test with only an upper altitude limit. For a fence at altitude 400 the
         * margin is max(100, 250) = 250, so fixes up to 650 match. For a fence at 2000 it is
         * max(500, 250) = 500, so the limit is 2500.
         */
        public boolean contains(double latitude, double longitude, double altitude)
        {
            // A fence without altitude matches any altitude
            return latitude >= minLat && latitude <= maxLat &&
                    longitude >= minLon && longitude <= maxLon &&
                    (this.altitude == 0 ||
                        altitude <= this.altitude + Math.max(this.altitude * 0.25, 250));
        }

        /**
         * Two fences overlap only when each one's anchor point lies inside the other's box. Both
         * tests must pass, so a small fence inside a large one does not count unless the large
         * fence's anchor also falls in the small box.
         */
        public boolean overlaps(GeoFence other)
        {
            return other == null ? false :
                        (contains(other.latitude, other.longitude, other.altitude) &&
                            other.contains(this.latitude, this.longitude, this.altitude));
        }


        /**
         * Final so the constructor can call it safely. Stores the raw values and rebuilds the
         * bounds from them.
         */
        public final void setValues(double latitude, double longitude, double altitude, double latRnd, double lonRnd, double sizeLat, double sizeLon, double latGate, double lonGate)
        {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.sizeLat = sizeLat;
            this.sizeLon = sizeLon;
            this.latRnd = latRnd;
            this.lonRnd = lonRnd;
            this.latGate = latGate;
            this.lonGate = lonGate;

            // Degrees of longitude per metre shrink toward the poles, so they are taken at the
            // anchor latitude.
            double lonPerMeter = lonDegreesPerMeter(latitude);

            // The size is a half-extent. With sizeLat 300, the box reaches 300 * 9.1e-06 = 0.00273
            // degrees north and south of latRnd.
            double latRndMin = latRnd - sizeLat * latDegreesPerMeter;
            double latRndMax = latRnd + sizeLat * latDegreesPerMeter;
            double lonRndMin = lonRnd - sizeLon * lonPerMeter;
            double lonRndMax = lonRnd + sizeLon * lonPerMeter;

            // Each bound is folded back into range on its own, so a box that crosses a pole or the
            // antimeridian can end up with min above max.
            minLat = normalizeLatitude(latRndMin);
            maxLat = normalizeLatitude(latRndMax);
            minLon = normalizeLongitude(lonRndMin);
            maxLon = normalizeLongitude(lonRndMax);
        }


        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }

        public void setGate(double latGate, double lonGate)
        {
            this.latGate = latGate;
            this.lonGate = lonGate;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public double getAltitude()
        {
            return altitude;
        }

        public double getSizeLat()
        {
            return sizeLat;
        }

        public double getSizeLon()
        {
            return sizeLon;
        }

        public double getLatRnd()
        {
            return latRnd;
        }

        public double getLonRnd()
        {
            return lonRnd;
        }

        public double getLatGate()
        {
            return latGate;
        }

        public double getLonGate()
        {
            return lonGate;
        }

        /**
         * A gate at exactly (0, 0) counts as no gate; the loaders use 0 as the "unset" value.
         */
        public boolean hasGate()
        {
            return latGate != 0 || lonGate != 0;
        }
    }


    public GeoFenceManager()
    {
        super();

        this.enabled = false;
        this.pathSimulator = new PathSimulator();
        this.fences = new CopyOnWriteArraySet<GeoFenceManager.GeoFence>();
        // Starting half-size used until load replaces it with the stored preference.
        this.defaultSize = 300.0;
        this.inFence = false;
        this.lastLocation = null;
        this.simLocation = null;
        this.lastTime = 0;
        this.wasEnabled = false;
        this.wasInside = false;
        this.lastTravel = 0.0;
    }


    /**
     * A null array leaves the current fences untouched. Otherwise the set is cleared and rebuilt
     * in array order. A fence that overlaps one already loaded is dropped, so the earlier entry
     * wins.
     */
    private void loadFences(JSONArray jFences)
    {
        final double defaultSize = this.defaultSize;
        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        synchronized (fences)
        {
            if (jFences != null)
            {
                fences.clear();

                for (int i = 0; i < jFences.length(); ++i)
                {
                    JSONObject jFence = JsonHelper.getJsonObjectAt(jFences, i);

                    if (jFence != null)
                    {
                        double latitude = JsonHelper.getDoubleOr(jFence, "lat", 0);
                        double longitude = JsonHelper.getDoubleOr(jFence, "lon", 0);
                        double altitude = JsonHelper.getDoubleOr(jFence, "alt", 0);
                        double sizeLat = JsonHelper.getDoubleOr(jFence, "sizeLat", defaultSize);
                        double sizeLon = JsonHelper.getDoubleOr(jFence, "sizeLon", defaultSize);
                        // When no shifted centre was stored, one is drawn within plus or minus a
                        // quarter of the size from the anchor. It only becomes stable once
                        // saveFences writes it back.
                        double latRnd = JsonHelper.getDoubleOr(jFence, "latRnd", normalizeLatitude(latitude + sizeLat * (latDegreesPerMeter * 0.25) * (Math.random() * 2 - 1)));
                        double lonRnd = JsonHelper.getDoubleOr(jFence, "lonRnd", normalizeLongitude(longitude + sizeLon * (lonDegreesPerMeter(latitude) * 0.25) * (Math.random() * 2 - 1)));
                        double latGate = JsonHelper.getDoubleOr(jFence, "latGate", 0.0);
                        double lonGate = JsonHelper.getDoubleOr(jFence, "lonGate", 0.0);

                        String name = JsonHelper.getStringOr(jFence, "name", AppUtils.getCachedString(R.string.fence_name_default));


                        GeoFence fence = new GeoFence(latitude, longitude, altitude, latRnd, lonRnd, sizeLat, sizeLon, latGate, lonGate);
                        fence.setName(name);

                        // The check runs against fences loaded earlier in this same loop, because
                        // the set was cleared above.
                        boolean overlap = false;

                        for (GeoFence f: fences)
                        {
                            if (f != null && f.overlaps(fence))
                            {
                                overlap = true;
                                break;
                            }
                        }

                        if (!overlap)
                            fences.add(fence);
                    }
                }
            }
        }
    }


    /**
     * Reports whether the value changed; the new value is stored either way.
     */
    private boolean setDefaultSize(double defaultSize)
    {
        boolean changed = (defaultSize != this.defaultSize);
        this.defaultSize = defaultSize;
        return changed;
    }

    /**
     * Recomputes the public flag from lastLocation after fences or the switch change. A null
     * lastLocation makes findFence return null, so the flag becomes false.
     */
    private void updateInside()
    {
        this.inFence = isEnabled() && findFence(this.lastLocation) != null;
    }


    private double distanceMeters(double lat1, double lon1, double lat2, double lon2)
    {
        return MyUtils.geoDistance(lat1, lon1, lat2, lon2);
    }


    /**
     * Returns a copy of the first matching fence in set iteration order. To change the stored
     * fence, callers must find it again with overlaps.
     */
    private GeoFence findFenceAt(double latitude, double longitude, double altitude)
    {
        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        synchronized (fences)
        {
            for (GeoFence fence: fences)
            {
                if (fence.contains(latitude, longitude, altitude))
                    return new GeoFence(fence);
            }
        }

        return null;
    }


    /**
     * Moves the non-position fields of src onto dst. Speed and accuracy are copied or cleared as
     * src has them. Speed accuracy is only copied when present and is otherwise left as it was.
     */
    private void copyLocationFields(Location dst, Location src, double progress)
    {
        if (dst != null && src != null)
        {
            if (src.hasSpeed())
                dst.setSpeed(src.getSpeed());
            else
                dst.removeSpeed();

            if (src.hasAccuracy())
                dst.setAccuracy(src.getAccuracy());
            else
                dst.removeAccuracy();

            if (src.hasSpeedAccuracy())
                dst.setSpeedAccuracyMetersPerSecond(src.getSpeedAccuracyMetersPerSecond());

            // A progress below 1 interpolates altitude and both clocks linearly from dst toward
            // src. With dst time 1000, src time 2000 and progress 0.25, the result is 1250.
            if (progress < 1.0)
            {
                // Altitude is only blended when dst already has one; a dst without altitude keeps
                // none in this branch.
                if (TrackingManager.hasValidAltitude(dst))
                {
                    if (TrackingManager.hasValidAltitude(src))
                        dst.setAltitude(dst.getAltitude() + (src.getAltitude() - dst.getAltitude()) * progress);
                    else
                        dst.removeAltitude();
                }

                // Time and elapsedRealtimeNanos move by the same fraction, so the two clocks stay
                // consistent with each other.
                dst.setTime(dst.getTime() + Math.round((src.getTime() - dst.getTime()) * progress));

                dst.setElapsedRealtimeNanos(dst.getElapsedRealtimeNanos()
                        + Math.round(((double)(src.getElapsedRealtimeNanos() - dst.getElapsedRealtimeNanos())) * progress));
            }
            else
            {
                if (TrackingManager.hasValidAltitude(src))
                    dst.setAltitude(src.getAltitude());
                else
                    dst.removeAltitude();

                dst.setTime(src.getTime());

                dst.setElapsedRealtimeNanos(src.getElapsedRealtimeNanos());
            }
        }
    }

    /**
     * Fixed latitude conversion, applied at every latitude, unlike the longitude conversion below.
     */
    private static final double latDegreesPerMeter = 9.1e-06;

    /**
     * Returns 0 when the metres-per-degree value is not positive, so longitude offsets collapse
     * instead of dividing by zero.
     */
    private static double lonDegreesPerMeter(double latitude)
    {
        double metersPerDegree = MyUtils.metersPerLonDegree(latitude);

        return (metersPerDegree > 0) ? (1.0 / metersPerDegree) : 0.0;
    }


    /**
     * Reflects once across a pole: 95 becomes 85 and -95 becomes -85. Inputs beyond ±270 are not
     * brought into range.
     */
    private static double normalizeLatitude(double latitude)
    {
        if (latitude > 90.0)
            latitude = 180.0 - latitude;
        else if (latitude < -90.0)
            latitude = -180.0 - latitude;

        return latitude;
    }


    /**
     * Wraps once: 190 becomes -170 and -190 becomes 170.
     */
    private static double normalizeLongitude(double longitude)
    {
        if (longitude > 180.0)
            longitude = -360.0 + longitude;
        else if (longitude < -180.0)
            longitude = 360.0 + longitude;

        return longitude;
    }


    /**
     * Moves location toward the given point, stopping at most the given distance from its current
     * position. It then copies the timing and altitude fields from src, weighted by progress.
     */
    private void moveToBoundary(Location location, double distance, double nextLatitudeDegrees, double nextLongitudeDegrees, Location src, double progress)
    {
        final double baseLatDegrees = location.getLatitude();
        final double baseLonDegrees = location.getLongitude();

        double distanceMeters = distanceMeters(baseLatDegrees, baseLonDegrees, nextLatitudeDegrees, nextLongitudeDegrees);

        // When the target is within reach, the location lands exactly on it and no search runs.
        if (distanceMeters > distance)
        {
            double maxLatDegrees = nextLatitudeDegrees;
            double maxLonDegrees = nextLongitudeDegrees;
            double minLatDegrees = baseLatDegrees;
            double minLonDegrees = baseLonDegrees;

            // Bisect towards the point lying exactly "distance" away from the base
            do
            {
                nextLatitudeDegrees = (maxLatDegrees + minLatDegrees) / 2;
                nextLongitudeDegrees = (maxLonDegrees + minLonDegrees) / 2;

                // Midpoints are normalised only for measuring. The bracket keeps raw degrees so
                // the bisection stays on one straight line.
                distanceMeters = distanceMeters(baseLatDegrees, baseLonDegrees, normalizeLatitude(nextLatitudeDegrees), normalizeLongitude(nextLongitudeDegrees));

                if (distanceMeters >= distance)
                {
                    maxLatDegrees = nextLatitudeDegrees;
                    maxLonDegrees = nextLongitudeDegrees;
                }
                else
                {
                    minLatDegrees = nextLatitudeDegrees;
                    minLonDegrees = nextLongitudeDegrees;
                }
            }
            while (!MyUtils.isClose(distanceMeters, distance, 1e-4));
        }

        // This also normalises the unsearched case, where the target is used as given.
        nextLatitudeDegrees = normalizeLatitude(nextLatitudeDegrees);
        nextLongitudeDegrees = normalizeLongitude(nextLongitudeDegrees);

        location.setLatitude(nextLatitudeDegrees);
        location.setLongitude(nextLongitudeDegrees);

        copyLocationFields(location, src, progress);
    }

    /**
     * Replaces the location with a point at about radius distance in a random direction. Like
     * moveToBoundary, it bisects between the origin and a far point until MyUtils.isClose accepts
     * the distance.
     */
    private void scatterLocation(Location location, double radius, Location src, double progress)
    {
        final double latDegrees0 = location.getLatitude();
        final double lonDegrees0 = location.getLongitude();

        // The direction is drawn once per call, so repeated calls scatter around the origin.
        double angle = Math.random() * (2 * Math.PI);

        // Search along a random direction, starting three radii away
        double maxLatDegrees = 2.73e-05 * radius * Math.sin(angle) + latDegrees0;
        double maxLonDegrees = lonDegreesPerMeter(latDegrees0) * 3 * radius * Math.cos(angle) + lonDegrees0;
        double minLatDegrees = latDegrees0;
        double minLonDegrees = lonDegrees0;

        double latDegrees;
        double lonDegrees;
        double distanceMeters;

        do
        {
            latDegrees = (maxLatDegrees + minLatDegrees) / 2;
            lonDegrees = (maxLonDegrees + minLonDegrees) / 2;

            distanceMeters = distanceMeters(latDegrees0, lonDegrees0, normalizeLatitude(latDegrees), normalizeLongitude(lonDegrees));

            if (distanceMeters >= radius)
            {
                maxLatDegrees = latDegrees;
                maxLonDegrees = lonDegrees;
            }
            else
            {
                minLatDegrees = latDegrees;
                minLonDegrees = lonDegrees;
            }
        }
        while (!MyUtils.isClose(distanceMeters, radius, 1e-4));

        location.setLatitude(normalizeLatitude(latDegrees));
        location.setLongitude(normalizeLongitude(lonDegrees));

        copyLocationFields(location, src, progress);
    }


    /**
     * Walks a closed polyline built around a start point. Progress through it (index i,
     * startLocation, startTime) carries over between simulate calls, so consecutive calls continue
     * the same walk.
     */
    private class PathSimulator
    {
        /**
         * Relative steps as {latitude, longitude} weights. The latitude weights and the longitude
         * weights each sum to zero, so after all twelve steps the path returns to its start.
         */
        private final double[][] steps = {
                { -1.0, 0.0 },
                { 0.0, 1.5 },
                { 0.5, -0.2 },
                { 0.0, 0.2 },
                { 0.5, 0.0 },
                { 0.0, -0.75 },
                { -1.0, 0.0 },
                { 0.0, -0.75 },
                { 1.0, 0.0 },
                { 0.01, -0.01 },
                { 0.0, 0.02 },
                { -0.01, -0.01 },
        };

        /**
         * Step indexes where a loop may begin; start picks one of them by position.
         */
        private final int[] startIndexes = { 0, 1, 2, 5 };

        /**
         * Absolute vertices built by start; simulate must not be called before start has filled
         * this.
         */
        private volatile double[][] path = null;
        private volatile int i = 0;
        private volatile long startTime = 0;
        private volatile Location startLocation = null;
        private final double speedMetersPerSec = 25.0;


        /**
         * Scales the steps so their combined length equals radius, then lays them out from the
         * location, beginning at the chosen step and wrapping around. It also resets the walk
         * index and clock.
         */
        public synchronized void start(long startTime, Location location, double radius, int startIndexNumber)
        {
            i = 0;
            this.startTime = startTime;
            startLocation = location;

            double r = radius;

            double[][] s = steps;

            double sum = 0.0;

            for (double[] ss: s)
            {
                sum += MyUtils.hypot(ss[0], ss[1]);
            }

            // Guards the division below if every step had zero length.
            if (!(sum > 0))
            {
                sum = 1.0;
            }

            // Each step's weights are multiplied by this factor in metres. If the step lengths
            // summed to 6 and the radius were 300, the first step would move 50 metres in
            // latitude.
            double mul = r / sum;
            double lonPerMeter = lonDegreesPerMeter(location.getLatitude());

            double[][] path = new double[steps.length][2];

            {
                double baseLat = location.getLatitude();
                double baseLon = location.getLongitude();

                double nextLat = baseLat;
                double nextLon = baseLon;

                // Out-of-range numbers are clamped, so any int selects one of the four start
                // indexes.
                int startIndexIdx = Math.max(0, Math.min(startIndexNumber, startIndexes.length - 1));
                int startIndex = startIndexes[startIndexIdx];

                // j fills the path in order while idx walks the steps cyclically from startIndex.
                for (int j = 0, idx = startIndex; j < path.length; ++j)
                {
                    double[] step = steps[idx];

                    nextLat = normalizeLatitude(nextLat + step[0] * mul * latDegreesPerMeter);

                    nextLon = normalizeLongitude(nextLon + step[1] * mul * lonPerMeter);

                    path[j][0] = nextLat;
                    path[j][1] = nextLon;

                    idx = (idx + 1) % steps.length;
                }
            }

            this.path = path;
        }


        /**
         * Used before a zero-speed simulate, so later points are timed from this moment rather
         * than from an older start.
         */
        public synchronized void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }


        /**
         * Advances along the path by a distance budget equal to the speed argument and emits a
         * point at every vertex passed and one at the final position. It then remembers where and
         * when it stopped for the next call.
         */
        public synchronized ArrayList<TrackPoint> simulate(long timestamp, Location location, double elevation, double speed, double timeInSegment)
        {
            ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
            Location currentLocation = startLocation;

            // The elevation argument is spread along the walk: the emitted values start at
            // elevation minus timeInSegment and grow in proportion to the distance covered.
            double baseElevation = elevation - timeInSegment;

            if (speed > 1e-5)
            {
                double baseSpeed = speed;

                // The remaining budget starts at the speed value and shrinks by each full segment
                // walked.
                double leftTime = speed;

                while (leftTime > 1e-5)
                {
                    Location nextLocation = new Location(currentLocation);

                    // path[i] is always the next vertex still to be reached.
                    double segLength = distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), path[i][0], path[i][1]);

                    // The whole segment fits in the budget, so the point lands on the vertex and
                    // gets a time between startTime and timestamp.
                    if (segLength <= leftTime)
                    {
                        double progress = leftTime - segLength;

                        // The fraction of the budget used so far. With a budget of 10 and a 4-unit
                        // segment, 6 is left, so progress is 1 - 6/10 = 0.4 and the vertex time is
                        // 40% of the way from startTime to timestamp.
                        progress = 1.0 - (progress / baseSpeed);
                        progress = MyUtils.clamp(0.0, progress, 1.0);

                        moveToBoundary(nextLocation, segLength, path[i][0], path[i][1], location, progress);

                        long localTimestamp = startTime + Math.round((timestamp - startTime) * progress);

                        trackPoints.add (
                            new TrackPoint(localTimestamp, new Location(nextLocation))
                                .withElevation(baseElevation)
                        );

                        // Wrapping the index keeps the walk looping around the closed path
                        // indefinitely.
                        i = (i + 1) % path.length;
                    }
                    else
                    {
                        // Only part of the segment fits, so the point stops short of the vertex
                        // with the real fix's fields in full, and i stays on the same vertex for
                        // the next call.
                        moveToBoundary(nextLocation, leftTime, path[i][0], path[i][1], location, 1);

                        trackPoints.add (
                            new TrackPoint(timestamp, new Location(nextLocation))
                                .withElevation(elevation)
                        );
                    }

                    // In the partial-segment case this makes the budget negative, which ends the
                    // loop after that point.
                    leftTime -= segLength;
                    baseElevation += segLength * (timeInSegment /  baseSpeed);
                    currentLocation = nextLocation;
                }
            }
            else
            {
                // With no movement, the fields are copied straight into startLocation's object and
                // one point is emitted at the current simulated position.
                copyLocationFields(currentLocation, location, 1);

                trackPoints.add (
                    new TrackPoint(timestamp, new Location(currentLocation))
                        .withElevation(elevation)
                );
            }

            // The last emitted position and the current timestamp become the origin for the next
            // call.
            startLocation = currentLocation;
            startTime = timestamp;

            return trackPoints;
        }
    }


    /**
     * Returns the points to record for this fix, or null when nothing was produced. It decides the
     * case from the previous call's wasInside and wasEnabled together with the current inside
     * test, then stores this fix as the new previous state.
     */
    public synchronized ArrayList<TrackPoint> computeEvents(long timestamp, Location location, double elevation, double speed)
    {
        ArrayList<TrackPoint> trackPoints = null;

        if (location != null)
        {
            boolean enabled = isEnabled();
            // True on the first call after the guard was turned off; that call still runs once so
            // a walk in progress can be closed with the real position.
            boolean isFinished = wasEnabled && !enabled;
            // Increase in the elevation argument since the last call, never negative; simulate
            // uses it to step elevations along the path.
            double timeInSegment = Math.max(0, elevation - lastTravel);

            if (enabled || isFinished)
            {
                GeoFence fence = findFence(location);
                boolean inside = fence != null;

                // Entering. The previous fix, when present, sets where and when the simulated walk
                // begins.
                if (inside && !wasInside)
                {
                    if (!isFinished)
                    {
                        // Entering a fence

                        final long lastTimestamp = lastTime;

                        // Starting from the previous fix gives the walk a start time in the past,
                        // so simulate fills the gap up to now.
                        if (lastLocation != null)
                        {
                            simLocation = new Location(lastLocation);

                            // A stored gate fixes the entry point. Without one, the previous fix
                            // is saved as the gate, so later entries into this fence start from
                            // the same place.
                            if (fence.hasGate())
                            {
                                simLocation.setLatitude(fence.getLatGate());
                                simLocation.setLongitude(fence.getLonGate());
                            }
                            else
                                updateFence(fence, simLocation.getLatitude(), simLocation.getLongitude());


                            // The loop radius is the smaller half-size, keeping the loop within
                            // the fence's smaller extent.
                            pathSimulator.start(lastTimestamp, new Location(simLocation), Math.min(fence.getSizeLat(), fence.getSizeLon()), 0);

                            ArrayList<TrackPoint> simPoints = pathSimulator.simulate(timestamp, location, elevation, speed, timeInSegment);

                            trackPoints = new ArrayList<TrackPoint>();

                            // The entry point is emitted first and flagged Before, ahead of the
                            // simulated points, at the previous timestamp and the elevation before
                            // this interval.
                            trackPoints.add (
                                new TrackPoint(lastTimestamp, new Location(simLocation), TrackPoint.PointFlag.Before)
                                    .withElevation(elevation - timeInSegment)
                            );

                            trackPoints.addAll(simPoints);
                        }
                        else
                        {
                            // No earlier fix exists, for example after resetLastLocation or on the
                            // first fix received. The walk then starts at the gate or at a point
                            // scattered 1.25 times the larger half-size away.
                            simLocation = new Location(location);

                            if (fence.hasGate())
                            {
                                simLocation.setLatitude(fence.getLatGate());
                                simLocation.setLongitude(fence.getLonGate());
                            }
                            else
                                scatterLocation(simLocation, Math.max(fence.getSizeLat(), fence.getSizeLon()) * 1.25, location, 1);


                            pathSimulator.start(timestamp, new Location(simLocation), Math.min(fence.getSizeLat(), fence.getSizeLon()), 0);

                            trackPoints = new ArrayList<TrackPoint>();

                            // Only the starting point is emitted; movement begins on the next
                            // call.
                            trackPoints.add (
                                new TrackPoint(timestamp, new Location(simLocation), TrackPoint.PointFlag.Before)
                                    .withElevation(elevation)
                            );
                        }
                    }
                }
                else if (inside && wasInside)
                {
                    // Staying inside: keep walking the same loop.
                    if (lastLocation != null)
                    {
                        ArrayList<TrackPoint> simPoints = pathSimulator.simulate(timestamp, location, elevation, speed, timeInSegment);
                        trackPoints = new ArrayList<TrackPoint>(simPoints);

                        // The guard was just turned off while inside, so the real fix is appended
                        // after the last simulated point.
                        if (isFinished)
                        {
                            trackPoints.add (
                                new TrackPoint(timestamp, new Location(location), TrackPoint.PointFlag.Before)
                                    .withElevation(elevation)
                            );
                        }
                    }
                    else if (!isFinished)
                    {
                        // Without an earlier fix the walk is not advanced. The clock restarts and
                        // a zero-speed simulate emits the current simulated position, flagged
                        // Before.
                        pathSimulator.setStartTime(timestamp);

                        ArrayList<TrackPoint> simPoints = pathSimulator.simulate(timestamp, location, elevation, 0, timeInSegment);
                        trackPoints = new ArrayList<TrackPoint>();

                        if (simPoints.size() > 0)
                        {
                            simPoints.get(0).setFlag(TrackPoint.PointFlag.Before);

                            trackPoints.addAll(simPoints);
                        }
                    }
                }
                else if (!inside && wasInside)
                {
                    // Leaving: the walk is finished up to now and then the real fix is appended,
                    // flagged Before.
                    if (lastLocation != null)
                    {
                        ArrayList<TrackPoint> simPoints = pathSimulator.simulate(timestamp, location, elevation, speed, timeInSegment);
                        trackPoints = new ArrayList<TrackPoint>(simPoints);

                        trackPoints.add (
                            new TrackPoint(timestamp, new Location(location), TrackPoint.PointFlag.Before)
                                .withElevation(elevation)
                        );
                    }

                    // Cleared even when no points were produced, so the next entry chooses a fresh
                    // start.
                    simLocation = null;
                }

                wasInside = inside;
            }
            else
            {
                // While the guard is off, the previous-inside state is dropped so that turning it
                // back on inside a fence counts as an entry.
                wasInside = false;
            }

            // Stored as a copy so later changes to the caller's Location do not affect the next
            // call.
            lastLocation = new Location(location);
            lastTime = timestamp;
            lastTravel = elevation;
            wasEnabled = enabled;

            // Keeps isInside in step with the state just computed.
            this.inFence = wasInside;
        }

        return trackPoints;
    }


    /**
     * Order matters: the default size must be set before loadFences fills in missing sizes, and
     * updateInside must come after the fences exist.
     */
    public synchronized void load()
    {
        this.enabled = Prefs.getFenceGuard();

        setDefaultSize(Prefs.getFenceGuardDistance());

        loadFences(AppPrefs.readFences());

        updateInside();
    }


    /**
     * Writes every fence field, the shifted centre and the gate included, so a reload rebuilds
     * identical boxes.
     */
    private void saveFences()
    {
        JSONArray jFences = new JSONArray();

        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        synchronized (fences)
        {
            for (GeoFence fence: fences)
            {
                JSONObject jFence = new JSONObject();
                JsonHelper.putDouble(jFence, "lat", fence.getLatitude());
                JsonHelper.putDouble(jFence, "lon", fence.getLongitude());
                JsonHelper.putDouble(jFence, "alt", fence.getAltitude());
                JsonHelper.putDouble(jFence, "sizeLat", fence.getSizeLat());
                JsonHelper.putDouble(jFence, "sizeLon", fence.getSizeLon());
                JsonHelper.putDouble(jFence, "latRnd", fence.getLatRnd());
                JsonHelper.putDouble(jFence, "lonRnd", fence.getLonRnd());
                JsonHelper.putDouble(jFence, "latGate", fence.getLatGate());
                JsonHelper.putDouble(jFence, "lonGate", fence.getLonGate());
                JsonHelper.putString(jFence, "name", fence.getName());

                jFences.put(jFence);
            }
        }

        AppPrefs.saveFences(jFences);
    }


    /**
     * Returns copies, so callers cannot change stored fences through the list.
     */
    public synchronized ArrayList<GeoFence> getFences()
    {
        ArrayList<GeoFence> fences1 = new ArrayList<GeoFence>();

        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        synchronized (fences)
        {
            for (GeoFence fence: fences)
            {
                fences1.add(new GeoFence(fence));
            }
        }

        return fences1;
    }

    public synchronized int fenceCount()
    {
        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        synchronized (fences)
        {
            return fences.size();
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * A fix without valid altitude is tested as altitude 0, which passes the upper-limit test of
     * any fence at or above altitude -250.
     */
    public GeoFence findFence(Location location)
    {
        return (location == null) ? null :
            findFenceAt(
                location.getLatitude(),
                location.getLongitude(),
                TrackingManager.hasValidAltitude(location) ? location.getAltitude() : 0.0
            );
    }

    public boolean isInside()
    {
        return inFence;
    }


    /**
     * Sets the gate on the first stored fence that overlaps the given one and returns true. The
     * fences are saved even when no match is found.
     */
    public boolean updateFence(GeoFence fence, double latGate, double lonGate)
    {
        boolean updated = false;

        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        if (fence != null)
        {
            synchronized (fences)
            {
                for (GeoFence f: fences)
                {
                    if (fence.overlaps(f))
                    {
                        f.setGate(latGate, lonGate);
                        updated = true;
                        break;
                    }
                }

                saveFences();

                return updated;
            }
        }

        return false;
    }


    /**
     * Nested locking matches the order used elsewhere: manager monitor first, then the fence set.
     */
    public synchronized void resetLastLocation()
    {
        synchronized (fences)
        {
            lastLocation = null;
        }
    }


    /**
     * Returns null, and changes nothing, when the location is null or either half-size is below
     * 50. A location inside an existing fence re-centres that fence, with a new random shift and a
     * cleared gate. Otherwise a new fence is added. The result is a copy.
     */
    public synchronized GeoFence addFence(Location location, double sizeLat, double sizeLon, String name)
    {
        GeoFence fence = null;

        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        if (location != null && sizeLat >= 50 && sizeLon >= 50)
        {
            synchronized (fences)
            {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double altitude = TrackingManager.hasValidAltitude(location) ? location.getAltitude() : 0.0;
                // The shift stays within a quarter of each half-size, so the anchor always lies
                // inside the new box.
                double latRnd = latitude + (latDegreesPerMeter * 0.25) * sizeLat * (Math.random() * 2 - 1);
                double lonRnd = longitude + lonDegreesPerMeter(latitude) * 0.25 * sizeLon * (Math.random() * 2 - 1);

                GeoFence origFence = findFenceAt(latitude, longitude, altitude);

                if (origFence != null)
                {
                    for (GeoFence f: fences)
                    {
                        if (origFence.overlaps(f))
                        {
                            f.setValues(latitude, longitude, altitude, latRnd, lonRnd, sizeLat, sizeLon, 0, 0);

                            // An empty name keeps the existing fence's name; a new fence below
                            // takes the name as given.
                            if (MyUtils.isNotEmpty(name))
                                f.setName(name);

                            fence = new GeoFence(f);

                            break;
                        }
                    }
                }
                else
                {
                    GeoFence f = new GeoFence(latitude, longitude, altitude, latRnd, lonRnd, sizeLat, sizeLon, 0, 0);
                    f.setName(name);
                    fences.add(f);
                    fence = new GeoFence(f);
                }

                saveFences();
                updateInside();
            }
        }

        return fence;
    }


    /**
     * Removes every stored fence that overlaps the one containing the location and returns a copy
     * of that fence, or null if nothing matched.
     */
    public synchronized GeoFence removeFence(Location location)
    {
        GeoFence updatedFence = null;

        final CopyOnWriteArraySet<GeoFence> fences = this.fences;

        if (location != null)
        {
            synchronized (fences)
            {
                GeoFence origFence = findFence(location);

                if (origFence != null)
                {
                    // Copies the set first, so the original can be cleared and refilled with the
                    // fences that are kept.
                    CopyOnWriteArraySet<GeoFence> fences2 = new CopyOnWriteArraySet<GeoFenceManager.GeoFence>(fences);

                    fences.clear();

                    for (GeoFence f: fences2)
                    {
                        if (!f.overlaps(origFence))
                            fences.add(f);
                        else
                            updatedFence = origFence;
                    }

                    saveFences();
                    updateInside();
                }
            }
        }

        return updatedFence;
    }


    /**
     * Clears the transition state so the next computeEvents treats the guard as freshly enabled.
     * The simulator and simLocation are left as they are.
     */
    public synchronized void reset()
    {
        this.wasInside = false;
        this.inFence = false;
        this.wasEnabled = false;
        this.lastTravel = 0.0;

        resetLastLocation();
    }
}
