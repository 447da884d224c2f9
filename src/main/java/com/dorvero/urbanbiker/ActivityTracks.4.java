package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.collect.CacheDocumentFile;
import app.collect.CollectionUtils;
import dialogs.DialogUtils;
import func.Callback;
import app.log.DebugLog;
import app.map.LocationPair;
import app.strava.TrackUploader;
import tracking.ListRefresher;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.TrackRegistry;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.DocumentOps;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, ListRefresher {
	private volatile boolean active = true;
	private final Context context = this;
	private volatile ServiceConnection serviceConnection10 = null;
	private volatile boolean isBound = false;
	private volatile boolean hasSelection = false;
	private volatile boolean hasCurrentTrack = false;
	private volatile TrackAdapter adapter = null;
	private final ArrayList<TrackEntry> tracks = new ArrayList<>();
	private volatile ListView listView = null;
	private volatile View emptyView = null;
	private volatile int bottomSheetState = 0;
	private volatile AlertDialog dialog = null;
	private final TrackUploader chartController = new TrackUploader(this);
	private volatile float chartZoomY = 10.0F;
	private volatile int chartIndex = 0;
	private final MyUtils.ErrorGate gpsResumeError = new MyUtils.ErrorGate(new Runnable() {
		@Override
		public void run() {
			TrackingManager.showResourceToast(R.string.toastTrackResumeGpsActiveError);
		}
	});

	private volatile TrackEntry currentTrack = null;

	private volatile SwipeRefreshLayout swipeRefresh = null;
	private volatile NestedScrollView scrollView = null;

	public static class TrackEntry {
		volatile TrackInfo trackFile;

		volatile ChunkStore<LatLng> trackPoints;

		volatile boolean loaded = false;

		final ArrayList<PolylineOptions> polylines = new ArrayList<>();
		/**
		 * A LatLngBounds.Builder must have at least one point included before build() is called.
		 */
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		volatile boolean boundsReady = false;

		final LocationPair elevationSamples = new LocationPair();
		final LocationPair altitudeSeries = new LocationPair();

		/**
		 * Fixed at construction. Which of files or URIs is present depends on the constructor
		 * used.
		 */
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

		public DialogHolder(DialogHolder other) {
			copyFrom(other);
		}

		/**
		 * A null argument leaves the current dialog unchanged.
		 */
		public final void copyFrom(DialogHolder other) {
			if (other != null) {
				dialog = other.dialog;
			}
		}
	}

	/**
	 * Copies a track known only by a document URI into the internal tracks folder and returns a
	 * file-backed entry. It returns null whenever the source already has files, has no URI, cannot
	 * be copied, or any step throws, including a null trackEntry.
	 */
	static public TrackEntry recoverTrack(TrackEntry trackEntry) {
		TrackEntry recoveredEntry = null;

		try {
			if (!trackEntry.source.hasFiles() && trackEntry.source.hasUris()) {
				CacheDocumentFile sourceFile = DocumentOps.fromUri(trackEntry.source.getUri());

				// Copy this URI to internal storage
				{
					File internalDir = ChartStorage.getTracksDir();

					// Nothing is copied unless the source can be copied into the internal folder.
					if (MyUtils.canCopyTo(sourceFile, internalDir)) {
						DocumentOps.CopyResult<CacheDocumentFile> copyResult = DocumentOps.copyForced(new DocumentOps.CopyOptions(sourceFile, CacheDocumentFile.fromFile(internalDir)));

						CacheDocumentFile destinationFile = CollectionUtils.firstOfList(copyResult.matchedFiles);

						// The copy counts only when every file matched and a first destination
						// exists. A blank display name also yields null, because the new path is
						// built from that name.
						if (copyResult.allMatched() && (destinationFile != null)) {
							String destinationFileName = destinationFile.getDisplayName();

							if (MyUtils.isNotEmpty(destinationFileName)) {
								recoveredEntry = new TrackEntry(new File[]{new File(internalDir, destinationFileName)});
								// The parsed track info is carried over, so the recovered entry is
								// not parsed again from its new location.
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

	static public void openFolderPicker(Activity activity, Uri uri) {
		FilePickerUtils.openFilePicker(activity, null, true, uri, 103);
	}

	/**
	 * When screenshots are unsupported, or in test mode, the sheet is collapsed before the
	 * screenshot step is relayed.
	 */
	private void showScreenshotDialog() {
		if (isScreenshotSupported() && !Constants.isTestMode()) {
			ConfirmDialog confirmDialog = new ConfirmDialog(this);
			confirmDialog.setTitleText(AppUtils.getCachedString(R.string.dialogScreenshotTitle));
			confirmDialog.setMessageText(AppUtils.getCachedString(R.string.dialogGoogleMapTermsViolation));
			confirmDialog.setIcon(TrackingManager.getTintedDrawable(this, R.drawable.ic_screenshot));

			confirmDialog.setNeutralListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityTracks.getTrackMap(ActivityTracks.this).resetCamera();
				}
			});

			confirmDialog.addCancelButton();
			confirmDialog.display();
		} else {
			collapseSheetThen(new Runnable() {
				@Override
				public void run() {
					ActivityTracks.relayShowScreenshotDialog(ActivityTracks.this);
				}
			});
		}
	}

	/**
	 * adapter and listView are used without null checks, so this must not run before they are
	 * created.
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
		active = false;

		AppPrefs.setTracksHistoryExpandedMode(1);
		rebuildAdapter();
		refreshUi();
	}

	private void centerMapOn(LatLng position) {
		trackMap.centerOn(position, false);
	}

	// Opens the track as GPX in an external viewer
	private boolean viewTrackAsGpx(TrackEntry trackEntry) {
		if (trackEntry != null) {
			ArrayList<FileUtils.FileSet> fileSets = new ArrayList<>();
			ArrayList<File> gpxFiles = AppUtils.exportTracks(trackEntry.source, ".gpx", TrackingManager.getExportSettings(this), null);

			for (File file : gpxFiles) {
				if (file != null) {
					fileSets.add(new FileUtils.FileSet(file));
				}
			}

			// Passing true opens the first exported GPX in a viewer instead of sharing it.
			return shareFiles(fileSets, "application/gpx", true);
		}

		return false;
	}

	static MyUtils.ErrorGate getGpsResumeError(ActivityTracks tracks) {
		return tracks.gpsResumeError;
	}

	/**
	 * BottomSheetBehavior.from throws when the view has no bottom sheet behavior. That is logged,
	 * and the sheet is still scrolled to top.
	 */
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

	/**
	 * The map receives each lifecycle event before the activity finishes its own handling.
	 */
	private void handleDestroy() {
		trackMap.dispatchDestroy();
		finishDestroy();
	}

	// Returns the result of the last deletion attempted
	private static boolean deleteTracks(List<TrackEntry> entries, Callback<TrackEntry, Void> onDeleted) {
		boolean deleted = false;

		if (entries != null) {
			for (TrackEntry entry : entries) {
				if (entry != null) {
					FileUtils.FileSet source = entry.source;

					if (source != null) {
						if (source.hasFiles()) {
							deleted = FileUtils.deleteFiles(Arrays.asList(entry.source.getFiles()));
						} else {
							deleted = DocumentOps.deleteUris(Arrays.asList(entry.source.getUris()));
						}

						// The registry entry is dropped and onDeleted runs only after a successful
						// delete. onDeleted must be non-null whenever any delete succeeds.
						if (deleted) {
							if (entry.trackFile != null) {
								TrackRegistry.forgetTrack(MyUtils.toKey(entry.trackFile.name), entry.trackFile.timestamp);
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
			menu.add(0, 14, 0, R.string.menuMapOptions).setIcon(R.drawable.ic_settings_maps).setTitle(R.string.menuMapOptions);
			menu.add(0, 13, 0, R.string.menuScreenshot).setIcon(R.drawable.ic_screenshot).setTitle(R.string.menuScreenshot);
			menu.add(0, 2, 0, R.string.menuShare).setIcon(R.drawable.ic_share).setTitle(R.string.menuShare).setShowAsAction(6);
			menu.add(0, 11, 0, R.string.menuUpload).setIcon(R.drawable.ic_upload).setTitle(R.string.menuUpload).setShowAsAction(6);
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
		trackMap.dispatchLowMemory();
		finishLowMemory();
	}

	private boolean shareTracksAsGpx(List<TrackEntry> entries) {
		if (entries != null) {
			ArrayList<FileUtils.FileSet> fileSets = new ArrayList<>();

			for (TrackEntry entry : entries) {
				if (entry != null) {
					ArrayList<File> gpxFiles = AppUtils.exportTracks(entry.source, ".gpx", TrackingManager.getExportSettings(this), null);

					for (File file : gpxFiles) {
						if (file != null) {
							fileSets.add(new FileUtils.FileSet(file));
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
	 * Every item is hidden first, so nothing shown in an earlier state stays visible. Then only
	 * the items for the current state are turned back on.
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

			// An open track shows only the track actions. Center-on-map is offered only outside
			// compact mode.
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
				// adapter must already be set here, because it is read without a null check.
				int count = adapter.getCount();

				if (hasSelection) {
					int checkedCount = getRowCount();
					if (checkedCount > 0) {
						// Items 1 and 12 apply to a single track, so they appear only when exactly
						// one row is checked. Delete appears for any nonzero count.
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

				// Expand and collapse are offered only when the list has rows and compact mode is
				// off. Which one appears depends on the row layout.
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
		trackMap.dispatchPause();
		finishPause();
	}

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
	 * Upload, resume and edit act on exactly one track, and share also works for several. With
	 * nothing checked, all four get false.
	 */
	private void updateSelectionButtons() {
		if (hasSelection) {
			setSelectionBarVisible(true);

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
			setSelectionBarVisible(false);
		}
	}

	private void handleResume() {
		trackMap.dispatchResume();
		finishResume();
	}

	/**
	 * Returns false only for a null list or an unexpected exception. A file that FileProvider
	 * cannot map is logged and skipped, and the rest are still shared.
	 */
	private boolean shareFiles(List<FileUtils.FileSet> fileSets, String mimeType, boolean viewOnly) {
		if (fileSets != null) {
			try {
				ArrayList<Uri> uris = new ArrayList<>();

				for (FileUtils.FileSet fileSet : fileSets) {
					if (fileSet != null) {
						if (fileSet.hasFiles()) {
							try {
								Uri uri = FileProvider.getUriForFile(context, "com.dorvero.urbanbiker.fileprovider", fileSet.getFile());
								if (uri != null) {
									uris.add(uri);
								}
							} catch (Exception ex) {
								DebugLog.logThrowable(ex);
							}
							// A set that has files never falls through to its URI, even when
							// mapping the file failed.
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

					// Viewing uses only the first URI, so extra exported files are ignored.
					if (viewOnly) {
						chooserTitle = getText(R.string.tracksHistoryListViewTrackDialogTitle);
						Uri uri = CollectionUtils.firstOfList(uris);
						intent.setAction("android.intent.action.VIEW");
						intent.setDataAndType(uri, mimeType);
					} else {
						chooserTitle = getText(R.string.tracksHistoryListShareTrackDialogTitle);
						// One URI is sent with SEND and EXTRA_STREAM. Two or more need
						// SEND_MULTIPLE with an ArrayList extra and a type instead of data.
						if (uris.size() <= 1) {
							Uri uri = CollectionUtils.firstOfList(uris);
							intent.setAction("android.intent.action.SEND");
							intent.setDataAndType(uri, mimeType);
							intent.putExtra("android.intent.extra.STREAM", uri);
						} else {
							intent.setAction("android.intent.action.SEND_MULTIPLE");
							intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
							intent.setType(mimeType);
						}
					}

					// The receiving app needs read permission on the content URIs to open them.
					// setFlags replaces any flags set earlier on this intent.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					MyUtils.grantUriPermissions(context, intent, uris);
					// The open dialog is dismissed before the chooser appears. A failure to start
					// the chooser is logged and still returns true.
					DialogUtils.dismissSafely(dialog);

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
		if (AppPrefs.isTracksTopLink() && !hasStorageAccess()) {
			setViewVisibility(R.id.topLinkLayout, View.VISIBLE);
		} else {
			setViewVisibility(R.id.topLinkLayout, View.GONE);
		}
	}

	private void handleSaveInstanceState(Bundle outState) {
		trackMap.dispatchSaveInstanceState(outState);
		finishSaveInstanceState(outState);
	}

	/**
	 * Returns only the unit part and never the text.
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

	static public void showCustomFolderDialog(final Activity activity) {
		new ConfirmDialog(activity).addPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chooseTracksFolder(activity, AppPrefs.getTracksFolderUri());
			}
		}).addCancelButton().setMessageText(AppUtils.getCachedString(R.string.dialogCustomTracksFolderInfoMessage)).setTitleText(AppUtils.getCachedString(R.string.menuCustomTracksFolder)).display();
	}

	private void handleStart() {
		trackMap.dispatchStart();
		finishStart();
	}

	private void refreshUi() {
		updateSelectionButtons();
		invalidateOptionsMenu();
		setActionBarTitle(null);
	}

	static View getEmptyView(ActivityTracks tracks) {
		return tracks.emptyView;
	}

	/**
	 * With a custom folder already set, the user can pick another or revoke access. Without one,
	 * the picker opens at the given URI, or at the storage root when that is null.
	 */
	static public void chooseTracksFolder(final Activity activity, final Uri uri) {
		if (hasCustomFolder()) {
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
							// Revoking clears the stored folder. The sheet is reset only when the
							// caller is this activity.
							AppPrefs.setTracksFolderUri(null);

							if (activity instanceof ActivityTracks) {
								relayResetSheet((ActivityTracks) activity);
							}
						}
					}).addCancelButton().setTitleText(AppUtils.getCachedString(R.string.menuCustomTracksFolder)).setMessageText(AppUtils.getCachedString(R.string.dialogRevokeAccessPromptMessage)).display();
				}
			});

			cd.removeItem(0);

			cd.display();
		} else {
			openFolderPicker(activity, (uri == null) ? MyUtils.toUri(FileUtils.getStorageRoot()) : uri);
		}
	}

	private void handleStop() {
		trackMap.dispatchStop();
		finishStop();
	}

	/**
	 * Spannable text is returned unchanged to keep its styling. Only unformatted text gets the
	 * unit appended. A null object or null text gives "".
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
	 * The flag is cleared before refreshUi, so the rebuilt menu drops the track actions.
	 */
	private void closeTrack() {
		hasCurrentTrack = false;

		View view = trackMap.getMapContainer();
		// The hide animation starts while the map is still shown, before clearTrack and the
		// visibility update.
		if ((hideAnimation.get() != null) && (view != null) && trackMap.isMapShown()) {
			view.startAnimation(hideAnimation.get());
		}

		trackMap.clearTrack();
		trackMap.updateMapVisibility();

		if (listView != null) {
			listView.invalidateViews();
		}

		refreshUi();
	}

	/**
	 * Same rules as getDisplayTextOrDefault, except that the unit is joined with styling.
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
	 * bypassPromo skips the info prompt. The prompt is also skipped whenever storage access
	 * already exists.
	 */
	static public void showDataStorage(final Activity activity, boolean bypassPromo) {
		if (!bypassPromo && !hasStorageAccess()) {
			new ConfirmDialog(activity).addPositiveButton(R.string.buttonProceed, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showStorageDialog(activity, AppPrefs.getStorageUri());
				}
			}).addCancelButton().setMessageText(AppUtils.getCachedString(R.string.dialogDataStorageInfoMessage)).setTitleText(AppUtils.getCachedString(R.string.menuDataStorage)).setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_folder_shared)).display();
		} else {
			showStorageDialog(activity, AppPrefs.getStorageUri());
		}
	}

	/**
	 * Select mode is left first, so an opened track never coexists with a selection.
	 */
	private void openTrack(TrackEntry trackEntry) {
		exitSelectMode();

		if (!trackMap.isMapShown()) {
			trackMap.updateMapVisibility();

			View view = trackMap.getMapContainer();
			// The show animation runs only if the map is still not shown after the visibility
			// update.
			if ((showAnimation.get() != null) && (view != null) && !trackMap.isMapShown()) {
				view.startAnimation(showAnimation.get());
			}

			if (listView != null) {
				listView.invalidateViews();
			}
		}
	}

	static public CharSequence getPlainText(ActivitySummary.FormattedText formattedText) {
		if (formattedText != null) {
			return MyUtils.emptyIfNull(formattedText.text);
		}

		return "";
	}

	static int getChartIndex(ActivityTracks tracks) {
		return tracks.chartIndex;
	}
}
