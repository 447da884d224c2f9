/*
 * Hosts the ride screen. It shows a loading layout first, and on the first resume it runs a
 * deferred chain that gets the tracking session, binds the service and, unless it forwards to
 * another activity, inflates the drawer layout with gauges, button bar, status bar, map and
 * navigation sheet. The lifecycle callbacks set the flags resumed, active, paused, stopped and
 * destroyed, and those flags gate the shared start, resume, stop and foreground runnables, so they
 * act only once the views exist. Mirroring mode switches map following, panel layout and colours,
 * and a separate screen preference flips the whole layout by scale -1. Fade and slide callbacks
 * blend two preference colours across the bars, drawers and GPS buttons under a shared lock, while
 * static helpers apply brightness, orientation and full-screen flags to any activity.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.ButtonBarLayout;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ControlPanel;
import com.dorvero.urbanbiker.ui.DelayedTaskRunner;
import com.dorvero.urbanbiker.ui.DelayedUpdateActivity;
import com.dorvero.urbanbiker.ui.DrawerHost;
import com.dorvero.urbanbiker.ui.GpsButtonLayout;
import com.dorvero.urbanbiker.ui.MapPanel;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import com.dorvero.urbanbiker.ui.NavigationPanel;
import com.dorvero.urbanbiker.ui.RideScreen;
import com.dorvero.urbanbiker.ui.StatusBarView;

import app.collect.ThreadUtils;
import app.color.ColorInterpolator;

import maps.MapLayerState;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.layout.ColorDividerView;
import app.layout.GpsAwareActivity;
import app.layout.Identifiable;
import app.layout.LayoutManager;
import app.layout.ScreenMode;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

import app.log.DebugLog;

import app.map.LocationPair;
import app.map.MapController;
import app.map.NavigationHandler;
import app.map.PlaceSearchHelper;

import org.json.JSONObject;

import app.prefs.AppSettings;
import app.prefs.Prefs;

import app.tracking.DisplayController;
import app.tracking.LocaleUtils;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.StatusNotifier;
import app.tracking.TrackingManager;
import app.tracking.LicenseManager;

import transition.TransitionHelper;

import app.util.AppUtils;
import app.util.AsyncTasks;
import app.util.UiUtils;

import app.ui.BitmapUtils;
import app.ui.FadeListener;
import app.ui.ViewUtils;
import app.ui.WindowBackgroundHelper;

/**
 * The interfaces let the owned views and controllers call back into this activity. The presenter
 * and lifecycle fields used throughout are not declared here, so they come from the superclass.
 */
public class ActivityMain extends DelayedUpdateActivity implements MapPanel, RideScreen, Refreshable, RefreshNowable, GpsAwareActivity, DrawerHost
{
	/**
	 * Layout management.
	 */
	private volatile ServiceConnection serviceConnection = null;
	/**
	 * Exists only while the loading layout is shown. The deferred start sets it to 2 when it
	 * begins and to 3 after the service is bound, before the real content replaces the loading
	 * layout.
	 */
	private ProgressBar loadProgressBar = null;
	/**
	 * Root of the inflated content. Transitions attach to it, moveTo translates it,
	 * resetTranslation zeroes it, and applyMirroring flips it through its scale.
	 */
	private View topLayout = null;
	/**
	 * Receives the window insets. Its listener, set in setupContent, reapplies map padding and
	 * refreshes the navigation sheet on every dispatch, and it also serves as the reference frame
	 * in isInside.
	 */
	private View mainLayout = null;

	/**
	 * Set to INVISIBLE while mirroring and to VISIBLE otherwise. It is also passed to the button
	 * bar theme so the bar can colour it.
	 */
	private volatile ColorDividerView statusbarDivider = null;

	/**
	 * Guards the one-time status bar setup.
	 */
	private final Object statusBarInitLock = new Object();

	/**
	 * Views & controllers.
	 */
	volatile ButtonBarLayout buttonBar = null;
	/**
	 * Looked up from the inflated layout in setupContent and bound to this activity there, so it
	 * stays null until the first content inflation.
	 */
	volatile StatusBarView statusBarView = null;

	/**
	 * Returned by getRouteState. onActivityResult consults it first and passes the directions
	 * request it builds on to the map controller.
	 */
	private final PlaceSearchHelper placeSearchHelper = new PlaceSearchHelper(this);
	/**
	 * Bound to its view in the 50 ms delayed block of setupContent. While it reports its panel
	 * shown, camera changes made by gestures do not overwrite the saved bearing, zoom and tilt.
	 */
	final NavigationPanel navigationSheet = new NavigationPanel(this);

	/**
	 * Attached to topLayout during setup and in onStart, detached in onStop and released in
	 * onDestroy. setDragEnabled switches it on and off.
	 */
	private final TransitionHelper transitionHelper = new TransitionHelper(App.getAppContext());

	/**
	 * Lifecycle controllers.
	 */
	private volatile boolean resumed = false;
	/**
	 * Becomes true only after the deferred start has inflated the content, and turns false in
	 * onDestroy. onStart, onResume, onPause, onStop and onConfigurationChanged check it before
	 * touching views that exist only after that point.
	 */
	private volatile boolean active = false;
	/**
	 * Set at the start of onDestroy. The steps of the deferred start read it so that work still
	 * queued after destruction returns early.
	 */
	private volatile boolean destroyed = false;
	/**
	 * Set in onStop and cleared in onStart. The deferred start reads it to decide whether to stand
	 * in for the onStart work that was skipped while active was false.
	 */
	private volatile boolean stopped = false;
	/**
	 * Set in onPause and cleared in onResume. The deferred start reads it, in the same way as
	 * stopped, to decide whether to run the resume work.
	 */
	private volatile boolean paused = false;
	/**
	 * One-shot start task built in onCreate. The first onResume takes it and clears it, and
	 * onDestroy nulls it so a later resume cannot start it.
	 */
	private volatile Runnable pendingRunnable = null;

	/**
	 * Runs from onStart once active is true, or once from the deferred start when no onStop has
	 * happened in the meantime. Any exception is logged and skips the remaining steps.
	 */
	private final Runnable startRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs the foreground work first, so the refresh runner is re-enabled (when
				// active) before the delayed restart below.
				ThreadUtils.runSafe(foregroundRunnable);

				// Passes the current mirroring state as the map controller's start argument.
				startMap(isMirroring());

				refreshRunner.restartDelayed();

				/* One-time status bar setup. */
				initStatusBarOnce();

				// Runs after the map and the refresh runner have started, so any pending licences
				// are applied to a running screen.
				LicenseManager.applyPendingLicenses(ActivityMain.this);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	};

	/**
	 * Runs from onResume when active, or once from the deferred start when neither onStop nor
	 * onPause has happened. A failing step logs and skips the rest.
	 */
	private final Runnable resumeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				refreshRunner.restartDelayed();

				resumeMap();

				// Handles the current intent on every resume. onNewIntent replaces it through
				// setIntent, so a new intent is seen on the next resume.
				processIntent(getIntent());

				ThreadUtils.runSafe(foregroundRunnable);

				// Records a user-activity timestamp on each resume, the same as a touch would.
				onUserInteraction();

