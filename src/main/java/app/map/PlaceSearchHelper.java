/*
 * Drives the Places Autocomplete overlay for picking a destination. buildSearchIntent initializes
 * the Places SDK lazily and biases results to a box around the current location. It also prefills
 * the last picked name if that name was picked recently. handleSearchResult turns the activity
 * result for request codes 914 to 916 into a DirectionsRequest. The picked name and time are kept
 * in static fields shared by all instances.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.ui.MapPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import lib.sublimis.utils.MyUtils;

public class PlaceSearchHelper {

    public static final double BIAS_RADIUS_METERS = UnitConverter.kmToMeters(20.0d);
    /**
     * Three minutes in nanoseconds via minutesToNanos, compared against MyUtils.nowNanos
     * timestamps.
     */
    public static final long RECENT_QUERY_MS = UnitConverter.minutesToNanos(3.0d);

    /**
     * Guards the one-time Places initialization; apiKeyInitialized turns true only after a key was
     * found and initialization returned.
     */
    private static final Lock lock = new ReentrantLock();
    private static volatile boolean apiKeyInitialized = false;

    /**
     * Last picked place name and its nanosecond timestamp, reset to null and 0 on any result
     * without a place, so a cancelled search drops the prefill.
     */
    private static volatile String lastQuery = null;
    private static volatile long lastQueryTime = 0;

    private final Activity activity;

    public PlaceSearchHelper(Activity activity) {
        this.activity = activity;
    }

    public static Place getPlaceFromResult(int requestCode, int resultCode, Intent data) {
        Place result = null;

        try {
            result = extractPlace(requestCode, resultCode, data);

            if (result != null) {
                lastQuery = result.getName();
                lastQueryTime = MyUtils.nowNanos();
            } else {
                lastQuery = null;
                lastQueryTime = 0;
            }
        } catch (Exception e) {
            // If extraction throws, the previous query and time stay unchanged and null is
            // returned.
            DebugLog.logThrowable(e);
        }

        return result;
    }

    protected static Place extractPlace(int requestCode, int resultCode, Intent data) {
        // Only the three search request codes are handled; any other code, a non-OK result or
        // missing data yields null. The SDK is initialized before the result intent is read.
        if (requestCode == 914 || requestCode == 915 || requestCode == 916) {
            initPlacesApi();

            if (resultCode == Activity.RESULT_OK && data != null) {
                return Autocomplete.getPlaceFromIntent(data);
            }
        }

        return null;
    }

    public static void initPlacesApi() {
        ThreadUtils.lockSafe(lock);

        try {
            // When the key is missing or initialization throws, the flag stays false and the next
            // call tries again.
            if (!apiKeyInitialized) {
                try {
                    Context context = App.getAppContext();
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = applicationInfo.metaData;

                    if (bundle != null) {
                        // The key comes from this package's manifest meta-data entry
                        // com.google.android.geo.API_KEY.
                        String apiKey = bundle.getString("com.google.android.geo.API_KEY");

                        if (apiKey != null) {
                            Places.initializeWithNewPlacesApiEnabled(App.getAppContext(), apiKey);
                            apiKeyInitialized = true;
                        }
                    }

                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }

            }
        } finally {
            ThreadUtils.unlockSafe(lock);
        }
    }

    public static boolean isFinalRequestCode(int requestCode) {
        // Every code other than 915 and 916 counts as final, including 914 and unrelated codes.
        return requestCode != 915 && requestCode != 916;
    }

    public static void addRecentSearch(NavigationHandler.DirectionsRequest req) {
        TrackingManager.getStatsInstance().applyRequest(req);
    }

    public Intent buildSearchIntent(Activity activity) {
        initPlacesApi();

        try {
            List<Place.Field> fields = new ArrayList<>();
            fields.add(Place.Field.ID);
            fields.add(Place.Field.NAME);
            fields.add(Place.Field.LAT_LNG);
            fields.add(Place.Field.VIEWPORT);

            Location self = TrackingManager.getCurrentLocation();
            RectangularBounds bounds = null;

            if (self != null) {
                LatLng selfLatLng = UnitConverter.locationToLatLng(self);
                // With no current location the bias is left null; otherwise it is a box of
                // BIAS_RADIUS_METERS, 20 km, around the user.
                bounds = RectangularBounds.newInstance(MyUtils.boundsAround(selfLatLng, BIAS_RADIUS_METERS));
            }

            Autocomplete.IntentBuilder intentBuilder = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                    .setLocationBias(bounds)
                    .setHint(AppUtils.getCachedString(R.string.mapPlaceSearch));

            long now = MyUtils.nowNanos();

            // Prefills the previous name only when it was picked within RECENT_QUERY_MS of now, as
            // judged by MyUtils.isWithin.
            if (MyUtils.isWithin(now, lastQueryTime, RECENT_QUERY_MS)) {
                intentBuilder.setInitialQuery(lastQuery);
            }

            Intent intent = intentBuilder.build(activity);

            return intent;

        } catch (Exception e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }

    public NavigationHandler.DirectionsRequest handleSearchResult(int requestCode, int resultCode, Intent data) {
        Place place = getPlaceFromResult(requestCode, resultCode, data);
        NavigationHandler.DirectionsRequest req = null;

        if (place != null) {
            LatLng latLng = place.getLatLng();
            String name = place.getName();
            Location self = TrackingManager.getCurrentLocation();
            double distM = AppUtils.distanceBetween(self, LocationEx.fromLatLng(latLng));

            req = new NavigationHandler.DirectionsRequest()
                    .setDestinationId(place.getId())
                    .setDestination(latLng)
                    .setDestinationName(name)
                    .setDistance(distM)
                    .setPlace(place)
            ;

            // Only request code 915 adds the request to the recent searches kept by the stats
            // instance.
            if (requestCode == 915) {
                addRecentSearch(req);
            }
        }

        return req;
    }

    public void startSearch(int requestCode) {
        if (activity instanceof MapPanel) {
            // The intent is built by the MapPanel's route state, not by this helper; an activity
            // that is not a MapPanel starts nothing.
            Intent intent = ((MapPanel) activity).getRouteState().buildSearchIntent(activity);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
