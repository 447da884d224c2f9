package app.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Windowed statistics of a filter's newest samples, selected by their age. */
public class WindowedRateTest {

    @Test
    public void statisticsCoverOnlySamplesYoungerThanTheWindow() {
        WindowedRate rate = new WindowedRate(8, 100L);
        rate.updateTime(1.0, 100L);
        rate.updateTime(2.0, 200L);
        // 100 of history cannot cover a window of 300
        assertFalse(Smoothing.isValid(rate.valueOver(300L)));
        assertEquals(Long.MIN_VALUE, rate.timeSpan(300L));

        for (int i = 3; i <= 10; i++) {
            rate.updateTime(i, 100L * i);
        }
        // ages 0, 100 and 200 are inside 300: values 10, 9, 8
        assertEquals(9.0, rate.valueOver(300L), 0.0);
        assertEquals(200L, rate.timeSpan(300L));
        // deviations of 8, 9, 10 from 9
        assertEquals(1.0, rate.sumOf(9.0, 300L), 0.0);
        // a sample closer than 90 % of the time gain is dropped
        assertFalse(rate.updateTime(11.0, 1050L));
        assertEquals(9.0, rate.valueOver(300L), 0.0);
    }

    @Test
    public void aLargeOutputStepIsFilledAndASmallOneIgnored() {
        // order 5, delta gain 10: steps above 25 are filled, steps under 9 are not taken
        WindowedRate rate = new WindowedRate(8, 10.0);
        assertTrue(rate.update(0.0, 0.0));
        // 0 -> 100 is split in two: a filler at 50 with the input interpolated to 5
        assertTrue(rate.update(10.0, 100.0));
        assertEquals(100.0, rate.getSlope(), 0.0);
        assertTrue(rate.update(20.0, 110.0));
        // the inputs seen are 0, 5, 10 and 20
        assertEquals(7.5, rate.getAcceleration(), 1e-12);
        assertFalse(rate.update(30.0, 112.0));
        assertEquals(110.0, rate.getSlope(), 0.0);
    }
}
