package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.r0_2;
import androidx.core.content.FileProvider;
import com.github.mikephil.charting.charts.d_2;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.storage.history.SeriesLoader;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import chartaxis.ValueAxis;
import chartdata.SeriesData;
import chartdata.SeriesSet;
import charttouch.TouchHandler;
import app.collect.CollectionUtils;
import app.collect.UnitConverter;
import grouping.BoundPair;
import app.grouping.Clusterer;
import app.grouping.ListUtils;
import app.grouping.ScoreFunction;
import app.log.DebugLog;
import app.map.LocationPair;
import app.meter.MeterHelper;
import app.prefs.StorageHolder;
import app.strava.TrackUploader;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.ServiceListener;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.AsyncTasks;
import app.util.DocumentOps;
import app.util.UiUtils;
import app.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class ActivityTracks
	extends BaseActivity
	implements Refreshable, RefreshNowable, ServiceListener {

	private volatile boolean firstStart = true;
	private volatile boolean paused = false;
	private final Context context = this;
	private volatile ServiceConnection serviceConnection = null;
	private volatile boolean serviceBound = false;
	private volatile boolean loading = false;
	private volatile boolean refreshPending = false;
	private volatile TrackAdapter trackAdapter = null;
	private final ArrayList<TrackEntry> tracks = new ArrayList<>();
	private volatile ListView listView = null;
	private volatile View emptyView = null;
	private volatile View headerView = null;
	private volatile int scrollPosition = 0;
	private volatile androidx.appcompat.app.c_2 dialog = null;
	private final StorageHolder storageHolder = new StorageHolder(this);
	private volatile float lineWidth = 6.0F;
	private volatile float selectedLineWidth = 10.0F;
	private volatile int listMode = 0;
	private final int trackColor = TrackingManager.getTrackColor();
	private volatile String filterText = null;
	private volatile boolean filterActive = false;
	private final TrackUploader trackUploader = new TrackUploader();
	private volatile TrackEntry selectedTrack = null;

	public static class TrackEntry {
		volatile TrackInfo trackFile;
		volatile ChunkStore<LatLng> trackPoints;
		volatile boolean loaded = false;
		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		volatile boolean boundsReady = false;
		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries = new LocationPair();
		final FileUtils.FileSet source;

		public TrackEntry(File[] files, Uri[] uris) {
			source = new FileUtils.FileSet(files, uris);
		}

		public TrackEntry(File[] files) {
			source = new FileUtils.FileSet(files);
		}

		public TrackEntry(Uri[] uris) {
			source = new FileUtils.FileSet(uris);
		}
	}

	public static class DialogHolder {
		public ProgressDialogBuilder dialog;

		public DialogHolder(DialogHolder oldHolder) {
			copyFrom(oldHolder);
		}

		/**
		 * A null holder leaves the current dialog unchanged.
		 */
		public final void copyFrom(DialogHolder oldHolder) {
			if (oldHolder != null) {
				dialog = oldHolder.dialog;
			}
		}
	}

	protected static class ChartController {
		protected static class ChartViews {
			View root;
			d_2 chart;
			ProgressBar progress;
			MaterialButton firstButton;
			MaterialButton secondButton;
			MaterialButton primaryTool;
			MaterialButton fourthButton;
			TextView titleText;
			TextView distanceText;
			TextView durationText;
			TextView rightLabel;
			MaterialButtonToggleGroup toggleGroup;
			r0_2 leftSpinner;
			r0_2 rightSpinner;
			boolean dirty = false;
		}

		protected final Activity activity;
		protected volatile TrackEntry track = null;
		protected final Object dataLock = new Object();
		protected volatile boolean useSecondary = false;
		protected volatile int leftMode = 1;
		protected volatile int rightMode = 10;
		protected final List<Integer> leftModes = new ArrayList<>();
		protected final List<Integer> loadedIds = new ArrayList<>();
		protected final ChartViews views = new ChartViews();
		protected final UnitConverter.Flags chartBuilder = new UnitConverter.Flags();
		protected volatile List<List<Entry>> leftData = null;
		protected volatile List<List<Entry>> rightData = null;
		protected final Object taskLock = new Object();
		protected volatile AsyncTask<?, ?, ?> loadTask = null;
		protected final MyUtils.CancelCheck cancelCheck = new MyUtils.CancelCheck() {
			@Override
			public boolean isCancelled() {
				AsyncTask<?, ?, ?> task = loadTask;
				if (task != null) {
					return task.isCancelled();
				}
				return false;
			}
		};

		/**
		 * The work starts from the show listener, so it runs only once the dialog is visible.
		 * Dismissing the dialog, including a touch outside it, sets the flag that every step
		 * checks.
		 */
		protected void showShareDialog() {
			final AtomicBoolean cancelled = new AtomicBoolean(false);

			ProgressDialogBuilder pdb = UiUtils.createSettingsDialog(activity);
			pdb.setTitleText(AppUtils.getCachedString(R.string.dialogWaitTitle));
			pdb.setMessageText(AppUtils.getCachedString(R.string.dialogScreenshotPreparing));
			pdb.setIndeterminate(true);
			pdb.setCancelable(true);
			pdb.setCanceledOnTouchOutside(true);

			DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					cancelled.set(true);
				}
			};

			DialogInterface.OnShowListener onShow = new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dlg) {
					saveAndShareChart(dlg, cancelled);
				}
			};

			pdb.setOnDismiss(onDismiss);
			pdb.setOnShowListener(onShow);
			pdb.build();
		}

		protected void saveAndShareChart(final DialogInterface dlg, final AtomicBoolean cancelled) {
			File dir = TrackingManager.getDataDir(activity);
			String stamp = DocumentOps.formatSecondStamp(MyUtils.now());

			// The name is stamped to the second, so two shares within the same second write the
			// same file.
			final File bitmapFile = new File(dir, stamp + "_ub_chart_share.png");

			final Bitmap[] bitmap = {null};
			final AtomicBoolean success = new AtomicBoolean(false);

			if (!cancelled.get()) {
				// Capture the chart, save it to a file, then share it; each step is skipped once the dialog is dismissed.
				AsyncTasks.createRunnableTask(
					new Runnable() {
						@Override
						public void run() {
							if (!cancelled.get()) {
								bitmap[0] = ViewUtils.captureBitmap(views.root);
							}
						}
					},
					new Runnable() {
						@Override
						public void run() {
							if (!cancelled.get()) {
								boolean saved = FileUtils.saveBitmap(bitmap[0], bitmapFile);
								success.set(saved);
							}
						}
					},
					new Runnable() {
						@Override
						public void run() {
							// The dialog is dismissed here only when it was not dismissed already.
							// A failed save shows a general error instead of sharing.
							if (!cancelled.get()) {
								if (success.get()) {
									Uri contentUri = FileProvider.getUriForFile(activity, "com.dorvero.urbanbiker.fileprovider", bitmapFile);
									ViewUtils.shareImage(activity, contentUri);
								} else {
									TrackingManager.showResourceToast(R.string.generalError);
								}

								ViewUtils.dismissQuietly(dlg);
							}
						}
					}
				);
			}
		}

		protected void dismissPrimaryPopup() {
			try {
				r0_2 popup = views.leftSpinner;
				if (popup != null) {
					popup.e();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		protected void dismissSecondaryPopup() {
			try {
				r0_2 popup = views.rightSpinner;
				if (popup != null) {
					popup.e();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		/**
		 * Drops selections that are not in the offered list. The right mode is checked first
		 * because the left fallback depends on it. The left mode falls back to the first offered
		 * mode only when the right mode ended up as -1, so at least one series stays selected.
		 * Otherwise the left mode becomes -1.
		 */
		public void fixSelectedModes() {
			final List<Integer> modes = (useSecondary ? loadedIds : leftModes);

			if (!modes.contains(rightMode)) {
				rightMode = -1;
			}

			if (!modes.contains(leftMode)) {
				if (!modes.isEmpty() && -1 == rightMode) {
					leftMode = CollectionUtils.firstOfList(modes);
				} else {
					leftMode = -1;
				}
			}
		}

		protected void clearChartListeners(d_2 chart) {
			if (null != chart) {
				chart.n(null);
			}
		}

		protected void resetChart(d_2 chart) {
			if (null != chart) {
				stopTouchGesture(chart);
				clearChartListeners(chart);
				chart.E();
			}

			updateResetButton();
		}

		/**
		 * If a point is highlighted, the data is not rebuilt; only the listeners are cleared, so
		 * the highlight stays.
		 */
		protected void refreshChart() {
			final d_2 chart = views.chart;

			if (chart != null) {
				if (hasHighlight(chart)) {
					clearChartListeners(chart);
					updateResetButton();
				} else {
					updateChartLocked(chart, chartBuilder);
					resetChart(chart);
				}
			}
		}

		protected void stopTouchGesture(d_2 chart) {
			if (chart != null) {
				TouchHandler listener = (TouchHandler) chart.getOnTouchListener();

				if (listener != null) {
					listener.stopGesture();
				}
			}
		}

		/**
		 * cancel(false) does not interrupt a running task; running work only stops by polling
		 * cancelCheck. The reference is cleared even when no task was running.
		 */
		public void cancelTask() {
			try {
				synchronized (taskLock) {
					if (loadTask != null) {
						loadTask.cancel(false);
					}

					loadTask = null;
				}
			} catch (Exception ignore) {
			}
		}

		/**
		 * Cancels any previous load before starting the new one, so only the newest task is kept
		 * in loadTask. The synchronized block in cancelTask takes the same lock again, which Java
		 * allows.
		 */
		protected void runInBackground(Runnable task) {
			synchronized (taskLock) {
				cancelTask();

				loadTask = new ChartLoadTask(task);
				AsyncTasks.executeParallel(loadTask);
			}
		}

		protected void clearPrimaryChart() {
			clearChart(views.chart);
		}

		protected void clearChart(d_2 chart) {
			if (chart != null) {
				chart.setDrawMarkers(false);
				chart.g();
				resetChart(chart);
			}
		}

		/**
		 * Looks up the Y value at a given X across all series joined end to end. The binary search
		 * requires the joined list to be sorted by X, so the series must follow each other in X
		 * order. Returns null when there are no entries.
		 */
		public Double valueAtX(List<List<Entry>> series, float targetX) {
			List<Entry> all = CollectionUtils.concat(series);
			if (!CollectionUtils.isNotEmpty(all)) {
				return null;
			}

			int idx = Collections.binarySearch(all, new Entry(targetX, 0f), new Comparator<Entry>() {
				@Override
				public int compare(Entry a, Entry b) {
					return Float.compare(a.getX(), b.getX());
				}
			});

			if (idx >= 0) {
				return Double.valueOf(CollectionUtils.getClamped(all, idx).getY());
			} else {
				// A miss returns -(insertionPoint) - 1, so this is insertionPoint + 1. The two
				// indices below are therefore the insertion point and the one before it, and the
				// result is their mean Y. Example: X values 0, 10, 20 and target 15 give idx -3
				// and insertion 3, which averages the Y values at X 20 and X 10.
				int insertion = -idx;

				Entry lower = CollectionUtils.getClamped(all, insertion - 1);
				Entry upper = CollectionUtils.getClamped(all, insertion - 2);

				return ((double) lower.getY() + upper.getY()) / 2.0;
			}
		}

		protected List<SeriesSet> createPrimaryDatasets(List<List<Entry>> series, UnitConverter.Flags builder) {
			List<SeriesSet> result = new ArrayList<>();
			boolean labelled = true;

			// Only the first dataset gets a label, so each axis gets one legend entry however many
			// segments the series has.
			for (List<Entry> values : series) {
				String label = (labelled ? buildLabel(leftMode, builder) : null);
				labelled = false;

				SeriesSet d = new SeriesSet(values, label);
				d.setAxisDependency(ValueAxis.AxisDependency.LEFT);
				styleDataSet(d, MyUtils.withAlpha(resolveColor(leftMode, rightMode), 255));

				result.add(d);
			}

			return result;
		}

		protected List<SeriesSet> createSecondaryDatasets(List<List<Entry>> series, UnitConverter.Flags builder) {
			List<SeriesSet> result = new ArrayList<>();
			boolean labelled = true;

			for (List<Entry> values : series) {
				String label = (labelled ? buildLabel(rightMode, builder) : null);
				labelled = false;

				SeriesSet d = new SeriesSet(values, label);
				d.setAxisDependency(ValueAxis.AxisDependency.RIGHT);
				styleDataSet(d, MyUtils.withAlpha(resolveColor(rightMode, leftMode), 255));

				result.add(d);
			}

			return result;
		}

		/**
		 * Uses the color of the given mode, or the other mode's color when the given mode is -1
		 * (none).
		 */
		protected int resolveColor(int leftMode, int rightMode) {
			if (leftMode == -1) {
				return MeterHelper.MeterColor.colorOf(rightMode);
			} else {
				return MeterHelper.MeterColor.colorOf(leftMode);
			}
		}

		protected String buildLabel(int metric, UnitConverter.Flags builder) {
			String modeLabel = MeterHelper.getModeName(activity, metric);
			String unitLabel = MeterHelper.getUnitLabel(metric, builder);

			return
				MyUtils.joinLabel(modeLabel, unitLabel)
					.toString();
		}

		public void loadTrack(TrackEntry entry, UnitConverter.Flags builder) {
			int[] stored = AppPrefs.getTracksHistoryChartModes();

			// Stored modes are used only when at least two values exist; otherwise the current
			// modes stay.
			if (null != stored && stored.length >= 2) {
				leftMode = stored[0];
				rightMode = stored[1];
			}

			setTrack(entry);
			initChart();

			clearPrimaryChart();

			// Starts from the app's unit flags, then takes levelG and levelF from the caller's
			// flags.
			chartBuilder.copyFrom(TrackingManager.settings.unitFlags);
			chartBuilder.levelG = builder.levelG;
			chartBuilder.levelF = builder.levelF;

			final boolean offline = Constants.isOfflineMode();

			// Offline mode always shows a fixed title. Without a track file the title is empty.
			String title = (offline ? "My Ride \uD83D\uDEB4" : ((entry != null && entry.trackFile != null) ? entry.trackFile.name : ""));
			String duration = "";

			ViewUtils.setText(views.titleText, title);
			ViewUtils.setText(views.durationText, duration);

			// The duration stays empty when the track has no file or no bounds.
			if (entry != null && entry.trackFile != null && entry.trackFile.bounds != null) {
				long ms = entry.trackFile.bounds.duration;
				duration = MyUtils.formatDuration(App.getAppContext(), ms);
			}

			ViewUtils.setText(views.distanceText, duration);
		}

		public void updateModeIcons() {
			final Activity act = activity;

			if (null != views.firstButton) {
				final int mode = leftMode;
				int color = TrackingManager.resolveThemeColor(mode);

				// Mode -1 shows no icon, but its name and color are still set.
				if (mode == -1) {
					views.firstButton.setIcon(null);
				} else {
					int res = MeterHelper.getMeterIcon(mode);
					views.firstButton.setIcon(TrackingManager.createIconDrawable(act, res, color));
				}

				ViewUtils.setTextColor(views.firstButton, color);
				ViewUtils.setText(views.firstButton, MeterHelper.getModeName(activity, mode));
			}

			if (null != views.secondButton) {
				final int mode = rightMode;
				int color = TrackingManager.resolveThemeColor(mode);

				if (mode == -1) {
					views.secondButton.setIcon(null);
				} else {
					int res = MeterHelper.getMeterIcon(mode);
					views.secondButton.setIcon(TrackingManager.createIconDrawable(act, res, color));
				}

				ViewUtils.setTextColor(views.secondButton, color);
				ViewUtils.setText(views.secondButton, MeterHelper.getModeName(activity, mode));
			}
		}

		public void refreshModeIcons() {
			updateModeIcons();
		}

		/**
		 * Each menu item's id is its mode, so the selected item maps straight to a mode. A final
		 * "None" item with id -1 clears the selection.
		 */
		protected void populateMenu(Menu menu, boolean secondary) {
			if (menu != null) {
				List<Integer> entries = (secondary ? loadedIds : leftModes);

				for (Integer mode : entries) {
					int res = MeterHelper.getMeterIcon(mode);
					String title = MeterHelper.getModeName(activity, mode);

					MenuItem mi = menu.add(0, mode, 0, title);
					int color = TrackingManager.resolveThemeColor(mode);
					mi.setIcon(TrackingManager.createMenuIcon(activity, res, Integer.valueOf(color)));
				}

				menu.add(0, -1, 0, R.string.meterModes_None);
			}
		}

		protected boolean hasHighlight(d_2 chart) {
			return null != chart && !chart.s() && chart.getHighlighted() != null;
		}

		/**
		 * Idle means the X scale is within 0.1 of 1, or a point is highlighted.
		 */
		protected boolean isChartIdle(d_2 chart) {
			return null != chart && !chart.s() && (MyUtils.nearlyEquals(chart.getScaleX(), 1.0, 0.1) || null != chart.getHighlighted());
		}

		/**
		 * Both lists are read under dataLock. The result is true only if each side is null or
		 * empty.
		 */
		protected boolean hasNoData() {
			boolean empty = false;

			synchronized (dataLock) {
				List<List<Entry>> left = leftData;
				List<List<Entry>> right = rightData;

				boolean primaryEmpty = (left == null || !CollectionUtils.isNotEmpty(left));
				boolean secondaryEmpty = (right == null || !CollectionUtils.isNotEmpty(right));

				empty = (primaryEmpty && secondaryEmpty);
			}

			return empty;
		}

		protected void runOnBackground(Runnable task) {
			runInBackground(task);
		}

		protected void loadSeries(FileUtils.FileSet fs, String label, List<List<Entry>> store, MyUtils.CancelCheck cancel, final int metric) {
			final boolean secondary = useSecondary;
			final UnitConverter.Flags builder = chartBuilder;

			SeriesLoader.load(fs, label, store, cancel, new SeriesLoader.ValueMapper<Entry>() {
				@Override
				public Entry map(double x, double y) {
					// The secondary X axis is converted from seconds to minutes. Otherwise X goes
					// through the same unit conversion as metric 5. useSecondary is read once, so
					// a change while loading does not mix the two X scales.
					double xConv = (secondary ? UnitConverter.secondsToMinutes(x) : MeterHelper.convertValue(x, 5, builder));
					double yValue = y;

					// Metric 23 is wrapped and metric 25 is floored at zero. Both steps act on the
					// raw value before unit conversion.
					switch (metric) {
						case 23:
							yValue = MyUtils.wrapValue(yValue);
							break;
						case 25:
							yValue = Math.max(0.0, yValue);
							break;
					}

					yValue = MeterHelper.convertValue(yValue, metric, builder);

					return new Entry((float) xConv, (float) yValue);
				}
			});
		}

		protected void reloadPrimary() {
			runOnBackground(new Runnable() {
				@Override
				public void run() {
					d_2 chart = views.chart;
					updateChartLocked(chart, chartBuilder);
					resetChart(chart);
				}
			});
		}

		protected void reloadSecondary() {
			// Listeners are cleared on the calling thread before the update is queued.
			clearChartListeners(views.chart);

			runOnBackground(new Runnable() {
				@Override
				public void run() {
					updateChart(views.chart, chartBuilder);
				}
			});
		}

		protected SeriesData buildChartData(
			d_2 chart,
			float leftLimit,
			float rightLimit,
			List<List<Entry>> leftSeries,
			List<List<Entry>> rightSeries,
			UnitConverter.Flags builder) {

			// When the requested range is empty or inverted (left >= right), each side falls back
			// to the X span of its own series.
			float leftMin = leftLimit;
			float leftMax = rightLimit;
			float rightMin = leftLimit;
			float rightMax = rightLimit;

			if (leftMin >= leftMax && null != leftSeries && CollectionUtils.isNotEmpty(leftSeries)) {
				BoundPair<Entry> bounds = ListUtils.boundaryPair(leftSeries);
				if (bounds != null) {
					leftMin = bounds.first.getX();
					leftMax = bounds.second.getX();
				}
			}

			if (rightMin >= rightMax && null != rightSeries && CollectionUtils.isNotEmpty(rightSeries)) {
				BoundPair<Entry> bounds = ListUtils.boundaryPair(rightSeries);
				if (bounds != null) {
					rightMin = bounds.first.getX();
					rightMax = bounds.second.getX();
				}
			}

			// Density is at least 1, which keeps the divisor nonzero. The cluster count is the
			// chart width in dp, clamped to 100..4000. Example: 1080 px at density 2.625 is about
			// 411 dp, so about 411 clusters.
			final float density = Math.max(1f, MyUtils.dpToPx(activity, 1f));
			final int targetX = Math.round(MyUtils.clamp(100f, chart.getWidth() / density, 4000f));

			List<SeriesSet> datasets = new ArrayList<>();

			{
				List<List<Entry>> clustered = new Clusterer<>(
					leftSeries,
					new ScoreFunction<Entry>() {
						@Override
						public double primaryScore(Entry entry) {
							return entry.getX();
						}

						@Override
						public double secondaryScore(Entry entry) {
							return entry.getY();
						}
					}
				)
					.clusterByCount(targetX, leftMax - leftMin);
				if (CollectionUtils.isNotEmpty(clustered)) {
					datasets.addAll(createPrimaryDatasets(clustered, builder));
				}
			}

			// The right series is added only when its mode differs from the left one, so the same
			// metric is not drawn twice.
			if (rightMode != leftMode) {
				List<List<Entry>> clustered = new Clusterer<>(
					rightSeries,
					new ScoreFunction<Entry>() {
						@Override
						public double primaryScore(Entry entry) {
							return entry.getX();
						}

						@Override
						public double secondaryScore(Entry entry) {
							return entry.getY();
						}
					}
				)
					.clusterByCount(targetX, rightMax - rightMin);
				if (CollectionUtils.isNotEmpty(clustered)) {
					datasets.addAll(createSecondaryDatasets(clustered, builder));
				}
			}

			if (CollectionUtils.isNotEmpty(datasets)) {
				SeriesSet[] array = datasets.toArray(new SeriesSet[0]);
				return new SeriesData(array);
			}

			// Null when neither side produced any dataset.
			return null;
		}

		/**
		 * Builds data for the chart's visible X range. Returns null without a chart.
		 */
		protected SeriesData buildVisibleData(d_2 chart, List<List<Entry>> leftSeries, List<List<Entry>> rightSeries, UnitConverter.Flags builder) {
			if (chart != null) {
				float leftLimit = chart.getLowestVisibleX();
				float maxRight = chart.getHighestVisibleX();

				return buildChartData(chart, leftLimit, maxRight, leftSeries, rightSeries, builder);
			}

			return null;
		}
	}
}
