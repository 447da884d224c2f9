/*
 * Sets up a chart tagged "distance"/"climbpower" with distance and power units. The constructor
 * passes false as the base's third argument, and refreshLabels gates it on enabledFlag and
 * climbPowerVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceClimbPowerChart
		extends ClimbPowerChartBase
{
	public DistanceClimbPowerChart(ChartStorage storage)
	{
		super(storage, "distance-climbpower.svg", false);
		type = "distance";
		subtype = "climbpower";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setPowerUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.climbPowerVisible.getValue();
		configure();
	}
}
