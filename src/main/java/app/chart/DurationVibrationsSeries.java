/*
 * Vibrations series tagged "duration"/"vibrations" on duration-vibrations.svg with true as the
 * last base argument. Its units come from setTimeUnit and setVerticalSpeedUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationVibrationsSeries extends VibrationChartBase
{
	public DurationVibrationsSeries(ChartStorage storage)
	{
		super(storage, "duration-vibrations.svg", true);

		super.type = "duration";
		super.subtype = "vibrations";

		refreshSeries();
	}

	public final void refreshSeries()
	{
		setTimeUnit();
		setVerticalSpeedUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled only when both enabledFlag and vibrationsVisible are true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.vibrationsVisible.getValue();

		refreshSeries();
	}
}
