/*
 * Abstract SvgChart base that forwards 1 and hasAxis to the four-argument constructor. Its accent
 * colour is built by MyUtils.toColorString from a fixed hex literal.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import lib.sublimis.utils.MyUtils;

public abstract class HumidityChartBase extends SvgChart
{
	public HumidityChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, 1, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(0x3672C5);
	}
}
