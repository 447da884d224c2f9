/*
 * Abstract SvgChart base that passes its arguments straight through and fixes the accent string
 * returned by getAccentColor.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class PressureChartBase extends SvgChart
{
	public PressureChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(3964029);
	}
}
