/*
 * Sets up a chart tagged "duration"/"humidity" with time and efficiency units, gated on
 * enabledFlag and humidityVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationHumidityChart
		extends HumidityChartBase
{
	public DurationHumidityChart(ChartStorage storage)
	{
		super(storage, "duration-humidity.svg", true);
		type = "duration";
		subtype = "humidity";
		configure();
		// Unlike its siblings, this chart starts with stopped set rather than paused.
		stopped = true;
	}

	public final void configure()
	{
		setTimeUnit();
		setEfficiencyUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.humidityVisible.getValue();
		configure();
	}
}
