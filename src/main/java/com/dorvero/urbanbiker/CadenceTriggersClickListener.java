/*
 * Opens a whole-number dialog when the cadence-triggers button is clicked, prefilled with the
 * sensor's getCadenceTrigs count and shown with no unit label. The fragment, sensor, parent view
 * and device are kept in fields so that the CadenceTriggersCallback it creates can write the
 * result and call populateSettings on the same view.
 */
package com.dorvero.urbanbiker;

import android.view.View;

import app.device.Device;
import app.device.SpeedCadenceSensor;
import com.dorvero.urbanbiker.ui.NumberInputDialog;

class CadenceTriggersClickListener implements View.OnClickListener
{
	final SensorPropertiesFragment fragment;
	final SpeedCadenceSensor speedCadence;
	final Device device;
	final View view;
	
	CadenceTriggersClickListener(SensorPropertiesFragment fragment, SpeedCadenceSensor speedCadence, View view, Device device)
	{
		this.fragment = fragment;
		this.view = view;
		this.device = device;
		this.speedCadence = speedCadence;
	}
	
	
	@Override
	public void onClick(View v)
	{
		NumberInputDialog numDialog = new NumberInputDialog(fragment.getActivity(), new CadenceTriggersCallback(this));
		numDialog.setTitleText(fragment.getString(R.string.sensorProperitesCadenceTriggers));
	    
		numDialog.setNumberValue(speedCadence.getCadenceTrigs());
		numDialog.setPrecision(0);
	    numDialog.setUnits("");	
	    numDialog.build();
	}
	

}
