package app.filter;

import app.integral.MatrixFilter;

/**
 * A second-order Butterworth low-pass on the MatrixFilter fallback path. The cut-off is given as
 * a fraction of the sample rate; the presets below differ only in it.
 */
public abstract class LowPassPreset extends MatrixFilter
{
	protected final double[] xVector;
	protected final double[] yVector;

	protected LowPassPreset(final long maxSampleAge, final double cutoff)
	{
		super(2, 0.0, maxSampleAge, 0);

		final double k = Math.tan(Math.PI * cutoff);
		final double norm = 1.0 / (1.0 + Math.sqrt(2.0) * k + k * k);
		final double b0 = k * k * norm;

		xVector = new double[]{b0, 2.0 * b0, b0};
		yVector = new double[]{1.0, 2.0 * (k * k - 1.0) * norm, (1.0 - Math.sqrt(2.0) * k + k * k) * norm};
	}

	@Override
	protected double[][] getStateMatrix()
	{
		return null;
	}

	@Override
	protected double[][] getForwardMatrix()
	{
		return null;
	}

	@Override
	protected double[][] getBackwardMatrix()
	{
		return null;
	}

	@Override
	protected double[] getXVector()
	{
		return xVector;
	}

	@Override
	protected double[] getYVector()
	{
		return yVector;
	}
}
