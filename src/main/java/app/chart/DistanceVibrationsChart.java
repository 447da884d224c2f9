/*
 * Sets up a chart tagged "distance"/"vibrations" with distance and vertical-speed units;
 * refreshLabels requires both enabledFlag and vibrationsVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceVibrationsChart
		extends VibrationChartBase
{
    public DistanceVibrationsChart(ChartStorage storage)
	{
		super(storage, "distance-vibrations.svg", false);
		type = "distance";
		subtype = "vibrations";
		configure();
	}

	/**
	 * Because this is final, the constructor's call to it cannot run a subclass override.
	 */
	public final void configure()
	{
		setDistanceUnit();
		setVerticalSpeedUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.vibrationsVisible.getValue();
		configure();
	}
}
