package app.integral;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;

/** Time-weighted means over a window of samples, clipped to a time range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntegratorTest {

    private static final long S = 1_000_000_000L;

    private static final Integrator.Weigher VALUE = new Integrator.Weigher() {
        @Override
        public double weigh(TrackedPoint point, double seconds) {
            return point.value;
        }
    };

    @Test
    public void meanIsTheTrapezoidAreaOverTheCoveredTime() {
        Integrator integrator = new Integrator();
        // a ramp from 0 to 10 over 10 s, sampled unevenly
        long[] times = {0, 1, 2, 5, 6, 10};
        for (long t : times) {
            integrator.addSample(new SamplePoint(t, 0, t * S));
        }
        Integrator.Accumulator all = integrator.integrateRange(VALUE, -1L, -1L);
        assertEquals(10 * S, all.getCount());
        assertEquals(5.0, all.mean(), 1e-9);

        // from 2 s to 4 s after the first sample the ramp averages 3
        Integrator.Accumulator part = integrator.integrateRange(VALUE, 2 * S, 4 * S);
        assertEquals(2 * S, part.getCount());
        assertEquals(3.0, part.mean(), 1e-9);
    }
}
