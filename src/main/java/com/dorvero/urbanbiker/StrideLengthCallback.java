/*
 * Handles the number entered in the stride-length dialog. A value of zero or more is converted
 * with metersToKm and stored as the tracker's estimate with a zero second argument. The sample
 * time is then stamped with the current time and the view is repopulated; a negative value is
 * ignored.
 */
package com.dorvero.urbanbiker;

import app.collect.UnitConverter;
import com.dorvero.urbanbiker.ui.NumberInputDialog;
import lib.sublimis.utils.MyUtils;

class StrideLengthCallback implements NumberInputDialog.NumberCallback
{
	final StrideLengthClickListener clickListener;
	
	StrideLengthCallback(StrideLengthClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onNumberChanged(double value)
	{
		if (value >= 0)
		{
			clickListener.stride.setEstimate(UnitConverter.metersToKm(value), 0);
			clickListener.stride.setSampleTime(MyUtils.currentTimeMillis());
	    	// Repopulating runs on the view and device stored by the click listener, so the new
	    	// length shows on the same screen.
	    	clickListener.fragment.populateSettings(clickListener.view, clickListener.device);
		}
	}
}
