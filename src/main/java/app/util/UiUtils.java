/*
 * UI helpers for views, window flags, the soft keyboard and launching activities. Most methods
 * skip null targets and either swallow or log exceptions rather than throw.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import app.log.DebugLog;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.ServiceMain;
import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.ui.MySwitch;

public class UiUtils
{


	public static void setImageResourceSafe(final AutoSizeImageView v, int resId)
	{
		if (v != null)
		{
			v.setBitmapResource(resId);
		}
	}



	public static ProgressDialogBuilder createSettingsDialog(Activity activity)
	{
		ProgressDialogBuilder ret = new ProgressDialogBuilder(activity);

		return ret;
	}



	public static void bindControlButton(ControlButton b, boolean isChecked, View.OnClickListener listener)
	{
		if (b != null)
		{
			b.setCheckedState(isChecked, false);
			b.setOnClickListener(listener);
		}
	}



	public static void setSwitchChecked(MySwitch s, boolean isChecked)
	{
		if (s != null)
		{
			s.setCheckedSilent(isChecked);
		}
	}



	/**
	 * A null Boolean leaves that setting untouched. True adds the window flag; false clears it
	 * with setFlags, using a zero value under that flag's mask. On Android 8.1 and later,
	 * keepScreenOn is also passed to setTurnScreenOn and showOnLockScreen to setShowWhenLocked.
	 * Any exception is ignored.
	 */
	public static void setWindowFlags(final Activity activity, Boolean keepScreenOn, Boolean showOnLockScreen)
	{
		if (activity != null)
		{
			try
			{
				if (keepScreenOn != null)
				{
					Window w;

					w = activity.getWindow();
					if (w != null)
					{
						if (keepScreenOn)
						{
							w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						else
						{
							w.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
					{
						activity.setTurnScreenOn(keepScreenOn);
					}
				}

				if (showOnLockScreen != null)
				{
					Window w;

					w = activity.getWindow();
					if (w != null)
					{
						if (showOnLockScreen)
						{
							w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}
						else
						{
							w.setFlags(0, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
					{
						activity.setShowWhenLocked(showOnLockScreen);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}



	@SuppressWarnings("ConstantConditions")
	public static void adjustSoftInput(final Dialog dialog)
	{
		if (dialog != null)
		{
			try
			{
				final android.view.Window window = dialog.getWindow();

				if (window != null)
				{
					// Show the keyboard (soft input) when the window gets focus
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
			catch (Exception e)
			{
				// Skip
			}
		}
	}



	/**
	 * Waits 500 ms on the UI thread before acting, then shows the keyboard only if requestFocus
	 * succeeds. A null target or any error does nothing.
	 */
	public static void requestFocusAndShowKeyboard(final View target)
	{
		final long delayMillis = 500;

		TrackingManager.postDelayedToUi(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Request focus and show KB
					if ((target != null) && target.requestFocus())
					{
						final InputMethodManager keyboard = (InputMethodManager) App.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(target, 1);
					}
				}
				catch (Exception e)
				{
				}
			}
		}, delayMillis);
	}



	/**
	 * Handles three cases. From an Activity, cls starts in the current task with zero custom
	 * animations. From ServiceMain, ActivityMain always starts as a new task without an options
	 * bundle, and cls is ignored. From any other context, cls starts with FLAG_ACTIVITY_NEW_TASK,
	 * which a non-Activity context needs. The action is set only when it is non-null, and failures
	 * are logged.
	 */
	public static void startActivityWithAction(Context ctx, Class<?> cls, String action)
	{
		if (ctx != null)
		{
			try
			{
				if (ctx instanceof Activity)
				{
					Intent intent = new Intent(ctx, cls);

					if (action != null)
					{
						intent.setAction(action);
					}

					ctx.startActivity(intent, ActivityOptions.makeCustomAnimation(ctx, 0, 0).toBundle());
				}
				else
				{
					if (ctx instanceof ServiceMain)
					{
						// From the service, always open the main activity
						Intent intent = new Intent(ctx, ActivityMain.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						if (action != null)
						{
							intent.setAction(action);
						}

						ctx.startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(ctx, cls);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						if (action != null)
						{
							intent.setAction(action);
						}

						ctx.startActivity(intent, ActivityOptions.makeCustomAnimation(ctx, 0, 0).toBundle());
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

}
