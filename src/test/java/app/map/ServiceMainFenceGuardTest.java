package app.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;
import com.dorvero.urbanbiker.ui.NavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tracking.TrackingManager;

/** The drawer's fence guard during a ride (a JVM of its own: the ride keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainFenceGuardTest {
    /** A fence named in the drawer's dialog is put around the rider's place, and a toast says so. */
    @Test
    public void fenceAddedAtTheRidersPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceMain.startServiceNow(app);
        Robolectric.buildService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLocationManager gps = shadowOf((LocationManager) App.getAppContext().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CountDownLatch done = new CountDownLatch(1);
        TrackingManager.postToUrbanHandler(done::countDown);
        done.await(5, TimeUnit.SECONDS);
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
    }
}
