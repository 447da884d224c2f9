/*
 * Lists recorded tracks from the internal tracks directory and two document-tree folders, merging
 * files that compare equal into one TrackEntry, and shows them in a ListView whose rows load track
 * info and a map preview in background tasks. Tapping a row opens the track on the large map, with
 * a bottom sheet holding the summary from showSummary and the line chart run by ChartController.
 * Long clicks start selection mode; share, view, upload, rename, delete and resume then act on the
 * selected rows, or on currentTrack while a track is open. After the tracks list changes,
 * rebuildAdapter must run, since it recreates the adapter and destroys the row map controllers.
 */
package com.dorvero.urbanbiker;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import app.collect.CacheDocumentFile;
import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map.LocationPair;
import app.map.MapController;
import app.prefs.StorageHolder;
import app.strava.TrackUploader;
import app.tracking.Refreshable;
import app.tracking.RefreshNowable;
import tracking.TrackingListener;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AsyncTasks;
import app.util.DocumentOps;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.ActivityHolder;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import app.meter.MeterFormatter;
import app.meter.MeterHelper;
import app.meter.RideTotals;
import app.numeric.Numbers;
import app.integral.Smoothing;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.util.AppUtils;
import lib.sublimis.utils.ActiveInstance;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;
import androidx.appcompat.app.ActionBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.concurrent.atomic.AtomicBoolean;
import app.map2.MapCache;
import common.Values;
import app.device.SensorHub;
import android.text.TextUtils;
import app.util.UiUtils;
import lib.sublimis.utils.Job;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import java.util.function.Function;
import tracking.TrackRegistry;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import java.util.Arrays;
import android.graphics.Insets;
import android.os.Build;
import android.view.MenuItem;
import android.view.WindowInsets;
import androidx.appcompat.widget.Toolbar;
import com.google.android.gms.maps.MapView;
import com.dorvero.urbanbiker.storage.TracksArchiveTransferWorker;
import com.dorvero.urbanbiker.ui.PinDialog;
import com.dorvero.urbanbiker.ui.SingleChoiceDialog;
import androidx.core.view.WindowInsetsCompat;
import app.prefs.AppSettings;
import app.strava.StravaAuth;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import com.dorvero.urbanbiker.storage.GpxTrackLoader;
import com.dorvero.urbanbiker.storage.TrackArchiveWorker;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import com.dorvero.urbanbiker.ui.TrackEditDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import maps.MapLayerState;
import patterns.MapOverlayItem;
import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import lib.sublimis.utils.ProgressAsyncTask;
import android.view.ViewGroup;
import com.google.android.gms.maps.model.RoundCap;
import googlemap.MapUiSettings;
import lib.sublimis.utils.Worker;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import androidx.appcompat.widget.PopupMenu;
import app.chart.SvgChart;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.dorvero.urbanbiker.ui.TextMarkerView;
import com.dorvero.urbanbiker.storage.ChartStorage.TagValue;
import android.graphics.Bitmap;
import androidx.appcompat.widget.PopupMenu;
import com.github.mikephil.charting.charts.LineChart;
import com.dorvero.urbanbiker.storage.history.SeriesLoader;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.BarLineChartTouchListener;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import app.grouping.Pair2;
import app.grouping.Clusterer;
import app.grouping.ListUtils;
import app.grouping.ScoreFunction;
import com.dorvero.urbanbiker.ui.BaseDialog;
import java.lang.ref.Reference;
import lib.sublimis.utils.ProgressTask;

/**
 * Implements the refresh and tracking-listener callbacks; both onDataChanged and the Refreshable
 * refresh end in a full reload of the track list through startLoading, which rescans every
 * location and replaces the list.
 */
