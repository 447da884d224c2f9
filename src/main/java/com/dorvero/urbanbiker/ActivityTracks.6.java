package com.dorvero.urbanbiker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.GpxTrackLoader;
import com.dorvero.urbanbiker.storage.TrackArchiveWorker;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;
import com.dorvero.urbanbiker.ui.TrackEditDialog;
import callback.Callback;
import camera.CameraChange;
import camera.CameraChanges;
import camera.MapLayerState;
import app.strava.StravaAuth;
import app.strava.TrackUploader;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map.LocationPair;
import app.map.MapController;
import patterns.MapOverlayItem;
import app.tracking.DisplayController;
import app.tracking.LicenseManager;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.Refresher;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.AsyncTasks;
import app.ui.ViewUtils;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.ProgressAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, Refresher {
	private static volatile String lastTrackName = null;
	private static volatile String lastRideTitle = null;

	public static class TrackEntry {
		final FileUtils.FileSet source;

		/**
		 * These fields are filled by background tasks and read on the UI thread; each stays null
		 * or false until its load finishes.
		 */
		volatile TrackInfo trackFile = null;
		volatile ChunkStore<LatLng> trackPoints = null;
		volatile boolean loaded = false;

		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		volatile boolean boundsReady = false;

		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries = new LocationPair();

		public TrackEntry(Uri[] uris) {
			this.source = new FileUtils.FileSet(uris);
		}

		public TrackEntry(File[] files) {
			this.source = new FileUtils.FileSet(files);
		}

		public TrackEntry(File[] files, Uri[] uris) {
			this.source = new FileUtils.FileSet(files, uris);
		}
	}

	public static class DialogHolder {
		public ProgressDialogBuilder dialog;

		public DialogHolder(DialogHolder other) {
			copyFrom(other);
		}

		public final void copyFrom(DialogHolder other) {
			// A null source leaves the current dialog as it is.
			if (other != null) {
				dialog = other.dialog;
			}
		}
	}

	private volatile boolean active = true;

	private final Context context = this;

	private volatile ServiceConnection serviceConnection = null;
	private volatile boolean isBound = false;

	private volatile boolean hasSelection = false;
	private volatile boolean hasCurrentTrack = false;

	private volatile TrackAdapter adapter = null;
	private final ArrayList<TrackEntry> tracks = new ArrayList<>();

	private volatile int shareChoice = 0;
	private volatile int multiShareChoice = 0;

	private volatile AlertDialog dialog = null;
	private final TrackUploader trackUploader = new TrackUploader(this);

	private final ActivityCloudAccounts.RefreshRunnable refreshCallback = new ActivityCloudAccounts.RefreshRunnable() {
		@Override
		public void run() {
			ActivityTracks.getTrackUploader(ActivityTracks.this).updateDialogViews();
		}
	};

	private final int iconColor = TrackingManager.getIconColor();

	private volatile TrackEntry currentTrack = null;

	private volatile NestedScrollView scrollView = null;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the new intent so that getIntent() below, and in onResume, sees it rather than
		// the one that started the activity.
		setIntent(intent);

		// The auth result can arrive either here or in onResume, so both places hand the current
		// intent to the same handler.
		StravaAuth.handleAuthIntent(this, getIntent(), trackUploader, refreshCallback, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			case 1:
				showTrackStats();
				result = true;
				break;
			case 2:
				showShareDialog();
				result = true;
				break;
			case 3:
				importTrack();
				result = true;
				break;
			case 4:
				exportTracks();
				result = true;
				break;
			case 5:
				// The selected tracks are processed first; the selection is cleared and the views
				// redrawn only after that work completes.
				processTracks(this, adapter.getSelectedTracks(), (Callback<TrackEntry, Void>) entry -> processTrack(entry), new Runnable() {
					@Override
					public void run() {
						ActivityTracks.resetSelection(ActivityTracks.this);
						ActivityTracks.updateViews(ActivityTracks.this);
					}
				});
				result = true;
				break;
			case 6:
				resumeTrack();
				result = true;
				break;
			case 7:
				// The sheet is collapsed before fitting, so the bounds are fitted to the map area
				// the sheet no longer covers.
				if (isSheetExpanded()) {
					collapseSheet();
				}
				mapController.fitBounds(MapController.toBounds(currentTrack.bounds));
				result = true;
				break;
			case 8:
				resetToLocalMode();
				result = true;
				break;
			case 9:
				openMainScreen();
				result = true;
				break;
			case 10:
				setLoading(true);
				startLoading();
				result = true;
				break;
			case 11:
				showScreenshotDialog();
				result = true;
				break;
			case 12:
				showRenameDialog();
				result = true;
				break;
			case 13:
				importManyTracks();
				result = true;
				break;
			case 14:
				showLocation(UnitConverter.locationToLatLng(TrackingManager.getLastLocation()));
				result = true;
				break;
			case 20:
				showUploads();
				result = true;
				break;
			case 30:
				openMapDownloads(this);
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

		pauseMaps();

		if (isFinishing()) {
			// The interstitial is shown only when the activity is really closing, not on every
			// pause.
			AdManager.showInterstitial(this);
		}

		trackUploader.onDialogClosed();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		updateOptionsMenu(menu);

		// Returning true keeps the menu visible after updateOptionsMenu has adjusted it.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A finishing activity skips map resume and auth handling.
		if (isFinishing()) {
			return;
		}

		resumeMaps();

		trackUploader.updateDialogViews();

		StravaAuth.handleAuthIntent(this, getIntent(), trackUploader, refreshCallback, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveMapState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (isFinishing()) {
			return;
		}

		requestStoragePermission(this);

		startMaps();

		LicenseManager.applyPendingLicenses(this);

		// Refreshing starts here and is stopped again in onStop.
		refreshTimer.trigger();
	}

	@Override
	protected void onStop() {
		// Failures in stopping the maps or the timer are only logged, so the idle tasks below
		// still run.
		try {
			super.onStop();
			stopMaps();
			refreshTimer.disable();
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		TrackingManager.runIdleTasks();
	}

	public void showRenameDialog() {
		// The open track takes priority; with none open, the single selected list entry is
		// renamed.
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

					// The new values are written into trackFile right away, before they are saved;
					// unchanged fields keep a null in updatedName or updatedComment.
					if (MyUtils.isChanged(name, target.trackFile.name)) {
						changed = true;
						updatedName = target.trackFile.name = name;
					}

					if (MyUtils.isChanged(comment, target.trackFile.comment)) {
						changed = true;
						updatedComment = target.trackFile.comment = comment;
					}

					if (changed) {
						// The entry is taken out of the list while it is saved in the background;
						// refresh() at the end rebuilds the list.
						ActivityTracks.getAdapter(ActivityTracks.this).remove(target);
						ActivityTracks.getAdapter(ActivityTracks.this).notifyDataSetChanged();

						final String finalName = updatedName;
						final String finalComment = updatedComment;

						TrackingManager.postWithWakeLock(ThreadUtils.wrapSafe(new Runnable() {
							@Override
							public void run() {
								// Entries backed only by URIs are first turned into files and
								// merged, because the info update below is done per file.
								final TrackEntry trackEntry =
									!target.source.hasFiles() && target.source.hasUris()
										? MyUtils.mergeEntries(
										target,
										ActivityTracks.materializeEntry(target)
									)
										: target;

								boolean wasUpdated = false;

								if (trackEntry.source.hasFiles()) {
									for (File file : trackEntry.source.getFiles()) {
										// OR-ing means one successfully updated file is enough to
										// count as success.
										wasUpdated |= ChartStorage.updateTrackInfo(file, finalName, finalComment, 0);
									}
								}

								// Commit and archive always run, even when no file was updated.
								ChartStorage.commit();
								TrackArchiveWorker.enqueueTrackArchive();

								if (wasUpdated) {
									TrackingManager.postToUi(ThreadUtils.wrapSafe(new Runnable() {
										@Override
										public void run() {
											ActivityTracks.onTrackInfoChanged(ActivityTracks.this, trackEntry.trackFile);
										}
									}));
								} else {
									// No file was updated, either because none exists or because
									// every update failed.
									TrackingManager.showResourceToast(R.string.generalError);
								}

								ActivityTracks.this.refresh();
							}
						}));
					}

					// Runs whether or not anything changed, including after a cancelled edit.
					ActivityTracks.updateViews(ActivityTracks.this);
				}
			}).show();
		}
	}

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

				builder.f(
					loadTintedIcon(
						this,
						R.drawable.ic_share,
						iconColor)
				)

					.t(R.string.dialogTracksShareTitle)

					.p(
						R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (dialog != null) {
									ListView listView = (ListView) ((Dialog) dialog).findViewById(R.id.listChoices);
									// The stored choice only gates the action; the index passed on
									// is the list's checked position.
									if (listView != null && ActivityTracks.getShareChoice(ActivityTracks.this) >= 0) {
										ActivityTracks.runShareAction(ActivityTracks.this, listView.getCheckedItemPosition());
									}
								}
							}
						})

					.j(
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
					);


				LayoutInflater inflater = (LayoutInflater) builder.a().getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				if (inflater != null) {
					ListView listChoices = (ListView) inflater.inflate(R.layout.dialog_choices_list, null);
					if (listChoices != null) {
						listChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
								// Tapping the already checked choice confirms the dialog
								if (ActivityTracks.getShareChoice(ActivityTracks.this) == index) {
									try {
										ActivityTracks.getAlertDialog(ActivityTracks.this).i(DialogInterface.BUTTON_POSITIVE).performClick();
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

						// shareChoice starts at 0, so the first choice is checked when the dialog
						// first opens.
						listChoices.setItemChecked(shareChoice, true);

						builder.v(listChoices);
					}
				}

				dialog = builder.w();
				DisplayController.trackDialog(this, dialog);
			}
		}
	}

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

			builder.f(
				loadTintedIcon(
					this,
					R.drawable.ic_share,
					iconColor)
			)

				.t(R.string.dialogTracksShareTitle)

				.p(
					R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								ListView listView = (ListView) ((Dialog) dialog).findViewById(R.id.listChoices);
								if (listView != null && ActivityTracks.getMultiShareChoice(ActivityTracks.this) >= 0) {
									ActivityTracks.runMultiShareAction(ActivityTracks.this, listView.getCheckedItemPosition(), shared);
								}
							}
						}
					})

				.j(
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
				);


			ListView listChoices = (ListView) ((LayoutInflater) builder.a().getContext().getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_choices_list, null);
			if (listChoices != null) {
				listChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
						// Tapping the already checked choice confirms the dialog
						if (ActivityTracks.getMultiShareChoice(ActivityTracks.this) == index) {
							try {
								ActivityTracks.getAlertDialog(ActivityTracks.this).i(DialogInterface.BUTTON_POSITIVE).performClick();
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
				// For example, with 6 selected tracks only the first array entry is listed. If the
				// array is empty, the list holds a single empty string.
				if (maxSize > 5) {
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

				// The previous multi-track choice stays checked across openings of the dialog.
				listChoices.setItemChecked(multiShareChoice, true);

				builder.v(listChoices);
			}

			dialog = builder.w();
			DisplayController.trackDialog(this, dialog);
		}
	}

	private class TrackAdapter extends ArrayAdapter<TrackEntry> {

		/**
		 * Holds the views of one list row together with its map and pending tasks. Because rows
		 * are recycled, every task field is replaced under its own lock.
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

			AsyncTask<?, ?, ?> loadTask = null;
			final Object loadLock = new Object();

			AsyncTask<?, ?, ?> previewTask = null;
			final Object previewLock = new Object();
		}

		private final ArrayList<TrackEntry> items;
		private final LayoutInflater inflater;

		public TrackAdapter(final Context context, int resource, ArrayList<TrackEntry> itemList) {
			super(context, resource, itemList);

			items = itemList;

			inflater = ViewUtils.getLayoutInflater(context);
		}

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

		private void clearRow(RowViews views) {
			ActivityTracks.setTextSafe(views.title, "");
			ActivityTracks.setTextSafe(views.dateText, ActivityTracks.loadingTextOf(ActivityTracks.this));
			ActivityTracks.setTextSafe(views.elevationText, "");
			ActivityTracks.setTextSafe(views.dataText1, ActivityTracks.getPlaceholderText());
			ActivityTracks.setTextSafe(views.dataText2, ActivityTracks.getPlaceholderText());
			ActivityTracks.setTextSafe(views.dataText3, ActivityTracks.getPlaceholderText());
			ActivityTracks.setTextSafe(views.averageText, "");
			ActivityTracks.setTextSafe(views.dataUnits2, "");
			ActivityTracks.setTextSafe(views.dataUnits3, "");

			// INVISIBLE rather than GONE keeps the row height steady while the info loads.
			ActivityTracks.setViewVisibility(views.detailsView, View.INVISIBLE);

			if (views.listRow != null) {
				// Resource 0 removes any background left over from a previous entry shown in this
				// recycled row.
				views.listRow.setBackgroundResource(0);
			}
		}

		private void loadPreview(final RowViews views, final TrackEntry entry) {

			// Preview points are loaded once per entry; later binds reuse entry.trackPoints.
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
							// The check runs under the same lock used to replace tasks, so a task
							// replaced for a recycled row never draws its old entry.
							if (!isCancelled()) {
								TrackAdapter.displayTrackOf(TrackAdapter.this, views, entry, this);
							}
						}
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						// Any failure is logged and leaves trackPoints null or empty;
						// onPostExecute still runs.
						try {
							entry.trackPoints = ChartStorage.loadCachedPreview(
								new GpxTrackLoader.LoadTask(),
								entry.source,
								".gpx.preview",
								new LatLng(0.0, 0.0));

							// The cached preview is tried first; a new preview is built only on a
							// miss or an empty result.
							if (entry.trackPoints == null || entry.trackPoints.isEmpty()) {

								// A hundredth of the track duration, at least one minute
								long maxDuration =
									entry.trackFile != null
										? (long) Math.max(UnitConverter.toMillis(entry.trackFile.stats.getDuration()) / 100.0, 60000.0)
										: 60000L;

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
						// Runs on the UI thread before loading, so the row never shows the
						// previous entry's lines while the new ones load.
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
						// cancel(false) does not interrupt the running work; it only makes the old
						// task skip its display step.
						oldTask.cancel(false);
						views.previewTask = null;
					}

					views.previewTask = previewTask;
				}

				AsyncTasks.executeParallel(previewTask);
			} else {
				// The points are already present, so the track is drawn at once; any pending task
				// is cancelled first so it cannot redraw over it.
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

		private void loadTrack(final RowViews views, final TrackEntry entry, final View listRow) {

			if (entry.trackFile == null) {

				// The row shows placeholders until the info is loaded, so data from the recycled
				// row's previous entry is not left showing.
				clearRow(views);

				showLoadStatus(views);

				AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						try {
							// On failure trackFile stays null, and the next bind of this entry
							// tries again.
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
				// The info is already loaded; a stale pending load is cancelled before binding, so
				// it cannot overwrite this row later.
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

		private void fitBoundsInMap(final RowViews views, LatLngBounds bounds) {
			if (bounds != null) {
				try {
					synchronized (views.mapLock) {
						MapController controller = views.mapController;
						if (controller != null) {
							View view = controller.getView();
							int width = view.getWidth();
							int height = view.getHeight();
							// Padding is 7.5% of the average view dimension, at least 2 px
							int padding = Math.max(2, Math.round((width + height) / 2 * 0.075F));
							final CameraChange sizedUpdate = CameraChanges.fitBoundsInSize(bounds, width, height, padding);
							final CameraChange paddedUpdate = CameraChanges.fitBounds(bounds, padding);
							// Posted to the view, so the updates are applied on the UI thread, the
							// size-based fit first and then the padded fit.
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

		private void resetMap(RowViews views) {
			try {
				// A zero zoom step leaves the zoom level unchanged.
				final CameraChange zoom =
					CameraChanges.zoomBy(0.0F);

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
	}
}
