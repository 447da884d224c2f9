package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

/**
 * Base of the climbing-power charts: drawn like the power charts.
 */
public abstract class ClimbPowerChartBase extends PowerChartBase
{
	public ClimbPowerChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, hasAxis);
	}
}
