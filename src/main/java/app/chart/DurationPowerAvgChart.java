/*
 * Sets up a chart tagged "duration"/"poweravg" with time and watt units; refreshLabels gates it on
 * enabledFlag and powerAvgVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationPowerAvgChart
		extends PowerChartBase
{
	public DurationPowerAvgChart(ChartStorage storage)
	{
		super(storage, "duration-poweravg.svg", true);
		type = "duration";
		subtype = "poweravg";
		configure();
		// Starts paused after its units are set.
		paused = true;
	}

	public final void configure()
	{
		setTimeUnit();
		setWattUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerAvgVisible.getValue();
		configure();
	}
}
