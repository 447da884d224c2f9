/*
 * Pressure series tagged "distance"/"pressure" on distance-pressure.svg. It calls setDistanceUnit
 * and setPressureUnit when constructed and on each refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistancePressureSeries extends PressureChartBase
{
	public DistancePressureSeries(ChartStorage storage)
	{
		super(storage, "distance-pressure.svg", false);
		
		super.type = "distance";
		super.subtype = "pressure";
		
		refreshSeries();
	}

	public final void refreshSeries() 
	{
		setDistanceUnit();
		setPressureUnit();
	}

	@Override
	public void refreshLabels() 
	{
		// Both enabledFlag and pressureVisible must be true for this series to be enabled.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.pressureVisible.getValue();

		refreshSeries();
	}
}
