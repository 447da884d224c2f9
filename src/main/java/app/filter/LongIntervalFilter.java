package app.filter;

/**
 * Strong smoothing for sensors that report seldom.
 */
public class LongIntervalFilter extends LowPassPreset
{
	public LongIntervalFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.08);
	}
}
