/*
 * Average-speed series tagged "distance"/"speedavg" on distance-speedavg.svg. The constructor sets
 * the units and then sets paused to true.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceSpeedAvgSeries extends TorqueChartBase
{
	public DistanceSpeedAvgSeries(ChartStorage storage)
	{
		super(storage, "distance-speedavg.svg", false);
		
		super.type = "distance";
		super.subtype = "speedavg";
		
		refreshSeries();
		
		super.paused = true;
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setSpeedKmhUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled needs both enabledFlag and speedAvgVisible to be true. The units are then
		// applied again.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.speedAvgVisible.getValue();

		refreshSeries();
	}
}
