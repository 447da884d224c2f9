/*
 * Drives low-pass filter presets with timestamped samples 0.1 s apart and checks their response:
 * unity gain for a steady input, a slower rise for the stronger preset, and the overshoot after a
 * step.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.integral.AbstractFilter;

public class LowPassPresetTest
{
	private static final long STEP = 100_000_000L; // 0.1 s

	/** Feeds value for count samples after the time start; returns the filter's output. */
	private static double feed(AbstractFilter filter, double value, int count, long start)
	{
		for (int i = 0; i < count; i++)
		{
			// Timestamps go on from start in STEP increments, so calls whose starts follow on form
			// one timeline.
			filter.updateTime(value, start + i * STEP);
		}
		return filter.getAcceleration();
	}

	@Test
	public void presetsPassASteadyValueUnchanged()
	{
		for (AbstractFilter f : new AbstractFilter[]{new ShortIntervalFilter(STEP), new PresetSixFilter(STEP)})
		{
			// 30 s of a constant 12.5 must come out as 12.5.
			assertEquals(12.5, feed(f, 12.5, 300, 0L), 1e-6);
		}
	}

	@Test
	public void strongerPresetFollowsAStepMoreSlowly()
	{
		final AbstractFilter light = new PresetTwoFilter(STEP);
		final AbstractFilter strong = new PresetSixFilter(STEP);

		// Both filters first settle at 0 for 5 s; the step then begins at 50 * STEP, right after
		// the last settling sample.
		feed(light, 0.0, 50, 0L);
		feed(strong, 0.0, 50, 0L);

		final double lightOut = feed(light, 10.0, 5, 50 * STEP);
		final double strongOut = feed(strong, 10.0, 5, 50 * STEP);

		assertTrue("light " + lightOut + " strong " + strongOut, lightOut > strongOut);
		assertTrue(strongOut > 0.0 && lightOut < 10.5);
	}

	/** A second-order Butterworth step overshoots by about 4 % before it settles. */
	@Test
	public void stepOvershootsAsASecondOrderLowPassDoes()
	{
		final AbstractFilter filter = new PresetSixFilter(STEP);
		feed(filter, 0.0, 50, 0L);

		double peak = 0.0;
		for (int i = 0; i < 100; i++)
		{
			peak = Math.max(peak, feed(filter, 10.0, 1, (50 + i) * STEP));
		}

		assertEquals(10.44, peak, 0.05);
	}
}
