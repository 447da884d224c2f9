package app.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
