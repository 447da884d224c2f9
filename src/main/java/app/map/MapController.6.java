package app.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.Fences;
import com.dorvero.urbanbiker.storage.Routes;
import collect.PendingValue;
import app.collect.ThreadUtils;
import layers.MapLayerState;
import layers.MapSettings;
import app.log.DebugLog;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.map2.TileLayer;
import overlays.MapMarker;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

/**
 * Drives the map, its overlay view and the on-map controls. Map access is guarded by lock.
 * Settings changes are tracked as flags committed only while attached, and redraws are posted to
 * the UI thread.
 */
public class MapController {

    private volatile MapView mapView = null;
    private volatile View overlayView = null;
    private volatile boolean ready = false;

    private final ScaleBar cameraController = new ScaleBar();
    private final Attribution attribution = new Attribution();
    private final DetailsPanel trackDetails = new DetailsPanel();
    private final MeterPanel statsPanel = new MeterPanel();
    private final QuickZoom quickZoom = new QuickZoom();
    private final MapSearchButton mapSearchButton = new MapSearchButton();
    private final TargetMarker recordingButton = new TargetMarker();

    private volatile MapLayerState googleMap = null;
    private final Object lock = new Object();

    private final ArrayList<MapOverlayItem> gpxRoutesOffline = new ArrayList<>();
    private final ArrayList<MapOverlayItem> cachedTiles = new ArrayList<>();
    private final ArrayList<MapOverlayItem> altRoutes = new ArrayList<>();
    private final ArrayList<MapOverlayItem> failedTiles = new ArrayList<>();
    private final ArrayList<MapMarker> markers = new ArrayList<>();

    private volatile MapOverlayLayer gpxRoutes = null;
    private volatile MapOverlayLayer mainMarker = null;
    private volatile MapOverlayLayer archivedMarker = null;
    private final Object guardLock = new Object();
    private volatile MapCache mapCache = null;
    private final List<MapTileItem> tileOverlays = new ArrayList<>();
    private volatile long lastResetTime = 0L;
    private final MyLocationLayer myLocHelper = new MyLocationLayer(this);
    private final List<MapLayerState.MapLayerItem> updateListeners = new ArrayList<>();
    /**
     * A single delegate is registered with the map; it forwards idle events to onCameraIdle2.
     */
    private final MapLayerState.MapLayerItem idleListenerDelegate = new MapLayerState.MapLayerItem() {
        @Override
        public void onIdle() {
            onCameraIdle2();
        }
    };

    private volatile boolean reloadPending2 = false;
    private volatile boolean pendingStart = false;
    private volatile boolean resetPillHelper = false;
    private volatile long lastTimestamp = 0L;
    private volatile long lastSaveTime = 0L;
    private volatile boolean attributionShown = false;
    private volatile boolean screenshotCached = false;
    private volatile int trackColorInsideFence = 0;
    private volatile int trackColorNotSaving = 0;
    private final List<PatternItem> patterns = new ArrayList<>();
    private volatile boolean pendingStop = false;
    private volatile int fenceStrokeColor = 0;
    private volatile int fenceStrokeWidth = 1;
    private volatile int fenceFillColor = 0;
    private volatile int myLocFillColor = 0;
    private volatile int myLocStrokeColor = 0;
    private volatile int myLocStrokeWidth = 1;
    private volatile float trackWidth = 6.0F;
    private volatile float trackBgWidth = 10.0F;
    private volatile int pendingCameraOp = 0;
    private volatile boolean trackPaused = false;
    private final PendingValue pendingBounds = new PendingValue();
    private final InfoPanel infoPanel = new InfoPanel();
    private final MapOverlays mapOverlays = new MapOverlays();
    private final TileCacheHelper cacheHelper = new TileCacheHelper();
    private volatile boolean fenceSkipped = false;
    private volatile boolean showArrows = false;
    private volatile LatLngBounds.Builder bounds = null;
    private volatile LocationPair cameraCheck = null;
    private volatile LocationPair cameraCheckAlt = null;
    private volatile Collection<Routes.Route> routeEntries = null;
    private final FeatureFlags featureFlags = new FeatureFlags();
    private final Activity activity;
    private final Runnable showGoogleMap2;
    private final Runnable mapHiddenTask;
    private final ThreadUtils.Worker worker;

