/*
 * A switch preference whose setChecked refreshes its icon before applying the new state.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import app.tracking.TrackingManager;
import app.ui.DrawableProvider;

import lib.sublimis.ui.ASwitchPreference;

public class GnssSwitchPreference extends ASwitchPreference implements DrawableProvider
{
	public GnssSwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Passes the drawable built for the new state to setIcon before the base setChecked runs.
	 */
	@Override
	public void setChecked(boolean checked)
	{
		setIcon(this.createDrawable(checked));
		super.setChecked(checked);
	}
	
	@Override
	public Drawable createDrawable(Object tag)
	{
		// The tag is ignored, so checked and unchecked both get the same tinted location-disabled
		// icon. A new drawable is built from the application context on each call.
		return TrackingManager.getTintedDrawable(App.getAppContext(), R.drawable.icon_settings_location_disabled);
	}
}
