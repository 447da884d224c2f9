package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.map2.MapCache;
import common.Values;
import app.device.SensorHub;
import app.log.DebugLog;
import app.map.LocationPair;
import math.MathUtils;
import text.Strings;
import app.tracking.RefreshNowable;
import app.tracking.Refreshable;
import tracking.TrackListener;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.DocumentOps;
import app.util.UiUtils;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.Job;
import lib.sublimis.utils.MyUtils;

/**
 * Track list screen that also drives a bottom sheet, a share overlay and menu actions, and
 * receives refresh and track callbacks.
 */
public class ActivityTracks extends BaseActivity implements Refreshable, RefreshNowable, TrackListener {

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
    private volatile int selectedIndex = 0;

    private volatile AlertDialog dialog = null;

    private final int accentColor = TrackingManager.getAccentColor();

    private volatile String folderName = null;
    private volatile boolean compactLayout = false;
    private volatile TrackEntry currentTrack = null;

    private volatile View contentView = null;
    private volatile NestedScrollView scrollView = null;

    private static final Object dialogLock = new Object();
    private static volatile String valuePlaceholder = null;
    private static volatile String loadingText = null;

    private final ChartController chartController = new ChartController(this);

    // Guards the lazily cached strings
    private static final Object LOCK = new Object();
    private static final AtomicReference<WeakReference<Job>> activeInstanceRef = new AtomicReference<>();

    /**
     * Copying shares the same builder reference. A null source leaves dialog null.
     */
    public static class DialogHolder {
        public ProgressDialogBuilder dialog;

        public DialogHolder(final DialogHolder me) {
            copyFrom(me);
        }

        public final void copyFrom(final DialogHolder me) {
            if (me != null) {
                this.dialog = me.dialog;
            }
        }

    }

