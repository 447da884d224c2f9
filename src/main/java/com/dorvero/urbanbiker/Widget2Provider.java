/*
 * Builds each widget's views with only the bell click action, hiding the flashlight button, and
 * pushes them unchanged. A static flag reports an update as pending until updateAllWidgets has
 * gone through this provider's widget list once; onUpdate redraws the ids the system passes in but
 * leaves that flag as it is.
 */
package com.dorvero.urbanbiker;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.prefs.Prefs;

/**
 * The small widget: the bell button alone. Its views are the base that Widget3Provider adds the
 * app-control buttons to.
 */
public class Widget2Provider extends BikerWidgetProvider
{
	/**
	 * True until this provider's widgets have been drawn once in this process.
	 */
	private static volatile boolean updatePending = true;

	public static boolean isUpdatePending()
	{
		return updatePending;
	}

	public static RemoteViews createRemoteViews(Context context, int widgetId)
	{
		RemoteViews views = buildRemoteViews(context);
		if (views != null)
		{
			views.setOnClickPendingIntent(R.id.widgetButtonBell, createServicePendingIntent(context, widgetId, "com.dorvero.urbanbiker.WidgetService.ACTION_BELL_RING"));
			views.setViewVisibility(R.id.widgetImage, View.VISIBLE);
			views.setViewVisibility(R.id.widgetImage2, View.GONE);
			// The flashlight button is hidden, unlike in Widget1Provider.
			views.setViewVisibility(R.id.widgetButtonFlashlight, View.GONE);
		}

		return views;
	}

	public static void pushViews(Context context, AppWidgetManager appWidgetManager, RemoteViews views, int appWidgetId, boolean priority)
	{
		if (views != null)
		{
			// Nothing is added beyond what createRemoteViews set.
			updateWidget(appWidgetManager, views, appWidgetId, false);
		}
	}

	public static void updateAllWidgets(Context context)
	{
		if (context != null)
		{
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIds = getWidgetIds(context, widgetManager, Widget2Provider.class);
			if (widgetIds != null)
			{
				for (int widgetId : widgetIds)
				{
					pushViews(context, widgetManager, createRemoteViews(context, widgetId), widgetId, true);
				}
				// Cleared once any id list is found, even an empty one; with a null list the flag
				// stays true.
				updatePending = false;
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
