/*
 * Info preference whose icon is the alert drawable, built through TrackingManager with a
 * transparent colour; it ignores the value it is passed.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

public class AlertInfoPreference extends InfoPreference
{
    public AlertInfoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Drawable createDrawable(Object value)
	{
		return TrackingManager.createIconDrawable2(App.getAppContext(), R.drawable.ic_alert, Color.TRANSPARENT);
	}
}
