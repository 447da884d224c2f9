package app.map;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.View;

import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.LongPairState;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.RegionStore;
import com.dorvero.urbanbiker.storage.StyleStore;
import com.dorvero.urbanbiker.ui.RideScreen;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import lib.sublimis.utils.MyUtils;
import app.log.DebugLog;
import app.map2.MapCache;
import app.map2.TileLayer;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

public class MapController
{
	private static final int overlayShadowColor = Color.parseColor("#bb888888");

	private final Activity activity;

	private volatile MapView mapView = null;
	private volatile View overlayView = null;
	private volatile boolean ready = false;
	private final ScaleBar scaleBar = new ScaleBar();
	private final Attribution attribution2 = new Attribution();
	private final DetailsPanel cameraHandler2 = new DetailsPanel();
	private final MeterPanel cameraState = new MeterPanel();
	private final QuickZoom cameraController = new QuickZoom();
	private final MapSearchButton cameraState2 = new MapSearchButton();
	private final TargetMarker cacheUpdater = new TargetMarker();
	private volatile i6.c_2 googleMap = null;
	private volatile CameraListener cameraListener = null;
	private final Object lock = new Object();
	private final ArrayList<k6.g_2> gpxRoutes = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> gpxRoutesOffline = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> tracks = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> visibleTiles = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> cachedTiles = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> altRoutes = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> failedTiles = new ArrayList<k6.g_2>();
	private final ArrayList<k6.g_2> markersOffline = new ArrayList<k6.g_2>();
	private volatile k6.e_2 secondaryTrack = null;

	private final PlaceHistory cameraHandler = new PlaceHistory(this);

	private volatile k6.e_2 dummyMarker = null;

	private final Object loadLock = new Object();
	private volatile TrackLoadTask cameraRefresher = null;
	private final Object guardLock = new Object();

	private volatile MapCache mapSession = null;
	private final List<k6.i_2> overlays = new ArrayList<k6.i_2>();

	private volatile long lastUpdateTime = 0;

	private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2()
	{
		@Override
		public void a()
		{
			onCameraIdle2();
		}
	};

	private final Semaphore downloadPermits = null;

	private volatile boolean dirty = false;
	private volatile boolean autoFollow = false;
	private volatile boolean busy = false;
	private volatile boolean elevationVisible = false;
	private volatile boolean active = false;
	private volatile boolean followEnabled = false;
	private volatile long lastTimestamp = 0;
	private volatile long elapsedTimestamp = 0;

	private final TimedValueGate<Object> messageQueue = new TimedValueGate<Object>(UnitConverter.secondsToNanos(7));

	private volatile boolean attributionShown = false;
	private volatile boolean panelMoving = false;
	private volatile int fenceStrokeColorIndex = 0;
	private volatile int mapType = 0;
	private final int backgroundColor = Color.argb(170, 0, 0, 0);
	private final List<PatternItem> dashPattern = new ArrayList<PatternItem>();
	private volatile boolean busyFlag = false;
	private volatile int fenceStrokeColor = Color.TRANSPARENT;
	private volatile int fenceStrokeWidth = 1;
	private volatile int fenceFillColor = Color.TRANSPARENT;
	private volatile int loadCount = 0;
	private volatile int completionCount = 0;
	private volatile int mapFileMode = 1;
	private volatile float strokeWidth = 6;
	private volatile int densityLevel = 0;
	private volatile int counter = 0;

	private final TileLoader cameraTask = new TileLoader();
	private final LocationCamera cameraAnimator = new LocationCamera();
	private final TileOverlayManager cacheHelper = new TileOverlayManager();
	private volatile LocationPair cameraCheckAlt = null;

	private volatile k8.c_2<RegionStore.Region> offlineDownloader = null;
	private volatile boolean animateCamera = true;
	private volatile Collection<RegionStore.Region> offlineRegions = null;
	private volatile boolean hasAttribution = false;

	private final DashboardState featureFlags = new DashboardState();

