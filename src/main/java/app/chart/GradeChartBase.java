/*
 * Abstract SvgChart base that forwards construction unchanged and supplies a fixed accent value
 * through MyUtils.toColorString.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class GradeChartBase extends SvgChart
{
	public GradeChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(4882432);
	}
}
