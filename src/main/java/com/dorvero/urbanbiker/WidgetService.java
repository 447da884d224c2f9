/*
 * Handles taps from the widget buttons on an IntentService worker thread. Each intent initializes
 * Prefs and TrackingManager, dispatches on its action string, then resets Prefs and refreshes
 * every widget. Launch, GPS, roaring and auto-bell either act directly or forward a command to
 * ServiceMain. Bell taps start a RefreshTask that plays the bell and flashes the widget image over
 * two passes, and flashlight taps wait for the torch state to change before the refresh.
 */
package com.dorvero.urbanbiker;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.TreeSet;

import app.collect.ThreadUtils;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.tracking.FlashController;
import app.tracking.TrackingManager;
import lib.sublimis.utils.MyUtils;

public class WidgetService extends IntentService
{
	//
	// Fields
	//
	private static final TreeSet<Integer> pendingBellIds = new TreeSet<Integer>();

	private static SoundManager statsService = null;

	private static FlashController flashlightController = null;

	/**
	 * Holds the last bell type pushed in full by any RefreshTask of this service; -1 forces a full
	 * push on the first update unless getBellType returns -1.
	 */
	private int lastValue = -1;
	
	//
	// Constructor
	//
	public WidgetService()
	{
		// Used to name the worker thread, important only for debugging.
		super(WidgetService.class.getName());
	}

	//
	// Static functions
	//
	public static void updateWidgetViews(Context context, AppWidgetManager manager, RemoteViews views, int widgetId)
	{
		//
		// Build complete views
		//
		Widget1Provider.pushViews(context, manager, views, widgetId, true);
	}

