package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dorvero.urbanbiker.App;

import java.util.List;

import app.integral.Smoothing;
import app.prefs.Prefs;

/**
 * Helpers the tracking code needs from the screen side: the slope display settings, the last
 * slope and tilt pushed for display, the screen's axes and the foreground activity.
 */
final class ActivityHelper
{
	static final class Settings
	{
		volatile boolean smoothingEnabled = true;

		/** Re-reads the settings from the preferences. */
		void apply()
		{
			smoothingEnabled = Prefs.getSlopeInertialDisplayEnable();
		}
	}

	/** The slope and tilt values last pushed for display. */
	static final class DisplayTracker
	{
		volatile double slope = Double.NaN;
		volatile Smoothing.Interval interval = new Smoothing.Interval();

		void pushSlope(double delta)
		{
			slope = delta;
		}

		void pushInterval(Smoothing.Interval value)
		{
			interval = value;
		}
	}

	static final Settings settings = new Settings();
	static final DisplayTracker displayTracker = new DisplayTracker();

	private ActivityHelper()
	{
	}

	/** True when the screen is turned sideways, so the device's x and y axes swap roles. */
	static boolean isAlternateAxes()
	{
		final Context context = App.getAppContext();
		final WindowManager wm = (context != null) ? (WindowManager) context.getSystemService(Context.WINDOW_SERVICE) : null;
		final Display display = (wm != null) ? wm.getDefaultDisplay() : null;
		final int rotation = (display != null) ? display.getRotation() : Surface.ROTATION_0;

		return (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270);
	}

	/** The most recently registered activity that is not finishing, or null. */
	static Activity getCurrentActivity()
	{
		final List<Activity> activities = TrackingManager.getActivitiesReversed();

		if (activities != null)
		{
			for (Activity a : activities)
			{
				if (a != null && !a.isFinishing())
				{
					return a;
				}
			}
		}

		return null;
	}
}
