package app.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RideTrackerTest
{
	private static final long SECOND = 1_000_000_000L;

	@Before
	public void clear()
	{
		RideTracker.resetAll();
		RideTracker.resetAutoPause();
	}

	@Test
	public void autoPauseStopsBelowWalkingPaceAndGoesOnAbove()
	{
		RideTracker.applyAutoPause(5.0, SECOND);
		assertFalse(RideTracker.isAutoPaused());

		RideTracker.applyAutoPause(0.3, 2 * SECOND);
		assertTrue(RideTracker.isAutoPaused());

		RideTracker.applyAutoPause(Double.NaN, 3 * SECOND);
		assertTrue("an invalid speed changes nothing", RideTracker.isAutoPaused());

		RideTracker.applyAutoPause(2.0, 4 * SECOND);
		assertFalse(RideTracker.isAutoPaused());
	}

	@Test
	public void aWindowNeedsEveryMetricAndStartsAtTheOldestSample()
	{
		RideTracker.feedTimeStep(4.0, 5 * SECOND);
		assertNull(RideTracker.getSpeedAt(RideTracker.Metric.Speed, RideTracker.Metric.Distance));

		RideTracker.feedSpeedValue2(120.0, 3 * SECOND);
		final RideTracker.MetricWindow w = RideTracker.getSpeedAt(RideTracker.Metric.Speed, RideTracker.Metric.Distance);
		assertArrayEquals(new double[]{4.0, 120.0}, w.values, 1e-9);
		assertEquals(3 * SECOND, w.start);
		assertTrue(RideTracker.MetricWindow.allValid(w));
	}
}
