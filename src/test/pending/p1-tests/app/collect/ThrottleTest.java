package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The throttles that pace recurring updates: a runner and a gate that open once per period. */
public class ThrottleTest {

    @Test
    public void runnerRunsFirstTimeThenAtMostOncePerInterval() {
        final AtomicInteger runs = new AtomicInteger();
        ThreadUtils.ThrottledRunner runner = new ThreadUtils.ThrottledRunner(100L, new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        assertTrue(runner.tryRun(1000L));
        assertFalse(runner.tryRun(1099L));
        assertTrue(runner.tryRun(1100L));
        assertTrue(runner.forceRun(1101L));
        assertEquals(3, runs.get());
    }

    @Test
    public void gateOpensOncePerPeriodAndAfterTheClockGoesBack() {
        ThreadUtils.TimeGate gate = new ThreadUtils.TimeGate(50L);
        assertTrue(gate.tryPassAt(500L));
        assertFalse(gate.tryPassAt(549L));
        // a forced pass is reported but does not restart the period
        assertTrue(gate.passAt(549L, true));
        assertTrue(gate.tryPassAt(550L));
        assertTrue(gate.tryPassAt(10L));
    }
}
