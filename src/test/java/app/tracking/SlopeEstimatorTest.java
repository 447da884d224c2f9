package app.tracking;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ride's wriggle estimate (RideTotals.fractalParams): a copy of the totals keeps the estimate
 * of the ride as it was when copied.
 */
@RunWith(RobolectricTestRunner.class)
public class SlopeEstimatorTest {
    /** Fixes every 2 m north, with a sideways step of sideways m on every other fix. */
    private static void ride(SlopeEstimator estimator, int fromFix, int fixes, double sideways) {
        for (int i = fromFix; i < fromFix + fixes; i++) {
            final Location fix = new Location("gps");
            fix.setLatitude(46.0 + i * 2.0 / 111_132.0);
            fix.setLongitude(15.0 + (i % 2) * sideways / 77_200.0);
            fix.setAltitude(300.0);
            estimator.onLocation(fix);
        }
    }

    @Test
    public void aCopyKeepsItsEstimateWhileTheRideGoesOn() {
        final SlopeEstimator alone = new SlopeEstimator();
        ride(alone, 0, 200, 0.5);

        final SlopeEstimator ride = new SlopeEstimator();
        ride(ride, 0, 200, 0.5);
        final SlopeEstimator copy = new SlopeEstimator();
        ride.copyTo(copy);
        ride(ride, 200, 200, 6.0);

        assertEquals(alone.computeSlope(), copy.computeSlope(), 1e-9);
    }
}
