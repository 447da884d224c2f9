/*
 * Opens a whole-number dialog when the wheel-circumference button is clicked. It is prefilled with
 * the sensor's getStrideLength passed through kilometersToMeters and labelled with the
 * unitMillimeter string, the same conversion and label the settings screen uses. The fragment,
 * sensor, parent view and device are kept in fields for the WheelCircCallback, which converts the
 * entry back with metersToKm, so a round trip through the dialog keeps the value in the sensor's
 * own unit.
 */
package com.dorvero.urbanbiker;

import android.view.View;

import app.collect.UnitConverter;
import app.device.Device;
import app.device.SpeedCadenceSensor;
import com.dorvero.urbanbiker.ui.NumberInputDialog;

class WheelCircClickListener implements View.OnClickListener
{
	final SensorPropertiesFragment fragment;
	final SpeedCadenceSensor speedCadence;
	final Device device;
	final View view;
	
	WheelCircClickListener(SensorPropertiesFragment fragment, SpeedCadenceSensor speedCadence, View view, Device device)
	{
		this.fragment = fragment;
		this.view = view;
		this.device = device;
		this.speedCadence = speedCadence;
	}
	
	
	@Override
	public void onClick(View v)
	{
		NumberInputDialog wheelCircDialog = new NumberInputDialog(fragment.getActivity(), new WheelCircCallback(this));
		wheelCircDialog.setTitleText(fragment.getString(R.string.sensorProperitesWheelPerimeter));
	    
		wheelCircDialog.setNumberValue(UnitConverter.kilometersToMeters(speedCadence.getStrideLength()));
		wheelCircDialog.setPrecision(0);
	    wheelCircDialog.setUnits(fragment.getString(R.string.unitMillimeter));	
	    wheelCircDialog.build();
	}
	

}
