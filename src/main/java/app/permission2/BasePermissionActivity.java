/*
 * Base screen that asks the user for a subclass-defined set of runtime permissions. On creation it
 * requests whichever are still missing. The result callback treats the request as all-or-nothing:
 * a grant posts the granted action after a short delay, and a refusal runs the denied action and
 * shows a denial dialog chosen by subclass type. It then finishes and calls onPermissionsHandled.
 * The activity also finishes whenever it stops. Static helpers classify permission sets, issue
 * requests defensively, and either launch an activity or run a fallback on the main thread.
 */
package app.permission2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityPermReqActRcgn;
import com.dorvero.urbanbiker.ActivityPermReqBluetooth;
import com.dorvero.urbanbiker.ActivityPermReqCamera;
import com.dorvero.urbanbiker.ActivityPermReqLocation;
import com.dorvero.urbanbiker.ActivityPermReqNotification;
import com.dorvero.urbanbiker.BaseActivity;
import com.dorvero.urbanbiker.DialogActivityAlert;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import lib.sublimis.utils.MyUtils;

public abstract class BasePermissionActivity extends BaseActivity
{
	/**
	 * Request code checked in onRequestPermissionsResult; other codes skip the grant and deny
	 * handling.
	 */
	public static final int REQUEST_PERMISSION = 1;

    // Permission states
    protected static final int PERM_STATE_DISABLED = 0;
    /**
     * checkPermissionState returns DISABLED when nothing is missing, DENIED when a missing
     * permission reports a rationale, and ENABLED for any other missing case.
     */
    protected static final int PERM_STATE_ENABLED = 1;
    protected static final int PERM_STATE_DENIED = 2;