	//
	// Overridden functions
	//
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			try
			{
				Prefs.initialize(this);
				TrackingManager.getOrCreate(this);

				// Integer.MIN_VALUE marks a missing id, and only the bell action checks it.
				int widgetId = intent.getIntExtra("com.dorvero.urbanbiker.widgetId", Integer.MIN_VALUE);
				
				if ("com.dorvero.urbanbiker.WidgetService.ACTION_APP_LAUNCH".equals(intent.getAction()))
				{
					PendingIntent launcher = ServiceMain.buildPendingIntent(WidgetService.this);
					if (launcher != null)
					{
						launcher.send();
					}
				}
				else if ("com.dorvero.urbanbiker.WidgetService.ACTION_GPS".equals(intent.getAction()))
				{
					// While ServiceMain is stopped the location mode is updated here directly;
					// otherwise the change is sent to ServiceMain as command 11.
					if (!ServiceMain.isRunning())
					{
						TrackingManager.updateLocationMode();
					}
					else
					{
						Intent newIntent = new Intent(WidgetService.this.getApplicationContext(), ServiceMain.class);
						newIntent.setAction("com.dorvero.urbanbiker.ServiceMain.ACTION");
						newIntent.putExtra("com.dorvero.urbanbiker.COMMAND", 11);
						startService(newIntent);
					}
				}
				else if ("com.dorvero.urbanbiker.WidgetService.ACTION_ROARING".equals(intent.getAction()))
				{
					// Roaring (command 15) and auto-bell (command 16) do nothing while ServiceMain
					// is stopped, matching Widget3Provider, which hides those buttons then.
					if (ServiceMain.isRunning())
					{
						Intent newIntent = new Intent(WidgetService.this.getApplicationContext(), ServiceMain.class);
						newIntent.setAction("com.dorvero.urbanbiker.ServiceMain.ACTION");
						newIntent.putExtra("com.dorvero.urbanbiker.COMMAND", 15);
						startService(newIntent);
					}
				}
				else if ("com.dorvero.urbanbiker.WidgetService.ACTION_AUTO_RING".equals(intent.getAction()))
				{
					if (ServiceMain.isRunning())
					{
						Intent newIntent = new Intent(WidgetService.this.getApplicationContext(), ServiceMain.class);
						newIntent.setAction("com.dorvero.urbanbiker.ServiceMain.ACTION");
						newIntent.putExtra("com.dorvero.urbanbiker.COMMAND", 16);
						startService(newIntent);
					}
				}
				else if ("com.dorvero.urbanbiker.WidgetService.ACTION_BELL_RING".equals(intent.getAction()))
				{
					if (widgetId != Integer.MIN_VALUE)
					{
						statsService = SoundManager.getInstance(WidgetService.this);

						synchronized(pendingBellIds)
						{
							// pendingBellIds holds the widgets with a bell animation in progress
							// and is locked on itself. add returns false for an id already
							// pending, so a repeat tap is dropped until the RefreshTask removes
							// the id.
							if (pendingBellIds.add(widgetId))
							{
								// The task starts its first pass from its own constructor, and no
								// reference to it is kept here.
								new RefreshTask(this, widgetId);
							}
						}
					}
				}
				else if ("com.dorvero.urbanbiker.WidgetService.ACTION_FLASHLIGHT_TOGGLE".equals(intent.getAction()))
				{
					flashlightController = FlashController.getInstance();
					if (flashlightController != null)
					{
						long toggleStart = MyUtils.currentMillis();
						int oldState = flashlightController.getState();
						
						if (flashlightController.toggle())
						{
							// Max 3 seconds
							while (oldState == flashlightController.getState() && (MyUtils.currentMillis() - toggleStart) < 3000)
							{
								// Polls every 25 ms until the state differs or 3000 ms pass, so
								// the widget refresh below sees the new torch state. If toggle()
								// returns false, no wait happens.
								ThreadUtils.sleepSafe(25);
							}
						}
					}
				}

				// Runs after every action, including unrecognized ones.
				Prefs.resetAll();
				BikerWidgetProvider.updateAllWidgets(WidgetService.this);
			}
			catch(Exception e) {}
		}
	}

	//
	// Classes
	//
	private class RefreshTask
	{
		private Context context = null;
		private volatile int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		private AppWidgetManager manager = null;
		private RemoteViews views = null;
		private final long startTime = MyUtils.currentMillis();
		private long lastUpdate = 0;

		private final Runnable refreshTask = new Runnable()
		{
			@Override
			public void run()
			{
				// The body runs through TrackingManager.postDefault, not on the IntentService
				// thread that created the task.
				TrackingManager.postDefault(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// A lastUpdate of 0 marks the first pass, which plays the bell and
							// shows widgetImage2. The second pass, 150 ms later, restores
							// widgetImage, removes the id and stops. For example, a tap at time t
							// gives the bell and swapped image at t, and the original image
							// returns at about t+150 ms.
							if (lastUpdate <= 0 && statsService != null)
							{
								statsService.playBell(Prefs.getBellType());
							}

							if (context != null) views = BikerWidgetProvider.buildRemoteViews(context);

							if (views != null)
							{
								if (lastUpdate <= 0)
								{
									views.setViewVisibility(R.id.widgetImage, View.INVISIBLE);
									views.setViewVisibility(R.id.widgetImage2, View.VISIBLE);
								}
								else
								{
									views.setViewVisibility(R.id.widgetImage, View.VISIBLE);
									views.setViewVisibility(R.id.widgetImage2, View.GONE);
								}
							}

							runUpdate(context, widgetId);
							
							if (lastUpdate > 0)
							{
								synchronized(pendingBellIds)
								{
									pendingBellIds.remove(widgetId);
								}

								return;
							}

							lastUpdate = MyUtils.currentMillis();

							TrackingManager.postDelayedUrban(refreshTask, 150L);
						}
						catch(Exception e) {}
					}
				});
			}
		};

		public RefreshTask(Context context, int widgetId)
		{
			this.context = context;
			this.widgetId = widgetId;

			if (this.context != null)
			{
				this.manager = AppWidgetManager.getInstance(this.context);
			}

			if (this.context != null)
			{
				this.views = BikerWidgetProvider.buildRemoteViews(this.context);
			}

			refreshTask.run();
		}

		private boolean runUpdate(Context context, int widgetId)
		{
			try
			{
				if (manager != null && views != null)
				{
					int v = Prefs.getBellType();

					if (v != lastValue)
					{
						// Update everything
						lastValue = v;
						// A changed bell type needs the full Widget1Provider build; otherwise only
						// these views are applied.
						updateWidgetViews(this.context, manager, views, widgetId);
					}
					else
					{
						// Simple minimal update
						BikerWidgetProvider.applyUpdate(manager, views, widgetId, true);
					}
					
					return true;
				}

			}
			catch(Exception e) {}

			return false;
		}
	}
}
