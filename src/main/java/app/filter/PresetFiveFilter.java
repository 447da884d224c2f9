/*
 * Cut-off 0.07 of the sample rate, so k = tan(0.07π) ≈ 0.224.
 */
package app.filter;

/**
 * Smoothing preset 5.
 */
public class PresetFiveFilter extends LowPassPreset
{
	public PresetFiveFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.07);
	}
}
