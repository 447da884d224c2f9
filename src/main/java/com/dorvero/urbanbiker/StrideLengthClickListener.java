/*
 * Opens a whole-number dialog when the stride-length button is clicked. The dialog is prefilled
 * with the tracker's getRate value passed through kilometersToMeters and labelled with the
 * unitMillimeter string. The fragment, tracker, parent view and device are kept in fields for the
 * StrideLengthCallback, which converts the entry back with metersToKm before storing it.
 */
package com.dorvero.urbanbiker;

import android.view.View;

import app.collect.UnitConverter;
import app.device.Device;
import app.device.StrideTracker;
import com.dorvero.urbanbiker.ui.NumberInputDialog;

class StrideLengthClickListener implements View.OnClickListener
{
	final SensorPropertiesFragment fragment;
	final StrideTracker stride;
	final Device device;
	final View view;
	
	StrideLengthClickListener(SensorPropertiesFragment fragment, StrideTracker stride, View view, Device device)
	{
		this.fragment = fragment;
		this.view = view;
		this.device = device;
		this.stride = stride;
	}
	
	
	@Override
	public void onClick(View v)
	{
		NumberInputDialog numDialog = new NumberInputDialog(fragment.getActivity(), new StrideLengthCallback(this));
		numDialog.setTitleText(fragment.getString(R.string.sensorProperitesStrideLen));
	    
		numDialog.setNumberValue(UnitConverter.kilometersToMeters(stride.getRate()));
		numDialog.setPrecision(0);
	    numDialog.setUnits(fragment.getString(R.string.unitMillimeter));	
	    numDialog.build();
	}
	

}
