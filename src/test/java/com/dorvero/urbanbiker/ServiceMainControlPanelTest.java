package com.dorvero.urbanbiker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking.TrackingManager;

/** The ride screen's ride button starts, pauses, resumes and stops a ride in ServiceMain (own JVM: the ride stays in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainControlPanelTest {
    @Test
    public void rideButtonStartsPausesResumesAndStopsARideTheMetersShow() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        View button = main.findViewById(R.id.gpsButtonLayout);
        FromStart.startRide(main);
        assertTrue(TrackingManager.isTrackingActive());

        // Fixes 5 m apart at 5 m/s (18 km/h), one a second, until the ride has 100 m.
        double latitude = 46.0;
        for (int i = 0; i < 40 && TrackingManager.getTotalDistance() <= 100.0; i++) latitude = FromStart.ride(latitude, 1, 0.000045);
        // The speed meter, the distance meter (0.100 km) and the speedometer's needle show the ride
        // (the meters below the speedometer are drawn one by one: the panel mode hides their rows).
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        java.util.function.Supplier<String> shown = () -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cells.getChildCount(); i++) sb.append(FromStart.drawnText(cells.getChildAt(i))).append('|');
            return sb.toString();
        };
        FromStart.settle(() -> shown.get().contains("km0.100|"));
        assertTrue(shown.get(), shown.get().contains("km/h18.0|") && shown.get().contains("km0.100|") && shown.get().contains("5018|"));

        // Holding the button pauses the ride (releasing it ends the hold); holding it again starts the
        // resume countdown, and a tap on the button resumes the ride at once.
        for (boolean countdown : new boolean[] {false, true}) {
            FromStart.holdRideButton(main);
            FromStart.settle(() -> false);
            assertTrue(TrackingManager.isPaused() && TrackingManager.isTaskRunning() == countdown && TrackingManager.isTrackingActive());
        }
        button.performClick();
        FromStart.settle(() -> !TrackingManager.isPaused());
        assertTrue(!TrackingManager.isPaused() && !TrackingManager.isTaskRunning() && TrackingManager.isTrackingActive());

        // The stop button ends it.
        main.findViewById(R.id.stopButton).performClick();
        FromStart.settle(() -> !TrackingManager.isTrackingActive());
        assertFalse(TrackingManager.isTrackingActive());
    }
}
