package filters;

import java.util.Arrays;

/**
 * The median of the last order samples, which drops single outliers of a repeating signal.
 */
public class CyclicFilter extends DelayFilter
{
	public CyclicFilter(final long interval, final int order)
	{
		super(interval, order);
	}

	@Override
	public synchronized double getAcceleration()
	{
		if (count == 0)
		{
			return super.getAcceleration();
		}

		final double[] sorted = Arrays.copyOf(samples, count);
		Arrays.sort(sorted);
		return (count % 2 == 1) ? sorted[count / 2] : 0.5 * (sorted[count / 2 - 1] + sorted[count / 2]);
	}
}
