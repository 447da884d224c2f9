/*
 * Speed series tagged "distance"/"speed" on distance-speed.svg. It calls setDistanceUnit and
 * setSpeedMphUnit in the constructor and on each label refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceSpeedSeries extends TorqueChartBase
{
	public DistanceSpeedSeries(ChartStorage storage)
	{
		super(storage, "distance-speed.svg", false);
		
		super.type = "distance";
		super.subtype = "speed";
		
		refreshSeries();
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setSpeedMphUnit();
	}

	@Override
	public void refreshLabels()
	{
		// True only when both enabledFlag and speedVisible are true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.speedVisible.getValue();

		refreshSeries();
	}
}
