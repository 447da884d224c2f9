/*
 * Slope series tagged "distance"/"slope" on distance-slope.svg, built on SpeedChartBase. Its units
 * come from setDistanceUnit and setBatteryUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceSlopeSeries extends SpeedChartBase
{
	public DistanceSlopeSeries(ChartStorage storage)
	{
		super(storage, "distance-slope.svg", false);
		
		super.type = "distance";
		super.subtype = "slope";
		
		refreshSeries();
	}

	public final void refreshSeries() 
	{
		setDistanceUnit();
		setBatteryUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled only if both enabledFlag and slopeVisible are true. A false master flag
		// overrides slopeVisible.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.slopeVisible.getValue();
		
		refreshSeries();
	}
}
