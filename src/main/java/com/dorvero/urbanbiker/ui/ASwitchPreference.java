/*
 * A switch preference bound to a custom SwitchCompat with id custom_switch_item. It mirrors its
 * checked state in a field so each bind can show that state on the widget. Toggling the widget
 * posts a check that asks the change listener. An accepted value is stored through setChecked, and
 * a rejected one triggers notifyChanged so the row rebinds to the stored value. The icon is chosen
 * for the stored value when the initial value is applied, and icon taps run a caller-supplied
 * Runnable.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvero.urbanbiker.R;

import widgets.IconHelper;
import widgets.IconPreference;

public abstract class ASwitchPreference extends SwitchPreferenceCompat implements IconPreference
{
	/**
	 * Mirror of the checked value, written by setChecked and onSetInitialValue and pushed to the
	 * switch on every bind.
	 */
	private volatile boolean checked = false;
	private volatile Runnable clickListener = null;

	public ASwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean newValue)
	{
		checked = newValue;
		super.setChecked(newValue);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		final SwitchCompat switchCompat = (SwitchCompat) holder.findViewById(R.id.custom_switch_item);

		if (switchCompat != null)
		{
			// The old listener is detached before the state is set. Otherwise setting the state on
			// a rebind would fire onCheckedChanged and consult the change listener for a value
			// that is already stored.
			switchCompat.setOnCheckedChangeListener(null);
			switchCompat.setChecked(checked);

			switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
				{
					Runnable checkValue = new Runnable()
					{
						@Override
						public void run()
						{
							// The value is stored only when the change listener accepts it.
							if (callChangeListener(isChecked))
							{
								setChecked(isChecked);
							}
							else
							{
								notifyChanged();
							}
						}
					};

					// Posted instead of run at once, so that the decision and any rebind it causes
					// happen after the switch has finished handling its own change.
					switchCompat.post(checkValue);
				}
			});
		}

		View icon = holder.findViewById(android.R.id.icon);

		if (icon != null)
		{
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
	protected void onSetInitialValue(Object defaultValue)
	{
		if (defaultValue instanceof Boolean)
		{
			// Only a Boolean default is copied into the field. super.onSetInitialValue then
			// applies the initial value, and the icon is picked from the resulting isChecked.
			checked = (Boolean) defaultValue;
		}

		super.onSetInitialValue(defaultValue);

		// The icon reflects the stored value.
		setIcon(getIconForValue(isChecked()));
	}

	@Override
	public Drawable createIcon()
	{
		return IconHelper.getIcon(this);
	}
}
