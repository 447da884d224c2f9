/*
 * Sets up a chart tagged "distance"/"altitude" with distance and elevation units. refreshLabels
 * shows it only when enabledFlag and altitudeVisible are both true, then re-runs configure.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceAltitudeChart
		extends AltitudeChartBase
{
	public DistanceAltitudeChart(ChartStorage storage)
	{
		super(storage, "distance-altitude.svg", false);
		type = "distance";
		subtype = "altitude";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setElevationUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.altitudeVisible.getValue();
		configure();
	}
}
