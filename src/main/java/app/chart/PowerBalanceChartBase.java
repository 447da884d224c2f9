/*
 * Abstract SvgChart base that passes 1 and hasAxis to the four-argument constructor. It fixes the
 * accent colour through MyUtils.toColorString of a hex literal.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import lib.sublimis.utils.MyUtils;

public abstract class PowerBalanceChartBase extends SvgChart
{
	public PowerBalanceChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, 1, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(0x3ECE35);
	}
}
