/*
 * Sets up a chart tagged "duration"/"powerbalance" with time and grade units. refreshLabels
 * enables it only when enabledFlag and powerBalanceVisible are both true, then re-runs configure.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationPowerBalanceChart
		extends PowerBalanceChartBase
{
	public DurationPowerBalanceChart(ChartStorage storage)
	{
		super(storage, "duration-powerbalance.svg", true);
		type = "duration";
		subtype = "powerbalance";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setGradeUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerBalanceVisible.getValue();
		configure();
	}
}
