package filters;

import java.util.Arrays;

import app.integral.HalfRateFilter;

/**
 * The median of the last order samples, which drops single outliers of a repeating signal.
 */
public class CyclicFilter extends HalfRateFilter
{
	private final double[] samples;
	private int count = 0;
	private int next = 0;

	public CyclicFilter(final long interval, final int order)
	{
		super(order, interval);
		samples = new double[Math.max(1, order)];
	}

	@Override
	protected double predict(final double value)
	{
		samples[next] = value;
		next = (next + 1) % samples.length;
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

		final double[] sorted = Arrays.copyOf(samples, count);
		Arrays.sort(sorted);
		return (count % 2 == 1) ? sorted[count / 2] : 0.5 * (sorted[count / 2 - 1] + sorted[count / 2]);
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		count = 0;
		next = 0;
	}
}
