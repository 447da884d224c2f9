package app.filter;

/**
 * Medium smoothing for report intervals up to 7.5 s.
 */
public class MediumIntervalFilter extends LowPassPreset
{
	public MediumIntervalFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.15);
	}
}
