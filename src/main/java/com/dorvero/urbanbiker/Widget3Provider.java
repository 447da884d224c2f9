/*
 * Extends the Widget2Provider widget with a row of control buttons for app launch, GPS, roaring
 * and auto-bell, each sending its own WidgetService action. Views are built by Widget2Provider and
 * given click intents here. pushViews refreshes the button icons from live state before handing
 * the views back to Widget2Provider for the actual push. hasSettingsChanged keeps a static
 * snapshot of the inputs those icons depend on, so a caller can tell whether a refresh is needed.
 */
package com.dorvero.urbanbiker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.prefs.Prefs;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.storage.AppPrefs;

public class Widget3Provider extends Widget2Provider
{
	// Last seen state, used to detect whether the widget needs a refresh
	private static class CachedState
	{
		volatile boolean appActive = false;
		/**
		 * Field names differ from their sources: storageMode holds the GPS mode, flagM in-motion,
		 * flagT2 always-enabled, flagN canUseGps, roaringMode the roaring state, roaringLevel the
		 * roaring type and autoRing the automatic-bell pref. The Integer.MIN_VALUE starting values
		 * make the first comparison differ unless a pref returns that exact value.
		 */
		volatile int storageMode = Integer.MIN_VALUE;
		volatile boolean flagM = false;
		volatile boolean premium = false;
		volatile boolean trialActive = false;
		volatile boolean flagT2 = false;
		volatile boolean flagP = false;
		volatile boolean flagN = false;
		volatile int roaringMode = Integer.MIN_VALUE;
		volatile int roaringLevel = Integer.MIN_VALUE;
		volatile boolean autoRing = false;
	}

	private static final CachedState cachedState = new CachedState();

	public static RemoteViews createRemoteViews(Context context, int widgetId)
	{
		// Returns null when Widget2Provider gives null; the buttons and their container visibility
		// are set only on a built view.
		RemoteViews views = Widget2Provider.createRemoteViews(context, widgetId);
		if (views != null)
		{
			//
			// Buttons
			//
			PendingIntent appLaunch = BikerWidgetProvider.createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_APP_LAUNCH");
			// Each button gets a service PendingIntent built for this widget id with one
			// WidgetService action string, and that string must match the one compared in
			// WidgetService.onHandleIntent.
			views.setOnClickPendingIntent(R.id.widgetAppControlButtonAppLaunch, appLaunch);

			PendingIntent gps = BikerWidgetProvider.createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_GPS");
			views.setOnClickPendingIntent(R.id.widgetAppControlButtonGps, gps);

			PendingIntent roaring = BikerWidgetProvider.createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_ROARING");
			views.setOnClickPendingIntent(R.id.widgetAppControlButtonRoaring, roaring);

			PendingIntent autoRing = BikerWidgetProvider.createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_AUTO_RING");
			views.setOnClickPendingIntent(R.id.widgetAppControlButtonAutoBell, autoRing);

			//
			// Visibility
			//
			views.setViewVisibility(R.id.widgetAppControlButtons, View.VISIBLE);
		}

		return views;
	}

