/*
 * Info preference with no title, a fixed summary set at construction, and an all-profiles icon
 * tinted with TrackingManager's accent colour whatever value is passed.
 */
package com.dorvero.urbanbiker.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

public final class AllProfilesInfoPreference extends InfoPreference
{
    public AllProfilesInfoPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setupSummary();
    }

	private void setupSummary()
	{
		// Clears the title so only the summary text shows.
		setTitle(null);
		setSummary(R.string.prefAllProfilesInfoSummary);
	}

    @Override
    public Drawable createDrawable(Object value)
    {
        return TrackingManager.createIconDrawable2(App.getAppContext(), R.drawable.ic_all_profiles, TrackingManager.getAccentColor());
    }
}
