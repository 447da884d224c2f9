package app.filter;

/**
 * Smoothing preset 2 (lightest of the presets).
 */
public class PresetTwoFilter extends LowPassPreset
{
	public PresetTwoFilter(final long maxSampleAge)
	{
		super(maxSampleAge, 0.2);
	}
}
