/*
 * A preference that supplies the tinted sound-play drawable as its icon. The tag is ignored, and a
 * fresh drawable is built from the application context on each call.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import app.tracking.TrackingManager;

import lib.sublimis.ui.AIconPreference;

public class SoundPreference extends AIconPreference
{
	public SoundPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public Drawable createDrawable(Object tag)
	{
		return TrackingManager.getTintedDrawable(App.getAppContext(), R.drawable.ic_sound_play);
	}
}
