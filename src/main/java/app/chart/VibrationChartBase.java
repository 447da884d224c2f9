/*
 * Abstract SvgChart base shared by the vibrations charts; it forwards construction unchanged and
 * supplies a fixed accent string.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;
import lib.sublimis.utils.MyUtils;

public abstract class VibrationChartBase extends SvgChart
{
	public VibrationChartBase(ChartStorage storage, String tag, boolean isTimeBased)
	{
		super(storage, tag, isTimeBased);
	}

	@Override
	protected String getAccentColor()
	{
		return MyUtils.toColorString(7761293);
	}
}
