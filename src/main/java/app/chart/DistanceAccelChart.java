/*
 * Sets up a chart tagged "distance"/"accel" and passes false as the base's third argument;
 * refreshLabels enables it only when enabledFlag and accelVisible are both true, then re-applies
 * the units.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceAccelChart
		extends AccelChartBase
{
	public DistanceAccelChart(ChartStorage storage)
	{
		super(storage, "distance-accel.svg", false);
		type = "distance";
		subtype = "accel";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setSpeedUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.accelVisible.getValue();
		configure();
	}
}
