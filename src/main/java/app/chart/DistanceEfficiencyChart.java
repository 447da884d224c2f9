/*
 * Sets up a chart tagged "distance"/"effic" with distance and balance units; refreshLabels gates
 * it on enabledFlag and efficiencyVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceEfficiencyChart
		extends EfficiencyChartBase
{
	public DistanceEfficiencyChart(ChartStorage storage)
	{
		super(storage, "distance-effic.svg", false);
		type = "distance";
		subtype = "effic";
		configure();
		// The chart starts with paused set, which is done after configure has applied the units.
		paused = true;
	}

	public final void configure()
	{
		setDistanceUnit();
		setBalanceUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.efficiencyVisible.getValue();
		configure();
	}
}
