/*
 * Time-unit counterpart of the distance/accel chart: it passes true as the base's third argument
 * and is gated on enabledFlag and accelVisible.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationAccelChart
		extends AccelChartBase
{
	public DurationAccelChart(ChartStorage storage)
	{
		super(storage, "duration-accel.svg", true);
		type = "duration";
		subtype = "accel";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setSpeedUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.accelVisible.getValue();
		configure();
	}
}
