/*
 * Sets up a chart tagged "duration"/"heartrate" with time units and the cadence unit setter.
 * refreshLabels requires enabledFlag and heartRateVisible to be true.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationHeartRateChart
		extends HeartRateChartBase
{
	public DurationHeartRateChart(ChartStorage storage)
	{
		super(storage, "duration-heartrate.svg", true);
		type = "duration";
		subtype = "heartrate";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setCadenceUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.heartRateVisible.getValue();
		configure();
	}
}
