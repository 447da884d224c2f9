package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ring buffers and windows that the filters and estimators keep their history in. */
public class RingBufferWindowTest {

    @Test
    public void longRingBufferKeepsTheNewestValuesAfterWrapping() {
        LongRingBuffer ring = new LongRingBuffer(4);
        for (long v = 1; v <= 5; v++) {
            ring.add(v);
        }
        assertTrue(ring.isFull());
        assertEquals(4, ring.size());
        // getRaw counts back from the newest, getRecent forward from the oldest
        assertEquals(5, ring.getRaw(0));
        assertEquals(2, ring.getRaw(3));
        assertEquals(2, ring.getRecent(0));
        assertEquals(5, ring.getRecent(3));
        assertEquals(5, ring.getNewestRaw());
        ring.reset();
        assertEquals(0, ring.size());
        assertFalse(ring.isFull());
    }

    @Test
    public void sampleWindowStatisticsCoverTheNewestValuesOnly() {
        SampleWindow window = new SampleWindow(5);
        // 100 is overwritten once seven values went into five slots
        for (double v : new double[]{100, 100, 3, 1, 2, 9, 4}) {
            window.add(v);
        }
        assertEquals(4.0, window.latest(), 0.0);
        assertEquals(9.0, window.get(1), 0.0);
        // median of 3, 1, 2, 9, 4
        assertEquals(3.0, window.statistic(), 0.0);
        // median of the newest three: 2, 9, 4
        assertEquals(4.0, window.lastStatistic(3), 0.0);
        // deviations of 3, 1, 2, 9, 4 from 3: 0, 2, 1, 6, 1 -> median 1
        assertEquals(1.0, window.medianAbsDeviation(3.0, -1), 0.0);
        // statistic sorts a copy: the stored order is unchanged
        assertEquals(4.0, window.latest(), 0.0);
    }

    @Test
    public void integralSampleWindowSumsAndAveragesItsCircularContent() {
        app.integral.SampleWindow window = new app.integral.SampleWindow(3, true);
        window.add(1);
        window.add(2);
        window.add(3);
        window.add(10);
        assertEquals(3, window.size());
        assertEquals(15.0, window.sum(), 1e-12);
        assertEquals(5.0, window.mean(), 1e-12);
        assertEquals(3.0, window.median(), 1e-12);
    }
}
