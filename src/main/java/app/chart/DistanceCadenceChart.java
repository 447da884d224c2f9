/*
 * Sets up a chart tagged "distance"/"cadence" with distance and rate units; each refreshLabels
 * call enables it only when enabledFlag and cadenceVisible are both true.
 */
package app.chart;

import app.prefs.AppSettings;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceCadenceChart
		extends CadenceChartBase
{
	public DistanceCadenceChart(ChartStorage storage)
	{
		super(storage, "distance-cadence.svg", false);
		type = "distance";
		subtype = "cadence";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setRateUnit();
	}

	@Override
	public void refreshLabels()
	{
		enabled = storage.settings.enabledFlag.getValue() && storage.settings.cadenceVisible.getValue();
		// Re-running configure lets unit changes made after construction reach the labels.
		configure();
	}
}
