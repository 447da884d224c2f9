/*
 * Sets up a chart tagged "duration"/"gearratio" whose second axis carries no unit. It is enabled
 * by enabledFlag together with cadenceRatioVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationGearRatioChart
		extends GearRatioChartBase
{
	public DurationGearRatioChart(ChartStorage storage)
	{
		super(storage, "duration-gearratio.svg", true);
		type = "duration";
		subtype = "gearratio";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setUnitlessLabel();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.cadenceRatioVisible.getValue();
		configure();
	}
}
