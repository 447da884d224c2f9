/*
 * Switch that can change its checked state without notifying its listener, by remembering the
 * listener it was given.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class MySwitch extends SwitchCompat {
    private CompoundButton.OnCheckedChangeListener listener = null;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Detaches the listener, sets the state, then reattaches the remembered one, so listener calls
     * for this change are suppressed.
     */
    public void setCheckedSilent(boolean state) {
        super.setOnCheckedChangeListener(null);
        super.setChecked(state);
        super.setOnCheckedChangeListener(listener);
    }
    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
