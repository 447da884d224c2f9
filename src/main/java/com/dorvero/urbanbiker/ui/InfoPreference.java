/*
 * A preference row with an idea icon and its own background. Its long press is forwarded to a
 * listener that can be replaced at any time.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import androidx.preference.PreferenceViewHolder;

import app.tracking.TrackingManager;
import app.ui.ViewUtils;

import lib.sublimis.ui.AIconPreference;

public class InfoPreference extends AIconPreference
{
	/**
	 * Installed on every bound row, it reads the current external listener at long-press time. A
	 * listener set after binding therefore takes effect without rebinding. With none set, it
	 * returns false and leaves the press unconsumed.
	 */
	protected final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			View.OnLongClickListener listener = externalLongClickListener;
			if (listener != null)
			{
				return listener.onLongClick(view);
			}
			
			return false;
		}
	};
	protected volatile View.OnLongClickListener externalLongClickListener = null;
	
	public InfoPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setExternalLongClickListener(View.OnLongClickListener externalLongClickListener)
	{
		this.externalLongClickListener = externalLongClickListener;
	}
	
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		
		ViewUtils.setBackgroundResource(holder.itemView, R.drawable.info_preference_bg);
		ViewUtils.setLongClickListener(holder.itemView, longClickListener);
	}

	@Override
	public Drawable createDrawable(Object tag)
	{
		// The tag is ignored, and the transparent colour is passed as the tint argument.
		return TrackingManager.createIconDrawable2(App.getAppContext(), R.drawable.ic_idea, Color.TRANSPARENT);
	}
}
