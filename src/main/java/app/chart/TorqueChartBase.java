/*
 * Abstract SvgChart base whose single override returns a fixed accent value formatted by
 * MyUtils.toColorString.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class TorqueChartBase extends SvgChart
{
	public TorqueChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(11813808);
	}
}
