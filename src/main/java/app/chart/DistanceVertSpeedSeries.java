/*
 * Vertical-speed series tagged "distance"/"vertspeed" on distance-vertspeed.svg, built on
 * StrokeChartBase. It calls setDistanceUnit and setPaceUnit when constructed and on refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceVertSpeedSeries extends StrokeChartBase
{
	public DistanceVertSpeedSeries(ChartStorage storage)
	{
		super(storage, "distance-vertspeed.svg", false);

		super.type = "distance";
		super.subtype = "vertspeed";

		refreshSeries();
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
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