	public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean priority)
	{
		// appWidgetIds must be non-null. onUpdate checks this, while updateAllWidgets passes the
		// array from getWidgetIds directly.
		for (int appWidgetId: appWidgetIds)
		{
			RemoteViews views = createRemoteViews(context, appWidgetId);
			// Goes through this class's pushViews so the control icons are refreshed for every
			// widget.
			pushViews(context, appWidgetManager, views, appWidgetId, priority);
		}
	}

	public static void updateAllWidgets(Context context)
	{
		if (context != null)
		{
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			if (widgetManager != null)
			{
				int[] widgetIds = BikerWidgetProvider.getWidgetIds(context, widgetManager, Widget3Provider.class);
				// Refreshes only widgets of this provider class and passes priority true, whereas
				// the system onUpdate path passes false.
				updateWidgets(context, widgetManager, widgetIds, true);
			}
		}
	}

	public static void pushViews(Context context, AppWidgetManager appWidgetManager, RemoteViews views, int appWidgetId, boolean priority)
	{
		// Icons are set before delegating so the pushed views carry the current state.
		updateControlButtons(context, views);

		Widget2Provider.pushViews(context, appWidgetManager, views, appWidgetId, priority);
	}

	private static boolean isTrialActive()
	{
		TrackingManager.SensorState settings = TrackingManager.settings;
		// Without valid sensor settings the trial is treated as inactive.
		return settings.valid ? settings.stable : false;
	}

	private static boolean isPremium(Context context)
	{
		TrackingManager.SensorState settings = TrackingManager.settings;
		// With invalid settings it falls back to whether the GPS provider is enabled.
		return settings.valid ? settings.wasReady : TrackingManager.isGpsProviderEnabled(context);
	}

	public static boolean hasSettingsChanged(Context context)
	{
		// Compares the current inputs to the snapshot and then overwrites the snapshot
		// unconditionally, so each change is reported once. For example, toggling auto-bell makes
		// the next call return true and the one after it false.
		boolean changed = false;

		//
		// Current values
		//
		final TrackingManager.SensorState settings = TrackingManager.settings;
		final boolean appActive = ServiceMain.isRunning();
		final int gpsMode = AppPrefs.getGpsMode();
		final boolean inMotion = settings.inMotion;

		final boolean premium = isPremium(context);
		final boolean trialActive = isTrialActive();
		final boolean alwaysEnabled = Prefs.alwaysEnabled();
		final boolean flagP = settings.flagP;
		final boolean canUseGps = settings.canUseGps.get();

		final int roaringState = Prefs.getRoaringState();
		final int roaringType = Prefs.getRoaringType();
		final boolean bellAutomatic = Prefs.getBellAutomatic();

		//
		// Compare
		//
		if (
			appActive != cachedState.appActive
			|| gpsMode != cachedState.storageMode
			|| inMotion != cachedState.flagM
			|| premium != cachedState.premium
			|| trialActive != cachedState.trialActive
			|| alwaysEnabled != cachedState.flagT2
			|| flagP != cachedState.flagP
			|| canUseGps != cachedState.flagN
			|| roaringState != cachedState.roaringMode
			|| roaringType != cachedState.roaringLevel
			|| bellAutomatic != cachedState.autoRing
			)
		{
			changed = true;
		}

		//
		// Save state
		//
		cachedState.appActive = appActive;
		cachedState.storageMode = gpsMode;
		cachedState.flagM = inMotion;

		cachedState.premium = premium;
		cachedState.trialActive = trialActive;
		cachedState.flagT2 = alwaysEnabled;
		cachedState.flagP = flagP;
		cachedState.flagN = canUseGps;

		cachedState.roaringMode = roaringState;
		cachedState.roaringLevel = roaringType;
		cachedState.autoRing = bellAutomatic;

		return changed;
	}

	public static void updateControlButtons(Context context, RemoteViews views)
	{
		if (views != null)
		{
			TrackingManager.SensorState settings = TrackingManager.settings;
			// The launch icon shows its off variant while the ride service is not running.
			if (ServiceMain.isRunning())
			{
				views.setImageViewResource(R.id.widgetAppControlButtonAppLaunch, R.drawable.btn_widget_app_launch);
			}
			else
			{
				views.setImageViewResource(R.id.widgetAppControlButtonAppLaunch, R.drawable.btn_widget_app_launch_off);
			}
			
			int gpsMode = AppPrefs.getGpsMode();
			boolean inMotion = settings.inMotion;
			boolean premium = isPremium(context);
			boolean trialActive = isTrialActive();
			boolean alwaysEnabled = Prefs.alwaysEnabled();
			boolean flagP = settings.flagP;
			boolean canUseGps = settings.canUseGps.get();
			boolean gpsPaused = RideTracker.isSpeechPaused();

			// The GPS icon is chosen by Prefs.getGpsButtonIcon from the mode, license flags,
			// motion and speech-paused state, with true passed as the first argument.
			views.setImageViewResource(R.id.widgetAppControlButtonGps, Prefs.getGpsButtonIcon(true, gpsMode, premium, trialActive, inMotion, alwaysEnabled, flagP, canUseGps, gpsPaused));

			// Roaring and auto-bell are hidden while the service is stopped, matching
			// WidgetService, which ignores those two actions then.
			if (!ServiceMain.isRunning())
			{
				views.setViewVisibility(R.id.widgetAppControlButtonRoaring, View.GONE);
				views.setViewVisibility(R.id.widgetAppControlButtonAutoBell, View.GONE);
			}
			else
			{
				views.setViewVisibility(R.id.widgetAppControlButtonRoaring, View.VISIBLE);
				views.setViewVisibility(R.id.widgetAppControlButtonAutoBell, View.VISIBLE);

				int state = Prefs.getRoaringState();
				Prefs.getRoaringType();

				// Only a roaring state of exactly 1 shows the on icon; every other value shows the
				// off icon.
				if (state != 1)
				{
					views.setImageViewResource(R.id.widgetAppControlButtonRoaring, R.drawable.btn_notification_sound_roar_off);
				}
				else
				{
					views.setImageViewResource(R.id.widgetAppControlButtonRoaring, R.drawable.btn_notification_sound_roar);
				}

				if (Prefs.getBellAutomatic())
				{
					views.setImageViewResource(R.id.widgetAppControlButtonAutoBell, R.drawable.btn_notification_autoring_on);
				}
				else
				{
					views.setImageViewResource(R.id.widgetAppControlButtonAutoBell, R.drawable.btn_notification_autoring_off);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Null arguments from the system skip the update entirely. Prefs is initialized first
		// because the icon logic reads preferences.
		if ( context != null && appWidgetManager != null && appWidgetIds != null )
		{
			Prefs.initialize(context);

			updateWidgets(context, appWidgetManager, appWidgetIds, false);
		}
	}
}
