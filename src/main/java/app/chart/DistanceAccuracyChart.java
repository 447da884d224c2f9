/*
 * Sets up a chart tagged "distance"/"accuracy" with distance and altitude units.
 */
package app.chart;

import com.dorvero.urbanbiker.Constants.FeatureFlags;
import com.dorvero.urbanbiker.storage.ChartStorage;

public class DistanceAccuracyChart
		extends AccuracyChartBase
{
	public DistanceAccuracyChart(ChartStorage storage)
	{
		super(storage, "distance-accuracy.svg", false);
		type = "distance";
		subtype = "accuracy";
		configure();
	}

	public final void configure()
	{
		setDistanceUnit();
		setAltitudeUnit();
	}

	@Override
	public void refreshLabels()
	{
		// Visibility follows only the debug feature flag; the user's enabledFlag and visibility
		// settings are ignored here.
		enabled = FeatureFlags.debugEnabled;
		configure();
	}
}
