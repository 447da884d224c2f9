/*
 * Temperature series tagged "duration"/"temperature" on duration-temperature.svg with true as the
 * last base argument. The units are set first, then stopped is set to true.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationTemperatureSeries extends GradeChartBase
{
	public DurationTemperatureSeries(ChartStorage storage)
	{
		super(storage, "duration-temperature.svg", true);
		
		super.type = "duration";
		super.subtype = "temperature";
		
		refreshSeries();
		
		super.stopped = true;
	}

	public final void refreshSeries() 
	{
		setTimeUnit();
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
