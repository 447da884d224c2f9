package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ui.NavigationPanel;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tracking.LicenseManager;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

/** Route navigation: a route restored from the directions cache, its turn cue and the off-route cue. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final LatLng A = new LatLng(46.0, 14.5), B = new LatLng(46.005, 14.5), C = new LatLng(46.005, 14.51);

    private static JSONObject step(LatLng from, LatLng to, String html, String maneuver) throws Exception {
        return new JSONObject().put("html_instructions", html).put("maneuver", maneuver).put("travel_mode", "bicycling")
                .put("distance", new JSONObject().put("value", 600))
                .put("start_location", new JSONObject().put("lat", from.latitude).put("lng", from.longitude))
                .put("end_location", new JSONObject().put("lat", to.latitude).put("lng", to.longitude))
                .put("polyline", new JSONObject().put("points", PolyUtil.encode(Arrays.asList(from, to))));
    }

    private static String cue(NavigationHandler nav) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        NavigationPanel.NavigationInfo info = new NavigationPanel.NavigationInfo();
        nav.applyUiState(info);
        return String.valueOf(info.title);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(5f);
        return l;
    }

    /** The store is asked again, so the licence reflects the test's purchases. */
    private static void sync() throws InterruptedException {
        LicenseManager.resetState();
        LicenseManager.init(RuntimeEnvironment.getApplication(), false);
        cue(TrackingManager.getStatsInstance());
    }

    /** The licence state is static: later tests start unpaid. */
    @After
    public void unpaid() throws Exception {
        new app.tracking.LicenseRulesTest().tearDown();
    }

    @Test
    public void restoredRouteAnnouncesItsTurnAndGoingOffRoute() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productIds\":[\"license.total\"],"
                + "\"purchaseToken\":\"t\",\"purchaseState\":1,\"productType\":\"subs\"}", "")));
        sync();
        assertTrue(LicenseManager.hasProOrAbove());

        JSONObject route = new JSONObject().put("summary", "river")
                .put("bounds", new JSONObject().put("northeast", new JSONObject().put("lat", 46.005).put("lng", 14.51))
                        .put("southwest", new JSONObject().put("lat", 46.0).put("lng", 14.5)))
                .put("legs", new org.json.JSONArray().put(new JSONObject().put("distance", new JSONObject().put("value", 1300))
                        .put("steps", new org.json.JSONArray().put(step(A, B, "Head <b>north</b>", null))
                                .put(step(B, C, "Turn <b>right</b>", "turn-right")))));
        JSONObject params = new JSONObject().put("destName", "Bridge")
                .put("destLoc", new JSONObject().put("lat", C.latitude).put("lng", C.longitude))
                .put("originLoc", new JSONObject().put("lat", A.latitude).put("lng", A.longitude));
        try (FileWriter w = new FileWriter(ProfileManager.getDirectionsFile())) {
            w.write(new JSONObject().put("params", params).put("response", new JSONObject().put("routes",
                    new org.json.JSONArray().put(route))).toString());
        }

        NavigationHandler nav = TrackingManager.getStatsInstance();
        nav.restoreNavigation(null, null, new AtomicBoolean());
        cue(nav);
        assertTrue(nav.isNavigating());

        nav.onLocationChanged(at(46.0049, 14.5), SystemClock.elapsedRealtimeNanos());
        assertEquals("Turn right", cue(nav));

        nav.onLocationChanged(at(46.2, 14.8), SystemClock.elapsedRealtimeNanos());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.navigationGotOffRoute), cue(nav));
    }
}