	/**
	 * A null activity, null list or empty list sends no request, and any exception from the
	 * platform call is only logged.
	 */
	public static void requestPermissions(Activity activity, List<String> permissions, int requestCode)
	{
		try
	    {
		    if (MyUtils.areNotNull(activity, permissions))
		    {
			    if (!permissions.isEmpty())
			    {
				    activity.requestPermissions(permissions.toArray(new String[0]), requestCode);
			    }
		    }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
	}

	/**
	 * A null context or list skips the loop, leaving allPermissionsGranted true and yielding
	 * PERM_STATE_DISABLED. Example: permissions A (missing, no rationale) then B (granted) give
	 * allGranted false and denied false, so the result is ENABLED.
	 */
	protected static int checkPermissionState(Context context, List<String> permissions)
	{
		int ret = PERM_STATE_ENABLED;

		boolean allPermissionsGranted = true;
		boolean somePermissionDenied = false;

		boolean validate = MyUtils.areNotNull(context, permissions);

		if (validate)
		{
			for (String permission : permissions)
			{
				boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

				allPermissionsGranted= allPermissionsGranted && granted;

				if (!granted)
				{
					if (context instanceof Activity)
					{
						Activity activity = (Activity) context;
						boolean denied = activity.shouldShowRequestPermissionRationale(permission);

						somePermissionDenied = somePermissionDenied || denied;

						// Once any rationale is seen the outcome is fixed at DENIED, so the
						// remaining permissions are not checked.
						if (somePermissionDenied)
						{
							// Don't bother anymore
							break;
						}
					}
					else
					{
						// A non-Activity context cannot query the rationale, so the first missing
						// permission fixes the result at ENABLED.
						break;
					}
				}
			}
		}

		if (allPermissionsGranted)
		{
			ret = PERM_STATE_DISABLED;
		}
		else
		{
			if (somePermissionDenied)
			{
				ret = PERM_STATE_DENIED;
			}
		}

		return ret;
	}

	public static void runOnMainThread(Runnable runnable)
	{
		if (null != runnable)
		{
			// On the main thread the runnable runs at once; from any other thread it is posted to
			// the UI.
			if (ThreadUtils.isMainThread())
			{
				ThreadUtils.runSafe(runnable);
			}
			else
			{
				TrackingManager.postToUi(runnable);
			}
		}
	}

	private void postDelayedRunnable(Runnable runnable)
	{
		if (null != runnable)
		{
			// Delays the action by 250 ms rather than running it within the permission callback.
			TrackingManager.postDelayedToUi(runnable, 250);
		}
	}

	private void showPermissionDeniedDialog()
	{
		// The concrete subclass type selects the dialog action; a subclass outside these five
		// shows no dialog.
		if (this instanceof ActivityPermReqActRcgn)
		{
			DialogActivityAlert.startDialog(this, "com.dorvero.intent.action.dialogActivityRecognitionPermissionDenied");
		}
		else if (this instanceof ActivityPermReqBluetooth)
		{
			DialogActivityAlert.startDialog(this, "com.dorvero.intent.action.dialogBluetoothPermissionDenied");
		}
		else if (this instanceof ActivityPermReqCamera)
		{
			DialogActivityAlert.startDialog(this, "com.dorvero.intent.action.dialogCameraPermissionDenied");
		}
		else if (this instanceof ActivityPermReqLocation)
		{
			DialogActivityAlert.startDialog(this, "com.dorvero.intent.action.dialogLocationPermissionDenied");
		}
		else if (this instanceof ActivityPermReqNotification)
		{
			DialogActivityAlert.startDialog(this, "com.dorvero.intent.action.dialogNotificationPermissionDenied");
		}
	}

	protected static void startActivityOrRun(Context context, Class<?> classToStart, Runnable runnable)
    {
        try
        {
            boolean validContext = (null != context);
            boolean validClass = (null != classToStart);

            // Without both a context and a class there is nothing to launch, so the fallback
            // runnable runs instead.
            if (!validContext || !validClass)
            {
                runOnMainThread(runnable);
            }
            else
            {
                Intent intent = new Intent(context, classToStart);
                // Android requires the new-task flag when startActivity is called from a context
                // that is not an Activity.
                if (!(context instanceof Activity))
                {
                    // Called from a service, for example
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

	protected abstract List<String> getRequiredPermissions();
	protected abstract Runnable getGrantedAction();
	protected abstract Runnable getDeniedAction();
	protected abstract void onPermissionsHandled();

	/**
	 * Returns a fresh list of required permissions not yet granted. An exception part-way through
	 * returns whatever was collected before it.
	 */
	protected List<String> getMissingPermissions(Activity activity)
	{
		List<String> ret = new ArrayList<>();

		try
		{
			for (String p : getRequiredPermissions())
			{
				int pv = activity.checkSelfPermission(p);

				if (pv != PackageManager.PERMISSION_GRANTED)
				{
					ret.add(p);
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActivityMain.configureSystemBars(this);
		UiUtils.setWindowFlags(this, null, true);

		List<String> permissions = getMissingPermissions(this);

		// When nothing is missing no request is made, so no result callback arrives and the screen
		// closes only through onStop.
		if (!permissions.isEmpty())
		{
			requestPermissions(this, permissions, REQUEST_PERMISSION);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	@Override
	protected void onPause()
	{
		super.onPause();


	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();

			// Finishing whenever the screen stops keeps it from staying in the back stack after
			// the user leaves it.
			if (!this.isFinishing())
			{
				finish();
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case REQUEST_PERMISSION:
			{
				try
		        {
					// Grant/deny all-or-nothing.
					boolean granted = true;

					// A null or empty result array runs neither action, but the activity still
					// finishes below.
					if ((null != grantResults) && (grantResults.length > 0))
					{
						for (int grantResult : grantResults)
						{
							if (PackageManager.PERMISSION_GRANTED != grantResult)
							{
								granted = false;
								break;
							}
						}

						// Every entry must be PERMISSION_GRANTED; a single refusal sends the whole
						// request down the denied path.
						if (granted)
						{
							// Start the action with a slight delay
							postDelayedRunnable(getGrantedAction());
						}
						else
						{
							// Run the denied action immediately
							runOnMainThread(getDeniedAction());
							// The dialog is started after the denied action has run or been
							// posted.
							showPermissionDeniedDialog();
						}
					}

					// Finishes after either outcome, and also when the results were empty.
					finish();
		        }
		        catch (Exception e)
		        {
		            DebugLog.logThrowable(e);
		        }
			}
			break;
		}

		// Runs for every request code, including unknown ones and after a logged exception, so
		// subclasses always get this final callback.
		onPermissionsHandled();
	}
}