	private final Runnable showTask;
	private final Runnable hideTask;
	private final MyUtils.RunnableWrapper errorReporter = new MyUtils.RunnableWrapper(new Runnable()
	{
		@Override
		public void run()
		{
			TrackingManager.showResourceToast(R.string.toastErrorCreatingOfflineMap);
		}
	});

	public interface CameraListener
	{
		void onCameraChanged(CameraPosition cameraPosition);
	}

	public static class DashboardState
	{
		final LongPairState routeGroup = new LongPairState();
		final LongPairState trackDetails = new LongPairState();
		final BooleanFlag hueValue = new BooleanFlag();
		final BooleanFlag paceValue = new BooleanFlag();
		final BooleanFlag circleGroup = new BooleanFlag();
		final BooleanFlag distanceValue = new BooleanFlag();
		final BooleanFlag pathGroup = new BooleanFlag();
		final BooleanFlag heartRateValue = new BooleanFlag();
		final LongPairState dashGroup = new LongPairState();
		final LongPairState clockValue = new LongPairState();
		final BooleanFlag labelGroup = new BooleanFlag();
		final BooleanFlag displacementValue = new BooleanFlag();
		final BooleanFlag altitudeValue = new BooleanFlag();
		final LongPairState boundsValue = new LongPairState(MapCache.MapStyle.DEFAULT_STYLE.getId2());

		public void clearAllGroups()
		{
			routeGroup.reset();
			trackDetails.reset();
			hueValue.reset();
			paceValue.reset();
			circleGroup.reset();
			distanceValue.reset();
			pathGroup.reset();
			heartRateValue.reset();
			dashGroup.reset();
			clockValue.reset();
			labelGroup.reset();
			displacementValue.reset();
			altitudeValue.reset();
			// boundsValue returns to the default style id it started with, rather than getting a
			// plain reset.
			boundsValue.setAll(MapCache.MapStyle.DEFAULT_STYLE.getId2());
		}
	}

	/**
	 * Draws the finish marker at the point stored in cameraCheckAlt, and does nothing while
	 * cameraCheckAlt is null. A null position keeps the stored point, which is how
	 * refreshFinishMarker redraws at the last one.
	 */
	private void placeFinishMarker(LatLng position, boolean allowAny)
	{
		if (null != cameraCheckAlt)
		{
			if (null != position && (null == cameraCheckAlt.primary || !position.equals(cameraCheckAlt.primary)))
			{
				cameraCheckAlt.primary = position;
			}

			if (null != cameraCheckAlt.primary)
			{
				synchronized (lock)
				{
					try
					{
						// Unless allowAny is set, the marker is drawn only when isSameTrack
						// accepts the current secondaryTrack and position. Routes are cleared
						// before the new marker is added.
						if (allowAny || isSameTrack(secondaryTrack, position))
						{
							clearRoutes();

							if (null != googleMap)
							{
								final MarkerOptions options = new MarkerOptions();
								options.position(cameraCheckAlt.primary);
								options.icon(k6.c_2.b(getMarkerBitmap(R.drawable.map_marker_finish)));
								options.o(0.867f, 1.0f);
								options.n(0.75f);
								options.H(AppUtils.getCachedString(R.string.mapMarkerFinish));

								// replaceFinishMarker removes the previous marker before storing
								// this one.
								replaceFinishMarker(googleMap.b(options));
							}
						}
					}
					catch (Exception e)
					{
						// Do nothing
					}
				}
			}
		}
	}

	/**
	 * Flips animateCamera and returns false only when it was just switched off. With no
	 * offlineDownloader nothing changes and the result stays true.
	 */
	private boolean toggleOfflineDownload()
	{
		boolean result = true;

		synchronized (lock)
		{
			if (null != offlineDownloader)
			{
				animateCamera = !animateCamera;

				if (animateCamera)
				{
					// Switching back on reapplies the regions kept by setOfflineRegions, then
					// restores the markers and the finish marker.
					applyOfflineRegions(offlineRegions);

					resetMarkers();

					refreshFinishMarker();
				}
				else
				{
					clearOfflineTasks();
					clearOverlay();
					clearSecondary();

					result = false;
				}
			}
		}

		return result;
	}

	static void setRouteVisible(MapController currentClass, boolean value)
	{
		currentClass.followEnabled = value;
	}

