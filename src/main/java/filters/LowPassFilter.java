/*
 * Smooths samples exponentially, keeping a single running output. NaN marks that no sample has
 * arrived yet.
 */
package filters;

import app.integral.HalfRateFilter;

/**
 * An exponential low-pass over the samples; the weight of a new sample is 2 / (order + 1).
 */
public class LowPassFilter extends HalfRateFilter
{
	private final double weight;
	private double output = Double.NaN;

	public LowPassFilter(final double interval, final int order)
	{
		super(order, interval);
		// For example, order 3 gives a weight of 0.5, so an output of 10 and a new sample of 20
		// give 15.
		weight = 2.0 / (order + 1.0);
	}

	@Override
	protected double predict(final double value)
	{
		// The first sample after construction or reset is taken as the output unchanged.
		output = Double.isNaN(output) ? value : output + weight * (value - output);
		return output;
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
		return Double.isNaN(output) ? -8.900295434028806e-308 : output;
	}

	@Override
	public synchronized void reset()
	{
		super.reset();
		output = Double.NaN;
	}
}
