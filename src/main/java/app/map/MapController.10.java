package app.map;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.dorvero.urbanbiker.storage.AppPrefs;

import core.TaskPoster;
import app.log.DebugLog;
import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import util.Tasks;
import app.collect.UnitConverter;
import app.map2.BitmapTileProvider;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.map2.TileLayer;
import weather.TileSource;
import weather.WeatherController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

//======================================

public class MapController
{
	// Weather radar Z-index to be used
	private static final int WEATHER_BASE_Z_INDEX = 1000;

	//======================================

	private volatile MapView mapView = null;
	private volatile View rootView = null;
	private volatile boolean started = false;
	private final ScaleBar scaleBar = new ScaleBar();
	private final CameraHandler cameraHandler = new CameraHandler();
	private final MarkerHandler markerHandler = new MarkerHandler();
	private final RouteHandler routeHandler = new RouteHandler();
	private final TrackHandler trackHandler = new TrackHandler();
	private final LocationHandler locationHandler = new LocationHandler();
	private final ZoomState zoomState = new ZoomState();
	private volatile i6.c_2 googleMap = null;
	private volatile Listener listener = null;
	private final ArrayList<k6.g_2> routeShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> trackShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> segmentShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> highlightShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> selectionShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> gridShapes = new ArrayList<>();
	private final ArrayList<k6.g_2> extraShapes = new ArrayList<>();
	private final ArrayList<k6.f_2> markers = new ArrayList<>();
	private volatile k6.e_2 positionMark = null;
	private volatile k6.e_2 accuracyMark = null;
	private final MapExtras mapExtras = new MapExtras(this);
	private volatile k6.e_2 targetMark = null;
	private final Object taskLock = new Object();
	private volatile LoadTask loadTask = null;
	private final Object guardLock = new Object();
	private volatile UpdateTask updateTask = null;
	private volatile UpdateTask nextUpdateTask = null;
	private volatile MapCache mapCache = null;
	private final List<k6.i_2> overlays = new ArrayList<>();
	private volatile long timestamp = 0L;
	private final WeatherController weatherController = new WeatherController(this);
	private final List<i6.c_2.i_2> mapCallbacks = new ArrayList<>();
	private final i6.c_2.i_2 refreshCallback = new i6.c_2.i_2()
	{
		@Override
		public void a()
		{
			MapController.this.refresh();
		}
	};
	private final Semaphore semaphore = null;
	private volatile boolean stopped = false;
	private volatile boolean ready = false;
	private volatile boolean busy = false;
	private volatile boolean dirty = false;
	private volatile int mode = 0;
	private final BooleanFlag layerFlag = new BooleanFlag();
	private final Activity activity;
	private final Runnable startAction;
	private final Runnable stopAction;
	private final Tasks.Scheduler scheduler;
	private final AtomicReference<Handler> handlerRef;

	//======================================

	private class TileLoader
	{
		//======================================

		private volatile TileSource currentTile = null;

		//----------------------------------

		private final List<TileLayer> pendingTiles = new ArrayList<>();
		private final List<TileLayer> disposables = new ArrayList<>();
		private final AtomicBoolean running = new AtomicBoolean(false);
		protected final AtomicReference<String> latestTime = new AtomicReference<>();

		/**
		 * Requests are coalesced over a 1500 ms window, and only non-null commands reach
		 * loadAsync.
		 */
		private final CurbedBuffer<Boolean> tileThrottling = new CurbedBuffer<>(1500L, TimeUnit.MILLISECONDS,
		new CurbedBuffer.Dispatcher<Boolean>()
		{
			@Override
			public void runPooled(Runnable runnable, long delayMicros)
			{
				TaskPoster.postToUi(runnable);
			}

			@Override
			public void postDelayed(Runnable runnable, long delayMicros)
			{
				TaskPoster.postDelayedToUi(runnable, UnitConverter.microsToMillis(delayMicros));
			}

			@Override
			public void postImmediate(Runnable runnable)
			{
				TaskPoster.postToHandler(runnable);
			}

			@Override
			public void dispatch(Boolean cmd, long countInWindow)
			{
				if (cmd != null)
				{
					loadAsync(cmd);
				}
			}
		});

		//----------------------------------

		private final BooleanFlag zoomThrottle = new BooleanFlag();
		private final BooleanFlag panThrottle = new BooleanFlag();
		private final BooleanFlag tiltThrottle = new BooleanFlag();
		private final BooleanFlag rotateThrottle = new BooleanFlag();

