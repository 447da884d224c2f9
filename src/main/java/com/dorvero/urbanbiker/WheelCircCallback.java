/*
 * Handles the number entered in the wheel-circumference dialog. A value of zero or more is
 * converted with metersToKm and stored as the sensor's length with a zero error. The length date
 * is then stamped with the current time, which makes the date line visible on the repopulate that
 * follows; a negative value is ignored.
 */
package com.dorvero.urbanbiker;

import app.collect.UnitConverter;
import com.dorvero.urbanbiker.ui.NumberInputDialog;
import lib.sublimis.utils.MyUtils;

class WheelCircCallback implements NumberInputDialog.NumberCallback
{
	final WheelCircClickListener clickListener;
	
	WheelCircCallback(WheelCircClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onNumberChanged(double value)
	{
		if (value >= 0)
		{
			clickListener.speedCadence.setStrideLength(UnitConverter.metersToKm(value), 0);
			clickListener.speedCadence.setStrideLengthDate(MyUtils.currentTimeMillis());
	    	clickListener.fragment.populateSettings(clickListener.view, clickListener.device);
		}
	}
}
