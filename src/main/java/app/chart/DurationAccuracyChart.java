/*
 * Sets up a chart tagged "duration"/"accuracy" with time and altitude units.
 */
package app.chart;

import com.dorvero.urbanbiker.Constants.FeatureFlags;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DurationAccuracyChart
		extends AccuracyChartBase
{
	public DurationAccuracyChart(ChartStorage storage)
	{
		super(storage, "duration-accuracy.svg", true);
		type = "duration";
		subtype = "accuracy";
		configure();
	}

	public final void configure()
	{
		setTimeUnit();
		setAltitudeUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Shown only when the debug feature flag is on, whatever the user settings are.
		enabled = FeatureFlags.debugEnabled;
		configure();
	}
}
