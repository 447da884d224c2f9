/*
 * Sets or removes the background of an activity window's decor view, looked up lazily and cached.
 * A tracker flag records whether the background was removed, so clearing runs once until the color
 * is reset. Errors are logged instead of thrown.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import app.collect.ChangeTracker;
import app.collect.ThreadUtils;
import app.log.DebugLog;

public class WindowBackgroundHelper
{
	private final Activity activity;

	private volatile View decorView = null;
	private volatile int backgroundColor = 0;
	private volatile int activeState = 0;
	private final ChangeTracker<Boolean> highlighted = new ChangeTracker<Boolean>(Boolean.FALSE);

	public WindowBackgroundHelper(final Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Looks up the decor view only while none is cached; a failed lookup is logged and leaves it
	 * null.
	 */
	private void ensureDecorView()
	{
		try
		{
			if (decorView == null)
				decorView = activity.getWindow().getDecorView();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Runs on the calling thread, after the lookup, so the view is present when the color is set.
	 */
	private void applyBackground(final int color)
	{
		Runnable rr = ThreadUtils.wrapSafe(new Runnable()
		{
			@Override
			public void run()
			{
				if (decorView != null)
					decorView.setBackgroundColor(color);
			}
		});

		ensureDecorView();
		rr.run();
	}

	public void onTick(int tickCount)
	{
	}

	public void resetBackground()
	{
		try
		{
			ensureDecorView();
			applyBackground(backgroundColor);
			highlighted.setValue(Boolean.FALSE);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	public View getView()
	{
		ensureDecorView();
		return decorView;
	}

	public void clearBackground()
	{
		try
		{
			// Skipped once the background is already cleared; resetBackground() sets the flag back
			// to FALSE.
			if (highlighted.equalsValue(Boolean.FALSE))
			{
				Runnable rr = ThreadUtils.wrapSafe(new Runnable()
				{
					@Override
					public void run()
					{
						if (decorView != null)
							decorView.setBackground(null);
					}
				});

				ensureDecorView();

				rr.run();

				highlighted.setValue(Boolean.TRUE);
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	public void release()
	{
	}

	/**
	 * Stores the color for later resets and applies it right away.
	 */
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
		resetBackground();
	}
}