		//----------------------------------

		private volatile int currentIndex = 0;
		private volatile int tileCount = 6;
		private volatile int offset = 0;

		//----------------------------------

		private final WeatherCache tileFactory = WeatherCache.acquire();

		//----------------------------------

		private final WeatherIndicator fadeController = new WeatherIndicator();

		//======================================

		private final Tasks.DelayedTask refreshTask = new Tasks.DelayedTask(0L)
		{
			protected void onRun()
			{
				TaskPoster.postToUi(this);
			}

			protected void onStop()
			{
				TaskPoster.postToHandler(this);
			}

			public void run()
			{
				// While enabled, this task reschedules itself every 5000 ms.
				if (isEnabled())
				{
					for (; ;)
					{
						updateCurrentTile();

						if (isEnabled())
						{
							TaskPoster.postDelayedToUi(this, 5000L);
							return;
						}

						break;
					}
				}
			}
		};

		private final Tasks.DelayedTask cycleTask = new Tasks.DelayedTask(0L)
		{
			int stepCount = 0;

			protected void onRun()
			{
				TaskPoster.postToUi(this);
			}

			protected void onStop()
			{
				TaskPoster.postToHandler(this);
			}

			public void run()
			{
				if (isEnabled())
				{
					synchronized (getGuardLock(MapController.this))
					{
						int count = getSortedTiles().size();
						// Wraps to 0 after the last frame: with 6 frames, index 5 goes to 0. An
						// empty list also gives 0.
						int idx = count > 0 ? (currentIndex + 1) % count : 0;

						// Lingers on the first frame and on the current frame for a few steps before advancing.
						if ((idx != 0 || ++stepCount >= 8) && (idx != tileCount - offset || ++stepCount >= 4))
						{
							stepCount = 0;
							currentIndex = idx;

							refreshSelection();
						}
					}

					if (isEnabled())
					{
						TaskPoster.postDelayedToUi(this, 140L);
					}
				}
			}
		};

		//======================================

		private List<k6.i_2> getActiveTiles()
		{
			List<k6.i_2> ret = new ArrayList<>();

			synchronized (getGuardLock(MapController.this))
			{
				try
				{
					for (k6.i_2 tileOverlay : (List<k6.i_2>) getOverlays(MapController.this))
					{
						// Only the overlay at exactly WEATHER_BASE_Z_INDEX is collected, and the
						// loop stops at the first one, so this returns at most one element.
						if (tileOverlay.a() == (float) WEATHER_BASE_Z_INDEX)
						{
							ret.add(tileOverlay);
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}

			return ret;
		}

		private List<k6.i_2> getSortedTiles()
		{
			return collectTiles(false);
		}

		private List<k6.i_2> collectTiles(boolean includeActive)
		{
			List<k6.i_2> ret = new ArrayList<>();

			synchronized (getGuardLock(MapController.this))
			{
				try
				{
					for (k6.i_2 tileOverlay : (List<k6.i_2>) getOverlays(MapController.this))
					{
						// Frames live at WEATHER_BASE_Z_INDEX + 1 and above. includeActive also
						// takes the base-index overlay.
						if (tileOverlay.a() >= WEATHER_BASE_Z_INDEX + (includeActive ? 0 : 1))
						{
							ret.add(tileOverlay);
						}
					}

					// Ascending by a(), so list positions match currentIndex in the cycle and
					// selection code.
					Collections.sort(ret, new Comparator<k6.i_2>()
					{
						@Override
						public int compare(k6.i_2 overlay1, k6.i_2 overlay2)
						{
							if (overlay1.a() > overlay2.a())
							{
								return 1;
							}
							else if (overlay1.a() < overlay2.a())
							{
								return -1;
							}

							return 0;
						}
					});
				}
				catch (Exception e)
				{
				}
			}

			return ret;
		}

		private boolean loadAsync(boolean activate)
		{
			if (!activate)
			{
				synchronized (getGuardLock(MapController.this))
				{
					clearOverlays();

					setLoading(false);

					fadeController.hide();
				}

				return false;
			}

			// Only one fetch may be in flight. Each of the three callbacks resets running, so a
			// later request can start again.
			if (running.compareAndSet(false, true))
			{
				boolean okFetch = MapLayers.RadarLayer.fetchRadarPaths(
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);

						synchronized (getGuardLock(MapController.this))
						{
							clearOverlays();

							setLoading(true);

							// Tiles are added only while attached. The loading flag is then left
							// at the result, not at the true set just above.
							boolean ok = isAttached() ? loadTiles() : false;

							if (ok)
							{
								getScaleBar(MapController.this).hideHint();
							}

							setLoading(ok);
						}
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);
					}
				},
				latestTime);


				if (okFetch)
				{
					getScaleBar(MapController.this).hideHint();
				}
				else
				{
					running.set(false);
				}


				return okFetch;
			}

