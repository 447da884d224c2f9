/*
 * Sets up a chart tagged "duration"/"cadence" with time and rate units; each refreshLabels call
 * gates it on enabledFlag and cadenceVisible, then re-applies the units.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationCadenceChart
		extends CadenceChartBase
{
	public DurationCadenceChart(ChartStorage storage)
	{
		super(storage, "duration-cadence.svg", true);
		type = "duration";
		subtype = "cadence";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setRateUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.cadenceVisible.getValue();
		configure();
	}
}
