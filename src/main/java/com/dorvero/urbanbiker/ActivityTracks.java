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

public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable,
		TrackingListener
{

	/**
	 * One list row, which may combine local files and document URIs that the track comparator
	 * treats as the same track. The volatile fields are written by background loading and read
	 * from the UI thread.
	 */
	public static class TrackEntry
	{
		volatile TrackInfo trackFile;
		volatile ChunkStore<LatLng> trackPoints;
		volatile boolean loaded = false;

		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		volatile boolean boundsReady = false;
		
		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries   = new LocationPair();

		final FileUtils.FileSet source;



		public TrackEntry(File[] files, Uri[] documents) {
			source = new FileUtils.FileSet(files, documents);
		}

		public TrackEntry(File[] files) {
			source = new FileUtils.FileSet(files);
		}

		public TrackEntry(Uri[] documents) {
			source = new FileUtils.FileSet(documents);
		}
	}


	public static class DialogHolder
	{
		public ProgressDialogBuilder dialog;

		public DialogHolder(DialogHolder source)
		{
			copyFrom(source);
		}

		/**
		 * A null source leaves the current dialog untouched. Only the reference is copied, so both
		 * holders point at the same builder.
		 */
		public final void copyFrom(DialogHolder source)
		{
			if(source != null)
			{
				dialog = source.dialog;
			}
		}
	}


	private static final Object dialogLock = new Object();

	private static final Object LOCK = new Object();
	/**
	 * Kept as a weak reference so a static slot does not keep a finished activity alive.
	 */
	private static final AtomicReference<WeakReference<ActivityHolder>> activeInstanceRef = new AtomicReference<>();

	private static volatile String lastRideTitle = null;
	private static volatile String lastTrackName = null;

	private volatile boolean active = true;
	private volatile boolean busy = false;

	private final Context context = this;

	private volatile ServiceConnection serviceConnection10 = null;
	private volatile boolean isBound = false;

	private volatile boolean hasSelection = false;
	private volatile boolean hasCurrentTrack = false;


	private volatile TrackAdapter adapter = null;
	private final ArrayList<TrackEntry> tracks = new ArrayList<>();

	private volatile ListView listView = null;
	private volatile View emptyView = null;
	private volatile View progressView = null;
	private volatile int bottomSheetState = 0;
	private volatile int selectedIndex = 0;

	private volatile androidx.appcompat.app.c_2 dialog = null;



	/**
	 * The bar is made visible when the show animation starts, so it is on screen for the whole
	 * slide-in.
	 */
	private final ThreadUtils.SafeFuture<Animation> toolbarShowAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.toolbar_bottom_show);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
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
	 * The bar is hidden only when the hide animation ends, so it stays visible during the
	 * slide-out.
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

	private final ThreadUtils.SafeFuture<Animation> mapShowAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.map_view_show);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Exceptions here are logged and swallowed so a map failure cannot break
						// the animation callback.
						try {
							getTrackMap(ActivityTracks.this).resetMapView();

							setTrackShown(ActivityTracks.this, true);

							relayRebuildList(ActivityTracks.this);

						}
						catch(Exception e) {
							DebugLog.logThrowable(e);
						}

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						getTrackMap(ActivityTracks.this).updateTrackLayout();

						getTrackMap(ActivityTracks.this).startLocationTask(new Runnable() {
							@Override
							public void run() {
								getBottomSheetCallback(ActivityTracks.this).refresh();
							}
						}, true);

						// The container ends up invisible after the show animation, and the hide
						// animation makes it visible again at its start.
						ViewUtils.setVisibility(getMapContainer(ActivityTracks.this), View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}

			return anim;
		}
	});

	private final ThreadUtils.SafeFuture<Animation> mapHideAnim = new ThreadUtils.SafeFuture<Animation>(new Callable<Animation>() {
		@Override
		public Animation call() {
			Animation anim = AnimationUtils.loadAnimation(ActivityTracks.this, R.anim.map_view_hide);

			if(anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						ViewUtils.setVisibility(getMapContainer(ActivityTracks.this), View.VISIBLE);

						// Hide title
						relaySetTitle(ActivityTracks.this, null);
					}

					@Override
					public void onAnimationEnd(Animation animation) {

						relayHideShareOverlay(ActivityTracks.this);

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

	private final TrackUploader chartController = new TrackUploader(this);

	private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable()
	{
		@Override
		public void run()
		{
			getTrackUploader(ActivityTracks.this).updateDialogViews();
		}
	};

	/**
	 * Repeats every 1000 ms while isReady() holds; once it is false, the task stops rescheduling
	 * itself.
	 */
	private final ThreadUtils.DelayedTask refreshTimer = new ThreadUtils.DelayedTask(0L)
	{
		@Override
		protected void onRun()
		{
			TrackingManager.postToUi(this);
		}

		@Override
		protected void onStop()
		{
			TrackingManager.postToHandler(this);
		}

		@Override
		public void run()
		{
			if(isReady())
			{
				if(getTrackUploader(ActivityTracks.this).isDialogShowing())
				{
					getTrackUploader(ActivityTracks.this).updateDialogViews();
				}

				TrackingManager.postDelayedToUi(this, 1000L);
			}
		}
	};


	private volatile float chartZoomX = 6.0F;
	private volatile float chartZoomY = 10.0F;
	private volatile int chartIndex = 0;


	private final int defaultUnits = TrackingManager.getAccentColor();



	private volatile String folderName = null;

	private volatile boolean compactLayout = false;

	private final MyUtils.RunnableWrapper gpsResumeError = new MyUtils.RunnableWrapper(new Runnable()
	{
		@Override
		public void run()
		{
			TrackingManager.showResourceToast(R.string.toastTrackResumeGpsActiveError);
		}
	});

	private final StorageHolder trackFilter = new StorageHolder();

	private volatile TrackEntry currentTrack = null;

	private volatile View contentView = null;

	private final MapController resumeController = new MapController(this,
			new Runnable() {
				@Override
				public void run() {
					relayResetList(ActivityTracks.this);

					getTrackMap(ActivityTracks.this).setAutoMode(isFilterModeOf(ActivityTracks.this));
					getTrackMap(ActivityTracks.this).setMapUiSettings(true);
					getTrackMap(ActivityTracks.this).updateFenceFill(true);
					getTrackMap(ActivityTracks.this).updateTrackPanel(true);
				}
			}, null, true)
			.setFenceSkipped(true);


	private final List<MapController> controllers = new ArrayList<>();
	private volatile SwipeRefreshLayout swipeRefresh = null;
	private volatile NestedScrollView scrollView = null;


	private final ChartController bottomSheetCallback = new ChartController(this);


	static void updateAfterLoad(ActivityTracks activity) {
		activity.refreshTrackList();
	}

	private void dispatchAction(int actionId) {
		switch(actionId) {
			case 0:
				showShareChoices();
				break;


			case 1:
				applySelectedTrack();
				break;
		}
	}

	public static CharSequence getSummaryText(ActivitySummary.FormattedText summary) {
		return formatSummary(summary);
	}

	static void loadTrackById(ActivityTracks activity, UUID trackId, TrackInfo entity, UnitConverter.Snapshot unitSnapshot) {
		activity.showPowerSourceWeightDialog(trackId, entity, unitSnapshot);
	}

	/**
	 * A null list skips the size limit and goes straight to the action. An unknown action id does
	 * nothing.
	 */
	private void dispatchLoadedTracks(int actionId, List<TrackEntry> loadedTracks) {
		// Too many tracks to handle at once
		if(loadedTracks != null && loadedTracks.size() > 100) {
			showShareLimitDialog();

			return;
		}

		switch(actionId) {
			case 0:
				if(!prepareAllTracks(loadedTracks)) {
					showShareErrorDialog();
					return;
				}
				break;

			case 1:
				if(!prepareTrackList(loadedTracks)) {
					showShareErrorDialog();
					return;
				}
				break;
		}
	}

	/**
	 * Null becomes an empty string. Text that is already Spannable is returned as is, not wrapped
	 * again.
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
	 * Gathers track files from three sources, groups them into entries off the UI thread, then
	 * swaps them into the list on the UI thread.
	 */
	private void loadTracksInBackground() {

		class TrackListLoader extends AsyncTask<Void, Void, Void> {
			final ArrayList<TrackEntry> entries = new ArrayList<>();

			@Override
			protected void onPreExecute() {
			}

			/**
			 * Items that are neither File nor CacheDocumentFile are skipped. A group with none of
			 * either gives null, and the caller drops it.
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

				// A group holding both kinds keeps both, so one entry can point at a local file
				// and a document copy.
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
					// Synchronized because the three source tasks add to it from different threads
					// at the same time.
					final List<Object> items = Collections.synchronizedList(new ArrayList<>());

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

					final ThreadUtils.SafeFuture<Void> externalTask = new ThreadUtils.SafeFuture<>(new Callable<Void>() {
						@Override
						public Void call() {
							try {
								List<CacheDocumentFile> files = FileUtils.listDocuments(
										DocumentOps.fromUri(AppPrefs.getTracksFolder()), new String[]{".track.zip"});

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


					// The two document sources are posted to run elsewhere, while the local scan
					// runs on this background thread. All three overlap.
					TrackingManager.postImmediate(externalTask);
					TrackingManager.postImmediate(internalTask);


					localTask.run();

					// Waits for all three. Each task logs and swallows its own errors, so one
					// failing source still leaves the others' items.
					try {
						localTask.get();
						externalTask.get();
						internalTask.get();
					}
					catch(Exception e) {
						DebugLog.logThrowable(e);
					}

					Comparator<Object> comparator = ChartStorage.getTrackComparator();

					// Sorting must come first: grouping below only merges neighbours, so equal
					// items that were not adjacent would become separate entries.
					MyUtils.sortList(items, comparator);

					// Group consecutive items that compare equal into one entry
					List<Object> current = new ArrayList<>();

					for(Object item : items) {
						// Each item is compared with the first item of the current group, not the
						// previous one. A new group starts at the first item that differs from it.
						if(!current.isEmpty() && comparator.compare(current.get(0), item) != 0) {
							TrackEntry entry = buildEntry(current);

							if(entry != null) {
								entries.add(entry);
							}

							current.clear();
						}

						current.add(item);
					}

					// Flushes the last group, which the loop leaves pending. An empty item list
					// adds nothing.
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

			@Override
			protected void onPostExecute(Void nothing) {
				// Runs on the UI thread, so the shared list is replaced here and never changed
				// from the worker.
				getTrackList(ActivityTracks.this).clear();
				getTrackList(ActivityTracks.this).addAll(entries);


				if(getTrackList(ActivityTracks.this).isEmpty()) {
					setViewVisibility(R.id.tracksEmptyLayout, View.VISIBLE);
					setTextViewText(R.id.emptyText, R.string.tracksHistoryListEmpty);
					// The hint asking for storage access shows only when access is missing, since
					// that may be why the list is empty.
					setViewVisibility(R.id.giveAccessText, hasStorageAccess() ? View.GONE : View.VISIBLE);
					setViewVisibility(R.id.topLinkLayout, View.GONE);
				}
				else {
					setViewVisibility(R.id.tracksEmptyLayout, View.GONE);

					updateAfterLoad(ActivityTracks.this);
				}


				// Notifies the adapter in both the empty and the non-empty case, so stale rows
				// from an earlier load are cleared.
				getAdapter(ActivityTracks.this).notifyDataSetChanged();

				if(getListView(ActivityTracks.this) != null) {
					getListView(ActivityTracks.this).invalidateViews();
				}

				relayAnimateShareOverlay(ActivityTracks.this, false);

				relayRebuildList(ActivityTracks.this);
			}
		}

		AsyncTasks.executeParallel(new TrackListLoader());
	}


	static void runAction(ActivityTracks activity, int actionId) {
		activity.dispatchAction(actionId);
	}

	private void startLoading() {
		loadTracksInBackground();
	}


}
