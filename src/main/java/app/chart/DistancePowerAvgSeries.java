/*
 * Average-power series tagged "distance"/"poweravg" on distance-poweravg.svg. The constructor sets
 * the units and then sets paused to true.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistancePowerAvgSeries extends PowerChartBase
{
	public DistancePowerAvgSeries(ChartStorage storage)
	{
		super(storage, "distance-poweravg.svg", false);
		
		super.type = "distance";
		super.subtype = "poweravg";
		
		refreshSeries();
		
		super.paused = true;
	}

	public final void refreshSeries() 
	{
		setDistanceUnit();
		setWattUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled requires both enabledFlag and powerAvgVisible to be true. If either is false,
		// the series is disabled.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerAvgVisible.getValue();

		refreshSeries();
	}
}
