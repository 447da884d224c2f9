package filters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.integral.AbstractFilter;

public class SmoothingFiltersTest
{
	private static final long STEP = 1_000_000_000L;

	private static double feed(AbstractFilter filter, double... values)
	{
		for (int i = 0; i < values.length; i++)
		{
			filter.updateTime(values[i], (i + 1) * STEP);
		}
		return filter.getAcceleration();
	}

	@Test
	public void delayFilterAveragesTheLastSamples()
	{
		assertEquals(5.0, feed(new DelayFilter(STEP, 3), 100.0, 4.0, 5.0, 6.0), 1e-9);
	}

	@Test
	public void cyclicFilterDropsASingleSpike()
	{
		assertEquals(91.0, feed(new CyclicFilter(STEP, 3), 88.0, 90.0, 400.0, 91.0, 90.0), 1e-9);
	}

	@Test
	public void lowPassFilterMovesPartWayToANewValue()
	{
		final double out = feed(new LowPassFilter(STEP, 3), 0.0, 10.0);
		assertEquals(5.0, out, 1e-9);
	}
}
