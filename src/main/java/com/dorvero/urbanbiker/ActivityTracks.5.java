package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.storage.TracksArchiveTransferWorker;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import com.dorvero.urbanbiker.ui.PinDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;
import com.dorvero.urbanbiker.ui.SingleChoiceDialog;

import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import core.Reloadable;
import core.ServiceRegistry;
import app.tracking.TrackingManager;
import app.device.SensorHub;
import function.Mapping;
import insets.InsetsSupport;
import app.map.LocationPair;
import app.map.MapController;
import mapkit.MapHost;
import app.meter.RideTotals;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.prefs.StorageHolder;
import app.util.AppUtils;
import app.strava.StravaAuth;
import app.strava.TrackUploader;
import app.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, Reloadable {
	private static volatile String pendingName = null;
	private volatile boolean documentStorage = true;
	private volatile boolean nightMode = false;
	private final Context context = this;
	private volatile ServiceConnection serviceConnection = null;
	private volatile boolean selectMode = false;
	private volatile boolean hasSelection = false;
	private volatile boolean trackShown = false;
	private volatile TrackAdapter adapter = null;
	private volatile ListView listView = null;
	private volatile View refreshView = null;
	private volatile View fab = null;
	private volatile int bottomSheetState = 0;
	private volatile int mapState = 0;
	private volatile androidx.appcompat.app.c_2 dialog = null;
	private final TrackUploader chartController = new TrackUploader(this);

	private volatile float trackWidth = 6.0F;
	private volatile float trackBgWidth = 10.0F;

	private volatile int chartIndex = 0;

	private volatile String selectTitle = null;

	private volatile boolean compactLayout = false;
	private final StorageHolder trackFilter = new StorageHolder();

	private volatile TrackEntry currentTrack = null;

	private volatile View buttonBar = null;

	private final List<MapController> controllers = new ArrayList<>();

	private volatile SwipeRefreshLayout swipeRefresh = null;
	private volatile NestedScrollView scrollView = null;
	private final ChartController bottomSheetCallback = new ChartController(this);

	/**
	 * Holds per-track data for the map and charts. The source is fixed at construction, from
	 * files, display URIs or both.
	 */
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

		public TrackEntry(File[] parts, Uri[] displayUris) {
			source = new FileUtils.FileSet(parts, displayUris);
		}

		public TrackEntry(File[] parts) {
			source = new FileUtils.FileSet(parts);
		}

		public TrackEntry(Uri[] displayUris) {
			source = new FileUtils.FileSet(displayUris);
		}
	}

	public static class DialogHolder {
		public ProgressDialogBuilder dialog;

		public DialogHolder(DialogHolder from) {
			copyFrom(from);
		}

		/**
		 * A null source leaves the current dialog untouched.
		 */
		public final void copyFrom(DialogHolder from) {
			if (from != null) {
				this.dialog = from.dialog;
			}
		}
	}

	/**
	 * With storage access granted, this offers choosing another location or revoking access.
	 * Without access, it goes straight to the track viewer, using the default directory when uri
	 * is null.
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
									.setConfirmListener(new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Revoking clears the stored location and transfer
											// info and turns the top link back on. Only an
											// ActivityTracks caller is reloaded.
											AppPrefs.setStorageUri(null);
											AppPrefs.setStorageTransferInfo(null);
											AppPrefs.setTracksTopLink(true);

											if (activity instanceof ActivityTracks) {
												ActivityTracks.relayReload((ActivityTracks)activity);
											}
										}
									}).asPrompt()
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
		// Reset view fits the map to the selected entry's bounds. A map click clears the highlight
		// before focusing on the tapped point.
		resumeController.setMapListeners(new MapHost.ResetViewListener() {
			@Override
			public boolean onResetView() {
				ActivityTracks.getTrackMap(ActivityTracks.this).moveToBounds(MapController.toBounds(ActivityTracks.getSelectedEntry(ActivityTracks.this).bounds));
				return true;
			}
		}, new MapHost.ClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				ActivityTracks.relayClearHighlight(ActivityTracks.this);
				ActivityTracks.relayFocusPoint(ActivityTracks.this, point);
			}
		});
	}

	private void reloadCurrentTrack() {
		// This rebinds the shown track, or the list selection when none is shown, and lets the
		// sheet collapse.
		bindTrack(trackShown ? currentTrack : adapter.getSelectedTrack(), false);
	}

	static float getTrackWidth(ActivityTracks tracks) {
		return tracks.trackWidth;
	}

	private void destroyControllers() {
		// Each map gets onDestroy before it is released.
		for (MapController controller : controllers) {
			controller.onDestroy();
			controller.release();
		}
	}

	static MapController getTrackMap(ActivityTracks tracks) {
		return tracks.resumeController;
	}

	private void showPowerSourceWeightDialog(UUID uuid, TrackInfo info, UnitConverter.Snapshot snapshot) {
		final SingleChoiceDialog dialogBuilder = new SingleChoiceDialog(this);

		dialogBuilder.setTitle(R.string.powerSourceWeightTitle);

		dialogBuilder.addItem(R.string.powerSourceWeight_0, new Runnable() {
			@Override
			public void run() {
				// Each choice updates the snapshot shown now, persists the mode for this service
				// and notifies settings listeners before the summary is redrawn.
				snapshot.sourceWeight = 0;
				Prefs.setPowerSourceMode(uuid, 0);
				ServiceRegistry.notifySettingsChanged(uuid);
				ActivityTracks.relayShowSummary(ActivityTracks.this, info);
			}
		});

		final boolean firstAvailable = SensorHub.isAvailable(snapshot.firstSource);

		// Items exist only for available sources, so the checked position is tracked separately
		int checkedIndex = 0;
		// Positions count only the items actually added, so a stored weight can map to a shifted
		// position. With only the second source available, weight 2 sits at position 1. With both
		// sources available, the position equals the weight.
		int nextIndex = 1;

		if (firstAvailable) {
			dialogBuilder.addItem(R.string.powerSourceWeight_1, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 1;
					Prefs.setPowerSourceMode(uuid, 1);
					ServiceRegistry.notifySettingsChanged(uuid);
					ActivityTracks.relayShowSummary(ActivityTracks.this, info);
				}
			});

			if (snapshot.sourceWeight == 1) {
				checkedIndex = 1;
			}

			nextIndex = 2;
		}

		if (SensorHub.isAvailable(snapshot.secondSource)) {
			dialogBuilder.addItem(R.string.powerSourceWeight_2, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 2;
					Prefs.setPowerSourceMode(uuid, 2);
					ServiceRegistry.notifySettingsChanged(uuid);
					ActivityTracks.relayShowSummary(ActivityTracks.this, info);
				}
			});

			if (snapshot.sourceWeight == 2) {
				checkedIndex = nextIndex;
			}

			nextIndex++;
		}

		// Availability is read again here instead of reusing firstAvailable. The combined item
		// exists only when both sources are available. Any stored weight whose item was not added
		// leaves position 0 checked.
		if (SensorHub.isAvailable(snapshot.firstSource) && SensorHub.isAvailable(snapshot.secondSource)) {
			dialogBuilder.addItem(R.string.powerSourceWeight_3, new Runnable() {
				@Override
				public void run() {
					snapshot.sourceWeight = 3;
					Prefs.setPowerSourceMode(uuid, 3);
					ServiceRegistry.notifySettingsChanged(uuid);
					ActivityTracks.relayShowSummary(ActivityTracks.this, info);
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

	private void resumeTrack() {
		// A stored track is not resumed while GPS tracking is active. An alert is shown instead.
		if (TrackingManager.isGpsActive()) {
			showGpsActiveDialog();
			return;
		}

		final TrackEntry item = trackShown ? currentTrack : adapter.getSelectedTrack();

		new TrackLoadTask(item).start();
	}

	private void pauseControllers() {
		for (MapController controller : controllers) {
			controller.onPause();
		}
	}

	static View getButtonBar(ActivityTracks tracks) {
		return tracks.buttonBar;
	}

	private void showGpsActiveDialog() {
		final ConfirmDialog d = new ConfirmDialog(this);
		final String message = AppUtils.getCachedString(R.string.dialogTrackResumeGpsActiveMessage);

		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).asAlert()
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

	private void showShareLimitDialog() {
		final ConfirmDialog d = new ConfirmDialog(this);

		d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).asAlert()
				.setIcon(loadTintedIcon(this, R.drawable.ic_dialog_error, null))
				.setTitle(R.string.dialogTracksShareTitle)
				.setMessageId(R.string.dialogTracksShareCountExceeded);

		d.build();
	}

	private void startControllers() {
		for (MapController controller : controllers) {
			controller.onStart();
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
		}).asAlert()
				.setIcon(loadTintedIcon(this, R.drawable.ic_dialog_error, null))
				.setTitle(R.string.dialogTracksShareTitle)
				.setMessageId(R.string.dialogTracksShareGeneralErrorMessage);

		d.build();
	}

	private void stopControllers() {
		for (MapController controller : controllers) {
			controller.onStop();
		}
	}

	static void setTrackShown(ActivityTracks tracks, boolean shown) {
		tracks.trackShown = shown;
	}

	public static void confirmDeleteTracks(
			Activity activity
			, List<TrackEntry> selectedTracks
			, Mapping<TrackEntry, Void> deleteAction
			, Runnable callback
	) {
		// An empty list shows no dialog and never runs the callback.
		final int count = selectedTracks.size();

		if (count > 0) {
			final ConfirmDialog d;
			final String message;

			if (1 == count) {
				d = new ConfirmDialog(activity);

				final TrackEntry item = CollectionUtils.firstOfList(selectedTracks);
				// A track without file info is named with an empty string in the prompt.
				final String fileName = (item.trackFile != null) ? item.trackFile.name : "";

				message = String.format(AppUtils.getCachedString(R.string.dialogTrackDeleteMessage), MyUtils.safeText(fileName));
			} else {
				// Deleting several tracks goes through a PIN dialog seeded with a random value
				// instead of the plain single-track prompt.
				final long secret = MyUtils.randomLong();

				d = new PinDialog(activity, secret);

				message = String.format(AppUtils.getCachedString(R.string.dialogTracksDeleteMessage), MyUtils.formatInt(count));
			}

			final int defaultWarningColor = 0xFF_FF0000;
			AppUtils.getInteger(activity, R.color.tracksListButtonIconTintWarningColor, defaultWarningColor);

			d.setPositiveButton(R.string.menuDelete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The callback runs after every confirmed delete, whether or not
							// forwardFilterTracks reported success. Cancelling skips it.
							final boolean success = forwardFilterTracks(selectedTracks, deleteAction);

							if (success) {
								TrackingManager.showToast(R.string.toastTrackDeleted);
							} else {
								TrackingManager.showErrorToast(R.string.toastTrackDeleteError);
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
	 * A null menu or an id not found in it is ignored.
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
		tracks.clearHighlight();
	}

	private void bindTrack(TrackEntry trackFile, boolean dontCollapse) {
		// Nothing changes unless the entry has file info and totals. Otherwise the current track,
		// title and map stay as they were.
		if ((null != trackFile) && (null != trackFile.trackFile)) {
			final UUID serviceUuid = MyUtils.parseUuid(trackFile.trackFile.uuid);
			final TrackInfo info = trackFile.trackFile;

			final RideTotals totals = (null != info)
					? trackFile.trackFile.totals
					: null;

			if (null != totals) {
				// Display mode and source weight are reloaded from this track's service prefs on
				// every bind, overwriting the snapshot. The defaults are 1, 1 and 0.
				final UnitConverter.Snapshot stats = trackFile.trackFile.stats;
				final int powerUnits		= Prefs.getUnitsPower(serviceUuid, 1);
				stats.displayMode			= Prefs.getPowermeterDisplayMode(serviceUuid, 1);
				stats.sourceWeight			= Prefs.getPowerSourceMode(serviceUuid, 0);

				final int energyUnits		= Prefs.getUnitsEnergy(serviceUuid, TrackingManager.appSettings.units.energy);

				currentTrack = trackFile;
				// The filter handed to the map as its track source is repointed at this track's
				// files and info.
				trackFilter.utility = trackFile.source;
				trackFilter.storage = trackFile.trackFile;

				final String trackName = (null != trackFile.trackFile)
						? trackFile.trackFile.name
						: null;

				setActionBarTitle(MyUtils.safeText(trackName));

				resumeController.setTrackBounds(trackFile.bounds);
				resumeController.setListener(trackFile.elevationSamples);
				resumeController.setOnTrackStop(trackFile.altitudeSeries);
				resumeController.zoomToBoundsWithPadding(MapController.toBounds(trackFile.bounds), 0);

				final UnitConverter.Units units = new UnitConverter.Units();

				units.energyUnits = energyUnits;
				units.powerUnits = powerUnits;

				resumeController.setTrackData(totals, units, stats);

				showSummary(trackFile.trackFile);
				bottomSheetCallback.loadTrack(trackFile, units);

				// The sheet collapses and the share overlay appears only in the full layout when
				// collapsing is not suppressed. Otherwise the sheet is expanded.
				if (!dontCollapse && !isCompactMode()) {
					collapseSheet();
					showShareOverlay();
				} else {
					expandSheet();
				}

				onTrackBound(trackFile);
			}
		}
	}

	public void exportCurrentTrack() {
		final TrackEntry item;

		if (trackShown) {
			item = currentTrack;
		} else {
			item = adapter.getSelectedTrack();
		}

		// With no shown or selected track, nothing is exported.
		if (null != item) {
			chartController.setCallback(item.source);
			chartController.setTrack(item.trackFile);
			chartController.showDialog();
		}
	}

	public void updateOptionsMenu(Menu menu) {
		applyMenuState(menu);
	}

	public void setTextViewText(int parent, int id) {
		final TextView textView = (TextView)findViewById(parent);
		setTextById(textView, id);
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
		// The reload is posted to the UI thread because it updates views.
		runOnUiThread(ThreadUtils.safe(new Runnable() {
			@Override
			public void run() {
				ActivityTracks.relayReload(ActivityTracks.this);
			}
		}));
	}

	@Override
	public void onSettingsChanged() {
		Prefs.init(this);
		resumeController.reloadSettings();
		selectTitle = AppUtils.getCachedString(R.string.tracksHistoryListTitleSelect);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A handled result for request 104 reloads the list and queues the archive transfer.
		// Request 103 only reloads.
		if (requestCode == 104) {
			if (handleFolderPickResult(resultCode, intent)) {
				startLoading();
				TracksArchiveTransferWorker.enqueue();
			}
		} else if (requestCode == 103 && handleFileOpenResult(resultCode, intent)) {
			startLoading();
		}

		// Every result is also forwarded to the map controller and to the Strava auth handler,
		// whatever the request code.
		resumeController.onActivityResult(requestCode, resultCode, intent);
		StravaAuth.handleActivityResult(this, chartController, requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// While a track is shown, back never finishes the activity. Compact mode closes the track,
		// a hidden or expanded sheet is dismissed, and a collapsed sheet closes the track. Any
		// other sheet state just consumes the press.
		if (trackShown) {
			if (isCompactMode()) {
				closeTrack();
				return;
			}

			if (isSheetHidden()) {
				dismissSheet();
				return;
			}

			if (isSheetExpanded()) {
				dismissSheet();
				return;
			}

			if (isSheetCollapsed()) {
				closeTrack();
			}

			return;
		}

		// With no track shown, an active selection is left before the activity can finish.
		if (hasSelection) {
			leaveSelectionMode();
			return;
		}

		finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		if (!isFinishing()) {
			// Select mode is read from the intent only on a fresh start, not when state is
			// restored from a bundle.
			if (bundle == null) {
				final Intent intent = getIntent();

				if (intent != null
						&& MyUtils.equalsSafe("com.dorvero.urbanbiker.intent.action.selectTrack", intent.getAction())) {
					selectMode = true;
				}
			}

			Prefs.init(this);
			compactLayout = AppSettings.isCompactLayout();
			nightMode = TrackingManager.isNightMode(this);
			TrackingManager.applyTheme(this);
			ActivityCloudAccounts.handleIntent(this, getIntent(), bundle);
			TrackingManager.registerActivity(this);
			ActivitySettings.applyScreenOrientation(this);
			ActivityMain.applyKeepScreenOn(this);

			setContentView(R.layout.activity_tracks);

			listView = (ListView) findViewById(R.id.tracksList);
			buttonBar = findViewById(R.id.buttonBar);
			swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
			refreshView = swipeRefresh;
			scrollView = (NestedScrollView) findViewById(R.id.bottomSheet);
			fab = findViewById(R.id.fab);

			// From API 30 on, insets are applied by hand, padding the top layout by the system bar
			// insets on every side.
			if (Build.VERSION.SDK_INT >= 30) {
				final View topLayout = findViewById(R.id.topLayout);

				topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						v.onApplyWindowInsets(insets);
						final Insets barInsets = insets.getInsets(InsetsSupport.Types.systemBars());
						v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
						return insets;
					}
				});

				topLayout.requestApplyInsets();
			}

			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().s(true);

			final MapView mapView = (MapView) findViewById(R.id.mapView);

			setupSheetCallbacks();
			resumeController.setMapLayout(findViewById(R.id.mapLayout));

			// In the full layout the map view starts INVISIBLE (4), which keeps its layout space
			// while the map is created. Compact mode never creates the map and sets the view GONE
			// (8).
			if (!isCompactMode()) {
				if (mapView != null) {
					setViewVisibility(mapView, 4);
				}

				resumeController.setTrackSource(trackFilter);
				resumeController.createMap(mapView, bundle);
				resumeController.initMap();
			} else if (mapView != null) {
				setViewVisibility(mapView, 8);
			}

			setActionBarTitle(null);
			bindActionButtons();

			// The field initial values are passed as fallbacks for these dimensions.
			trackWidth = MyUtils.getDimension(this, R.dimen.mapTrackWidth, trackWidth);
			trackBgWidth = MyUtils.getDimension(this, R.dimen.mapTrackBgWidth, trackBgWidth);
			chartIndex = Prefs.getChartIndex();
			documentStorage = AppPrefs.getStorageMode() == 2;

			rebuildAdapter();
			// Until loadTracksInBackground finishes, the empty layout shows the loading text with
			// the storage-access link hidden.
			setLoading(true);

			setViewVisibilityById(R.id.tracksEmptyLayout, 0);
			setViewVisibilityById(R.id.giveAccessText, 8);
			setTextViewText(R.id.emptyText, R.string.tracksHistoryListLoading);

			loadTracksInBackground();
			initTrackState();
			// Called here as well, so selectTitle and the map settings are set before first use.
			onSettingsChanged();

			if (swipeRefresh != null) {
				swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						ActivityTracks.relayReload(ActivityTracks.this);
					}
				});

				swipeRefresh.setColorSchemeResources(R.color.primaryColor);
			}

			ViewUtils.setOnClick(fab, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.relayFabAction(ActivityTracks.this);
				}
			});

			ViewUtils.setOnClick(findViewById(R.id.giveAccessText), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.requestStorageAccess(ActivityTracks.this);
				}
			});

			ViewUtils.setOnClick(findViewById(R.id.topLinkGiveAccessText), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityTracks.requestStorageAccess(ActivityTracks.this);
				}
			});

			ViewUtils.setOnClick(findViewById(R.id.topLinkButtonClose), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppPrefs.setTracksTopLink(false);
					ActivityTracks.updateAfterLoad(ActivityTracks.this);
				}
			});

			serviceConnection = ServiceMain.bind(this);

			TrackingManager.preloadAnimation(toolbarShowAnim);
			TrackingManager.preloadAnimation(toolbarHideAnim);
			TrackingManager.preloadAnimation(mapShowAnim);
			TrackingManager.preloadAnimation(mapHideAnim);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		inflateMenuItems(menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The base class is destroyed first. Track state, map, chart sheet and service binding are
		// released after it, and the connection is cleared once unbound.
		releaseTrackState();
		resumeController.release();
		controllers.clear();
		bottomSheetCallback.destroy();
		TrackingManager.unregisterActivity(this);
		ServiceMain.unbind(this, serviceConnection);
		serviceConnection = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		trimCaches();
	}
}
