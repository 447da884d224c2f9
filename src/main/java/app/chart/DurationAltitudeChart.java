/*
 * Sets up a chart tagged "duration"/"altitude" with time and elevation units. refreshLabels
 * enables it only when enabledFlag and altitudeVisible are both true.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationAltitudeChart
		extends AltitudeChartBase
{
	public DurationAltitudeChart(ChartStorage storage)
	{
		super(storage, "duration-altitude.svg", true);
		type = "duration";
		subtype = "altitude";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setElevationUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.altitudeVisible.getValue();
		configure();
	}
}
