/*
 * A plain preference whose icon comes from IconHelper at construction. Taps on the row's icon run
 * a caller-supplied Runnable. That Runnable is read from a volatile field at click time, so it may
 * be set before or after the row is bound.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import widgets.IconHelper;
import widgets.IconPreference;

public abstract class AIconPreference extends Preference implements IconPreference
{
	private volatile Runnable clickListener = null;

	public AIconPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// A subclass override of createIcon runs here, before that subclass's own field
		// initializers.
		setIcon(createIcon());
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		View icon = holder.findViewById(android.R.id.icon);

		// If the bound layout has no icon view, no handler is attached and the listener never
		// fires.
		if (icon != null)
		{
			// Forward icon clicks to the registered listener
			icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clickListener != null)
					{
						clickListener.run();
					}
				}
			});
		}
	}

	@Override
	public void setOnIconClickListener(Runnable runnable)
	{
		clickListener = runnable;
	}

	@Override
	public Drawable createIcon()
	{
		return IconHelper.getIcon(this);
	}
}
