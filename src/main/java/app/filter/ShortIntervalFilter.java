package app.filter;

/**
 * Light smoothing for sensors that report often (intervals up to 3.5 s).
 */
public class ShortIntervalFilter extends LowPassPreset
{
	public ShortIntervalFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.25);
	}
}
