/*
 * Abstract SvgChart base with a named accent colour that passes 0 as SvgChart's extra constructor
 * argument.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

public abstract class AccuracyChartBase extends SvgChart
{
	public AccuracyChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, 0, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		return "darkgrey";
	}
}
