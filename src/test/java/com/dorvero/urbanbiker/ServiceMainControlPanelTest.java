package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import app.map.MapControllerTest;
import app.tracking.TrackingManager;

/** The ride screen's ride button starts, pauses, resumes and stops a ride in ServiceMain (own JVM: the ride stays in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainControlPanelTest {
    @Test
    public void rideButtonStartsPausesResumesAndStopsARideTheMetersShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) App.getAppContext().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMain main = RideScreenTest.startRideScreen();
        View button = main.findViewById(R.id.gpsButtonLayout);

        button.performClick();
        Intent[] started = new Intent[1];
        RideScreenTest.settle(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(ServiceMain.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(ServiceMain.class, started[0]).create().startCommand(0, 1);
        RideScreenTest.settle(TrackingManager::isTrackingActive);
        assertTrue(TrackingManager.isTrackingActive());

        // Fixes 5 m apart at 5 m/s (18 km/h), one a second, until the ride has 100 m.
        for (int i = 0; i < 40 && TrackingManager.getTotalDistance() <= 100.0; i++) {
            Location l = MapControllerTest.fix(46.0 + i * 0.000045, System.currentTimeMillis());
            l.setAltitude(300);
            gps.simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // The speed meter, the distance meter (0.100 km) and the speedometer's needle show the ride
        // (the meters below the speedometer are drawn one by one: the panel mode hides their rows).
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        java.util.function.Supplier<String> shown = () -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cells.getChildCount(); i++) sb.append(RideScreenTest.drawnText(cells.getChildAt(i))).append('|');
            return sb.toString();
        };
        RideScreenTest.settle(() -> shown.get().contains("km0100"));
        assertTrue(shown.get(), shown.get().contains("km/h18") && shown.get().contains("km0100") && shown.get().contains("5018|"));

        // Holding the button pauses the ride (releasing it ends the hold); holding it again starts the
        // resume countdown, and a tap on the button resumes the ride at once.
        for (boolean countdown : new boolean[] {false, true}) {
            button.performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            RideScreenTest.settle(() -> false);
            assertTrue(TrackingManager.isPaused() && TrackingManager.isTaskRunning() == countdown && TrackingManager.isTrackingActive());
        }
        button.performClick();
        RideScreenTest.settle(() -> !TrackingManager.isPaused());
        assertTrue(!TrackingManager.isPaused() && !TrackingManager.isTaskRunning() && TrackingManager.isTrackingActive());

        // The stop button ends it.
        main.findViewById(R.id.stopButton).performClick();
        RideScreenTest.settle(() -> !TrackingManager.isTrackingActive());
        assertFalse(TrackingManager.isTrackingActive());
    }
}
