/*
 * Builds each widget's views with bell and flashlight click actions sent to the widget service,
 * then pushes them with the flashlight image chosen from the current flashlight state. The state
 * drawn last is kept in a static field, so isUpdatePending can tell callers whether the image is
 * stale. updateAllWidgets redraws every widget of this provider, and onUpdate redraws the ids the
 * system passes in.
 */
package com.dorvero.urbanbiker;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.prefs.Prefs;
import app.tracking.FlashController;

/**
 * The main widget: the bell button and the flashlight button, whose image follows the
 * flashlight's state.
 */
public class Widget1Provider extends BikerWidgetProvider
{
	/**
	 * The flashlight state last drawn; Integer.MIN_VALUE until the widgets are first drawn.
	 */
	private static volatile int drawnFlashState = Integer.MIN_VALUE;

	private static int getFlashState()
	{
		FlashController flash = FlashController.getInstance();
		// With no flashlight controller the state counts as 0, off.
		return (flash != null) ? flash.getState() : 0;
	}

	/**
	 * True when the flashlight has changed since the widgets were last drawn.
	 */
	public static boolean isUpdatePending()
	{
		// Before the first draw the MIN_VALUE marker differs from the off state 0, so an update is
		// reported pending.
		return getFlashState() != drawnFlashState;
	}

	public static RemoteViews createRemoteViews(Context context, int widgetId)
	{
		RemoteViews views = buildRemoteViews(context);
		if (views != null)
		{
			views.setOnClickPendingIntent(R.id.widgetButtonBell, createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_BELL_RING"));
			views.setOnClickPendingIntent(R.id.widgetButtonFlashlight, createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_FLASHLIGHT_TOGGLE"));
			// The first image is shown and the second hidden.
			views.setViewVisibility(R.id.widgetImage, View.VISIBLE);
			views.setViewVisibility(R.id.widgetImage2, View.GONE);
		}

		return views;
	}

	public static void pushViews(Context context, AppWidgetManager appWidgetManager, RemoteViews views, int appWidgetId, boolean priority)
	{
		if (views != null)
		{
			final int flashState = getFlashState();
			views.setViewVisibility(R.id.widgetButtonFlashlight, View.VISIBLE);
			// Any nonzero state counts as on: state 1 draws ic_settings_flashlight, state 0 draws
			// icon_settings_flashlight.
			views.setImageViewResource(R.id.widgetImageFlashlight, (flashState != 0) ? R.drawable.ic_settings_flashlight : R.drawable.icon_settings_flashlight);

			updateWidget(appWidgetManager, views, appWidgetId, false);
			// Recorded only after updateWidget; with null views the field keeps its old value, so
			// the update stays pending.
			drawnFlashState = flashState;
		}
	}

	public static void updateAllWidgets(Context context)
	{
		if (context != null)
		{
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIds = getWidgetIds(context, widgetManager, Widget1Provider.class);
			// With no widget ids nothing is drawn and the drawn state is unchanged.
			if (widgetIds != null)
			{
				for (int widgetId : widgetIds)
				{
					pushViews(context, widgetManager, createRemoteViews(context, widgetId), widgetId, true);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		if (context != null && appWidgetManager != null && appWidgetIds != null)
		{
			// Prefs are set up before any views are built for the passed widgets.
			Prefs.initialize(context);

			for (int widgetId : appWidgetIds)
			{
				pushViews(context, appWidgetManager, createRemoteViews(context, widgetId), widgetId, false);
			}
		}
	}
}
