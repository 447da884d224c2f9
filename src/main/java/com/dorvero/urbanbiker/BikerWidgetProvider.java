/*
 * Redraws the app's home-screen widgets on demand rather than from the system's onUpdate callback,
 * which is empty here. scheduleRefresh starts a one-shot task that, after a short delay, calls
 * updateAllWidgets with the application context. updateAllWidgets compares the stored background
 * pattern with the last value kept in a static WidgetState, checks each widget provider's pending
 * flag, and redraws the main, small and stats widgets in that order as needed. buildRemoteViews
 * creates the shared layout with its background image, and applyUpdate pushes a RemoteViews to the
 * AppWidgetManager as a full or partial update.
 */
package com.dorvero.urbanbiker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.prefs.Prefs;

public class BikerWidgetProvider extends AppWidgetProvider
{
	// Widget state
	private static class WidgetState
	{
		// Default background
		int state = 0;
	};
	
	/**
	 * Shared by every provider instance; holds the background pattern seen by the last
	 * hasStateChanged call, starting at 0.
	 */
	private static final WidgetState widgetState = new WidgetState();
	
	
	
	// Delays
	private static final int REFRESH_DELAY_IN_MILLIS = 30;
	
	// Schedule widget refresh when needed
	private static final ThreadUtils.OneShotTask refreshTask = new ThreadUtils.OneShotTask(REFRESH_DELAY_IN_MILLIS)
	{
		@Override
		public void run() 
		{
			// Exceptions are logged here so a failed redraw does not escape the task.
			try
			{				
				updateAllWidgets(App.getAppContext());
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	};	
	
	
	
	public BikerWidgetProvider()
	{	
	}


	// Widget update
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
	}


	
	/**
	 * The widget id is both an extra and the request code, so each widget and action pair gets its
	 * own PendingIntent, and a repeat call with FLAG_UPDATE_CURRENT replaces the extras of the
	 * existing one.
	 */
	public static PendingIntent createServicePendingIntent(final Context context, final int widget_id, final String action)
	{
		Intent intent = new Intent(context, WidgetService.class);
	    intent.setAction(action);
	    intent.putExtra("com.dorvero.urbanbiker.widgetId", widget_id);
	    
	    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
	    
	    // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
	    // only on those versions.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
	    {
	    	flags |= PendingIntent.FLAG_MUTABLE;
	    }

	    return PendingIntent.getService(context, widget_id, intent, flags);
	}
	

	/**
	 * Returns null when context or manager is null, otherwise the ids bound to cls, so callers
	 * must handle null.
	 */
	public static int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager, Class<?> cls)
	{
		int[] ret = null;
		
		if (context != null && appWidgetManager != null)
		{
			ComponentName componentName = new ComponentName(context.getApplicationContext(), cls);
			ret = appWidgetManager.getAppWidgetIds(componentName);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Returns null for a null context; Prefs is initialized with the context before the pattern is
	 * read from it.
	 */
	static RemoteViews buildRemoteViews(Context context)
	{
		RemoteViews ret = null;
		
		if (context != null)
		{
			// Set the background
			ret = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			
			Prefs.initialize(context);
			
			applyBackground(ret, Prefs.getBackgroundPattern());
		}
		
		return ret;
	}
	

	
	/**
	 * Reading also stores the new pattern, so the change is consumed: with stored 0 and pattern 2
	 * the first call returns true and a second call returns false.
	 */
	public static boolean hasStateChanged()
	{
		boolean ret = false;
		
		final int stateNew = Prefs.getBackgroundPattern();
		final int stateOld = widgetState.state;
		
		// Set new state
		ret = (stateNew != stateOld);
		widgetState.state = stateNew;

		
		return ret;
	}	
	
	
	
	// Schedule widget update
	public static void scheduleRefresh()
	{
		refreshTask.execute();
	}
	
	
	
	// Update widget right now
	public static void updateAllWidgets(Context context)
	{
		try
		{
			// Called only once per pass because the call itself clears the change.
			final boolean isStateChanged = hasStateChanged();
			
			// A background change or a pending main widget redraws main and small; a pending small
			// widget redraws only small; both fall through to the stats widget. Otherwise the
			// stats widget is redrawn only if its settings changed, and nothing is drawn when they
			// have not.
			if (isStateChanged || Widget1Provider.isUpdatePending())
			{
				// Main widget
				Widget1Provider.updateAllWidgets(context);
				
				// Small widget
				Widget2Provider.updateAllWidgets(context);				
			}
			else if (Widget2Provider.isUpdatePending())
			{
				// Small widget
				Widget2Provider.updateAllWidgets(context);	
			}
			else if (!Widget3Provider.hasSettingsChanged(context))
			{
				return;
			}
			
			// Stats widget
			Widget3Provider.updateAllWidgets(context);		
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}	
	
	
	// Widget background
	private static void applyBackground(RemoteViews remoteView, int background)
	{	
		if (remoteView != null)
		{
			try
			{
				// Any failure to resolve or set the drawable is ignored, leaving the image the
				// layout already holds.
				int topDrawable = Prefs.getBackgroundPatternDrawable(background);
				
				remoteView.setImageViewResource(R.id.widgetBackgroundImage, topDrawable);
			}
			catch (Exception e) 
			{
			}
		}
	}

	

	public static void updateWidget(AppWidgetManager manager, RemoteViews remoteView, int widgetId, boolean isPartialUpdate)
	{
		applyUpdate(manager, remoteView, widgetId, isPartialUpdate);
	}
	
	
	/**
	 * Integer.MIN_VALUE marks a widget id that must not be drawn. A partial update merges into the
	 * views already shown, a full update replaces them, and a null manager makes either a no-op.
	 */
	public static void applyUpdate(AppWidgetManager manager, RemoteViews remoteView, int widgetId, boolean isPartialUpdate)
	{
		// Update widget if allowed
		if (widgetId != Integer.MIN_VALUE)
		{
			if (isPartialUpdate)
			{
				if (manager != null)
				{
					manager.partiallyUpdateAppWidget(widgetId, remoteView);
				}
			}
			else
			{
				if (manager != null)
				{
					manager.updateAppWidget(widgetId, remoteView);
				}
			}
		}
	}
}
