/*
 * Handles the number entered in the cadence-triggers dialog: a negative value is ignored, zero or
 * more is truncated to int (4.9 becomes 4), passed to setCadenceWindow, and the settings view is
 * rebuilt.
 */
package com.dorvero.urbanbiker;

import com.dorvero.urbanbiker.ui.NumberInputDialog;

class CadenceTriggersCallback implements NumberInputDialog.NumberCallback
{
	final CadenceTriggersClickListener clickListener;
	
	CadenceTriggersCallback(CadenceTriggersClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	@Override
	public void onNumberChanged(double value)
	{
		if (value >= 0)
		{
			clickListener.speedCadence.setCadenceWindow((int)value);
			clickListener.fragment.populateSettings(clickListener.view, clickListener.device);
		}
	}
}
