package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import maps.server.MapServer;

/** Route navigation from the start: a destination searched with the map's search icon, its route's turn cue and the off-route cue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the map's search icon fits beside the map's panels
public class NavigationTest {
    private static final LatLng A = new LatLng(46.0, 14.5), B = new LatLng(46.005, 14.5), C = new LatLng(46.005, 14.51);

    /** The licence state is static: later tests start unpaid. */
    @After
    public void unpaid() throws Exception {
        System.clearProperty("urbanbiker.mapServer");
        new app.tracking.LicenseRulesTest().tearDown();
    }

    /** The map draws the planned route A, B, C dashed. */
    private static boolean planned(MapController map) {
        return map.getMap().getPolylines().stream().anyMatch(l -> l.getPattern() != null && l.getPoints().size() == 3
                && Math.abs(l.getPoints().get(2).latitude - C.latitude) < 1e-6 && Math.abs(l.getPoints().get(2).longitude - C.longitude) < 1e-6);
    }

    /** The lines that end at the destination C: navigation's route. */
    private static List<Polyline> route(MapController map) {
        return map.getMap().getPolylines().stream().filter(l -> !l.getPoints().isEmpty()
                && Math.abs(l.getPoints().get(l.getPoints().size() - 1).latitude - C.latitude) < 1e-6
                && Math.abs(l.getPoints().get(l.getPoints().size() - 1).longitude - C.longitude) < 1e-6).collect(Collectors.toList());
    }

    /** Taps the row of the given text in the list dialog shown last. */
    private static void choose(int text) throws InterruptedException {
        assertTrue(FromStart.settleWithin(30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.listChoices) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listChoices).isLaidOut()));
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listChoices);
        String label = RuntimeEnvironment.getApplication().getString(text);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.contentEquals(((TextView) FromStart.find(FromStart.row(list, i), TextView.class)).getText())) FromStart.tapRow(list, i);
        }
    }

    /** The colour behind a view's text: its own background's, else the nearest one behind it (the dialog's). */
    private static int behind(android.view.View v) {
        for (android.view.View p = v; p != null; p = p.getParent() instanceof android.view.View ? (android.view.View) p.getParent() : null) {
            android.graphics.drawable.Drawable d = p.getBackground();
            if (d instanceof android.graphics.drawable.InsetDrawable) d = ((android.graphics.drawable.InsetDrawable) d).getDrawable();
            if (d != null && p.getBackgroundTintList() != null) return p.getBackgroundTintList().getColorForState(p.getDrawableState(), 0);
            if (d instanceof MaterialShapeDrawable) return ((MaterialShapeDrawable) d).getFillColor().getDefaultColor();
            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
                return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            }
        }
        throw new AssertionError("nothing behind " + v);
    }

    /** The options dialog shows the three travel modes, each text readable (contrast 3:1 at least), and marks the picked one only. */
    private static void modesShown(AlertDialog options, int picked) {
        java.util.Map<Integer, Integer> marks = new java.util.HashMap<>();
        for (int id : new int[] {R.id.buttonWalk, R.id.buttonCycle, R.id.buttonDrive}) {
            TextView mode = FromStart.seen(options.findViewById(id));
            int back = behind(mode);
            double contrast = ColorUtils.calculateContrast(ColorUtils.compositeColors(mode.getCurrentTextColor(), back), back);
            assertTrue(mode.getText() + " reads at " + contrast + ":1", contrast >= 3);
            marks.put(id, back);
        }
        int mark = marks.remove(picked);
        assertFalse(marks.toString(), marks.containsValue(mark));
        assertEquals(marks.toString(), 1, new java.util.HashSet<>(marks.values()).size());
    }

    @Test
    public void searchedDestinationsRouteAnnouncesItsTurnAndGoingOffRoute() throws Exception {
        // The directions server knows the places the search finds.
        MapServer server = new MapServer();
        server.addPlace("bridge", C.latitude, C.longitude);
        server.addPlace("ford", C.latitude, C.longitude);
        try {
            System.setProperty("urbanbiker.mapServer", server.getBaseUrl());
            BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productIds\":[\"license.total\"],"
                    + "\"purchaseToken\":\"t\",\"purchaseState\":1,\"productType\":\"subs\"}", "")));

            // The display draws each frame when the clock reaches it, as a device's does: the search icon stays
            // shown for the seconds its fade takes instead of fading out in one step.
            ShadowChoreographer.setPaused(true);
            ActivityMain main = MapControllerTest.start();
            // The licence bought is confirmed.
            AlertDialog licensed = (AlertDialog) ShadowDialog.getLatestDialog();
            FromStart.tap(licensed.getButton(AlertDialog.BUTTON_POSITIVE));
            FromStart.settle(() -> !licensed.isShowing());
            MapController map = MapControllerTest.showMap(main);
            FromStart.back(main);

            // The map's search icon, shown for a few seconds once the map is on, finds the place.
            android.view.View searchIcon = FromStart.seen(main.findViewById(R.id.mapSearch));
            searchIcon.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
            searchIcon.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 300, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            FromStart.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            org.robolectric.shadows.ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Autocomplete.ACTION, search.intent.getAction());
            shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, Autocomplete.putPlace(new Intent(), new Place("bridge", "Bridge", C, null)));
            FromStart.settle(() -> map.getMap().getMarkers().stream().anyMatch(m -> "Bridge".equals(m.getTitle())));

            FromStart.startRide(main);
            FromStart.gps().simulateLocation(FromStart.fix(A.latitude, A.longitude, 300, 5f));
            FromStart.settle(() -> app.tracking.TrackingManager.getCurrentLocation() != null
                    && Math.abs(app.tracking.TrackingManager.getCurrentLocation().getLatitude() - A.latitude) < 1e-6);

            // Riding, tapping the place's marker and then its info window offers navigation.
            com.google.android.gms.maps.model.Marker bridge = null;
            for (com.google.android.gms.maps.model.Marker m : map.getMap().getMarkers()) if ("Bridge".equals(m.getTitle())) bridge = m;
            android.graphics.Point at = map.getMap().getProjection().toScreenLocation(bridge.getPosition());
            FromStart.seen(main.findViewById(R.id.mapView));
            map.getMap().performClick(at, false);
            map.getMap().performClick(at, false);
            FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.listChoices) != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.listChoices).isLaidOut());
            android.widget.ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listChoices);
            String navigate = RuntimeEnvironment.getApplication().getString(R.string.menuNavigation);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (navigate.contentEquals(((TextView) FromStart.find(FromStart.row(menu, i), TextView.class)).getText())) {
                    FromStart.tapRow(menu, i);
                    break;
                }
            }
            android.app.Dialog places = ShadowDialog.getLatestDialog();
            FromStart.settle(() -> ShadowDialog.getLatestDialog() != places && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().getWindow().getDecorView().isLaidOut());
            // Not yet navigating, the route options come up with the destination set.
            AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
            // It shows the destination; a tap on it searches again, and the place picked becomes the destination.
            TextView destination = FromStart.seen(options.findViewById(R.id.naviDestination));
            assertEquals("Bridge", destination.getText().toString());
            FromStart.tap(destination);
            FromStart.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            search = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, Autocomplete.putPlace(new Intent(), new Place("ford", "Ford", C, null)));
            FromStart.settle(() -> "Ford".contentEquals(destination.getText()));
            assertEquals("Ford", destination.getText().toString());
            // It shows the three travel modes, Walk (as it comes) marked; a tap on Cycle marks Cycle instead.
            modesShown(options, R.id.buttonWalk);
            FromStart.tap(options.findViewById(R.id.buttonCycle));
            modesShown(options, R.id.buttonCycle);
            FromStart.tap(options.getButton(AlertDialog.BUTTON_POSITIVE));
            FromStart.settleWithin(30, () -> app.tracking.TrackingManager.getStatsInstance().isNavigating()
                    && server.getAsked().stream().anyMatch(u -> u.contains("directions")));
            // The directions are asked for the place picked, by bike, with the key the map keys server gave for the purchase (token "t").
            assertTrue(server.getAsked().toString(), server.getAsked().stream().anyMatch(u -> u.startsWith("/maps/api/directions/json?") && u.contains("key=da-t") && u.contains("destination=place_id:ford") && u.contains("mode=bicycling")));
            // Navigation's voice is on (the panel's speech icon, on as it comes) and the app's own voice off: navigating,
            // the device's speech engine is made and reports that it is ready.
            assertTrue(FromStart.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            // The route found is drawn on this screen: its dashed line and the line under it.
            assertTrue(MapControllerTest.lines(map), FromStart.settleWithin(30, () -> route(map).size() == 2));

            TextView cue = main.findViewById(R.id.naviStepText);
            for (double lat = A.latitude + 0.0007; lat < 46.0049; lat += 0.0007) {
                FromStart.gps().simulateLocation(FromStart.fix(lat, A.longitude, 300, 5f));
                FromStart.settle(() -> false);
            }
            FromStart.gps().simulateLocation(FromStart.fix(46.0049, A.longitude, 300, 5f));
            FromStart.settleWithin(30, () -> "Turn right".contentEquals(cue.getText()));
            assertEquals("Turn right", cue.getText().toString());
            // The cue is spoken too.
            ShadowTextToSpeech voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            assertTrue(voice.getSpokenTextList().toString(), FromStart.settle(() -> voice.getSpokenTextList().contains("Turn right")));

            // Missing the turn, the rider goes on north, away from the route.
            String offRoute = RuntimeEnvironment.getApplication().getString(R.string.navigationGotOffRoute);
            for (double lat = 46.0052; lat < 46.008 && !offRoute.contentEquals(cue.getText()); lat += 0.0003) {
                FromStart.gps().simulateLocation(FromStart.fix(lat, A.longitude, 300, 5f));
                FromStart.settle(() -> offRoute.contentEquals(cue.getText()));
            }
            FromStart.settleWithin(30, () -> offRoute.contentEquals(cue.getText()));
            assertEquals(offRoute, cue.getText().toString());

            // Back shuts the place's menu, Back again leaves; opened again from the launcher (its display drawing at
            // once, as the other job tests'), the ride screen's map draws the planned route, and a save there keeps it.
            ShadowChoreographer.setPaused(false);
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.onBackPressed();
            main.onBackPressed();
            android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            device.callActivityOnPause(main);
            device.callActivityOnStop(main);
            device.callActivityOnDestroy(main);
            while (shadowOf(main).getNextStartedActivity() != null) { }
            ActivityMain reopened = MapControllerTest.start();
            MapController again = reopened.getTrackState();
            assertTrue(FromStart.settleWithin(30, () -> planned(again)));
            FromStart.saveRide(reopened);
            FromStart.ride(46.008, 8, 0.0001);
            assertTrue(MapControllerTest.lines(again), FromStart.settle(() -> planned(again)));

            // Off the route, Back shows the panel, whose cue's icon finds the route again: its lines replace the route's.
            // The panel's stop takes them off, and the screen opened again draws none.
            List<Polyline> found = route(again);
            FromStart.back(reopened);
            FromStart.tap(reopened.findViewById(R.id.naviManeuverIcon));
            assertTrue(MapControllerTest.lines(again), FromStart.settleWithin(30, () -> route(again).size() == 2
                    && Collections.disjoint(route(again), found) && server.getAsked().stream().filter(u -> u.contains("directions")).count() == 2));
            // The panel takes one tap in 200 ms: the rider looks at the new route for a moment before the stop.
            final long seen = android.os.SystemClock.uptimeMillis() + 500;
            FromStart.settle(() -> android.os.SystemClock.uptimeMillis() >= seen);
            FromStart.tap(reopened.findViewById(R.id.naviStop));
            choose(R.string.navigationStopPrompt);
            assertTrue(MapControllerTest.lines(again), FromStart.settle(() -> route(again).isEmpty()));
            reopened.onBackPressed();
            device.callActivityOnPause(reopened);
            device.callActivityOnStop(reopened);
            device.callActivityOnDestroy(reopened);
            while (shadowOf(reopened).getNextStartedActivity() != null) { }
            ActivityMain last = MapControllerTest.start();
            assertFalse(MapControllerTest.lines(last.getTrackState()), FromStart.settle(() -> !route(last.getTrackState()).isEmpty()));
        } finally {
            server.stop();
        }
    }
}
