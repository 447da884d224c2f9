/*
 * Averages a ring buffer of the last order samples. Each predict call overwrites the oldest slot
 * and returns the mean of the slots filled so far.
 */
package filters;

import app.integral.HalfRateFilter;

/**
 * The mean of the last order samples: a moving average that lags by half its length.
 */
public class DelayFilter extends HalfRateFilter
{
	protected final double[] samples;
	protected int count = 0;
	/**
	 * This is the slot for the next sample, which wraps at the buffer length.
	 */
	private int next = 0;

	public DelayFilter(final long interval, final int order)
	{
		super(order, interval);
		samples = new double[Math.max(1, order)];
	}

	@Override
	protected double predict(final double value)
	{
		samples[next] = value;
		next = (next + 1) % samples.length;
		// count grows to the buffer length and then stays there. For example, with order 3, after
		// inputs 1, 2, 3, 4 the buffer is [4, 2, 3] and the mean is 3.
		count = Math.min(count + 1, samples.length);
		return getAcceleration();
	}

	@Override
	public synchronized double getSlope()
	{
		return slopeHistory.latest();
	}

	@Override
	public synchronized long getLagTime()
	{
		return valueHistory.getNewestRaw();
	}

	@Override
	public synchronized double getAcceleration()
	{
		if (count == 0)
		{
			return -8.900295434028806e-308;
		}

		double sum = 0;
		for (int i = 0; i < count; i++)
		{
			sum += samples[i];
		}
		return sum / count;
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		// Old values stay in the array, but a count of zero hides them.
		count = 0;
		next = 0;
	}
}
