/*
 * Power-balance series tagged "distance"/"powerbalance" on distance-powerbalance.svg. It calls
 * setDistanceUnit and setGradeUnit when constructed and again on each refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistancePowerBalanceSeries extends PowerBalanceChartBase
{
	public DistancePowerBalanceSeries(ChartStorage storage)
	{
		super(storage, "distance-powerbalance.svg", false);
		
		super.type = "distance";
		super.subtype = "powerbalance";
		
		refreshSeries();
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setGradeUnit();
	}

	@Override
	public void refreshLabels()
	{
		// True only if both the master enabledFlag and powerBalanceVisible hold true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerBalanceVisible.getValue();

		refreshSeries();
	}
}
