package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.NavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.ServiceMainRideTest;

/** The drawer's fence guard during a ride (a JVM of its own: the ride keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainFenceGuardTest {
    /**
     * A fence named in the drawer's dialog is put around the rider's place, and a toast says so;
     * riding on inside it, the recorded track no longer shows where the rider goes.
     */
    @Test
    public void fenceAddedAtTheRidersPlaceHidesTheRideInside() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceMainRideTest.startService();
        ShadowLocationManager gps = ServiceMainRideTest.gps;
        TrackingManager.startTrackingWithLocationCheck(app, false);
        MapControllerTest.idle();
        for (int i = 0; i < 3; i++) {
            gps.simulateLocation(MapControllerTest.fix(46.0 + i * 0.0001, System.currentTimeMillis()));
            MapControllerTest.idle();
        }

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The ride screen registers itself, as ActivityMain does once it shows.
        TrackingManager.registerActivity(activity);
        new NavigationDrawer(activity).showFenceGuardAddDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fenceName)).setText("home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapControllerTest.idle();

        assertEquals("home", TrackingManager.getCurrentPlace().getName());
        assertEquals(activity.getString(R.string.toastFenceGuardFenceAdded), ShadowToast.getTextOfLatestToast());

        // North into the fence: the track walks the guard's loop from the last fix instead.
        for (int i = 3; i < 8; i++) {
            gps.simulateLocation(MapControllerTest.fix(46.0 + i * 0.0001, System.currentTimeMillis()));
            MapControllerTest.idle();
        }
        assertTrue(TrackingManager.hasActiveRecord());
        ChartStorage.commit();
        Matcher lat = Pattern.compile("lat=\"([0-9.]+)\"").matcher(new String(Files.readAllBytes(ChartStorage.trackFile().toPath()), StandardCharsets.UTF_8));
        int points = 0;
        for (; lat.find(); points++) {
            assertTrue(lat.group(1), Double.parseDouble(lat.group(1)) < 46.00021);
        }
        assertTrue(points > 3);
    }
}
