package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A route file chosen in the maps settings, drawn on the ride screen's map (a JVM of its own: the map state is static). */
@RunWith(RobolectricTestRunner.class)
public class MapRouteFileTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Settings > Maps > Appearance > route files: the planned route (a GPX route, its points without times) that the
     * document picker answers is drawn through its points as a dashed line over a solid one; a recorded track chosen
     * next takes its place on the map.
     */
    @Test
    public void routeFileChosenInTheSettingsIsDrawnDashedOnTheMap() throws Exception {
        File gpx = temp.newFile("river.gpx");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<rte><name>River</name><rtept lat=\"46.0\" lon=\"14.5\"></rtept><rtept lat=\"46.01\" lon=\"14.5\"></rtept>"
                    + "<rtept lat=\"46.01\" lon=\"14.52\"></rtept></rte></gpx>");
        }
        ActivityMain main = MapControllerTest.start();
        chooseRouteFile(main, gpx);

        // Back on the ride screen, the control panel's map button shows the map.
        MapController map = MapControllerTest.showMap(main);
        LatLng end = new LatLng(46.01, 14.52);
        FromStart.settleWithin(30, () -> route(map, end).size() == 2);

        List<LatLng> points = Arrays.asList(new LatLng(46.0, 14.5), new LatLng(46.01, 14.5), end);
        List<Polyline> lines = route(map, end);
        assertEquals(2, lines.size());
        Polyline dashed = lines.get(0).getPattern() != null ? lines.get(0) : lines.get(1);
        Polyline solid = lines.get(0) == dashed ? lines.get(1) : lines.get(0);
        assertEquals(points, dashed.getPoints());
        assertEquals(points, solid.getPoints());
        List<Class<?>> pattern = new ArrayList<>();
        for (PatternItem item : dashed.getPattern()) pattern.add(item.getClass());
        assertEquals(Arrays.asList(Dash.class, Dot.class, Gap.class), pattern);
        assertTrue(dashed.getWidth() > solid.getWidth());
        assertNull(solid.getPattern());

        // A recorded track (timed points) chosen next: the map shows its lines only.
        File ride = temp.newFile("ride.gpx");
        try (FileWriter w = new FileWriter(ride)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<trk><name>Ride</name><trkseg><trkpt lat=\"46.02\" lon=\"14.5\"><time>2024-05-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"46.02\" lon=\"14.51\"><time>2024-05-01T10:01:00Z</time></trkpt>"
                    + "<trkpt lat=\"46.03\" lon=\"14.51\"><time>2024-05-01T10:02:00Z</time></trkpt></trkseg></trk></gpx>");
        }
        FromStart.back(main);
        chooseRouteFile(main, ride);
        LatLng rideEnd = new LatLng(46.03, 14.51);
        FromStart.settleWithin(30, () -> route(map, rideEnd).size() == 2);
        assertEquals(route(map, rideEnd), map.getMap().getPolylines());
    }

    /** Settings > Maps > Appearance > route files, "Choose file", the system's document picker answering with the file, back to the ride screen. */
    private static void chooseRouteFile(ActivityMain main, File file) throws InterruptedException {
        ActivityController<ActivitySettings> settings = MapControllerTest.mapSettings(main);
        MapControllerTest.tapSetting(settings, R.string.pref_group_appearance_key);
        MapControllerTest.tapSetting(settings, R.string.pref_map_routes_files_key);
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        ListView choices = (ListView) FromStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        String fileChoice = main.getString(R.string.menuChooseFile);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (fileChoice.contentEquals(((TextView) FromStart.row(choices, i).findViewById(R.id.text1)).getText())) {
                FromStart.tapRow(choices, i);
                break;
            }
        }
        FromStart.settle(() -> shadowOf(settings.get()).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        FromStart.settle(() -> false);
        MapControllerTest.leaveSettings(main, settings);
    }

    /** The map's lines ending at the route's last point. */
    private static List<Polyline> route(MapController map, LatLng end) {
        List<Polyline> lines = new ArrayList<>();
        for (Polyline line : map.getMap().getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (!points.isEmpty() && points.get(points.size() - 1).equals(end)) lines.add(line);
        }
        return lines;
    }
}
