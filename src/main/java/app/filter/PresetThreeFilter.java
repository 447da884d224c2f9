/*
 * Cut-off 0.15 of the sample rate, the same as MediumIntervalFilter's.
 */
package app.filter;

/**
 * Smoothing preset 3.
 */
public class PresetThreeFilter extends LowPassPreset
{
	public PresetThreeFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.15);
	}
}
