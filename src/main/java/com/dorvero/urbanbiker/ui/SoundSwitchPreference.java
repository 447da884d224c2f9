/*
 * A switch preference that supplies the tinted sound-play drawable for any tag, built from the
 * application context on every createDrawable call.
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

public class SoundSwitchPreference extends ASwitchPreference implements DrawableProvider
{
	public SoundSwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public Drawable createDrawable(Object tag)
	{
		return TrackingManager.getTintedDrawable(App.getAppContext(), R.drawable.ic_sound_play);
	}
}
