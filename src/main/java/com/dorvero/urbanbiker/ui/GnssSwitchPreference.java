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
	 * Passes the drawable built for the new state to v0 before the base R0 runs.
	 */
	@Override
	public void R0(boolean checked)
	{
		v0(this.createDrawable(checked));
		super.R0(checked);
	}
	
	@Override
	public Drawable createDrawable(Object tag)
	{
		// Ignores the tag, so every state gets the same tinted icon.
		return TrackingManager.getTintedDrawable(App.getAppContext(), R.drawable.icon_settings_location_disabled);
	}
}