public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable,
		TrackingListener
{

	/**
	 * One list row: a track that may be stored as internal files, as document Uris, or both. The
	 * adapter fills the volatile fields lazily on background tasks (trackFile in loadTrack,
	 * trackPoints in loadPreview), and the UI thread reads them after the task has finished.
	 */
	public static class TrackEntry
	{
		/**
		 * Parsed track info; null until ChartStorage.loadInfo has run for this entry. bindRow and
		 * bindTrack skip entries where it is still null, and the rename and resume flows need it
		 * before they do anything.
		 */
		volatile TrackInfo trackFile;
		/**
		 * Preview points split into chunks. Null means no preview load has been tried yet, so
		 * loadPreview starts one; an empty store after loading makes drawTrackPolylines show the
		 * no-map status instead of lines.
		 */
		volatile ChunkStore<LatLng> trackPoints;
		volatile boolean loaded = false;

		/**
		 * Built once from the preview chunks on the first draw and reused afterwards.
		 * drawTrackPolylines changes width, colour and z-index of these same objects before each
		 * addPolyline call, so whatever it sets last stays on them.
		 */
		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		/**
		 * Handed to the large map by bindTrack through setTrackBounds and zoomToBoundsWithPadding,
		 * and by the centre-on-track menu action; the row previews use boundsBuilder instead.
		 */
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		/**
		 * Set once boundsBuilder has taken every preview point, so later draws of the same entry
		 * skip the scan; it is read and written only while holding the boundsBuilder monitor.
		 */
		volatile boolean boundsReady = false;
		
		/**
		 * Passed to the large map as its listener and track-stop target in bindTrack; the entry
		 * owns both objects so they stay with the track across map bindings.
		 */
		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries   = new LocationPair();

		/**
		 * Where the track's archives live; loading, sharing, deleting, renaming and resuming all
		 * read the files or Uris from this set.
		 */
		final FileUtils.FileSet source;



		/**
		 * Used when a group holds both internal files and documents; buildEntry picks this or one
		 * of the single-kind constructors by which of its two lists are non-empty.
		 */
		public TrackEntry(File[] files, Uri[] documents) {
			source = new FileUtils.FileSet(files, documents);
		}

		public TrackEntry(File[] files) {
			source = new FileUtils.FileSet(files);
		}

		public TrackEntry(Uri[] documents) {
			source = new FileUtils.FileSet(documents);
		}
		/**
		 * Selection flag toggled by a long click; getSelectedTrack and getSelectedTracks read it,
		 * so it decides the targets of the list actions and the selection count in the title.
		 */
		volatile boolean selected = false;
		/**
		 * Accumulates every preview point for the row map camera; guarded by synchronizing on the
		 * builder itself, since two draws of the same entry can run from different rows.
		 */
		final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		/**
		 * The first point is set only while still null, whereas lastPoint is overwritten for every
		 * point, so after one scan they hold the two ends of the preview.
		 */
		final AtomicReference<LatLng> firstPoint = new AtomicReference<>();
		final AtomicReference<LatLng> lastPoint = new AtomicReference<>();
	}


	/**
	 * A mutable slot for a progress dialog, letting ResumeTask be created before its dialog is
	 * built and receive the dialog later through attachHolder.
	 */
	public static class DialogHolder
	{
		public ProgressDialogBuilder dialog;

		/**
		 * Copies the dialog from source; a null source gives an empty holder, which is how
		 * showProgressDialog creates both of its holders.
		 */
		public DialogHolder(DialogHolder source)
		{
			copyFrom(source);
		}

		/**
		 * A null source leaves the current dialog unchanged.
		 */
		public final void copyFrom(DialogHolder source)
		{
			if(source != null)
			{
				dialog = source.dialog;
			}
		}
	}


	/**
	 * Serializes the swaps of activeInstanceRef between showProgressDialog, which installs a new
	 * task, and ResumeTask.onPostExecute, which empties the slot.
	 */
	private static final Object dialogLock = new Object();

	/**
	 * Guards the lazy one-time lookup of loadingText and valuePlaceholder.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Weak reference to the running ResumeTask. It is static so it spans activity instances, and a
	 * new resume cancels whatever task it still points to before starting its own.
	 */
	private static final AtomicReference<WeakReference<?>> activeInstanceRef = new AtomicReference<>();

	private static volatile String lastRideTitle = null;
	private static volatile String lastTrackName = null;

	/**
	 * True selects the row1 layout (see isSimpleRowLayout) unless the layout is compact;
	 * resetToLocalMode sets it and enableExpandedMode clears it, each followed by an adapter
	 * rebuild.
	 */
	private volatile boolean active = true;
	/**
	 * While true, row clicks, long clicks and row-map clicks do nothing; isFilterMode reports it
	 * to the map controllers as their auto mode.
	 */
	private volatile boolean busy = false;

	private final Context context = this;

	private volatile ServiceConnection serviceConnection10 = null;
	/**
	 * When true, setActionBarTitle shows the folder name with the selection count instead of the
	 * default list title.
	 */
	private volatile boolean isBound = false;

	/**
	 * Selection mode: shows the button bar, switches the menu to the selection items and makes
	 * Back leave selection before finishing the activity.
	 */
	private volatile boolean hasSelection = false;
	/**
	 * True while a track is open on the large map; share, rename, view and the menu then act on
	 * currentTrack instead of the selected rows.
	 */
	private volatile boolean hasCurrentTrack = false;


	/**
	 * Replaced by every rebuildAdapter call; all adapters built here share the tracks list below.
	 */
	private volatile TrackAdapter adapter = null;
	/**
	 * Backing list of the adapter; the loader's onPostExecute replaces its whole content on the UI
	 * thread.
	 */
	private final ArrayList<TrackEntry> tracks = new ArrayList<>();

	private volatile ListView listView = null;
	private volatile View emptyView = null;
	private volatile View progressView = null;
	private volatile int bottomSheetState = 0;
	private volatile int selectedIndex = 0;

	/**
	 * Last share dialog shown; the item-click listeners of its choice list press its positive
	 * button, and shareFiles dismisses it before starting the chooser.
	 */
	private volatile AlertDialog dialog = null;



	/**
	 * Built off the UI thread by TrackingManager.runInBackground in onCreate; until then get() may
	 * return null, and animateShareOverlay falls back to a plain visibility change.
	 */
	private final ThreadUtils.SafeFuture<Animation> toolbarShowAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.toolbar_bottom_show);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Makes the bar visible as the animation starts, so it is seen while
						// sliding in.
						ViewUtils.setVisible(getButtonBar(ActivityTracks.this), true);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}

			return anim;
		}
	});

	/**
	 * Counterpart of toolbarShowAnim; the bar is hidden only when the animation ends, so it stays
	 * visible while sliding out.
	 */
	private final ThreadUtils.SafeFuture<Animation> toolbarHideAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.toolbar_bottom_hide);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ViewUtils.setVisible(getButtonBar(ActivityTracks.this), false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			}

			return anim;
		}
	});

	/**
	 * Played by openTrack on the map container. Its start marks the track as shown and redraws the
	 * list; its end lays out and reloads the track on the map, then refreshes the chart.
	 */
	private final ThreadUtils.SafeFuture<Animation> mapShowAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.map_view_show);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						try {
							// Resets the large map before the track flags change, so the rebuilt
							// list, buttons and menu see the open-track state.
							getTrackMap(ActivityTracks.this).resetView();

							setTrackShown(ActivityTracks.this, true);

							ActivityTracks.this.refreshTrackList();

						}
						catch(Exception e) {
							DebugLog.logThrowable(e);
						}

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						getTrackMap(ActivityTracks.this).updateTrackLayout();

						// The track is loaded anew: the lines of a load started as the map was shown
						// are cleared first, as the map's own redraws do.
						getTrackMap(ActivityTracks.this).clearAll();
						getTrackMap(ActivityTracks.this).startLocationTask(new Runnable() {
							@Override
							public void run() {
								// Runs after the location task completes; refresh on the chart
								// controller initialises the chart views once and starts the
								// series load.
								ActivityTracks.this.bottomSheetCallback.refresh();
							}
						}, true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}

			return anim;
		}
	});

	/**
	 * Played by closeTrack while the map is still shown; the track layers are removed only when it
	 * ends, so the track stays drawn during the slide.
	 */
	private final ThreadUtils.SafeFuture<Animation> mapHideAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.map_view_hide);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Keeps the container visible for the length of the animation and resets
						// the title to the list title, since hasCurrentTrack is already false.
						ViewUtils.setVisibility(ActivityTracks.this.resumeController.getMapContainer(), View.VISIBLE);

						// Hide title
						ActivityTracks.this.setActionBarTitle(null);
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						// Hides the overlay and the track layers, then redraws the rows, which no
						// longer belong to an open track.
						ActivityTracks.this.hideShareOverlay();

						getTrackMap(ActivityTracks.this).hideTrackLayers();

						if(getListView(ActivityTracks.this) != null) {
							getListView(ActivityTracks.this).invalidateViews();
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}

			return anim;
		}
	});

	/**
	 * Upload dialog controller, despite its name; exportCurrentTrack gives it the track and
	 * source, the refresh timer redraws its views, and the auth results in onActivityResult,
	 * onNewIntent and onResume are passed to it.
	 */
	private final TrackUploader chartController = new TrackUploader(this);

	/**
	 * Given to StravaAuth.handleAuthIntent so the upload dialog is redrawn once an authorisation
	 * result has been handled.
	 */
	private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable()
	{
		@Override
		public void run()
		{
			getChartController(ActivityTracks.this).updateDialogViews();
		}
	};

	/**
	 * One-second poll while the activity is started: triggered in onStart and disabled in onStop.
	 * Each run reschedules itself only while isReady() holds, and redraws the upload dialog when
	 * it is showing.
	 */
	private final ThreadUtils.DelayedTask refreshTimer = new ThreadUtils.DelayedTask(0L)
	{
		@Override
		protected void onRun()
		{
			// Posts the task to the UI thread rather than running it in place, so run() touches
			// views only on the UI thread.
			TrackingManager.postToUi(this);
		}

		@Override
		protected void onStop()
		{
			TrackingManager.removeFromHandler(this);
		}

		@Override
		public void run()
		{
			if(isReady())
			{
				if(getChartController(ActivityTracks.this).isDialogShowing())
				{
					getChartController(ActivityTracks.this).updateDialogViews();
				}

				TrackingManager.postDelayedToUi(this, 1000L);
			}
		}
	};


	private volatile float chartZoomX = 6.0F;
	private volatile float chartZoomY = 10.0F;
	/**
	 * Loaded from Prefs in onCreate and exposed through getChartIndex.
	 */
	private volatile int chartIndex = 0;


	private final int defaultUnits = TrackingManager.getAccentColor();



	/**
	 * Prefix of the title built by buildTitle; null gives an empty prefix.
	 */
	private volatile String folderName = null;

	/**
	 * Set in onCreate when maps are disabled: the large map is removed, rows show no map and load
	 * no preview, the sheet may hide, Back closes an open track at once and the centre menu item
	 * stays hidden.
	 */
	private volatile boolean compactLayout = false;

	/**
	 * Shows the GPS-active toast for a refused resume; handed out through getGpsResumeError.
	 */
	private final MyUtils.RunnableWrapper gpsResumeError = new MyUtils.RunnableWrapper(new Runnable()
	{
		@Override
		public void run()
		{
			TrackingManager.showToastText(R.string.toastTrackResumeGpsActiveError);
		}
	});

	/**
	 * Holds the open track's source and info; the large map reads it after onCreate passes it to
	 * setTrackSource, and bindTrack rewrites both fields for each newly opened track.
	 */
	private final StorageHolder trackFilter = new StorageHolder();

	private volatile TrackEntry currentTrack = null;

	private volatile View contentView = null;

	/**
	 * The large map. Its ready callback rebuilds the adapter and turns on gestures, fence fill and
	 * the track panel, with auto mode following busy.
	 */
	private final MapController resumeController = new MapController(this,
			new Runnable() {
				@Override
				public void run() {
					ActivityTracks.this.rebuildAdapter();

					getTrackMap(ActivityTracks.this).setAutoMode(ActivityTracks.this.isFilterMode());
					getTrackMap(ActivityTracks.this).setMapGestures(true);
					getTrackMap(ActivityTracks.this).updateFenceFill(true);
					getTrackMap(ActivityTracks.this).updateTrackPanel(true);
				}
			}, null, true)
			.setFenceSkipped(true);


	/**
	 * One controller per row map, created in bindRow. Lifecycle calls are forwarded to each of
	 * them, and rebuildAdapter destroys and clears them because the old rows are dropped with the
	 * old adapter.
	 */
	private final List<MapController> controllers = new ArrayList<>();
	private volatile SwipeRefreshLayout swipeRefresh = null;
	private volatile NestedScrollView scrollView = null;


	/**
	 * Runs the line chart in the bottom sheet; bindTrack hands it the track and onDestroy cancels
	 * its load.
	 */
	private final ChartController bottomSheetCallback = new ChartController(this);


	static void updateAfterLoad(ActivityTracks activity) {
		activity.refreshTrackList();
	}

	/**
	 * Actions of the single-track share dialog: position 0 opens the multi-choice share dialog, 1
	 * opens the track as GPX in an external viewer; other positions do nothing.
	 */
	private void dispatchAction(int actionId) {
		switch(actionId) {
			case 0:
				showShareChoices();
				break;


			case 1:
				// The open track wins over the selection, matching how showShareDialog picked its
				// target.
				viewTrackAsGpx(hasCurrentTrack ? currentTrack : adapter.getSelectedTrack());
				break;
		}
	}

	public static CharSequence getSummaryText(ActivitySummary.FormattedText summary) {
		return getDisplayTextOrDefault(summary);
	}

	/**
	 * Fills the energy model of the summary from the track's profile: its rider and vehicle
	 * weights (the global ones as fallback), the wheels, the power coefficients, efficiency, basal
	 * rate and power source mode.
	 */
	private static void loadEnergyParams(UUID profileId, UnitConverter.EnergyParams params) {
		// Per-profile weights fall back to the global ones. totalWeight is rider plus vehicle
		// only, e.g. 70 + 12 = 82, while wheelsWeight is one wheel's weight times the wheel count,
		// e.g. 1.5 × 2 = 3.0.
		params.driverWeight = Prefs.getWeightRider(profileId, Prefs.getWeightRider());
		params.vehicleWeight = Prefs.getWeightVehicle(profileId, Prefs.getWeightVehicle());
		params.wheelsWeight = Prefs.getWeightWheel() * Prefs.getWeightWheelCount();
		params.totalWeight = params.driverWeight + params.vehicleWeight;
		params.dragArea = Prefs.getPowerCoefDragArea();
		params.rollResistance = Prefs.getPowerCoefRoll();
		params.efficiency = Prefs.getEnergyCoefEfficiency();
		params.basalRate = Prefs.getEnergyCoefBmr();
		// The power source mode is read per profile with 0 as default; showSummary maps 1, 2 and 3
		// to their texts and any other value to mode 0's text.
		params.powerSourceWeight = Prefs.getPowerSourceMode(profileId, 0);
	}

	/**
	 * Relay for the summary's power-source button; the track's author id arrives here as trackId.
	 */
	static void loadTrackById(ActivityTracks activity, UUID trackId, TrackInfo entity, UnitConverter.Snapshot unitSnapshot) {
		activity.showPowerSourceWeightDialog(trackId, entity, unitSnapshot);
	}

	/**
	 * Share action of the multi-track dialog: 0 shares GPX files extracted from each archive, 1
	 * shares the archives. More than 100 tracks get the limit dialog, and a share that returns
	 * false gets the error dialog; a null list passes the limit check and then fails as a share.
	 */
	private void dispatchLoadedTracks(int actionId, List<TrackEntry> loadedTracks) {
		// Too many tracks to handle at once
		if(loadedTracks != null && loadedTracks.size() > 100) {
			showShareLimitDialog();

			return;
		}

		switch(actionId) {
			case 0:
				if(!shareTracksAsGpx(loadedTracks)) {
					showShareErrorDialog();
					return;
				}
				break;

			case 1:
				if(!shareTracksAsZip(loadedTracks)) {
					showShareErrorDialog();
					return;
				}
				break;
		}
	}

	/**
	 * Spannable text is returned as is, other text is wrapped by MyUtils.makeSpannable, and null
	 * becomes an empty string.
	 */
	public static CharSequence toSpannable(CharSequence text) {
		return text != null ?
				(text instanceof Spannable ? text : MyUtils.makeSpannable(text, null))
				:
				"";
	}

	static void relayTracksChanged(ActivityTracks activity) {
		activity.onTracksChanged();
	}

	/**
	 * Scans the three track locations on a background task and replaces the list on the UI thread
	 * when done; swipe refresh, the refresh menu item, folder picks, data changes and the storage
	 * permission all end here.
	 */
	private void loadTracksInBackground() {

		// Entries are built in doInBackground into the task's own list and copied into tracks only
		// in onPostExecute, so the adapter never sees a half-built list.
		class TrackListLoader extends AsyncTask<Void, Void, Void> {
			final ArrayList<TrackEntry> entries = new ArrayList<>();

			@Override
			protected void onPreExecute() {
			}

			/**
			 * Splits one group into internal files and document Uris, ignoring other object types;
			 * returns null for a group with neither, which the caller drops.
			 */
			private TrackEntry buildEntry(List<Object> items) {
				List<File> fileList = new ArrayList<>();
				List<Uri>  docList = new ArrayList<>();

				for(Object item : items) {
					if(item instanceof File) {
						fileList.add((File)item);
					}
					else if(item instanceof CacheDocumentFile) {
						docList.add(((CacheDocumentFile)item).getUri());
					}
				}

				if(!fileList.isEmpty() && !docList.isEmpty()) {
					return new TrackEntry(fileList.toArray(new File[0]), docList.toArray(new Uri[0]));
				}
				else if(!fileList.isEmpty()) {
					return new TrackEntry(fileList.toArray(new File[0]));
				}
				else if(!docList.isEmpty()) {
					return new TrackEntry(docList.toArray(new Uri[0]));
				}

				// Fallback
				return null;
			}

			@Override
			protected Void doInBackground(Void... nothing) {
				try {
					// Synchronized because the two posted tasks add to it while the local task
					// runs on this thread.
					final List<Object> items = Collections.synchronizedList(new ArrayList<>());

					// Internal tracks directory; this task runs directly on the loader thread
					// below rather than being posted.
					final ThreadUtils.SafeFuture<Void> localTask = new ThreadUtils.SafeFuture<>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								List<File> files = ChartStorage.getTrackFiles();

								if(CollectionUtils.isNotEmpty(files)) {
									items.addAll(files);
								}
							}
							catch(Exception e) {
								DebugLog.logThrowable(e);
							}

							return null;
						}
					});

					// Track archives with the .track.zip suffix in the document tree chosen as
					// data storage.
					final ThreadUtils.SafeFuture<Void> externalTask = new ThreadUtils.SafeFuture<>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								List<CacheDocumentFile> files = FileUtils.listDocuments(
										DocumentOps.fromUri(AppPrefs.getStorageTracksUri()), new String[]{".track.zip"});

								if(CollectionUtils.isNotEmpty(files)) {
									items.addAll(files);
								}
							}
							catch(Exception e) {
								DebugLog.logThrowable(e);
							}

							return null;
						}
					});

					// Track archives with the .track.zip suffix in the separate tracks folder
					// chosen for viewing.
					final ThreadUtils.SafeFuture<Void> internalTask = new ThreadUtils.SafeFuture<>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								List<CacheDocumentFile> files = FileUtils.listDocuments(
										DocumentOps.fromUri(AppPrefs.getTracksFolderUri()), new String[]{".track.zip"});

								if(CollectionUtils.isNotEmpty(files)) {
									items.addAll(files);
								}
							}
							catch(Exception e) {
								DebugLog.logThrowable(e);
							}

							return null;
						}
					});


					// The two document scans run on other threads while the local scan runs here.
					TrackingManager.postImmediate(externalTask);
					TrackingManager.postImmediate(internalTask);


					localTask.run();

					// Waits for all three scans; a scan that fails logs inside its own task and
					// leaves items with what the other scans found.
					try {
						localTask.get();
						externalTask.get();
						internalTask.get();
					}
					catch(Exception e) {
						DebugLog.logThrowable(e);
					}

					// Sorting by the track comparator puts items of the same track next to each
					// other, so one pass can group them; an internal file and a document copy of
					// one ride that compare equal end up in a single TrackEntry holding both.
					Comparator<Object> comparator = ChartStorage.getTrackComparator();

					MyUtils.sortList(items, comparator);

					// Group consecutive items that compare equal into one entry
					List<Object> current = new ArrayList<>();

					for(Object item : items) {
						// A new group starts when the item differs from the current group's first
						// item; the finished group becomes one entry, or nothing if buildEntry
						// returns null.
						if(!current.isEmpty() && comparator.compare(current.get(0), item) != 0) {
							TrackEntry entry = buildEntry(current);

							if(entry != null) {
								entries.add(entry);
							}

							current.clear();
						}

						current.add(item);
					}

					// Flushes the last group, which the loop leaves open.
					if(!current.isEmpty()) {
						TrackEntry entry = buildEntry(current);

						if(entry != null) {
							entries.add(entry);
						}
					}
				}
				catch(Exception e) {
					DebugLog.logThrowable(e);
				}

				return null;
			}

			/**
			 * UI thread: publishes the entries, toggles the empty layout, then rebuilds the
			 * adapter and stops the refresh spinner.
			 */
			@Override
			protected void onPostExecute(Void nothing) {
				getTracks(ActivityTracks.this).clear();
				getTracks(ActivityTracks.this).addAll(entries);


				// Empty list: the access hint shows only without storage access, and the top link
				// is hidden so the hint does not appear twice.
				if(getTracks(ActivityTracks.this).isEmpty()) {
					setViewVisibilityById(R.id.tracksEmptyLayout, View.VISIBLE);
					setTextViewText(R.id.emptyText, R.string.tracksHistoryListEmpty);
					setViewVisibilityById(R.id.giveAccessText, hasStorageAccess() ? View.GONE : View.VISIBLE);
					setViewVisibilityById(R.id.topLinkLayout, View.GONE);
				}
				else {
					setViewVisibilityById(R.id.tracksEmptyLayout, View.GONE);

					updateAfterLoad(ActivityTracks.this);
				}


				getAdapter(ActivityTracks.this).notifyDataSetChanged();

				if(getListView(ActivityTracks.this) != null) {
					getListView(ActivityTracks.this).invalidateViews();
				}

				// Hides the button bar overlay; the adapter is rebuilt so rows are inflated
				// against the new list.
				ActivityTracks.this.animateShareOverlay(false);

				ActivityTracks.this.rebuildAdapter();

				ActivityTracks.this.setSwipeRefreshing(false);
			}
		}

		AsyncTasks.executeParallel(new TrackListLoader());
	}


	/**
	 * Reads the tracks folders again and rebuilds the list.
	 */
	@Override
	public void refresh() {
		startLoading();
	}

	private void onTracksChanged() {
		refresh();
	}

	/**
	 * Rebuilds the adapter, then refreshes buttons, menu and title through refreshUi.
	 */
	private void refreshTrackList() {
		rebuildAdapter();
		refreshUi();
	}

	static int getShareChoice(ActivityTracks activity) {
		return activity.shareChoice;
	}

	static void setShareChoice(ActivityTracks activity, int choice) {
		activity.shareChoice = choice;
	}

	static int getMultiShareChoice(ActivityTracks activity) {
		return activity.multiShareChoice;
	}

	static void setMultiShareChoice(ActivityTracks activity, int choice) {
		activity.multiShareChoice = choice;
	}

	static AlertDialog getAlertDialog(ActivityTracks activity) {
		return activity.dialog;
	}

	static void relaySetTrackSelected(ActivityTracks activity, TrackEntry entry, boolean dontCollapse) {
		activity.bindTrack(entry, dontCollapse);
	}

	static void runAction(ActivityTracks activity, int actionId) {
		activity.dispatchAction(actionId);
	}

	/**
	 * Single entry point for a reload, used by refresh and the picker result handlers.
	 */
	private void startLoading() {
		loadTracksInBackground();
	}
	
	private volatile boolean firstRun = true;
	
	/**
	 * Binding returned by ServiceMain.bindToService in onCreate; onDestroy unbinds it and clears
	 * the field.
	 */
	private volatile ServiceConnection serviceConnection = null;
	
	private volatile boolean selection = false;
	
	private volatile boolean deselection = false;
	
	private volatile int scrollOffset = 0;
	
	private final int accentColor = TrackingManager.getAccentColor();
	
	/**
	 * Fills every row of the bottom-sheet summary from the track's RideTotals and energy
	 * parameters. It can run again for the same track, as the power-source dialog and the rename
	 * flow do, and each call rewrites every row and listener.
	 */
	private void showSummary(TrackInfo track)
	{
		// A null track or null totals leaves the summary as it was.
		if (track != null)
		{
			UUID profileId = MyUtils.toUuid(track.author);
			RideTotals totals = track.bounds;
			
			if (totals != null)
			{
				RideTotals.touch(totals);
				// The track's own params object is refilled from the current profile preferences,
				// so the summary shows the present settings; later rows change its powerMode field
				// before each formatting call.
				UnitConverter.EnergyParams params = track.energyParams;
				loadEnergyParams(profileId, params);
				
				View headerView = findViewById(R.id.headerRow);
				TextView titleView = headerView.findViewById(R.id.title);
				
				// Demo mode shows a fixed title, date, device and the current profile name instead
				// of the recorded ones.
				if (DemoMode.isEnabled())
				{
					setViewText(titleView, "My Ride \ud83d\udeb4");
				}
				else
				{
					setViewText(titleView, getTrackDisplayName(track));
				}
				
				// Tapping the title toggles between a single line and the full text
				ViewUtils.setClickListener(titleView, new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						if (titleView.getEllipsize() != null)
						{
							titleView.setEllipsize(null);
							titleView.setMaxLines(Integer.MAX_VALUE);
							return;
						}
						
						titleView.setEllipsize(TextUtils.TruncateAt.END);
						titleView.setMaxLines(1);
					}
				});
				
				long lastTime;
				
				if (DemoMode.isEnabled())
				{
					// The demo date is five minutes before now; otherwise the first activity time
					// is used, with 0 or less shown as the placeholder.
					lastTime = MyUtils.currentTimeMillis() - UnitConverter.minutesToMillis(5.0);
				}
				else
				{
					lastTime = totals.firstActivityDate;
				}
				
				String lastDateText = lastTime > 0L ? MyUtils.formatDate(context, lastTime) : getValuePlaceholder();
				setChildText(headerView, R.id.lastDate, lastDateText);
				
				String deviceName;
				
				if (DemoMode.isEnabled())
				{
					deviceName = "Google Android";
				}
				else
				{
					TrackInfo.DeviceInfo device = track.device;
					// Device names are sanitised before display; a missing device shows the
					// placeholder.
					deviceName = device != null ? MyUtils.sanitizeText(device.name) : getValuePlaceholder();
				}
				
				View deviceNameRow = findViewById(R.id.deviceNameRow);
				setChildText(deviceNameRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceName));
				setChildText(deviceNameRow, R.id.valueColumn, deviceName);
				bindSummaryClick(deviceNameRow, R.string.summaryDeviceName, R.string.summaryDeviceNameInfo, 0);
				
				String profileName = DemoMode.isEnabled() ? ProfileManager.getCurrentName()
						: track.profileName != null ? MyUtils.sanitizeText(track.profileName) : getValuePlaceholder();
				View profileNameRow = findViewById(R.id.profileNameRow);
				setChildText(profileNameRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryProfileName));
				setChildText(profileNameRow, R.id.valueColumn, profileName);
				bindSummaryClick(profileNameRow, R.string.summaryProfileName, R.string.summaryProfileNameInfo, 0);
				
				TextView notesView = headerView.findViewById(R.id.notes);
				
				// Notes are hidden and emptied when there is no comment, so a previously shown
				// track's notes do not linger.
				if (MyUtils.isNotEmpty(track.comment))
				{
					ViewUtils.setText(notesView, track.comment);
					ViewUtils.setVisible(notesView, true);
				}
				else
				{
					ViewUtils.setVisible(notesView, false);
					ViewUtils.setText(notesView, "");
				}
				
				// Tapping the notes toggles between two lines and the full text
				ViewUtils.setClickListener(notesView, new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						if (notesView.getEllipsize() != null)
						{
							notesView.setEllipsize(null);
							notesView.setMaxLines(Integer.MAX_VALUE);
							return;
						}
						
						notesView.setEllipsize(TextUtils.TruncateAt.END);
						notesView.setMaxLines(2);
					}
				});
				
				View startTimeRow = findViewById(R.id.startTimeRow);
				long startTime = totals.firstActivityDate;
				String startTimeText = startTime > 0L ? MyUtils.formatDateTime(context, startTime) : getValuePlaceholder();
				setChildText(startTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryStartedDatetime));
				setChildText(startTimeRow, R.id.valueColumn, startTimeText);
				
				View endTimeRow = findViewById(R.id.endTimeRow);
				long endTime = totals.lastActivityDate;
				String endTimeText = endTime > 0L ? MyUtils.formatDateTime(context, endTime) : getValuePlaceholder();
				setChildText(endTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryEndedDatetime));
				setChildText(endTimeRow, R.id.valueColumn, endTimeText);
				
				// The recorded elapsed time; shown as the placeholder when it is shorter than the
				// moving duration.
				double totalTime = totals.getElapsedTime();
				ActivitySummary.FormattedText totalTimeValue = MeterFormatter.formatTime(this, totalTime);
				totalTimeValue.unit = null;
				View totalTimeRow = findViewById(R.id.totalTimeRow);
				
				if (totalTime < totals.getDuration())
				{
					totalTimeValue.text = getValuePlaceholder();
				}
				
				setChildText(totalTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryTotalTime));
				setChildText(totalTimeRow, R.id.valueColumn, getSummaryText(totalTimeValue));
				bindSummaryClick(totalTimeRow, R.string.summaryTotalTime, R.string.summaryTotalTimeInfo, 0);
				
				ActivitySummary.FormattedText distanceValue = MeterFormatter.formatDistance(this, totals.getDistance(), false);
				View distanceRow = findViewById(R.id.distanceRow);
				setChildText(distanceRow, R.id.typeColumn, MeterHelper.getModeName(context, 5));
				setChildText(distanceRow, R.id.valueColumn, getSummaryText(distanceValue));
				bindIconView(distanceRow, R.id.typeIcon, R.drawable.ic_meter_distance, 5);
				// Label type 6 adds an empty label, so single-value rows show no max, avg or total
				// text beside the value.
				setMinMaxLabels(distanceRow, new int[]{6});
				bindSummaryClick(distanceRow, R.string.infoMeterModeDistanceTitle, R.string.infoMeterModeDistanceMsg,
						R.drawable.ic_meter_distance);
				
				ActivitySummary.FormattedText durationValue = MeterFormatter.formatTime(this, totals.getDuration());
				durationValue.unit = null;
				View durationRow = findViewById(R.id.durationRow);
				setChildText(durationRow, R.id.typeColumn, MeterHelper.getModeName(context, 4));
				setChildText(durationRow, R.id.valueColumn, getSummaryText(durationValue));
				bindIconView(durationRow, R.id.typeIcon, R.drawable.ic_meter_duration, 4);
				setMinMaxLabels(durationRow, new int[]{6});
				bindSummaryClick(durationRow, R.string.infoMeterModeDurationTitle, R.string.infoMeterModeDurationMsg,
						R.drawable.ic_meter_duration);
				
				// The elapsed time counts only when it is plausible against the moving time
				double elapsedTime;
				
				// Example with a moving duration of 3600 s: elapsed 4000 stays 4000; elapsed 3400
				// is at least 3240 (90%) and is raised to 3600; elapsed 3000 is below 3240 and
				// becomes 0, which the rows below treat as unknown.
				if (totals.getElapsedTime() >= totals.getDuration() * 0.9)
				{
					if (totals.getElapsedTime() >= totals.getDuration())
					{
						elapsedTime = totals.getElapsedTime();
					}
					else
					{
						elapsedTime = totals.getDuration();
					}
				}
				else
				{
					elapsedTime = 0.0;
				}
				
				// Paused time is elapsed minus moving time, e.g. 4000 - 3600 = 400 s, which is 400
				// / 4000 = 10% of elapsed; when elapsedTime was set to 0 the difference is
				// negative and shows the placeholder.
				double pausedTime = elapsedTime - totals.getDuration();
				ActivitySummary.FormattedText pausedTimeValue = MeterFormatter.formatTime(this, pausedTime);
				pausedTimeValue.unit = null;
				
				if (pausedTime < 0.0)
				{
					pausedTimeValue.text = getValuePlaceholder();
				}
				
				ActivitySummary.FormattedText pausedPercentValue = new ActivitySummary.FormattedText();
				
				if (pausedTime >= 0.0 && elapsedTime > 0.0)
				{
					pausedPercentValue.text = MyUtils.formatDecimal(UnitConverter.toPercent(pausedTime / elapsedTime), 3);
					pausedPercentValue.unit = AppUtils.getCachedString(R.string.unitPercent);
				}
				else
				{
					pausedPercentValue.text = getValuePlaceholder();
					// markFormatted keeps getSummaryText from appending a unit to the placeholder.
					pausedPercentValue.markFormatted();
				}
				
				SpannableStringBuilder pausedBuilder = new SpannableStringBuilder();
				pausedBuilder.append(getSummaryText(pausedTimeValue));
				pausedBuilder.append("\n");
				pausedBuilder.append(getSummaryText(pausedPercentValue));
				View pausedTimeRow = findViewById(R.id.pausedTimeRow);
				setChildText(pausedTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryPausedTime));
				setChildText(pausedTimeRow, R.id.valueColumn, pausedBuilder);
				bindIconView(pausedTimeRow, R.id.typeIcon, R.drawable.ic_meter_pause, -1);
				setMinMaxLabels(pausedTimeRow, new int[]{6});
				bindSummaryClick(pausedTimeRow, R.string.summaryPausedTime, R.string.summaryPausedTimeInfo, R.drawable.ic_meter_pause);
				
				// Stopped time is the raw elapsed time minus the elapsed value chosen above: with
				// elapsed 4000 it is 0; with 3400 raised to 3600 it is -200 and shows the
				// placeholder; with 3000 set to 0 all 3000 s count as stopped.
				double fullTime = totals.getElapsedTime();
				double stoppedTime = fullTime - elapsedTime;
				
				// Differences of up to five seconds are treated as zero.
				if (MyUtils.isWithin(stoppedTime, 0.0, 5.0))
				{
					stoppedTime = 0.0;
				}
				
				ActivitySummary.FormattedText stoppedTimeValue = MeterFormatter.formatTime(this, stoppedTime);
				stoppedTimeValue.unit = null;
				
				if (stoppedTime < 0.0)
				{
					stoppedTimeValue.text = getValuePlaceholder();
				}
				
				ActivitySummary.FormattedText stoppedPercentValue = new ActivitySummary.FormattedText();
				
				if (stoppedTime >= 0.0 && fullTime > 0.0)
				{
					stoppedPercentValue.text = MyUtils.formatDecimal(UnitConverter.toPercent(stoppedTime / fullTime), 3);
					stoppedPercentValue.unit = AppUtils.getCachedString(R.string.unitPercent);
				}
				else
				{
					stoppedPercentValue.text = getValuePlaceholder();
					stoppedPercentValue.markFormatted();
				}
				
				SpannableStringBuilder stoppedBuilder = new SpannableStringBuilder();
				stoppedBuilder.append(getSummaryText(stoppedTimeValue));
				stoppedBuilder.append("\n");
				stoppedBuilder.append(getSummaryText(stoppedPercentValue));
				View stoppedTimeRow = findViewById(R.id.stoppedTimeRow);
				setChildText(stoppedTimeRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryStoppedTime));
				setChildText(stoppedTimeRow, R.id.valueColumn, stoppedBuilder);
				bindIconView(stoppedTimeRow, R.id.typeIcon, R.drawable.ic_meter_stopped, -1);
				setMinMaxLabels(stoppedTimeRow, new int[]{6});
				bindSummaryClick(stoppedTimeRow, R.string.summaryStoppedTime, R.string.summaryStoppedTimeInfo, R.drawable.ic_meter_stopped);
				
				ActivitySummary.FormattedText elapsedTimeValue = MeterFormatter.formatTime(this, elapsedTime);
				elapsedTimeValue.unit = null;
				
				// Only the zero case chosen above can fall below the duration, so this shows the
				// placeholder when the elapsed time was judged implausible.
				if (elapsedTime < totals.getDuration())
				{
					elapsedTimeValue.text = getValuePlaceholder();
				}
				
				View elapsedTimeRow = findViewById(R.id.elapsedTimeRow);
				setChildText(elapsedTimeRow, R.id.typeColumn, MeterHelper.getModeName(context, 3));
				setChildText(elapsedTimeRow, R.id.valueColumn, getSummaryText(elapsedTimeValue));
				bindIconView(elapsedTimeRow, R.id.typeIcon, R.drawable.ic_meter_elapsed_time, 3);
				setMinMaxLabels(elapsedTimeRow, new int[]{6});
				bindSummaryClick(elapsedTimeRow, R.string.infoMeterModeElapsedTitle, R.string.infoMeterModeElapsedMsg,
						R.drawable.ic_meter_elapsed_time);
				
				ActivitySummary.FormattedText maxSpeedValue = MeterFormatter.formatSpeed(this, totals.speedMax);
				ActivitySummary.FormattedText avgSpeedValue = MeterFormatter.formatSpeed(this, totals.getAverageSpeed());
				
				// When the maximum does not exceed the average, the maximum shows the placeholder;
				// the same rule is applied to power, balance, kinetic energy, heart rate, cadence,
				// gear ratio, step cadence and pace below.
				if (Numbers.notAbove(totals.speedMax, totals.getAverageSpeed()))
				{
					maxSpeedValue.text = getValuePlaceholder();
					maxSpeedValue.markFormatted();
				}
				
				SpannableStringBuilder speedBuilder = new SpannableStringBuilder();
				speedBuilder.append(getSummaryText(maxSpeedValue));
				speedBuilder.append("\n");
				speedBuilder.append(getSummaryText(avgSpeedValue));
				View speedRow = findViewById(R.id.speedRow);
				setChildText(speedRow, R.id.typeColumn, MeterHelper.getModeName(context, 1));
				setChildText(speedRow, R.id.valueColumn, speedBuilder);
				bindIconView(speedRow, R.id.typeIcon, R.drawable.ic_meter_speed, 1);
				setMinMaxLabels(speedRow, new int[]{1, 2});
				bindSummaryClick(speedRow, R.string.infoMeterModeSpeedTitle, R.string.infoMeterModeSpeedMsg, R.drawable.ic_meter_speed);
				
				TrackingManager.SensorState settings = TrackingManager.settings;
				// The energy unit is chosen per profile with the app setting as default; the row
				// shows total, per hour and per distance on three lines, matched by the label
				// types {4, 2, 2}.
				int energyUnit = Prefs.getUnitsEnergy(profileId, settings.units.energyUnits);
				ActivitySummary.FormattedText totalEnergyValue = MeterFormatter.formatEnergy(this, totals.getEnergy(), energyUnit);
				ActivitySummary.FormattedText energyPerTimeValue = MeterFormatter.formatEnergyPerHour(this, totals, energyUnit);
				ActivitySummary.FormattedText energyPerDistanceValue = MeterFormatter.formatEnergyPerDistance(this, totals, energyUnit);
				SpannableStringBuilder energyBuilder = new SpannableStringBuilder();
				energyBuilder.append(getSummaryText(totalEnergyValue));
				energyBuilder.append("\n");
				energyBuilder.append(getSummaryText(energyPerTimeValue));
				energyBuilder.append("\n");
				energyBuilder.append(getSummaryText(energyPerDistanceValue));
				View energyRow = findViewById(R.id.energyRow);
				setChildText(energyRow, R.id.typeColumn, MeterHelper.getModeName(context, 13));
				setChildText(energyRow, R.id.valueColumn, energyBuilder);
				bindIconView(energyRow, R.id.typeIcon, R.drawable.ic_meter_energy, 13);
				setMinMaxLabels(energyRow, new int[]{4, 2, 2});
				bindSummaryClick(energyRow, R.string.infoMeterModeEnergyTitle, R.string.infoMeterModeEnergyMsg,
						R.drawable.ic_meter_energy);
				
				HorizontalBarChart energyChart = findViewById(R.id.energyChart);
				
				// The stacked bar is shown only when the energy parts add up to more than zero;
				// otherwise the chart view is hidden.
				if (totals.getEnergyPartsSum() > 0.0)
				{
					double[] breakdown = totals.getEnergyShares();
					// Reorders the shares into the stack order climbing, rolling, dragging,
					// accelerating, basal, which matches the stack labels and the stack indexes
					// handled by the selection listener.
					float[] stack = {(float) breakdown[0], (float) breakdown[3], (float) breakdown[1], (float) breakdown[2], (float) breakdown[4]};
					List<BarEntry> entries = Collections.singletonList(new BarEntry(0.0F, stack));
					BarDataSet dataSet = new BarDataSet(entries, null);
					dataSet.setStackLabels(new String[]{AppUtils.getCachedString(R.string.summaryClimbing), AppUtils.getCachedString(R.string.summaryRolling),
							AppUtils.getCachedString(R.string.summaryDragging), AppUtils.getCachedString(R.string.summaryAccelerating),
							AppUtils.getCachedString(R.string.summaryBasal)});
					// One colour per stack segment, in the same order as the labels.
					dataSet.setColors(-581975576, -570438060, -575892757, -571648668, -576662168);
					dataSet.setValueTextSize(10.0F);
					dataSet.setValueTextColor(AppUtils.getInteger(context, R.color.primaryTextColorDark, Color.BLACK));
					IBarDataSet[] dataSets = {dataSet};
					BarData barData = new BarData(dataSets);
					
					// Values below 5 are left unlabelled
					barData.setValueFormatter(new ValueFormatter()
					{
						@Override
						public String getFormattedValue(float value)
						{
							String text = MyUtils.formatFloat(value);
							Double parsed = MyUtils.parseDouble(text);
							// A value whose formatted text parses below 5, such as 4.6, gets an
							// empty label while 12.3 keeps its text; text that fails to parse is
							// shown as it is.
							return parsed != null && parsed.compareTo(Double.valueOf(5.0)) < 0 ? "" : text;
						}
					});
					
					energyChart.setDrawMarkers(false);
					energyChart.clear();
					energyChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
					{
						@Override
						public void onValueSelected(Entry entry, Highlight highlight)
						{
							if (highlight != null)
							{
								// Stack index 0 to 4 picks the explanation dialog for climbing,
								// rolling, dragging, accelerating or basal energy, the same order
								// as the stack.
								int index = highlight.getStackIndex();
								
								if (index != 0)
								{
									if (index != 1)
									{
										if (index != 2)
										{
											if (index != 3)
											{
												if (index == 4)
												{
													ActivitySummary.showIconDialog(ActivityTracks.this.context,
															R.string.summaryBasal, R.string.summaryBasalEnergyInfo,
															TrackingManager.getTintedDrawable(ActivityTracks.this.context,
															R.drawable.ic_meter_energy));
												}
											}
											else
											{
												ActivitySummary.showIconDialog(ActivityTracks.this.context,
														R.string.summaryAccelerating,
														R.string.summaryAcceleratingEnergyInfo,
														TrackingManager.getTintedDrawable(ActivityTracks.this.context,
														R.drawable.ic_meter_energy));
											}
										}
										else
										{
											ActivitySummary.showIconDialog(ActivityTracks.this.context,
													R.string.summaryDragging, R.string.summaryDraggingEnergyInfo,
													TrackingManager.getTintedDrawable(ActivityTracks.this.context,
													R.drawable.ic_meter_energy));
										}
									}
									else
									{
										ActivitySummary.showIconDialog(ActivityTracks.this.context,
												R.string.summaryRolling, R.string.summaryRollingEnergyInfo,
												TrackingManager.getTintedDrawable(ActivityTracks.this.context,
												R.drawable.ic_meter_energy));
									}
								}
								else
								{
									ActivitySummary.showIconDialog(ActivityTracks.this.context, R.string.summaryClimbing,
											R.string.summaryClimbingEnergyInfo,
											TrackingManager.getTintedDrawable(ActivityTracks.this.context,
											R.drawable.ic_meter_energy));
								}
								
								// The highlight is cleared 25 ms later, so the tapped segment does
								// not stay highlighted.
								energyChart.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										energyChart.highlightValues(null);
									}
								}, 25L);
							}
						}

						@Override
						public void onNothingSelected()
						{
						}
					});
					
					AxisBase xAxis = energyChart.getXAxis();
					xAxis.setDrawGridLines(false);
					xAxis.setDrawAxisLine(false);
					xAxis.setDrawLabels(false);
					AxisBase axisLeft = energyChart.getAxisLeft();
					axisLeft.setDrawGridLines(false);
					axisLeft.setDrawAxisLine(false);
					axisLeft.setDrawLabels(false);
					AxisBase axisRight = energyChart.getAxisRight();
					axisRight.setDrawGridLines(false);
					axisRight.setDrawAxisLine(false);
					axisRight.setDrawLabels(false);
					energyChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
					energyChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
					energyChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
					energyChart.getLegend().setWordWrapEnabled(true);
					energyChart.getLegend().setYEntrySpace(1.0F);
					energyChart.getLegend().setTextSize(10.0F);
					energyChart.getLegend().setTextColor(AppUtils.getInteger(context, R.color.primaryTextColor, Color.BLACK));
					energyChart.setDescription(null);
					energyChart.setDrawValueAboveBar(false);
					energyChart.setData(barData);
					energyChart.setMinOffset(0.0F);
					energyChart.setExtraOffsets(0.0F, 0.0F, -30.0F, 0.0F);
					ViewUtils.setVisible(energyChart, true);
				}
				else
				{
					ViewUtils.setVisible(energyChart, false);
				}
				
				ActivitySummary.FormattedText maxAltitudeValue = MeterFormatter.formatAltitude(this, totals.altitudeMax);
				ActivitySummary.FormattedText minAltitudeValue = MeterFormatter.formatAltitude(this, totals.altitudeMin);
				SpannableStringBuilder altitudeBuilder = new SpannableStringBuilder();
				altitudeBuilder.append(getSummaryText(maxAltitudeValue));
				altitudeBuilder.append("\n");
				altitudeBuilder.append(getSummaryText(minAltitudeValue));
				View altitudeRow = findViewById(R.id.altitudeRow);
				setChildText(altitudeRow, R.id.typeColumn, MeterHelper.getModeName(context, 10));
				setChildText(altitudeRow, R.id.valueColumn, altitudeBuilder);
				bindIconView(altitudeRow, R.id.typeIcon, R.drawable.ic_meter_altitude, 10);
				setMinMaxLabels(altitudeRow, new int[]{1, 3});
				bindSummaryClick(altitudeRow, R.string.infoMeterModeAltitudeTitle, R.string.infoMeterModeAltitudeMsg,
						R.drawable.ic_meter_altitude);
				
				ActivitySummary.FormattedText ascentValue = MeterFormatter.formatAltitude(this, totals.altitudeAscent);
				View ascentRow = findViewById(R.id.ascentRow);
				setChildText(ascentRow, R.id.typeColumn, MeterHelper.getModeName(context, 11));
				setChildText(ascentRow, R.id.valueColumn, getSummaryText(ascentValue));
				bindIconView(ascentRow, R.id.typeIcon, R.drawable.ic_meter_altitude_ascent, 11);
				setMinMaxLabels(ascentRow, new int[]{6});
				bindSummaryClick(ascentRow, R.string.infoMeterModeAscentTitle, R.string.infoMeterModeAscentMsg,
						R.drawable.ic_meter_altitude_ascent);
				
				ActivitySummary.FormattedText descentValue = MeterFormatter.formatAltitude(this, totals.altitudeDescent);
				View descentRow = findViewById(R.id.descentRow);
				setChildText(descentRow, R.id.typeColumn, MeterHelper.getModeName(context, 12));
				setChildText(descentRow, R.id.valueColumn, getSummaryText(descentValue));
				bindIconView(descentRow, R.id.typeIcon, R.drawable.ic_meter_altitude_descent, 12);
				setMinMaxLabels(descentRow, new int[]{6});
				bindSummaryClick(descentRow, R.string.infoMeterModeDescentTitle, R.string.infoMeterModeDescentMsg,
						R.drawable.ic_meter_altitude_descent);
				
				ActivitySummary.FormattedText maxSlopeValue = MeterFormatter.formatSlope(this, totals.getSlopeMax());
				ActivitySummary.FormattedText avgUpSlopeValue = MeterFormatter.formatSlope(this, totals.getSlopeAverage());
				ActivitySummary.FormattedText avgDownSlopeValue = MeterFormatter.formatSlope(this, totals.getSlopeAverage2());
				ActivitySummary.FormattedText minSlopeValue = MeterFormatter.formatSlope(this, totals.getSlopeMin());
				
				// Average uphill slope is hidden when the maximum does not exceed it; average
				// downhill slope is hidden when the minimum is not below it.
				if (Numbers.notAbove(totals.getSlopeMax(), totals.getSlopeAverage()))
				{
					avgUpSlopeValue.text = getValuePlaceholder();
					avgUpSlopeValue.markFormatted();
				}
				
				if (Numbers.notBelow(totals.getSlopeMin(), totals.getSlopeAverage2()))
				{
					avgDownSlopeValue.text = getValuePlaceholder();
					avgDownSlopeValue.markFormatted();
				}
				
				SpannableStringBuilder slopeBuilder = new SpannableStringBuilder();
				slopeBuilder.append(getSummaryText(maxSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(avgUpSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(avgDownSlopeValue));
				slopeBuilder.append("\n");
				slopeBuilder.append(getSummaryText(minSlopeValue));
				View slopeRow = findViewById(R.id.slopeRow);
				setChildText(slopeRow, R.id.typeColumn, MeterHelper.getModeName(context, 18));
				setChildText(slopeRow, R.id.valueColumn, slopeBuilder);
				bindIconView(slopeRow, R.id.typeIcon, R.drawable.ic_meter_slope, 18);
				setMinMaxLabels(slopeRow, new int[]{1, 2, 2, 3});
				bindSummaryClick(slopeRow, R.string.infoMeterModeSlopeTitle, R.string.infoMeterModeSlopeMsg, R.drawable.ic_meter_slope);
				
				ActivitySummary.FormattedText maxVertSpeedValue = MeterFormatter.formatVerticalSpeed(this, totals.verticalSpeedMax);
				ActivitySummary.FormattedText minVertSpeedValue = MeterFormatter.formatVerticalSpeed(this, totals.verticalSpeedMin);
				SpannableStringBuilder vertSpeedBuilder = new SpannableStringBuilder();
				vertSpeedBuilder.append(getSummaryText(maxVertSpeedValue));
				vertSpeedBuilder.append("\n");
				vertSpeedBuilder.append(getSummaryText(minVertSpeedValue));
				View vertSpeedRow = findViewById(R.id.vertSpeedRow);
				setChildText(vertSpeedRow, R.id.typeColumn, MeterHelper.getModeName(context, 16));
				setChildText(vertSpeedRow, R.id.valueColumn, vertSpeedBuilder);
				bindIconView(vertSpeedRow, R.id.typeIcon, R.drawable.ic_meter_speed_vertical, 16);
				setMinMaxLabels(vertSpeedRow, new int[]{1, 3});
				bindSummaryClick(vertSpeedRow, R.string.infoMeterModeVerticalSpeedTitle, R.string.infoMeterModeVerticalSpeedMsg,
						R.drawable.ic_meter_speed_vertical);
				
				int powerUnit = Prefs.getUnitsPower(profileId, 1);
				// params is shared by all power rows: powerMode 1 formats absolute power in the
				// profile's unit and 2 formats the specific value with unit 0, so the mode is set
				// before each group of calls.
				params.powerMode = 1;
				ActivitySummary.FormattedText maxPowerValue = MeterFormatter.formatPower(this, totals.getPowerMax(), params, powerUnit, false);
				ActivitySummary.FormattedText avgPowerValue = MeterFormatter.formatPower(this, totals.powerRealAvg, params, powerUnit, false);
				ActivitySummary.FormattedText minPowerValue = MeterFormatter.formatPower(this, totals.getPowerMin(), params, powerUnit, false);
				
				if (Numbers.notAbove(totals.getPowerMax(), totals.powerRealAvg))
				{
					maxPowerValue.text = getValuePlaceholder();
					maxPowerValue.markFormatted();
				}
				
				SpannableStringBuilder powerBuilder = new SpannableStringBuilder();
				powerBuilder.append(getSummaryText(maxPowerValue));
				powerBuilder.append("\n");
				powerBuilder.append(getSummaryText(avgPowerValue));
				powerBuilder.append("\n");
				powerBuilder.append(getSummaryText(minPowerValue));
				View powerRow = findViewById(R.id.powerRow);
				setChildText(powerRow, R.id.typeColumn, MeterHelper.getModeName(context, 14));
				setChildText(powerRow, R.id.valueColumn, powerBuilder);
				bindIconView(powerRow, R.id.typeIcon, R.drawable.ic_meter_power, 14);
				setMinMaxLabels(powerRow, new int[]{1, 2, 3});
				bindSummaryClick(powerRow, R.string.infoMeterModePowerTitle, R.string.infoMeterModePowerMsg, R.drawable.ic_meter_power);
				
				params.powerMode = 2;
				ActivitySummary.FormattedText maxSpecPowerValue = MeterFormatter.formatPower(this, totals.getPowerMax(), params, 0, false);
				ActivitySummary.FormattedText avgSpecPowerValue = MeterFormatter.formatPower(this, totals.powerRealAvg, params, 0, false);
				ActivitySummary.FormattedText minSpecPowerValue = MeterFormatter.formatPower(this, totals.getPowerMin(), params, 0, false);
				
				if (Numbers.notAbove(totals.getPowerMax(), totals.powerRealAvg))
				{
					maxSpecPowerValue.text = getValuePlaceholder();
					maxSpecPowerValue.markFormatted();
				}
				
				SpannableStringBuilder specPowerBuilder = new SpannableStringBuilder();
				specPowerBuilder.append(getSummaryText(maxSpecPowerValue));
				specPowerBuilder.append("\n");
				specPowerBuilder.append(getSummaryText(avgSpecPowerValue));
				specPowerBuilder.append("\n");
				specPowerBuilder.append(getSummaryText(minSpecPowerValue));
				View specPowerRow = findViewById(R.id.specPowerRow);
				setChildText(specPowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summarySpecific));
				setChildText(specPowerRow, R.id.valueColumn, specPowerBuilder);
				setMinMaxLabels(specPowerRow, new int[]{1, 2, 3});
				bindSummaryClick(specPowerRow, R.string.infoMeterModePowerTitle, R.string.infoMeterModePowerMsg, R.drawable.ic_meter_power);
				
				ActivitySummary.FormattedText maxBalanceValue = MeterFormatter.formatBalance(this, totals.getPowerBalanceMax());
				ActivitySummary.FormattedText avgBalanceValue = MeterFormatter.formatBalance(this, totals.getPowerBalanceAverage());
				ActivitySummary.FormattedText minBalanceValue = MeterFormatter.formatBalance(this, totals.getPowerBalanceMin());
				
				if (Numbers.notAbove(totals.getPowerBalanceMax(), totals.getPowerBalanceAverage()))
				{
					maxBalanceValue.text = getValuePlaceholder();
					maxBalanceValue.markFormatted();
				}
				
				SpannableStringBuilder balanceBuilder = new SpannableStringBuilder();
				balanceBuilder.append(getSummaryText(maxBalanceValue));
				balanceBuilder.append("\n");
				balanceBuilder.append(getSummaryText(avgBalanceValue));
				balanceBuilder.append("\n");
				balanceBuilder.append(getSummaryText(minBalanceValue));
				View powerBalanceRow = findViewById(R.id.powerBalanceRow);
				setChildText(powerBalanceRow, R.id.typeColumn, MeterHelper.getModeName(context, 32));
				setChildText(powerBalanceRow, R.id.valueColumn, balanceBuilder);
				bindIconView(powerBalanceRow, R.id.typeIcon, R.drawable.ic_meter_power_balance, 32);
				setMinMaxLabels(powerBalanceRow, new int[]{1, 2, 3});
				bindSummaryClick(powerBalanceRow, R.string.infoMeterModePowerBalanceTitle, R.string.infoMeterModePowerBalanceMsg,
						R.drawable.ic_meter_power_balance);
				
				int ftPowerUnit = Prefs.getUnitsPower(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.FormattedText ftPowerValue = MeterFormatter.formatPower(this, totals.getFtpRatio(), params, ftPowerUnit, false);
				params.powerMode = 2;
				ActivitySummary.FormattedText specFtPowerValue = MeterFormatter.formatPower(this, totals.getFtpRatio(), params, 0, false);
				SpannableStringBuilder ftPowerBuilder = new SpannableStringBuilder();
				ftPowerBuilder.append(getSummaryText(ftPowerValue));
				ftPowerBuilder.append("\n");
				ftPowerBuilder.append(getSummaryText(specFtPowerValue));
				View ftPowerRow = findViewById(R.id.ftPowerRow);
				setChildText(ftPowerRow, R.id.typeColumn, MeterHelper.getModeName(context, 22));
				setChildText(ftPowerRow, R.id.valueColumn, ftPowerBuilder);
				bindIconView(ftPowerRow, R.id.typeIcon, R.drawable.ic_meter_power_ft, 22);
				setMinMaxLabels(ftPowerRow, new int[]{6});
				bindSummaryClick(ftPowerRow, R.string.infoMeterModeFuncThresholdPowerTitle, R.string.infoMeterModeFuncThresholdPowerMsg,
						R.drawable.ic_meter_power_ft);
				
				int activePowerUnit = Prefs.getUnitsPower(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.FormattedText activePowerValue = MeterFormatter.formatPower(this, totals.getMechanicalPower(), params, activePowerUnit, false);
				params.powerMode = 2;
				ActivitySummary.FormattedText specActivePowerValue = MeterFormatter.formatPower(this, totals.getMechanicalPower(), params, 0, false);
				SpannableStringBuilder activePowerBuilder = new SpannableStringBuilder();
				activePowerBuilder.append(getSummaryText(activePowerValue));
				activePowerBuilder.append("\n");
				activePowerBuilder.append(getSummaryText(specActivePowerValue));
				View activePowerRow = findViewById(R.id.activePowerRow);
				setChildText(activePowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryActivePower));
				setChildText(activePowerRow, R.id.valueColumn, activePowerBuilder);
				setMinMaxLabels(activePowerRow, new int[]{2, 2});
				bindSummaryClick(activePowerRow, R.string.infoMeterModeAvgActivePowerTitle, R.string.infoMeterModeAvgActivePowerMsg, 0);
				
				ActivitySummary.FormattedText maxKineticValue = MeterFormatter.formatEnergy(this, totals.getKineticMax(), energyUnit);
				ActivitySummary.FormattedText avgKineticValue = MeterFormatter.formatEnergy(this, totals.getKineticAverage(), energyUnit);
				
				if (Numbers.notAbove(totals.getKineticMax(), totals.getKineticAverage()))
				{
					maxKineticValue.text = getValuePlaceholder();
					maxKineticValue.markFormatted();
				}
				
				SpannableStringBuilder kineticBuilder = new SpannableStringBuilder();
				kineticBuilder.append(getSummaryText(maxKineticValue));
				kineticBuilder.append("\n");
				kineticBuilder.append(getSummaryText(avgKineticValue));
				View kinEnergyRow = findViewById(R.id.kinEnergyRow);
				setChildText(kinEnergyRow, R.id.typeColumn, MeterHelper.getModeName(context, 23));
				setChildText(kinEnergyRow, R.id.valueColumn, kineticBuilder);
				bindIconView(kinEnergyRow, R.id.typeIcon, R.drawable.ic_meter_energy_kinetic, 23);
				setMinMaxLabels(kinEnergyRow, new int[]{1, 2});
				bindSummaryClick(kinEnergyRow, R.string.infoMeterModeKineticEnergyTitle, R.string.infoMeterModeKineticEnergyMsg,
						R.drawable.ic_meter_energy_kinetic);
				
				int mechEnergyUnit = Prefs.getUnitsEnergy(profileId, settings.units.energyUnits);
				// Chain wear is the cumulative mechanical energy over a fixed budget, 1E09 when
				// the energy unit is 4 and 1E08 otherwise; e.g. 5E07 / 1E08 = 0.5 before
				// formatPercent. An invalid cumulative value gives an invalid ratio, shown as the
				// placeholder.
				double chainWear = Smoothing.isValid(totals.getMechanicalCumulative())
						? totals.getMechanicalCumulative() / (mechEnergyUnit == 4 ? 1E09 : 1E08) : Numbers.invalid();
				ActivitySummary.FormattedText mechWorkValue = MeterFormatter.formatEnergy(this, totals.getMechanicalCumulative(), mechEnergyUnit);
				ActivitySummary.FormattedText chainWearValue = formatPercent(chainWear, 3);
				SpannableStringBuilder mechWorkBuilder = new SpannableStringBuilder();
				mechWorkBuilder.append(getSummaryText(mechWorkValue));
				View mechEnergyRow = findViewById(R.id.mechEnergyRow);
				setChildText(mechEnergyRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryMechWork));
				setChildText(mechEnergyRow, R.id.valueColumn, mechWorkBuilder);
				bindIconView(mechEnergyRow, R.id.typeIcon, R.drawable.ic_meter_mech_work, -1);
				setMinMaxLabels(mechEnergyRow, new int[]{4});
				bindSummaryClick(mechEnergyRow, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
				
				View chainWearRow = findViewById(R.id.chainWearRow);
				setChildText(chainWearRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryChainWear));
				setChildText(chainWearRow, R.id.valueColumn, getSummaryText(chainWearValue));
				setMinMaxLabels(chainWearRow, new int[]{6});
				bindSummaryClick(chainWearRow, R.string.summaryMechWork, R.string.summaryMechWorkInfo, R.drawable.ic_meter_mech_work);
				
				int brakingEnergyUnit = Prefs.getUnitsEnergy(profileId, settings.units.energyUnits);
				int brakingPowerUnit = Prefs.getUnitsPower(profileId, 1);
				params.powerMode = 1;
				// Mean braking power is braking energy over braking time, e.g. 36000 / 120 = 300;
				// it stays invalid unless both are valid and the time is positive.
				double brakingPower = Smoothing.areValid(totals.getBrakingEnergyCumulative(), totals.getBrakingEnergyDuration()) && totals.getBrakingEnergyDuration() > 0.0
						? totals.getBrakingEnergyCumulative() / totals.getBrakingEnergyDuration() : Numbers.invalid();
				double brakePadWear;
				double maxBrakingPower;
				
				if (Smoothing.isValid(totals.getBrakingEnergyCumulative()))
				{
					// Pad wear uses the same scheme as chain wear with budgets 5E09 or 5E07; the
					// peak braking power is the magnitude of the minimum power, left as is when
					// that minimum is invalid.
					brakePadWear = totals.getBrakingEnergyCumulative() / (brakingEnergyUnit == 4 ? 5E09 : 5E07);
					maxBrakingPower = totals.getPowerMin();
					
					if (Smoothing.isValid(maxBrakingPower))
					{
						maxBrakingPower = Math.abs(maxBrakingPower);
					}
				}
				else
				{
					brakePadWear = Numbers.invalid();
					maxBrakingPower = Numbers.invalid();
				}
				
				ActivitySummary.FormattedText brakingEnergyValue = MeterFormatter.formatEnergy(this, totals.getBrakingEnergyCumulative(), brakingEnergyUnit);
				ActivitySummary.FormattedText brakePadWearValue = formatPercent(brakePadWear, 3);
				ActivitySummary.FormattedText maxBrakingPowerValue = MeterFormatter.formatPower(this, maxBrakingPower, params, brakingPowerUnit, false);
				ActivitySummary.FormattedText brakingPowerValue = MeterFormatter.formatPower(this, brakingPower, params, brakingPowerUnit, false);
				SpannableStringBuilder brakingBuilder = new SpannableStringBuilder();
				brakingBuilder.append(getSummaryText(brakingEnergyValue));
				brakingBuilder.append("\n");
				brakingBuilder.append(getSummaryText(maxBrakingPowerValue));
				brakingBuilder.append("\n");
				brakingBuilder.append(getSummaryText(brakingPowerValue));
				View brakingEnergyRow = findViewById(R.id.brakingEnergyRow);
				setChildText(brakingEnergyRow, R.id.typeColumn, MeterHelper.getModeName(context, 27));
				setChildText(brakingEnergyRow, R.id.valueColumn, brakingBuilder);
				bindIconView(brakingEnergyRow, R.id.typeIcon, R.drawable.ic_meter_brake, 27);
				setMinMaxLabels(brakingEnergyRow, new int[]{4, 1, 2});
				bindSummaryClick(brakingEnergyRow, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);
				
				View brakePadWearRow = findViewById(R.id.brakePadWearRow);
				setChildText(brakePadWearRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryBrakePadWear));
				setChildText(brakePadWearRow, R.id.valueColumn, getSummaryText(brakePadWearValue));
				setMinMaxLabels(brakePadWearRow, new int[]{6});
				bindSummaryClick(brakePadWearRow, R.string.summaryBraking, R.string.summaryBrakingInfo, R.drawable.ic_meter_brake);
				
				int climbPowerUnit = Prefs.getUnitsPower(profileId, 1);
				params.powerMode = 1;
				ActivitySummary.FormattedText maxClimbPowerValue = MeterFormatter.formatPower(this, totals.climbPowerMax, params, climbPowerUnit, true);
				ActivitySummary.FormattedText minClimbPowerValue = MeterFormatter.formatPower(this, totals.climbPowerMin, params, climbPowerUnit, true);
				SpannableStringBuilder climbPowerBuilder = new SpannableStringBuilder();
				climbPowerBuilder.append(getSummaryText(maxClimbPowerValue));
				climbPowerBuilder.append("\n");
				climbPowerBuilder.append(getSummaryText(minClimbPowerValue));
				View climbPowerRow = findViewById(R.id.climbPowerRow);
				setChildText(climbPowerRow, R.id.typeColumn, MeterHelper.getModeName(context, 15));
				setChildText(climbPowerRow, R.id.valueColumn, climbPowerBuilder);
				bindIconView(climbPowerRow, R.id.typeIcon, R.drawable.ic_meter_power_climb, 15);
				setMinMaxLabels(climbPowerRow, new int[]{1, 3});
				bindSummaryClick(climbPowerRow, R.string.infoMeterModeVerticalPowerTitle, R.string.infoMeterModeVerticalPowerMsg,
						R.drawable.ic_meter_power_climb);
				
				params.powerMode = 2;
				ActivitySummary.FormattedText maxSpecClimbPowerValue = MeterFormatter.formatPower(this, totals.climbPowerMax, params, 0, true);
				ActivitySummary.FormattedText minSpecClimbPowerValue = MeterFormatter.formatPower(this, totals.climbPowerMin, params, 0, true);
				SpannableStringBuilder specClimbPowerBuilder = new SpannableStringBuilder();
				specClimbPowerBuilder.append(getSummaryText(maxSpecClimbPowerValue));
				specClimbPowerBuilder.append("\n");
				specClimbPowerBuilder.append(getSummaryText(minSpecClimbPowerValue));
				View specClimbPowerRow = findViewById(R.id.specClimbPowerRow);
				setChildText(specClimbPowerRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summarySpecific));
				setChildText(specClimbPowerRow, R.id.valueColumn, specClimbPowerBuilder);
				setMinMaxLabels(specClimbPowerRow, new int[]{1, 3});
				bindSummaryClick(specClimbPowerRow, R.string.infoMeterModeVerticalPowerTitle, R.string.infoMeterModeVerticalPowerMsg,
						R.drawable.ic_meter_power_climb);
				
				// The weight button opens the power-source dialog for the track's profile; each
				// choice there stores the mode and redraws this summary.
				bindSummaryClick(findViewById(R.id.powerSourceWeightTitle), R.string.powerSourceWeightTitle,
						R.string.powerSourceWeightInfo, 0);
				ViewUtils.setClickListener(findViewById(R.id.powerSourceWeightButton), new View.OnClickListener()
				{
					@Override
					public void onClick(View view1)
					{
						ActivityTracks.loadTrackById(ActivityTracks.this, profileId, track, track.stats);
					}
				});
				
				int powerSourceWeight = params.powerSourceWeight;
				// Modes 1, 2 and 3 have their own text; any other value shows mode 0's text.
				int powerSourceWeightTextId = powerSourceWeight != 1
						? powerSourceWeight != 2 ? powerSourceWeight != 3 ? R.string.powerSourceWeight_0 : R.string.powerSourceWeight_3
						: R.string.powerSourceWeight_2 : R.string.powerSourceWeight_1;
				ViewUtils.setText((TextView) findViewById(R.id.powerSourceWeightText), powerSourceWeightTextId);
				
				ActivitySummary.FormattedText maxHeartRateValue = MeterFormatter.formatPerMinute(this, totals.getHeartRateMax());
				ActivitySummary.FormattedText avgHeartRateValue = MeterFormatter.formatPerMinute(this, totals.getHeartRateAverage());
				
				if (Numbers.notAbove(totals.getHeartRateMax(), totals.getHeartRateAverage()))
				{
					maxHeartRateValue.text = getValuePlaceholder();
					maxHeartRateValue.markFormatted();
				}
				
				SpannableStringBuilder heartRateBuilder = new SpannableStringBuilder();
				heartRateBuilder.append(getSummaryText(maxHeartRateValue));
				heartRateBuilder.append("\n");
				heartRateBuilder.append(getSummaryText(avgHeartRateValue));
				View heartRateRow = findViewById(R.id.heartRateRow);
				setChildText(heartRateRow, R.id.typeColumn, MeterHelper.getModeName(context, 101));
				setChildText(heartRateRow, R.id.valueColumn, heartRateBuilder);
				bindIconView(heartRateRow, R.id.typeIcon, R.drawable.ic_meter_heartrate, 101);
				setMinMaxLabels(heartRateRow, new int[]{1, 2});
				bindSummaryClick(heartRateRow, R.string.infoMeterModeHeartRateTitle, R.string.infoMeterModeHeartRateMsg,
						R.drawable.ic_meter_heartrate);
				
				ActivitySummary.FormattedText heartBeatsValue = MeterFormatter.formatPerMinute(this, totals.getHeartRateCumulative());
				View heartBeatsRow = findViewById(R.id.heartBeatsRow);
				setChildText(heartBeatsRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryHeartBeats));
				// Only the text is used, so the beat count shows without the per-minute unit.
				setChildText(heartBeatsRow, R.id.valueColumn, heartBeatsValue.text);
				setMinMaxLabels(heartBeatsRow, new int[]{6});
				bindSummaryClick(heartBeatsRow, R.string.summaryHeartBeats, R.string.summaryHeartBeatsInfo, R.drawable.ic_meter_heartrate);
				
				ActivitySummary.FormattedText maxCadenceValue = MeterFormatter.formatCountPerMinute(this, totals.getCadenceMax());
				ActivitySummary.FormattedText avgCadenceValue = MeterFormatter.formatCountPerMinute(this, totals.getCadenceAverage());
				
				if (Numbers.notAbove(totals.getCadenceMax(), totals.getCadenceAverage()))
				{
					maxCadenceValue.text = getValuePlaceholder();
					maxCadenceValue.markFormatted();
				}
				
				SpannableStringBuilder cadenceBuilder = new SpannableStringBuilder();
				cadenceBuilder.append(getSummaryText(maxCadenceValue));
				cadenceBuilder.append("\n");
				cadenceBuilder.append(getSummaryText(avgCadenceValue));
				View cadenceRow = findViewById(R.id.cadenceRow);
				setChildText(cadenceRow, R.id.typeColumn, MeterHelper.getModeName(context, 100));
				setChildText(cadenceRow, R.id.valueColumn, cadenceBuilder);
				bindIconView(cadenceRow, R.id.typeIcon, R.drawable.ic_meter_cadence, 100);
				setMinMaxLabels(cadenceRow, new int[]{1, 2});
				bindSummaryClick(cadenceRow, R.string.infoMeterModeCadenceTitle, R.string.infoMeterModeCadenceMsg,
						R.drawable.ic_meter_cadence);
				
				CharSequence cadenceStrokesText = MeterFormatter.formatCount(this, totals.getCadenceCumulative());
				View cadenceStrokesRow = findViewById(R.id.cadenceStrokesRow);
				setChildText(cadenceStrokesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryCadenceStrokes));
				setChildText(cadenceStrokesRow, R.id.valueColumn, cadenceStrokesText);
				setMinMaxLabels(cadenceStrokesRow, new int[]{6});
				bindSummaryClick(cadenceStrokesRow, R.string.summaryCadenceStrokes, R.string.summaryCadenceStrokesInfo,
						R.drawable.ic_meter_cadence);
				
				ActivitySummary.FormattedText maxGearRatioValue = MeterFormatter.formatRatio(totals.getCadenceRatioMax());
				ActivitySummary.FormattedText avgGearRatioValue = MeterFormatter.formatRatio(totals.getCadenceRatioAverage());
				ActivitySummary.FormattedText minGearRatioValue = MeterFormatter.formatRatio(totals.getCadenceRatioMin());
				
				if (Numbers.notAbove(totals.getCadenceRatioMax(), totals.getCadenceRatioAverage()))
				{
					maxGearRatioValue.text = getValuePlaceholder();
					maxGearRatioValue.markFormatted();
				}
				
				SpannableStringBuilder gearRatioBuilder = new SpannableStringBuilder();
				gearRatioBuilder.append(getSummaryText(maxGearRatioValue));
				gearRatioBuilder.append("\n");
				gearRatioBuilder.append(getSummaryText(avgGearRatioValue));
				gearRatioBuilder.append("\n");
				gearRatioBuilder.append(getSummaryText(minGearRatioValue));
				View cadenceRatioRow = findViewById(R.id.cadenceRatioRow);
				setChildText(cadenceRatioRow, R.id.typeColumn, MeterHelper.getModeName(context, 102));
				setChildText(cadenceRatioRow, R.id.valueColumn, gearRatioBuilder);
				bindIconView(cadenceRatioRow, R.id.typeIcon, R.drawable.ic_meter_gear_ratio, 102);
				setMinMaxLabels(cadenceRatioRow, new int[]{1, 2, 3});
				bindSummaryClick(cadenceRatioRow, R.string.infoMeterModeGearRatioTitle, R.string.infoMeterModeGearRatioMsg,
						R.drawable.ic_meter_gear_ratio);
				
				ActivitySummary.FormattedText maxStepCadenceValue = MeterFormatter.formatCountPerMinute(this, totals.getStepCadenceMax());
				ActivitySummary.FormattedText avgStepCadenceValue = MeterFormatter.formatCountPerMinute(this, totals.getStepCadenceAverage());
				
				if (Numbers.notAbove(totals.getStepCadenceMax(), totals.getStepCadenceAverage()))
				{
					maxStepCadenceValue.text = getValuePlaceholder();
					maxStepCadenceValue.markFormatted();
				}
				
				SpannableStringBuilder stepCadenceBuilder = new SpannableStringBuilder();
				stepCadenceBuilder.append(getSummaryText(maxStepCadenceValue));
				stepCadenceBuilder.append("\n");
				stepCadenceBuilder.append(getSummaryText(avgStepCadenceValue));
				View stepCadenceRow = findViewById(R.id.stepCadenceRow);
				setChildText(stepCadenceRow, R.id.typeColumn, MeterHelper.getModeName(context, 104));
				setChildText(stepCadenceRow, R.id.valueColumn, stepCadenceBuilder);
				setMinMaxLabels(stepCadenceRow, new int[]{1, 2});
				bindSummaryClick(stepCadenceRow, R.string.infoMeterModeStepCadenceTitle, R.string.infoMeterModeStepCadenceMsg,
						R.drawable.ic_meter_steps_cadence);
				
				CharSequence stepCountText = MeterFormatter.formatCount(this, totals.getStepCadenceCumulative());
				View stepCountRow = findViewById(R.id.stepCountRow);
				setChildText(stepCountRow, R.id.typeColumn, MeterHelper.getModeName(context, 103));
				setChildText(stepCountRow, R.id.valueColumn, stepCountText);
				bindIconView(stepCountRow, R.id.typeIcon, R.drawable.ic_meter_steps, 103);
				setMinMaxLabels(stepCountRow, new int[]{6});
				bindSummaryClick(stepCountRow, R.string.infoMeterModeStepCountTitle, R.string.infoMeterModeStepCountMsg,
						R.drawable.ic_meter_steps);
				
				ActivitySummary.FormattedText maxAccelValue = MeterFormatter.formatAcceleration(this, totals.accelerationMax);
				ActivitySummary.FormattedText minAccelValue = MeterFormatter.formatAcceleration(this, totals.accelerationMin);
				SpannableStringBuilder accelBuilder = new SpannableStringBuilder();
				accelBuilder.append(getSummaryText(maxAccelValue));
				accelBuilder.append("\n");
				accelBuilder.append(getSummaryText(minAccelValue));
				View accelRow = findViewById(R.id.accelRow);
				setChildText(accelRow, R.id.typeColumn, MeterHelper.getModeName(context, 8));
				setChildText(accelRow, R.id.valueColumn, accelBuilder);
				bindIconView(accelRow, R.id.typeIcon, R.drawable.ic_meter_acceleration, 8);
				setMinMaxLabels(accelRow, new int[]{1, 3});
				bindSummaryClick(accelRow, R.string.infoMeterModeAccelerationTitle, R.string.infoMeterModeAccelerationMsg,
						R.drawable.ic_meter_acceleration);
				
				ActivitySummary.FormattedText maxPaceValue = MeterFormatter.formatPace(this, totals.speedMax, true, false);
				ActivitySummary.FormattedText avgPaceValue = MeterFormatter.formatPace(this, totals.getAverageSpeed(), true, false);
				
				if (Numbers.notAbove(totals.speedMax, totals.getAverageSpeed()))
				{
					maxPaceValue.text = getValuePlaceholder();
					maxPaceValue.markFormatted();
				}
				
				SpannableStringBuilder paceBuilder = new SpannableStringBuilder();
				paceBuilder.append(getSummaryText(maxPaceValue));
				paceBuilder.append("\n");
				paceBuilder.append(getSummaryText(avgPaceValue));
				View paceRow = findViewById(R.id.paceRow);
				setChildText(paceRow, R.id.typeColumn, MeterHelper.getModeName(context, 7));
				setChildText(paceRow, R.id.valueColumn, paceBuilder);
				bindIconView(paceRow, R.id.typeIcon, R.drawable.ic_meter_pace, 7);
				setMinMaxLabels(paceRow, new int[]{1, 2});
				bindSummaryClick(paceRow, R.string.infoMeterModePaceTitle, R.string.infoMeterModePaceMsg, R.drawable.ic_meter_pace);
				
				ActivitySummary.FormattedText efficacyValue = MeterFormatter.formatRatio(AppUtils.getRemainingFraction(totals));
				View efficacyRow = findViewById(R.id.efficacyRow);
				setChildText(efficacyRow, R.id.typeColumn, MeterHelper.getModeName(context, 17));
				setChildText(efficacyRow, R.id.valueColumn, getSummaryText(efficacyValue));
				bindIconView(efficacyRow, R.id.typeIcon, R.drawable.ic_meter_efficacy, 17);
				setMinMaxLabels(efficacyRow, new int[]{6});
				bindSummaryClick(efficacyRow, R.string.infoMeterModeEfficacyTitle, R.string.infoMeterModeEfficacyMsg,
						R.drawable.ic_meter_efficacy);
				
				ActivitySummary.FormattedText maxTemperatureValue = MeterFormatter.formatTemperature(this, totals.getTemperatureMax());
				ActivitySummary.FormattedText minTemperatureValue = MeterFormatter.formatTemperature(this, totals.getTemperatureMin());
				SpannableStringBuilder temperatureBuilder = new SpannableStringBuilder();
				temperatureBuilder.append(getSummaryText(maxTemperatureValue));
				temperatureBuilder.append("\n");
				temperatureBuilder.append(getSummaryText(minTemperatureValue));
				View temperatureRow = findViewById(R.id.temperatureRow);
				setChildText(temperatureRow, R.id.typeColumn, MeterHelper.getModeName(context, 20));
				setChildText(temperatureRow, R.id.valueColumn, temperatureBuilder);
				bindIconView(temperatureRow, R.id.typeIcon, R.drawable.ic_meter_temperature, 20);
				setMinMaxLabels(temperatureRow, new int[]{1, 3});
				bindSummaryClick(temperatureRow, R.string.infoMeterModeTemperatureTitle, R.string.infoMeterModeTemperatureMsg,
						R.drawable.ic_meter_temperature);
				
				ActivitySummary.FormattedText maxPressureValue = MeterFormatter.formatPressure(this, totals.getPressureMax());
				ActivitySummary.FormattedText minPressureValue = MeterFormatter.formatPressure(this, totals.getPressureMin());
				SpannableStringBuilder pressureBuilder = new SpannableStringBuilder();
				pressureBuilder.append(getSummaryText(maxPressureValue));
				pressureBuilder.append("\n");
				pressureBuilder.append(getSummaryText(minPressureValue));
				View pressureRow = findViewById(R.id.pressureRow);
				setChildText(pressureRow, R.id.typeColumn, MeterHelper.getModeName(context, 21));
				setChildText(pressureRow, R.id.valueColumn, pressureBuilder);
				bindIconView(pressureRow, R.id.typeIcon, R.drawable.ic_meter_pressure, 21);
				setMinMaxLabels(pressureRow, new int[]{1, 3});
				bindSummaryClick(pressureRow, R.string.infoMeterModePressureTitle, R.string.infoMeterModePressureMsg,
						R.drawable.ic_meter_pressure);
				
				ActivitySummary.FormattedText maxHumidityValue = MeterFormatter.formatPercent(this, totals.getHumidityMax());
				ActivitySummary.FormattedText minHumidityValue = MeterFormatter.formatPercent(this, totals.getHumidityMin());
				SpannableStringBuilder humidityBuilder = new SpannableStringBuilder();
				humidityBuilder.append(getSummaryText(maxHumidityValue));
				humidityBuilder.append("\n");
				humidityBuilder.append(getSummaryText(minHumidityValue));
				View humidityRow = findViewById(R.id.humidityRow);
				setChildText(humidityRow, R.id.typeColumn, MeterHelper.getModeName(context, 24));
				setChildText(humidityRow, R.id.valueColumn, humidityBuilder);
				bindIconView(humidityRow, R.id.typeIcon, R.drawable.ic_meter_humidity, 24);
				setMinMaxLabels(humidityRow, new int[]{1, 3});
				bindSummaryClick(humidityRow, R.string.infoMeterModeHumidityTitle, R.string.infoMeterModeHumidityMsg,
						R.drawable.ic_meter_humidity);
				
				double displacement = totals.getDisplacementCumulative();
				SpannableStringBuilder displacementBuilder = new SpannableStringBuilder();
				displacementBuilder.append(getSummaryText(MeterFormatter.formatDistanceShort(this, displacement, false)));
				View displacementRow = findViewById(R.id.displacementRow);
				setChildText(displacementRow, R.id.typeColumn, MeterHelper.getModeName(context, 105));
				setChildText(displacementRow, R.id.valueColumn, displacementBuilder);
				bindIconView(displacementRow, R.id.typeIcon, R.drawable.ic_meter_displacement, 105);
				setMinMaxLabels(displacementRow, new int[]{1});
				bindSummaryClick(displacementRow, R.string.infoMeterModeRadiusTitle, R.string.infoMeterModeRadiusMsg,
						R.drawable.ic_meter_displacement);
				
				ActivitySummary.FormattedText wriggleValue = MeterFormatter.formatWriggle(this, totals.getFractalEstimate());
				View wriggleRow = findViewById(R.id.wriggleRow);
				setChildText(wriggleRow, R.id.typeColumn, MeterHelper.getModeName(context, 41));
				setChildText(wriggleRow, R.id.valueColumn, getSummaryText(wriggleValue));
				bindIconView(wriggleRow, R.id.typeIcon, R.drawable.ic_meter_wriggle, 41);
				setMinMaxLabels(wriggleRow, new int[]{6});
				bindSummaryClick(wriggleRow, R.string.infoMeterModeWriggleTitle, R.string.infoMeterModeWriggleMsg,
						R.drawable.ic_meter_wriggle);
				
				String locIntervalText;
				String locIntervalUnit;
				
				if (totals.locationsCount > 0L)
				{
					// Mean seconds per recorded location, e.g. 3600 s / 1800 locations = 2.000 s;
					// with no locations the placeholder is shown without a unit.
					locIntervalText = MyUtils.formatDecimal(totals.getDuration() / totals.locationsCount, 3);
					locIntervalUnit = AppUtils.getCachedString(R.string.unitTimeSecond);
				}
				else
				{
					locIntervalText = getValuePlaceholder();
					locIntervalUnit = null;
				}
				
				CharSequence locIntervalSummary = getSummaryText(new ActivitySummary.FormattedText(locIntervalText, locIntervalUnit));
				View locIntervalRow = findViewById(R.id.locIntervalRow);
				setChildText(locIntervalRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryLocationInterval));
				setChildText(locIntervalRow, R.id.valueColumn, locIntervalSummary);
				bindIconView(locIntervalRow, R.id.typeIcon, R.drawable.ic_meter_loc_interval, -1);
				setMinMaxLabels(locIntervalRow, new int[]{2});
				bindSummaryClick(locIntervalRow, R.string.summaryLocationInterval, R.string.summaryLocationIntervalInfo,
						R.drawable.ic_meter_loc_interval);
				
				// A count of zero shows the placeholder rather than 0; the auto-pause and
				// inaccurate-location rows follow the same rule.
				String restartsText = totals.rebootsCount > 0L ? MyUtils.formatLong(totals.rebootsCount) : getValuePlaceholder();
				CharSequence restartsSummary = getSummaryText(new ActivitySummary.FormattedText(restartsText, null));
				View rebootsRow = findViewById(R.id.rebootsRow);
				setChildText(rebootsRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceRestartsCount));
				setChildText(rebootsRow, R.id.valueColumn, restartsSummary);
				bindIconView(rebootsRow, R.id.typeIcon, R.drawable.ic_meter_onoff, -1);
				setMinMaxLabels(rebootsRow, new int[]{6});
				bindSummaryClick(rebootsRow, R.string.summaryDeviceRestartsCount, R.string.summaryDeviceRestartsCountInfo,
						R.drawable.ic_meter_onoff);
				
				String autoPausesText = totals.autopauseCount > 0L ? MyUtils.formatLong(totals.autopauseCount) : getValuePlaceholder();
				CharSequence autoPausesSummary = getSummaryText(new ActivitySummary.FormattedText(autoPausesText, null));
				View autopausesRow = findViewById(R.id.autopausesRow);
				setChildText(autopausesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDeviceAutoPauseCount));
				setChildText(autopausesRow, R.id.valueColumn, autoPausesSummary);
				bindIconView(autopausesRow, R.id.typeIcon, R.drawable.ic_meter_pause, -1);
				setMinMaxLabels(autopausesRow, new int[]{6});
				bindSummaryClick(autopausesRow, R.string.summaryDeviceAutoPauseCount, R.string.summaryDeviceAutoPauseCountInfo,
						R.drawable.ic_meter_pause);
				
				String inaccurateZonesText = totals.inaccurateLocationCount > 0L ? MyUtils.formatLong(totals.inaccurateLocationCount) : getValuePlaceholder();
				CharSequence inaccurateZonesSummary = getSummaryText(new ActivitySummary.FormattedText(inaccurateZonesText, null));
				View inaccurateLocZonesRow = findViewById(R.id.inaccurateLocZonesRow);
				setChildText(inaccurateLocZonesRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryInaccurateLocationZoneCount));
				setChildText(inaccurateLocZonesRow, R.id.valueColumn, inaccurateZonesSummary);
				bindIconView(inaccurateLocZonesRow, R.id.typeIcon, R.drawable.ic_gnss_off, -1);
				setMinMaxLabels(inaccurateLocZonesRow, new int[]{6});
				bindSummaryClick(inaccurateLocZonesRow, R.string.summaryInaccurateLocationZoneCount, R.string.summaryInaccurateLocationZoneCountInfo,
						R.drawable.ic_gnss_off);
				
				setChildText(findViewById(R.id.chartsHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.chartsTitle));
				setChildText(findViewById(R.id.paramsHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.summaryEnergyParams));
				
				// Energy parameters as loaded by loadEnergyParams at the start of this method.
				ActivitySummary.FormattedText totalWeightValue = MeterFormatter.formatWeight(this, params.totalWeight);
				View totalWeightRow = findViewById(R.id.totalWeightRow);
				setChildText(totalWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryTotalWeight));
				setChildText(totalWeightRow, R.id.valueColumn, getSummaryText(totalWeightValue));
				bindSummaryClick(totalWeightRow, R.string.summaryTotalWeight, R.string.summaryTotalWeightInfo, 0);
				
				ActivitySummary.FormattedText driverWeightValue = MeterFormatter.formatWeight(this, params.driverWeight);
				View driverWeightRow = findViewById(R.id.driverWeightRow);
				setChildText(driverWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDriverWeight));
				setChildText(driverWeightRow, R.id.valueColumn, getSummaryText(driverWeightValue));
				bindSummaryClick(driverWeightRow, R.string.summaryDriverWeight, R.string.summaryDriverWeightInfo, 0);
				
				ActivitySummary.FormattedText vehicleWeightValue = MeterFormatter.formatWeight(this, params.vehicleWeight);
				View vehicleWeightRow = findViewById(R.id.vehicleWeightRow);
				setChildText(vehicleWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryVehicleWeight));
				setChildText(vehicleWeightRow, R.id.valueColumn, getSummaryText(vehicleWeightValue));
				bindSummaryClick(vehicleWeightRow, R.string.summaryVehicleWeight, R.string.summaryVehicleWeightInfo, 0);
				
				ActivitySummary.FormattedText wheelsWeightValue = MeterFormatter.formatWeight(this, params.wheelsWeight);
				View wheelsWeightRow = findViewById(R.id.wheelsWeightRow);
				setChildText(wheelsWeightRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryWheelsWeight));
				setChildText(wheelsWeightRow, R.id.valueColumn, getSummaryText(wheelsWeightValue));
				bindSummaryClick(wheelsWeightRow, R.string.summaryWheelsWeight, R.string.summaryWheelsWeightInfo, 0);
				
				ActivitySummary.FormattedText efficiencyValue = MeterFormatter.formatRatio(params.efficiency);
				View efficiencyRow = findViewById(R.id.efficiencyRow);
				setChildText(efficiencyRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryEfficiency));
				setChildText(efficiencyRow, R.id.valueColumn, getSummaryText(efficiencyValue));
				bindSummaryClick(efficiencyRow, R.string.summaryEfficiency, R.string.summaryEfficiencyInfo, 0);
				
				ActivitySummary.FormattedText basalRateValue = MeterFormatter.formatCaloriesPerHour(this, params.basalRate);
				View bmrRow = findViewById(R.id.bmrRow);
				setChildText(bmrRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryBasalMetabolicRate));
				setChildText(bmrRow, R.id.valueColumn, getSummaryText(basalRateValue));
				bindSummaryClick(bmrRow, R.string.summaryBasalMetabolicRate, R.string.summaryBasalMetabolicRateInfo, 0);
				
				ActivitySummary.FormattedText dragAreaValue = MeterFormatter.formatArea(this, params.dragArea);
				View dragAreaRow = findViewById(R.id.dragAreaRow);
				setChildText(dragAreaRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryDragArea));
				setChildText(dragAreaRow, R.id.valueColumn, getSummaryText(dragAreaValue));
				bindSummaryClick(dragAreaRow, R.string.summaryDragArea, R.string.summaryDragAreaInfo, 0);
				
				ActivitySummary.FormattedText rollResistValue = MeterFormatter.formatSmallRatio(params.rollResistance);
				View rollResistRow = findViewById(R.id.rollResistRow);
				setChildText(rollResistRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryRollResistCoef));
				setChildText(rollResistRow, R.id.valueColumn, getSummaryText(rollResistValue));
				bindSummaryClick(rollResistRow, R.string.summaryRollResistCoef, R.string.summaryRollResistCoefInfo, 0);
				
				View rollResistAvgRow = findViewById(R.id.rollResistAvgRow);
				double avgRollResistance = totals.getRollCoeffAverage();
				
				// The average is shown only when it differs from the configured coefficient
				if (Smoothing.isValid(avgRollResistance) && Double.compare(avgRollResistance, params.rollResistance) != 0)
				{
					ActivitySummary.FormattedText avgRollResistValue = MeterFormatter.formatSmallRatio(avgRollResistance);
					setChildText(rollResistAvgRow, R.id.typeColumn, AppUtils.getCachedString(R.string.summaryRollResistCoefAverage));
					setChildText(rollResistAvgRow, R.id.valueColumn, getSummaryText(avgRollResistValue));
					bindSummaryClick(rollResistAvgRow, R.string.summaryRollResistCoefAverage, R.string.summaryRollResistCoefAverageInfo, 0);
					ViewUtils.setVisible(rollResistAvgRow, true);
				}
				else
				{
					ViewUtils.setVisible(rollResistAvgRow, false);
				}
				
				// Without any cloud upload the services table is hidden and the method ends;
				// otherwise each service row is shown only when the track holds that service's id.
				if (!TrackInfo.hasCloudUploads(track))
				{
					ViewUtils.setVisible(findViewById(R.id.servicesTable), false);
					return;
				}
				
				ViewUtils.setVisible(findViewById(R.id.servicesTable), true);
				setChildText(findViewById(R.id.servicesHeaderRow), R.id.headerTitle, AppUtils.getCachedString(R.string.cloudAccountsTitle));
				
				View googleFitRow = findViewById(R.id.googleFitRow);
				
				if (track.googleFitId != null)
				{
					bindIconView(googleFitRow, R.id.typeIcon, R.drawable.google_fit_symbol, -1);
					setChildText(googleFitRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountGoogleFit));
					ViewUtils.setVisible(googleFitRow, true);
				}
				else
				{
					ViewUtils.setVisible(googleFitRow, false);
				}
				
				View stravaRow = findViewById(R.id.stravaRow);
				
				if (track.stravaId != null)
				{
					bindIconView(stravaRow, R.id.typeIcon, R.drawable.strava_symbol, -1);
					setChildText(stravaRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountStrava));
					ViewUtils.setVisible(stravaRow, true);
				}
				else
				{
					ViewUtils.setVisible(stravaRow, false);
				}
				
				View veloHeroRow = findViewById(R.id.veloHeroRow);
				
				if (track.veloHeroId != null)
				{
					bindIconView(veloHeroRow, R.id.typeIcon, R.drawable.velohero_symbol, -1);
					setChildText(veloHeroRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountVeloHero));
					ViewUtils.setVisible(veloHeroRow, true);
				}
				else
				{
					ViewUtils.setVisible(veloHeroRow, false);
				}
				
				View facebookRow = findViewById(R.id.facebookRow);
				
				if (track.facebookId != null)
				{
					bindIconView(facebookRow, R.id.typeIcon, R.drawable.facebook_symbol, -1);
					setChildText(facebookRow, R.id.typeColumn, AppUtils.getCachedString(R.string.cloudAccountFacebook));
					ViewUtils.setVisible(facebookRow, true);
					return;
				}
				
				ViewUtils.setVisible(facebookRow, false);
			}
		}
	}
    /**
     * Looked up once under LOCK and shared by all instances.
     */
    private static volatile String valuePlaceholder = null;
    private static volatile String loadingText = null;

    /**
     * Enables or disables a button-bar button and fades its alpha over 250 ms to the enabled or
     * disabled dimension value; a missing view is ignored.
     */
    private void setListButtonAlpha(int identifier, boolean enabled) {
        final View view = this.findViewById(identifier);
        if (view != null) {
            setViewEnabled(view, enabled);
            float alpha = enabled
                ? AppUtils.getFloat(this, R.dimen.tracksListButtonIconAlpha, -1.0F)
                : AppUtils.getFloat(this, R.dimen.tracksListButtonIconDisabledAlpha, -1.0F);
            view.animate()
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(alpha);
        }
    }

    /**
     * Menu action 8: sets active, which picks the row1 layout, stores expanded mode 2 and rebuilds
     * the rows.
     */
    private void resetToLocalMode() {
        active = true;
        AppPrefs.setTracksHistoryExpandedMode(2);
        rebuildAdapter();
        refreshUi();
    }

    /**
     * Result of the data-storage picker (request 104). Takes persistent permission for the tree,
     * refuses a tree that overlaps the current one with an error toast, and otherwise records the
     * previous and the new storage Uri. Picking the same tree returns true without changes.
     */
    public static boolean handleFolderPickResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            try {
                Uri treeUri = intent.getData();
                if (treeUri != null) {
                    AppUtils.takeUriPermission(treeUri, true);
                    Uri currentUri = AppPrefs.getStorageUri();
                    if (!MyUtils.isEqual(currentUri, treeUri)) {
                        boolean cancel = FileUtils.overlaps(DocumentOps.fromUri(currentUri), DocumentOps.fromUri(treeUri));
                        if (cancel) {
                            TrackingManager.showToastText(R.string.generalError);
                            return false;
                        }
                        AppPrefs.setStorageUriPrevious(currentUri);
                        AppPrefs.setStorageUri(treeUri);
                    }
                    return true;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
        return false;
    }

    /**
     * Result of the tracks-folder picker (request 103): stores the tree Uri and reports whether
     * one was received.
     */
    public static boolean handleViewerFolderPickResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            try {
                Uri treeUri = intent.getData();
                if (treeUri != null) {
                    AppPrefs.setTracksFolderUri(treeUri);
                    return true;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
        return false;
    }

    /**
     * Double-checked lazy lookup; returns an empty string if the resource lookup gave null.
     */
    private String getLoadingText() {
        if (loadingText == null) {
            synchronized (LOCK) {
                if (loadingText == null) {
                    loadingText = AppUtils.getCachedString(R.string.tracksHistoryListLoading);
                }
            }
        }
        if (loadingText != null) {
            return loadingText;
        }
        return "";
    }

    public static String getValuePlaceholder() {
        if (valuePlaceholder == null) {
            synchronized (LOCK) {
                if (valuePlaceholder == null) {
                    valuePlaceholder = AppUtils.getCachedString(R.string.value_placeholder);
                }
            }
        }
        if (valuePlaceholder != null) {
            return valuePlaceholder;
        }
        return "";
    }

    /**
     * Menu action 3: enters selection mode and redraws rows, buttons, menu and title.
     */
    private void enableSelection() {
        hasSelection = true;
        refreshTrackList();
        setActionBarTitle(null);
    }

    private void localizeLabels(final UUID uuid, final Values.Labels labels) {
        if (MyUtils.allNotNull(uuid, labels)) {
            if (!TextUtils.isEmpty(labels.name)) {
                labels.name = SensorHub.resolveName(uuid, labels.name);
            }
            if (!TextUtils.isEmpty(labels.description)) {
                labels.description = SensorHub.resolveDescription(uuid, labels.description);
            }
        }
    }

    /**
     * Sets a tinted icon into the child view; colorAttr goes to resolveThemeColor, with -1 passed
     * for rows that have no meter mode.
     */
    private void bindIconView(final View view, final int viewId, final int drawableRes, final int colorAttr) {
        if (view != null) {
            final int color = TrackingManager.resolveThemeColor(colorAttr);
            ViewUtils.setImageDrawable((ImageView) view.findViewById(viewId), TrackingManager.createIconDrawable(context, drawableRes, color));
        }
    }

    /**
     * Invalid values give the placeholder marked as formatted, so no unit is appended; valid ones
     * give the decimal text with a percent unit.
     */
    public static ActivitySummary.FormattedText formatPercent(final double value, final int decimals) {
        final ActivitySummary.FormattedText result = new ActivitySummary.FormattedText();
        if (Smoothing.isValid(value)) {
            result.text = MyUtils.formatDecimal(UnitConverter.toPercent(value), decimals);
            result.unit = AppUtils.getCachedString(R.string.unitPercent);
            return result;
        }
        result.text = getValuePlaceholder();
        result.markFormatted();
        return result;
    }

    /**
     * Sets text on a child of view; a null view is ignored.
     */
    public static void setChildText(final View view, final int viewId, final CharSequence text) {
        if (view != null) {
            setViewText((TextView) view.findViewById(viewId), text);
        }
    }

    /**
     * Wires the button-bar buttons shown in selection mode; each button may be absent from the
     * layout.
     */
    private void bindActionButtons() {
        final View shareButton = findViewById(R.id.buttonShare);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ActivityTracks.this.showShareDialog();
                }
            });
        }
        final View uploadButton = findViewById(R.id.buttonUpload);
        if (uploadButton != null) {
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ActivityTracks.this.exportCurrentTrack();
                }
            });
        }
        final View resumeButton = findViewById(R.id.buttonResume);
        if (resumeButton != null) {
            resumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ActivityTracks.this.resumeTrack();
                }
            });
        }
        final View editButton = findViewById(R.id.buttonEdit);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ActivityTracks.this.showRenameDialog();
                }
            });
        }
    }

    /**
     * A tap on a summary row explains it; an iconId of 0 shows no icon.
     */
    private void bindSummaryClick(final View row, final int titleId, final int messageId, final int iconId) {
        ViewUtils.setClickListener(row, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Rows given an icon show the meter icon dialog; rows given 0 get the plain dialog
                // with no icon.
                if (iconId != 0) {
                    ActivitySummary.showMeterIconDialog(context, titleId, messageId, iconId);
                } else {
                    ActivitySummary.showIconDialog(context, titleId, messageId, null);
                }
            }
        });
    }

    private void setInfoClickListener(final View view, final int titleId, final int messageId, final int extraId) {
        ViewUtils.setClickListener(view, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ActivitySummary.showMessageDialog(context, titleId, extraId != 0
                    ? TextUtils.concat(AppUtils.getCachedString(messageId), "\n\n", context.getText(extraId))
                    : AppUtils.getCachedString(messageId), null);
            }
        });
    }

    /**
     * Builds the label column, one line per value line: e.g. {1, 2} gives Max and Avg on two lines
     * beside the max and average values. Type 6 adds an empty line, and an unknown type adds only
     * its line break.
     */
    public static void setMinMaxLabels(final View view, final int[] types) {
        if (MyUtils.allNotNull(view, types)) {
            final SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0; i < types.length; i++) {
                final int type = types[i];
                if (i > 0) {
                    builder.append("\n");
                }
                switch (type) {
                    case 1:
                        builder.append(AppUtils.getCachedString(R.string.meterTextMax));
                        break;
                    case 2:
                        builder.append(AppUtils.getCachedString(R.string.meterTextAvg));
                        break;
                    case 3:
                        builder.append(AppUtils.getCachedString(R.string.meterTextMin));
                        break;
                    case 4:
                        builder.append(AppUtils.getCachedString(R.string.meterTextTotal));
                        break;
                    case 5:
                        builder.append(AppUtils.getCachedString(R.string.meterTextRelative));
                        break;
                    case 6:
                        builder.append("");
                        break;
                    default:
                        break;
                }
            }
            setChildText(view, R.id.minMaxColumn, builder);
        }
    }

    /**
     * The title when it is not empty, else the name, else an empty string.
     */
    private CharSequence getTrackDisplayName(final TrackInfo trackInfo) {
        if (trackInfo != null) {
            if (MyUtils.isNotEmpty(trackInfo.title)) {
                return trackInfo.title;
            }
            return MyUtils.nonNull(trackInfo.name);
        }
        return "";
    }

    public static void setViewTextRes(final TextView view, final int textRes) {
        if (view != null) {
            view.setText(textRes);
        }
    }

    public static void setViewText(final TextView view, final CharSequence text) {
        ViewUtils.setText(view, text);
    }

    public static void setViewVisibility(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * True when a separate tracks folder has been chosen.
     */
    public static boolean hasTracksViewerUri() {
        return AppPrefs.getTracksFolderUri() != null;
    }

    /**
     * Ties the share overlay (progressView) to the bottom sheet: hidden shows it; expanded,
     * collapsed and half-expanded hide it; dragging hides it only in compact mode; other states
     * leave it alone. Compact mode lets the sheet be hidden and size itself freely.
     */
    private void setupSheetCallback() {
        if (scrollView != null) {
            final BottomSheetBehavior behavior = BottomSheetBehavior.from(scrollView);
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState != BottomSheetBehavior.STATE_DRAGGING) {
                        if (newState != BottomSheetBehavior.STATE_EXPANDED && newState != BottomSheetBehavior.STATE_COLLAPSED) {
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                showShareOverlay();
                                return;
                            }
                            if (newState != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                                return;
                            }
                        }
                        hideShareOverlay();
                        return;
                    }
                    if (isCompactMode()) {
                        hideShareOverlay();
                    }
                }
            });
            if (isCompactMode()) {
                behavior.setFitToContents(false);
                behavior.setHideable(true);
            }
        }
    }

    /**
     * Returns Void so it fits the Function passed to confirmDeleteTracks, which calls it after
     * each deletion that succeeds.
     */
    private Void removeTrack(final TrackEntry trackEntry) {
        if (adapter != null) {
            adapter.remove(trackEntry);
            adapter.notifyDataSetChanged();
        }
        return null;
    }

    private void scrollSheetToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Debug builds skip the request; after the request the list is reloaded on the UI thread.
     */
    private void requestStoragePermission(final Context context) {
        if (!DebugLog.isDebugEnabled()) {
            ActivityPermReqStorage.request(context, new Runnable() {
                @Override
                public void run() {
                    TrackingManager.postToUi(new Runnable() {
                        @Override
                        public void run() {
                            startLoading();
                        }
                    });
                }
            });
        }
    }

    private boolean isSheetExpanded() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    private boolean isSheetHidden() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_HIDDEN);
    }

    private boolean isSheetCollapsed() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void expandSheet() {
        if (scrollView != null) {
            try {
                BottomSheetBehavior.from(scrollView).setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Hides the sheet and runs action once the hidden state is reached; the one-shot callback
     * removes itself before running it. If the sheet is already hidden the action runs at once.
     */
    private void hideSheetThen(final Runnable action) {
        if (scrollView != null) {
            try {
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(scrollView);
                if (behavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    if (action != null) {
                        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onSlide(View bottomSheet, float slideOffset) {
                            }

                            @Override
                            public void onStateChanged(View bottomSheet, int newState) {
                                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                    behavior.removeBottomSheetCallback(this);
                                    action.run();
                                }
                            }
                        });
                    }
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    scrollSheetToTop();
                } else if (action != null) {
                    action.run();
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    private void hideSheet() {
        hideSheetThen(null);
    }

    private boolean isFilterMode() {
        return busy;
    }

    private boolean isCompactMode() {
        return compactLayout;
    }

    private boolean isSimpleRowLayout() {
        return active && !isCompactMode();
    }

    /**
     * Row layout follows isSimpleRowLayout; changing it needs rebuildAdapter, since recycled rows
     * keep the layout they were inflated with.
     */
    private int getRowLayoutId() {
        return isSimpleRowLayout() ? R.layout.activity_tracks_row1 : R.layout.activity_tracks_row2;
    }

    /**
     * Row map controllers are destroyed first because the new adapter inflates new rows with new
     * controllers; if creating the adapter fails, the error is logged and the previous adapter is
     * bound again.
     */
    private void rebuildAdapter() {
        destroyControllers();
        controllers.clear();
        try {
            adapter = new TrackAdapter(this, R.id.title, tracks);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        bindAdapter(adapter);
    }

    private void bindAdapter(ListAdapter adapter) {
        // Expects listView to have been found in onCreate.
        listView.setAdapter(adapter);
    }

    /**
     * An explicit title wins; with null, the bound and selection states show the folder name and
     * selection count, and otherwise the default list title is shown.
     */
    private void setActionBarTitle(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            } else if (isBound) {
                actionBar.setTitle(buildTitle());
            } else if (hasSelection) {
                actionBar.setTitle(buildTitle());
            } else {
                actionBar.setTitle(R.string.tracksHistoryListTitle);
            }
        }
    }

    /**
     * Example: folderName null and three tracks selected gives " (3)"; with none selected only the
     * folder name remains.
     */
    private String buildTitle() {
        String title = MyUtils.nonNull(folderName);
        final int count = getRowCount();
        if (count > 0) {
            title = title + " (" + count + ")";
        }
        return title;
    }

    private int getRowCount() {
        // Counts selected entries, not list rows, by scanning the whole list on each call.
        return (adapter != null) ? adapter.getSelectedTracks().size() : 0;
    }

    private void refreshRows() {
        // Menu action 4: selects every entry, then redraws the rows and refreshes buttons, menu
        // and title.
        adapter.selectAll();
        listView.invalidateViews();
        refreshTrackList();
    }

    private void applySelectedTrack() {
        // Menu action 1: binds the open track again, or the first selected one.
        bindTrack(hasCurrentTrack ? currentTrack : adapter.getSelectedTrack(), false);
    }

    /**
     * Shows an indeterminate wait dialog and starts the capture when it is shown; dismissing it
     * sets isFinished, which is handed to the capture callback.
     */
    private void showScreenshotDialog() {
        final AtomicBoolean isFinished = new AtomicBoolean(false);
        final ProgressDialogBuilder dialogBuilder = UiUtils.createSettingsDialog(this);

        dialogBuilder.setTitleText(AppUtils.getCachedString(R.string.dialogWaitTitle));
        dialogBuilder.setMessageText(AppUtils.getCachedString(R.string.dialogScreenshotPreparing));
        dialogBuilder.setIndeterminate(true);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCanceledOnTouchOutside(true);

        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                isFinished.set(true);
            }
        };

        final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                saveScreenshotFile(dialogInterface, isFinished);
            }
        };

        dialogBuilder.setOnDismiss(dismissListener);
        dialogBuilder.setOnShowListener(showListener);
        dialogBuilder.build();
    }

    /**
     * Names the PNG with a second-precision time stamp in the app data directory, redraws the map,
     * and leaves writing and sharing to ExportBitmapCallback.
     */
    private void saveScreenshotFile(final DialogInterface dialogInterface, final AtomicBoolean isFinished) {
        final File appDir = TrackingManager.getDataDir(this);
        final File sharedFile = new File(appDir, DocumentOps.formatSecondStamp(MyUtils.currentTimeMillis()) + "_ub_map_share.png");
        resumeController.refreshAll();
        resumeController.addTrackListener(new ExportBitmapCallback(this, isFinished, sharedFile, dialogInterface));
    }

    private void clearShareCache() {
        TrackingManager.vibrateDefault();
    }

    /**
     * True when the data-storage Uri is a directory document Uri.
     */
    public static boolean hasStorageAccess() {
        return DocumentOps.isDirectoryUri(AppPrefs.getStorageUri());
    }

    public static boolean isScreenshotSupported() {
        return MapCache.hasRouteStorage() && (AppPrefs.getMapOnlineMode() == 1);
    }

    /**
     * Slides the button bar in or out only when its visibility differs from the target, using a
     * plain visibility change while the animation is not loaded yet.
     */
    private void animateShareOverlay(boolean toVisible) {
        if (toVisible) {
            if (!ViewUtils.isShown(contentView)) {
                if (toolbarShowAnim.get() != null) {
                    contentView.startAnimation(toolbarShowAnim.get());
                } else {
                    ViewUtils.setVisible(contentView, toVisible);
                }
            }
        } else if (ViewUtils.isShown(contentView)) {
            if (toolbarHideAnim.get() != null) {
                contentView.startAnimation(toolbarHideAnim.get());
            } else {
                ViewUtils.setVisible(contentView, toVisible);
            }
        }
    }

    /**
     * Shows progressView; the sheet callback calls it on hiding, and bindTrack when it collapses
     * the sheet.
     */
    private void showShareOverlay() {
        ViewUtils.setVisible(progressView, true);
    }

    private void hideShareOverlay() {
        ViewUtils.setVisible(progressView, false);
    }

    /**
     * Opens the document-tree picker as request 104; the result arrives in handleFolderPickResult.
     */
    public static void startTrackViewer(final Activity activity, final Uri inputUri) {
        SettingsDisplayFragment.openDocumentPicker(activity, null, true, true,
            inputUri, 104);
    }

    // Menu items are identified by their numeric ids
    private void applyMenuIcons(final Menu menu) {
        if (menu != null) {
            // Every id used here is added by buildMenu; the white-tinted icons replace the plain
            // ones set there.
            menu.findItem(14)
                .setIcon(loadTintedIcon(context, R.drawable.ic_settings_maps, Color.WHITE));
            menu.findItem(13)
                .setIcon(loadTintedIcon(context, R.drawable.ic_screenshot, Color.WHITE));
            menu.findItem(2)
                .setIcon(loadTintedIcon(context, R.drawable.ic_share, Color.WHITE));
            menu.findItem(11)
                .setIcon(loadTintedIcon(context, R.drawable.ic_upload, Color.WHITE));
            menu.findItem(12)
                .setIcon(loadTintedIcon(context, R.drawable.ic_edit, Color.WHITE));
            menu.findItem(6)
                .setIcon(loadTintedIcon(context, R.drawable.ic_track_resume, Color.WHITE));
            menu.findItem(5)
                .setIcon(loadTintedIcon(context, R.drawable.ic_delete, Color.WHITE));
            menu.findItem(7)
                .setIcon(loadTintedIcon(context, R.drawable.ic_zoom_auto, Color.WHITE));
            menu.findItem(31)
                .setIcon(loadTintedIcon(context, R.drawable.ic_folder_shared, Color.WHITE));
        }
    }

    /**
     * A null tintColor is passed on to createIconDrawable2 unchanged.
     */
    public static Drawable loadTintedIcon(Context context, int drawableRid, Integer tintColor) {
        return TrackingManager.createIconDrawable2(context, drawableRid, tintColor);
    }

	/**
	 * Copies a document-only track into the internal tracks directory and returns a file-backed
	 * entry with the same info. Returns null when the entry already has files, the copy cannot be
	 * made or is incomplete, or the copied file has no display name.
	 */
	static public TrackEntry recoverTrack(TrackEntry trackEntry) {
		TrackEntry recoveredEntry = null;

		try {
			if (!trackEntry.source.hasFiles() && trackEntry.source.hasUris()) {
				CacheDocumentFile sourceFile = DocumentOps.fromUri(trackEntry.source.getUri());

				// Copy this URI to internal storage
				{
					File internalDir = ChartStorage.getTracksDir();

					if (MyUtils.canCopyTo(sourceFile, internalDir)) {
						DocumentOps.CopyResult copyResult = DocumentOps.copyForced(new DocumentOps.CopyOptions(sourceFile, CacheDocumentFile.fromFile(internalDir)));

						CacheDocumentFile destinationFile = CollectionUtils.firstOfList(copyResult.matchedFiles);

						// allMatched requires the whole copy to succeed; the first matched file
						// gives the name of the new internal file.
						if (copyResult.allMatched() && (destinationFile != null)) {
							String destinationFileName = destinationFile.getDisplayName();

							if (MyUtils.isNotEmpty(destinationFileName)) {
								recoveredEntry = new TrackEntry(new File[]{new File(internalDir, destinationFileName)});
								recoveredEntry.trackFile = trackEntry.trackFile;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			DebugLog.logThrowable(ex);
		}

		return recoveredEntry;
	}

	private void setSwipeRefreshing(boolean refreshing) {
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(refreshing);
		}
	}

	// Field accessors for the nested and anonymous classes
	static int getBottomSheetState(ActivityTracks tracks) {
		return tracks.bottomSheetState;
	}

	/**
	 * Opens the folder picker as request 103, handled by handleViewerFolderPickResult.
	 */
	static public void openFolderPicker(Activity activity, Uri uri) {
		SettingsDisplayFragment.openFilePicker(activity, null, true, uri, 103);
	}

	/**
	 * Clears every selection and leaves selection mode; openTrack calls it so an opened track does
	 * not coexist with a selection.
	 */
	private void exitSelectMode() {
		hasSelection = false;
		adapter.clearSelection();
		listView.invalidateViews();
		refreshUi();
	}

	static TrackUploader getChartController(ActivityTracks tracks) {
		return tracks.chartController;
	}

	private void enableExpandedMode() {
		// Menu action 9: clears active, which picks the row2 layout, stores expanded mode 1 and
		// rebuilds the rows.
		active = false;

		AppPrefs.setTracksHistoryExpandedMode(1);
		rebuildAdapter();
		refreshUi();
	}

	private void centerMapOn(LatLng position) {
		resumeController.setCameraTarget(position);
	}

	// Opens the track as GPX in an external viewer
	private boolean viewTrackAsGpx(TrackEntry trackEntry) {
		// Extracts the GPX entries of the track's archives into the data directory and opens the
		// first one with ACTION_VIEW.
		if (trackEntry != null) {
			ArrayList<FileUtils.FileSet> fileSets = new ArrayList<>();
			ArrayList<File> gpxFiles = AppUtils.extractZipEntries(trackEntry.source, ".gpx", TrackingManager.getDataDir(this), null);

			for (File file : gpxFiles) {
				if (file != null) {
					fileSets.add(new FileUtils.FileSet(file));
				}
			}

			return shareFiles(fileSets, "application/gpx", true);
		}

		return false;
	}

	static MyUtils.ErrorGate getGpsResumeError(ActivityTracks tracks) {
		return tracks.gpsResumeError;
	}

	private void collapseSheet() {
		if (scrollView != null) {
			try {
				BottomSheetBehavior.from(scrollView).setState(BottomSheetBehavior.STATE_COLLAPSED);
			} catch (Exception ex) {
				DebugLog.logThrowable(ex);
			}

			scrollSheetToTop();
		}
	}

	private void handleDestroy() {
		resumeController.onDestroy();
		handleDestroy();
	}

	// Returns the result of the last deletion attempted
	private static boolean deleteTracks(List<TrackEntry> entries, Function<TrackEntry, Void> onDeleted) {
		// Files are deleted when the set holds any, otherwise its document Uris; a success forgets
		// the track in TrackRegistry and calls onDeleted. Example: deleting three entries where
		// only the last fails returns false although two were removed.
		boolean deleted = false;

		if (entries != null) {
			for (TrackEntry entry : entries) {
				if (entry != null) {
					FileUtils.FileSet source = entry.source;

					if (source != null) {
						if (source.hasFiles()) {
							deleted = FileUtils.deleteFiles(Arrays.asList(entry.source.getFiles()));
						} else {
							deleted = DocumentOps.deleteAll(Arrays.asList(entry.source.getUris()));
						}

						if (deleted) {
							if (entry.trackFile != null) {
								TrackRegistry.forgetTrack(MyUtils.toKey(entry.trackFile.name), entry.trackFile.startTime);
							}

							onDeleted.apply(entry);
						}
					}
				}
			}
		}

		return deleted;
	}

	static boolean getHasSelection(ActivityTracks tracks) {
		return tracks.hasSelection;
	}

	private void buildMenu(Menu menu) {
		if (menu != null) {
			// Share and upload are always action buttons; updateMenuVisibility decides which items
			// show, and setMenuItemVisible skips ids that are not in the menu.
			menu.add(0, 14, 0, R.string.menuMapOptions).setIcon(R.drawable.ic_settings_maps).setTitle(R.string.menuMapOptions);
			menu.add(0, 13, 0, R.string.menuScreenshot).setIcon(R.drawable.ic_screenshot).setTitle(R.string.menuScreenshot);
			menu.add(0, 2, 0, R.string.menuShare).setIcon(R.drawable.ic_share).setTitle(R.string.menuShare).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, 11, 0, R.string.menuUpload).setIcon(R.drawable.ic_upload).setTitle(R.string.menuUpload).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, 12, 0, R.string.menuEdit).setIcon(R.drawable.ic_edit);
			menu.add(0, 6, 0, R.string.menuTracksHistoryResume).setIcon(R.drawable.ic_track_resume);
			menu.add(0, 5, 0, R.string.menuDelete).setIcon(R.drawable.ic_delete);
			menu.add(0, 7, 0, R.string.menuCenterOnMap).setIcon(R.drawable.ic_zoom_auto);
			menu.add(0, 20, 0, R.string.menuClose);
			menu.add(0, 3, 0, R.string.menuSelectMode);
			menu.add(0, 4, 0, R.string.menuSelectAll);
			menu.add(0, 8, 0, R.string.menuExpandAll);
			menu.add(0, 9, 0, R.string.menuCollapseAll);
			menu.add(0, 31, 0, R.string.menuDataStorage).setIcon(R.drawable.ic_folder_shared);
			menu.add(0, 30, 0, R.string.menuCustomTracksFolder);
		}

		applyMenuIcons(menu);
	}

	private void handleLowMemory() {
		resumeController.onLowMemory();
		handleLowMemory();
	}

	private boolean shareTracksAsGpx(List<TrackEntry> entries) {
		if (entries != null) {
			ArrayList<FileUtils.FileSet> fileSets = new ArrayList<>();

			for (TrackEntry entry : entries) {
				if (entry != null) {
					ArrayList<File> gpxFiles = AppUtils.extractZipEntries(entry.source, ".gpx", TrackingManager.getDataDir(this), null);

					for (File file : gpxFiles) {
						if (file != null) {
							// Each ride's track.gpx takes its archive's name, so the next ride's does not overwrite it.
							final File named = new File(file.getParentFile(), new File(entry.source.getName()).getName().replace(".track.zip", ".gpx"));
							// A failed rename keeps the extracted file under its own name.
							fileSets.add(new FileUtils.FileSet(file.renameTo(named) ? named : file));
						}
					}
				}
			}

			return shareFiles(fileSets, "application/gpx", false);
		}

		return false;
	}

	static boolean getIsBound(ActivityTracks tracks) {
		return tracks.isBound;
	}

	/**
	 * Hides every item, then shows the set for the state: an open track gets map options,
	 * screenshot, share, upload, edit, resume and close, plus centre when not compact; selection
	 * mode gets select-all, plus delete for one or more selected and view and edit for exactly
	 * one; the plain list gets refresh, select mode and both folder items. Expand or collapse
	 * shows for a non-empty, non-compact list.
	 */
	private void updateMenuVisibility(Menu menu) {
		if (menu != null) {
			setMenuItemVisible(menu, 10, false);
			setMenuItemVisible(menu, 1, false);
			setMenuItemVisible(menu, 14, false);
			setMenuItemVisible(menu, 13, false);
			setMenuItemVisible(menu, 2, false);
			setMenuItemVisible(menu, 11, false);
			setMenuItemVisible(menu, 12, false);
			setMenuItemVisible(menu, 6, false);
			setMenuItemVisible(menu, 5, false);
			setMenuItemVisible(menu, 7, false);
			setMenuItemVisible(menu, 20, false);
			setMenuItemVisible(menu, 3, false);
			setMenuItemVisible(menu, 4, false);
			setMenuItemVisible(menu, 8, false);
			setMenuItemVisible(menu, 9, false);
			setMenuItemVisible(menu, 30, false);
			setMenuItemVisible(menu, 31, false);

			if (hasCurrentTrack) {
				setMenuItemVisible(menu, 14, true);
				setMenuItemVisible(menu, 13, true);
				setMenuItemVisible(menu, 2, true);
				setMenuItemVisible(menu, 11, true);
				setMenuItemVisible(menu, 12, true);
				setMenuItemVisible(menu, 6, true);
				setMenuItemVisible(menu, 20, true);

				if (!isCompactMode()) {
					setMenuItemVisible(menu, 7, true);
				}
			} else {
				int count = adapter.getCount();

				if (hasSelection) {
					int checkedCount = getRowCount();
					if (checkedCount > 0) {
						if (checkedCount == 1) {
							setMenuItemVisible(menu, 1, true);
							setMenuItemVisible(menu, 12, true);
						}

						setMenuItemVisible(menu, 5, true);
					}

					setMenuItemVisible(menu, 4, true);
				} else {
					setMenuItemVisible(menu, 10, true);
					setMenuItemVisible(menu, 3, true);
					setMenuItemVisible(menu, 30, true);
					setMenuItemVisible(menu, 31, true);
				}

				if ((count > 0) && !isCompactMode()) {
					if (isSimpleRowLayout()) {
						setMenuItemVisible(menu, 9, true);
					} else {
						setMenuItemVisible(menu, 8, true);
					}
				}
			}
		}
	}

	private void handlePause() {
		resumeController.onPause();
		handlePause();
	}

	/**
	 * Shares the archives as stored; null entries and null sources are skipped.
	 */
	private boolean shareTracksAsZip(List<TrackEntry> entries) {
		if (entries != null) {
			ArrayList<FileUtils.FileSet> fileSets = new ArrayList<>();

			for (TrackEntry entry : entries) {
				if (entry != null) {
					FileUtils.FileSet source = entry.source;
					if (source != null) {
						fileSets.add(source);
					}
				}
			}

			return shareFiles(fileSets, "application/zip", false);
		}

		return false;
	}

	static TrackAdapter getAdapter(ActivityTracks tracks) {
		return tracks.adapter;
	}

	/**
	 * None selected dims all four buttons, one selected enables them all, several enable only
	 * share, as upload, resume and edit use a single selected track.
	 */
	private void updateSelectionButtons() {
		if (hasSelection) {
			ViewUtils.setVisible(buttonBar, true);

			int checkedCount = getRowCount();
			if (checkedCount <= 0) {
				setListButtonAlpha(R.id.buttonShare, false);
				setListButtonAlpha(R.id.buttonUpload, false);
				setListButtonAlpha(R.id.buttonResume, false);
				setListButtonAlpha(R.id.buttonEdit, false);
			} else if (checkedCount == 1) {
				setListButtonAlpha(R.id.buttonShare, true);
				setListButtonAlpha(R.id.buttonUpload, true);
				setListButtonAlpha(R.id.buttonResume, true);
				setListButtonAlpha(R.id.buttonEdit, true);
			} else {
				setListButtonAlpha(R.id.buttonShare, true);
				setListButtonAlpha(R.id.buttonUpload, false);
				setListButtonAlpha(R.id.buttonResume, false);
				setListButtonAlpha(R.id.buttonEdit, false);
			}
		} else {
			ViewUtils.setVisible(buttonBar, false);
		}
	}

	private void handleResume() {
		resumeController.onResume();
		handleResume();
	}

	/**
	 * Internal files become content Uris through the app's FileProvider authority, document Uris
	 * are passed as they are. One Uri goes out as ACTION_SEND (or ACTION_VIEW when viewOnly),
	 * several as ACTION_SEND_MULTIPLE; read permission is granted for each Uri before the chooser
	 * starts. Returns false only for a null list or an unexpected failure.
	 */
	private boolean shareFiles(List<FileUtils.FileSet> fileSets, String mimeType, boolean viewOnly) {
		if (fileSets != null) {
			try {
				ArrayList<Uri> uris = new ArrayList<>();

				for (FileUtils.FileSet fileSet : fileSets) {
					if (fileSet != null) {
						if (fileSet.hasFiles()) {
							try {
								// A file the provider cannot map is logged and skipped, so the
								// other files are still shared.
								Uri uri = FileProvider.getUriForFile(context, "com.dorvero.urbanbiker.fileprovider", fileSet.getFile());
								if (uri != null) {
									uris.add(uri);
								}
							} catch (Exception ex) {
								DebugLog.logThrowable(ex);
							}
							continue;
						}

						if (fileSet.hasUris()) {
							uris.add(fileSet.getUri());
						}
					}
				}

				if (!uris.isEmpty()) {
					Intent intent = new Intent();
					CharSequence chooserTitle;

					if (viewOnly) {
						chooserTitle = getText(R.string.tracksHistoryListViewTrackDialogTitle);
						Uri uri = CollectionUtils.firstOfList(uris);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
					} else {
						chooserTitle = getText(R.string.tracksHistoryListShareTrackDialogTitle);
						if (uris.size() <= 1) {
							Uri uri = CollectionUtils.firstOfList(uris);
							intent.setAction(Intent.ACTION_SEND);
							intent.setDataAndType(uri, mimeType);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
						} else {
							intent.setAction(Intent.ACTION_SEND_MULTIPLE);
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							intent.setType(mimeType);
						}
					}

					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					MyUtils.grantUriPermissions(context, intent, uris);
					ViewUtils.dismiss(dialog);

					try {
						startActivity(Intent.createChooser(intent, chooserTitle));
					} catch (Exception ex) {
						DebugLog.logThrowable(ex);
					}
				}

				// An empty list counts as handled as well
				return true;
			} catch (Exception ex) {
				DebugLog.logThrowable(ex);
			}
		}

		return false;
	}

	static ArrayList getTracks(ActivityTracks tracks) {
		return tracks.tracks;
	}

	private void updateTopLinkVisibility() {
		// The top link shows only when enabled in preferences and no storage access has been
		// granted.
		if (AppPrefs.isTracksTopLink() && !hasStorageAccess()) {
			setViewVisibilityById(R.id.topLinkLayout, View.VISIBLE);
		} else {
			setViewVisibilityById(R.id.topLinkLayout, View.GONE);
		}
	}

	private void handleSaveInstanceState(Bundle outState) {
		resumeController.onSaveInstanceState(outState);
		handleSaveInstanceState(outState);
	}

	/**
	 * Returns only the unit part, empty when absent; rows pair it with getPlainText, which gives
	 * the number.
	 */
	static public CharSequence getDisplayText(ActivitySummary.FormattedText formattedText) {
		if (formattedText != null) {
			return MyUtils.emptyIfNull(formattedText.unit);
		}

		return "";
	}

	static TrackEntry getCurrentTrack(ActivityTracks tracks) {
		return tracks.currentTrack;
	}

	/**
	 * Explains the custom tracks folder, then opens chooseTracksFolder at the current folder on
	 * Proceed.
	 */
	static public void showCustomFolderDialog(final Activity activity) {
		new ConfirmDialog(activity).setPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chooseTracksFolder(activity, AppPrefs.getTracksFolderUri());
			}
		}).show().setMessageText(AppUtils.getCachedString(R.string.dialogCustomTracksFolderInfoMessage)).setTitleText(AppUtils.getCachedString(R.string.menuCustomTracksFolder)).build();
	}

	private void handleStart() {
		resumeController.onStart(false);
		handleStart();
	}

	/**
	 * Brings the button bar, menu and title in line with the current flags.
	 */
	private void refreshUi() {
		updateSelectionButtons();
		invalidateOptionsMenu();
		setActionBarTitle(null);
	}

	static View getEmptyView(ActivityTracks tracks) {
		return tracks.emptyView;
	}

	/**
	 * With a folder already chosen, offers picking another or revoking it; revoking clears the
	 * setting and collapses the sheet when called from this activity. Without one, the picker
	 * opens at uri or at the storage root.
	 */
	static public void chooseTracksFolder(final Activity activity, final Uri uri) {
		if (hasTracksViewerUri()) {
			ListChoiceDialog cd = new ListChoiceDialog(activity);

			cd.setTitle(R.string.menuCustomTracksFolder);

			final Uri adjustedUri = uri;

			cd.addItem(R.string.menuSelectOther, new Runnable() {
				@Override
				public void run() {
					openFolderPicker(activity, adjustedUri);
				}
			});

			cd.addItem(R.string.menuRevokeAccess, new Runnable() {
				@Override
				public void run() {
					new ConfirmDialog(activity).setNeutralListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppPrefs.setTracksFolderUri(null);

							if (activity instanceof ActivityTracks) {
								((ActivityTracks) activity).collapseSheet();
							}
						}
					}).show().setTitleText(AppUtils.getCachedString(R.string.menuCustomTracksFolder)).setMessageText(AppUtils.getCachedString(R.string.dialogRevokeAccessPromptMessage)).build();
				}
			});

			cd.setCheckedItem(0);

			cd.build();
		} else {
			openFolderPicker(activity, (uri == null) ? MyUtils.toUri(FileUtils.getStorageRoot()) : uri);
		}
	}

	private void handleStop() {
		resumeController.onStop();
		handleStop();
	}

	/**
	 * Spannable text is returned as is; unformatted text gets its unit joined; text marked
	 * formatted is returned alone; null input or null text gives an empty string.
	 */
	static public CharSequence getDisplayTextOrDefault(ActivitySummary.FormattedText formattedText) {
		CharSequence sText = "";

		if (formattedText != null) {
			if (formattedText.text != null) {
				if (formattedText.text instanceof Spannable) {
					sText = formattedText.text;
				} else {
					if (formattedText.isUnformatted()) {
						sText = MyUtils.joinUnit(formattedText.text, formattedText.unit);
					} else {
						sText = formattedText.text;
					}
				}
			}
		}

		return sText;
	}

	static ListView getListView(ActivityTracks tracks) {
		return tracks.listView;
	}

	static public void showDataStorageDialog(final Activity activity) {
		showDataStorage(activity, false);
	}

	/**
	 * Clears both open-track flags first so the redrawn rows and menu see the list state; the hide
	 * animation runs only while the map is shown.
	 */
	private void closeTrack() {
		hasCurrentTrack = trackShown = false;

		View view = resumeController.getMapContainer();
		if ((mapHideAnim.get() != null) && (view != null) && resumeController.isMapShown()) {
			view.startAnimation(mapHideAnim.get());
		}

		resumeController.clearTrackOverlays();
		resumeController.updateMapVisibility();

		if (listView != null) {
			listView.invalidateViews();
		}

		refreshUi();
	}

	/**
	 * Same rules as getDisplayTextOrDefault, but joins the unit with joinUnitStyled.
	 */
	static public CharSequence getUnitDisplayText(ActivitySummary.FormattedText formattedText) {
		CharSequence sText = "";

		if (formattedText != null) {
			if (formattedText.text != null) {
				if (formattedText.text instanceof Spannable) {
					sText = formattedText.text;
				} else {
					if (formattedText.isUnformatted()) {
						sText = MyUtils.joinUnitStyled(formattedText.text, formattedText.unit);
					} else {
						sText = formattedText.text;
					}
				}
			}
		}

		return sText;
	}

	static float getChartZoomY(ActivityTracks tracks) {
		return tracks.chartZoomY;
	}

	/**
	 * Unless bypassPromo is set, a missing storage access first gets an explanation dialog whose
	 * Proceed opens the storage dialog.
	 */
	static public void showDataStorage(final Activity activity, boolean bypassPromo) {
		if (!bypassPromo && !hasStorageAccess()) {
			new ConfirmDialog(activity).setPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showStorageDialog(activity, AppPrefs.getStorageUri());
				}
			}).show().setMessageText(AppUtils.getCachedString(R.string.dialogDataStorageInfoMessage)).setTitleText(AppUtils.getCachedString(R.string.menuDataStorage)).setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_folder_shared)).build();
		} else {
			showStorageDialog(activity, AppPrefs.getStorageUri());
		}
	}

	private void openTrack(TrackEntry trackEntry) {
		// Leaves selection mode first; the map is shown and animated only when it is not shown
		// yet, so opening another track keeps the map as it is.
		exitSelectMode();

		if (!resumeController.isMapShown()) {
			resumeController.updateMapVisibility();

			View view = resumeController.getMapContainer();
			// The show animation runs only if the map is still not shown after the visibility
			// update. The map is shown as it starts, and stays shown until the track is closed.
			if ((mapShowAnim.get() != null) && (view != null) && !resumeController.isMapShown()) {
				resumeController.showMap();
				view.startAnimation(mapShowAnim.get());
			}

			if (listView != null) {
				listView.invalidateViews();
			}
		}
	}

	/**
	 * Returns only the number text, empty when absent.
	 */
	static public CharSequence getPlainText(ActivitySummary.FormattedText formattedText) {
		if (formattedText != null) {
			return MyUtils.emptyIfNull(formattedText.text);
		}

		return "";
	}

	static int getChartIndex(ActivityTracks tracks) {
		return tracks.chartIndex;
	}
	private static volatile String pendingName = null;
	private volatile boolean documentStorage = true;
	private volatile boolean nightMode = false;
	/**
	 * Set in onCreate when the launching intent carries the select-track action; a row tap then
	 * behaves as a long click.
	 */
	private volatile boolean selectMode = false;
	/**
	 * Mirrors hasCurrentTrack; setTrackShown and closeTrack write both together.
	 */
	private volatile boolean trackShown = false;
	private volatile View refreshView = null;
	private volatile View fab = null;
	private volatile int mapState = 0;

	private volatile float trackWidth = 6.0F;
	private volatile float trackBgWidth = 10.0F;

	private volatile String selectTitle = null;

	private volatile View buttonBar = null;

	/**
	 * With storage access, offers choosing another location or revoking access; revoking clears
	 * the storage Uri and transfer info, brings back the top link and reloads when called from
	 * this activity. Without access, the picker opens at uri or at the default directory.
	 */
	public static void showStorageDialog(Activity activity, final Uri uri) {
		if (hasStorageAccess()) {
			final ListChoiceDialog dialogBuilder = new ListChoiceDialog(activity);

			dialogBuilder.setTitle(R.string.menuDataStorage);

			// Select another location
			dialogBuilder.addItem(R.string.menuSelectOther,
					new Runnable() {
						@Override
						public void run() {
							ActivityTracks.startTrackViewer(activity, uri);
						}
					});

			// Revoke access
			dialogBuilder.addItem(R.string.menuRevokeAccess,
					new Runnable() {
						@Override
						public void run() {
							new ConfirmDialog(activity)
									.setPositiveListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											AppPrefs.setStorageUri(null);
											AppPrefs.setStorageTransferInfo(null);
											AppPrefs.setTracksTopLink(true);

											if (activity instanceof ActivityTracks) {
												((ActivityTracks)activity).refresh();
											}
										}
									}).show()
									.setTitleText(AppUtils.getCachedString(R.string.menuDataStorage))
									.setMessageText(AppUtils.getCachedString(R.string.dialogRevokeAccessPromptMessage))
									.build();
						}
					});

			dialogBuilder.setCheckedItem(0);

			dialogBuilder.build();
			return;
		}

		final Uri fixedUri = (null == uri)
				? MyUtils.toUri(FileUtils.getDefaultDir())
				: uri;

		startTrackViewer(activity, fixedUri);
	}

	private void bindMapListeners() {
		resumeController.setListeners(new MapLayerState.OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				ActivityTracks.getTrackMap(ActivityTracks.this).fitBounds(MapController.toBounds(ActivityTracks.this.currentTrack.bounds));
				return true;
			}
		}, new MapLayerState.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				ActivityTracks.relayClearHighlight(ActivityTracks.this);
				ActivityTracks.this.centerMapOn(point);
			}
		});
	}

	private void reloadCurrentTrack() {
		bindTrack(trackShown ? currentTrack : adapter.getSelectedTrack(), false);
	}

	static float getTrackWidth(ActivityTracks tracks) {
		return tracks.trackWidth;
	}

	/**
	 * Destroys and releases every row controller; callers clear the list themselves.
	 */
	private void destroyControllers() {
		for (MapController controller : controllers) {
			controller.onDestroy();
			controller.release();
		}
	}

	static MapController getTrackMap(ActivityTracks tracks) {
		return tracks.resumeController;
	}

	/**
	 * Lists mode 0, then 1 if the first source is available, 2 if the second is, and 3 if both
	 * are; each choice stores the mode for the profile, refreshes the profile and redraws the
	 * summary.
	 */
	private void showPowerSourceWeightDialog(UUID uuid, TrackInfo info, UnitConverter.Snapshot snapshot) {
		final SingleChoiceDialog dialogBuilder = new SingleChoiceDialog(this);

		dialogBuilder.setTitle(R.string.powerSourceWeightTitle);

		dialogBuilder.addItem(R.string.powerSourceWeight_0, new Runnable() {
			@Override
			public void run() {
				snapshot.sourceWeight = 0;
				Prefs.setPowerSourceMode(uuid, 0);
				ProfileManager.refreshProfile(uuid);
				ActivityTracks.this.showSummary(info);
			}
		});

		final boolean firstAvailable = SensorHub.isAvailable(snapshot.firstSource);

		// Items exist only for available sources, so the checked position is tracked separately
		int checkedIndex = 0;
		int nextIndex = 1;

		if (firstAvailable) {
			dialogBuilder.addItem(R.string.powerSourceWeight_1, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 1;
					Prefs.setPowerSourceMode(uuid, 1);
					ProfileManager.refreshProfile(uuid);
					ActivityTracks.this.showSummary(info);
				}
			});

			if (snapshot.sourceWeight == 1) {
				checkedIndex = 1;
			}

			nextIndex = 2;
		}

		// Example: first source unavailable, second available and weight 2 gives items [0, 2];
		// nextIndex is still 1, so item 1 is checked.
		if (SensorHub.isAvailable(snapshot.secondSource)) {
			dialogBuilder.addItem(R.string.powerSourceWeight_2, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 2;
					Prefs.setPowerSourceMode(uuid, 2);
					ProfileManager.refreshProfile(uuid);
					ActivityTracks.this.showSummary(info);
				}
			});

			if (snapshot.sourceWeight == 2) {
				checkedIndex = nextIndex;
			}

			nextIndex++;
		}

		if (SensorHub.isAvailable(snapshot.firstSource) && SensorHub.isAvailable(snapshot.secondSource)) {
			dialogBuilder.addItem(R.string.powerSourceWeight_3, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 3;
					Prefs.setPowerSourceMode(uuid, 3);
					ProfileManager.refreshProfile(uuid);
					ActivityTracks.this.showSummary(info);
				}
			});

			if (snapshot.sourceWeight == 3) {
				checkedIndex = nextIndex;
			}
		}

		dialogBuilder.setCheckedItem(checkedIndex);
		dialogBuilder.build();
	}

	private void trimControllers() {
		for (MapController controller : controllers) {
			controller.onLowMemory();
		}
	}

	static List getControllers(ActivityTracks tracks) {
		return tracks.controllers;
	}

	/**
	 * Refuses while tracking is running; otherwise starts the resume flow for the open track or
	 * the first selected one.
	 */
	private void resumeTrack() {
		if (TrackingManager.isTrackingActive()) {
			showGpsActiveDialog();
			return;
		}

		final TrackEntry item = trackShown ? currentTrack : adapter.getSelectedTrack();

		new TrackLoadTask(item).prepareResume();
	}

	private void pauseControllers() {
		for (MapController controller : controllers) {
			controller.onPause();
		}
	}

	static View getButtonBar(ActivityTracks tracks) {
		return tracks.buttonBar;
	}

	/**
	 * Only explains the refusal; its button just closes it.
	 */
	private void showGpsActiveDialog() {
		final ConfirmDialog d = new ConfirmDialog(this);
		final String message = AppUtils.getCachedString(R.string.dialogTrackResumeGpsActiveMessage);

		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setCancelable()
				.setIcon(loadTintedIcon(this, R.drawable.ic_dialog_alert, null))
				.setTitle(R.string.dialogTrackResumeTitle)
				.setMessageText(message);

		d.build();
	}

	private void resumeControllers() {
		for (MapController controller : controllers) {
			controller.onResume();
		}
	}

	static void setMapState(ActivityTracks tracks, int state) {
		tracks.mapState = state;
	}

	/**
	 * Shown by dispatchLoadedTracks for more than 100 tracks.
	 */
	private void showShareLimitDialog() {
		final ConfirmDialog d = new ConfirmDialog(this);

		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setCancelable()
				.setIcon(loadTintedIcon(this, R.drawable.ic_dialog_error, null))
				.setTitle(R.string.dialogTracksShareTitle)
				.setMessage(R.string.dialogTracksShareCountExceeded);

		d.build();
	}

	private void startControllers() {
		for (MapController controller : controllers) {
			controller.onStart(false);
		}
	}

	static void setBottomSheetState(ActivityTracks tracks, int state) {
		tracks.bottomSheetState = state;
	}

	private void showShareErrorDialog() {
		final ConfirmDialog d = new ConfirmDialog(this);

		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setCancelable()
				.setIcon(loadTintedIcon(this, R.drawable.ic_dialog_error, null))
				.setTitle(R.string.dialogTracksShareTitle)
				.setMessage(R.string.dialogTracksShareGeneralErrorMessage);

		d.build();
	}

	private void stopControllers() {
		for (MapController controller : controllers) {
			controller.onStop();
		}
	}

	/**
	 * True while a tracks screen is the started activity.
	 */
	public static boolean isShowing() {
		return App.getCurrentActivity() instanceof ActivityTracks;
	}

	/**
	 * Writes both open-track flags together so they agree.
	 */
	static void setTrackShown(ActivityTracks tracks, boolean shown) {
		tracks.hasCurrentTrack = tracks.trackShown = shown;
	}

	/**
	 * One track gets a plain confirm naming its file; several get a PinDialog built with a random
	 * number. On confirm the tracks are deleted, a toast reports the last deletion's result and
	 * callback runs. An empty list shows nothing.
	 */
	public static void confirmDeleteTracks(
			Activity activity
			, List<TrackEntry> selectedTracks
			, Function<TrackEntry, Void> deleteAction
			, Runnable callback
	) {
		final int count = selectedTracks.size();

		if (count > 0) {
			final ConfirmDialog d;
			final String message;

			if (1 == count) {
				d = new ConfirmDialog(activity);

				final TrackEntry item = CollectionUtils.firstOfList(selectedTracks);
				final String fileName = (item.trackFile != null) ? item.trackFile.name : "";

				message = String.format(AppUtils.getCachedString(R.string.dialogTrackDeleteMessage), MyUtils.safeText(fileName));
			} else {
				final long secret = MyUtils.randomLong();

				d = new PinDialog(activity, secret);

				message = String.format(AppUtils.getCachedString(R.string.dialogTracksDeleteMessage), MyUtils.formatInt(count));
			}

			final int defaultWarningColor = 0xFF_FF0000;
			AppUtils.getInteger(activity, R.color.tracksListButtonIconTintWarningColor, defaultWarningColor);

			d.setPositiveButton(R.string.menuDelete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final boolean success = deleteTracks(selectedTracks, deleteAction);

							if (success) {
								TrackingManager.showToastText(R.string.toastTrackDeleted);
							} else {
								TrackingManager.showErrorText(R.string.toastTrackDeleteError);
							}

							ThreadUtils.runSafe(callback);
						}
					}).setNegativeListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_warning))
					.setTitle(R.string.dialogTracksDeleteTitle)
					.setMessageText(message);

			d.build();
		}
	}

	private void saveControllers(Bundle bundle) {
		for (MapController controller : controllers) {
			controller.onSaveInstanceState(bundle);
		}
	}

	static void setHasSelection(ActivityTracks tracks, boolean selected) {
		tracks.hasSelection = selected;
	}

	/**
	 * A null menu and missing ids are ignored.
	 */
	public static void setMenuItemVisible(Menu menu, int id, boolean visible) {
		if (null != menu) {
			final MenuItem item = menu.findItem(id);

			if (null != item) {
				if (visible) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			}
		}
	}

	static void relayClearHighlight(ActivityTracks tracks) {
		// Clears the chart highlight; used by a long click on the large map.
		tracks.bottomSheetCallback.clearChartListeners(tracks.bottomSheetCallback.views.chart);
	}

	/**
	 * Opens an entry on the large map; entries without info or totals are ignored. dontCollapse is
	 * true for row taps, which expand the sheet, and false for row-map taps, which collapse it and
	 * show the overlay; compact mode expands it in both cases.
	 */
	private void bindTrack(TrackEntry trackFile, boolean dontCollapse) {
		if ((null != trackFile) && (null != trackFile.trackFile)) {
			final UUID serviceUuid = MyUtils.parseUuid(trackFile.trackFile.author);
			final TrackInfo info = trackFile.trackFile;

			final RideTotals totals = (null != info)
					? trackFile.trackFile.bounds
					: null;

			if (null != totals) {
				// The track's stats take the profile's current display mode and source weight
				// before the map and summary read them.
				final UnitConverter.Snapshot stats = trackFile.trackFile.stats;
				final int powerUnits		= Prefs.getUnitsPower(serviceUuid, 1);
				stats.displayMode			= Prefs.getPowermeterDisplayMode(serviceUuid, 1);
				stats.sourceWeight			= Prefs.getPowerSourceMode(serviceUuid, 0);

				final int energyUnits		= Prefs.getUnitsEnergy(serviceUuid, TrackingManager.appSettings.units.energyUnits);

				currentTrack = trackFile;
				// Publishes the entry to the map's track source before the map calls below read
				// it.
				trackFilter.utility = trackFile.source;
				trackFilter.storage = trackFile.trackFile;

				final String trackName = (null != trackFile.trackFile)
						? trackFile.trackFile.name
						: null;

				setActionBarTitle(MyUtils.safeText(trackName));

				resumeController.setTrackBounds(trackFile.bounds);
				resumeController.setListener(trackFile.elevationSamples);
				resumeController.setOnTrackStop(trackFile.altitudeSeries);
				// Zooms the large map to the track with no extra padding.
				resumeController.zoomToBoundsWithPadding(MapController.toBounds(trackFile.bounds), 0);

				final UnitConverter.Flags units = new UnitConverter.Flags();

				units.energyUnits = energyUnits;
				units.powerUnit = powerUnits;

				resumeController.setTrackData(totals, units, stats);

				// Summary and chart are built from the same unit flags and stats set above.
				showSummary(trackFile.trackFile);
				bottomSheetCallback.loadTrack(trackFile, units);

				if (!dontCollapse && !isCompactMode()) {
					collapseSheet();
					showShareOverlay();
				} else {
					expandSheet();
				}

				openTrack(trackFile);
			}
		}
	}

	/**
	 * Hands the open track, or the first selected one, to the upload dialog; nothing happens when
	 * there is none.
	 */
	public void exportCurrentTrack() {
		final TrackEntry item;

		if (trackShown) {
			item = currentTrack;
		} else {
			item = adapter.getSelectedTrack();
		}

		if (null != item) {
			chartController.setCallback(item.source);
			chartController.setTrack(item.trackFile);
			chartController.showDialog();
		}
	}

	public void updateOptionsMenu(Menu menu) {
		updateMenuVisibility(menu);
	}

	public void setTextViewText(int parent, int id) {
		final TextView textView = findViewById(parent);
		setViewTextRes(textView, id);
	}

	public void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public void setViewVisibilityById(int parent, int visibility) {
		final View view = findViewById(parent);
		setViewVisibility(view, visibility);
	}

	@Override
	public void onDataChanged() {
		// Tracking callbacks may arrive off the UI thread, so the reload is posted there.
		runOnUiThread(ThreadUtils.wrapSafe(new Runnable() {
			@Override
			public void run() {
				ActivityTracks.this.refresh();
			}
		}));
	}

	@Override
	public void onSettingsChanged() {
		// Reloads preferences into the large map and caches the selection title.
		Prefs.initialize(this);
		resumeController.applyAllSettings2();
		selectTitle = AppUtils.getCachedString(R.string.tracksHistoryListTitleSelect);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 104 is the data-storage picker: on success the list reloads and archive transfer is
		// queued; 103 is the tracks-folder picker. Every result also goes to the large map and the
		// auth handler.
		if (requestCode == 104) {
			if (handleFolderPickResult(resultCode, intent)) {
				startLoading();
				TracksArchiveTransferWorker.enqueueTransfer();
			}
		} else if (requestCode == 103 && handleViewerFolderPickResult(resultCode, intent)) {
			startLoading();
		}

		resumeController.onActivityResult(requestCode, resultCode, intent);
		StravaAuth.onActivityResult(this, chartController, requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// With a track open, Back steps through the sheet: compact closes the track; hidden or
		// expanded collapse it; collapsed closes the track; other sheet states do nothing.
		// Otherwise selection mode is left first, and only then does the activity finish.
		if (trackShown) {
			if (isCompactMode()) {
				closeTrack();
				return;
			}

			if (isSheetHidden()) {
				collapseSheet();
				return;
			}

			if (isSheetExpanded()) {
				collapseSheet();
				return;
			}

			if (isSheetCollapsed()) {
				closeTrack();
			}

			return;
		}

		if (hasSelection) {
			exitSelectMode();
			return;
		}

		finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// isFinishing can already be true after super.onCreate; everything below is skipped then.
		if (!isFinishing()) {
			if (bundle == null) {
				final Intent intent = getIntent();

				// Only a fresh start reads the select action; after recreation selectMode keeps
				// its default.
				if (intent != null
						&& MyUtils.equalsSafe("com.dorvero.urbanbiker.intent.action.selectTrack", intent.getAction())) {
					selectMode = true;
				}
			}

			Prefs.initialize(this);
			compactLayout = AppSettings.isMapsDisabled();
			nightMode = TrackingManager.isNightMode(this);
			ActivitySettings.applyTheme(this);
			// When the cloud-accounts helper relaunches the screen in a new task, setup stops
			// here.
			if (ActivityCloudAccounts.relaunchInNewTask(this, getIntent(), bundle)) {
				return;
			}
			TrackingManager.registerActivity(this);
			ActivityMain.applyScreenOrientation(this);
			UiUtils.setWindowFlags(this, Prefs.getScreenKeepOn(), null);

			setContentView(R.layout.activity_tracks);

			listView = findViewById(R.id.tracksList);
			buttonBar = findViewById(R.id.buttonBar);
			swipeRefresh = findViewById(R.id.swipeRefresh);
			refreshView = swipeRefresh;
			scrollView = findViewById(R.id.bottomSheet);
			fab = findViewById(R.id.fab);

			// From API 30 the top layout pads itself by the system bar insets.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				final View topLayout = findViewById(R.id.topLayout);

				topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						v.onApplyWindowInsets(insets);
						final Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
						v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
						return insets;
					}
				});

				topLayout.requestApplyInsets();
			}

			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			final MapView mapView = findViewById(R.id.mapView);

			setupSheetCallback();
			resumeController.setMapLayout(findViewById(R.id.mapLayout));

			// Without compact mode the map view stays invisible until a track opens and is
			// initialised with the saved state; in compact mode it is removed from the layout.
			if (!isCompactMode()) {
				if (mapView != null) {
					setViewVisibility(mapView, 4);
				}

				resumeController.setTrackSource(trackFilter);
				resumeController.initMap(mapView, bundle);
			} else if (mapView != null) {
				setViewVisibility(mapView, 8);
			}

			setActionBarTitle(null);
			bindActionButtons();

			trackWidth = MyUtils.getDimension(this, R.dimen.mapTrackWidth, trackWidth);
			trackBgWidth = MyUtils.getDimension(this, R.dimen.mapTrackBgWidth, trackBgWidth);
			chartIndex = Prefs.getChartIndex();
			documentStorage = AppPrefs.getStorageUri() != null;

			// The adapter and the loading text are set before loadTracksInBackground, so the empty
			// layout shows the loading message until the list arrives.
			rebuildAdapter();
			setSwipeRefreshing(true);

			setViewVisibilityById(R.id.tracksEmptyLayout, 0);
			setViewVisibilityById(R.id.giveAccessText, 8);
			setTextViewText(R.id.emptyText, R.string.tracksHistoryListLoading);

			loadTracksInBackground();
			updateTopLinkVisibility();
			onSettingsChanged();

			if (swipeRefresh != null) {
				swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						ActivityTracks.this.refresh();
					}
				});

				swipeRefresh.setColorSchemeResources(R.color.primaryColor);
			}

			ViewUtils.setClickListener(fab, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.this.showShareDialog();
				}
			});

			ViewUtils.setClickListener(findViewById(R.id.giveAccessText), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.showDataStorageDialog(ActivityTracks.this);
				}
			});

			ViewUtils.setClickListener(findViewById(R.id.topLinkGiveAccessText), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.showDataStorageDialog(ActivityTracks.this);
				}
			});

			ViewUtils.setClickListener(findViewById(R.id.topLinkButtonClose), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closing the top link turns it off in preferences and rebuilds the list.
					AppPrefs.setTracksTopLink(false);
					ActivityTracks.updateAfterLoad(ActivityTracks.this);
				}
			});

			// Binding is kept for onDestroy to release.
			serviceConnection = ServiceMain.bindToService(this);

			// The animations are loaded on background threads; callers check get() for null.
			TrackingManager.runInBackground(toolbarShowAnim);
			TrackingManager.runInBackground(toolbarHideAnim);
			TrackingManager.runInBackground(mapShowAnim);
			TrackingManager.runInBackground(mapHideAnim);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		buildMenu(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Tears down the row controllers and the large map, stops the chart load, then unregisters
		// and unbinds the service.
		super.onDestroy();

		destroyControllers();
		resumeController.onDestroy();
		resumeController.release();
		controllers.clear();
		bottomSheetCallback.cancelTask();
		TrackingManager.removeActivity(this);
		ServiceMain.unbindFromService(this, serviceConnection);
		serviceConnection = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		resumeController.onLowMemory();
		trimControllers();
	}

	private volatile int shareChoice = 0;
	private volatile int multiShareChoice = 0;

	private final int iconColor = TrackingManager.getAccentColor();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Keeps the new intent so the auth handling in onResume sees it too.
		setIntent(intent);

		StravaAuth.handleAuthIntent(this, getIntent(), chartController, refreshCallback, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Ids match buildMenu; unknown ids go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			case 1:
				applySelectedTrack();
				result = true;
				break;
			case 2:
				showShareDialog();
				result = true;
				break;
			case 3:
				enableSelection();
				result = true;
				break;
			case 4:
				refreshRows();
				result = true;
				break;
			case 5:
				confirmDeleteTracks(this, adapter.getSelectedTracks(), entry -> removeTrack(entry), new Runnable() {
					@Override
					public void run() {
						ActivityTracks.this.exitSelectMode();
						ActivityTracks.updateAfterLoad(ActivityTracks.this);
					}
				});
				result = true;
				break;
			case 6:
				resumeTrack();
				result = true;
				break;
			case 7:
				// Centre on track: an expanded sheet is collapsed first, then the map fits the
				// open track's bounds.
				if (isSheetExpanded()) {
					collapseSheet();
				}
				resumeController.fitBounds(MapController.toBounds(currentTrack.bounds));
				result = true;
				break;
			case 8:
				resetToLocalMode();
				result = true;
				break;
			case 9:
				enableExpandedMode();
				result = true;
				break;
			case 10:
				// Refresh shows the spinner before the reload starts.
				setSwipeRefreshing(true);
				startLoading();
				result = true;
				break;
			case 11:
				exportCurrentTrack();
				result = true;
				break;
			case 12:
				showRenameDialog();
				result = true;
				break;
			case 13:
				showScreenshotDialog();
				result = true;
				break;
			case 14:
				// Centres the large map on the device's current location.
				centerMapOn(UnitConverter.locationToLatLng(TrackingManager.getCurrentLocation()));
				result = true;
				break;
			case 20:
				closeTrack();
				result = true;
				break;
			case 30:
				showCustomFolderDialog(this);
				result = true;
				break;
			case 31:
				NavigationDrawer.openStorage(this);
				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		resumeController.onPause();
		pauseControllers();

		// An interstitial is shown only when the activity is finishing.
		if (isFinishing()) {
			AdManager.showInterstitial(this);
		}

		chartController.onDialogClosed();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		updateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}

		resumeController.onResume();
		resumeControllers();

		// Redraws the upload dialog and handles an auth result that arrived while the screen was
		// away.
		chartController.updateDialogViews();

		StravaAuth.handleAuthIntent(this, getIntent(), chartController, refreshCallback, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		resumeController.onSaveInstanceState(outState);
		saveControllers(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (isFinishing()) {
			return;
		}

		// Each start requests storage permission (skipped in debug) before the maps start.
		requestStoragePermission(this);

		resumeController.onStart(false);
		startControllers();

		LicenseManager.applyPendingLicenses(this);

		// Starts the one-second upload-dialog poll.
		refreshTimer.trigger();
	}

	@Override
	protected void onStop() {
		// A failing stop step is logged, so runIdleTasks still runs.
		try {
			super.onStop();
			resumeController.onStop();
			stopControllers();
			refreshTimer.disable();
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		TrackingManager.runIdleTasks();
	}

	public void showRenameDialog() {
		// The open track wins over the selection.
		final TrackEntry target =
			hasCurrentTrack
				? currentTrack
				: adapter.getSelectedTrack();

		if (target != null && target.trackFile != null) {
			new TrackEditDialog(this, target.trackFile, new TrackEditDialog.TrackEditListener() {
				@Override
				public void onSaved(final String name, final String comment) {
					String updatedName = null;
					String updatedComment = null;
					boolean changed = false;

					// Only changed fields are written to the info; unchanged ones are passed on as
					// null.
					if (MyUtils.isChanged(name, target.trackFile.name)) {
						changed = true;
						updatedName = target.trackFile.name = name;
					}

					if (MyUtils.isChanged(comment, target.trackFile.comment)) {
						changed = true;
						updatedComment = target.trackFile.comment = comment;
					}

					// A change removes the entry from the list at once; a background job then
					// writes the new info into each archive file, commits, queues archive work,
					// redraws the summary on success and reloads the list.
					if (changed) {
						ActivityTracks.getAdapter(ActivityTracks.this).remove(target);
						ActivityTracks.getAdapter(ActivityTracks.this).notifyDataSetChanged();

						final String finalName = updatedName;
						final String finalComment = updatedComment;

						TrackingManager.postWithWakeLock(ThreadUtils.wrapSafe(new Runnable() {
							@Override
							public void run() {
								// A document-only entry is first copied into internal storage and
								// merged, so there are files to rewrite.
								final TrackEntry trackEntry =
									!target.source.hasFiles() && target.source.hasUris()
										? MyUtils.mergeEntries(
										target,
										ActivityTracks.recoverTrack(target)
									)
										: target;

								boolean wasUpdated = false;

								if (trackEntry.source.hasFiles()) {
									for (File file : trackEntry.source.getFiles()) {
										wasUpdated |= ChartStorage.updateTrackInfo(file, finalName, finalComment, 0);
									}
								}

								ChartStorage.commit();
								TrackArchiveWorker.enqueueTrackArchive();

								if (wasUpdated) {
									TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable() {
										@Override
										public void run() {
											ActivityTracks.this.showSummary(trackEntry.trackFile);
										}
									}));
								} else {
									TrackingManager.showToastText(R.string.generalError);
								}

								ActivityTracks.this.refresh();
							}
						}));
					}

					// Runs whether or not anything changed.
					ActivityTracks.updateAfterLoad(ActivityTracks.this);
				}
			}).show().build();
		}
	}

	/**
	 * Several targets go straight to the multi-track dialog; one target gets a two-choice dialog
	 * (Share, View with) whose checked position goes to dispatchAction. With no targets nothing is
	 * shown.
	 */
	public void showShareDialog() {
		final List<TrackEntry> shared;
		if (hasCurrentTrack) {
			shared = new ArrayList<>();
			shared.add(currentTrack);
		} else {
			shared = adapter.getSelectedTracks();
		}

		int maxSize = shared.size();

		if (maxSize > 0) {
			// Several tracks get the dialog with the multi-track choices
			if (maxSize > 1) {
				showShareChoices();
			} else {
				final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this);

				ActivityMain.applyDialogStyle(builder);

				builder.setIcon(
					loadTintedIcon(
						this,
						R.drawable.ic_share,
						iconColor)
				)

					.setTitle(R.string.dialogTracksShareTitle)

					.setPositiveButton(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (dialog != null) {
									ListView listView = (ListView) ((Dialog) dialog).findViewById(R.id.listChoices);
									// getCheckedItemPosition follows the list's own checked state,
									// preselected from shareChoice.
									if (listView != null && ActivityTracks.getShareChoice(ActivityTracks.this) >= 0) {
										ActivityTracks.runAction(ActivityTracks.this, listView.getCheckedItemPosition());
									}
								}
							}
						})

					.setNegativeButton(
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
					);


				LayoutInflater inflater = (LayoutInflater) builder.create().getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					ListView listChoices = (ListView) inflater.inflate(R.layout.dialog_choices_list, null);
					if (listChoices != null) {
						listChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
								// Tapping the already checked choice confirms the dialog
								if (ActivityTracks.getShareChoice(ActivityTracks.this) == index) {
									try {
										ActivityTracks.getAlertDialog(ActivityTracks.this).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
										return;
									} catch (Exception e) {
										DebugLog.logThrowable(e);
										return;
									}
								}

								ActivityTracks.setShareChoice(ActivityTracks.this, index);
							}
						});

						String[] choices = new String[] {
							AppUtils.getCachedString(R.string.menuShare),
							AppUtils.getCachedString(R.string.menuViewWith)
						};

						listChoices.setAdapter(new ArrayAdapter<String>(
							this,
							R.layout.dialog_choices_list_row,
							choices
						));

						// Preselects the last choice, so pressing OK repeats it.
						listChoices.setItemChecked(shareChoice, true);

						builder.setView(listChoices);
					}
				}

				dialog = builder.show();
				DisplayController.trackDialog(this, dialog);
			}
		}
	}

	/**
	 * Offers the share formats for the targets; OK passes the checked position and the targets to
	 * dispatchLoadedTracks.
	 */
	public void showShareChoices() {
		final List<TrackEntry> shared;
		if (hasCurrentTrack) {
			shared = new ArrayList<>();
			shared.add(currentTrack);
		} else {
			shared = adapter.getSelectedTracks();
		}

		int maxSize = shared.size();

		if (maxSize > 0) {
			final AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this);

			ActivityMain.applyDialogStyle(builder);

			builder.setIcon(
				loadTintedIcon(
					this,
					R.drawable.ic_share,
					iconColor)
			)

				.setTitle(R.string.dialogTracksShareTitle)

				.setPositiveButton(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								ListView listView = (ListView) ((Dialog) dialog).findViewById(R.id.listChoices);
								if (listView != null && ActivityTracks.getMultiShareChoice(ActivityTracks.this) >= 0) {
									ActivityTracks.this.dispatchLoadedTracks(listView.getCheckedItemPosition(), shared);
								}
							}
						}
					})

				.setNegativeButton(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
				);


			ListView listChoices = (ListView) ((LayoutInflater) builder.create().getContext().getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_choices_list, null);
			if (listChoices != null) {
				listChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
						// Tapping the already checked choice confirms the dialog
						if (ActivityTracks.getMultiShareChoice(ActivityTracks.this) == index) {
							try {
								ActivityTracks.getAlertDialog(ActivityTracks.this).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
								return;
							} catch (Exception e) {
								DebugLog.logThrowable(e);
								return;
							}
						}

						ActivityTracks.setMultiShareChoice(ActivityTracks.this, index);
					}
				});

				// With more than five tracks only the first choice is offered
				String[] choices;
				if (maxSize > 5) {
					// Keeps only the first entry of the array, or an empty string when the array
					// is empty.
					String[] allChoices = getResources().getStringArray(R.array.dialogTracksShareChoices);
					choices = new String[] { "" };
					if (allChoices.length > 0) {
						choices[0] = allChoices[0];
					}
				} else {
					choices = getResources().getStringArray(R.array.dialogTracksShareChoices);
				}

				listChoices.setAdapter(new ArrayAdapter<String>(
					this,
					R.layout.dialog_choices_list_row,
					choices
				));

				listChoices.setItemChecked(multiShareChoice, true);

				builder.setView(listChoices);
			}

			dialog = builder.show();
			DisplayController.trackDialog(this, dialog);
		}
	}

	/**
	 * Adapter over the shared tracks list with two row kinds: track rows and, without storage
	 * access, one trailing link row. Each track row keeps a RowViews tag with its own map
	 * controller and background tasks.
	 */
	private class TrackAdapter extends ArrayAdapter<TrackEntry> {

		/**
		 * Per-row view holder stored as the row's tag. previewLock and loadLock guard the task
		 * fields so a newer task cancels the older one; mapLock guards the map, its controller and
		 * the polyline lists.
		 */
		private static class RowViews {
			View listRow;
			TextView title;
			TextView dateText;
			TextView dataText1;
			TextView dataText2;
			TextView dataText3;
			TextView elevationText;
			TextView averageText;
			TextView dataUnits2;
			TextView dataUnits3;
			View detailsView;
			TextView countText;
			TextView noMapStatus;
			TextView mapLoadStatus;

			MapView mapView;

			MapController mapController;
			MapLayerState googleMap;

			final List<MapOverlayItem> polylineList = new ArrayList<>();
			final List<MapOverlayItem> markerList = new ArrayList<>();

			final Object mapLock = new Object();

			/**
			 * Info load for the entry currently bound; replaced when the row is bound again.
			 */
			AsyncTask<?, ?, ?> loadTask = null;
			final Object loadLock = new Object();

			AsyncTask<?, ?, ?> previewTask = null;
			final Object previewLock = new Object();
			TextView notesText;
			TextView dataUnits1;
			TextView giveAccessText;

			/**
			 * Lines added to the row map, kept so clearPolylines can remove them before the next
			 * draw.
			 */
			final List<MapOverlayItem> trackPolylines = new ArrayList<>();
			final List<MapOverlayItem> outlinePolylines = new ArrayList<>();
		}

		/**
		 * Same list object as the activity's tracks; the selection methods lock it while scanning.
		 */
		private final ArrayList<TrackEntry> items;
		private final LayoutInflater inflater;

		public TrackAdapter(final Context context, int resource, ArrayList<TrackEntry> itemList) {
			super(context, resource, itemList);

			items = itemList;

			inflater = ViewUtils.getLayoutInflater(context);
		}

		/**
		 * Static relays through which the task callbacks reach the adapter's private methods.
		 */
		static void resetMapOf(TrackAdapter trackAdapter, RowViews views) {
			trackAdapter.resetMap(views);
		}

		static void displayTrackOf(TrackAdapter trackAdapter, RowViews views, TrackEntry entry, AsyncTask task) {
			trackAdapter.displayTrackOnMap(views, entry, task);
		}

		static void drawPolylinesOf(TrackAdapter trackAdapter, RowViews views, TrackEntry entry) {
			trackAdapter.drawTrackPolylines(views, entry);
		}

		static void clearPolylinesOf(TrackAdapter trackAdapter, RowViews views) {
			trackAdapter.clearPolylines(views);
		}

		static void hideLoadStatusOf(TrackAdapter trackAdapter, RowViews views) {
			trackAdapter.hideLoadStatus(views);
		}

		static void bindRowOf(TrackAdapter trackAdapter, RowViews views, TrackEntry entry, View listRow) {
			trackAdapter.bindRow(views, entry, listRow);
		}

		/**
		 * Resets a recycled row to its loading look before the entry's info is loaded.
		 */
		private void clearRow(RowViews views) {
			ActivityTracks.setViewText(views.title, "");
			ActivityTracks.setViewText(views.dateText, ActivityTracks.this.getLoadingText());
			ActivityTracks.setViewText(views.elevationText, "");
			ActivityTracks.setViewText(views.dataText1, ActivityTracks.getValuePlaceholder());
			ActivityTracks.setViewText(views.dataText2, ActivityTracks.getValuePlaceholder());
			ActivityTracks.setViewText(views.dataText3, ActivityTracks.getValuePlaceholder());
			ActivityTracks.setViewText(views.averageText, "");
			ActivityTracks.setViewText(views.dataUnits2, "");
			ActivityTracks.setViewText(views.dataUnits3, "");

			ActivityTracks.setViewVisibility(views.detailsView, View.INVISIBLE);

			if (views.listRow != null) {
				views.listRow.setBackgroundResource(0);
			}
		}

		/**
		 * Loads preview points once per entry, trying the cached preview first and building one
		 * from the GPX otherwise, then draws them; an entry that already has points is drawn at
		 * once. A newer request for the row cancels the older task, whose result is then not
		 * drawn.
		 */
		private void loadPreview(final RowViews views, final TrackEntry entry) {

			if (entry.trackPoints == null) {

				showLoadStatus(views);

				ProgressAsyncTask previewTask = new ProgressAsyncTask() {

					@Override
					public void onProgress(MyUtils.Progress progress) {
						try {
							publishProgress(progress);
						} catch (Exception e) {
						}
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						synchronized (views.previewLock) {
							if (!isCancelled()) {
								TrackAdapter.displayTrackOf(TrackAdapter.this, views, entry, this);
							}
						}
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							entry.trackPoints = ChartStorage.loadCachedPreview(
								new GpxTrackLoader.LoadTask(),
								entry.source,
								".gpx.preview",
								new LatLng(0.0, 0.0));

							if (entry.trackPoints == null || entry.trackPoints.isEmpty()) {

								// A hundredth of the track duration, at least one minute
								long maxDuration =
									entry.trackFile != null
										? (long) Math.max(UnitConverter.toMillis(entry.trackFile.bounds.getDuration()) / 100.0, 60000.0)
										: 60000L;

								// Example: a two-hour track gives 7,200,000 / 100 = 72,000 ms, a
								// 30-minute one gives 18,000, raised to 60,000 ms; the task itself
								// is passed along for progress.
								entry.trackPoints = ChartStorage.createPreview(
									entry.source,
									".gpx",
									this,
									null,
									maxDuration,
									new LatLng(0.0, 0.0));
							}
						} catch (Exception e) {
							DebugLog.logThrowable(e);
						}

						return null;
					}

					@Override
					protected void onPreExecute() {
						// Clears the row's lines and camera before loading, so a recycled row does
						// not keep the previous track.
						synchronized (views.previewLock) {
							TrackAdapter.clearPolylinesOf(TrackAdapter.this, views);
							TrackAdapter.resetMapOf(TrackAdapter.this, views);
						}
					}
				};

				// Replace existing
				synchronized (views.previewLock) {
					AsyncTask<?, ?, ?> oldTask = views.previewTask;
					if (oldTask != null) {
						// cancel(false) lets the old task's background work run on, but its result
						// is not drawn.
						oldTask.cancel(false);
						views.previewTask = null;
					}

					views.previewTask = previewTask;
				}

				AsyncTasks.executeParallel(previewTask);
			} else {
				synchronized (views.previewLock) {
					AsyncTask<?, ?, ?> oldTask = views.previewTask;
					if (oldTask != null) {
						oldTask.cancel(false);
						views.previewTask = null;
					}

					this.displayTrackOnMap(views, entry, null);
				}
			}
		}

		/**
		 * Loads the entry's info once on a background task and binds the row when done; an entry
		 * that already has info is bound at once. The row keeps the loading look meanwhile, and a
		 * newer load cancels the older.
		 */
		private void loadTrack(final RowViews views, final TrackEntry entry, final View listRow) {

			if (entry.trackFile == null) {

				clearRow(views);

				showLoadStatus(views);

				AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							entry.trackFile = ChartStorage.loadInfo(entry.source);
						} catch (Exception e) {
							DebugLog.logThrowable(e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						synchronized (views.loadLock) {
							if (!isCancelled()) {
								TrackAdapter.bindRowOf(TrackAdapter.this, views, entry, listRow);
							}
						}
					}
				};

				// Replace existing
				synchronized (views.loadLock) {
					AsyncTask<?, ?, ?> oldTask = views.loadTask;
					if (oldTask != null) {
						oldTask.cancel(false);
						views.loadTask = null;
					}

					views.loadTask = loadTask;
				}

				AsyncTasks.executeParallel(loadTask);
			} else {
				synchronized (views.loadLock) {
					AsyncTask<?, ?, ?> oldTask = views.loadTask;
					if (oldTask != null) {
						oldTask.cancel(false);
						views.loadTask = null;
					}

					this.bindRow(views, entry, listRow);
				}
			}
		}

		/**
		 * Posts two camera updates: one sized to the view's current dimensions and one with
		 * padding only.
		 */
		private void fitBoundsInMap(final RowViews views, LatLngBounds bounds) {
			if (bounds != null) {
				try {
					synchronized (views.mapLock) {
						MapController controller = views.mapController;
						if (controller != null) {
							View view = controller.getMapView();
							int width = view.getWidth();
							int height = view.getHeight();
							// Padding is 7.5% of the average view dimension, at least 2 px
							int padding = Math.max(2, Math.round((width + height) / 2 * 0.075F));
							// Example: a 401 × 200 view gives 601 / 2 = 300 in integer division,
							// 300 × 0.075 = 22.5, rounded to 23 px of padding.
							final CameraUpdate sizedUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
							final CameraUpdate paddedUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
							view.post(new Runnable() {
								@Override
								public void run() {
									MapLayerState googleMap = views.googleMap;
									if (googleMap != null) {
										googleMap.applyUpdate(sizedUpdate);
									}
									if (paddedUpdate != null) {
										MapLayerState map = views.googleMap;
										if (map != null) {
											map.applyUpdate(paddedUpdate);
										}
									}
								}
							});
						}
					}
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
			}
		}

		/**
		 * Applies a zero zoom step to the row map when it exists.
		 */
		private void resetMap(RowViews views) {
			try {
				final CameraUpdate zoom =
					CameraUpdateFactory.zoomBy(0.0F);

				synchronized (views.mapLock) {
					final MapLayerState googleMap = views.googleMap;

					if (googleMap != null) {
						googleMap.applyUpdate(zoom);
					}
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		/**
		 * Draws once the row map exists and has a non-zero size, retrying every 50 ms up to 100
		 * attempts (about five seconds); a cancelled task stops the retries, and task is null for
		 * points that were already loaded.
		 */
		private void displayTrackOnMap(final RowViews rowViews,
		                               final TrackEntry entry,
		                               final AsyncTask<?, ?, ?> task)
		{
			synchronized (rowViews.mapLock)
			{
				try
				{
					MapController mapController = rowViews.mapController;
					if (mapController != null)
					{
						final MapView mapView = mapController.getMapView();
						if (mapView != null)
						{
							// Retries until the map is ready and laid out, then draws the track
							new Runnable()
							{
								int attempts = 0;

								@Override
								public void run()
								{
									synchronized (rowViews.mapLock)
									{
										AsyncTask<?, ?, ?> currentTask = task;
										if (currentTask == null || !currentTask.isCancelled())
										{
											if (rowViews.googleMap != null && mapView.getHeight() * mapView.getWidth() > 0)
											{
												TrackAdapter.this.drawTrackPolylines(rowViews, entry);
											}
											else if (++attempts < 100)
											{
												mapView.postDelayed(this, 50L);
											}
											else
											{
												DebugLog.logMessage("mapDisplayTrackPoints not executed!");
											}
										}
									}
								}
							}.run();
						}
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		/**
		 * Draws the entry's preview on the row map: the first scan fills the bounds and end
		 * points, the camera is fitted, the polylines are built once and each is added twice.
		 * Empty or missing points show the no-map status, and the load status is hidden on every
		 * path.
		 */
		private void drawTrackPolylines(RowViews rowViews, TrackEntry entry)
		{
			synchronized (rowViews.mapLock)
			{
				if (entry != null)
				{
					ChunkStore<LatLng> trackPoints = entry.trackPoints;
					if (trackPoints != null && !trackPoints.isEmpty())
					{
						try
						{
							showMap(rowViews);

							if (rowViews.googleMap != null)
							{
								// Removes whatever was drawn before, since a recycled row may have
								// shown another entry.
								clearPolylines(rowViews);

								if (trackPoints.chunks != null)
								{
									synchronized (entry.boundsBuilder)
									{
										if (!entry.boundsReady)
										{
											for (ChunkStore.Chunk<LatLng> chunk : trackPoints.chunks)
											{
												for (LatLng point : chunk.items)
												{
													entry.boundsBuilder.include(point);
													entry.lastPoint.set(point);

													if (entry.firstPoint.get() == null)
													{
														entry.firstPoint.set(point);
													}
												}
											}

											entry.boundsReady = true;
										}

										// Fitted on every draw, from the bounds built on the
										// first.
										fitBoundsInMap(rowViews, MapController.toBounds(entry.boundsBuilder));
									}

									// The author's profile colour when the info is loaded, else
									// the global track colour.
									int displayColor = ActivityTracks.this.trackColor;

									if (entry.trackFile != null)
									{
										displayColor = Prefs.getMapTrackColor(MyUtils.toUuid(entry.trackFile.author),
										                                      ActivityTracks.this.trackColor);
									}

									if (entry.polylines.isEmpty())
									{
										for (ChunkStore.Chunk<LatLng> chunk : trackPoints.chunks)
										{
											// Null or empty chunks make no line.
											if (chunk != null && !chunk.items.isEmpty())
											{
												PolylineOptions line = new PolylineOptions();

												line.jointType(2);
												line.startCap(new RoundCap());
												line.width(getTrackWidth(ActivityTracks.this));
												line.color(displayColor);

												line.addAll(chunk.items);

												entry.polylines.add(line);
											}
										}
									}

									// Each track is drawn twice: a wider blended outline below the line itself
									for (PolylineOptions polyline : entry.polylines)
									{
										if (polyline != null)
										{
											polyline.width(ActivityTracks.this.trackBgWidth);
											polyline.color(MapController.withAlphaBlend(displayColor));
											polyline.zIndex(11.0f);

											MapOverlayItem outline = rowViews.googleMap.addPolyline(polyline);
											rowViews.outlinePolylines.add(outline);

											polyline.width(getTrackWidth(ActivityTracks.this));
											polyline.color(displayColor);
											polyline.zIndex(12.0f);

											MapOverlayItem overlay = rowViews.googleMap.addPolyline(polyline);
											rowViews.trackPolylines.add(overlay);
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
					else
					{
						clearPolylines(rowViews);
						resetMap(rowViews);

						showNoMapStatus(rowViews);
					}
				}

				// Hides the loading text on every path, including a null entry.
				hideLoadStatus(rowViews);
			}
		}

		private void hideLoadStatus(RowViews rowViews)
		{
			if (rowViews != null)
			{
				View loadStatus = rowViews.mapLoadStatus;
				if (loadStatus != null)
				{
					loadStatus.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Shows the map view only for a real row and hides the no-map text.
		 */
		private void showMap(RowViews rowViews)
		{
			if (rowViews != null)
			{
				if (rowViews.listRow != null)
				{
					setViewVisibility(rowViews.mapView, View.VISIBLE);
				}

				setViewVisibility(rowViews.noMapStatus, View.INVISIBLE);
			}
		}

		/**
		 * Removes both sets of lines from the map and forgets them.
		 */
		private void clearPolylines(RowViews rowViews)
		{
			synchronized (rowViews.mapLock)
			{
				for (MapOverlayItem overlay : rowViews.trackPolylines)
				{
					MapController.closeTrack(overlay);
				}

				for (MapOverlayItem overlay : rowViews.outlinePolylines)
				{
					MapController.closeTrack(overlay);
				}

				rowViews.trackPolylines.clear();
				rowViews.outlinePolylines.clear();
			}
		}

		/**
		 * Row maps are static previews: gestures, zoom buttons, compass and toolbar are turned
		 * off.
		 */
		private void configureMap(RowViews rowViews)
		{
			synchronized (rowViews.mapLock)
			{
				try
				{
					if (MyUtils.isNonNull(rowViews))
					{
						if (MyUtils.isNonNull(rowViews.mapController))
						{
							rowViews.mapController.setMapGestures(false);
							rowViews.mapController.setAutoMode(ActivityTracks.this.isFilterMode());
						}

						MapLayerState googleMap = rowViews.googleMap;

						if (googleMap != null)
						{
							MapUiSettings settings = googleMap.getUiSettings();

							if (settings != null)
							{
								settings.setZoomControlsEnabled(false);
								settings.setCompassEnabled(false);
								settings.setMapToolbarEnabled(false);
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

		/**
		 * Removes old lines and shows the loading text.
		 */
		private void showLoadStatus(RowViews rowViews)
		{
			clearPolylines(rowViews);

			if (rowViews != null)
			{
				View loadStatus = rowViews.mapLoadStatus;
				if (loadStatus != null)
				{
					loadStatus.setVisibility(View.VISIBLE);
				}
			}
		}

		private void showNoMapStatus(RowViews rowViews)
		{
			if (rowViews != null)
			{
				setViewVisibility(rowViews.noMapStatus, View.VISIBLE);

				if (rowViews.listRow != null)
				{
					setViewVisibility(rowViews.mapView, View.INVISIBLE);
				}
			}
		}

		/**
		 * Fills a track row from the entry's info and sets its click handlers; entries without
		 * info are skipped and keep clearRow's look. Totals are a copy of the stored ones.
		 */
		private void bindRow(final RowViews rowViews, final TrackEntry entry, final View rowView)
		{
			if (rowViews != null && entry != null && entry.trackFile != null)
			{
				final UUID author = MyUtils.toUuid(entry.trackFile.author);

				// The display mode is refreshed from the author's profile before formatting.
				entry.trackFile.stats.displayMode = Prefs.getPowermeterDisplayMode(author, 1);
				int energyUnits = Prefs.getUnitsEnergy(author, TrackingManager.appSettings.units.energyUnits);

				// Selected rows get the highlight background and others clear it, since rows are
				// recycled.
				if (entry.selected)
				{
					View listRow = rowViews.listRow;
					if (listRow != null)
					{
						listRow.setBackgroundResource(R.color.tracksListRowColorSelected);
					}
				}
				else
				{
					View listRow = rowViews.listRow;
					if (listRow != null)
					{
						listRow.setBackgroundResource(0);
					}
				}

				// Offline mode shows a fixed demo title and a date five minutes before now.
				if (Constants.isOfflineMode())
				{
					setViewText(rowViews.title, ProfileManager.getCurrentName() + " – Fri, May 17, 2019, 4:40 PM");
				}
				else
				{
					setViewText(rowViews.title, MyUtils.emptyIfNull(entry.trackFile != null ? entry.trackFile.name : null));
				}

				RideTotals totals;

				if (entry.trackFile != null)
				{
					totals = entry.trackFile.bounds.copy();
				}
				else
				{
					totals = null;
				}

				if (totals != null)
				{
					long dateMsec;

					if (Constants.isOfflineMode())
					{
						dateMsec = MyUtils.currentTimeMillis() - UnitConverter.minutesToMillis(5.0);
					}
					else
					{
						dateMsec = totals.firstActivityDate;
					}

					String dateString = dateMsec > 0L
							? MyUtils.formatDate(ActivityTracks.this.getApplicationContext(), dateMsec)
							: getValuePlaceholder();

					setViewText(rowViews.dateText, dateString);
					ViewUtils.setText(rowViews.notesText, MyUtils.emptyIfNull(entry.trackFile.comment));

					// Number and unit go into separate views: getPlainText for the number,
					// getDisplayText for the unit.
					ActivitySummary.FormattedText distanceText = MeterFormatter.formatDistance(ActivityTracks.this, totals.getDistance(), true);
					setViewText(rowViews.dataText1, getPlainText(distanceText));
					setViewText(rowViews.dataUnits1, getDisplayText(distanceText));

					ActivitySummary.FormattedText durationText = MeterFormatter.formatTime(ActivityTracks.this, totals.getDuration(), true, false, false);
					durationText.unit = null;

					setViewText(rowViews.dataText2, getPlainText(durationText));
					setViewText(rowViews.dataUnits2, getDisplayText(durationText));

					ActivitySummary.FormattedText energyText = MeterFormatter.formatEnergy(ActivityTracks.this, totals.getEnergy(), energyUnits);

					setViewText(rowViews.dataText3, getPlainText(energyText));
					setViewText(rowViews.dataUnits3, getDisplayText(energyText));

					if (!ActivityTracks.this.isCompactMode())
					{
						if (ActivityTracks.this.isCompactMode())
						{
							setViewVisibility(rowViews.mapView, View.GONE);
						}
						else
						{
							// Row-map tap: in select mode it acts as a row tap; otherwise it opens
							// the track with the sheet collapsed. Nothing happens while busy.
							final MapLayerState.OnMapClickListener mapClickListener
									= new MapLayerState.OnMapClickListener()
							{
								@Override
								public void onMapClick(LatLng latLng)
								{
									if (!ActivityTracks.this.busy)
									{
										if (ActivityTracks.this.selectMode)
										{
											rowView.performClick();
											return;
										}

										relaySetTrackSelected(ActivityTracks.this, entry, false);
									}
								}
							};

							final MapLayerState.OnMapLongClickListener mapLongClickListener
									= new MapLayerState.OnMapLongClickListener()
							{
								@Override
								public void onMapLongClick(LatLng latLng)
								{
									rowView.performLongClick();
								}
							};

							// The controller is created once per row view and added to the
							// activity's list for lifecycle calls; its ready callback takes the
							// map, configures it and attaches this bind's listeners.
							if (rowViews.mapController == null)
							{
								rowViews.mapController = new MapController(ActivityTracks.this, new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											synchronized (rowViews.mapLock)
											{
												if (rowViews.googleMap == null)
												{
													MapController mapController = rowViews.mapController;
													if (mapController != null)
													{
														rowViews.googleMap = mapController.getMap();
													}
												}

												TrackAdapter.this.configureMap(rowViews);

												MapLayerState googleMap = rowViews.googleMap;
												if (googleMap != null)
												{
													googleMap.setOnMapClickListener(mapClickListener);
													rowViews.googleMap.setOnMapLongClickListener(mapLongClickListener);
												}
											}
										}
										catch (Exception e)
										{
											DebugLog.logThrowable(e);
										}
									}
								}).setFenceSkipped(true).setShowArrows(true);

								getControllers(ActivityTracks.this).add(rowViews.mapController);

								rowViews.mapController.initMap(rowViews.mapView, null);

								final View mapView = rowViews.mapController.getMapView();
								if (mapView != null)
								{
									mapView.setClickable(true);
								}
							}

							// Listeners are set again on every bind, so a recycled row acts on its
							// new entry.
							synchronized (rowViews.mapLock)
							{
								MapLayerState googleMap = rowViews.googleMap;
								if (googleMap != null)
								{
									googleMap.setOnMapClickListener(mapClickListener);
									rowViews.googleMap.setOnMapLongClickListener(mapLongClickListener);
								}
							}
						}
					}
				}

				// Row tap: in select mode it toggles selection through the long-click handler;
				// otherwise it opens the track with the sheet expanded. Nothing happens while
				// busy.
				rowView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (!ActivityTracks.this.busy)
						{
							if (ActivityTracks.this.selectMode)
							{
								rowView.performLongClick();
								return;
							}

							relaySetTrackSelected(ActivityTracks.this, entry, true);
						}
					}
				});

				// Long tap toggles the entry and enters selection mode, then redraws rows,
				// buttons, menu and title.
				rowView.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						if (!ActivityTracks.this.busy)
						{
							entry.selected ^= true;

							setHasSelection(ActivityTracks.this, true);

							if (getListView(ActivityTracks.this) != null)
							{
								getListView(ActivityTracks.this).invalidateViews();
							}

							ActivityTracks.this.refreshTrackList();
						}

						return true;
					}
				});

				// The compact layout has no row maps, so no preview is loaded.
				if (!ActivityTracks.this.isCompactMode())
				{
					loadPreview(rowViews, entry);
				}
			}
		}

		public void clearSelection()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null)
					{
						entry.selected = false;
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			// Example: five tracks without storage access give six rows, the last being the link
			// row; an empty list gets no link row.
			int result = super.getCount();

			// An extra row links to the storage access request
			return result > 0 && !hasStorageAccess() ? result + 1 : result;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position)
		{
			// Positions past the tracks are the link row, view type 1.
			if (position >= items.size())
			{
				return 1;
			}

			return 0;
		}

		/**
		 * Reuses the recycled view only when its tag matches the row kind; a new track row gets
		 * its RowViews and, in compact mode, no map. Track rows then load their entry, and the
		 * link row opens the storage dialog.
		 */
		@Override
		public synchronized View getView(int position, View rowView, ViewGroup parent)
		{
			if (needsNewView(position, rowView) && inflater != null)
			{
				if (position < items.size())
				{
					rowView = inflater.inflate(ActivityTracks.this.getRowLayoutId(), parent, false);
					if (rowView != null)
					{
						RowViews rowViews = new RowViews();

						rowViews.listRow = rowView.findViewById(R.id.listRow);
						rowViews.title = (TextView) rowView.findViewById(R.id.title);
						rowViews.dateText = (TextView) rowView.findViewById(R.id.trackDate);
						rowViews.dataText1 = (TextView) rowView.findViewById(R.id.dataText1);
						rowViews.dataText2 = (TextView) rowView.findViewById(R.id.dataText2);
						rowViews.dataText3 = (TextView) rowView.findViewById(R.id.dataText3);
						rowViews.dataUnits1 = (TextView) rowView.findViewById(R.id.dataUnits1);
						rowViews.dataUnits2 = (TextView) rowView.findViewById(R.id.dataUnits2);
						rowViews.dataUnits3 = (TextView) rowView.findViewById(R.id.dataUnits3);
						rowViews.mapLoadStatus = (TextView) rowView.findViewById(R.id.mapLoadStatus);
						rowViews.noMapStatus = (TextView) rowView.findViewById(R.id.noMapStatus);
						rowViews.notesText = (TextView) rowView.findViewById(R.id.notes);
						rowViews.mapView = (MapView) rowView.findViewById(R.id.mapView);

						if (ActivityTracks.this.isCompactMode())
						{
							setViewVisibility(rowViews.mapView, View.GONE);
							setViewVisibility(rowView.findViewById(R.id.mapLayout), View.GONE);
						}

						rowView.setTag(rowViews);
					}
				}
				else
				{
					rowView = inflater.inflate(R.layout.activity_tracks_row_link, parent, false);
					if (rowView != null)
					{
						RowViews rowViews = new RowViews();

						rowViews.listRow = rowView.findViewById(R.id.listRow);
						rowViews.giveAccessText = (TextView) rowView.findViewById(R.id.giveAccessText);

						rowView.setTag(rowViews);
					}
				}
			}

			if (rowView != null)
			{
				RowViews rowViews = (RowViews) rowView.getTag();
				if (rowViews != null)
				{
					if (position < items.size())
					{
						loadTrack(rowViews, getItem(position), rowView);
					}
					else
					{
						ViewUtils.setClickListener(rowViews.giveAccessText, new View.OnClickListener()
						{
							@Override
							public void onClick(View link)
							{
								showDataStorageDialog(ActivityTracks.this);
							}
						});
					}
				}
			}

			return rowView;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		/**
		 * The link row cannot be selected as a list item; its text carries its own click listener.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return position < items.size();
		}

		/**
		 * First selected entry in list order, or null.
		 */
		public TrackEntry getSelectedTrack()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null && entry.selected)
					{
						return entry;
					}
				}

				return null;
			}
		}

		public ArrayList<TrackEntry> getSelectedTracks()
		{
			ArrayList<TrackEntry> result = new ArrayList<>();

			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null && entry.selected)
					{
						result.add(entry);
					}
				}
			}

			return result;
		}

		public void selectAll()
		{
			synchronized (items)
			{
				for (TrackEntry entry : items)
				{
					if (entry != null)
					{
						entry.selected = true;
					}
				}
			}
		}

		/**
		 * A view is reused only when its tag holds views of the same kind: a map view for track
		 * rows, the access text for the link row.
		 */
		protected boolean needsNewView(int position, View rowView)
		{
			if (rowView != null)
			{
				RowViews rowViews = (RowViews) rowView.getTag();
				if (rowViews != null)
				{
					if (position < items.size())
					{
						return rowViews.mapView == null;
					}

					return rowViews.giveAccessText == null;
				}
			}

			return true;
		}
	}

	/**
	 * Drives the line chart in the bottom sheet: the offered modes come from the track's stored
	 * series tags, two series are loaded in a ChartLoadTask, and the visible range is resampled to
	 * the chart width. leftMode and rightMode pick the series, useSecondary switches the x-axis
	 * from distance to duration, and leftData and rightData hold the points under dataLock.
	 */
	protected static class ChartController
	{
		protected volatile TrackEntry track = null;

		/**
		 * Guards the mode lists, the data lists and useSecondary between the load task and the UI
		 * thread.
		 */
		protected final Object dataLock = new Object();
		protected volatile boolean useSecondary = false;
		/**
		 * Mode of the left-axis series; -1 means none.
		 */
		protected volatile int leftMode = 1;
		protected volatile int pageSize = 10;

		/**
		 * Modes offered when the x-axis is distance, taken from tags whose flag is false.
		 */
		protected final List<Integer> leftModes = new ArrayList<>();

		/**
		 * Modes offered when the x-axis is duration, taken from tags whose flag is true.
		 */
		protected final List<Integer> loadedIds = new ArrayList<>();

        protected static class ChartViews
        {
            View root;
            LineChart chart;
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
            PopupMenu leftSpinner;
            PopupMenu rightSpinner;
            /**
             * Set by the first initChart, so the views are looked up and styled only once.
             */
            boolean dirty = false;
        }

        protected final ChartViews views = new ChartViews();
		/**
		 * Unit flags for conversions and labels; loadTrack copies them from the app settings.
		 */
		protected final UnitConverter.Flags chartBuilder = new UnitConverter.Flags();
        /**
         * Each inner list is one run of points; both are replaced together by the load task once a
         * load finishes while still active.
         */
        protected volatile List<List<Entry>> leftData = null;
        protected volatile List<List<Entry>> rightData = null;
        protected final Object taskLock = new Object();
        protected volatile AsyncTask<?,?,?> loadTask = null;
        /**
         * Reports the current load task's cancellation, so series loading stops when cancelTask or
         * a newer load cancels it.
         */
        protected final MyUtils.CancelCheck cancelCheck = new MyUtils.CancelCheck()
        {
            @Override
            public boolean isCancelled()
            {
                final AsyncTask<?,?,?> task = loadTask;
                return ( null != task ) && task.isCancelled();
            }
        };
        protected final Activity activity;
        
		public ChartController( Activity activity )
		{
            super();
            this.activity = activity;
		}
		
		/**
		 * Builds the mode menu for a button with the current mode checked; a pick stores the mode
		 * for that button in preferences and reloads the chart.
		 */
		protected PopupMenu createMenu( View anchor, int selected )
		{
			PopupMenu menu = null;
			if ( null != anchor )
			{
				try
				{
					menu = new PopupMenu( activity, anchor );
					ViewUtils.enableForceShowIcon( menu );

					final Menu m = menu.getMenu();
					populateMenu( m, useSecondary );
					checkMenuItem( m, selected );

					menu.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							final int selectedMode = item.getItemId();
							
							if ( anchor == views.firstButton )
							{
								leftMode = selectedMode;
								AppPrefs.setTracksHistoryChartMode1( selectedMode );
							}
							else if ( anchor == views.secondButton )
							{
								// The second menu's item id is stored in rightMode, which the
								// marker and axis colours use as the second mode.
								rightMode = selectedMode;
								AppPrefs.setTracksHistoryChartMode2( selectedMode );
							}
				
							reloadSecondary();

							return true;
						}
					} );
				}
				catch ( Exception e )
				{
					DebugLog.logThrowable( e );
				}
			}
			
			return menu;
		}

		/**
		 * Menus are rebuilt after each load, since the offered modes depend on the track.
		 */
		protected void bindMenus()
		{
			views.leftSpinner = createMenu( views.firstButton, leftMode );
			views.rightSpinner = createMenu( views.secondButton, rightMode );
		}
		
		/**
		 * With no data on either axis, the base label is hidden, the no-data text shown and the
		 * screenshot button disabled.
		 */
		protected void updateEmptyState()
		{
			if ( hasNoData() )
			{
				ViewUtils.setVisibility( views.durationText, View.INVISIBLE );
				ViewUtils.setVisible( views.rightLabel, true );
				
				ViewUtils.setEnabled( views.fourthButton, false );
			}
			else
			{
				ViewUtils.setVisibility( views.durationText, View.VISIBLE );
				ViewUtils.setVisible( views.rightLabel, false );

				ViewUtils.setEnabled( views.fourthButton, true );
			}
		}

		/**
		 * The reset button is enabled when the chart has data and is at scale 1 within 0.1, or has
		 * a highlight.
		 */
		protected void updateResetButton()
		{
			if ( isChartIdle( views.chart ) )
			{
				ViewUtils.setEnabled( views.primaryTool, true );
			}
			else
			{
				ViewUtils.setEnabled( views.primaryTool, false );
			}
		}

		/**
		 * Looks up the views once, then starts a full load.
		 */
		public void refresh()
		{
			initChart();

			reloadPrimary();
		}

		/**
		 * Fills the two mode lists from the track's series tags: a true flag goes to loadedIds, a
		 * false flag to leftModes, a null flag is skipped. Mode 1 brings 7 and 23 along, mode 14
		 * brings 25. Both lists are then sorted by the order of R.array.meterModesValues and the
		 * selected modes are checked against them.
		 */
		protected void applyMeterModes( final List<String> storageTags )
		{
			if ( null != storageTags )
			{
				for ( final String tag : storageTags )
				{
					final TagValue tv = ChartStorage.Parser.parse( tag );

					if ( ( null != tv ) && ( null != tv.mode ) )
					{
						if ( ( null != tv.flag ) && ( ( Boolean ) tv.flag ).booleanValue() )
						{
							loadedIds.add( ( Integer ) tv.mode );
							
							switch ( ( Integer ) tv.mode )
							{
								case 1:
									loadedIds.add( 7 );
									loadedIds.add( 23 );
									break;
								case 14:
									loadedIds.add( 25 );
									break;
								default:
									// Nothing
							}
						}
						else if ( null != tv.flag )
						{
							leftModes.add( ( Integer ) tv.mode );
							
							switch ( ( Integer ) tv.mode )
							{
								case 1:
									leftModes.add( 7 );
									leftModes.add( 23 );
									break;
								case 14:
									leftModes.add( 25 );
									break;
								default:
									// Nothing
							}
						}
					}
				}
					
				final String[] allModes = MyUtils.getStringArray( activity, R.array.meterModesValues );
									
				if ( null != allModes )
				{
					final List<String> allModesList = Arrays.asList( allModes );

					// Modes missing from the list go after the listed ones; mode 25 is placed right after mode 14
					final Comparator<Integer> comparator = new Comparator<Integer>()
					{
						@Override
						public int compare( final Integer o1, final Integer o2 )
						{
							// Example with the order [1, 14, 10]: 10 against 25 gives 1, as 10
							// sits after 14, while 1 against 25 gives -1; so 25 lands between 14
							// and 10.
							final int i1 = MyUtils.indexOf( o1.toString(), allModesList );
							final int i2 = MyUtils.indexOf( o2.toString(), allModesList );

							if ( ( i1 >= 0 ) && ( i2 >= 0 ) )
							{
								return i1 - i2;
							}
							else if ( i1 >= 0 )
							{
								if ( o2.intValue() == 25 )
								{
									if ( i1 <= MyUtils.indexOf( Integer.toString( 14 ), allModesList ) )
									{
										return -1;
									}
									else
									{
										return 1;
									}
								}
								else
								{
									return -1;
								}
							}
							else if ( i2 >= 0 )
							{
								if ( o1.intValue() == 25 )
								{
									if ( i2 <= MyUtils.indexOf( Integer.toString( 14 ), allModesList ) )
									{
										return 1;
									}
									else
									{
										return -1;
									}
								}
								else
								{
									return 1;
								}
							}
							else
							{
								return 0;
							}
						}
					};

					MyUtils.sort( leftModes, comparator );
					MyUtils.sort( loadedIds, comparator );
				}
				
				fixSelectedModes();
			}
		}

		/**
		 * Only cancels a running load; a new load starts through refresh or the mode controls.
		 */
		public void reload()
		{
			cancelTask();
		}

		/**
		 * Attaches {@code data} to the chart and filters the legend entries
		 * by comparing each label with the previous one.
		 */
		protected void setChartData( final LineChart chart, final LineData data )
		{
			// Example: labels Speed, null, Altitude give legend entries Speed and Altitude; a null
			// label or one equal to the previous entry's is dropped, and the custom legend is set
			// only when something was dropped.
			if ( null != chart )
			{
				final Legend legend = chart.getLegend();
				if ( null != legend )
				{
					legend.resetCustom();
				}

				chart.setData( null == data ? new LineData() : data );
				chart.setDrawMarkers( true );
				
				final Legend legend2 = chart.getLegend();
				if ( null != legend2 )
				{
					final LegendEntry[] list = legend2.getEntries();
					if ( null != list )
					{
						final List<LegendEntry> newList = new ArrayList<>();
						LegendEntry prev = null;
						boolean hasChanged = false;
						for ( LegendEntry iter : list )
						{
							if ( null == prev )
							{
								newList.add( iter );
							}
							else
							{
								if ( ( null != iter.label ) && MyUtils.isDifferent( prev.label, iter.label ) )
								{
									newList.add( iter );
								}
								else
								{
									hasChanged = true;
								}
							}

							prev = iter;
						}

						if ( hasChanged )
						{
							chart.getLegend().setCustom( newList );
							chart.notifyDataSetChanged();
						}
					}
				}

				chart.invalidate();
			}
		}
		
		/**
		 * An empty chart gets a full rebuild and a reset zoom; otherwise only the visible x range
		 * is resampled.
		 */
		protected void updateChart( LineChart chart, UnitConverter.Flags chartBuilder )
		{
			if ( ( null != chart ) && chart.isEmpty() )
			{
				updateChartLocked( chart, chartBuilder );
				
				resetChart( chart );
			}
			else
			{
                synchronized ( dataLock )
                {
				    setChartData( chart, buildVisibleData( chart, leftData, rightData, chartBuilder ) );
                }
			}
		}

        /**
         * Shows the name and unit of the x-axis base (distance or duration).
         */
        protected void updateChartBase()
        {
            final String text1;
            final String text2;

            // The duration base shows only its name; the distance base adds the distance unit.
            if ( useSecondary )
            {
                text1 = MeterHelper.getModeName( activity, 4 );
                text2 = null;
            }
            else
            {
                text1 = MeterHelper.getModeName( activity, 5 );
                text2 = MeterHelper.getUnitLabel( 5, chartBuilder );
            }

            ViewUtils.setText( views.durationText, MyUtils.combine( text1, text2 ) );
        }

		/**
		 * Applies the common line and fill styling to a data set.
		 */
		protected void styleDataSet( LineDataSet set, int color )
		{
			// Lines are opaque; the fill runs from alpha 0x50 at the top to 0x20 at the bottom.
			if ( null != set )
			{
				set.setDrawValues( false );
				set.setDrawCircles( false );
				set.setMode( LineDataSet.Mode.LINEAR );

				set.setColor( MyUtils.withAlpha( color, 0xFF ) );

				set.setHighLightColor( MyUtils.withAlpha( color, 0xFF ) );
				set.setDrawHorizontalHighlightIndicator( false );

				set.setDrawFilled( true );
				set.setFillDrawable( new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] { MyUtils.withAlpha( color, 0x50 ), MyUtils.withAlpha( color, 0x20 ) } ) );
				set.setHighlightLineWidth( 0.75f );

				set.setLineWidth( 2 );
			}
		}

		/**
		 * Rebuilds the chart data with zero offsets.
		 */
		protected void updateChartLocked( LineChart chart, UnitConverter.Flags chartBuilder )
		{
			if ( null != chart )
			{
                synchronized ( dataLock )
                {
				    // Zero limits make buildChartData use each series' full x range.
				    setChartData( chart, buildChartData( chart, 0, 0, leftData, rightData, chartBuilder ) );
                }
			}
		}

        protected void setTrack( TrackEntry track )
        {
            this.track = track;
        }

        protected void initChart()
		{
			// Looks up and styles every chart view on the first call only; later calls do nothing.
			if ( ! views.dirty )
			{
                views.dirty = true;

                Activity activity = this.activity;
				final UnitConverter.Flags chartBuilder = this.chartBuilder;

				views.root = activity.findViewById( R.id.chartFrame );
				views.chart = ( LineChart ) activity.findViewById( R.id.dataChart );

				final LineChart chartLocal = views.chart;

				chartLocal.setDrawMarkers( false );
				chartLocal.clear();
				chartLocal.fitScreen();
				chartLocal.setDescription( null );
				chartLocal.setPinchZoom( true );

				chartLocal.getLegend().setOrientation( Legend.LegendOrientation.HORIZONTAL );
				chartLocal.getLegend().setVerticalAlignment( Legend.LegendVerticalAlignment.TOP );
				chartLocal.getLegend().setWordWrapEnabled( true );
				chartLocal.getLegend().setYEntrySpace( 1 );
				chartLocal.getLegend().setTextSize( 10 );
				chartLocal.getLegend().setTextColor( AppUtils.getInteger( activity, R.color.primaryTextColor, Color.BLACK ) );

				// Disable zooming in the y-axis
				chartLocal.setScaleYEnabled( false );

				chartLocal.setDrawBorders( true );
				chartLocal.setBorderWidth( 0.5f );
				chartLocal.setBorderColor( 0xFF888888 );

				chartLocal.setNoDataText( null );

				chartLocal.setOnChartValueSelectedListener( new OnChartValueSelectedListener()
					{
						@Override
						public void onValueSelected( Entry e, Highlight h )
						{
							// Nothing
						}

						@Override
						public void onNothingSelected()
						{
							// Nothing
						}
					} );

				// Marker text: the left value, the right value, then the x value, each on its own
				// line in its series colour; mode 7 values are formatted as pace, and in duration
				// mode x is formatted as time.
				TextMarkerView marker = new TextMarkerView( activity,
					R.layout.chart_marker_view, new TextMarkerView.MarkerTextFormatter()
					{
						@Override
						public CharSequence format( Entry entry )
						{
							final SpannableStringBuilder ssb = new SpannableStringBuilder();

							if ( null != entry )
							{
								final float x = entry.getX();
								final int selectedMode1 = leftMode;
								final int selectedMode2 = rightMode;
								final int unselectedMode1 = selectedMode2;
								final int unselectedMode2 = selectedMode1;

								final int color1 = MyUtils.withAlpha( resolveColor( selectedMode1, unselectedMode1 ), 0xFF );
								final int color2 = MyUtils.withAlpha( resolveColor( selectedMode2, unselectedMode2 ), 0xFF );

								final List<List<Entry>> left = leftData;
								if ( null != left )
								{
									final Double value = valueAtX( left, x );

									if ( null != value )
									{
										if ( selectedMode1 == 7 )
										{
											ssb.append( MyUtils.colored( MeterFormatter.formatPace( null, value.doubleValue() ).text.toString(), color1 ) );
										}
										else
										{
											ssb.append( MyUtils.colored( MyUtils.formatNumber( value.doubleValue() ), color1 ) );
										}
										ssb.append( "\n" );
									}
								}

								final List<List<Entry>> right = rightData;
								if ( null != right )
								{
									final Double value = valueAtX( right, x );

									if ( null != value )
									{
										if ( selectedMode2 == 7 )
										{
											ssb.append( MyUtils.colored( MeterFormatter.formatPace( null, value.doubleValue() ).text.toString(), color2 ) );
										}
										else
										{
											ssb.append( MyUtils.colored( MyUtils.formatNumber( value.doubleValue() ), color2 ) );
										}
										ssb.append( "\n" );
									}
								}

								if ( useSecondary )
                                {
                                    ssb.append( MyUtils.colored( MeterFormatter.formatTime( null, UnitConverter.hoursToMinutes( x ) ).text, Color.DKGRAY ) );
                                }
								else
								{
									ssb.append( MyUtils.colored( MyUtils.formatNumber( x ), Color.DKGRAY ) );
								}
							}

							return ssb;
						}
					} );
				chartLocal.setMarker( marker );

				// After a drag or double tap the visible range is resampled; every gesture end
				// updates the reset button.
				chartLocal.setOnChartGestureListener( new OnChartGestureListener()
					{
                        boolean touched = false;
                        boolean dragging = false;

						@Override
						public void onChartGestureEnd( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture )
						{
                            if ( dragging )
                            {
                                ActivityTracks.ChartController.this.updateChart( chartLocal, chartBuilder );
                            }

                            updateResetButton();
                        }

						@Override
						public void onChartTranslate( MotionEvent me, float dX, float dY )
						{
                            dragging = true;
                            touched = true;
                        }

						@Override
						public void onChartFling( MotionEvent me1, MotionEvent me2, float velocityX, float velocityY )
						{
                            touched = true;
                        }

						@Override
						public void onChartGestureStart( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture )
                        {
                            dragging = false;
                            touched = false;
                        }

						@Override
						public void onChartLongPressed( MotionEvent me )
						{
							// Nothing
						}

						@Override
						public void onChartSingleTapped( MotionEvent me )
						{
							// Nothing
						}

						@Override
						public void onChartDoubleTapped( MotionEvent me )
						{
                            dragging = true;
                            touched = true;

                            onChartGestureEnd( me, null );
						}

						@Override
						public void onChartScale( MotionEvent me, float scaleX, float scaleY )
						{
                            touched = true;
                        }
					} );

				XAxis xAxis = chartLocal.getXAxis();
				xAxis.setGridColor( MyUtils.withAlpha( Color.GRAY, 0x30 ) );
				xAxis.setPosition( XAxis.XAxisPosition.BOTTOM );
				xAxis.setTextColor( Color.GRAY );
				xAxis.setDrawAxisLine( false );
				// Distance mode labels plain numbers; duration mode formats the value as time.
				xAxis.setValueFormatter( new ValueFormatter()
					{
						@Override
						public String getFormattedValue( float value )
						{
							if ( useSecondary )
                            {
                                return SvgChart.formatTime( UnitConverter.hoursToMinutes( value ) );
                            }
							else
							{
								return MyUtils.formatNumber( value );
							}
						}
					} );

				YAxis yLeftAxis = chartLocal.getAxisLeft();
				yLeftAxis.setDrawAxisLine( false );
				yLeftAxis.setValueFormatter( new ValueFormatter()
				{
					@Override
					public String getFormattedValue( float value )
					{
						return MyUtils.formatNumber( value );
					}
				} );
				// Initial axis colours; each load sets them again for its modes.
				int leftColor = resolveColor( leftMode, rightMode );
				yLeftAxis.setGridColor( MyUtils.withAlpha( leftColor, 0x30 ) );
				yLeftAxis.setTextColor( MyUtils.withAlpha( leftColor, 0xFF ) );

				YAxis yRightAxis = chartLocal.getAxisRight();
				yRightAxis.setDrawGridLines( false );
				yRightAxis.setDrawAxisLine( false );
				yRightAxis.setValueFormatter( new ValueFormatter()
				{
					@Override
					public String getFormattedValue( float value )
					{
						return MyUtils.formatNumber( value );
					}
				} );
				yRightAxis.setTextColor( MyUtils.withAlpha( resolveColor( rightMode, leftMode ), 0xFF ) );

				MaterialButtonToggleGroup durationDistanceToggle = activity.findViewById( R.id.distanceDurationToggle );
				views.toggleGroup = durationDistanceToggle;
				if ( null != durationDistanceToggle )
				{
					// Switching between distance and duration changes useSecondary under dataLock
					// and reloads fully.
					durationDistanceToggle.addOnButtonCheckedListener( new MaterialButtonToggleGroup.OnButtonCheckedListener()
                    {
                        @Override
                        public void onButtonChecked( MaterialButtonToggleGroup group, int checkedId, boolean isChecked )
                        {
                            if ( isChecked )
                            {
                                synchronized ( dataLock )
                                {
                                    if ( checkedId == R.id.distanceToggle )
                                    {
                                        useSecondary = false;
                                    }
                                    else if ( checkedId == R.id.durationToggle )
                                    {
                                        useSecondary = true;
                                    }
                                }

                                reloadPrimary();
                            }
                        }
					} );
				}
				
				final MaterialButton distanceToggle = activity.findViewById( R.id.distanceToggle );
				distanceToggle.setIcon(
					TrackingManager.createDrawable( activity, R.drawable.ic_meter_distance, 0.5f, null ) );

				final MaterialButton durationToggle = activity.findViewById( R.id.durationToggle );
				durationToggle.setIcon(
					TrackingManager.createDrawable( activity, R.drawable.ic_meter_duration, 0.5f, null ) );


                MaterialButton resetButton = activity.findViewById( R.id.resetButton );
                views.primaryTool = resetButton;
                resetButton.setIcon(
                        TrackingManager.createDrawable( activity, R.drawable.ic_undo, 0.5f, null ) );
                resetButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        resetChart( views.chart );
                    }
                } );
                // Starts disabled; updateResetButton enables it once the chart has data.
                ViewUtils.setEnabled( resetButton, false );

                MaterialButton screenshotButton = activity.findViewById( R.id.screenshotButton );
                views.fourthButton = screenshotButton;
                screenshotButton.setIcon(
                        TrackingManager.createDrawable( activity, R.drawable.ic_screenshot, 0.5f, null ) );
                // Shares a screenshot of the chart frame.
                screenshotButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        showShareDialog();
                    }
                } );

                views.titleText = ( TextView ) activity.findViewById( R.id.chartTitle );
                views.distanceText = ( TextView ) activity.findViewById( R.id.chartSubtitle );
                views.durationText = ( TextView ) activity.findViewById( R.id.chartBase );
                views.rightLabel = ( TextView ) activity.findViewById( R.id.chartNoData );
                views.progress = ( ProgressBar ) activity.findViewById( R.id.chartLoading );
                ViewUtils.setText( views.rightLabel, R.string.tracksHistoryChartEmptyInfo );

				final MaterialButton modeSpinnerFirst = activity.findViewById( R.id.chartData1 );
                views.firstButton = modeSpinnerFirst;
				final MaterialButton modeSpinnerSecond = activity.findViewById( R.id.chartData2 );
                views.secondButton = modeSpinnerSecond;

                // The mode buttons show the menus that bindMenus builds after each load.
                ViewUtils.setClickListener( modeSpinnerFirst, new View.OnClickListener()
                {
                    @Override
                    public void onClick( final View v )
                    {
                        showPrimaryPopup();
                    }
                } );

                ViewUtils.setClickListener( modeSpinnerSecond, new View.OnClickListener()
                {
                    @Override
                    public void onClick( final View v )
                    {
                        showSecondaryPopup();
                    }
                } );

                refreshModeIcons();
			}
		}

        /**
         * Only the matching item is made checkable and checked; every other item loses both.
         */
        protected void checkMenuItem( Menu menu, int checkedItemId )
        {
            if ( null != menu )
            {
                MenuItem item;
                for ( int i = 0; i < menu.size(); i++ )
                {
                    item = menu.getItem( i );
                    if ( null != item )
                    {
                        if ( item.getItemId() == checkedItemId )
                        {
                            item.setCheckable( true ).setChecked( true );
                        }
                        else
                        {
                            item.setCheckable( false ).setChecked( false );
                        }
                    }
                }
            }
        }
		/**
		 * Mode of the right-axis series; -1 means none.
		 */
		protected volatile int rightMode = 10;

		/**
		 * Wait dialog for the chart screenshot; the capture starts when it shows, and a dismissal
		 * stops the remaining steps.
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

		/**
		 * PNG named with a second-precision stamp in the data directory; the steps share the
		 * bitmap through an array and the save result through success.
		 */
		protected void saveAndShareChart(final DialogInterface dlg, final AtomicBoolean cancelled) {
			File dir = TrackingManager.getDataDir(activity);
			String stamp = DocumentOps.formatSecondStamp(MyUtils.currentTimeMillis());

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
							if (!cancelled.get()) {
								if (success.get()) {
									Uri contentUri = FileProvider.getUriForFile(activity, "com.dorvero.urbanbiker.fileprovider", bitmapFile);
									ViewUtils.shareImage(activity, contentUri);
								} else {
									TrackingManager.showToastText(R.string.generalError);
								}

								ViewUtils.dismiss(dlg);
							}
						}
					}
				);
			}
		}

		protected void showPrimaryPopup() {
			try {
				PopupMenu popup = views.leftSpinner;
				if (popup != null) {
					popup.show();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		protected void showSecondaryPopup() {
			try {
				PopupMenu popup = views.rightSpinner;
				if (popup != null) {
					popup.show();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		protected void dismissPrimaryPopup() {
			try {
				PopupMenu popup = views.leftSpinner;
				if (popup != null) {
					popup.dismiss();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		protected void dismissSecondaryPopup() {
			try {
				PopupMenu popup = views.rightSpinner;
				if (popup != null) {
					popup.dismiss();
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}

		/**
		 * Keeps the selected modes valid for the current base. Example with modes [1, 7, 23],
		 * rightMode 10 and leftMode 14: rightMode becomes -1, then leftMode falls back to 1. Had
		 * rightMode been valid, leftMode would become -1.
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

		protected void clearChartListeners(LineChart chart) {
			if (null != chart) {
				chart.highlightValues(null);
			}
		}

		/**
		 * Stops any fling, clears the highlight, restores full zoom and updates the reset button.
		 */
		protected void resetChart(LineChart chart) {
			if (null != chart) {
				stopTouchGesture(chart);
				clearChartListeners(chart);
				chart.fitScreen();
			}

			updateResetButton();
		}

		protected void refreshChart() {
			final LineChart chart = views.chart;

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

		/**
		 * Expects the chart's touch listener to be a BarLineChartTouchListener.
		 */
		protected void stopTouchGesture(LineChart chart) {
			if (chart != null) {
				BarLineChartTouchListener listener = (BarLineChartTouchListener) chart.getOnTouchListener();

				if (listener != null) {
					listener.stopDeceleration();
				}
			}
		}

		/**
		 * Cancels without interrupting, so the running load sees cancelCheck and stops early.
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
		 * One load at a time: the previous one is cancelled before the new one starts.
		 */
		protected void runInBackground(Runnable task) {
			synchronized (taskLock) {
				cancelTask();

				loadTask = new ChartLoadTask(task);
				AsyncTasks.executeParallel((ChartLoadTask) loadTask);
			}
		}

		protected void clearPrimaryChart() {
			clearChart(views.chart);
		}

		protected void clearChart(LineChart chart) {
			if (chart != null) {
				chart.setDrawMarkers(false);
				chart.clear();
				resetChart(chart);
			}
		}

		/**
		 * Returns the y at x over all runs joined, which must be sorted by x. An exact match gives
		 * its y; otherwise the two neighbours are averaged. Example with x 0, 10, 20 and target
		 * 15: binarySearch gives -3, insertion is 3, and the entries at 2 and 1 (x 20 and 10) are
		 * averaged.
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
				int insertion = -idx;

				// getClamped keeps indexes inside the list, so a target beyond either end averages
				// the end entry with itself.
				Entry lower = CollectionUtils.getClamped(all, insertion - 1);
				Entry upper = CollectionUtils.getClamped(all, insertion - 2);

				return ((double) lower.getY() + upper.getY()) / 2.0;
			}
		}

		/**
		 * One data set per run on the left axis; only the first carries a label, so the legend
		 * shows one entry per mode.
		 */
		protected List<LineDataSet> createPrimaryDatasets(List<List<Entry>> series, UnitConverter.Flags builder) {
			List<LineDataSet> result = new ArrayList<>();
			boolean labelled = true;

			for (List<Entry> values : series) {
				String label = (labelled ? buildLabel(leftMode, builder) : null);
				labelled = false;

				LineDataSet d = new LineDataSet(values, label);
				d.setAxisDependency(YAxis.AxisDependency.LEFT);
				styleDataSet(d, MyUtils.withAlpha(resolveColor(leftMode, rightMode), 255));

				result.add(d);
			}

			return result;
		}

		protected List<LineDataSet> createSecondaryDatasets(List<List<Entry>> series, UnitConverter.Flags builder) {
			List<LineDataSet> result = new ArrayList<>();
			boolean labelled = true;

			for (List<Entry> values : series) {
				String label = (labelled ? buildLabel(rightMode, builder) : null);
				labelled = false;

				LineDataSet d = new LineDataSet(values, label);
				d.setAxisDependency(YAxis.AxisDependency.RIGHT);
				styleDataSet(d, MyUtils.withAlpha(resolveColor(rightMode, leftMode), 255));

				result.add(d);
			}

			return result;
		}

		/**
		 * Colour of the first mode, or of the other mode when the first is -1.
		 */
		protected int resolveColor(int leftMode, int rightMode) {
			if (leftMode == -1) {
				return MeterHelper.MeterColor.colorOf(rightMode);
			} else {
				return MeterHelper.MeterColor.colorOf(leftMode);
			}
		}

		/**
		 * Mode name joined with its unit label for the legend.
		 */
		protected String buildLabel(int metric, UnitConverter.Flags builder) {
			String modeLabel = MeterHelper.getModeName(activity, metric);
			String unitLabel = MeterHelper.getUnitLabel(metric, builder);

			return
				MyUtils.joinLabel(modeLabel, unitLabel)
					.toString();
		}

		/**
		 * Prepares the chart for a new track: modes from preferences when at least two are stored,
		 * a cleared chart, unit flags from settings plus the track's flags, and the title with the
		 * track duration as subtitle. The series load starts through refresh, not here.
		 */
		public void loadTrack(TrackEntry entry, UnitConverter.Flags builder) {
			int[] stored = AppPrefs.getTracksHistoryChartModes();

			if (null != stored && stored.length >= 2) {
				leftMode = stored[0];
				rightMode = stored[1];
			}

			setTrack(entry);
			initChart();

			clearPrimaryChart();

			chartBuilder.copyFrom(TrackingManager.settings.unitFlags);
			chartBuilder.levelG = builder.levelG;
			chartBuilder.levelF = builder.levelF;

			final boolean offline = Constants.isOfflineMode();

			String title = (offline ? "My Ride \uD83D\uDEB4" : ((entry != null && entry.trackFile != null) ? entry.trackFile.name : ""));
			String duration = "";

			ViewUtils.setText(views.titleText, title);
			ViewUtils.setText(views.durationText, duration);

			if (entry != null && entry.trackFile != null && entry.trackFile.bounds != null) {
				// Duration is in seconds; formatDuration gets milliseconds, e.g. 5400.5 s becomes
				// 5,400,500 ms.
				long ms = (long) (entry.trackFile.bounds.getDuration() * 1000.0);
				duration = MyUtils.formatDuration(App.getAppContext(), ms);
			}

			ViewUtils.setText(views.distanceText, duration);
		}

		/**
		 * Each mode button shows its mode's icon, colour and name; mode -1 shows no icon.
		 */
		public void updateModeIcons() {
			final Activity act = activity;

			if (null != views.firstButton) {
				final int mode = leftMode;
				int color = TrackingManager.resolveThemeColor(mode);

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
		 * Item ids are the mode numbers, plus -1 for None, so the click handler can store the id
		 * directly as the mode.
		 */
		protected void populateMenu(Menu menu, boolean secondary) {
			if (menu != null) {
				List<Integer> entries = (secondary ? loadedIds : leftModes);

				for (Integer mode : entries) {
					int res = MeterHelper.getMeterIcon(mode);
					String title = MeterHelper.getModeName(activity, mode);

					MenuItem mi = menu.add(0, mode, 0, title);
					int color = TrackingManager.resolveThemeColor(mode);
					mi.setIcon(TrackingManager.createIconDrawable(activity, res, Integer.valueOf(color)));
				}

				menu.add(0, -1, 0, R.string.meterModes_None);
			}
		}

		protected boolean hasHighlight(LineChart chart) {
			return null != chart && !chart.isEmpty() && chart.getHighlighted() != null;
		}

		protected boolean isChartIdle(LineChart chart) {
			return null != chart && !chart.isEmpty() && (MyUtils.isClose(chart.getScaleX(), 1.0, 0.1) || null != chart.getHighlighted());
		}

		/**
		 * True when both series are null or empty.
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

		/**
		 * Loads one stored series, with x in minutes in duration mode or as converted distance
		 * otherwise; y is wrapped for mode 23, floored at 0 for mode 25 (e.g. -12 becomes 0) and
		 * then converted to display units.
		 */
		protected void loadSeries(FileUtils.FileSet fs, String label, List<List<Entry>> store, MyUtils.CancelCheck cancel, final int metric) {
			final boolean secondary = useSecondary;
			final UnitConverter.Flags builder = chartBuilder;

			SeriesLoader.load(fs, label, store, cancel, new SeriesLoader.ValueMapper<Entry>() {
				@Override
				public Entry map(double x, double y) {
					double xConv = (secondary ? UnitConverter.secondsToMinutes(x) : MeterHelper.convertValue(x, 5, builder));
					double yValue = y;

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

		/**
		 * Full reload: after the load, all data is rebuilt and the zoom reset.
		 */
		protected void reloadPrimary() {
			runOnBackground(new Runnable() {
				@Override
				public void run() {
					LineChart chart = views.chart;
					updateChartLocked(chart, chartBuilder);
					resetChart(chart);
				}
			});
		}

		/**
		 * Mode change: clears the highlight, then after the load rebuilds either fully or for the
		 * visible range.
		 */
		protected void reloadSecondary() {
			clearChartListeners(views.chart);

			runOnBackground(new Runnable() {
				@Override
				public void run() {
					updateChart(views.chart, chartBuilder);
				}
			});
		}

		/**
		 * Resamples both series to about one point per dp of chart width. Equal limits make a
		 * series use its own x range, and the right series is added only when its mode differs
		 * from the left one. Returns null when neither gives data.
		 */
		protected LineData buildChartData(
			LineChart chart,
			float leftLimit,
			float rightLimit,
			List<List<Entry>> leftSeries,
			List<List<Entry>> rightSeries,
			UnitConverter.Flags builder) {

			float leftMin = leftLimit;
			float leftMax = rightLimit;
			float rightMin = leftLimit;
			float rightMax = rightLimit;

			if (leftMin >= leftMax && null != leftSeries && CollectionUtils.isNotEmpty(leftSeries)) {
				Pair2<Entry, Entry> bounds = ListUtils.boundaryPair(leftSeries);
				if (bounds != null) {
					leftMin = bounds.first.getX();
					leftMax = bounds.second.getX();
				}
			}

			if (rightMin >= rightMax && null != rightSeries && CollectionUtils.isNotEmpty(rightSeries)) {
				Pair2<Entry, Entry> bounds = ListUtils.boundaryPair(rightSeries);
				if (bounds != null) {
					rightMin = bounds.first.getX();
					rightMax = bounds.second.getX();
				}
			}

			final float density = Math.max(1f, MyUtils.dpToPx(activity, 1f));
			// Example: 1080 px at 2.75 px per dp gives 392.7, rounded to 393 points; the count
			// stays between 100 and 4000.
			final int targetX = Math.round(MyUtils.clamp(100f, chart.getWidth() / density, 4000f));

			List<LineDataSet> datasets = new ArrayList<>();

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
				LineDataSet[] array = datasets.toArray(new LineDataSet[0]);
				return new LineData(array);
			}

			return null;
		}

		/**
		 * Resamples over the visible x range only.
		 */
		protected LineData buildVisibleData(LineChart chart, List<List<Entry>> leftSeries, List<List<Entry>> rightSeries, UnitConverter.Flags builder) {
			if (chart != null) {
				float leftLimit = chart.getLowestVisibleX();
				float maxRight = chart.getHighestVisibleX();

				return buildChartData(chart, leftLimit, maxRight, leftSeries, rightSeries, builder);
			}

			return null;
		}

        // Loads the series for the chosen track off the UI thread.
		protected class ChartLoadTask extends AsyncTask<Void, Void, Void> {
            private final Runnable callback;

            public ChartLoadTask(Runnable callback) {
                this.callback = callback;
            }

            /**
             * Shows the spinner and empties both mode lists, since applyMeterModes adds to them.
             */
            @Override
            protected void onPreExecute() {
				ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
						refreshModeIcons();

						ViewUtils.setVisible(views.rightLabel, false);
						ViewUtils.setVisible(views.progress, true);

						synchronized (dataLock) {
							leftModes.clear();
							loadedIds.clear();
						}
                    }
                });
            }

            /**
             * A cancelled load still redraws the mode buttons and the empty state.
             */
            @Override
            protected void onCancelled() {
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        updateModeIcons();
                        updateEmptyState();
                    }
                });
            }

            /**
             * Runs after the modes are applied, so menus and buttons show the track's modes before
             * its data arrives.
             */
            @Override
            protected void onProgressUpdate(Void... maybe) {
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        bindMenus();
                        updateModeIcons();
                    }
                });
            }

            /**
             * The callback rebuilds the chart first; then the base label, empty state and spinner
             * are updated.
             */
            @Override
            protected void onPostExecute(Void result) {
				ThreadUtils.runSafe(callback);

                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        updateChartBase();
                        updateEmptyState();
                        views.chart.invalidate();
                        ViewUtils.setVisible(views.progress, false);
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                // dataLock is held only while the modes are applied and the selections captured,
                // and again when the data lists are published, so the UI thread never waits on the
                // file load.
                ThreadUtils.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        {
                            final FileUtils.FileSet source = (track != null) ? track.source : null;
                            final List<String> tags = ChartStorage.SeriesKeys.listAvailable(source);
                            final int leftMode;
                            final int pageSize;
                            final boolean includeFiltered;
                            synchronized (dataLock) {
                                applyMeterModes(tags);

                                // Capture current selections while we still own the lock.
                                leftMode = ChartController.this.leftMode;
                                // This local holds the right-axis mode despite its name.
                                pageSize = ChartController.this.rightMode;
                                includeFiltered = useSecondary;
                            }
							ChartLoadTask.this.publishProgress();

                            // Axes style is applied on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
							final com.github.mikephil.charting.charts.BarLineChartBase<?> chart = views.chart;
							final int leftColor = resolveColor(leftMode, pageSize);
							YAxis leftAxis = chart.getAxisLeft();
							leftAxis.setGridColor(MyUtils.withAlpha(leftColor, 48));
							leftAxis.setTextColor(MyUtils.withAlpha(leftColor, 255));
							leftAxis.setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {
									return usesPaceFormat(leftMode, pageSize) ? MeterFormatter.formatPace(null, value).text.toString() : MyUtils.formatNumber(value);
                                }
                            });

							final int rightColor = resolveColor(pageSize, leftMode);
							YAxis rightAxis = chart.getAxisRight();
							rightAxis.setTextColor(MyUtils.withAlpha(rightColor, 255));
							rightAxis.setValueFormatter(new ValueFormatter() {
                                @Override
                                public String getFormattedValue(float value) {
									return usesPaceFormat(pageSize, leftMode) ? MeterFormatter.formatPace(null, value).text.toString() : MyUtils.formatNumber(value);
                                }
                            });
                                }
                            });

                            if (source != null) {
                                // Stage the series for the active track.
                                List<List<Entry>> leftList = new ArrayList<>();
                                List<List<Entry>> rightList = new ArrayList<>();
                                // Each step runs only while the load is still active, and the data
                                // lists are published only if it is still active at the end.
                                if (cancelCheck.isActive()) {
                                    loadSeries(source, ChartStorage.SeriesKeys.keyFor(leftMode, includeFiltered),
											leftList, cancelCheck, leftMode);
                                }
                                if (cancelCheck.isActive()) {
                                    loadSeries(source, ChartStorage.SeriesKeys.keyFor(pageSize, includeFiltered),
											rightList, cancelCheck, pageSize);
                                }
                                if (cancelCheck.isActive()) {
                                    synchronized (dataLock) {
                                        leftData = leftList;
                                        rightData = rightList;
                                    }
                                }
                            }
                        }
                    }
                });
                return null;
            }

            // Mode 7 is shown as a pace; -1 means "none" and defers to the other axis.
            private boolean usesPaceFormat(int mode, int otherMode) {
                if (mode == 7) {
                    return true;
                }
                return mode == -1 && otherMode == 7;
            }
        }
	}

	private volatile boolean firstLoad = true;
	private volatile boolean bound = false;
	private volatile int listPosition = 0;
	private volatile AlertDialog activeDialog = null;

	private volatile boolean firstStart = true;
	private volatile boolean paused = false;
	private volatile boolean serviceBound = false;
	private volatile boolean loading = false;
	private volatile boolean refreshPending = false;
	private volatile TrackAdapter trackAdapter = null;
	private volatile View headerView = null;
	private volatile int scrollPosition = 0;
	private final StorageHolder storageHolder = new StorageHolder();
	private volatile float lineWidth = 6.0F;
	private volatile float selectedLineWidth = 10.0F;
	private volatile int listMode = 0;
	/**
	 * Global track colour, used for row previews whose info gives no profile colour.
	 */
	private final int trackColor = Prefs.getMapTrackColor();
	private volatile String filterText = null;
	private volatile boolean filterActive = false;
	private volatile TrackEntry selectedTrack = null;

    /**
     * Resume flow for one track: checks the profile, asks for confirmation, switches profile and
     * runs a ResumeTask under a progress dialog that imports the track.
     */
    private class TrackLoadTask {
        private volatile TrackEntry original;
        private volatile TrackEntry restored;
        private volatile UUID profileId;
        private volatile String profileName;
        private volatile boolean dialogShown = false;

        private final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(ActivityTracks.this);

        /**
         * False only when location is allowed and nothing is recording; resumeOrPrompt then starts
         * tracking instead of importing.
         */
        private boolean isStorageReady() {
            return !TrackingManager.isLocationAllowed() || TrackingManager.isRecording();
        }

        /**
         * Shown for a missing track or profile and for an import that did not complete.
         */
        private void buildErrorDialog() {
            this.dialogBuilder
                    .setIcon(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_error, null))
                    .setTitle(R.string.dialogTrackResumeTitle)
                    .setMessage(R.string.dialogTrackResumeGeneralErrorMessage)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.show());
        }

        /**
         * Horizontal progress dialog the user cannot cancel; dismissing it cancels the task. The
         * dialog is attached after building, and any earlier resume task is cancelled before this
         * one starts.
         */
        private void showProgressDialog() {
            ProgressDialogBuilder progressBuilder = UiUtils.createSettingsDialog(ActivityTracks.this);
            progressBuilder.setTitleText(AppUtils.getCachedString(R.string.dialogTrackResumeTitle));
            progressBuilder.setMessageText(AppUtils.getCachedString(R.string.dialogTrackResumeWaitMessage));
            progressBuilder.setIndeterminate(false);
            progressBuilder.setHorizontal(true);
            progressBuilder.setCancelable(false);
            progressBuilder.setCanceledOnTouchOutside(false);

            final ResumeTask resumeTask = new ResumeTask(null);
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!resumeTask.isCancelled()) {
                        resumeTask.cancel(false);
                    }
                }
            };

            DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            };

            progressBuilder.setOnDismiss(dismissListener);
            progressBuilder.setOnShowListener(showListener);

			progressBuilder.build();
			DialogHolder progressHolder = new DialogHolder(null);
			progressHolder.dialog = progressBuilder;
			resumeTask.attachHolder(progressHolder);

			synchronized (dialogLock) {
				Reference previous = (WeakReference) activeInstanceRef.getAndSet(new WeakReference<>(resumeTask));
				if (previous != null) {
					try {
						ProgressTask old = (ProgressTask) previous.get();
						if (old != null) {
							old.cancel(true);
						}

						previous.clear();
					} catch (Exception e) {
						DebugLog.logThrowable(e);
					}
				}

				AsyncTasks.executeParallel(resumeTask);
			}
        }

        /**
         * A profile equal to the current one skips the switch warning.
         */
        private void showProfileSwitchDialog() {
            if (profileId.equals(ProfileManager.getCurrentUuid())) {
                buildGeneralPrompt();
                return;
            }

            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileSwitchMessage),
                    MyUtils.emptyIfNull(ProfileManager.getCurrentName()), MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .setIcon(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .setTitle(R.string.dialogTrackResumeTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            buildGeneralPrompt();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.show());
            dialogShown = true;
        }

        /**
         * Confirming switches to the track's profile and continues to the import.
         */
        private void buildGeneralPrompt() {
            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeGeneralPromptMessage),
                    MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .setIcon(loadTintedIcon(ActivityTracks.this, R.drawable.ic_track_resume, ActivityTracks.this.iconColor))
                    .setTitle(R.string.dialogTrackResumeTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProfileManager.switchTo(profileId);
                            resumeOrPrompt();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.show());
            dialogShown = true;
        }

        private void resumeOrPrompt() {
            if (!isStorageReady()) {
                TrackingManager.startTrackingWithLocationCheck(ActivityTracks.this, false);
                return;
            }

            showProgressDialog();
        }

        /**
         * Copies the entry with the same files and Uris, so recovery can replace the copy without
         * touching the list entry; an entry without info leaves restored null, which prepareResume
         * reports as an error.
         */
        public TrackLoadTask(TrackEntry track) {
            TrackEntry cached = track;
            if (cached != null && cached.trackFile != null) {
                original = cached;
                restored = new TrackEntry(cached.source.getFiles(), cached.source.getUris());
                restored.trackFile = cached.trackFile;
                profileId = MyUtils.parseUuid(cached.trackFile.author);
                profileName = MyUtils.emptyIfNull(ProfileManager.getProfileName(profileId));
            }

            ActivityMain.applyDialogStyle(dialogBuilder);
        }

        /**
         * A known profile goes straight to startResume; an unknown one asks to use the current
         * profile instead.
         */
        public void prepareResume() {
            if (restored == null || profileId == null) {
                buildErrorDialog();
                return;
            }

            if (ProfileManager.hasProfile(profileId)) {
                startResume();
                return;
            }

            final String name = MyUtils.emptyIfNull(ProfileManager.getCurrentName());
            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileMissingMessage),
                    MyUtils.emptyIfNull(restored.trackFile != null ? restored.trackFile.type : null), name);
            dialogBuilder
                    .setIcon(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .setTitle(R.string.dialogTrackResumeTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            profileId = ProfileManager.getCurrentUuid();
                            profileName = name;
                            startResume();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.show());
            dialogShown = true;
        }

        /**
         * The profile is switched only when the user confirms the resume prompt. When needsSetup
         * returns true, the flow ends at an info dialog whose only button cancels it.
         */
        public void startResume() {
            if (restored == null || profileId == null) {
                buildErrorDialog();
                return;
            }

            // Profiles that need no setup go on to the switch dialog.
            if (!ProfileManager.needsSetup(profileId)) {
                showProfileSwitchDialog();
                return;
            }

            String message = String.format(
                    AppUtils.getCachedString(R.string.dialogTrackResumeProfileNotBlankMessage),
                    MyUtils.emptyIfNull(profileName));
            dialogBuilder
                    .setIcon(loadTintedIcon(ActivityTracks.this, R.drawable.ic_dialog_alert, null))
                    .setTitle(R.string.dialogTrackResumeTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            DisplayController.trackDialog(ActivityTracks.this, dialogBuilder.show());
            dialogShown = true;
        }

        /**
         * Imports the track's files into the profile on a background thread while updating the
         * progress dialog.
         */
        private class ResumeTask extends ProgressTask {
            private final DialogHolder progress;
            private volatile boolean completed = false;

            public ResumeTask(DialogHolder current) {
                this.progress = new DialogHolder(current);
            }

            private void cancelProgress() {
                try {
                    BaseDialog dialog = progress.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            private void dismissProgress() {
                try {
                    BaseDialog dialog = progress.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            @Override
            public void reportProgress(MyUtils.Progress progress) {
                try {
                    publishProgress(progress);
                } catch (Exception e0) {
                    DebugLog.logThrowable(e0);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean archiveUpdated = false;

				// Document-only tracks are copied to internal storage first; archiveUpdated
				// records that a copy was made.
				if (!restored.source.hasFiles()) {
					if (restored.source.hasUris()) {
						TrackEntry updated = ActivityTracks.recoverTrack(restored);
						if (updated != null) {
							restored = updated;
							archiveUpdated = true;
						}
					}
				}

                try {
					if (restored != null && restored.source != null) {
						if (restored.source.hasFiles()) {
							for (File file : restored.source.getFiles()) {
								// Stops at the first file whose import completes.
								if (completed) {
									break;
								}

								completed = ProfileManager.importTrack(
										file,
										profileId,
										this);
							}
						}
					}
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                } finally {
                    // On success the imported files are deleted; otherwise a copy that was made is
                    // indexed and archive work queued.
                    if (!completed) {
                        if (archiveUpdated) {
                            ChartStorage.refreshIndex();
                            TrackArchiveWorker.enqueueTrackArchive();
                        }
                    } else {
                        FileUtils.deleteFiles(Arrays.asList(restored.source.getFiles()));
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(MyUtils.Progress... values) {
                if (values != null) {
                    // Example: 30 of 120 done gives 30 × 100 / 120 = 25%; a total of 0 switches
                    // the dialog to indeterminate.
                    long total = values[0].total;
                    long n_items = values[0].done;

                    ProgressDialogBuilder dialog = progress.dialog;
                    if (dialog != null) {
                        if ((total > 0) && (n_items >= 0)) {
                            long p = n_items * 100L / total;

                            dialog.setIndeterminate(false);
                            progress.dialog.setProgress((int) MyUtils.clamp(0L, p, 100L));
                        } else {
                            dialog.setIndeterminate(true);
                        }
                    }
                }
            }

            public void attachHolder(DialogHolder source) {
                progress.copyFrom(source);
            }

            @Override
            protected void onCancelled() {
                cancelProgress();
            }

            @Override
            protected void onPreExecute() {
                // The original entry leaves the list as soon as the import starts.
                getAdapter(ActivityTracks.this).remove(original);
                getAdapter(ActivityTracks.this).notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Void v) {
				try {
					synchronized (dialogLock) {
						// Empties the shared slot; the reference is cleared when it still pointed
						// at this task.
						Reference previous = (WeakReference) activeInstanceRef.getAndSet(null);
						if (previous != null) {
							try {
								ProgressTask activeTask = (ProgressTask) previous.get();

								if (activeTask == this) {
									previous.clear();
								}
							} catch (Exception e1) {
								DebugLog.logThrowable(e1);
							}
						}
					}

					dismissProgress();

                    if (completed) {
                        TrackingManager.showToastText(R.string.toastTrackResumed);
                    } else {
                        buildErrorDialog();
                    }

                    // The list, title and sheet are reset whatever the outcome.
                    ActivityTracks.this.rebuildAdapter();
                    ActivityTracks.this.setActionBarTitle(null);
                    ActivityTracks.this.collapseSheet();
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
            }
        }
    }
    private static final Object TASK_LOCK = new Object();

    private volatile boolean needsReload = true;
    private volatile boolean bindPending = false;
    private final ArrayList<TrackEntry> trackEntries = new ArrayList<>();
    private volatile int listOffset = 0;
    private final int defaultColor = TrackingManager.getAccentColor();


}
