/*
 * Handles three broadcast actions: boot completed starts the service now, and the activity
 * recognition and transition results go to the static handlers of ActivityTransitionManager.
 * Static helpers switch this component on or off, build the two PendingIntents that deliver those
 * results here, and register or unregister one runtime receiver. The class lock guards the shared
 * registered instance and the transitions manager; register creates the receiver before the
 * manager registers, and unregister stops the manager before the receiver goes away.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;


import app.device.ActivityTransitionManager;

/**
 * Receives the boot broadcast (when start on boot is on) and the activity recognition and
 * transition results that ActivityTransitionManager asks Google Play services for.
 */
public class Receiver extends BroadcastReceiver
{
	public static final String ACTION_ACTIVITY = "com.dorvero.urbanbiker.ACTION_ACTIVITY_RECOGNITION";
	public static final String ACTION_TRANSITION = "com.dorvero.urbanbiker.ACTION_ACTIVITY_TRANSITION";

	private static Receiver registered = null;

	private static final ActivityTransitionManager transitions = new ActivityTransitionManager();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// An action matching none of the three cases is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			ServiceMain.startServiceNow(context);
		}
		else if (ACTION_ACTIVITY.equals(action))
		{
			ActivityTransitionManager.onActivityRecognition(intent);
		}
		else if (ACTION_TRANSITION.equals(action))
		{
			ActivityTransitionManager.onActivityTransition(intent);
		}
	}

	/** Lets the manifest receiver get the boot broadcast. */
	public static void enable(Context context)
	{
		setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disable(Context context)
	{
		setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setEnabled(Context context, int state)
	{
		if (context != null)
		{
			// DONT_KILL_APP keeps the app's process alive while the component state changes; a
			// null context makes this a no-op.
			context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, Receiver.class), state, PackageManager.DONT_KILL_APP);
		}
	}

	public static PendingIntent getActivityIntent(Context context)
	{
		// Request codes 1 and 2 keep the two PendingIntents apart; FLAG_UPDATE_CURRENT updates an
		// existing one with the same code.
		return getIntent(context, ACTION_ACTIVITY, 1);
	}

	public static PendingIntent getTransitionIntent(Context context)
	{
		return getIntent(context, ACTION_TRANSITION, 2);
	}

	private static PendingIntent getIntent(Context context, String action, int requestCode)
	{
		// setPackage makes the broadcast explicit to this app, so it reaches the receiver that
		// register adds as not exported.
		final Intent intent = new Intent(action).setPackage(context.getPackageName());
		// Mutable so the recognition results can be added to the intent when it is sent.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	/** Registers a receiver for the recognition results while the main screen runs, and asks Play services for them. */
	public static synchronized void register(Activity activity)
	{
		// Repeat calls do nothing, so at most one receiver and one transitions registration exist
		// at a time.
		if (registered == null)
		{
			registered = new Receiver();
			final IntentFilter filter = new IntentFilter(ACTION_ACTIVITY);
			filter.addAction(ACTION_TRANSITION);
			// Registered on the application context, not on the activity, and unregistered on that
			// same context.
			activity.getApplicationContext().registerReceiver(registered, filter, Context.RECEIVER_NOT_EXPORTED);
			transitions.register();
		}
	}

	public static synchronized void unregister(Activity activity)
	{
		if (registered != null)
		{
			transitions.unregister();
			activity.getApplicationContext().unregisterReceiver(registered);
			// Cleared so a later register builds and registers a new receiver.
			registered = null;
		}
	}
}
