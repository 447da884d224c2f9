/*
 * Vertical-speed series tagged "duration"/"vertspeed" on duration-vertspeed.svg with true as the
 * last base argument. Its units come from setTimeUnit and setPaceUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationVertSpeedSeries extends StrokeChartBase
{
	public DurationVertSpeedSeries(ChartStorage storage)
	{
		super(storage, "duration-vertspeed.svg", true);

		super.type = "duration";
		super.subtype = "vertspeed";

		refreshSeries();
	}

	public final void refreshSeries()
	{
		setTimeUnit();
		setPaceUnit();
	}

	@Override
	public void refreshLabels() 
	{
		// True only if enabledFlag and vertSpeedVisible are both true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.vertSpeedVisible.getValue();
		
		refreshSeries();
	}
}
