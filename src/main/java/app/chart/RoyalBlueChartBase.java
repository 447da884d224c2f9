package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import lib.sublimis.utils.MyUtils;

public abstract class RoyalBlueChartBase extends SvgChart
{
	/**
	 * Uses the three-argument SvgChart constructor, with no extra int.
	 */
	public RoyalBlueChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.v(0x4169E1);
	}
}
