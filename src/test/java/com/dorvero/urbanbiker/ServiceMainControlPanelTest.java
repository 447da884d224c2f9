package com.dorvero.urbanbiker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.tracking.TrackingManager;

/** The ride screen's ride button starts, pauses, resumes and stops a ride in ServiceMain (own JVM: the ride stays in statics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceMainControlPanelTest {
    /** The colour of the ride button's background, as the screen draws it, against a background image. */
    private static boolean looks(ActivityMain main, int background) {
        View image = main.findViewById(R.id.gpsImage);
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        Bitmap expected = BitmapFactory.decodeResource(main.getResources(), background);
        return drawn.getPixel(1, 1) == expected.getPixel(1, 1);
    }

    @Test
    public void rideButtonStartsPausesResumesAndStopsARide() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        View button = main.findViewById(R.id.gpsButtonLayout);
        View stop = main.findViewById(R.id.stopButton);
        FromStart.startRide(main);
        assertTrue(TrackingManager.isTrackingActive());
        FromStart.ride(46.0, 5, 0.000045);

        // Holding the button pauses the ride (releasing it ends the hold): the button shows the
        // paused background and Stop shows. Holding it again starts the resume countdown, and a
        // tap on the button resumes the ride at once.
        FromStart.holdRideButton(main);
        FromStart.settle(() -> stop.isShown() && looks(main, R.drawable.btn_gps_inactive_bg));
        assertTrue(TrackingManager.isPaused() && !TrackingManager.isTaskRunning() && TrackingManager.isTrackingActive());
        assertTrue(looks(main, R.drawable.btn_gps_inactive_bg));
        FromStart.seen(stop);
        FromStart.holdRideButton(main);
        FromStart.settle(() -> false);
        assertTrue(TrackingManager.isPaused() && TrackingManager.isTaskRunning() && TrackingManager.isTrackingActive());
        FromStart.tap(button);
        FromStart.settle(() -> !TrackingManager.isPaused() && looks(main, R.drawable.btn_gps_active_bg));
        assertTrue(!TrackingManager.isPaused() && !TrackingManager.isTaskRunning() && TrackingManager.isTrackingActive());
        assertTrue(looks(main, R.drawable.btn_gps_active_bg));

        // Paused again, the Stop button ends the ride.
        FromStart.holdRideButton(main);
        FromStart.settle(stop::isShown);
        FromStart.tap(stop);
        FromStart.settle(() -> !TrackingManager.isTrackingActive());
        assertFalse(TrackingManager.isTrackingActive());
    }
}