	private void applyOfflineRegions(Collection<RegionStore.Region> value)
	{
		// A null collection is ignored. Regions reach the downloader only while animateCamera is
		// on and a downloader exists, and d() always runs before g().
		if (null != value)
		{
			synchronized (lock)
			{
				if (animateCamera)
				{
					if (null != offlineDownloader)
					{
						offlineDownloader.d(value);
						offlineDownloader.g();
					}
				}
			}
		}
	}

	private void refreshFinishMarker()
	{
		placeFinishMarker(null, true);
	}

	static void setOfflineStarted(MapController currentClass, boolean value)
	{
		currentClass.hasAttribution = value;
	}

	/**
	 * Replaces the dummy marker. dummyMarker is set to null only when clearCurrent reports true,
	 * and it gets a new value only when a map exists.
	 */
	private void placeDummyMarker(LatLng position, String title)
	{
		synchronized (lock)
		{
			try
			{
				if (clearCurrent())
				{
					dummyMarker = null;
				}

				if (null != googleMap)
				{
					final MarkerOptions options = new MarkerOptions();
					options.position(position);
					options.icon(k6.c_2.c(R.drawable.map_marker_dummy));
					options.o(0.5f, 0.5f);
					options.n(0.0f);
					options.H(title);

					final k6.e_2 marker = googleMap.b(options);
					if (null != marker)
					{
						// o() on the new marker runs on the UI thread 25 ms after creation rather
						// than right away.
						TrackingManager.postDelayedToUi(new Runnable()
						{
							@Override
							public void run()
							{
								marker.o();
							}
						}, 25);
					}

					dummyMarker = marker;
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Removes the previous finish marker before keeping the new one. Without a map the new value
	 * is not stored.
	 */
	private void replaceFinishMarker(k6.e_2 value)
	{
		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					tryRemovePolyline(secondaryTrack);
					secondaryTrack = value;
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	private void clearAllOverlays()
	{
		// Runs on the UI thread under guardLock, not lock. The map is cleared first and the local
		// lists and flags after, so the lists are emptied once the map objects they refer to are
		// gone.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final Object guard = getGuardLock(MapController.this);

					synchronized (guard)
					{
						if (null != getGoogleMap(MapController.this))
						{
							try
							{
								getGoogleMap(MapController.this).g();
							}
							catch (Exception e)
							{
								// Do nothing
							}
						}

						getGpxRoutes(MapController.this).clear();
						getGpxRoutesOffline(MapController.this).clear();
						getMarkersOffline(MapController.this).clear();
						getCachedTiles(MapController.this).clear();
						getTracks(MapController.this).clear();
						getVisibleTiles(MapController.this).clear();
						getAltRoutes(MapController.this).clear();
						getFailedTiles(MapController.this).clear();

						setCameraChanging(MapController.this, false);
						setRouteCenterLocked(MapController.this, false);

						getLayers(MapController.this).labelGroup.setOn(false);

						if (null != getOverlayItems(MapController.this))
						{
							getOverlayItems(MapController.this).clear();
						}
						getPlaceHistory(MapController.this).clear();

						getMyLocationLayer(MapController.this).clearMarkers();

						setElevationVisible(MapController.this, false);
						getOverlays(MapController.this).clear();
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		});
	}

	private void resetAll()
	{
		clearOfflineTasks();
		clearActiveTrack();
		clearRoutes();
		releaseMap();
		resetOverlayLayers();
		clearCurrent();
	}

	/**
	 * Returns the smallest value when every entry is zero or more, and -1 when the array is empty
	 * or holds any negative. For example, {3, 0, 5} gives 0 and {4, -1, 2} gives -1.
	 */
	private int smallestNonNegative(int[] array)
	{
		// The sort works in place, so the caller's array comes back reordered. It also moves any
		// negative to the front, which lets the loop return on the first element.
		Arrays.sort(array);

		int result = -1;

		for (final int value : array)
		{
			if (value < 0)
			{
				return -1;
			}
			else if (result < 0)
			{
				result = value;
			}
		}

		return result;
	}

	static void setRouteCenterLocked(MapController currentClass, boolean value)
	{
		currentClass.panelMoving = value;
	}

	/**
	 * A null position or title is ignored. A marker is drawn only when cameraHandler.addIfAbsent
	 * accepts the position and title pair. That pair is recorded before the map check, so
	 * repeating the same pair adds no second marker.
	 */
	private void addLabeledMarker(LatLng position, String title, CharSequence description, Object tag)
	{
		if (null != position && null != title)
		{
			synchronized (lock)
			{
				try
				{
					if (cameraHandler.addIfAbsent(new LocationItem(position, title)))
					{
						if (null != googleMap)
						{
							final MarkerOptions options = new MarkerOptions();
							options.position(position);
							options.icon(k6.c_2.a(220.0f));
							options.n(0.75f);
							options.H(title);
							if (null != description)
							{
								options.G(description.toString());
							}

							final k6.e_2 marker = googleMap.b(options);
							if (null != marker)
							{
								marker.o();
								marker.l(tag);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}
	}

	private CameraPosition getCameraPosition()
	{
		try
		{
			return (null != googleMap ? googleMap.h() : null);
		}
		catch (Exception e)
		{
			// Ignore
		}

		return null;
	}

	/**
	 * Adds one tile overlay per layer of the current map session. Returns true only when downloads
	 * are still incomplete, and in that case the map's r(0) is called.
	 */
	private boolean addTileOverlays()
	{
		boolean result = false;

		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					if (!hasIncompleteDownloads() && null != mapSession)
					{
						final List<TileLayer> tileLayers = mapSession.getLayersCopy();

						// Overlays sit below zero in list order, so three layers get -3, -2 and
						// -1. The index advances only when an overlay is created, so a failed
						// layer leaves its value to the next one.
						float zIndex = -tileLayers.size();

						for (TileLayer layer : tileLayers)
						{
							TileOverlayOptions options = new TileOverlayOptions()
									.tileProvider(layer)
									.u(zIndex)
									.t(layer.getOpacity())
									.n(true);
							k6.i_2 tileOverlay = googleMap.e(options);
							if (null != tileOverlay)
							{
								overlays.add(tileOverlay);

								zIndex++;
							}
						}
					}

					// This is checked again after the overlays are added instead of reusing the
					// first result.
					if (hasIncompleteDownloads())
					{
						googleMap.r(0);
						result = true;
					}
				}
			}
			catch (final Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return result;
	}

	private void applyTracking()
	{
		if (autoFollow)
		{
			setLastTimestamp(MyUtils.getTimestamp());
			cameraAnimator.startLocationUpdates();
		}
	}

	static void setCameraChanging(MapController currentClass, boolean value)
	{
		currentClass.attributionShown = value;
	}

	/**
	 * Returns the first non-null first item found among the chunks. It returns null for a null
	 * store or when no chunk yields one.
	 */
	private LatLng findFirstLatLng(ChunkStore<LatLng> value)
	{
		LatLng result = null;

		if (null != value)
		{
			for (Object item : value.chunks)
			{
				final ChunkStore.Chunk chunk = (ChunkStore.Chunk) item;

				// The check comes before the assignment, so a chunk whose first item is null is
				// passed over and the loop ends one iteration after a hit.
				if (null != result)
				{
					return result;
				}

				result = (LatLng) CollectionUtils.firstOfList(chunk.items);
			}
		}

		return result;
	}

	private void onCameraStart()
	{
		synchronized (lock)
		{
			try
			{
				removeReadyTileOverlays();
				if (null != mapSession)
				{
					mapSession.removeListener(offlineCallback);
					mapSession = null;
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	private void updateTimestamps()
	{
		// Timestamps and zoom updates are refreshed only while auto-follow or a user gesture is
		// active.
		if (autoFollow || busy)
		{
			final long now = MyUtils.getTimestamp();
			messageQueue.update(null, 1, now);

			setLastSaveTime(now);

			cameraAnimator.startZoomUpdates();
		}
	}

	static Activity getActivity(MapController currentClass)
	{
		return currentClass.activity;
	}

	static void setZoomChanged(MapController currentClass, boolean value)
	{
		currentClass.dirty = value;
	}

	private void removeReadyTileOverlays()
	{
		synchronized (lock)
		{
			try
			{
				// Removing through the iterator keeps the list in step with the map. Only overlays
				// whose a() is below 99 are removed, and the rest stay in both.
				for (final Iterator<k6.i_2> iterator = overlays.iterator(); iterator.hasNext(); )
				{
					final k6.i_2 tileOverlay = iterator.next();
					if (tileOverlay.a() < 99)
					{
						tileOverlay.b();
						iterator.remove();
					}
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	/**
	 * Preference value 1 selects the streets button, 4 the satellite button and 2 the terrain
	 * button. Any other value leaves all three unselected, and null views are skipped.
	 */
	private void updateMapButtons(View streets, View satellite, View terrain)
	{
		final int mapType = Prefs.getMapLayer();

		if (null != streets)
		{
			if (mapType == 1)
			{
				ViewUtils.setBackgroundResource(streets, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(streets, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}

		if (null != satellite)
		{
			if (mapType == 4)
			{
				ViewUtils.setBackgroundResource(satellite, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(satellite, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}

		if (null != terrain)
		{
			if (mapType == 2)
			{
				ViewUtils.setBackgroundResource(terrain, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(terrain, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}
	}

	static CameraListener getCameraListener(MapController currentClass)
	{
		return currentClass.cameraListener;
	}

	static void setMapMoved(MapController currentClass, boolean value)
	{
		currentClass.elevationVisible = value;
	}

	private void refreshActivityMap()
	{
		if (activity instanceof RideScreen)
		{
			((RideScreen) activity).getMenu().invalidate();
		}
	}

	static Semaphore getRenderSemaphore(MapController currentClass)
	{
		return currentClass.downloadPermits;
	}

	static void setAutoFollow(MapController currentClass, boolean value)
	{
		currentClass.autoFollow = value;
	}

	static LocationCamera getOverlayHelper(MapController currentClass)
	{
		return currentClass.cameraAnimator;
	}

	static void setUserGesture(MapController currentClass, boolean value)
	{
		currentClass.busy = value;
	}

	/**
	 * Returns a new array on every call, so callers may change it.
	 */
	public static double[] getDefaultLocation()
	{
		// Fallback coordinates, replaced by the best known location when available
		final double[] latLon = new double[] { -18.9008685, 47.5270851 };

		// The fallback stays when containsPoint accepts it or when no best location exists.
		if (!TrackingManager.containsPoint(latLon))
		{
			final Location loc = TrackingManager.getBestLocation();
			if (null != loc)
			{
				latLon[0] = loc.getLatitude();
				latLon[1] = loc.getLongitude();
			}
		}

		return latLon;
	}

	private void resetCameraAndLayers()
	{
		clearOverlays2();
		resetCameraPosition();
	}

	private void updateGestureState(int value)
	{
		synchronized (lock)
		{
			try
			{
				// Value 2 always turns both m() and n() off. Any other value makes both follow the
				// heartRateValue flag.
				if (value != 2)
				{
					if (null != googleMap)
					{
						final boolean enabled = featureFlags.heartRateValue.isOn();
						googleMap.m(enabled);
						googleMap.n(enabled);
					}
				}
				else if (null != googleMap)
				{
					googleMap.m(false);
					googleMap.n(false);
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	private void setOfflineRegions(Collection<RegionStore.Region> value)
	{
		// The regions are stored even when they cannot be applied yet, so toggling back on later
		// can apply them. Old offline tasks are cleared before the new set is applied.
		synchronized (lock)
		{
			this.offlineRegions = value;

			clearOfflineTasks();

			applyOfflineRegions(value);
		}
	}

	static DashboardState getLayers(MapController currentClass)
	{
		return currentClass.featureFlags;
	}

	static void setOfflineLoaded(MapController currentClass, boolean value)
	{
		currentClass.active = value;
	}

	static MapCache getOfflineOverlay(MapController currentClass)
	{
		return currentClass.mapSession;
	}

	static void setLastUpdateTime(MapController currentClass, long value)
	{
		currentClass.lastUpdateTime = value;
	}

	private void refreshCameraIfReady()
	{
		if (isAttached())
		{
			refreshCameraBounds();

			isRecording();
		}
	}

	private void registerCameraListeners()
	{
		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					googleMap.t(new i6.c_2.c_3()
					{
						@Override
						public void b()
						{
							CameraPosition cameraPosition = null;

							try
							{
								cameraPosition = getGoogleMap(MapController.this).h();

								final VisibleRegion visibleRegion = getGoogleMap(MapController.this).j().a();
								final LatLng visLeftBottom = visibleRegion.n;
								final LatLng visRightTop = visibleRegion.o;

								// The scale bar gets the view's pixel width paired with the
								// distance between the bottom-left and top-right corners of the
								// visible region.
								final double screenWidth = MyUtils.getDistance(
										visLeftBottom.n, visLeftBottom.o,
										visRightTop.n, visRightTop.o);
								if (null != getMapView(MapController.this))
								{
									getScaleBar(MapController.this).updateScale(getMapView(MapController.this).getWidth(), screenWidth);
								}

								getQuickZoom(MapController.this).updateCameraState(visibleRegion.r, cameraPosition);

								getTileLoader(MapController.this).onCameraChanged(cameraPosition);

								refreshCameraState(MapController.this);

								updateCameraTiming(MapController.this);
							}
							catch (final Exception e)
							{
								DebugLog.logThrowable(e);
							}

							// This has its own try so the listener still runs when the block above
							// throws. In that case the position passed may be null.
							try
							{
								if (null != getCameraListener(MapController.this))
								{
									getCameraListener(MapController.this).onCameraChanged(cameraPosition);
								}
							}
							catch (Exception e)
							{
								DebugLog.logThrowable(e);
							}

							getScaleBar(MapController.this).hideHint();

							// The gesture flag has to be read here, before the resets below clear
							// it.
							if (isUserGesture(MapController.this) && null != cameraPosition)
							{
								getOverlayHelper(MapController.this).onSpeed(cameraPosition.o);
							}
							// The move flags are cleared once the camera is idle, so the next move
							// starts from a clean state.
							setZoomChanged(MapController.this, false);
							setMapMoved(MapController.this, false);
							setOfflineLoaded(MapController.this, false);
							setAutoFollow(MapController.this, false);
							setUserGesture(MapController.this, false);

							getTaskScheduler(MapController.this).run();

							resetCameraState(MapController.this);

							refreshMarkers(MapController.this);
						}
					});

					googleMap.v(new i6.c_2.e_2()
					{
						@Override
						public void a(int reason)
						{
							setZoomChanged(MapController.this, true);

							// Nothing happens here while the map-moved flag is set. Reasons 1 and
							// 2, or the traffic or route flag, mark the move as a user gesture.
							if (!isMapMoved(MapController.this))
							{
								if (isTrafficEnabled(MapController.this) || reason == 2 || reason == 1 || isRouteVisible(MapController.this))
								{
									setUserGesture(MapController.this, true);
								}

								// Auto-follow stays on for moves that are not marked as gestures,
								// and also for reason 1.
								setAutoFollow(MapController.this, !isUserGesture(MapController.this) || reason == 1);

								refreshCameraState(MapController.this);

								updateCameraTiming(MapController.this);
							}
						}
					});

					googleMap.u(new i6.c_2.d_2()
					{
						@Override
						public void a()
						{
							refreshCameraState(MapController.this);

							updateCameraTiming(MapController.this);

							// Listeners are told about the move only when it is an auto-follow or
							// user-gesture move.
							if (isAutoFollow(MapController.this) || isUserGesture(MapController.this))
							{
								notifyCameraReady(MapController.this);

								onCameraMoved(MapController.this);
							}
						}
					});
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	static i6.c_2 getGoogleMap(MapController currentClass)
	{
		return currentClass.googleMap;
	}

	static void setDensityLevel(MapController currentClass, int value)
	{
		currentClass.densityLevel = value;
	}

	static List getDashPattern(MapController currentClass)
	{
		return currentClass.dashPattern;
	}

	static void setDensityCount(MapController currentClass, int value)
	{
		currentClass.counter = value;
	}

	/**
	 * Two polygons are added per fence. The first has the stroke color and the fill. The second
	 * uses color -1 at the stroke color's alpha and has no fill. Their patterns are opposite
	 * (dash-gap versus gap-dash), with dash and gap both equal to the width, so the two colors
	 * alternate along the outline.
	 */
	private void addPolygons(ArrayList<k6.f_2> result, ArrayList<StyleStore.Style> fences, int strokeColor, float transparency, int fillColor)
	{
		synchronized (lock)
		{
			if (null != result && null != fences)
			{
				try
				{
					for (StyleStore.Style fence : fences)
					{
						final PolygonOptions options = new PolygonOptions();
						options.z(strokeColor);
						options.B(transparency);
						options.strokePattern(Arrays.<PatternItem>asList(new Dash(transparency), new Gap(transparency)));
						options.o(fillColor);
						options.C(1);

						final PolygonOptions strokeOptions = new PolygonOptions();
						strokeOptions.z(MyUtils.colorWithAlpha(-1, Color.alpha(strokeColor)));
						strokeOptions.B(transparency);
						strokeOptions.strokePattern(Arrays.<PatternItem>asList(new Gap(transparency), new Dash(transparency)));
						strokeOptions.C(1);

						options.n(fence.getColor());
						strokeOptions.n(fence.getColor());

						if (null != googleMap)
						{
							final k6.f_2 polygon = googleMap.c(options);
							if (null != polygon)
							{
								// Only polygons the map actually returns are appended, so result
								// may hold fewer than two per fence.
								CollectionUtils.appendItem(result, polygon);
							}

							final k6.f_2 strokePolygon = googleMap.c(strokeOptions);
							if (null != strokePolygon)
							{
								CollectionUtils.appendItem(result, strokePolygon);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}
	}

	static boolean isRouteVisible(MapController currentClass)
	{
		return currentClass.followEnabled;
	}

	static void resetViewState(MapController currentClass)
	{
		currentClass.detachAllRoutes();
	}

	static boolean isZoomChanged(MapController currentClass)
	{
		return currentClass.dirty;
	}

	static void placeDummyMarkerOn(MapController currentClass, LatLng position, String title)
	{
		currentClass.placeDummyMarker(position, title);
	}

	static boolean isMapMoved(MapController currentClass)
	{
		return currentClass.elevationVisible;
	}

	static i6.a_2 buildRouteStyle(MapController currentClass, CameraRequest request)
	{
		return currentClass.buildCameraUpdate(request);
	}

	private boolean hasConnectivity()
	{
		return cacheHelper.updateTiles();
	}

	static boolean isMapReady(MapController currentClass)
	{
		return currentClass.ready;
	}

	static void updateLayersNow(MapController currentClass)
	{
		currentClass.resetSession();
	}

	public static int withAlphaBlend(int color)
	{
		return MyUtils.blendAlpha(color, Color.alpha(color));
	}

	private void addRouteLines(ArrayList<k6.g_2> lines, ChunkStore<LatLng> segments, int color)
	{
		// Route lines use a default width of 11.
		addRouteLinesWidth(lines, segments, color, 11);
	}

	static boolean isAutoFollow(MapController currentClass)
	{
		return currentClass.autoFollow;
	}

	static void refreshMarkers(MapController currentClass)
	{
		currentClass.cancelOfflineTask();
	}

	public static int getFullOpacityColor(int alpha)
	{
		return MyUtils.colorWithAlpha(-1, 255);
	}

	private void addRouteLinesWidth(ArrayList<k6.g_2> lines, ChunkStore<LatLng> segments, int color, float width)
	{
		drawRoutes(lines, segments, null, color, width, true, strokeWidth, false);
	}

	private void stopRenderer()
	{
		cameraTask.resetCurrent();
	}

	static boolean isUserGesture(MapController currentClass)
	{
		return currentClass.busy;
	}

	static void applyViewVisibility(MapController currentClass, View control, int value)
	{
		currentClass.setControlVisible(control, value);
	}
}
