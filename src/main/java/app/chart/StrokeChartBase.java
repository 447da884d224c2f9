/*
 * Abstract SvgChart base that forwards storage, tag and isTimeBased unchanged and overrides only
 * the accent string.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class StrokeChartBase extends SvgChart
{
	public StrokeChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(29661);
	}
}