			return false;
		}

		private void clearSelected()
		{
			synchronized (getGuardLock(MapController.this))
			{
				try
				{
					Iterator<k6.i_2> iter = getOverlays(MapController.this).iterator();
					while (iter.hasNext())
					{
						k6.i_2 tileOverlay = iter.next();

						if (tileOverlay.a() == (float) WEATHER_BASE_Z_INDEX)
						{
							tileOverlay.b();
							iter.remove();
						}
					}

					for (TileLayer tileProvider : disposables)
					{
						tileProvider.close();
					}

					disposables.clear();
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private void clearOverlays()
		{
			clearAll(true);
		}

		private void clearAll(boolean includeActive)
		{
			synchronized (getGuardLock(MapController.this))
			{
				try
				{
					// Timers stop first so cycleTask and refreshTask do not act on overlays while
					// they are removed.
					stopTimers();


					Iterator<k6.i_2> iter = getOverlays(MapController.this).iterator();
					while (iter.hasNext())
					{
						k6.i_2 tileOverlay = iter.next();

						// Strictly greater, so the base-index overlay survives unless
						// includeActive is set.
						if (tileOverlay.a() > (float) WEATHER_BASE_Z_INDEX)
						{
							tileOverlay.b();
							iter.remove();
						}
					}

					// pendingTiles holds the providers of frame overlays and disposables holds
					// those of the base-index overlay. Each list is closed and cleared together
					// with its overlays.
					for (TileLayer tileProvider : pendingTiles)
					{
						tileProvider.close();
					}

					pendingTiles.clear();

					if (includeActive)
					{
						clearSelected();
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private boolean updateSelection()
		{
			// Selects the last sorted frame. If there are no frames, this gives 0.
			currentIndex = Math.max(0, getSortedTiles().size() - 1);

			refreshSelection();

			return hasPosition();
		}

		private boolean addOverlayTile(int zIndex)
		{
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (getGuardLock(MapController.this))
				{
					try
					{
						// At most one base-index overlay is kept, so nothing is added while one
						// already exists.
						if (!CollectionUtils.isNotEmpty(getActiveTiles()))
						{
							if (getGoogleMap(MapController.this) != null)
							{
								final TileLayer radarLayer = MapLayers.createWeatherProvider(1002, 0L, 0L);

								if (radarLayer != null)
								{
									if (radarLayer instanceof BitmapTileProvider)
									{
										((BitmapTileProvider) radarLayer).setDoubleSize(false);
									}

									TileOverlayOptions options = new TileOverlayOptions()
									.s(MapCache.wrapLayer(radarLayer, radarLayer.getZIndex()))
									.u(zIndex)
									.t(radarLayer.getOpacity())
									.n(false);

									k6.i_2 tile = getGoogleMap(MapController.this).e(options);

									if (tile != null)
									{
										getOverlays(MapController.this).add(tile);

										disposables.add(radarLayer);

										ok = true;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			}

			return ok;
		}

		private boolean addTileAt(int zIndex, long targetTime, long baseTime)
		{
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (getGuardLock(MapController.this))
				{
					try
					{
						if (getGoogleMap(MapController.this) != null)
						{
							final TileLayer radarLayer = MapLayers.createWeatherProvider(1001, targetTime, baseTime);

							if (radarLayer != null)
							{
								if (radarLayer instanceof BitmapTileProvider)
								{
									((BitmapTileProvider) radarLayer).setDoubleSize(false);
								}

								TileOverlayOptions options = new TileOverlayOptions()
								.s(tileFactory.wrapWithCache(radarLayer, radarLayer.getZIndex()))
								.u(zIndex)
								.t(radarLayer.getOpacity())
								.n(false);

								k6.i_2 tile = getGoogleMap(MapController.this).e(options);

								if (tile != null)
								{
									getOverlays(MapController.this).add(tile);

									pendingTiles.add(radarLayer);

									ok = true;
								}
							}
						}
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}
			}

			return ok;
		}

		//----------------------------------

		private boolean loadTiles()
		{
			boolean loaded = false;
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (getGuardLock(MapController.this))
				{
					try
					{
						long targetBase = MapLayers.RadarLayer.nowSeconds();
						long targetTime = 0;
						final TileLayer radarLayer = MapLayers.createWeatherProvider(1001, targetBase, 0);

						currentTile = radarLayer;

						// Forecast frames are used only when animation is also on. The first frame
						// starts three intervals back.
						if (panThrottle.isOn() && tiltThrottle.isOn())
						{
							targetTime = MapLayers.RadarLayer.frameIntervalMinutes * -3L;
						}

						// zIndex counts down while the time offset counts up by
						// frameIntervalMinutes. With animation and forecast on, this adds 9
						// overlays at 1009..1001 with offsets -3..+5 intervals. With animation
						// only, it adds 6 at 1006..1001 with offsets 0..+5. Without animation, it
						// adds a single overlay at 1001.
						for (int zIndex = panThrottle.isOn() ? tileCount + WEATHER_BASE_Z_INDEX : WEATHER_BASE_Z_INDEX + 1; zIndex >= WEATHER_BASE_Z_INDEX + 1; --zIndex, targetTime += MapLayers.RadarLayer.frameIntervalMinutes)
						{
							loaded |= addTileAt(zIndex, targetBase, targetTime);
						}

						if (rotateThrottle.isOn())
						{
							addOverlayTile(WEATHER_BASE_Z_INDEX);
						}

						ok = updateSelection();
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}

				// Timers restart only when at least one frame was added and the selection step
				// returned true.
				if (loaded && ok)
				{
					restartTimers();
				}

				return loaded;
			}

			return false;
		}

		private boolean refreshSelection()
		{
			boolean ok = false;
			synchronized (getGuardLock(MapController.this))
			{
				// True while loading is active, when some frame matched currentIndex, or when a
				// base-index overlay exists.
				ok |= isActiveLoad();

				final List<k6.i_2> tiles = getSortedTiles();

				for (int i = 0, l = tiles.size(); i < l; ++i)
				{
					k6.i_2 tileOverlay = tiles.get(i);

					try
					{
						// Only the frame at currentIndex gets 0.5f and all others get 1.0f. The
						// base-index overlay is then set to 0.75f.
						if (i == currentIndex)
						{
							tileOverlay.c(0.5f);

							ok = true;
						}
						else
						{
							tileOverlay.c(1.0f);
						}
					}
					catch (Exception e)
					{
					}
				}

				final List<k6.i_2> active = getActiveTiles();

				if (CollectionUtils.isNotEmpty(active))
				{
					active.get(0).c(0.75f);

					ok = true;
				}
			}

			return ok;
		}

		//----------------------------------

		private void updateCurrentTile()
		{
			synchronized (getGuardLock(MapController.this))
			{
				if (isAttached() && isActiveLoad())
				{
					final TileSource loadedTile = getCurrentTile();

					// A throttled reload is requested when there is no current source or the
					// source reports itself cacheable.
					if ((loadedTile == null) || loadedTile.isCacheable())
					{
						scheduleUpdate(true, true);
					}

					if (loadedTile != null)
					{
						fadeController.updateAge(loadedTile.getExpiry());
					}
					else
					{
						// -1 is passed when no tile source has been created yet.
						fadeController.updateAge(-1L);
					}
				}
			}
		}

		private TileSource getCurrentTile()
		{
			return currentTile;
		}

		//----------------------------------

		public boolean onCameraChanged(CameraPosition camera)
		{
			if (camera != null)
			{
				// A negative camera.o is ignored and reported as false.
				if (camera.o >= 0)
				{
					return onZoomChanged(camera.o);
				}
			}

			return false;
		}

		public void resetCurrent()
		{
			synchronized (getGuardLock(MapController.this))
			{
				latestTime.set(null);

				// latestTime is handed to fetchRadarPaths, so clearing it affects the next fetch.
				scheduleUpdate(isActiveLoad(), false);

				updateCurrentTile();
			}
		}

		//======================================

		public void scheduleUpdate(boolean targetState, boolean throttle)
		{
			tileThrottling.offerInternal(targetState, throttle);
		}

		public void release()
		{
			synchronized (getGuardLock(MapController.this))
			{
				setLoading(false);

				stopTimers();

				clearOverlays();

				// Releases the WeatherCache acquired when tileFactory was initialised.
				WeatherCache.release();

				running.set(false);
			}

			// The throttle flags and the coalescing buffer are reset outside the guard lock.
			zoomThrottle.reset();
			panThrottle.reset();
			tiltThrottle.reset();
			rotateThrottle.reset();

			tileThrottling.reset();
		}

		public void setLoading(boolean value)
		{
			// zoomThrottle serves as the loading flag that isActiveLoad and canLoad read.
			zoomThrottle.setOn(value);
		}

		public void attachTo(View notificationPanel)
		{
			fadeController.bind(notificationPanel);
		}

		public void setInsets(int l, int t, int r, int b)
		{
			fadeController.layout(l, t, r, b);
		}

		//======================================

		public void onRefresh()
		{
			if (refreshSelection())
			{
				restartTimers();

				fadeController.show();
			}
		}

		//----------------------------------

		public void startCycle()
		{
			if (panThrottle.isOn())
			{
				cycleTask.trigger();
			}
		}

		public void startRefresh()
		{
			refreshTask.trigger();
		}

		public void restartTimers()
		{
			synchronized (getGuardLock(MapController.this))
			{
				startRefresh();
				startCycle();
			}
		}

		//----------------------------------

		public void stopCycle()
		{
			cycleTask.disable();
		}

		public void stopRefresh()
		{
			refreshTask.disable();
		}

		public void stopTimers()
		{
			synchronized (getGuardLock(MapController.this))
			{
				stopCycle();
				stopRefresh();
			}
		}

		//======================================

		public void onStart()
		{
			// Settings are read only when onZoomChanged accepts the current camera.
			if (hasPosition())
			{
				loadSettings();
				loadExtraSettings();
			}
		}

		//======================================

		public void loadSettings()
		{
			panThrottle.setOn(AppPrefs.isMapWeatherAnimate());
			tiltThrottle.setOn(AppPrefs.isMapWeatherAnimateForecast());

			// Forecast mode uses 9 frames with the linger point at index 6 (9 - 3). Otherwise 6
			// frames are used with no offset.
			tileCount = tiltThrottle.isOn() ? 9 : 6;
			offset = tiltThrottle.isOn() ? 3 : 0;

			if (panThrottle.isPending() || tiltThrottle.isPending())
			{
				// Pending changes are consumed only while attached. A change made while detached
				// stays pending and is applied on a later call.
				if (isAttached())
				{
					panThrottle.consumeChange();
					tiltThrottle.consumeChange();
				}


				synchronized (getGuardLock(MapController.this))
				{
					if (panThrottle.isOn() && isAttached())
					{
						resetCurrent();
						startCycle();
					}
					else
					{
						stopCycle();

						if (isAttached())
						{
							resetCurrent();
						}
					}
				}
			}
		}

		public void loadExtraSettings()
		{
			rotateThrottle.setOn(AppPrefs.isMapRotateEnabled());

			// A rotation change stays pending until loading is active and the view is attached.
			if ((rotateThrottle.isPending()) && isActiveLoad() && isAttached())
			{
				rotateThrottle.consumeChange();


				synchronized (getGuardLock(MapController.this))
				{
					if (rotateThrottle.isOn())
					{
						addOverlayTile(WEATHER_BASE_Z_INDEX);
						refreshSelection();
					}
					else
					{
						clearSelected();
					}
				}
			}
		}

		//======================================

		public void showAll()
		{
			// Timers stop before the lock is taken so the cycle cannot reapply a selection
			// afterwards.
			stopTimers();

			synchronized (getGuardLock(MapController.this))
			{
				try
				{
					List<k6.i_2> tiles = collectTiles(true);

					for (k6.i_2 tile : tiles)
					{
						tile.c(1.0f);
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}

			fadeController.hide();
		}

		//======================================

		public boolean isActiveLoad()
		{
			return zoomThrottle.isOn();
		}

		protected boolean canLoad()
		{
			return zoomThrottle.isPending();
		}

		protected boolean isReady()
		{
			// Unlike canLoad, this consumes the pending change, so a second call returns its
			// cleared state.
			return zoomThrottle.consumeChange();
		}

		//======================================

		public boolean hasPosition()
		{
			if (onCameraChanged(currentCameraPosition(MapController.this)))
			{
				return true;
			}

			return false;
		}

		public boolean onZoomChanged(float value)
		{
			panThrottle.isOn();

			// Above 10, every weather overlay is set to 1.0f, timers stop and false is returned.
			// Callers of hasPosition therefore see true only for values from 0 to 10.
			if (value > 10)
			{
				showAll();

				return false;
			}

			onRefresh();

			return true;
		}

		//======================================
	}

	//======================================
}