    public void detachListener() {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setLocationLayer(myLocHelper);

                    myLocHelper.setMap(googleMap);
                    enableMapMovement();
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    public void updateTrackLayout() {
        // Pushes the map content below the details panel; the other sides get no padding.
        final int topPadding = trackDetails.getPanelHeight();

        layoutTrackViews(0, topPadding, 0, 0);
    }

    public void pauseTrack() {
        infoPanel.stop();
    }

    public void resetCameraPosition() {
        cacheHelper.setTilesEnabled(AppPrefs.isMapHeatmap());

        // Applied when visible and either attached or being disabled, so switching the heatmap off
        // takes effect even while detached.
        if (cacheHelper.isVisible() && (isAttached() || !cacheHelper.isEnabled())) {
            cacheHelper.apply();
            updateHeatmap();
        }
    }

    public void resumeTrack() {
        infoPanel.start();
    }

    public boolean toggleMyLocation(boolean show2) {
        featureFlags.dimMode.set(AppPrefs.isMapDimmed());

        // The flag is committed only when it changed and the view is attached, and true is
        // returned only then. With show2 false the caller can batch several checks into one
        // update.
        if (featureFlags.dimMode.isChanged() && isAttached()) {
            featureFlags.dimMode.commit();

            if (show2) {
                updateLocationButtonPlaceholder();
            }

            return true;
        }

        return false;
    }

    public View getRootView() {
        return overlayView;
    }

    public boolean isRecording() {
        return cacheHelper.updateTiles();
    }

    /**
     * Loads a map file asynchronously. When no map is attached nothing happens, and neither
     * callback runs. Callers in this class pass null for one of the two callbacks.
     */
    public void switchTrackFile(final String filePath, final Runnable onSuccess, final Runnable onFailure) {
        synchronized (lock) {
            if (googleMap != null) {
                final MapCache.MapParams params = new MapCache.MapParams();
                params.path = filePath;
                params.transparent = AppPrefs.isMapDimmed();
                params.offline = AppPrefs.isMapOffline();
                // 0 means no zoom limit; otherwise the preferred limit is passed through.
                params.flags = (AppPrefs.isMapZoomLimited() ? AppPrefs.getMapZoomLimit() : 0);
                params.style = MapCache.MapStyle.fromId(AppPrefs.getMapStyle());
                params.listener = offlineCallback;
                // Only the biker or default style is marked as cached.
                params.cached = MapCache.MapStyle.isBikerOrDefault(params.style);
                params.routing = isGpsReady();

                AsyncTasks.createCallbackTask(new AsyncTasks.TaskCallbacks() {
                    boolean success = false;
                    private MapCache cache = null;

                    @Override
                    public void onStart() {
                        //Nothing to do
                    }

                    @Override
                    public void onFinish() {
                        // A null cache leaves success false, so onFailure runs.
                        if (cache != null) {
                            //Add to map
                            if (mapCache == null) {
                                mapCache = cache;
                                // The callback runs before the dirty flag is tested. So it is
                                // invoked whenever a new cache is adopted, even if the result then
                                // counts as a failure.
                                success = offlineCallback.execute();
                                success = params.dirty && success;
                                refreshCameraIfReady();
                            } else {
                                // The existing cache is kept and the newly built one is not
                                // adopted. The outcome then depends only on params.dirty.
                                success = params.dirty;
                            }
                        }

                        if (success) {
                            ThreadUtils.runSafe(onSuccess);
                            return;
                        }

                        ThreadUtils.runSafe(onFailure);
                    }

                    @Override
                    public void runInBackground() {
                        // This runs as the background step of the task. The lock taken in
                        // switchTrackFile is not held here.
                        cache = MapCache.initialize(activity, params);
                    }
                });
            }
        }
    }

    public void setOnTrackStop(LocationPair location) {
        cameraCheckAlt = location;
    }

    public boolean toggleFenceLayer(boolean show2) {
        featureFlags.mapStyle.set(AppPrefs.getMapStyle());

        // Same commit rule, for the map style.
        if (featureFlags.mapStyle.isChanged() && isAttached()) {
            featureFlags.mapStyle.commit();

            if (show2) {
                updateLocationButtonPlaceholder();
            }

            return true;
        }

        return false;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapController setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
        return this;
    }

    public boolean toggleTrackLayer(boolean show2) {
        featureFlags.offlineMode.set(AppPrefs.isMapOffline());

        // Same commit rule, for offline mode.
        if (featureFlags.offlineMode.isChanged() && isAttached()) {
            featureFlags.offlineMode.commit();

            if (show2) {
                updateLocationButtonPlaceholder();
            }

            return true;
        }

        return false;
    }

    public Bitmap getMarkerBitmap(int resId) {
        // Always 0.25; callers cannot pass their own scale.
        final float DEFAULT_SCALE = 0.25f;
        float scale = DEFAULT_SCALE;

        return renderBitmap(resId, scale);
    }

    public void refreshCameraBounds() {
        infoPanel.reset();
    }

    /**
     * Mode 2 loads a map file from storage and shows the offline-maps dialog if that fails. Any
     * other mode sets the online layer when route storage exists, and otherwise falls back to the
     * layer template. Gesture state is updated in every case.
     */
    public void handleTrackMode(int savedTrackMode) {
        synchronized (lock) {
            if (savedTrackMode != 2) {
                if (MapCache.hasRouteStorage()) {
                    setMapFileMode(Prefs.getMapLayer());

                    if (mapCache != null) {
                        clearOfflineOverlay();
                    }

                    refreshOverlays();
                    attribution.reset();
                    updateMapControls();
                } else if (googleMap != null) {
                    startTrackFromTemplate(AppPrefs.getMapLayerId());
                }

            } else {
                if (googleMap != null) {
                    //Load cache
                    switchTrackFile(TrackingManager.getStoragePath(), null, new Runnable() {
                        @Override
                        public void run() {
                            showOfflineMapsDialog();
                        }
                    });
                }

                attribution.reset();
            }

            updateGestureState(savedTrackMode);
        }
    }

    public MapController setFenceSkipped(boolean fenceSkipped) {
        this.fenceSkipped = fenceSkipped;
        return this;
    }

    public boolean toggleTrackLegend(boolean show2) {
        // Any non-zero preference value enables fence drawing.
        final boolean gpxLog = (Prefs.getMapFencesDraw() != 0);

        featureFlags.fencesDraw.set(gpxLog);

        if (featureFlags.fencesDraw.isChanged() && isAttached()) {
            featureFlags.fencesDraw.commit();

            if (show2) {
                scheduleRecordingStart();
            }

            return true;
        }

        return false;
    }

    public Bitmap renderBitmap(int drawableId, float scale) {
        return TrackingManager.loadScaledBitmap(activity, drawableId, scale, null);
    }

    /**
     * Builds the cache synchronously while holding the lock. Returns false when no map is
     * attached, the layer id is unknown or no cache is built. Keeping an existing cache counts as
     * success.
     */
    public boolean startTrackFromTemplate(final int layerId) {
        MapLayerState googleMap;
        boolean success = false;

        synchronized (lock) {
            // The field is read once into a local, so the check and later calls use the same
            // instance.
            if ((googleMap = this.googleMap) != null) {
                final MapLayers.MapLayer layer = MapLayers.getLayerById(layerId);

                if (layer != null) {
                    final MapCache.MapParams params = new MapCache.MapParams();
                    params.transparent = AppPrefs.isMapDimmed();
                    params.listener = offlineCallback;
                    params.layerId = layerId;
                    params.styleId = Prefs.getMapLayer();
                    // Only a TileLayer that reports ready is marked as cached.
                    params.cached = (layer instanceof TileLayer) && ((TileLayer) layer).isReady();
                    params.routing = isGpsReady();

                    final MapCache cache = MapCache.initialize(activity, params);

                    if (cache != null) {
                        if (mapCache == null) {
                            mapCache = cache;
                            success = offlineCallback.execute();
                            refreshCameraIfReady();
                        } else {
                            success = true;
                        }

                        // Runs whether the new cache was adopted or an existing one kept.
                        updateLocationView(layer);
                    }
                }
            }
        }

        return success;
    }

    protected void setLastTimestamp(long timestamp) {
        lastTimestamp = timestamp;
    }

    public void refreshTrackStyle() {
        featureFlags.recordingTrack.set(TrackingManager.isRecording2());

        if (featureFlags.recordingTrack.isChanged() && isAttached()) {
            featureFlags.recordingTrack.commit();
            scheduleTrackStart();
        }
    }

    public int getMyLocStrokeColor() {
        return myLocStrokeColor;
    }

    public void updateFenceFill(boolean force) {
        if (featureFlags.fencesDraw.get()) {
            synchronized (lock) {
                if (googleMap != null) {
                    // This is equivalent to !force || !pendingStop. Unforced redraws always run. A
                    // forced redraw runs once and is then skipped until pendingStop is cleared.
                    if (!force || (force && !pendingStop)) {
                        if (force) {
                            pendingStop = true;
                        }

                        final ArrayList<Fences.Fence> items = TrackingManager.getTripList();

                        // Inactive fences are drawn in dark gray, keeping their alpha
                        int fill = featureFlags.fenceActive.get() ? fenceFillColor : MyUtils.withAlpha(Color.DKGRAY, Color.alpha(fenceFillColor));
                        int stroke = featureFlags.fenceActive.get() ? fenceStrokeColor : MyUtils.withAlpha(Color.DKGRAY, Color.alpha(fenceStrokeColor));

                        addPolygons(markers, items, stroke, fenceStrokeWidth, fill);
                    }
                }
            }
        }
    }

    public void applyTrackMode(int trackMode) {
        // Only 0 (off) and 1 (on) change the map; any other mode is ignored. Nothing is applied
        // while the map is frozen.
        if (!isMapFrozen()) {
            synchronized (lock) {
                try {
                    if (trackMode == 0) {
                        if (googleMap != null) {
                            googleMap.setFeatureEnabled(false);
                        }
                    } else if (trackMode == 1) {
                        if (googleMap != null) {
                            googleMap.setFeatureEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    protected void setLastSaveTime(long timestamp) {
        lastSaveTime = timestamp;
    }

    public boolean toggleFenceStroke(boolean show2) {
        // Any non-zero preference value enables GPX drawing.
        featureFlags.gpxDraw.set(Prefs.getMapGpxDraw() != 0);

        // The selected GPX sources are tracked by the hash of their combined values
        final String gpxKey = MyUtils.toNonNullString(Prefs.getMapGpxFiles()) + MyUtils.toNonNullString(Prefs.getMapGpxFolder());
        featureFlags.gpxFiles.set(gpxKey.hashCode());

        // Returns without committing anything when neither value changed.
        if (!featureFlags.gpxDraw.isChanged() && !featureFlags.gpxFiles.isChanged()) {
            return false;
        }

        if (isAttached()) {
            // Both flags are committed together once either one changed.
            featureFlags.gpxDraw.commit();
            featureFlags.gpxFiles.commit();

            if (show2) {
                scheduleTrackStop();
            }

            return true;
        }

        return false;
    }

    public int getMyLocStrokeWidth() {
        return myLocStrokeWidth;
    }

    public void updateTrackVisibility(boolean show) {
        if (TrackingManager.isRecording2()) {
            synchronized (lock) {
                if (googleMap != null) {
                    // With show true the track is drawn at most once, until the recordingTrack
                    // flag is false again. Hiding always proceeds.
                    if (!show || (show && !featureFlags.recordingTrack.get())) {
                        if (show) {
                            featureFlags.recordingTrack.set(true);
                        }

                        //Draw track
                        drawTrackLine(show);
                    }
                }
            }
        }
    }

    /**
     * Order matters here. Controls are disabled first, then the map is shown and camera and
     * pending ops are applied. The overlay is hidden and the location layer reattached before the
     * route starts. Any exception skips the remaining steps and is only logged.
     */
    protected void reloadTrackState() {
        try {
            stopTrackUpdates();

            ThreadUtils.runSafe(showGoogleMap2);

            refreshCameraMode2();
            applyPendingOps2();
            hideOverlayView2();
            detachListener();

            // The route starts only on a ready, unfrozen map.
            if (isMapReady2() && !isMapFrozen()) {
                startRoute();
            }

            synchronized (lock) {
                updateScaleBar();
                updateMyLocationView();
                updateAttribution();
                updateTrackDetails();
                updateStatsPanel();
            }

            refreshCameraIfReady();
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    public void setTrackBounds(LatLngBounds.Builder boundsBuilder) {
        bounds = boundsBuilder;
    }

    public void refreshTrackUnits() {
        featureFlags.gestureMode.set(Prefs.getMapRouteUris());

        if (featureFlags.gestureMode.isChanged()) {
            // The stored value is narrowed to int. applyTrackMode acts only on 0 and 1.
            final int savedTrackMode = (int) featureFlags.gestureMode.get();

            // Mode 0 is applied even while detached, so disabling takes effect at once. Other
            // values wait until the view is attached.
            if (isAttached() || (savedTrackMode == 0)) {
                featureFlags.gestureMode.commit();
                applyTrackMode(savedTrackMode);
            }
        }
    }

    /**
     * Returns true only when the snapshot was requested. No map, or an exception, gives false.
     */
    public boolean addTrackListener(final MapLayerState.ScreenshotCallback screenshotCb) {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.snapshot(screenshotCb);
                    return true;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }

        return false;
    }

    public void updateTrackPanel(boolean setToTarget) {
        if (featureFlags.gpxDraw.get()) {
            synchronized (lock) {
                if (googleMap != null) {
                    // Same one-shot rule, keyed on screenshotCached.
                    if (!setToTarget || (setToTarget && !screenshotCached)) {
                        if (setToTarget) {
                            screenshotCached = true;
                        }

                        updateTrackCamera(setToTarget);
                    }
                }
            }
        }
    }

    public void attachTrackDetails(View detailsView) {
        trackDetails.setView(detailsView);
    }

    public void refreshInfoPanel() {
        infoPanel.setShown(AppPrefs.isInfoPanelShown());

        // Hiding the panel is applied even while detached; showing waits for attachment.
        if (infoPanel.isChanged() && (isAttached() || !infoPanel.isShown())) {
            infoPanel.applyChange();
            updateInfoPanel();
        }
    }

    public void cycleTrackTheme() {
        final int savedTrackMode = AppPrefs.getMapSource();

        if (savedTrackMode != 2) {
            if (MapCache.hasStorage()) {
                //Internet mode
                int currentMapLayer = Prefs.getMapLayer();
                int nextMapLayer = 1;

                // Layer cycle: 1 -> 4 -> 2 -> 1, and 3 -> 1
                switch (currentMapLayer) {
                    case 1: {
                        nextMapLayer = 4;
                        break;
                    }

                    case 2:
                    case 3: {
                        nextMapLayer = 1;
                        break;
                    }

                    case 4: {
                        nextMapLayer = 2;
                        break;
                    }

                    // Any layer outside 1..4 maps to itself, so the check below skips the write.
                    default: {
                        nextMapLayer = currentMapLayer;
                        break;
                    }
                }

                if (nextMapLayer != currentMapLayer) {
                    Prefs.setMapLayer(nextMapLayer);
                    setMapFileMode(nextMapLayer);
                }
            }
        } else {
            //File switch mode
            int switchMode = AppPrefs.getMapSwitchMode();

            if (switchMode == MapCache.SwitchMode.SwitchFile.getValue()) {
                // A null path means there is no next file, so nothing is switched.
                final String switchFile = TrackingManager.nextPath();

                //Switch to new file
                if (switchFile != null) {
                    // The preference and subtitle are updated only after the file loads. A failed
                    // load changes neither, since no failure callback is given.
                    switchTrackFile(switchFile, new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.setMapFile(switchFile);

                            //ActionBar subtitle
                            final String fileName = FileUtils.fileName(switchFile);

                            saveLastRoute(fileName);
                        }
                    }, null);
                }
            } else if (switchMode == MapCache.SwitchMode.SwitchTheme.getValue()) {
                final int styleId = AppPrefs.getMapStyle();

                final MapCache.MapStyle[] allStyles = MapCache.MapStyle.values();
                // Wraps past the last style back to the first. With 3 styles, ordinal 2 gives (2 +
                // 1) % 3 = 0. With a single style the id is unchanged and nothing is saved.
                int nextId = (MapCache.MapStyle.fromId(styleId).ordinal() + 1) % allStyles.length;

                //Switch to the next style
                final int nextStyleId = allStyles[nextId].getId2();

                if (nextStyleId != styleId) {
                    AppPrefs.setMapStyle(nextStyleId);

                    // Passing true re-reads the style just saved and applies it at once when
                    // attached.
                    toggleFenceLayer(true);

                    saveLastRoute(MapCache.MapStyle.fromId(nextStyleId).toString());
                }
            }
        }
    }

    public void setRootView(View rootView) {
        // Readiness is computed before the view is stored. A null root view clears overlayView and
        // skips binding.
        ready = TrackingManager.isMapReady(activity);
        overlayView = rootView;

        if (rootView != null) {
            attachScaleBar(rootView.findViewById(R.id.mapScaleBarLayout));
            setMapLayout(rootView.findViewById(R.id.mapLayout));
            attachTrackDetails(rootView.findViewById(R.id.trackDetailsLayout));
            setTrackLegendView(rootView.findViewById(R.id.mapTrackLegend));
            attachLegend(rootView);
            setupButtons(rootView);
            setupPanels(rootView);
            setupMenus(rootView);
            bindViews(rootView);
        }
    }

    public void applyAllSettings2() {
        // Non-zero values enable route drawing and route style. These flags are only set here, not
        // committed.
        featureFlags.routesDraw.set(Prefs.getMapRoutesDraw() != 0);
        featureFlags.routeStyle.set(AppPrefs.getMapRouteStyle() != 0);

        // The non-short-circuit | is required so both checks run and commit their flags. With ||,
        // a true result from the first would skip the second and leave its change uncommitted.
        // Both pass false, so the shared redraw below is scheduled at most once.
        if (toggleTrackLegend(false) | checkFenceStyle(false)) {
            scheduleRecordingStart();
        }

        // Same rule: both GPX checks must run, then one redraw covers either change.
        if (toggleFenceStroke(false) | toggleFenceOverlay(false)) {
            scheduleTrackStop();
        }

        refreshTrackStyle();

        refreshTrackUnits();

        refreshNightMode();

        quickZoom.refresh();

        mapSearchButton.refresh();

        mapOverlays.refresh();

        // Same rule: both checks run before a single placeholder update.
        if (toggleTrackLayer(false) | toggleFenceLayer(false)) {
            updateLocationButtonPlaceholder();
        }

        refreshTrackPreferences();

        refreshOverlays();

        synchronized (lock) {
            if (mapCache != null) {
                mapCache.refresh();
            }

            infoPanel.refresh();
            cacheHelper.refresh();
        }

        refreshCamera();
    }

    public void setTrackPaused(boolean isPaused) {
        this.trackPaused = isPaused;
    }

    public boolean toggleFenceOverlay(boolean show2) {
        featureFlags.guideColor.set(Prefs.getMapGuideColor());

        if (featureFlags.guideColor.isChanged() && isAttached()) {
            featureFlags.guideColor.commit();

            if (show2) {
                scheduleTrackStop();
            }

            return true;
        }

        return false;
    }

    public void clearTrackCache() {
        cacheHelper.clear();
    }

    public void hideTrackMap() {
        ViewUtils.setVisibility(mapView, View.GONE);

        hideTrackLayers();
        hideOverlays();
        updateMyLocationView();
        updateTrackDetails();
        hideButtons();

        infoPanel.hide();
    }

    /**
     * The listener is stored even when no map is attached, and duplicates are kept. A null
     * listener just reinstalls the delegate. Returns true only if the delegate was set on a map;
     * exceptions give false.
     */
    public boolean addTickListener(MapLayerState.MapLayerItem idleListener) {
        boolean success = false;

        if (idleListener != null) {
            synchronized (updateListeners) {
                updateListeners.add(idleListener);
            }
        }

        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setOnIdleListener(idleListenerDelegate);
                    success = true;
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return success;
    }

    public void refreshNightMode() {
        featureFlags.sourceOption.set(AppPrefs.isMapSourceOption());

        if (featureFlags.sourceOption.isChanged() && isAttached()) {
            featureFlags.sourceOption.commit();
            updateGestureState(AppPrefs.getMapSource());
        }
    }

    public void clearOverlays2() {
        cacheHelper.reload();
    }

    /**
     * The track is marked paused before the reload and settings pass. resetMapView and
     * refreshControls run even when no map exists.
     */
    public void showTrackMap() {
        synchronized (lock) {
            if (getMap() != null) {
                setTrackPaused(true);

                reloadTrackState();
                applyAllSettings2();
            }
        }

        resetMapView();
        refreshControls();
    }

    public void updateMapPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        synchronized (lock) {
            try {
                mapSearchButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    public void applyPendingOps() {
        synchronized (lock) {
            if (pendingBounds.isPending()) {
                setTrackBounds2(pendingBounds.isOn());
            }
        }
    }

    public void hideTrackLayers() {
        synchronized (lock) {
            // Clears the paused flag that showTrackMap sets.
            setTrackPaused(false);

            ViewUtils.setVisibility(overlayView, View.GONE);
            ViewUtils.setVisibility(mapView, View.GONE);
        }
    }

    protected void stopTrackUpdates() {
        synchronized (lock) {
            if (googleMap != null) {
                try {
                    final MapSettings settings = googleMap.getSettings();

                    if (settings != null) {
                        settings.setControlsEnabled(false);
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * Map padding is applied first, then each control. An exception stops the remaining controls.
     * The stats panel takes only the top padding.
     */
    public void layoutTrackViews(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }

                cameraController.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                attribution.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                statsPanel.setTopPadding(paddingTop);

                quickZoom.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                recordingButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                infoPanel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                // Java monitors are reentrant, so the nested lock in updateMapPadding does not
                // block.
                updateMapPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    public void refreshTrackPreferences() {
        featureFlags.trackDraw.set(Prefs.getMapTrackDraw());

        if (featureFlags.trackDraw.isChanged() && isAttached()) {
            featureFlags.trackDraw.commit();
            stopRoute();

            refreshCameraMode(true, false);
        }
    }

    public void updateTrackOverlay(boolean setToTarget) {
        if (featureFlags.routesDraw.get()) {
            synchronized (lock) {
                if (googleMap != null) {
                    // Same one-shot rule, keyed on attributionShown. The first forced draw stops
                    // the running route before routes, markers and labels are redrawn.
                    if (!setToTarget || (setToTarget && !attributionShown)) {
                        if (setToTarget) {
                            if (!attributionShown) {
                                stopRoute();
                            }

                            attributionShown = true;
                        }

                        drawRoutes(setToTarget);
                        drawRouteMarkers(setToTarget);
                        drawRouteLabels(setToTarget);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread under the guard lock. Markers are cleared before the forced fence
     * redraw, and any exception is dropped.
     */
    public void scheduleRecordingStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        clearMarkers();

                        //Redraw fill
                        updateFenceFill(true);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    public void attachLegend(View legend) {
        quickZoom.bindView(legend);
    }

    public void refreshMap2() {
        TrackingManager.runIdleTasks();
        notifyUserInteraction();
    }

    public void initMap(MapView mapView, Bundle state) {
        setupMap(mapView, state, true);
    }

    public void scheduleTrackStart() {
        // Clears the track line, then asks for a one-shot redraw through
        // updateTrackVisibility(true).
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        clearTrackLine();
                        updateTrackVisibility(true);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    public void updateSegments(boolean setToTarget) {
        // Hiding is always allowed; showing requires GPX drawing to be enabled.
        if (!setToTarget || featureFlags.gpxDraw.get()) {
            synchronized (lock) {
                for (MapOverlayItem session : cachedTiles) {
                    // Per-item exceptions are ignored, so one failing item does not stop the rest.
                    try {
                        session.setVisible(setToTarget);
                    } catch (Exception e) {
                        // ignored
                    }
                }

                for (MapOverlayItem session : altRoutes) {
                    try {
                        session.setVisible(setToTarget);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }
    }

    public void setupMap(MapView mapView, final Bundle state, final boolean startNow) {
        // Flags are reset before being reloaded from preferences below.
        featureFlags.reset();

        trackWidth = MyUtils.getDimension(activity, R.dimen.mapTrackWidth, trackWidth);
        trackBgWidth = MyUtils.getDimension(activity, R.dimen.mapTrackBgWidth, trackBgWidth);

        featureFlags.trackDraw.set(Prefs.getMapTrackDraw());
        // The default argument is black with alpha 170 of 255.
        trackColorInsideFence = AppUtils.getInteger(activity, R.color.mapTrackColorInsideFence, Color.argb(170, 0, 0, 0));
        trackColorNotSaving = AppUtils.getInteger(activity, R.color.mapTrackColorNotSaving, Color.argb(170, 0, 0, 0));

        featureFlags.guideColor.set(Prefs.getMapGuideColor());
        fenceStrokeColor = AppUtils.getInteger(activity, R.color.mapFenceStrokeColor, Color.argb(170, 0, 0, 0));

        fenceStrokeWidth = MyUtils.getDimensionPixelSize(activity, R.dimen.mapFenceStrokeWidth, fenceStrokeWidth);
        fenceFillColor = AppUtils.getInteger(activity, R.color.mapFenceFillColor, Color.argb(170, 0, 0, 0));

        myLocStrokeWidth = MyUtils.getDimensionPixelSize(activity, R.dimen.mapMyLocStrokeWidth, myLocStrokeWidth);
        myLocFillColor = AppUtils.getInteger(activity, R.color.mapMyLocFillColor, Color.argb(170, 0, 0, 0));
        myLocStrokeColor = AppUtils.getInteger(activity, R.color.mapMyLocStrokeColor, Color.argb(170, 0, 0, 0));

        patterns.clear();
        // The background pattern scales with trackBgWidth: a dash of half the width, a dot, then a
        // gap of five widths. For a width of 10 that is dash 5, dot, gap 50.
        patterns.addAll(Arrays.asList(new PatternItem[]{new Dash(trackBgWidth / 2f), new Dot(), new Gap(trackBgWidth * 5f)}));

        // Camera animation is stopped before the new view is stored, both under the lock.
        synchronized (lock) {
            stopCameraAnimation();
            this.mapView = mapView;
        }

        // Deferred to the view's queue. finishedMapRequest runs whether or not startNow is set.
        ViewUtils.post(mapView, new Runnable() {
            @Override
            public void run() {
                onSaveMapState(state);

                if (startNow) {
                    refreshMap();
                    resumeMapView();
                }

                finishedMapRequest(MapController.this);
            }
        });
    }

    public void scheduleTrackStop() {
        // Clears GPX tracks, then requests a one-shot panel update.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        clearGpxTracks();
                        updateTrackPanel(true);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    public void attachScaleBar(View legend) {
        cameraController.bindViews(legend);
    }

    public void refreshAll() {
        updateMyLocationView();
        clearMarkers();
        updateSegments(false);
        pauseTrack();
        clearTrackCache();
    }

    public void stopTrackLayer() {
        // Sets the flag from preferences without committing it.
        featureFlags.trackDraw.set(Prefs.getMapTrackDraw());
    }

    public void updateTrackCamera(boolean setToTarget) {
        // Only true starts the pending task; false does nothing.
        if (setToTarget) {
            startPendingTask();
        }
    }
}