    /**
     * Enables or disables the view and fades it to the matching alpha over 250 ms.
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

    private void resetToLocalMode() {
        active = true;
        AppPrefs.setTracksHistoryExpandedMode(2);
        rebuildAdapter();
        rebuildList();
    }

    /**
     * Stores a newly picked storage tree and returns true, including when the same tree is picked
     * again. Permission is taken before the comparison. A tree that overlaps the current one is
     * rejected with an error toast and leaves both prefs unchanged. The old URI is saved as
     * previous before the new one replaces it. Any exception is logged and gives false.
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
                            TrackingManager.showResourceToast(R.string.generalError);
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
     * Returns true only for RESULT_OK with a non-null intent and data URI; the URI is stored as
     * given. Exceptions are logged and give false.
     */
    public static boolean handleViewerFolderPickResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            try {
                Uri treeUri = intent.getData();
                if (treeUri != null) {
                    AppPrefs.setTracksViewerUri(treeUri);
                    return true;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
        return false;
    }

    /**
     * Double-checked lazy load; the volatile field makes the cached value visible across threads.
     * If the lookup yields null, the field stays null, the lookup is retried on the next call, and
     * "" is returned meanwhile.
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

    /**
     * Same lazy pattern as the loading text; it never returns null, falling back to "".
     */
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

    private void enableSelection() {
        hasSelection = true;
        rebuildList();
        setActionBarTitle(null);
    }

    /**
     * Rewrites the labels in place. Only non-empty name and description are resolved, and nothing
     * changes unless both uuid and labels are non-null.
     */
    private void localizeLabels(final UUID uuid, final Values.Labels labels) {
        if (MyUtils.allNotNull(uuid, labels)) {
            if (!Strings.isEmpty(labels.name)) {
                labels.name = SensorHub.resolveName(uuid, labels.name);
            }
            if (!Strings.isEmpty(labels.description)) {
                labels.description = SensorHub.resolveDescription(uuid, labels.description);
            }
        }
    }

    private void bindIconView(final View view, final int viewId, final int drawableRes, final int colorAttr) {
        if (view != null) {
            final int color = TrackingManager.resolveColor(colorAttr);
            ViewUtils.setImage((ImageView) view.findViewById(viewId), TrackingManager.createTintedDrawable(context, drawableRes, color));
        }
    }

    /**
     * An invalid value yields the placeholder with no unit rather than a formatted number.
     */
    public static ActivitySummary.ValueText formatPercent(final double value, final int decimals) {
        final ActivitySummary.ValueText result = new ActivitySummary.ValueText();
        if (MathUtils.isValid(value)) {
            result.value = MyUtils.formatDecimal(Values.toPercent(value), decimals);
            result.unit = AppUtils.getCachedString(R.string.unitPercent);
            return result;
        }
        result.value = getValuePlaceholder();
        result.clearUnit();
        return result;
    }

    public static void setChildText(final View view, final int viewId, final CharSequence text) {
        if (view != null) {
            setViewText((TextView) view.findViewById(viewId), text);
        }
    }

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
                    ActivityTracks.useTrackForResume(ActivityTracks.this);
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
     * An extraId of 0 means the dialog has no extra text.
     */
    private void setInfoClickListener(final View view, final int titleId, final int messageId, final int extraId) {
        ViewUtils.setOnClick(view, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                ActivitySummary.showInfoDialog(context, titleId, messageId,
                    extraId != 0 ? TrackingManager.getText(context, extraId) : null);
            }
        });
    }

    /**
     * Builds one label line per type, separated by newlines, so lines stay aligned with the value
     * rows. For example, {1, 3} gives the max label, a newline, then the min label. Type 6, and
     * any unknown type after the first, still adds a line break, which leaves a blank row.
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
     * The title wins over the file name when non-empty. A null name gives "" and a null trackInfo
     * gives "".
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

    public static boolean hasTracksViewerUri() {
        return AppPrefs.getTracksViewerUri() != null;
    }

    /**
     * The share overlay is shown only in STATE_HIDDEN and is hidden in EXPANDED, COLLAPSED and
     * HALF_EXPANDED. Other states, such as settling, leave it unchanged. Dragging is forwarded
     * only in compact mode.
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
                        onSheetDragging();
                    }
                }
            });
            if (isCompactMode()) {
                behavior.M0(false);
                behavior.T0(true);
            }
        }
    }

    /**
     * Does nothing without an adapter; it always returns null.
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
     * Skipped entirely when debug logging is enabled. Loading is started on the UI thread once the
     * request callback fires.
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

    /**
     * The three state checks return false when there is no sheet view.
     */
    private boolean isSheetExpanded() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    private boolean isSheetHidden() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_HIDDEN);
    }

    private boolean isSheetCollapsed() {
        return (scrollView != null) && (BottomSheetBehavior.from(scrollView).getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Failures to change the sheet state are logged, not thrown.
     */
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
     * Hides the sheet and runs the action once it reports STATE_HIDDEN. The callback is registered
     * before setState so the transition cannot be missed. It removes itself before running the
     * action, so the action runs only once. If the sheet is already hidden, the action runs at
     * once. If anything throws, it is logged and the action may never run.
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
                    // The content is reset to the top while hiding, so the next reveal starts from
                    // the first row.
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

    /**
     * The simple row layout is used only when active and not compact, so a change to either needs
     * a rebuilt adapter to take effect.
     */
    private boolean isSimpleRowLayout() {
        return active && !isCompactMode();
    }

    private int getRowLayoutId() {
        return isSimpleRowLayout() ? R.layout.activity_tracks_row1 : R.layout.activity_tracks_row2;
    }

    /**
     * If construction throws, the error is logged and the previous adapter, or null, is bound
     * again.
     */
    private void rebuildAdapter() {
        try {
            adapter = new TrackAdapter(this, R.id.title, tracks);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        bindAdapter(adapter);
    }

    /**
     * Requires listView to be set beforehand.
     */
    private void bindAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Title precedence: an explicit title, then the folder title when bound or selecting, then the
     * default list title.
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
     * Appends the selected count only when it is positive; for example, folder "Rides" with 3
     * selected tracks gives "Rides (3)". A null folder name becomes "".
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
        return (adapter != null) ? adapter.getSelectedTracks().size() : 0;
    }

    /**
     * Requires a non-null adapter and list view.
     */
    private void refreshRows() {
        adapter.selectAll();
        listView.invalidateViews();
        rebuildList();
    }

    /**
     * A current track takes precedence over the adapter's selection; the adapter must be non-null.
     */
    private void applySelectedTrack() {
        applyTrack(hasCurrentTrack ? currentTrack : adapter.getSelectedTrack());
    }

    /**
     * Export starts from the dialog's show listener, so the wait dialog is on screen before work
     * begins. Dismissing or cancelling it sets isFinished, which the export callback receives.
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

    private void saveScreenshotFile(final DialogInterface dialogInterface, final AtomicBoolean isFinished) {
        final File appDir = TrackingManager.getDataDir(this);
        // Names contain a second-resolution stamp, so two screenshots taken within the same second
        // map to the same file.
        final File sharedFile = new File(appDir, DocumentOps.formatSecondStamp(MyUtils.now()) + "_ub_map_share.png");
        resumeController.refreshAll();
        resumeController.addTrackListener(new ExportBitmapCallback(this, isFinished, sharedFile, dialogInterface));
    }

    private void clearShareCache() {
        TrackingManager.vibrateDefault();
    }

    public static boolean hasStorageAccess() {
        return DocumentOps.isDirectoryUri(AppPrefs.getStorageUri());
    }

    public static boolean isScreenshotSupported() {
        return MapCache.hasRouteStorage() && (AppPrefs.getMapOnlineMode() == 1);
    }

    /**
     * Acts only when the requested visibility differs from the current one. Without an animation,
     * visibility is set directly.
     */
    private void animateShareOverlay(boolean toVisible) {
        if (toVisible) {
            if (!ViewUtils.isVisible(contentView)) {
                if (toolbarShowAnim.get() != null) {
                    contentView.startAnimation(toolbarShowAnim.get());
                } else {
                    ViewUtils.setVisible(contentView, toVisible);
                }
            }
        } else if (ViewUtils.isVisible(contentView)) {
            if (toolbarHideAnim.get() != null) {
                contentView.startAnimation(toolbarHideAnim.get());
            } else {
                ViewUtils.setVisible(contentView, toVisible);
            }
        }
    }

    private void showShareOverlay() {
        ViewUtils.setVisible(progressView, true);
    }

    private void hideShareOverlay() {
        ViewUtils.setVisible(progressView, false);
    }

    public static void startTrackViewer(final Activity activity, final Uri inputUri) {
        SettingsDisplayFragment.openDocumentPicker(activity, null, true, true,
            inputUri, 104);
    }

    // Menu items are identified by their numeric ids
    private void applyMenuIcons(final Menu menu) {
        // Each of these ids must exist in the menu, since findItem's result is used without a null
        // check.
        if (menu != null) {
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

    public static Drawable loadTintedIcon(Context context, int drawableRid, Integer tintColor) {
        return TrackingManager.createIconDrawable2(context, drawableRid, tintColor);
    }

    /**
     * One track source plus its lazily filled map data. The source is fixed at construction from
     * files, URIs or both; polylines and bounds accumulate, and flags mark when loading and bounds
     * are complete.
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

        public TrackEntry(final File[] files, final Uri[] uris) {
            this.source = new FileUtils.FileSet(files, uris);
        }

        public TrackEntry(final File[] files) {
            this.source = new FileUtils.FileSet(files);
        }

        public TrackEntry(final Uri[] uris) {
            this.source = new FileUtils.FileSet(uris);
        }

    }

}
