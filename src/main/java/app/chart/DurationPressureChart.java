/*
 * Sets up a chart tagged "duration"/"pressure" with time and pressure units; each refreshLabels
 * call gates it on enabledFlag and pressureVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationPressureChart
		extends PressureChartBase
{
	public DurationPressureChart(ChartStorage storage)
	{
		super(storage, "duration-pressure.svg", true);
		type = "duration";
		subtype = "pressure";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setPressureUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.pressureVisible.getValue();
		configure();
	}
}
