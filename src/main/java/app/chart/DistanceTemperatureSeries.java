/*
 * Temperature series tagged "distance"/"temperature" on distance-temperature.svg, built on
 * GradeChartBase. The units are set first in the constructor, then stopped is set to true.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceTemperatureSeries extends GradeChartBase
{
	public DistanceTemperatureSeries(ChartStorage storage)
	{
		super(storage, "distance-temperature.svg", false);
		
		super.type = "distance";
		super.subtype = "temperature";
		
		refreshSeries();

		super.stopped = true;
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setTemperatureUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled requires both enabledFlag and temperatureVisible to be true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.temperatureVisible.getValue();

		refreshSeries();
	}
}
