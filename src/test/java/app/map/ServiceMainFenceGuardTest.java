package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tracking.TrackingManager;

/** The drawer's fence guard during a ride, from the start (a JVM of its own: the ride keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainFenceGuardTest {
    /**
     * During a ride the drawer offers the fence guard; a fence named in its dialog is put around the
     * rider's place and drawn on the map, the ride's line left whole and alone, growing on; riding on inside it, the recorded track no longer shows
     * where the rider goes.
     */
    @Test
    public void fenceAddedFromTheDrawerIsDrawnAndHidesTheRideInside() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.settleWithin(30, () -> main.getTrackState().isMapReady());
        FromStart.startRide(main);
        double latitude = FromStart.ride(46.0, 3, 0.0001);

        // The drawer lists what a ride offers.
        ActivityMain riding = main;
        assertTrue("the fence guard item is listed during a ride", FromStart.drawerRow(main, 10));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // "Add a fence here" is the first, checked choice.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        FromStart.tap(choices.getButton(DialogInterface.BUTTON_POSITIVE));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != choices && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FromStart.seen((EditText) dialog.findViewById(R.id.fenceName)).setText("home");
        FromStart.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        FromStart.settleWithin(30, () -> TrackingManager.getCurrentPlace() != null && riding.getTrackState().getMap().getPolygons().size() == 2);

        assertEquals("home", TrackingManager.getCurrentPlace().getName());
        List<Polygon> fences = riding.getTrackState().getMap().getPolygons();
        // A fence is drawn as its fill and its outline.
        assertEquals(2, fences.size());
        double south = 90, north = -90;
        for (LatLng p : fences.get(0).getPoints()) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
        }
        assertTrue(south < latitude && latitude < north);
        // The ride's line drawn so far stays whole, from its first fix to its last.
        assertTrue(MapControllerTest.lines(riding.getTrackState()), riding.getTrackState().getMap().getPolylines().stream().anyMatch(
                line -> line.getPoints().size() == 3 && Math.abs(line.getPoints().get(0).latitude - 46.0001) < 1e-9 && line.getPoints().get(2).latitude == latitude));

        // North into the fence: the track walks the guard's loop from the last fix instead.
        FromStart.ride(latitude, 5, 0.0001);
        assertTrue(TrackingManager.hasActiveRecord());
        // The map holds the ride's own line only, grown on: no copy of its first points over it, none opaque black.
        List<Polyline> drawn = riding.getTrackState().getMap().getPolylines();
        assertTrue(MapControllerTest.lines(riding.getTrackState()), drawn.size() == 1 && drawn.get(0).getPoints().size() > 3);
        FromStart.saveRide(main);
        FromStart.startService();
        assertTrue(FromStart.settleWithin(30, () -> !ChartStorage.getTrackFiles().isEmpty()));
        String gpx;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(ChartStorage.getTrackFiles().get(0))) {
            gpx = new String(zip.getInputStream(zip.getEntry("track.gpx")).readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher lat = Pattern.compile("lat=\"([0-9.]+)\"").matcher(gpx);
        int points = 0;
        for (; lat.find(); points++) {
            assertTrue(lat.group(1), Double.parseDouble(lat.group(1)) < latitude + 0.00001);
        }
        assertTrue(points > 2);
    }
}
