/*
 * Sets up a chart tagged "duration"/"climbpower" with time and power units. refreshLabels enables
 * it only when enabledFlag and climbPowerVisible are both true.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationClimbPowerChart
		extends ClimbPowerChartBase
{
	public DurationClimbPowerChart(ChartStorage storage)
	{
		super(storage, "duration-climbpower.svg", true);
		type = "duration";
		subtype = "climbpower";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setPowerUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.climbPowerVisible.getValue();
		configure();
	}
}
