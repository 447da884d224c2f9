/*
 * Cut-off 0.1 of the sample rate, so k = tan(0.1π) ≈ 0.325.
 */
package app.filter;

/**
 * Smoothing preset 4.
 */
public class PresetFourFilter extends LowPassPreset
{
	public PresetFourFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.1);
	}
}
