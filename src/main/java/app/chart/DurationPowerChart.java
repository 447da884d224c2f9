/*
 * Sets up a chart tagged "duration"/"power" with time and energy units. refreshLabels shows it
 * only when enabledFlag and powerVisible are both true.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationPowerChart
		extends PowerChartBase
{
	public DurationPowerChart(ChartStorage storage)
	{
		super(storage, "duration-power.svg", true);
		type = "duration";
		subtype = "power";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setEnergyUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerVisible.getValue();
		configure();
	}
}
