/*
 * Switch that remembers its change listener so its state can be changed without notifying that
 * listener.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class MySwitch extends SwitchCompat
{
	public MySwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * Detaches the listener, sets the state, then reattaches the remembered one, so programmatic
	 * updates skip the callback.
	 */
	public void setCheckedSilent(boolean checked)
	{
		super.setOnCheckedChangeListener(null);
		super.setChecked(checked);
		super.setOnCheckedChangeListener(checkedChangeListener);
	}

	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		// Kept so setCheckedSilent can restore it.
		checkedChangeListener = listener;
		super.setOnCheckedChangeListener(listener);
	}


	private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;
}
