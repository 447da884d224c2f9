/*
 * Shows the preference's checked state on a custom Switch inside its widget layout. A volatile
 * field mirrors that state so that each bind restores the switch. Toggles the user makes go
 * through the change listener before they are stored.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dorvero.urbanbiker.R;

public class SwitchPreferenceCustom extends SwitchPreferenceCompat
{
    // Last checked state, applied to the custom switch on each bind
    private volatile boolean checked = false;

    public SwitchPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // The field is set before super so that a later bind reads the new value.
        this.checked = checked;
        super.setChecked(checked);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        setWidgetLayoutResource(R.layout.switch_custom);
        final Switch sw = (Switch) holder.findViewById(R.id.custom_switch_item);
        if (null != sw)
        {
            sw.setChecked(this.checked);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a real change asks the change listener. If it refuses, the switch is
                    // flipped back. That re-enters this callback with the stored value, so only an
                    // unchanged setChecked follows.
                    if (isChecked != SwitchPreferenceCustom.this.checked && !SwitchPreferenceCustom.this.callChangeListener(Boolean.valueOf(isChecked))) {
                        buttonView.setChecked(!isChecked);
                        return;
                    }
                    SwitchPreferenceCustom.this.setChecked(isChecked);
                }
            });
        }
    }
}
