/*
 * A switch preference bound to a custom switch view with the id custom_switch_item, whose checked
 * state is mirrored in a field so each bind can restore it. A user toggle is passed through the
 * preference change listener and only stored if accepted; otherwise the row is refreshed to the
 * stored value. The icon is built once from the initial value through createDrawable, and taps on
 * it run the callback last given to post.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.DrawableProvider;

public abstract class ASwitchPreference extends SwitchPreferenceCompat implements DrawableProvider {
    private volatile Runnable iconClickListener = null;
    /**
     * Mirrors the value given to setChecked or as the initial value; onBindViewHolder pushes it
     * into the switch view on each bind.
     */
    private volatile boolean checked = false;

    public ASwitchPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.checked = isChecked;

        super.setChecked(isChecked);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The cast expects the custom switch id to name a SwitchCompat; a layout without that id
        // skips the switch handling.
        final SwitchCompat switchView = (SwitchCompat) holder.findViewById(R.id.custom_switch_item);

        if (switchView != null) {
            // The old listener is removed before setChecked, so restoring the bound state does not
            // fire it and loop back into setChecked and callChangeListener.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(checked);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // callChangeListener runs before setChecked, so the stored state is only updated when the listener accepts it.
                    final Runnable update = new Runnable() {
                        @Override
                        public void run() {
                            if (ASwitchPreference.this.callChangeListener(isChecked)) {
                                ASwitchPreference.this.setChecked(isChecked);
                            } else {
                                // Rejected change: notifyChanged makes the row rebind, and the
                                // bind sets the switch back to the stored checked value.
                                ASwitchPreference.this.notifyChanged();
                            }
                        }
                    };

                    // Posting defers the listener call and the state change until the switch's
                    // current event handling has returned, on the view's message queue.
                    switchView.post(update);
                }
            });
        }

        final View icon = holder.findViewById(android.R.id.icon);

        if (icon != null) {
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iconClickListener != null) {
                        iconClickListener.run();
                    }
                }
            });
        }
    }

    @Override
    public void post(Runnable runnable) {
        // Only replaces the tap callback; nothing is scheduled.
        iconClickListener = runnable;
    }

    @Override
    protected void onSetInitialValue(Object obj) {
        if (obj instanceof Boolean) {
            checked = (Boolean) obj;
        }

        super.onSetInitialValue(obj);
        // The icon reflects the raw initial value, which reaches createDrawable even when it is
        // not a Boolean, such as null.
        setIcon(createDrawable(obj));
    }
}
