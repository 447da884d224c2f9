/*
 * Sets up a chart tagged "distance"/"gearratio" whose second axis carries no unit. refreshLabels
 * enables it from enabledFlag and cadenceRatioVisible, not from a separate gear-ratio setting.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceGearRatioChart
		extends GearRatioChartBase
{
	public DistanceGearRatioChart(ChartStorage storage)
	{
		super(storage, "distance-gearratio.svg", false);
		type = "distance";
		subtype = "gearratio";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setUnitlessLabel();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.cadenceRatioVisible.getValue();
		configure();
	}
}
