/*
 * Sets up a chart tagged "duration"/"effic" with time and balance units, gated on enabledFlag and
 * efficiencyVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationEfficiencyChart
		extends EfficiencyChartBase
{
	public DurationEfficiencyChart(ChartStorage storage)
	{
		super(storage, "duration-effic.svg", true);
		type = "duration";
		subtype = "effic";
		configure();
		// Starts paused; the flag is set after configure runs.
		paused = true;
	}

	public final void configure()
	{
		setTimeUnit();
		setBalanceUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.efficiencyVisible.getValue();
		configure();
	}
}
