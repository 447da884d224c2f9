/*
 * Abstract SvgChart base whose subclasses share one accent colour; its constructor arguments go to
 * SvgChart unchanged.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import lib.sublimis.utils.MyUtils;

public abstract class AccelChartBase extends SvgChart
{
	public AccelChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		// The colour string is built from a 24-bit RGB value.
		return MyUtils.toColorString(0x4169E1);
	}
}
