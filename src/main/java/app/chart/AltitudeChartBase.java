/*
 * Abstract SvgChart base that sets only the accent colour and hands its constructor arguments to
 * SvgChart unchanged.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import lib.sublimis.utils.MyUtils;

public abstract class AltitudeChartBase extends SvgChart
{
	public AltitudeChartBase(ChartStorage storage, String faceName, boolean hasAxis)
	{
		super(storage, faceName, hasAxis);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(0xA95F2C);
	}
}
