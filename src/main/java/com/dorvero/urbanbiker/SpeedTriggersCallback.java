/*
 * Handles the number entered in the speed-triggers dialog: a negative value is ignored, zero or
 * more is truncated to int, passed to setSpeedWindow, and the settings view is rebuilt.
 */
package com.dorvero.urbanbiker;

import com.dorvero.urbanbiker.ui.NumberInputDialog;

class SpeedTriggersCallback implements NumberInputDialog.NumberCallback
{
	final SpeedTriggersClickListener clickListener;
	
	SpeedTriggersCallback(SpeedTriggersClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onNumberChanged(double value)
	{
		if (value >= 0)
		{
			clickListener.speedCadence.setSpeedWindow((int)value);
			clickListener.fragment.populateSettings(clickListener.view, clickListener.device);
		}
	}
}
