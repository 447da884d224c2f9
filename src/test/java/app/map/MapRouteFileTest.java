package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import app.prefs.Prefs;

/** A route file chosen in the maps settings, drawn on the ride screen's map (a JVM of its own: the map state is static). */
@RunWith(RobolectricTestRunner.class)
public class MapRouteFileTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Settings > Maps > route files: the GPX file the document picker answers is drawn as a line through its points. */
    @Test
    public void routeFileChosenInTheSettingsIsDrawnOnTheMap() throws Exception {
        File gpx = temp.newFile("river.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<trk><name>River</name><trkseg><trkpt lat=\"46.0\" lon=\"14.5\"><time>2026-05-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"46.01\" lon=\"14.5\"><time>2026-05-01T10:05:00Z</time></trkpt>"
                    + "<trkpt lat=\"46.01\" lon=\"14.52\"><time>2026-05-01T10:10:00Z</time></trkpt></trkseg></trk></gpx>");
        }
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.settleWithin(30, () -> main.getTrackState().isMapReady());

        assertTrue(FromStart.drawerRow(main, 1));
        Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        // Android pauses the ride screen under the settings, and stops it once they show.
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(main);
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, next[0]).setup();
        device.callActivityOnStop(main);
        FromStart.settle(() -> prefs(settings.get()) != null && prefs(settings.get()).findPreference(Prefs.getKey(R.string.pref_group_display_map_key)) != null);
        prefs(settings.get()).findPreference(Prefs.getKey(R.string.pref_group_display_map_key)).performClick();
        FromStart.settle(() -> prefs(settings.get()).findPreference(Prefs.getKey(R.string.pref_map_routes_files_key)) != null);
        prefs(settings.get()).findPreference(Prefs.getKey(R.string.pref_map_routes_files_key)).performClick();
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // "Choose file", then the system's document picker answers with the file.
        ListView choices = (ListView) FromStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        String fileChoice = main.getString(R.string.menuChooseFile);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (fileChoice.contentEquals(((TextView) choices.getAdapter().getView(i, null, choices).findViewById(R.id.text1)).getText())) {
                choices.performItemClick(null, i, i);
            }
        }
        FromStart.settle(() -> shadowOf(settings.get()).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        FromStart.settle(() -> false);

        // Back to the ride screen, its map shown with the control panel's map button.
        for (int i = 0; i < 5 && !settings.get().isFinishing(); i++) {
            settings.get().onBackPressed();
            FromStart.settle(() -> false);
        }
        settings.pause();
        device.callActivityOnRestart(main);
        device.callActivityOnStart(main);
        device.callActivityOnResume(main);
        settings.stop().destroy();
        FromStart.settle(() -> false);
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.END);
        FromStart.settle(() -> false);
        main.findViewById(R.id.mapToggleButton).performClick();
        MapController map = main.getTrackState();
        FromStart.settleWithin(30, () -> route(map) != null);

        List<LatLng> points = route(map).getPoints();
        assertEquals(3, points.size());
        assertEquals(new LatLng(46.0, 14.5), points.get(0));
        assertEquals(new LatLng(46.01, 14.52), points.get(2));
    }

    private static PreferenceFragmentCompat prefs(ActivitySettings settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    /** The map's line ending at the route's last point, or null. */
    private static Polyline route(MapController map) {
        for (Polyline line : map.getMap().getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (!points.isEmpty() && points.get(points.size() - 1).equals(new LatLng(46.01, 14.52))) return line;
        }
        return null;
    }
}
