package app.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rates of change from timestamped samples: the robust pair-slope estimator and the rate gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RateEstimationTest {

    private static final long MS = 1_000_000L;

    @Test
    public void estimatorReportsTheSlopePerSecondOnceTheSpanIsCovered() {
        RateEstimator estimator = new RateEstimator(2000 * MS);
        estimator.addSample(0.0, 1000 * MS);
        estimator.addSample(0.6, 1200 * MS);
        // 0.2 s of data is less than the 2 s span: no rate yet
        assertFalse(Smoothing.isValid(estimator.getRate()));

        for (int i = 2; i <= 15; i++) {
            estimator.addSample(3.0 * i * 0.2, (1000 + i * 200) * MS);
        }
        assertEquals(3.0, estimator.getRate(), 1e-9);
    }

    @Test
    public void oneSpikeDoesNotMoveTheMedianSlope() {
        RateEstimator estimator = new RateEstimator(2000 * MS);
        for (int i = 0; i <= 15; i++) {
            double value = 3.0 * i * 0.2 + (i == 7 ? 40.0 : 0.0);
            estimator.addSample(value, i * 200 * MS);
        }
        assertEquals(3.0, estimator.getRate(), 0.3);
    }

    @Test
    public void oldSamplesLeaveTheWindowSoANewSlopeTakesOver() {
        RateEstimator estimator = new RateEstimator(2000 * MS);
        double value = 0.0;
        for (int i = 0; i <= 20; i++) {
            value += 0.6;
            estimator.addSample(value, i * 200 * MS);
        }
        assertEquals(3.0, estimator.getRate(), 1e-6);
        for (int i = 21; i <= 60; i++) {
            value -= 0.2;
            estimator.addSample(value, i * 200 * MS);
        }
        assertEquals(-1.0, estimator.getRate(), 1e-6);
    }

    @Test
    public void gateRejectsRatesOutsideTheBandWithoutMovingItsReference() {
        RateGate gate = new RateGate();
        assertTrue(gate.accept(10.0, 0, 0.0, 5.0));
        // 2 units in 0.5 s: 4 per second
        assertTrue(gate.accept(12.0, 500 * MS, 0.0, 5.0));
        // 8 units in 0.5 s: 16 per second, rejected
        assertFalse(gate.accept(20.0, 1000 * MS, 0.0, 5.0));
        // measured against the last accepted sample (12 at 0.5 s): 3 units in 1 s
        assertTrue(gate.accept(15.0, 1500 * MS, 0.0, 5.0));
        // falling values give a negative rate, below the band
        assertFalse(gate.accept(14.0, 2000 * MS, 0.0, 5.0));
    }
}
