/*
 * Shows a wait screen as its own activity. showWait sets the static waiting flag and launches it.
 * hideWait clears the flag and asks TrackingManager to close the wait dialogs it tracks. The
 * screen also closes itself in onStart when the flag is already false, and in onStop.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.ui.FadeListener;
import app.util.UiUtils;

public class DialogWait extends BaseActivity implements FadeListener
{
	/** False once hideWait ran: a dialog that Android creates only after that closes at once. */
	private static volatile boolean waiting = false;

	public static void hideWait()
	{
			// Cleared before closing, so an instance whose onStart comes after this call finishes
			// itself.
			waiting = false;
			TrackingManager.closeWaitDialogs();
	}


	public static void showWait(Context context)
	{
			waiting = true;
			UiUtils.startActivityWithAction(context, DialogWait.class, "com.dorvero.intent.action.dialogWait");
	}


	@Override
	public void onFadeEnd(int topLayout, int mainLayout)
	{

	}


	@Override
	public void onStateChanged(int state, boolean changed)
	{

	}


	@Override
	public void finish()
	{
			super.finish();

			// Removes the close animation, matching the overridePendingTransition(0, 0) in
			// onCreate.
			overridePendingTransition(0, 0);
	}


	@Override
	protected void onCreate(final Bundle state)
	{
			//State 4 uses the dark theme
			if (TrackingManager.getStoredValue() != 4)
			{
					setTheme(R.style.ToughDialogThemeLight);
			}
			else
			{
					setTheme(R.style.ToughDialogTheme);
			}

			super.onCreate(state);

			// requestWindowFeature must run before setContentView, which follows below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			ActivityMain.configureSystemBars(this);
			UiUtils.setWindowFlags(this, null, true);
			// Tracked, so hideWait can find and close it.
			TrackingManager.addActivityTracked(this, false);


			setContentView(R.layout.dialog_wait);


			overridePendingTransition(0, 0);
	}


	@Override
	protected void onDestroy()
	{
			super.onDestroy();

			TrackingManager.removeActivity(this);
	}


	@Override
	protected void onPause()
	{
			super.onPause();
	}


	@Override
	protected void onStart()
	{
			super.onStart();

			if (!waiting)
			{
					finish();
			}
	}


	@Override
	protected void onStop()
	{
			try
			{
					super.onStop();


					//Close
					if (!isFinishing())
					{
							finish();
					}
			}
			catch (Exception e)
			{
					DebugLog.logThrowable(e);
			}
	}
}
