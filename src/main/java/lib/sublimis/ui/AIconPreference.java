/*
 * A plain preference that sets its default drawable as icon when constructed and, once bound, runs
 * the callback last passed to post whenever the icon view is tapped. Since the click handler reads
 * the field only at tap time, post can be called before or after binding; until it is called, taps
 * do nothing.
 */
package lib.sublimis.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.ui.DrawableProvider;

public abstract class AIconPreference extends Preference implements DrawableProvider {
    private volatile Runnable iconClickListener = null;

    public AIconPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Called from the constructor, so getDefaultDrawable must not rely on subclass fields,
        // which are not yet initialized here.
        applyIcon();
    }

    protected void applyIcon() {
        setIcon(getDefaultDrawable());
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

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
        iconClickListener = runnable;
    }
}
