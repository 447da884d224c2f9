/*
 * Speed series tagged "duration"/"speed" on duration-speed.svg with true as the last base
 * argument. Its units come from setTimeUnit and setSpeedMphUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationSpeedSeries extends TorqueChartBase
{
	public DurationSpeedSeries(ChartStorage storage)
	{
		super(storage, "duration-speed.svg", true);
		
		super.type = "duration";
		super.subtype = "speed";
		
		refreshSeries();
	}

	public final void refreshSeries() 
	{
		setTimeUnit();
		setSpeedMphUnit();
	}

	@Override
	public void refreshLabels() 
	{
		// True only when enabledFlag and speedVisible are both true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.speedVisible.getValue();

		refreshSeries();
	}
}