				TrackingManager.refreshOnResume(ActivityMain.this);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	};

	/**
	 * Built with two callbacks and a flag whose meanings live in MapController. The first callback
	 * configures the controller: auto mode when the background theme is 4, padding for the current
	 * map mode, centring, map and camera listeners, auto-follow, gestures, quick zoom and
	 * my-location. Any exception there is logged and stops the remaining setup.
	 */
	private final MapController mapController = new MapController(ActivityMain.this, new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Auto mode follows the background theme. onFadeEnd repeats this check so that a
				// theme change made later reaches the map.
				mapController.setAutoMode(Prefs.getBackgroundTheme() == 4);
				applyMapPadding(AppPrefs.getMapUiMode());
				mapController.centerOnUser(0);

				setupMapListeners();
				setupCameraListeners();

				/* Set up listeners etc. */
				mapController.addTickListener(null);

				MapController.setAutoFollow(mapController, true);
				mapController.setMapGestures(true);
				mapController.setQuickZoom(true);
				mapController.enableMyLocation();
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	},
			new Runnable()
			{
				@Override
				public void run()
				{
					// The window background is cleared only when the controller reports the map
					// ready, so the background stays until the map can draw.
					if (mapController.isMapReady())
					{
						clearBackgroundState();
					}
				}
			},
			true);
	/**
	 * Cleared together with the map controller's track cache in clearMapCache.
	 */
	private final LocationPair cacheHelper = new LocationPair();

	private Dialog permissionDialog = null;
	private int dialogState = 0;

	/**
	 * Created in onCreate. processIntent and the follow controller post delayed work to it, and
	 * both skip posting while it is still null.
	 */
	private volatile Handler handler = null;
	/**
	 * Holds the session returned by getOrCreate in the first deferred step and is cleared in
	 * onDestroy. initStatusBarOnce uses a local variable of the same name that refers to
	 * TrackingManager.state instead.
	 */
	private volatile TrackingManager sessionState = null;
	/**
	 * Its refresh method is driven by refreshRunner, with false from the first callback and true
	 * from the second. setupContent marks it idle after each content inflation.
	 */
	private final MainActivityUpdater activityUpdater = new MainActivityUpdater(this);

	/**
	 * Holds two refresh callbacks that differ only in the flag passed to the updater, and each
	 * logs its own failures. Its enabled state also answers allowsDrag and gates moveTo.
	 */
	private final DelayedTaskRunner refreshRunner = new DelayedTaskRunner(
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						activityUpdater.refresh(false);
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			},
			new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						activityUpdater.refresh(true);
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			});

	private Animation showAnimation = null;
	private Animation hideAnimation = null;

	/**
	 * Reloaded from preferences on each refresh and then applied through setKeepScreenOn.
	 */
	boolean keepScreenOn = true;
	/**
	 * Reloaded from preferences on each refresh.
	 */
	boolean allowInactiveOff = true;

	/**
	 * Cancels before clearing the refresh runner. Location updates are stopped on the UI thread
	 * because this may run elsewhere through ThreadUtils.
	 */
	private final Runnable stopRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reverses the setPaused(true) done by onStart and foregroundRunnable.
			TrackingManager.setPaused(false);
			refreshRunner.cancelPending();
			refreshRunner.disable();

			TrackingManager.postToUi(new Runnable()
			{
				@Override
				public void run()
				{
					/* Stop location updates when leaving the app. */
					mapController.stopLocationUpdates();
				}
			});
		}
	};

	/**
	 * Does nothing until active is true. It reverses each step of stopRunnable: the tracking pause
	 * flag, enabling the refresh runner, a secondary refresh, and location updates on the UI
	 * thread.
	 */
	private final Runnable foregroundRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (active)
			{
				TrackingManager.setPaused(true);
				refreshRunner.enable();
				refreshRunner.runSecondary();

				TrackingManager.postToUi(new Runnable()
				{
					@Override
					public void run()
					{
						// The mirroring state is read when the posted task runs, not when it is
						// posted.
						if (isMirroring())
						{
							/* Resume location updates only while mirroring. */
							mapController.resumeLocationUpdates();
						}
					}
				});
			}
		}
	};

	/**
	 * Back key configuration.
	 */
	private volatile long lastBackPressTime = 0;

	/**
	 * Holds the last value passed to setKeepScreenOn.
	 */
	volatile boolean screenKeptOn = true;

	/**
	 * Mirroring state.
	 */
	private volatile boolean mirrored = false;
	/**
	 * Read from preferences only when the mirror flip is turned on. It is kept so that turning the
	 * flip off undoes the same axis even if the preference has changed in between.
	 */
	private volatile int mirrorAxis = 1;

	/**
	 * Shares the drawer layout with controlPanel. closeOverlays and isAnyDrawerOpen cover both
	 * drawers.
	 */
	private final NavigationDrawer navigationDrawer = new NavigationDrawer(this);

	final ControlPanel controlPanel = new ControlPanel(this);

	private final WindowBackgroundHelper backgroundHelper = new WindowBackgroundHelper(this);

	/**
	 * The my-location button routes its clicks to this controller's toggleFollow.
	 */
	public final MapFollowController followController = new MapFollowController();


	/********************************
	 * Main class implementation.
	 ***********************************************/

	public ActivityMain()
	{
		super(ScreenMode.Main);

		// stopRunnable and foregroundRunnable run from this class's own onStop, onStart and
		// onResume. The lifecycle helper has no stop or start task: its enable and disable hooks
		// follow the pocket-mode screen, which is "off" whenever pocket and wave modes are off.
	}

	/**
	 * The back key calls this instead of leaving the screen whenever either drawer is open.
	 */
	private void closeOverlays()
	{
		navigationDrawer.closeDrawer();
		controlPanel.closeDrawer();
	}

	/**
	 * Runs from the delayed block of setupContent, so it repeats on every content rebuild. Both
	 * panels receive the drawer layout before either one is initialised or bound.
	 */
	private void setupDrawerPanels()
	{
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

		navigationDrawer.attachDrawer(drawerLayout);
		controlPanel.setDrawerLayout(drawerLayout);

		navigationDrawer.initDrawer();
		controlPanel.bindAll();

		initDrawerListeners();
	}

	private void setMapPadded(boolean padded)
	{
		mapController.setPaddingMode(padded);
	}

	private void initDrawerListeners()
	{
		showDrawerState();
	}

	private void showDrawerState()
	{
		// The notifier may call back from any thread, so the value is handed to the UI thread
		// before it reaches the control panel. The parameter named slideOffset is passed on as the
		// flashlight mode.
		StatusNotifier.setListener(
				new StatusNotifier.Listener()
				{
					@Override
					public void onChanged(final int slideOffset)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								setFlashlightMode(slideOffset);
							}
						});
					}
				});
	}


	private void setFlashlightMode(int flashlightMode)
	{
		if (controlPanel != null)
		{
			controlPanel.setFlashlightEnabled(flashlightMode);
		}
	}

	/**
	 * Bars are only ever shrunk, never grown. Portrait limits heights, landscape limits widths.
	 * Example: a 1000 px dimension caps the status bar at 80 and the button bar at 150. Nothing
	 * happens while mainLayout has zero size.
	 */
	private void applyStatusBarInsets()
	{
		// The posted task reads the orientation and the sizes when it runs, after any pending
		// layout pass. The status bar is capped at 8 % and the button bar at 15 % of mainLayout's
		// height in portrait or its width in landscape.
		TrackingManager.postToUi(
				new Runnable()
				{
					@Override
					public void run()
					{
						if (isPortrait())
						{
							final int viewHeight = ViewUtils.getHeight(mainLayout);

							if (viewHeight > 0)
							{
								final int statusBarHeight = ViewUtils.getHeight(statusBarView);
								final int buttonBarHeight = ViewUtils.getHeight(buttonBar);

								final float statusBarRatio = 0.08f;
								final float buttonBarRatio = 0.15f;

								// Math.round of the ratio times the dimension. For example, 0.08 ×
								// 1234 = 98.72, so the status bar is capped at 99 px.
								final int desiredStatusBarHeight = Math.round(statusBarRatio * viewHeight);
								final int desiredButtonBarHeight = Math.round(buttonBarRatio * viewHeight);

								if (statusBarHeight > desiredStatusBarHeight)
								{
									ViewUtils.setHeight(statusBarView, desiredStatusBarHeight);
								}

								if (buttonBarHeight > desiredButtonBarHeight)
								{
									ViewUtils.setHeight(buttonBar, desiredButtonBarHeight);
								}
							}
						}
						else
						{
							final int viewWidth = ViewUtils.getWidth(mainLayout);

							if (viewWidth > 0)
							{
								final int statusBarWidth = ViewUtils.getWidth(statusBarView);
								final int buttonBarWidth = ViewUtils.getWidth(buttonBar);

								final float statusBarRatio = 0.08f;
								final float buttonBarRatio = 0.15f;

								final int desiredStatusBarWidth = Math.round(statusBarRatio * viewWidth);
								final int desiredButtonBarWidth = Math.round(buttonBarRatio * viewWidth);

								if (statusBarWidth > desiredStatusBarWidth)
								{
									ViewUtils.setWidth(statusBarView, desiredStatusBarWidth);
								}

								if (buttonBarWidth > desiredButtonBarWidth)
								{
									ViewUtils.setWidth(buttonBar, desiredButtonBarWidth);
								}
							}
						}
					}
				});
	}

	public static void applyDialogStyle(androidx.appcompat.app.AlertDialog.Builder builder)
	{
	}

	/**
	 * The toast is shown on the UI thread and any failure is ignored. The same string is also
	 * announced through TrackingManager with the value 5, whether or not the toast appeared.
	 */
	private void showToast(final int stringId, final boolean isShort)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// isShort selects LENGTH_SHORT, and both callers in this class pass true.
					Toast.makeText(getApplicationContext(), stringId, !isShort ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
				catch (Exception e)
				{
				}
			}
		});
		TrackingManager.announceResource(stringId, 5);
	}

	/**
	 * Called on every resume through resumeRunnable. Dialog actions are therefore cleared to ""
	 * before posting, so they show once. The action is cleared even when handler is null, in which
	 * case no dialog is posted. The ProxyAction extra is removed once read, so it runs once too.
	 */
	private void processIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if (MyUtils.isEqual("com.dorvero.intent.action.dialogWait", action))
			{
				intent.setAction("");

				if (null != handler)
				{
					// The dialogs are posted 100 ms later on the activity's handler instead of
					// being shown during the resume work.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							DialogWait.showWait(ActivityMain.this);
						}
					}, 100);
				}
			}
			else if (MyUtils.isEqual("com.dorvero.intent.action.dialogResume", action))
			{
				intent.setAction("");

				if (null != handler)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							DialogResumePrompt.show(ActivityMain.this, null);
						}
					}, 100);
				}
			}
			else if (DialogActivityAlert.isDialogAction(action))
			{
				intent.setAction("");

				if (null != handler)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							DialogActivityAlert.startDialog(ActivityMain.this, action);
						}
					}, 100);
				}
			}
			else
			{
				final String proxyAction = intent.getStringExtra("com.dorvero.urbanbiker.ProxyAction");
				intent.removeExtra("com.dorvero.urbanbiker.ProxyAction");

				// A proxy action with the app-action prefix but not one of the four values below
				// is still consumed and does nothing.
				if (MyUtils.startsWith(proxyAction, "com.dorvero.intent.AppAction"))
				{
					if (MyUtils.isEqual(proxyAction, "com.dorvero.intent.AppAction.Start"))
					{
						// Starts tracking with a location check, passing true.
						TrackingManager.startTrackingWithLocationCheck(this, true);
					}
					else if (MyUtils.isEqual(proxyAction, "com.dorvero.intent.AppAction.Stop"))
					{
						TrackingManager.stopTracking();
					}
					else if (MyUtils.isEqual(proxyAction, "com.dorvero.intent.AppAction.Pause"))
					{
						TrackingManager.pauseRecording();
					}
					else if (MyUtils.isEqual(proxyAction, "com.dorvero.intent.AppAction.Resume"))
					{
						TrackingManager.resumeRecording(this);
					}
				}
			}
		}
	}

	/**
	 * The flag lives in TrackingManager.state and not in this activity, so the setup runs once per
	 * state object rather than once per activity. The lock serialises the calls from startRunnable
	 * and onConfigurationChanged on this instance.
	 */
	private void initStatusBarOnce()
	{
		synchronized (statusBarInitLock)
		{
			final TrackingManager.DisplayState sessionState = TrackingManager.state;
			if (!sessionState.statusInitialized)
			{
				// Clears the speedo action of the current orientation's layout before the status
				// bar reset.
				refreshMeters(null);

				if (statusBarView != null)
				{
					statusBarView.resetStatusBar();
				}

				sessionState.statusInitialized = true;
			}
		}
	}

	private void exitApp()
	{
		NavigationDrawer.exitApp(ActivityMain.this);
	}

	/**
	 * Returns -1 when the window or its attributes are null or reading them throws. Otherwise it
	 * returns the window's screenBrightness, which Android also sets negative for the system
	 * default.
	 */
	public static double getWindowBrightness(Window window)
	{
		double brightness = -1;

		if (null != window)
		{
			try
			{
				WindowManager.LayoutParams lp = window.getAttributes();
				if (null != lp)
				{
					brightness = lp.screenBrightness;
				}
			}
			catch (Exception e)
			{
			}
		}

		return brightness;
	}

	private void showLoadingScreen()
	{
		// Shown from onCreate until the deferred start inflates the real content.
		setContentView(R.layout.activity_main_loading);

		loadProgressBar = findViewById(R.id.loadProgress);

		if (null != loadProgressBar)
		{
			loadProgressBar.setProgress(2);
		}

		// On API 30 and later, the loading root is padded by the system-bar insets so its content
		// stays clear of the bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			final View view = findViewById(R.id.topLayout);
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
				{
					// Default handling runs first, then the padding is applied, and the insets are
					// returned unconsumed so child views still see them.
					v.onApplyWindowInsets(insets);

					final Insets i = insets.getInsets(WindowInsets.Type.systemBars());

					v.setPadding(i.left, i.top, i.right, i.bottom);

					return insets;
				}
			});
			view.requestApplyInsets();
		}
	}

	/**
	 * Polls every 200 ms until mainLayout is laid out, then requests an inset dispatch and a
	 * layout. Unlike relayoutWhenReady it has no attempt limit.
	 */
	private void requestInsetsWhenReady()
	{
		ViewUtils.post(mainLayout, new Runnable()
		{
			@Override
			public void run()
			{
				if (mainLayout.isLaidOut())
				{
					mainLayout.requestApplyInsets();
					mainLayout.requestLayout();
				}
				else
				{
					ViewUtils.postDelayed(mainLayout, this, 200);
				}
			}
		});
	}

	/**
	 * Passes false for the background flag on the first inflation. onConfigurationChanged calls
	 * setupContent directly with true.
	 */
	private void setupContentWithBundle(Bundle savedInstanceState, View v)
	{
		setupContent(savedInstanceState, v, false);
	}

	private void clearBackgroundState()
	{
		backgroundHelper.clearBackground();
	}

	private void setupContent(Bundle savedInstanceState, View v, boolean clearBackgroundState)
	{
		// The new views carry no flip, so the flag is reset and applyMirroring can reapply the
		// flip to them.
		mirrored = false;

		// The full-screen layout flags are set before the content view, so the content is laid out
		// behind the system bars.
		setLayoutFullscreen(this);

		if (v != null)
		{
			setContentView(v);
		}
		else
		{
			setContentView(R.layout.nav_drawer_layout_main);
		}

		backgroundHelper.resetBackground();

		topLayout = findViewById(R.id.topLayout);
		mainLayout = findViewById(R.id.mainLayout);

		// Both roots are required. If either is missing, the activity finishes without setting up
		// anything else.
		if (MyUtils.notNull(topLayout, mainLayout))
		{
			try
			{
				transitionHelper.reset();
				transitionHelper.attach(topLayout);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
		else
		{
			finish();
			return;
		}

		// Every inset dispatch reapplies map padding for the stored map mode and refreshes the
		// sheet. The insets are passed on unconsumed.
		mainLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
		{
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
			{
				v.onApplyWindowInsets(insets);

				applyMapPadding(AppPrefs.getMapUiMode());

				refreshNavigationSheet();

				return insets;
			}
		});

		mainLayout.requestApplyInsets();

		/* Setup everything else */
		statusBarView = findViewById(R.id.statusBarView);
		if (statusBarView != null)
		{
			statusBarView.setActivity(this);
		}

		buttonBar = findViewById(R.id.buttonBar);

		applyElementsLayout(getOrientation(), null);

		statusbarDivider = findViewById(R.id.statusbarDivider);

		// The map view is set up only while maps are enabled in settings, so the map controller
		// has no view when they are disabled.
		if (!isMapHidden())
		{
			mapController.setupMap((MapView) findViewById(R.id.mapView), savedInstanceState, clearBackgroundState);
			mapController.setMapLayout(findViewById(R.id.mapLayout));
		}

		activityUpdater.markIdle();

		// Runs 50 ms after inflation. It binds the sheet (topLayout is cast to MotionLayout, so
		// the layout root must be one), goes full screen while navigating, then applies the panel
		// mode, bar caps, drawers, theme and a full refresh. The theme step acts only if resumed
		// is already true.
		mainLayout.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				/**
				 * Bottom sheets.
				 */
				navigationSheet.bind(findViewById(R.id.navigationSheet), (androidx.constraintlayout.motion.widget.MotionLayout) topLayout);

				refreshNavigationSheet();

				if (TrackingManager.isNavigating())
				{
					setFullscreen(true);
				}

				applyCurrentPanelMode();

				applyStatusBarInsets();

				setupDrawerPanels();

				applyThemeState(true);

				refresh();

				/**
				 * Request re-layout.
				 */
				mainLayout.invalidate();

				requestInsetsWhenReady();
			}
		}, 50);
	}

	/**
	 * Reloads preferences, applies the theme, brightness and the music volume stream. Any
	 * exception is logged and skips the remaining steps.
	 */
	public static void configureSystemBars(Activity activity)
	{
		if (null != activity)
		{
			try
			{
				Prefs.reload(activity);
				ActivitySettings.applyTheme(activity);

				/* Set brightness */
				applyBrightness(activity);

				/* Set volume control stream */
				activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	private void applyElementsLayout(int orientation, ConstraintLayout elementsLayout)
	{
		// A null argument means the layout is looked up here. If it is still absent, nothing
		// happens.
		if (null == elementsLayout)
		{
			elementsLayout = findViewById(R.id.elementsLayout);
		}

		// Attaches the presenter with the active profile, shows the current orientation's layout
		// (index 0, animated flag true) and then schedules a relayout check.
		if (null != elementsLayout)
		{
			/* Apply margins to the layout */
			presenter.attach(this, elementsLayout, AppPrefs.getActiveProfileId());

			/* Update gauges for new sizes */
			final String id = LayoutManager.orientationSuffix(orientation);
			presenter.displayLayoutAnimated(id, 0, true);
			reloadLayout();
		}
	}

	/**
	 * Stores the mode as the current orientation's preset and updates the divider's visibility.
	 */
	private void applyPanelMode(int mode)
	{
		saveLayoutPreset(mode);
		updateDividerVisibility();
	}

	private boolean isAnyDrawerOpen()
	{
		return navigationDrawer.isDrawerOpen() || controlPanel.isDrawerOpen();
	}

	private void updateDividerVisibility()
	{
		if (isMirroring())
		{
			ViewUtils.setVisibility(statusbarDivider, View.INVISIBLE);
		}
		else
		{
			ViewUtils.setVisibility(statusbarDivider, View.VISIBLE);
		}
	}

	public static boolean isMapRotating()
	{
		// True when both the follow-me and rotate preferences are 1, or while navigating with the
		// navigation map view enabled. For example, follow 1 and rotate 0 while navigating with
		// that option gives true. The non-short-circuit | evaluates both sides.
		return ((AppPrefs.getMapFollowMe() == 1) && (AppPrefs.getMapFollowRotate() == 1))
				| (TrackingManager.isNavigating() && Prefs.getIsNavigationMapView());
	}

	public static void setActivityBrightness(Activity activity, final float brightness)
	{
		applyActivityBrightness(activity, brightness, true);
	}

	/**
	 * Always posts to the activity's UI thread. Passing false for clamp lets -1 through, which
	 * restores the system brightness.
	 */
	public static void applyActivityBrightness(final Activity activity, final float brightness, final boolean clamp)
	{
		if (null != activity)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					applyWindowBrightness(activity.getWindow(), brightness, clamp);
				}
			});
		}
	}

	public static void setWindowBrightness(Window window, final float brightness)
	{
		applyWindowBrightness(window, brightness, true);
	}

	/**
	 * With clamp set, the value is bounded to the range 0.01 to 1.0, so a requested 0 never fully
	 * blanks the screen. Failures are ignored.
	 */
	public static void applyWindowBrightness(Window window, float brightness, final boolean clamp)
	{
		if (clamp)
		{
			brightness = MyUtils.clamp(0.01f, brightness, 1.0f);
		}

		if(null != window)
		{
			try
			{
				WindowManager.LayoutParams lp = window.getAttributes();
				if(null != lp)
				{
					lp.screenBrightness = brightness;
					window.setAttributes(lp);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private void updateQuickZoom(int mode)
	{
		mapController.updateQuickZoom();
	}

	private void onDialogHidden()
	{
	}

	private void updateMapState()
	{
		mapController.refreshTracking();
	}

	public static void openSettingsAction(Activity activity, String action)
	{
		UiUtils.startActivityWithAction(activity, ActivitySettings.class, action);
	}

	public static void openSettingsPowerParams(Context context)
	{
		UiUtils.startActivityWithAction(context, ActivitySettings.class, "com.dorvero.intent.action.settingsPowerParams");
	}

	public static void openSettingsUnits(Activity activity)
	{
		UiUtils.startActivityWithAction(activity, ActivitySettings.class, "com.dorvero.intent.action.settingsUnits");
	}

	/**
	 * Also true when the stored map-shown preference is 1. Content setup and configuration changes
	 * call enableNavigation when this holds.
	 */
	private boolean isNavigationActive()
	{
		return isMirroring() || (AppPrefs.getMapShown() == 1);
	}

	/**
	 * Check if we have a pending "launch" of another activity.
	 */
	private boolean launchProxyActivity(Intent intent)
	{
		if (null != intent)
		{
			final String className = intent.getStringExtra("com.dorvero.urbanbiker.ProxyLaunch");
			// Only class names inside this app's package are launched. Any other value falls
			// through to false.
			if (MyUtils.startsWith(className, getPackageName()))
			{
				try
				{
					final Intent intent1 = new Intent(this, Class.forName(className));
					// The extra is removed only after the class resolves. If Class.forName throws,
					// the extra remains and the method returns false on every later attempt.
					intent.removeExtra("com.dorvero.urbanbiker.ProxyLaunch");

					DebugLog.logMessage("Main another activity displayed FFFFFFFFF " + className);

					intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent1);
					// This activity finishes after forwarding, and the deferred start stops before
					// inflating any content when this returns true.
					finish();

					return true;
				}
				catch (Throwable e)
				{
					return false;
				}
			}
		}

		return false;
	}

	private void restoreBackground()
	{
		backgroundHelper.resetBackground();
	}

	private void onMapClicked(LatLng latLng)
	{
		mapController.showLocationDialog(latLng);
	}

	private void destroyMap()
	{
		mapController.onDestroy();
	}

	private void onMapLowMemory()
	{
		mapController.onLowMemory();
	}

	private void reloadLayout()
	{
		relayoutWhenReady();
	}

	private void pauseMap()
	{
		mapController.onPause();
	}

	/**
	 * When not mirroring, the status bar is undimmed, the background value is TRANSPARENT and
	 * outlines are off. When mirroring, the bar is dimmed, the dark meter background is used and
	 * outlines are on.
	 */
	private void applyColors(int statusBarColor, int contentTextColor)
	{
		final boolean isMirroring = isMirroring();

		/* Update editing mode */
		setStatusBarEditing(!isMirroring);

		final int backgroundRes;
		final boolean outlines;

		if (!isMirroring)
		{
			backgroundRes = Color.TRANSPARENT;
			outlines = false;
		}
		else
		{
			backgroundRes = R.drawable.meter_bg_dark;
			outlines = true;
		}

		setBackgroundStyle(backgroundRes, statusBarColor);

		if (null != buttonBar)
		{
			// The third argument is true only when not mirroring.
			buttonBar.applyTheme(statusBarColor, contentTextColor, !isMirroring, statusbarDivider);
		}

		setFlagForOrientation(outlines);
	}

	private void resumeMap()
	{
		mapController.onResume();
	}

	private void refreshDrawerAndTheme()
	{
		initDrawerListeners();

		applyThemeState(true);
	}

	private void saveMapState(Bundle outState)
	{
		mapController.onSaveInstanceState(outState);
	}

	/**
	 * Ratio 0 gives the first preference colours and 1 gives the second. For example, 0.5 gives
	 * their blend at the midpoint. Unlike the background in onFadeProgress, these colours are not
	 * forced opaque.
	 */
	private void applySlideColors(float ratio)
	{
		final boolean isEditing = isMirroring();

		final int normalBg = Prefs.getBgColor1();
		final int editBg = Prefs.getBgColor2();

		final int contentTextColor = ColorInterpolator.blend(Prefs.getFgColor1Effective(), Prefs.getFgColor2Effective(), ratio);
		final int statusBarColor = ColorInterpolator.blend(normalBg, editBg, ratio);

		applyColors(statusBarColor, contentTextColor);

		setScaleForOrientation(ratio);

		if (null != buttonBar)
		{
			buttonBar.applyColors(statusBarColor, contentTextColor, isEditing);
		}

		// The visitor recolours the outline of every GPS button in the current layout and returns
		// false for each element.
		setRouteListener(new LayoutManager.ViewVisitor()
		{
			@Override
			public boolean visit(Identifiable element)
			{
				if (element instanceof GpsButtonLayout)
				{
					((GpsButtonLayout) element).setOutlineColor(statusBarColor, contentTextColor);
				}

				return false;
			}
		});

		if (null != statusBarView)
		{
			statusBarView.setStatusBarColor(contentTextColor);
		}
	}

	private void startMap(boolean refresh)
	{
		mapController.onStart(refresh);
	}

	/**
	 * The final-colour counterpart of applySlideColors. It sets an offset for the orientation
	 * instead of a scale from a ratio.
	 */
	private void applyFadeColors(final int statusBarColor, final int contentTextColor)
	{
		final boolean isEditing = isMirroring();

		applyColors(statusBarColor, contentTextColor);

		setOffsetForOrientation(statusBarColor, contentTextColor);

		if (null != buttonBar)
		{
			buttonBar.applyColors(statusBarColor, contentTextColor, isEditing);
		}

		setRouteListener(new LayoutManager.ViewVisitor()
		{
			@Override
			public boolean visit(Identifiable element)
			{
				if (element instanceof GpsButtonLayout)
				{
					((GpsButtonLayout) element).setOutlineColor(statusBarColor, contentTextColor);
				}

				return false;
			}
		});

		if (null != statusBarView)
		{
			statusBarView.setStatusBarColor(contentTextColor);
		}
	}

	private void stopMap()
	{
		mapController.onStop();
	}

	public static void setLayoutFullscreen(Activity activity)
	{
		try
		{
			final View decorView = activity.getWindow().getDecorView();
			if (null != decorView)
			{
				// Lays the content out behind the status and navigation bars with stable insets.
				// It does not hide the bars.
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	private void setButtonBarState(boolean forced)
	{
		if (null != buttonBar)
		{
			buttonBar.updateAll(forced);
		}
	}

	private void setupMapListeners()
	{
		mapController.setListeners(
				new MapLayerState.OnMyLocationButtonClickListener()
				{
					@Override
					public boolean onMyLocationButtonClick()
					{
						// Returns true, reporting the click as handled, whether or not the follow
						// controller is present.
						final MapFollowController controller = followController;

						if (controller != null)
						{
							controller.toggleFollow();
						}

						return true;
					}
				},
				new MapLayerState.OnMapLongClickListener()
				{
					@Override
					public void onMapLongClick(LatLng latLng)
					{
						// A long press counts as user activity before it opens the location
						// dialog.
						ActivityMain.onMapTouched();

						onMapClicked(latLng);
					}
				}
		);
	}

	private void setupCameraListeners()
	{
		mapController.setCameraListener(new MapController.CameraListener()
		{
			@Override
			public void onCameraChanged(CameraPosition position)
			{
				// Camera state is stored only for user gestures on a ready map, so camera moves
				// made by the app do not overwrite the saved view.
				if (position != null)
				{
					if (mapController.isMapReady())
					{
						if (MapController.isUserGesture(mapController))
						{
							final float bearing = position.bearing;
							final float zoom = position.zoom;
							final float tilt = position.tilt;

							// Bearing, zoom and tilt are kept unchanged while the navigation
							// sheet's panel is shown, but the target position is still saved.
							if (!navigationSheet.isPanelShown())
							{
								AppPrefs.setMapBearing(bearing);
								AppPrefs.setMapZoomLevel(zoom);
								AppPrefs.setMapTilt(tilt);
							}

							final LatLng target = position.target;

							if (target != null)
							{
								AppPrefs.setMapPosition(target.latitude, target.longitude);
							}
						}
					}
				}
			}
		});
	}

	private void applyCurrentPanelMode()
	{
		applyPanelMode(AppPrefs.getMapUiMode());
	}

	/**
	 * Checks on each post whether the current orientation's layout is laid out. After five
	 * re-posts, six checks in all, it stops without applying anything.
	 */
	private void relayoutWhenReady()
	{
		/* Request re-layout */
		final Runnable runnable = new Runnable()
		{
			int attempts = 0;

			@Override
			public void run()
			{
				final String id = LayoutManager.orientationSuffix(getOrientation());

				// Once laid out, it applies the map layer and sheet refresh and forces a full
				// button bar update. buttonBar is used without a null check here.
				if (presenter.isViewLaidOut(id, 0))
				{
					applyCurrentMapLayer();

					refreshNavigationSheet();

					/* Update button bar state */
					buttonBar.updateAll(true);
					return;
				}

				if (attempts++ < 5)
				{
					ViewUtils.post(topLayout, this);
				}
			}
		};

		ViewUtils.post(topLayout, runnable);
	}

	private void applyBackgroundStyle()
	{
		int style = Prefs.getBackgroundTheme();
		backgroundHelper.onTick(style);
	}

	/**
	 * Returns false, so that applyMapPaddingWhenReady retries, until the container and topLayout
	 * are laid out with a nonzero size. Any exception also returns false. The four values are the
	 * container's margins inside topLayout, measured in screen coordinates.
	 */
	private boolean updateMapPadding(int mode)
	{
		final ConstraintLayout layoutView = presenter.getContainer();

		if (null != layoutView && presenter.isViewLaidOut(LayoutManager.orientationSuffix(getOrientation()), 0))
		{
			try
			{
				if (topLayout.getWidth() > 0 && topLayout.getHeight() > 0)
				{
					final Pair<Integer, Integer> topBottom = presenter.getContentSize();

					final int[] layoutPos = ViewUtils.getLocationOnScreen(layoutView);
					final int[] topLayoutPos = ViewUtils.getLocationOnScreen(topLayout);

					// A content top of 0 or less falls back to the container's own top. Otherwise
					// that value becomes the top, and the height shrinks by the difference.
					final int layoutTop = (topBottom.first <= 0) ? layoutPos[1] : topBottom.first;
					final int layoutHeight = ViewUtils.getHeight(layoutView) - (layoutTop - layoutPos[1]);

					final int left = Math.abs(layoutPos[0] - topLayoutPos[0]);
					final int top = Math.abs(layoutTop - topLayoutPos[1]);
					final int right = Math.abs(ViewUtils.getWidth(topLayout) - left - ViewUtils.getWidth(layoutView));
					// Example: topLayout at (0,0) sized 1080×2000, container at (0,300) sized
					// 1080×1200, content top 0. This gives left 0, top 300, right 0, bottom |2000
					// − 300 − 1200| = 500.
					final int bottom = Math.abs(ViewUtils.getHeight(topLayout) - Math.abs(layoutTop - topLayoutPos[1]) - layoutHeight);

					final boolean rotating = isMapRotating();

					switch (mode)
					{
						// Mode 1 lays out the track views with the margins but turns padding mode
						// off.
						case 1:
						{
							mapController.layoutTrackViews(left, top, right, bottom);

							setMapPadded(false);

							break;
						}
						case 3:
						case 4:
						{
							// For layers 3 and 4 while the map rotates, this value is passed as the top
							// padding. It pushes the map's focus at least 3/5 down the layout
							// view. Example: view top 300, height 1200 gives max(300, 300 + 720) =
							// 1020. Integer division truncates before the max.
							int trackViewTop = rotating ? Math.max(top, Math.abs(layoutPos[1] - topLayoutPos[1] + ViewUtils.getHeight(layoutView) * 3 / 5)) : top;

							mapController.layoutTrackViews(left, trackViewTop, right, bottom);

							// Camera padding is set separately only while the map rotates. Otherwise it
							// keeps whatever it was.
							if(rotating)
							{
								mapController.updateMapPadding(left, top, right, bottom);
							}

							setMapPadded(true);

							break;
						}
						// All other modes, including 2, lay out the track views and turn padding
						// mode on without updating the camera padding.
						default:
						{
							mapController.layoutTrackViews(left, top, right, bottom);

							setMapPadded(true);

							break;
						}
					}

					return true;
				}
			}
			catch (Exception e)
			{
			}
		}

		return false;
	}

	public static void applyBrightness(Activity activity)
	{
		/* Check if we need to change brightness or not */
		final int brightnessEnabled = AppPrefs.getScreenBrightnessMode();

		// Mode 1 applies the saved brightness, clamped. Any other value passes -1 unclamped, which
		// hands control back to the system setting.
		if(1 != brightnessEnabled)
		{
			applyActivityBrightness(activity, -1.0f, false);
		}
		else
		{
			/* Apply brightness settings */
			final double value = AppPrefs.getScreenBrightness();
			setActivityBrightness(activity, (float) value);
		}
	}

	private void setMapTrafficLayer(int type)
	{
		mapController.applyTrackMode(type);
	}

	/**
	 * Same rule as applyBrightness, but applied directly to a window on the calling thread.
	 */
	public static void applyWindowBrightnessPrefs(Window window)
	{
		/* Check if we need to change brightness or not */
		final int brightnessEnabled = AppPrefs.getScreenBrightnessMode();

		if(1 != brightnessEnabled)
		{
			applyWindowBrightness(window, -1.0f, false);
		}
		else
		{
			/* Apply brightness settings */
			final double value = AppPrefs.getScreenBrightness();
			setWindowBrightness(window, (float) value);
		}
	}

	public static void applyScreenOrientation(Activity activity)
	{
		final int appOrientation = AppSettings.getScreenOrientation();
		int desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// Values 1 to 4 select user portrait, user landscape, reverse portrait and reverse
		// landscape. Any other value leaves the orientation unspecified.
		switch (appOrientation)
		{
			case (1):
			{
				desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
				break;
			}
			case (2):
			{
				desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				break;
			}
			case (3):
			{
				desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			}
			case (4):
			{
				desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			}
		}

		if (null != activity)
		{
			try
			{
				// The orientation is requested before the multi-window check, and any exception
				// from either step is ignored.
				activity.setRequestedOrientation(desiredOrientation);

				/* Recreate the screen when in multi-window mode. */
				if (App.isValid(activity) && !activity.isFinishing() && activity.isInMultiWindowMode())
				{
					activity.recreate();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The argument true undims the status bar and false dims it. applyColors passes the inverse of
	 * the mirroring state.
	 */
	private void setStatusBarEditing(boolean editingOff)
	{
		if (editingOff)
		{
			if (null != statusBarView)
			{
				statusBarView.setDimmed(false);
			}
		}
		else
		{
			if (null != statusBarView)
			{
				statusBarView.setDimmed(true);
			}
		}
	}

	private void applyThemeState(boolean immediate)
	{
		// Does nothing until the deferred start has set resumed, so theme calls made during the
		// first content setup wait for that point.
		if (resumed)
		{
			onStateChanged(Prefs.getBackgroundTheme(), immediate);
		}
	}

	public static void setViewBackground(View view, int drawableRes, int tintColor)
	{
		if(null != view)
		{
			// A tint color of 0 is passed as null instead of as a color.
			Drawable d = BitmapCache.loadTintedDrawable(view.getContext(), drawableRes, tintColor != 0 ? Integer.valueOf(tintColor) : null);

			view.setBackground(d);
		}
	}

	public static void onMapTouched()
	{
		TrackingManager.registerUserActivity();
	}


	/********************************
	 *
	 * Public access/query methods
	 *
	 ***********************************************/

	@Override
	public void collapse()
	{
		// Copies six pocket-mode, wave and screen-saver preference values into the shared
		// TrackingManager.appSettings fields as they are named there. It then asks the lifecycle
		// helper to refresh with them.
		final TrackingManager.SensorState data = TrackingManager.appSettings;

		data.accurate = AppPrefs.isScreenAutoPocketMode();
		data.lastUpdateTime = AppPrefs.getScreenAutoPocketModeDelay();
		data.gpsEnabled = Prefs.getScreenWaveOnOffMode();
		data.fastMode2 = Prefs.getScreenSaverEnable();
		data.lastSampleTime = Prefs.getScreenSaverTimeout();
		data.samplesSeen = Prefs.getScreenSaverDimBrightness();

		lifecycle.refresh();
	}

	public void resetMapView()
	{
		mapController.resetView();
	}

	/**
	 * Reports the lifecycle helper's timed-out state.
	 */
	@Override
	public boolean isExpanded()
	{
		return lifecycle.isTimedOut();
	}

	public void onPanelHidden()
	{

	}

	void refreshNavigationSheet()
	{
		// Posted to the presenter's container, so the sheet refreshes after any pending layout of
		// that view.
		ViewUtils.post(presenter.getContainer(), new Runnable()
		{
			@Override
			public void run()
			{
				navigationSheet.refresh();
			}
		});
	}

	@Override
	public void onFadeEnd(final int statusBarColor, final int contentTextColor)
	{
		// Holds the same lock as onFadeProgress, so the final colours and an in-progress blend are
		// never applied at the same time.
		synchronized (FadeListener.lock)
		{
			try
			{
				backgroundHelper.setBackgroundColor(statusBarColor);

				applyFadeColors(statusBarColor, contentTextColor);

				navigationDrawer.setBackgroundColors(statusBarColor, contentTextColor);

				controlPanel.setColors(statusBarColor, contentTextColor);

				/* Update map theme colors etc. */
				mapController.setAutoMode(Prefs.getBackgroundTheme() == 4);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Runs on the UI thread in two separate try blocks, so a failure in the layout step still lets
	 * the map settings be reapplied.
	 */
	public void refreshOnResume()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					applyElementsLayout(getOrientation(), null);
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}

				/* Update preferences etc. */
				try
				{
					// Cancels the pending location task and clears the caches before follow, quick
					// zoom and the traffic layer are reapplied from preferences.
					stopMapUpdates();
					clearMapCache();
					setFollowAuto(true);
					updateQuickZoom(AppPrefs.getMapUiMode());
					setMapTrafficLayer(Prefs.getMapTrafficMode());
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		});
	}

	@Override
	public ScreenMode getScreenMode()
	{
		return presenter.getMode();
	}

	public void refreshMap()
	{
		saveLayout();
	}

	@Override
	public boolean hasGpsButton()
	{
		final String id = LayoutManager.orientationSuffix(getOrientation());
		return presenter.hasGpsButton(id, 0);
	}

	public void toastMessage(int stringId)
	{
		showToast(stringId, true);
	}

	@Override
	public boolean allowsDrag()
	{
		// Dragging is allowed exactly while the refresh runner is enabled, which lies between the
		// foreground and stop work.
		return refreshRunner.isEnabled();
	}

	@Override
	public void onShown()
	{
		if (null != buttonBar)
		{
			buttonBar.updateButtons();
		}
	}

	public void setMapLocked(boolean locked)
	{
		final String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.setViewsLocked(id, 0, locked);
	}

	@Override
	public void onStateChanged(int state, boolean immediate)
	{
		// Ignored until resumed. After the superclass handles the change, the background helper is
		// ticked with the stored theme.
		if (resumed)
		{
			/* Apply changes */
			super.onStateChanged(state, immediate);

			applyBackgroundStyle();
		}
	}

	public void updateZoomForSpeed(double speed, long timeStamp)
	{
		mapController.onSpeedChanged(speed, timeStamp);
	}

	@Override
	public void setDragEnabled(boolean enabled)
	{
		try
		{
			// Failures of the transition helper are ignored.
			transitionHelper.setEnabled(enabled);
		}
		catch (Exception e)
		{
		}
	}

	public void setMapZoom(double zoom)
	{
		mapController.setZoom(zoom);
	}

	@Override
	public void importLayout(JSONObject jo)
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		// Only a successful import redisplays, reloads, re-themes and saves the layout. The
		// element edits below follow the same sequence.
		if (presenter.importLayout(jo, id))
		{
			presenter.displayLayout(id, 0);

			/* Load the new layout for the current orientation */
			reloadLayout();

			applyThemeState(true);

			saveLayout();
		}
	}

	/**
	 * Returns the presenter's weighted sum for the current orientation's layout at index 0.
	 */
	long getLayoutTimeStamp()
	{
		final String id = LayoutManager.orientationSuffix(getOrientation());
		return presenter.computeWeightedSum(id, 0);
	}

	void setKeepScreenOn(boolean keepOn)
	{
		UiUtils.setWindowFlags(this, keepOn, null);

		// Recorded after the window flag is applied.
		screenKeptOn = keepOn;
	}

	@Override
	public void setFullscreen(boolean show)
	{
		navigationSheet.setVisible(show);
	}

	@Override
	public void moveTo(final double x, final double y, final boolean force)
	{
		// Checked when the call is made. A call that is not forced while the runner is disabled is
		// dropped, not queued.
		if (!force && !refreshRunner.isEnabled())
		{
			return;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (topLayout != null)
				{
					final double dx, dy;
					// Maps a device-frame offset into the view frame for each rotation. Example:
					// x=10, y=20 gives (-20,-10) for rotation 1, (-10,20) for 2, (20,10) for 3,
					// and (10,-20) otherwise. Without force, the offset is applied only while the
					// refresh runner is active.
					final int rotation = TrackingManager.getCounter();

					switch (rotation)
					{
						case 1:
						{
							dx = -y;
							dy = -x;

							break;
						}
						case 2:
						{
							dx = -x;
							dy = y;

							break;
						}
						case 3:
						{
							dx = y;
							dy = x;

							break;
						}
						default:
						{
							dx = x;
							dy = -y;

							break;
						}
					}

					topLayout.setTranslationX((float) dx);
					topLayout.setTranslationY((float) dy);
				}
			}
		});
	}

	@Override
	public void insertElement(final UUID id, final Identifiable.ViewType type, final int index)
	{
		Runnable insert = new Runnable()
		{
			@Override
			public void run()
			{
				String layoutId = LayoutManager.orientationSuffix(getOrientation());
				if (presenter.moveElement(layoutId, 0, id, type, index))
				{
					presenter.displayLayout(layoutId, 0);

					reloadLayout();

					applyThemeState(true);

					saveLayout();

					buttonBar.refresh();
				}
			}
		};

		// Inserting the recording button needs confirmation through a dialog, and dismissing the
		// dialog leaves the layout unchanged. All other element types are inserted at once.
		if (type != Identifiable.ViewType.RecButton)
		{
			ThreadUtils.runSafe(insert);
		}
		else
		{
			final Runnable confirmed = insert;

			new ConfirmDialog(this).setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ThreadUtils.runSafe(confirmed);
				}
			}).setPositiveText(R.string.yes).show().setMessageText(AppUtils.getCachedString(R.string.dialogRecButtonInsertMessage)).setTitleText(AppUtils.getCachedString(R.string.dialogRecButtonInsertTitle)).build();
		}
	}

	public void setLocation(Location location)
	{
		mapController.onLocationChanged(location);

		// The map controller gets the location even when it is null, but the speed-based zoom runs
		// only for a real location, using its speed and elapsed-realtime nanoseconds.
		if (location != null) updateZoomForSpeed(location.getSpeed(), location.getElapsedRealtimeNanos());
	}

	@Override
	public ButtonBarLayout getButtonBar()
	{
		return buttonBar;
	}

	public void saveLayoutPreset(int preset)
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.applyOrientation(id, 0, preset);
	}

	boolean isMirroring()
	{
		return TrackingManager.isMirroring();
	}

	public boolean isMapHidden()
	{
		return AppSettings.isMapsDisabled();
	}

	public void refreshFrameStyle()
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.refreshViews(id, 0);
	}

	void refreshPanel()
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.refreshViews(id, 0);
	}

	public void stopMapFollow()
	{
		mapController.resetTimer();
	}

	void setFollowAuto(boolean follow)
	{
		MapController.setAutoFollow(mapController, follow);
	}

	public void resumeMapFollow()
	{
		setFollowAuto(true);
	}

	@Override
	public View getSecondaryView()
	{
		// The button bar is offered as the secondary view only in landscape and only while it is
		// shown.
		if(ViewUtils.isShown(buttonBar) && !isPortrait())
		{
			return buttonBar;
		}

		return null;
	}

	public void pauseMapFollow()
	{
		setFollowAuto(false);
	}

	@Override
	public void onStateChanged(NavigationPanel.NavigationInfo state)
	{
		navigationSheet.applyState(state);
	}

	public void restartMapFollow()
	{
		mapController.resetToUserLocation();
	}

	@Override
	public View getPrimaryView()
	{
		return mainLayout;
	}

	public void stopMapUpdates()
	{
		mapController.cancelLocationTask();
	}

	public void refreshMeters(Runnable runnable)
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.setSpeedoAction(id, 0, runnable);
	}

	@Override
	public void resetLayout()
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		if (presenter.removeAllElements(id))
		{
			presenter.displayLayout(id, 0);

			/* Load the new layout for the current orientation */
			reloadLayout();

			applyThemeState(true);

			saveLayout();

			buttonBar.refresh();
		}
	}

	public void setupMapDashboard(double speed, double acc, double altitude, long timeStamp, boolean metric)
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.updateSpeedo(id, 0, speed, acc, altitude, timeStamp, metric);
	}

	@Override
	public void toggleControlPanel()
	{
		// The navigation drawer closes first, so the two drawers are never both open because of
		// this toggle.
		navigationDrawer.closeDrawer();

		controlPanel.toggleDrawer();
	}

	/**
	 * Undoes moveTo's translation. handleMenuItem calls it before capturing so the screenshot is
	 * not offset. topLayout must already exist.
	 */
	public void resetTranslation()
	{
		topLayout.setTranslationX(0.0f);
		topLayout.setTranslationY(0.0f);
	}

	@Override
	public boolean canRotate()
	{
		// False only when track data exists and the tracks screen is showing at the same time.
		final boolean canRotate = !TrackingManager.hasTrackData() || !ActivityTracks.isShowing();
		return canRotate;
	}

	@Override
	public void saveLayout()
	{
		presenter.saveState();
	}

	/**
	 * Reloads the preference cache first, so every later step reads fresh values. The receiver
	 * follows the activity-recognition setting, and the screen settings are pushed through
	 * collapse.
	 */
	@Override
	public void refresh()
	{
		/* Refresh prefs cache */
		Prefs.reload(this);

		if (Prefs.getGnssActivityRecognition())
		{
			Receiver.register(this);
		}
		else
		{
			Receiver.unregister(this);
		}

		refreshFrameStyle();

		if(statusBarView != null)
		{
			statusBarView.resetStatusBar();
		}

		keepScreenOn = Prefs.getScreenKeepOn();
		allowInactiveOff = Prefs.getScreenAllowInactiveOff();
		collapse();

		applyCurrentPanelMode();
		applyCurrentMapLayer();
		refreshNavigationSheet();
		mapController.refreshMap2();

		updateMapState();

		navigationSheet.refresh();

		// Reapplies the orientation preference, followed by brightness, bar buttons and the mirror
		// flip, so changed settings take effect without restarting the screen.
		close();
		applyBrightness(this);
		onShown();
		applyMirroring();

		// The theme is applied once with immediate false and then once with true through
		// refreshDrawerAndTheme, and both calls do nothing until resumed.
		applyThemeState(false);
		refreshDrawerAndTheme();

		if (buttonBar != null)
		{
			buttonBar.refresh();
		}

		setKeepScreenOn(keepScreenOn);

		// Applies only the above-lock-screen flag. The keep-on flag was set just before through
		// setKeepScreenOn.
		UiUtils.setWindowFlags(this, null, Prefs.getAboveLockscreen());
	}

	@Override
	public void setLocked(boolean locked)
	{
		/* Reapply map padding */
		applyMapPadding(AppPrefs.getMapUiMode());

		// Padding is reapplied on every call. Map gestures are disabled while the layout is
		// locked.
		if (!locked)
		{
			mapController.setMapGestures(true);
		}
		else
		{
			mapController.setMapGestures(false);
		}
	}

	@Override
	public void onElementMoved(UUID id, int side)
	{
		String layoutId = LayoutManager.orientationSuffix(getOrientation());

		// Same sequence as importLayout, but run only when the presenter actually moved the cell.
		if (presenter.moveCellInLayout(layoutId, 0, id, side))
		{
			presenter.displayLayout(layoutId, 0);
			reloadLayout();
			applyThemeState(true);
			saveLayout();
		}
	}

	@Override
	public boolean handleMenuItem(final MapLayerState.ScreenshotCallback callback, final AtomicBoolean isCanceled)
	{
		final Bitmap[] elementsBitmap = new Bitmap[]{null};

		// Returns false only when cancelled before starting. Once started it returns true, even if
		// a later cancellation stops the callback from ever firing.
		if (!isCanceled.get())
		{
			/* Reset any translation before capturing. */
			resetTranslation();

			if (isMirroring())
			{
				// While mirroring, the gauges are captured now and the map snapshot arrives later.
				// The one-element array lets the snapshot callback read that capture.
				elementsBitmap[0] = ViewUtils.captureBitmap(topLayout);

				if (!isCanceled.get())
				{
					mapController.addTrackListener(new MapLayerState.ScreenshotCallback()
					{
						@Override
						public void onScreenshot(final Bitmap mapBitmap)
						{
							// Only the middle step of the serial task acts. It checks cancellation
							// again, then draws the elements over a valid map snapshot, or uses
							// the elements alone.
							AsyncTasks.executeSerial(AsyncTasks.createRunnableTask(new Runnable()
							{
								@Override
								public void run()
								{
									isCanceled.get();
								}
							}, new Runnable()
							{
								@Override
								public void run()
								{
									if (!isCanceled.get())
									{
										/**
										 * If the map snapshot is valid, draw the map behind everything.
										 */
										Bitmap bigBitmap = BitmapUtils.isValidBitmap(mapBitmap) ? BitmapCache.combineBitmaps(mapBitmap, elementsBitmap[0]) : elementsBitmap[0];

										callback.onScreenshot(bigBitmap);
									}
								}
							}, new Runnable()
							{
								@Override
								public void run()
								{
									isCanceled.get();
								}
							}));
						}
					});
				}
			}
			else
			{
				// When not mirroring, the background helper's view is captured and delivered
				// synchronously.
				elementsBitmap[0] = ViewUtils.captureBitmap(backgroundHelper.getView());

				if (!isCanceled.get())
				{
					callback.onScreenshot(elementsBitmap[0]);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean isOpen()
	{
		return lifecycle.isRunning();
	}

	public void clearMapCache()
	{
		mapController.clearTrackCache();
		cacheHelper.clear();
	}

	@Override
	public PlaceSearchHelper getRouteState()
	{
		return placeSearchHelper;
	}

	@Override
	public MapController getTrackState()
	{
		return mapController;
	}

	public void applyCurrentMapLayer()
	{
		applyMapLayer(AppPrefs.getMapUiMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The search helper sees the result first, and the request it builds is passed to the map
		// controller with the raw result.
		final NavigationHandler.DirectionsRequest requestData = placeSearchHelper.handleSearchResult(requestCode, resultCode, data);
		mapController.onActivityResult(requestCode, resultCode, data, requestData);
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Open drawers take priority, and then the navigation sheet: if showIfHidden returns
			// true, the press is consumed.
			if (isAnyDrawerOpen())
			{
				closeOverlays();
				return;
			}

			if(!navigationSheet.showIfHidden())
			{
				final int backKeyCallback = AppPrefs.getBackKeyMode();

				switch (backKeyCallback)
				{
					// Mode 3 ignores back. Mode 2 needs a second press within 750 ms. Any other
					// mode triggers the ad call with an empty runnable and then normal back
					// handling.
					case 3:
					{
						/* Do nothing */

						break;
					}
					case 2:
					{
						/* Press back twice quickly in order to exit */
						if (MyUtils.currentTimeMillis() - lastBackPressTime < 750)
						{
							exitApp();
						}
						else
						{
							showToast(R.string.toastPressAgainToExit, true);
						}

						// Updated after every press in mode 2. Example: presses at 1000 and 1600
						// ms exit (600 < 750), while presses at 1000 and 1800 show the toast
						// again.
						lastBackPressTime = MyUtils.currentTimeMillis();

						break;
					}
					default:
					{
						AdManager.showAdOrRun(App.getAppContext(), new Runnable()
						{
							@Override
							public void run()
							{
							}
						});

						super.onBackPressed();

						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		try
		{
			LocaleUtils.withLocale(this);

			// Reapplies the orientation preference before the content is rebuilt for the new
			// configuration.
			close();

			/* Now rebuild the map and layout */
			setupContent(null, null, true);

			// Does nothing once the shared status flag has been set, so only the first call does
			// the work.
			initStatusBarOnce();

			applyBrightness(this);

			// Needed because setupContent reset the mirror flag for the new views.
			applyMirroring();

			if (isNavigationActive())
			{
				enableNavigation();
			}

			// The refresh runner is restarted only once the content has been set up by the
			// deferred start.
			if (active)
			{
				refreshRunner.restartDelayed();
			}

			if (permissionDialog != null && dialogState != 1)
			{
				onDialogHidden();
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		try
		{
			// A failing superclass call is logged and setup continues.
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		// Created on the thread running onCreate, which is the UI thread, so posted dialogs and
		// follow checks run there.
		handler = new Handler();

		/**
		 * Apply shared prefs.
		 */
		Prefs.reload(this);

		// Reapplies the orientation and keep-screen-on settings before the loading layout is
		// shown.
		close();
		setKeepScreenOn(Prefs.getScreenKeepOn());

		UiUtils.setWindowFlags(this, null, Prefs.getAboveLockscreen());

		showLoadingScreen();

		// All flags start false. Nothing below touches views until the first onResume runs
		// pendingRunnable.
		resumed = false;
		active = false;
		paused = false;
		stopped = false;
		destroyed = false;

		// Only built here. The first onResume runs it, and it schedules three serial steps: get or
		// create the tracking session, bind the service and register this activity, then check for
		// a proxy launch and post the UI setup.
		pendingRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed)
				{
					if (null != loadProgressBar)
					{
						loadProgressBar.setProgress(2);
					}

					final AtomicBoolean launched = new AtomicBoolean(false);

					AsyncTasks.executeSerial(AsyncTasks.createRunnableTask(
							new Runnable()
							{
								@Override
								public void run()
								{
									sessionState = TrackingManager.getOrCreate(ActivityMain.this);
								}
							},
							new Runnable()
							{
								@Override
								public void run()
								{
									if (destroyed)
									{
										return;
									}

									serviceConnection = ServiceMain.bindToService(ActivityMain.this);
									TrackingManager.registerActivity(ActivityMain.this);
								}
							},
							new Runnable()
							{
								@Override
								public void run()
								{
									if (destroyed)
									{
										return;
									}

									if (loadProgressBar != null)
									{
										loadProgressBar.setProgress(3);
									}

									// If another activity was launched, this one has finished, and
									// content is never inflated.
									launched.set(launchProxyActivity(getIntent()));

									if (launched.get())
									{
										return;
									}

									TrackingManager.postToUi(new Runnable()
									{
										@Override
										public void run()
										{
											// Checks again on the UI thread, because the activity
											// may have finished while the serial steps ran.
											if (isFinishing() || isDestroyed())
											{
												return;
											}

											// resumed must be true before refresh() and
											// setupContent's delayed block run. applyThemeState
											// and onStateChanged do nothing while it is false.
											resumed = true;

											/* Set volume control stream */
											setVolumeControlStream(AudioManager.STREAM_MUSIC);

											// Uses the bundle from onCreate, so the map view gets
											// the saved instance state on first inflation.
											setupContentWithBundle(savedInstanceState, null);

											// Set only after the content exists, so the lifecycle
											// callbacks that check it find the views in place.
											active = true;

											refresh();

											if (isNavigationActive())
											{
												enableNavigation();
											}

											mainLayout.postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
													if (isFinishing() || isDestroyed())
													{
														return;
													}

													// Shown beside the licence prompt, which onStart opens at the next return.
													TrackingManager.showGpsSettingsIfNeeded(ActivityMain.this);

													/* Apply the state not earlier than we inflate the page. */
													if (!stopped)
													{
														ThreadUtils.runSafe(startRunnable);

														if (!paused)
														{
															ThreadUtils.runSafe(resumeRunnable);
														}
													}
												}
											}, 10);

											// A secondary refresh is queued through
											// TrackingManager.runWhenIdle once the content exists,
											// and any exception is logged.
											TrackingManager.runWhenIdle(new Runnable()
											{
												@Override
												public void run()
												{
													if (isFinishing() || isDestroyed())
													{
														return;
													}

													try
													{
														refreshRunner.runSecondary();
													}
													catch (Exception e)
													{
														DebugLog.logThrowable(e);
													}
												}
											});
										}
									});
								}
							}));
				}
			}
		};
	}

	@Override
	public void onDestroy()
	{
		// State is saved and reset before any teardown, as in onStop.
		TrackingManager.saveAndReset();

		// Set first, so deferred start steps still queued see it and return early.
		destroyed = true;

		try
		{
			resumed = false;
			active = false;
			pendingRunnable = null;

			TrackingManager.removeActivity(this);

			destroyMap();

			/* Destroy mapView */
			mapController.destroy();

			transitionHelper.release();

			refreshRunner.cancelPending();
			refreshRunner.disable();

			presenter.releaseAllViews();
			sessionState = null;
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		// Runs outside the teardown try block, so the service is unbound even if a teardown step
		// throws.
		ServiceMain.unbindFromService(this, serviceConnection);
		serviceConnection = null;

		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The menu key opens the navigation drawer and consumes the event.
			case KeyEvent.KEYCODE_MENU:
			{
				showMenu(null);

				return true;
			}
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		try
		{
			super.onLowMemory();
			// The map is notified only if the superclass call did not throw.
			onMapLowMemory();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		try
		{
			/* Update current Intent to be the new one. */
			setIntent(intent);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Set even before active, so the deferred start skips the resume work when a pause comes
		// first.
		paused = true;

		// The map is paused only once content exists, but the layout is saved and the lifecycle
		// helper stopped regardless.
		if (active)
		{
			try
			{
				pauseMap();
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		try
		{
			saveLayout();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		try
		{
			lifecycle.stop();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Cleared before the checks, so the deferred start, if still pending, sees that the screen
		// is resumed.
		paused = false;

		try
		{
			lifecycle.resume();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		if (active)
		{
			ThreadUtils.runSafe(resumeRunnable);
		}

		// On the first resume, the start task is taken and cleared, then posted 10 ms later on the
		// decor view if there is one, or run directly. Later resumes only look for a proxy launch.
		if (null != pendingRunnable)
		{
			final Runnable runnable = pendingRunnable;
			pendingRunnable = null;

			Window window = getWindow();
			if (null != window)
			{
				final View view = window.peekDecorView();
				if (null != view)
				{
					view.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ThreadUtils.runSafe(runnable);
						}
					}, 10);

					return;
				}
			}

			ThreadUtils.runSafe(runnable);
		}
		else
		{
			launchProxyActivity(getIntent());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// The map state is saved only if the superclass call did not throw.
			super.onSaveInstanceState(outState);

			saveMapState(outState);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		stopped = false;

		// Marked on every start. stopRunnable clears it in onStop when active.
		TrackingManager.setPaused(true);

		// Before content exists these steps are skipped, and the deferred start runs startRunnable
		// instead.
		if(active)
		{
			ThreadUtils.runSafe(startRunnable);

			/* Restore the transitions */
			try
			{
				// Transitions are enabled only if TrackingManager reports itself initialised, then
				// reattached to the current root.
				transitionHelper.setEnabled(TrackingManager.isInitialized());
				transitionHelper.attach(topLayout);
			}
			catch (Exception e)
			{
			}

			// The licence prompt and startup check run 10 ms later, and are skipped if the
			// activity is finishing or destroyed by then.
			mainLayout.postDelayed(
					new Runnable()
					{
						@Override
						public void run()
						{
							if (isFinishing() || isDestroyed())
							{
								return;
							}

							LicenseManager.maybePrompt(ActivityMain.this);

							AppSettings.checkStartup();
						}
					}, 10);
		}

	}

	@Override
	protected void onStop()
	{
		// Saves and resets before the stop work, which runs only once content exists.
		TrackingManager.saveAndReset();

		stopped = true;

		if (active)
		{
			try
			{
				ThreadUtils.runSafe(stopRunnable);

				stopMap();

				transitionHelper.detach(topLayout);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		try
		{
			super.onStop();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	@Override
	public void onUserInteraction()
	{
		/* Record the time of the last user interaction. */
		DisplayController.onUserActivity(MyUtils.getTimestamp());

		super.onUserInteraction();
	}

	@Override
	public void onElementSelected(UUID id)
	{
		String layoutId = LayoutManager.orientationSuffix(getOrientation());

		// An element is removed only while more than one gauge remains. With one gauge, an info
		// dialog is shown and the layout stays unchanged. For example, two gauges allow removal
		// and one gauge shows the dialog.
		if (presenter.countGauges(layoutId, 0) > 1)
		{
			if (presenter.removeElementAndRelink(layoutId, id))
			{
				presenter.displayLayout(layoutId, 0);
				reloadLayout();
				applyThemeState(true);
				saveLayout();
			}
		}
		else
		{
			new ConfirmDialog(this).setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			}).setCancelable().setMessageText(AppUtils.getCachedString(R.string.dialogLayoutEmptyInfoMessage)).setTitleText(AppUtils.getCachedString(R.string.dialogLayoutEmptyInfoTitle)).build();
		}
	}

	/********************************
	 *
	 * Visualization control
	 *
	 ***********************************************/

	void applyMapPadding(int mapLayer)
	{
		// Applies padding without centring. The retry helper waits until the layout is ready.
		applyMapPaddingWhenReady(mapLayer, false);
	}

	@Override
	public boolean isInside(Rect rect, boolean keepRatio)
	{
		// Returns false and leaves rect untouched when rect or mainLayout is null. The rect
		// receives four margins, not a rectangle.
		if(MyUtils.notNull(rect, mainLayout))
		{
			final View view = presenter.getContainer();

			int left, top, right, bottom;

			// Without keepRatio or a laid-out container, the margins are the system window insets,
			// or mainLayout's padding when the window has none.
			if(!keepRatio || (view == null) || !view.isLaidOut())
			{
				final WindowInsets insets = mainLayout.getRootWindowInsets();

				if (null != insets)
				{
					left = insets.getSystemWindowInsetLeft();
					top = insets.getSystemWindowInsetTop();
					right = insets.getSystemWindowInsetRight();
					bottom = insets.getSystemWindowInsetBottom();
				}
				else
				{
					left = mainLayout.getPaddingLeft();
					top = mainLayout.getPaddingTop();
					right = mainLayout.getPaddingRight();
					bottom = mainLayout.getPaddingBottom();
				}
			}
			else
			{
				// Otherwise the gaps between mainLayout's edges and the container's edges are
				// used, floored at 0. Example: mainLayout spans 0 to 1080 and the container 40 to
				// 1040, giving left 40 and right 40.
				left = Math.max(0, view.getLeft()-mainLayout.getLeft());
				right = Math.max(0, mainLayout.getRight() - view.getRight());
				top = Math.max(0, view.getTop() - mainLayout.getTop());
				bottom = Math.max(0, mainLayout.getBottom() - view.getBottom());
			}

			rect.set(left, top, right, bottom);

			return true;
		}

		return false;
	}

	void applyMapPaddingWhenReady(final int mapLayer, final boolean centerMapOnLocation)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{

				// Retries every 200 ms through the presenter's container with no limit. Centring
				// happens only after padding succeeds.
				if (!updateMapPadding(mapLayer))
				{
					ViewUtils.postDelayed(presenter.getContainer(), this, 200);
					return;
				}
				else
				{
					if (centerMapOnLocation)
					{
						mapController.centerOnUser(0);
					}
				}
			}
		});
	}

	@Override
	public ControlPanel getMenu()
	{
		return controlPanel;
	}

	@Override
	public int getGaugeCount()
	{
		final String id = LayoutManager.orientationSuffix(getOrientation());
		return presenter.countGauges(id, 0);
	}

	/**
	 * Open an options menu on a user click.
	 */
	@Override
	public void showMenu(View v)
	{
		navigationDrawer.openDrawer();
	}

	@Override
	public int getElementSides(UUID id)
	{
		String layoutId = LayoutManager.orientationSuffix(getOrientation());
		return presenter.getElementSides(layoutId, 0, id);
	}

	/********************************
	 *
	 * Map layer and mapMode control and setup
	 *
	 ***********************************************/

	public void applyMapLayer(int mapLayer)
	{
		// Acts only while mirroring, so applyCurrentMapLayer and cycleMapLayer change nothing on
		// screen otherwise. The mode is stored in both preference stores before the panel and
		// padding are applied.
		if (TrackingManager.isMirroring())
		{
			/* Apply map layer settings */
			AppPrefs.setMapUiMode(mapLayer);
			Prefs.setMapLayer(mapLayer);
			applyPanelMode(mapLayer);
			applyMapPadding(mapLayer);
		}
	}

	@Override
	public void setRouteListener(LayoutManager.ViewVisitor geoPointVisitor)
	{
		String id = LayoutManager.orientationSuffix(getOrientation());
		// Visits every view of the current orientation's layout at index 0.
		presenter.forEachView(id, 0, geoPointVisitor);
	}

	public void applyMirroring()
	{
		try
		{
			// Any HUD-mode value other than 1 undoes an existing flip. Value 1 applies a flip if
			// none is active yet.
			if (Prefs.getScreenHudMode() != 1)
			{
				if (mirrored && null != topLayout)
				{
					if (null != mainLayout)
					{
						final int padLeft = mainLayout.getPaddingLeft();
						final int padTop = mainLayout.getPaddingTop();
						final int padRight = mainLayout.getPaddingRight();
						final int padBottom = mainLayout.getPaddingBottom();

						// Axis 1 is a horizontal mirror, so left and right padding swap. Otherwise
						// the layout flips vertically and top and bottom swap. Example: padding
						// L10 T20 R30 B40 on axis 1 becomes L30 T20 R10 B40, and undoing swaps it
						// back.
						if (mirrorAxis == 1)
						{
							topLayout.setScaleX(1.0f);
							mainLayout.setPadding(padRight, padTop, padLeft, padBottom);
						}
						else
						{
							topLayout.setScaleY(1.0f);
							mainLayout.setPadding(padLeft, padBottom, padRight, padTop);
						}

						// Changed only when both layouts exist. Otherwise the flag stays as it
						// was, and the next call tries again.
						mirrored = false;
					}
				}
			}
			else
			{
				if (!mirrored && (topLayout != null))
				{
					if (null != mainLayout)
					{
						final int padLeft = mainLayout.getPaddingLeft();
						final int padTop = mainLayout.getPaddingTop();
						final int padRight = mainLayout.getPaddingRight();
						final int padBottom = mainLayout.getPaddingBottom();

						// The axis is captured here so the undo uses the same swap.
						mirrorAxis = Prefs.getScreenHudAxis();

						if (mirrorAxis == 1)
						{
							topLayout.setScaleX(-1.0f);
							mainLayout.setPadding(padRight, padTop, padLeft, padBottom);
						}
						else
						{
							topLayout.setScaleY(-1.0f);
							mainLayout.setPadding(padLeft, padBottom, padRight, padTop);
						}

						mirrored = true;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public void toggleNavigation()
	{
		// Flips the stored map-shown value between 1 and other values. Nothing happens while maps
		// are disabled in settings.
		if (AppPrefs.getMapShown() != 1)
		{
			if (!this.isMapHidden())
			{
				AppPrefs.setMapShown(1);
				enableNavigation();
			}
		}
		else
		{
			if (!this.isMapHidden())
			{
				AppPrefs.setMapShown(0);
				disableNavigation();
			}
		}
	}

	@Override
	public boolean isRouteActive()
	{
		return navigationSheet.isPanelShown();
	}

	public void showMap()
	{
		mapController.showMap();
	}

	@Override
	public void onFadeProgress(float ratio)
	{
		synchronized (FadeListener.lock)
		{
			try
			{
				final int normalBg = Prefs.getBgColor1();
				final int editBg = Prefs.getBgColor2();

				// The background blend is forced fully opaque. For example, a blend with alpha
				// 0x80 is set with alpha 0xFF, while the bar colours in applySlideColors keep the
				// blended alpha.
				final int bg_color = ColorInterpolator.blend(normalBg, editBg, ratio) | 0xFF000000;

				backgroundHelper.setBackgroundColor(bg_color);
				applySlideColors(ratio);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	public void toggleMapTraffic()
	{
		int mapLayerType = Prefs.getMapTrafficMode();
		int mapLayerTypeOld = mapLayerType;

		// Values 0 and 1 swap. Any other stored value stays as it is, with no save and no toast.
		switch (mapLayerType)
		{
			case 0:
			{
				mapLayerType = 1;
				break;
			}
			case 1:
			{
				mapLayerType = 0;
				break;
			}
			default:
			{
				/* Leave the same */
				break;
			}
		}

		if (mapLayerType != mapLayerTypeOld)
		{
			Prefs.setMapTrafficMode(mapLayerType);
			setMapTrafficLayer(mapLayerType);

			switch (mapLayerType)
			{
				case 0:
				{
					toastMessage(R.string.toastMapLayerTrafficOff);
					break;
				}
				case 1:
				{
					toastMessage(R.string.toastMapLayerTrafficOn);
					break;
				}
			}
		}
	}

	@Override
	public void onScrolled(int dy)
	{
		// A scroll can move content under the system bars, so an inset pass is requested once
		// layout is ready.
		requestInsetsWhenReady();
	}

	public void disableNavigation()
	{
		/* Stop mirroring */
		TrackingManager.setMirroring(false);
		restoreBackground();

		mapController.stopFollowing();
		applyPanelMode(AppPrefs.getMapUiMode());

		setButtonBarState(false);
		applyThemeState(true);

		controlPanel.refresh();

		TrackingManager.setUpdatePending(false);
	}

	@Override
	public void close()
	{
		applyScreenOrientation(this);
	}

	public void enableNavigation()
	{
		/* Start mirroring */
		TrackingManager.setMirroring(true);

		mapController.startFollowing();
		mapController.resumeLocationUpdates();
		setButtonBarState(false);
		applyThemeState(true);
		applyMapLayer(AppPrefs.getMapUiMode());

		controlPanel.refresh();

		TrackingManager.setUpdatePending(false);
	}

	/**
	 * The drawer's navigation row, once unlocked: the map button's toggle, so the stored map
	 * state follows.
	 */
	@Override
	public void setNavigationActive(boolean active)
	{
		// Toggles only when the requested state differs from the stored one, so repeating a call
		// has no effect.
		if (active != (AppPrefs.getMapShown() == 1))
		{
			toggleNavigation();
		}
	}

	/**
	 * The drawer list is padded by the system window insets (mainLayout's padding when the
	 * window has none); all zero is none to report.
	 */
	@Override
	public boolean getDrawerInsets(Rect rect)
	{
		// Uses the inset branch of isInside and treats all-zero margins as nothing to report.
		return isInside(rect, false) && !rect.equals(new Rect());
	}

	@Override
	public void lockMeters()
	{
		final String id = LayoutManager.orientationSuffix(getOrientation());
		presenter.lockMeters(id, 0);
	}

	public void cycleMapLayer()
	{
		// Cycles 1 to 2, 3 to 4 and 4 to 1, and any other value, including 2, goes to 3. The order
		// is therefore 1, 2, 3, 4, 1.
		final int mapMode = AppPrefs.getMapUiMode();

		switch (mapMode)
		{
			case 1:
			{
				applyMapLayer(2);
				break;
			}
			case 3:
			{
				applyMapLayer(4);
				break;
			}
			case 4:
			{
				applyMapLayer(1);
				break;
			}
			default:
			{
				applyMapLayer(3);
				break;
			}
		}
	}

	/**
	 * Map follow mode toggling.
	 */
	public class MapFollowController
	{
		/**
		 * Both timestamps are wall times from MyUtils.currentTimeMillis(). lastModeCheckTimestamp marks the
		 * previous press, so a press within 400 of it counts as the second tap of a double tap.
		 * lastCameraMoveTimestamp marks the last double tap, and the delayed checker compares
		 * against it.
		 */
		private volatile long lastModeCheckTimestamp = 0;
		private volatile long lastCameraMoveTimestamp = 0;
		/**
		 * Serialises toggleFollow against the delayed checker, so a press and a timeout never
		 * change the follow preference at the same time.
		 */
		private final Object mode_lock = new Object();

		/**
		 * Turns following off if no further press arrived in time.
		 */
		private final Runnable checker = new Runnable()
		{
			// Posted 400 ms after a single press made while the camera was moving or animating. If
			// a double tap has happened since, it leaves following on.
			@Override
			public synchronized void run()
			{
				try
				{
					synchronized (mode_lock)
					{
						// Example: a single press at 1000 ms posts the check for 1400 ms. A double
						// tap at 1200 ms sets the move time, and at 1400 only 200 ms have passed,
						// so following stays on.
						if (MyUtils.currentTimeMillis() - lastCameraMoveTimestamp >= 400)
						{
							if (AppPrefs.getMapFollowMe() == 1)
							{
								AppPrefs.setMapFollowMe(0);
								toastMessage(R.string.toastMapFollowingOff);
								applyCurrentMapLayer();
							}

							// Resetting to 0 makes the next press count as a single press.
							lastModeCheckTimestamp = 0;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		};

		public void toggleFollow()
		{
			try
			{
				synchronized (mode_lock)
				{
					// Without location permission, the press only requests it, and the follow
					// timer is reset once it is granted.
					if (TrackingManager.hasLocationPermission())
					{
						// Example: presses at 1000 and 1300 ms are 300 ms apart, so the second is
						// a double tap. Following off turns on without rotation, and following on
						// enables rotation.
						if (MyUtils.currentTimeMillis() - lastModeCheckTimestamp < 400)
						{
							switch (AppPrefs.getMapFollowMe())
							{
								case 0:
								{
									stopMapFollow();
									AppPrefs.setMapFollowMe(1);
									AppPrefs.setMapFollowRotate(0);
									toastMessage(R.string.toastMapFollowingOn);
									applyCurrentMapLayer();

									break;
								}
								case 1:
								{
									stopMapFollow();
									AppPrefs.setMapFollowRotate(1);
									toastMessage(R.string.toastMapFollowingAutorotate);
									applyCurrentMapLayer();

									break;
								}
							}

							// Records the double tap so that a pending checker leaves following
							// on.
							lastCameraMoveTimestamp = MyUtils.currentTimeMillis();
						}
						else
						{
							switch (AppPrefs.getMapFollowMe())
							{
								case 0:
								{
									stopMapFollow();

									break;
								}
								case 1:
								{
									// With following on and the camera idle, a single press
									// recentres on the user. While the camera moves, the decision
									// waits for the checker.
									if (!mapController.isMoving() && !mapController.isAnimating())
									{
										mapController.centerOnMyLocation();
										stopMapFollow();
									}
									else if (null != handler)
									{
										handler.postDelayed(checker, 400);
									}

									break;
								}
							}
						}

						// Updated on every press once permission is granted. For example, presses
						// at 1000, 1200 and 1400 ms count as a single press followed by two double
						// taps.
						lastModeCheckTimestamp = MyUtils.currentTimeMillis();
					}
					else
					{
						ActivityPermReqLocation.request(ActivityMain.this, new Runnable()
						{
							@Override
							public void run()
							{
								stopMapFollow();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
