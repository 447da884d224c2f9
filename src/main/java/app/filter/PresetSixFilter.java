/*
 * Cut-off 0.05 of the sample rate, so k = tan(0.05π) ≈ 0.158.
 */
package app.filter;

/**
 * Smoothing preset 6 (strongest).
 */
public class PresetSixFilter extends LowPassPreset
{
	public PresetSixFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.05);
	}
}
