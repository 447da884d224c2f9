/*
 * Switch preference that shows the alert icon while checked and no icon while unchecked.
 * setChecked builds and sets the icon for the new state before handing that state to the
 * superclass.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.tracking.TrackingManager;
import app.ui.DrawableProvider;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import lib.sublimis.ui.ASwitchPreference;

public class AlertSwitchPreference extends ASwitchPreference implements DrawableProvider
{
	public AlertSwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked)
	{
		final Object value = checked;
		
		Drawable drawable = createDrawable(value);
		
		setIcon(drawable);
		
		super.setChecked(checked);
	}

	@Override
	public Drawable createDrawable(Object value)
	{
		// Any value that is not a Boolean, including null, counts as unchecked and yields a null
		// drawable.
		boolean checked = (value instanceof Boolean) ? (Boolean) value : false;
		
		Drawable result = checked ? TrackingManager.createIconDrawable2(App.getAppContext(), R.drawable.ic_dialog_alert, Color.TRANSPARENT) : null;
		
		return result;
	}
}
