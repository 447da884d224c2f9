/*
 * A list preference whose icon is the tinted sound-play drawable. The drawable is built from the
 * application context each time createDrawable is called and is the same for any tag.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import app.tracking.TrackingManager;

import lib.sublimis.ui.AIconListPreference;

public class SoundListPreference extends AIconListPreference
{
	public SoundListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	

	@Override
	public Drawable createDrawable(Object tag)
	{
		return TrackingManager.getTintedDrawable(App.getAppContext(), R.drawable.ic_sound_play);
	}
}
