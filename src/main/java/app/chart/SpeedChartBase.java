/*
 * Abstract SvgChart base that adds nothing but a constant accent value, formatted by
 * MyUtils.toColorString on every call.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class SpeedChartBase extends SvgChart
{
	public SpeedChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(10773276);
	}
}
