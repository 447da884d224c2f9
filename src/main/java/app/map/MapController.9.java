package app.map;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartConfig;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.collect.JsonHelper;
import app.collect.CacheDocumentFile;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.map2.MapCache;
import app.prefs.Prefs;
import app.prefs.StorageHolder;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.DocumentOps;
import overlay.ItemManager;
import mapstate.MapLayerState;
import lib.sublimis.utils.BackgroundTask;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import patterns.MapMarker;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapController
{

	/*--------------------------------------------------------------

	View controls

	 ---------------------------------------------------------------*/

	private class MapSearchButton
	{
		private final long fadeDelay = UnitConverter.secondsToNanos(0.25);
		private volatile View anchorView = null;
		private volatile boolean pressed = false;
		private volatile long hideTime = 0;
		private volatile boolean enabled = true;
		private volatile boolean hidden = false;
		private volatile boolean fadeStarted = false;
		private volatile ImageView iconView = null;
		private volatile int iconOffset = 0;

		private void applyIconDrawable()
		{
			ViewUtils.setImageBitmap(iconView, TrackingManager.loadScaledBitmap(activity, R.drawable.ic_search, 1F, getMarkerColor()));
		}

		private void fadeIn(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				v.animate().alpha(1).setStartDelay(0L).setDuration(0L).setInterpolator(new LinearInterpolator()).withEndAction(null).start();
			}
		}

		private void fadeOut(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				v.animate().alpha(0.0F).setStartDelay(2000).setDuration(1500L).setInterpolator(new AccelerateInterpolator()).withEndAction(null);
			}
		}

		private void markTime()
		{
			hideTime = MyUtils.elapsedNanos();
		}

		private void restoreCamera()
		{
			refreshMap();
			// The wait is measured from hideTime, which ACTION_DOWN sets via markTime(), so it
			// ends no earlier than fadeDelay (0.25 s) after the press began.
			MyUtils.waitUntilElapsed(hideTime, fadeDelay);
		}

		private void refreshMap()
		{
			showMenu();
		}

		private void recordTime()
		{
			markTime();
		}

		private boolean animateIconFade(final View v)
		{
			if(ViewUtils.isVisible(v))
			{
				// Three chained stages: up to full alpha in 125 ms, then after 2 s down to 0.35
				// over 1.5 s, then after 5 s more down to 0 over 250 ms. That is about 8.9 s from
				// start to fully transparent.
				v.animate().alpha(1).setStartDelay(0L).setDuration(125L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						v.animate().alpha(0.35F).setStartDelay(2000L).setDuration(1500L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable()
						{
							@Override
							public void run()
							{
								v.animate().alpha(0.00F).setStartDelay(5000L).setDuration(250L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable()
								{
									@Override
									public void run()
									{
										// fadeStarted is set only if the anchor is still visible
										// when the last stage ends. While it is set,
										// updateVisibility() does not restart the chain; hide()
										// clears it so the next show fades again.
										if(ViewUtils.isVisible(anchorView))
										{
											fadeStarted = true;
										}
									}
								});
							}
						});
					}
				});

				return true;
			}

			return false;
		}

		private boolean showIconAndFade()
		{
			animateIconFade(iconView);
			return true;
		}

		/**
		 * Returns 0 when no size is known yet (no mapView, zero height or no iconView), so
		 * onLayout leaves hidden unchanged. It returns 1 when the height left between the insets
		 * holds two icon heights, otherwise -1. Example: height 800 with insets 100 and 600 leaves
		 * 100, which fits a 48 px icon (needs 96).
		 */
		private int verticalFit(int top, int bottom)
		{
			int ret = 0;

			if(mapView != null)
			{
				final int mapHeight = mapView.getHeight();

				if(mapHeight > 0)
				{
					if(iconView != null)
					{
						final int routeBaseHeight = iconView.getHeight();
						final int availableHeight = mapHeight - top - bottom;
						final boolean areBaseButtonsFitting = (availableHeight >= (2 * routeBaseHeight));

						ret = (areBaseButtonsFitting ? 1 : -1);
					}
				}
			}

			return ret;
		}

		public void updateSearchButton()
		{
			applyIconDrawable();
			updateVisibility();
		}

		public void updateVisibility()
		{
			// The button is hidden whenever it is disabled, doesn't fit vertically, or the camera
			// is following. It is shown only once a map exists.
			if(enabled && !hidden && !isFollowingCamera())
			{
				if(hasGoogleMap())
				{
					showIcon();

					// In any UI mode other than 1, the timed fade chain runs, at most once until
					// hide().
					if(AppPrefs.getMapUiMode() != 1)
					{
						if(!fadeStarted)
						{
							showIconAndFade();
						}
					}
					else
					{
						show();
					}
				}
			}
			else
			{
				hide();
			}
		}

		public void hide()
		{
			ViewUtils.setVisibility(iconView, View.GONE);
			fadeStarted = false;
		}

		public void setup()
		{
			iconOffset = (int) MyUtils.dpToPx(activity, 1);

			if(anchorView != null)
			{
				iconView = (ImageView) anchorView.findViewById(R.id.mapSearch);
			}

			if(iconView != null)
			{
				iconView.setOnTouchListener(new View.OnTouchListener()
				{
					// touchHeld is reset on every UP or CANCEL, so restoreCamera() runs at most
					// once per press.
					private volatile boolean touchHeld = false;

					@Override
					public boolean onTouch(View v, MotionEvent e)
					{
						boolean ret = false;

						if(e != null)
						{
							final int action = e.getActionMasked();

							switch(action)
							{
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_UP:
								{
									// An UP or CANCEL with no matching DOWN is not consumed and
									// returns false.
									if(pressed)
									{
										ret = true;

										if(touchHeld) restoreCamera();
										pressed = false;
										fadeOut(iconView);
									}

									touchHeld = false;
									break;
								}

								case MotionEvent.ACTION_DOWN:
								{
									// A second DOWN while already pressed is ignored, so the press
									// time is not moved forward.
									if(!pressed)
									{
										ret = true;

										pressed = true;
										touchHeld = true;
										markTime();
										fadeIn(iconView);
									}
									break;
								}

								default:
								{
									break;
								}
							}
						}

						return ret;
					}
				});
			}

			applyIconDrawable();
			updateVisibility();
		}

		public void show()
		{
			ViewUtils.setAlpha(iconView, 0.0D);
		}

		public void setAnchorView(View anchorView)
		{
			if(anchorView != null)
			{
				this.anchorView = anchorView;
				setup();
			}
		}

		/**
		 * Only the difference between l and r becomes a side margin. Example: l=40, r=10 gives
		 * left 30, right 0; equal values give 0 on both sides. The top margin adds iconOffset (1
		 * dp).
		 */
		public void onLayout(final int l, final int t, final int r, final int b)
		{
			final int leftLayoutPadding = ((l > r) ? (l - r) : 0);
			final int rightLayoutPadding = ((l < r) ? (r - l) : 0);

			ViewUtils.setMargins2(iconView, leftLayoutPadding, t + iconOffset, rightLayoutPadding, b);

			boolean oldHidden = hidden;

			final int fit = verticalFit(t, b);
			switch(fit)
			{
			case -1:
			{
				hidden = true;
				break;
			}

			case 1:
			{
				hidden = false;
				break;
			}

			default:
			{
				break;
			}
			}

			// Visibility is recomputed only when the fit result actually flips hidden.
			if(hidden != oldHidden)
			{
				updateVisibility();
			}
		}

		public void showIcon()
		{
			ViewUtils.setVisibility(iconView, View.VISIBLE);
		}
	}

	private static class TargetMarker
	{
		private volatile ImageView markerView = null;
		private volatile boolean visible = false;

		private void fadeInMarker(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				// The view is made visible when the animation starts and ends at alpha 0.2.
				v.animate().alpha(0.2F).setStartDelay(0L).setDuration(100L).setInterpolator(new LinearInterpolator()).withStartAction(new Runnable()
				{
					@Override
					public void run()
					{
						ViewUtils.setVisible(v, true);
					}
				}).start();
			}
		}

		private void fadeOutMarker(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				// The view is made invisible only after the 200 ms fade completes.
				v.animate().alpha(0.0F).setStartDelay(0L).setDuration(200L).setInterpolator(new LinearInterpolator()).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						ViewUtils.setVisible(v, false);
					}
				}).start();
			}
		}

		/**
		 * The visible flag makes show() and hide() no-ops when repeated, so a running fade is not
		 * restarted.
		 */
		public void hide()
		{
			if(visible)
			{
				visible = false;
				fadeOutMarker(markerView);
			}
		}

		public void attach(View container)
		{
			if(container != null)
			{
				markerView = (ImageView) container.findViewById(R.id.mapTargetMarker);
			}

			// Reset so the first show() after attaching always fades the new view in.
			visible = false;
		}

		/**
		 * Shifts the marker by half the inset difference to centre it in the uncovered area.
		 * Example: l=40, r=10 gives x +15; t=0, b=100 gives y -50.
		 */
		public void layoutMarker(int l, int t, int r, int b)
		{
			int xOffset = ((l > r) ? (l - r) : 0) - ((r > l) ? (r - l) : 0);
			int yOffset = ((t > b) ? (t - b) : 0) - ((b > t) ? (b - t) : 0);

			ViewUtils.setTranslationX(markerView, xOffset / 2.0F);
			ViewUtils.setTranslationY(markerView, yOffset / 2.0F);
		}

		public void show()
		{
			if(!visible)
			{
				visible = true;
				fadeInMarker(markerView);
			}
		}
	}

	public interface CameraListener
	{
		void onCameraChanged(CameraPosition position);
	}

	public class TrackImportTask extends BackgroundTask
	{
		private final ChunkStore<LatLng> points = new ChunkStore<>();
		private volatile boolean fromUri = false;

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				final JSONArray uriArray;

				// Profile mode imports the single profile directory. Otherwise the saved route
				// URIs are used, and if there are none, the saved plain file paths further below.
				if(fromUri)
				{
					uriArray = new JSONArray();

					final Uri uri = MyUtils.fileToUri(ProfileManager.getDirectoryFile());
					if(uri != null)
					{
						JSONObject obj = new JSONObject();
						JsonHelper.putString(obj, "path", uri.toString());
						uriArray.put(obj);
					}
				}
				else
				{
					uriArray = Prefs.getMapRouteUrisArray();
				}

				if(uriArray != null)
				{
					final ArrayList<CacheDocumentFile> docs = new ArrayList<>();

					for(int i = 0; i < uriArray.length(); i++)
					{
						JSONObject obj = JsonHelper.getJsonObjectAt(uriArray, i);

						final String uriStr = JsonHelper.getStringOr(obj, "path", null);

						final Uri uri = MyUtils.parseUri(uriStr);

						if(uri != null)
						{
							// Read permission is taken before the document is opened.
							AppUtils.takeReadUriPermission(uri);

							CacheDocumentFile doc = DocumentOps.fromUri(uri);

							if(doc != null)
							{
								// Directories are expanded to their files with track extensions.
								// Other entries are used as they are.
								if(doc.isDirectory())
								{
									CollectionUtils.addAll(docs, FileUtils.listDocumentsByExtensions(doc, Constants.FileTypes.trackExtensions));
								}
								else
								{
									docs.add(doc);
								}
							}
						}
					}

					for(CacheDocumentFile doc : docs)
					{
						// Cancellation is checked before each document, so a long list stops
						// between files.
						if(isCancelled()) return null;

						if(FileUtils.hasExtension(doc, ".json"))
						{
							// A failing JSON file is logged and skipped; the remaining documents
							// still load.
							try
							{
								InputStream in = AppUtils.openInputStream2(doc.getUri());
								ByteArrayOutputStream out = FileUtils.readAll(in, 4000);

								FileUtils.close(in);

								if(out != null)
								{
									// Extract from JSON
									final JSONObject json = JsonHelper.parseJson(out.toString());
									final NavigationHandler.DirectionsResponse resp = NavigationHandler.parseDirections(JsonHelper.getJsonObject(json, "response"));

									// Only route 0 of a parsed directions response is drawn.
									if(resp != null && CollectionUtils.isNotEmpty(resp.getRoutes()))
									{
										ChunkStore<LatLng> chunks = NavigationHandler.createRoutePolyline(resp, 0);

										if(chunks != null)
										{
											for(ChunkStore.Chunk<LatLng> chunk : chunks.chunks)
											{
												points.addElement(chunk);
												// Each chunk triggers a redraw unless the task has
												// been cancelled.
												if(!isCancelled()) reportProgress(null);
											}
										}
									}
								}
							}
							catch(Exception e)
							{
								DebugLog.logThrowable(e);
							}

							continue;
						}

						ChartStorage.loadTrackDocument(this, points, doc);
					}
				}
				else
				{
					final JSONArray arr = Prefs.getMapRouteArray();

					if(arr != null)
					{
						final ArrayList<File> files = new ArrayList<>();

						for(int i = 0; i < arr.length(); i++)
						{
							JSONObject obj = JsonHelper.getJsonObjectAt(arr, i);

							final String uri = JsonHelper.getStringOr(obj, "path", null);

							if(MyUtils.isNotEmpty(uri))
							{
								File f = new File(uri);

								if(f.isDirectory())
								{
									final File[] trackFiles = FileUtils.listFilesByExtensions(f, Constants.FileTypes.trackExtensions);
									if(trackFiles != null)
									{
										for(File subf : trackFiles)
										{
											if(subf != null && subf.isFile())
											{
												files.add(subf);
											}
										}
									}
								}
								else
								{
									files.add(f);
								}
							}
						}

						for(File file : files)
						{
							if(isCancelled()) return null;

							ChartStorage.loadTrackFile(this, points, file);
						}
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.logThrowable(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// Profile imports clear the route task reference; other imports clear the pending one.
			if(fromUri)
			{
				cancelRouteTask();
			}
			else
			{
				cancelPendingTask();
			}
		}

		@Override
		public void reportProgress(MyUtils.Progress progress)
		{
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(MyUtils.Progress... progresses)
		{
			final ChunkStore<LatLng> chunks;

			// The copy and the trim happen under one lock on points, so no other holder of that
			// lock can add between them.
			synchronized(points)
			{
				chunks = points.copyWithPending();
				points.trim();
			}

			synchronized(getImportLockOf(MapController.this))
			{
				// Checked inside the lock, just before drawing, so a cancel seen here skips the
				// layer update.
				if(!isCancelled())
				{
					if(fromUri)
					{
						// Profile routes use the dash pattern and point limit with widths 5 and 4.
						// Saved routes use routeColor with widths 3 and 2.
						updateTrackLayer(MapController.this, getTripRoutes(MapController.this), chunks, getDashPattern(MapController.this), getPointLimitOf(MapController.this), 5.0F);
						updateTrackLayerAlt(MapController.this, getMarkerRoutes(MapController.this), chunks, withAlphaBlend(getPointLimitOf(MapController.this)), 4.0F);
					}
					else
					{
						updateTrackLayer(MapController.this, getAltRoutes(MapController.this), chunks, getDashPattern(MapController.this), (int) getLayers(MapController.this).routeColor.getValue(), 3.0F);
						updateTrackLayerAlt(MapController.this, getPlannedRoutes(MapController.this), chunks, withAlphaBlend((int) getLayers(MapController.this).routeColor.getValue()), 2.0F);
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		public TrackImportTask setFromUri(boolean f)
		{
			this.fromUri = f;
			return this;
		}
	}

	public class TrackLoadTask extends BackgroundTask
	{
		private final Runnable onFinished;
		private final boolean moveCamera;

		private final ChunkStore<LatLng> points = new ChunkStore<>();
		private final int maxPoints = 1000;

		private volatile long lastPublish = 0;

		private volatile LatLngBounds bounds = null;

		private volatile LatLng firstPoint = null;
		private volatile LatLng startPoint = null;
		private volatile LatLng lastPoint = null;

		/**
		 * baseZoom starts as the layer's trackColor value, and sampleRate as its withAlphaBlend
		 * form. The two feed the primary and secondary track layers.
		 */
		private volatile int baseZoom = ((int) getLayers(MapController.this).trackColor.getValue());
		private volatile int sampleRate = withAlphaBlend(baseZoom);

		public TrackLoadTask(Runnable onFinished, boolean moveCamera)
		{
			this.onFinished = onFinished;
			this.moveCamera = moveCamera;
		}

		@Override
		protected void onPreExecute()
		{
			// A non-null bounds here stops progress updates from extending the bounds builder or
			// refitting the camera.
			bounds = toBounds(getBoundsBuilder(MapController.this));

			if(moveCamera)
			{
				zoomToBoundsWithPadding(bounds, 2);
			}

			moveCameraToCenter(null);
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				// With no storage holder the live track is loaded. Its start falls back to the
				// first saved location.
				if(getStorageHolderOf(MapController.this) == null)
				{
					updateLayersNow(MapController.this);
					ChartStorage.loadCurrentTrack(this, points);

					if(startPoint == null)
					{
						startPoint = UnitConverter.locationToLatLng(Prefs.getFirstLocation());
					}
				}
				else
				{
					final ChartConfig conf;
					final TrackInfo info = getStorageHolderOf(MapController.this).storage;

					if(info != null)
					{
						conf = new ChartConfig<>();

						// Color mode 1 colors the track by the chosen metric, with ranges taken
						// from the track's stats. The secondary layer then uses the fully opaque
						// color.
						if(AppPrefs.getMapTrackColorMode() == 1)
						{
							ChartConfig.MetricType type = ChartConfig.MetricType.fromValue(AppPrefs.getMapTrackColorParameter());
							conf.setMetricType(type);

							conf.setSpeedRange(info.stats.minSpeed, info.stats.maxSpeed);
							// A NaN average speed is passed as 0.
							conf.setAverageSpeed(Smoothing.nanToZero(info.stats.averageSpeed));

							conf.setMaxAltitude(info.stats.getMaxAltitude());
							conf.setMaxSlope(info.stats.getMaxSlope());

							conf.setHeartRateRange(info.stats.getMinHeartRate(), info.stats.getMaxHeartRate());

							conf.setCadenceRange(info.stats.getMinCadence(), info.stats.getMaxCadence());

							conf.setPowerRange(info.stats.getMinPower(), info.stats.getMaxPower());
							conf.setTemperatureRange(info.stats.getMinTemperature(), info.stats.getMaxTemperature());

							getChartStorageOf(MapController.this).applyMetric(type, info.stats);

							sampleRate = getFullOpacityColor(baseZoom);
						}
						else
						{
							// Otherwise the color saved for this track name is used, defaulting to
							// baseZoom.
							baseZoom = Prefs.getMapTrackColor(MyUtils.toSafeString(info.name), baseZoom);
							sampleRate = withAlphaBlend(baseZoom);
						}
					}
					else
					{
						conf = null;
					}

					ChartStorage.loadTrack(this, getStorageHolderOf(MapController.this).utility, ".gpx", points, new LatLng(0, 0), conf);
				}

			}
			catch(Exception e)
			{
				DebugLog.logThrowable(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// The camera and extras are updated only when the task was not cancelled.
			// cancelLocationTask() and onFinished always run.
			if(!isCancelled())
			{
				animateCameraTo(firstPoint, startPoint);

				// Only the live track marks the map as loaded.
				if(getStorageHolderOf(MapController.this) == null) setLoaded(MapController.this, true);

				moveCameraTo(MapController.this, lastPoint);
				if(moveCamera) fitBounds(toBounds(getBoundsBuilder(MapController.this)));

				updateExtras(MapController.this, points.getExtras());
			}

			cancelLocationTask();
			ThreadUtils.runSafe(onFinished);
		}

		@Override
		public void reportProgress(MyUtils.Progress progress)
		{
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(MyUtils.Progress... progresses)
		{
			final ChunkStore<LatLng> chunks;

			synchronized(points)
			{
				chunks = points.copyWithPending();
				points.trim();
			}

			synchronized(getLoadLockOf(MapController.this))
			{
				if(!isCancelled())
				{
					updatePrimaryTrack(MapController.this, getPrimaryRoutes(MapController.this), chunks, baseZoom);
					updateSecondaryTrack(MapController.this, getSecondaryRoutes(MapController.this), chunks, sampleRate);
				}
			}

			// Retried on every update until a snapshot yields a point.
			if(firstPoint == null)
			{
				firstPoint = findLatLngOf(MapController.this, chunks);
			}

			if((getBoundsBuilder(MapController.this) != null) && (bounds == null))
			{
				for(ChunkStore.Chunk<LatLng> chunk : chunks.chunks)
				{
					for(LatLng latlng : chunk.items)
					{
						getBoundsBuilder(MapController.this).include(latlng);
						lastPoint = latlng;
					}
				}

				final long curTime = MyUtils.elapsedMillis();

				// The camera is refit at most once per second while points stream in. Example:
				// with lastPublish 5000, updates at 5800 are skipped and one at 6001 refits.
				if((lastPublish + 1000) < curTime)
				{
					lastPublish = curTime;

					if(moveCamera)
					{
						fitBounds(toBounds(getBoundsBuilder(MapController.this)));
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}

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

	private volatile MapLayerState googleMap = null;
	private volatile CameraListener cameraListener = null;

	private final Object lock = new Object();

	private final ArrayList<MapOverlayItem> gpxRoutes = new ArrayList<>();

	private final ArrayList<MapOverlayItem> gpxRoutesOffline = new ArrayList<>();

	private final ArrayList<MapOverlayItem> tracks = new ArrayList<>();
	private final ArrayList<MapOverlayItem> visibleTiles = new ArrayList<>();
	private final ArrayList<MapOverlayItem> cachedTiles = new ArrayList<>();
	private final ArrayList<MapOverlayItem> altRoutes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> failedTiles = new ArrayList<>();

	private final ArrayList<MapOverlayItem> markersOffline = new ArrayList<>();
	private final ArrayList<MapMarker> markers = new ArrayList<>();

	private volatile MapOverlayLayer activePolyline = null;
	private volatile MapOverlayLayer secondaryTrack = null;

	private final RideRecorder cameraHandler = new RideRecorder(this);

	private final Object loadLock = new Object();
	private volatile TrackLoadTask cameraRefresher = null;

	private final Object guardLock = new Object();
	private volatile TrackImportTask importTask = null;
	private volatile TrackImportTask dashboardListener = null;

	private volatile MapCache mapSession = null;
	private final List<MapTileItem> overlays = new ArrayList<>();
	private final Semaphore downloadPermits = null;

	private volatile boolean dirty = false;
	private volatile boolean autoFollow = false;
	private volatile boolean busy = false;
	private volatile boolean elevationVisible = false;

	private volatile long elapsedTimestamp = 0;
	private final Activity activity;
	/**
	 * The gate is built with a 7 s window.
	 */
	private final TimedValueGate<Object> messageQueue = new TimedValueGate<>(UnitConverter.secondsToNanos(7.0));

	/**
	 * Black at alpha 170 of 255, about 67 % opaque.
	 */
	private final int backgroundColor = Color.argb(170, 0, 0, 0);

	private volatile int loadCount = 0;

	private volatile float strokeWidth = 6.0F;

	private volatile boolean mapLoaded = false;

	private final BooleanFlag boundsBuilder = new BooleanFlag();

	private final ScheduledMapUpdater cameraTask = new ScheduledMapUpdater();
	private final LocationCamera cameraAnimator = new LocationCamera();
	private final TileOverlayManager cacheHelper = new TileOverlayManager();

	/**
	 * Both are final, so every constructor must assign them.
	 */
	private final Runnable showTask, hideTask;

	private volatile LocationPair cameraCheck = null;
	private volatile LocationPair cameraCheckAlt = null;

	private volatile ItemManager<ChartConfig.ChartItem> offlineDownloader = null;
	private volatile ItemRenderer offlineGuard = null;

	private final MapDefaults guard = new MapDefaults();
	private volatile boolean animateCamera = true;

	private final DashboardState featureFlags = new DashboardState();

	/**
	 * Holds the toast shown when creating an offline map fails.
	 */
	private final MyUtils.RunnableHolder errorReporter = new MyUtils.RunnableHolder(new Runnable()
	{
		@Override
		public void run()
		{
			TrackingManager.showToast(R.string.toastErrorCreatingOfflineMap);
		}
	});

	private final ThreadUtils.LooperThread handlerThread;
	private final AtomicReference<Handler> handlerRef;

}
