package app.integral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;

/** Median smoothing of tracked series and the interpolation that fills gaps between samples. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmoothingTest {

    private static List<TrackedPoint> series(double... values) {
        List<TrackedPoint> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            list.add(new SamplePoint(values[i], i * 10.0, i * 1000L));
        }
        return list;
    }

    @Test
    public void medianPassRemovesASpikeFromTheOriginalValuesAndFixesThePoints() {
        List<TrackedPoint> list = series(1, 1, 2, 9, 2, 1, 1);
        Smoothing.smooth(list, new int[]{1});
        assertEquals(2.0, list.get(3).value, 0.0);
        // each median reads the unsmoothed neighbours: 1, 2, 9 -> 2 and 9, 2, 1 -> 2
        assertEquals(2.0, list.get(2).value, 0.0);
        assertEquals(2.0, list.get(4).value, 0.0);
        // the window does not reach the ends
        assertEquals(1.0, list.get(0).value, 0.0);
        assertTrue(list.get(3).fixed);

        // fixed points are not smoothed again
        list.get(3).value = 50;
        Smoothing.smooth(list, new int[]{1});
        assertEquals(50.0, list.get(3).value, 0.0);
    }

    @Test
    public void interpolationFillsEvenStepsBetweenTwoSamples() {
        SamplePoint start = new SamplePoint(0.0, 0.0, 0L);
        SamplePoint end = new SamplePoint(10.0, 100.0, 1000L);

        ArrayList<TrackedPoint> points = Smoothing.interpolateByTime(start, end, 100L, 0);
        assertEquals(9, points.size());
        assertEquals(100L, points.get(0).time);
        assertEquals(1.0, points.get(0).value, 1e-12);
        assertEquals(90.0, points.get(8).position, 1e-12);

        // at most four steps: three points a quarter apart
        points = Smoothing.interpolateByTime(start, end, 100L, 4);
        assertEquals(3, points.size());
        assertEquals(250L, points.get(0).time);
        assertEquals(7.5, points.get(2).value, 1e-12);

        // a single step has nothing between its ends
        assertNull(Smoothing.interpolateByTime(start, end, 600L, 0));
    }
}
