/*
 * Average-speed series tagged "duration"/"speedavg" on duration-speedavg.svg with true as the last
 * base argument. After the units are set, paused is set to true.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationSpeedAvgSeries extends TorqueChartBase
{
	public DurationSpeedAvgSeries(ChartStorage storage)
	{
		super(storage, "duration-speedavg.svg", true);
		
		super.type = "duration";
		super.subtype = "speedavg";
		
		refreshSeries();
		
		super.paused = true;
	}

	public final void refreshSeries()
	{
		setTimeUnit();
		setSpeedKmhUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Enabled needs both enabledFlag and speedAvgVisible to be true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.speedAvgVisible.getValue();

		refreshSeries();
	}
}
