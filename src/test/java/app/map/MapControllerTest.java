package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.prefs.Prefs;
import maps.server.MapServer;

/** The ride screen's map, from the start: the ride on it, a picked provider's tiles, an offline file, a searched place. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {
    public static Location fix(double latitude, long millis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(14.5);
        l.setAccuracy(5f);
        l.setSpeed(5f);
        l.setTime(millis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The ride screen of a returning user (location granted), its map ready. */
    static ActivityMain start() throws InterruptedException {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.settleWithin(30, () -> main.getTrackState().isMapReady());
        return main;
    }

    /** The drawer's "Control panel" row slides the control panel (the drawer at the end) open, its map button in view. */
    static void openPanel(ActivityMain main) throws InterruptedException {
        FromStart.panelRow(main, R.id.mapToggleButton);
    }

    /** The control panel's map button shows the map; the panel stays open, its map card shown. */
    static MapController showMap(ActivityMain main) throws InterruptedException {
        openPanel(main);
        FromStart.tap(main.findViewById(R.id.mapToggleButton));
        assertTrue(FromStart.settle(main.getTrackState()::isMapShown));
        return main.getTrackState();
    }

    /** The provider dialog's card of the given name, tapped once the dialog lists the providers. */
    static void pickProvider(String name) throws InterruptedException {
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView cards = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        FromStart.settle(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        int card = -1;
        for (int i = 0; i < cards.getAdapter().getItemCount() && card < 0; i++) {
            if (name.contentEquals(((TextView) FromStart.item(cards, i).findViewById(R.id.text1)).getText())) card = i;
        }
        FromStart.tapItem(cards, card);
    }

    /** The drawer's Settings, then its Maps row; Android pauses the ride screen under the settings and stops it once they show. */
    static ActivityController<ActivitySettings> mapSettings(ActivityMain main) throws InterruptedException {
        assertTrue(FromStart.drawerRow(main, 1));
        Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(main);
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, next[0]).setup();
        device.callActivityOnStop(main);
        tapSetting(settings, R.string.pref_group_display_map_key);
        return settings;
    }

    /** Taps the row of the setting with the given key once the settings screen shows it. */
    static void tapSetting(ActivityController<ActivitySettings> settings, int key) throws InterruptedException {
        String k = Prefs.getKey(key);
        FromStart.settle(() -> {
            PreferenceFragmentCompat shown = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.prefContainer);
            return shown != null && shown.getListView() != null && shown.getListView().getAdapter() != null
                    && ((PreferenceGroup.PreferencePositionCallback) shown.getListView().getAdapter()).getPreferenceAdapterPosition(k) >= 0;
        });
        FromStart.tapPreference((PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.prefContainer), k);
        FromStart.settle(() -> false);
    }

    /** The back button until the settings finish; Android restarts and resumes the ride screen under them. */
    static void leaveSettings(ActivityMain main, ActivityController<ActivitySettings> settings) throws InterruptedException {
        for (int i = 0; i < 5 && !settings.get().isFinishing(); i++) {
            settings.get().onBackPressed();
            FromStart.settle(() -> false);
        }
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        settings.pause();
        device.callActivityOnRestart(main);
        device.callActivityOnStart(main);
        device.callActivityOnResume(main);
        settings.stop().destroy();
        FromStart.settle(() -> false);
    }

    /** The topmost tile overlay, or null. */
    static TileOverlay top(MapController map) {
        TileOverlay top = null;
        for (TileOverlay overlay : map.getMap().getTileOverlays()) {
            if (top == null || overlay.getZIndex() >= top.getZIndex()) top = overlay;
        }
        return top;
    }

    /** The tile a renderer asks of the topmost tile overlay, fetched off the main thread as a renderer does. */
    static Tile topTile(MapController map, int x, int y, int zoom) throws Exception {
        final TileOverlay overlay = top(map);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Tile> tile = worker.submit(() -> overlay.getTile(x, y, zoom));
        // The tile server's answers take real time.
        for (long end = System.nanoTime() + 30_000_000_000L; !tile.isDone() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        worker.shutdown();
        return tile.get(1, TimeUnit.SECONDS);
    }

    /**
     * The map button shows the map; riding north, the camera follows the rider, the position marker
     * sits on the last fix and the ride line grows to it in the track colour. A provider picked on
     * the map card replaces the tiles: they are asked of the tile server. One picked next in Settings > Maps > General
     * replaces them again on the return to the ride screen. A saved ride leaves the map: the next ride's line starts on
     * its own, also on the ride screen opened again from the launcher (which draws that ride whole past 300 fixes, and
     * grows it), after a save there, and after an Exit and a New at the next start, where the ride under way is drawn once
     * before the prompt.
     */
    @Test
    public void mapFollowsTheRideAndShowsThePickedProvidersTiles() throws Exception {
        MapServer server = new MapServer();
        System.setProperty("urbanbiker.mapServer", server.getBaseUrl());
        try {
            ActivityMain main = start();
            MapController map = showMap(main);
            FromStart.back(main);

            ServiceController<ServiceMain> service = FromStart.startRide(main);
            // Fixes one a second, 5.6 m apart, heading north (a moving GPS gives a bearing).
            double latitude = 46.0;
            for (int i = 0; i < 20; i++) {
                Location l = FromStart.fix(latitude += 0.00005, 14.5, 300, 5.5f);
                l.setBearing(0f);
                FromStart.play(l);
            }
            // The app's threads take the fixes in real time: the map shows the last one once they are done.
            final double last = latitude;
            FromStart.settleWithin(30, () -> {
                List<LatLng> drawn = map.getMap().getPolylines().isEmpty() ? null : map.getMap().getPolylines().get(0).getPoints();
                return drawn != null && !drawn.isEmpty() && Math.abs(last - drawn.get(drawn.size() - 1).latitude) < 0.0002
                        && Math.abs(last - map.getMap().getCameraPosition().target.latitude) < 0.0002;
            });

            assertEquals(latitude, map.getMap().getCameraPosition().target.latitude, 0.0002);
            Marker position = map.getMap().getMarkers().get(0);
            assertEquals(latitude, position.getPosition().latitude, 0.0002);
            Polyline line = map.getMap().getPolylines().get(0);
            List<LatLng> points = line.getPoints();
            assertTrue(points.size() > 5);
            assertEquals(latitude, points.get(points.size() - 1).latitude, 0.0002);
            assertEquals(main.getColor(R.color.mapTrackColor), line.getColor());

            // Saved (held, Stop, the ride button's prompt -> New), the ride leaves the map: the next one's line starts on its own, at its first fix 55 m on.
            FromStart.saveRide(main);
            final double end = latitude;
            final double next = FromStart.ride(end + 0.0004, 8, 0.0001);
            FromStart.settleWithin(30, () -> reaches(map, next));
            assertTrue(startsAt(map, end + 0.0005));

            // The provider card of the control panel's map card lists the providers.
            openPanel(main);
            TileOverlay before = top(map);
            FromStart.tap(main.findViewById(R.id.providerLayout));
            pickProvider("OpenTopoMap");
            // The picked provider's tiles replace the map's.
            FromStart.settle(() -> top(map) != null && top(map) != before);

            Tile tile = topTile(map, 8803, 5757, 14);
            assertNotNull(tile);
            // A high-resolution map stitches the four tiles of the next zoom level into one.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("/15/17606/11514.png", "/15/17607/11514.png",
                    "/15/17606/11515.png", "/15/17607/11515.png")), new java.util.HashSet<>(server.getAsked()));

            // Next, Settings > Maps > General picks CyclOSM: back on the ride screen its tiles replace OpenTopoMap's.
            TileOverlay topo = top(map);
            FromStart.back(main);
            ActivityController<ActivitySettings> settings = mapSettings(main);
            tapSetting(settings, R.string.pref_group_general_key);
            tapSetting(settings, R.string.pref_mapOnlineProvider_key);
            pickProvider("CyclOSM");
            leaveSettings(main, settings);
            FromStart.settle(() -> top(map) != null && top(map) != topo);
            int asked = server.getAsked().size();
            assertNotNull(topTile(map, 8803, 5757, 14));
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("/cyclosm/15/17606/11514.png", "/cyclosm/15/17607/11514.png",
                    "/cyclosm/15/17606/11515.png", "/cyclosm/15/17607/11515.png")), server.getAsked().stream().skip(asked).collect(java.util.stream.Collectors.toSet()));

            // The ride goes on past 300 fixes (the map store's chunks hold 300 points). Left with Back and opened again from the
            // launcher, the ride screen's new map draws the new ride only, whole from its first fix, as one line in the track
            // colour (its chunks joined), with no copy over it.
            final double onward = FromStart.ride(next, 300, 0.0001);
            FromStart.settleWithin(30, () -> reaches(map, onward));
            List<LatLng> ride = map.getMap().getPolylines().get(0).getPoints();
            assertTrue(lines(map), ride.size() > 300);
            main.onBackPressed();
            Instrumentation device = InstrumentationRegistry.getInstrumentation();
            device.callActivityOnPause(main);
            device.callActivityOnStop(main);
            device.callActivityOnDestroy(main);
            while (shadowOf(main).getNextStartedActivity() != null) { }
            ActivityMain reopened = start();
            MapController again = reopened.getTrackState();
            FromStart.settleWithin(30, () -> reaches(again, onward));
            FromStart.settle(() -> false);
            int color = main.getColor(R.color.mapTrackColor);
            assertEquals(lines(again), end + 0.0005, ride.get(0).latitude, 1e-6);
            assertTrue(lines(again), ride.equals(joined(again, color)));

            // The line grows with the next fixes. Saved on this screen too (held, Stop, New), the ride leaves its map: the next
            // one's line starts on its own.
            final double saved = FromStart.ride(onward, 8, 0.0001);
            assertTrue(lines(again), FromStart.settleWithin(30, () -> reaches(again, saved)));
            List<LatLng> grown = joined(again, color);
            assertTrue(lines(again), grown != null && grown.size() > ride.size() && ride.equals(grown.subList(0, ride.size())));
            FromStart.saveRide(reopened);
            final double third = FromStart.ride(saved + 0.0004, 8, 0.0001);
            FromStart.settleWithin(30, () -> reaches(again, third));
            assertTrue(lines(again), startsAt(again, saved + 0.0005));

            // The drawer's Exit, confirmed, stops the service and closes the ride screen (Android destroys it); at the next start the ride
            // button's prompt -> New saves the ride: the map shows the next ride's line only, from its first fix.
            Application app = RuntimeEnvironment.getApplication();
            while (shadowOf(app).getNextStoppedService() != null) { }
            assertTrue(FromStart.drawerRow(reopened, 99));
            FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(FromStart.settle(() -> shadowOf(app).getNextStoppedService() != null));
            service.destroy();
            device.callActivityOnPause(reopened);
            device.callActivityOnStop(reopened);
            device.callActivityOnDestroy(reopened);
            while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) { }
            ActivityMain after = start();
            // Before the prompt, the ride under way is drawn once, as its own line in its colour (no copy loaded from its track file).
            FromStart.settle(() -> false);
            assertEquals(lines(after.getTrackState()), 1, after.getTrackState().getMap().getPolylines().size());
            assertEquals(main.getColor(R.color.mapTrackColor), after.getTrackState().getMap().getPolylines().get(0).getColor());
            FromStart.answerPrompt(after, R.id.buttonNew);
            FromStart.startService();
            final double fourth = FromStart.ride(third + 0.0004, 8, 0.0001);
            FromStart.settleWithin(30, () -> reaches(after.getTrackState(), fourth));
            assertTrue(lines(after.getTrackState()), startsAt(after.getTrackState(), third + 0.0005));
        } finally {
            System.clearProperty("urbanbiker.mapServer");
            server.stop();
        }
    }

    /** The points of the map's lines as one line in the given colour, each going on from the last one's end; null otherwise. */
    static List<LatLng> joined(MapController map, int color) {
        List<LatLng> all = new java.util.ArrayList<>();
        for (Polyline line : map.getMap().getPolylines()) {
            List<LatLng> p = line.getPoints();
            if (line.getColor() != color || (!all.isEmpty() && !all.get(all.size() - 1).equals(p.get(0)))) return null;
            all.addAll(all.isEmpty() ? p : p.subList(1, p.size()));
        }
        return all;
    }

    /** The map's last line ends at the given latitude. */
    static boolean reaches(MapController map, double latitude) {
        List<Polyline> drawn = map.getMap().getPolylines();
        List<LatLng> points = drawn.isEmpty() ? null : drawn.get(drawn.size() - 1).getPoints();
        return points != null && !points.isEmpty() && Math.abs(latitude - points.get(points.size() - 1).latitude) < 1e-6;
    }

    /** The map's lines, each as its first and last latitude and its count of points. */
    static String lines(MapController map) {
        StringBuilder s = new StringBuilder();
        for (Polyline line : map.getMap().getPolylines()) {
            List<LatLng> p = line.getPoints();
            s.append(p.isEmpty() ? "[]" : "[" + p.get(0).latitude + ".." + p.get(p.size() - 1).latitude + " " + p.size() + "]");
        }
        return s.toString();
    }

    /** The map shows lines, each from the given latitude. */
    static boolean startsAt(MapController map, double latitude) {
        List<Polyline> drawn = map.getMap().getPolylines();
        for (Polyline line : drawn) if (Math.abs(line.getPoints().get(0).latitude - latitude) > 1e-6) return false;
        return !drawn.isEmpty();
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
