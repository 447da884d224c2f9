package app.map;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.dorvero.urbanbiker.CardSelectDialog;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class MapController
{
    /**
     * Tag attached to route polylines. The click listener reads it to label the line and to store
     * the text as the last route.
     */
    public static class LabelInfo{
        final CharSequence text;
        final double distance;

        public LabelInfo(CharSequence text, double distance) {
            this.text = text;
            this.distance = distance;
        }
    }

    /**
     * Receives camera positions for the map.
     */
    public interface CameraListener {
        void onCameraChanged(CameraPosition position);
    }

    private final Runnable showTask;
    private final Runnable hideTask;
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

    private volatile i6.c_2 googleMap = null;
    private volatile CameraListener cameraListener = null;
    private final Object lock = new Object();

    private final ArrayList<k6.g_2> gpxRoutes = new ArrayList<>();
    private final ArrayList<k6.g_2> gpxRoutesOffline = new ArrayList<>();
    private final ArrayList<k6.g_2> tracks = new ArrayList<>();
    private final ArrayList<k6.g_2> visibleTiles = new ArrayList<>();
    private final ArrayList<k6.g_2> cachedTiles = new ArrayList<>();
    private final ArrayList<k6.g_2> altRoutes = new ArrayList<>();
    private final ArrayList<k6.g_2> failedTiles = new ArrayList<>();
    private final ArrayList<k6.g_2> markersOffline = new ArrayList<>();
    private final ArrayList<k6.f_2> markers = new ArrayList<>();

    private volatile k6.e_2 activePolyline = null;
    private volatile k6.e_2 secondaryTrack = null;

    private final RideRecorder cameraHandler = new RideRecorder(this);

    private final Object loadLock = new Object();
    private volatile TrackLoadTask cameraRefresher = null;

    private final Object guardLock = new Object();

    private volatile MapCache mapSession = null;

    private final List<i6.c_2.i_2> cameraListeners = new ArrayList<>();

    private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2() {
        @Override
        public void a() {
            onCameraIdle2();
        }
    };

    private volatile boolean dirty = false;
    private volatile boolean autoFollow = false;
    private volatile boolean busy = false;
    private volatile boolean elevationVisible = false;
    private volatile boolean active = false;

    private volatile long lastTimestamp = 0;
    private volatile long elapsedTimestamp = 0;

    private volatile int fenceStrokeColor = 0;
    private volatile int fenceStrokeWidth = 1;
    private volatile int mapFileMode = 1;
    private volatile float strokeWidth = 6.0f;

    private volatile int densityLevel = 0;
    private volatile int counter = 0;

    private final TileLoader cameraTask = new TileLoader();
    private final LocationCamera cameraAnimator = new LocationCamera();

    private volatile LocationPair cameraCheck = null;
    private volatile View attribution = null;

    private final DashboardState featureFlags = new DashboardState();

    public void addStartMarker(LatLng startPosition, LatLng endPosition, boolean force) {
        // Start and end positions are kept only from the first non-null value for each; later
        // calls cannot overwrite a position already set.
        if (cameraCheck != null) {
            if (startPosition != null && cameraCheck.primary == null)
                cameraCheck.primary = startPosition;
            if (endPosition != null && cameraCheck.secondary == null)
                cameraCheck.secondary = endPosition;
            LatLng lng = cameraCheck.getLocation();
            if (lng != null) {
                synchronized (lock) {
                    try {
                        // A marker is added only when forced or when the chosen location differs
                        // from the current active marker, so repeated calls with the same position
                        // add no duplicates.
                        if ((force || isDifferentLocation(activePolyline, lng)) && googleMap != null) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(lng);
                            markerOptions.A(k6.c_2.b(getMarkerBitmap(R.drawable.map_marker_start)));
                            markerOptions.o(0.133f, 1.0f);
                            markerOptions.n(0.75f);
                            markerOptions.H(AppUtils.getCachedString(R.string.mapMarkerStart));
                            k6.e_2 marker = googleMap.b(markerOptions);
                            if (marker != null) {
                                String title = markerOptions.y();
                                // The marker carries a DirectionsRequest tag with its title and
                                // its distance from the best known location, and the marker click
                                // listener below acts only on markers tagged this way.
                                double distance = AppUtils.distanceBetween(TrackingManager.getBestLocation(), LocationEx.fromLatLng(lng));
                                NavigationHandler.DirectionsRequest address = new NavigationHandler.DirectionsRequest().setDestination(lng)
                                        .setDestinationName(title).setDistance(distance);
                                marker.l(address);
                            }
                            // This runs even when the map returned a null marker, so the current
                            // track is then set to null.
                            setCurrentTrack(marker);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public void chooseOfflineTheme(final Runnable lastOnSuccessRunnable, final AutoDismisser dismisser) {
        final List<CardSelectDialog.SelectableItem> menuItems = MapCache.getMenuItems();
        JSONArray jsonArray = JsonHelper.parseJsonArray(AppPrefs.getStringPref(R.string.prefMapOfflineThemesOrderKey, null));
        CardSelectDialog.markUsedItems(jsonArray, Collections.singletonList(menuItems));
        CardSelectDialog selectItemDialog = new CardSelectDialog();
        selectItemDialog.setItems(menuItems);
        MapCache.MapStyle mapStyle = MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme());
        CardSelectDialog.SelectableItem selectedItem = MapCache.toMenuItem(mapStyle);
        selectItemDialog.setSelectedItem(selectedItem);
        selectItemDialog.setTitle(AppUtils.getCachedString(R.string.dialogOfflineMapThemeChooseTitle));
        selectItemDialog.setItemSelectedListener(new CardSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CardSelectDialog.SelectableItem selectableItem) {
                MapCache.MapStyle m = MapCache.MapStyle.fromId(selectableItem.getId());
                // An id that does not resolve to a style is ignored, but the success runnable and
                // the refresh below still run.
                if (m != null) {
                    MapCache.MapStyle c = MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme());
                    // The new theme and the item order are saved only when the current theme
                    // resolves and differs from the selection. Choosing the same theme keeps the
                    // stored order and leaves the dismisser unused.
                    if ((c != null) && !c.equals(m)) {
                        AppPrefs.setMapOfflineRenderTheme(m.getId2());
                        JSONArray jsonArray = CardSelectDialog.buildOrderJson(Collections.singletonList(menuItems));
                        AppPrefs.setStringPref(R.string.prefMapOfflineThemesOrderKey, JsonHelper.arrayToString(jsonArray));
                        toggleFenceLayer(true);
                        if (dismisser != null) {
                            dismisser.run();
                        }
                    }
                }
                if (lastOnSuccessRunnable != null) {
                    lastOnSuccessRunnable.run();
                }
                refreshMap2();
            }
        });
        ViewUtils.showFragment(selectItemDialog, activity);
    }

    public void resetToUserLocation() {
        applyLocationCamera(null, -1f, 0f, 1);
    }

    /**
     * Lifecycle calls reach the view only after it is set, under the map lock, and any exception
     * they throw is swallowed.
     */
    public void pauseMapView() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.d();
                }
            } catch (Exception e) {}
        }
    }

    public void resetOverlayLayers() {
        cameraHandler.clear();
    }

    public void stopMapView() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.e();
                }
            } catch (Exception e) {}
        }
    }

    public void resetTimer() {
        // After this, getLastUpdate returns 0 until a new timestamp is stored.
        lastTimestamp = 0L;
        cameraAnimator.resetLocation();
    }

    public void resumeMapView() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.f();
                }
            } catch (Exception e) {}
        }
    }

    public void resetView() {
        flushTrackData();
        resumeTrack();
        updateSegments(true);
        updateFenceFill(true);
        setCameraAnimations(true);
    }

    public void showMenu() {
        if (activity instanceof MapPanel)
            ((MapPanel) activity).getController().handleAction(914);
    }

    public void saveMapState(Bundle bundle) {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.g(bundle);
                }
            } catch (Exception e) {}
        }
    }

    public void removeCallbacks() {
        ThreadUtils.runSafe(hideTask);
    }

    public void clearRoute() {
        cameraTask.clear();
    }

    public void centerOnUser(int flags) {
        double speedLimit = TrackingManager.getAltitude();
        double speed;
        double tripMetric;
        // In driving mode fixed values replace the tracked speed and distance, so the camera
        // request does not depend on the current trip.
        if (isDrivingMode()) {
            speed = 18.0;
            tripMetric = 67.5;
        } else {
            speed = TrackingManager.getMaxSpeed();
            tripMetric = TrackingManager.getTrackDistance();
        }
        double[] currentLocation = getDefaultLocation();
        // The best known location replaces the default only when the animator can show a bearing
        // and both locations exist; otherwise the default location is used.
        if (cameraAnimator.canShowBearing()) {
            Location preferredLocation = TrackingManager.getBestLocation();
            if ((preferredLocation != null) && (currentLocation != null)) {
                currentLocation[0] = preferredLocation.getLatitude();
                currentLocation[1] = preferredLocation.getLongitude();
            }
        }
        try {
            // A null default location throws here and the exception is swallowed, so no camera
            // request is scheduled.
            LatLng latLng = new LatLng(currentLocation[0], currentLocation[1]);
            CameraRequest InnerRequest = new CameraRequest();
            InnerRequest.setLocation(UnitConverter.latLngToLocation(latLng));
            InnerRequest.setSpeed(speed);
            InnerRequest.setBearing(speedLimit);
            InnerRequest.setAccuracy(tripMetric);
            scheduleLowPriority(InnerRequest, flags);
        } catch (Exception e) {
        }
    }

    public void refreshMap() {
        refreshMapView(false);
    }

    public void stopCameraAnimation() {
        scaleBar.show();
    }

    public void fitBounds(LatLngBounds bounds) {
        zoomToBoundsWithPadding(bounds, 1);
    }

    public void refreshMapView(boolean refresh) {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.h();
                }
                // The camera idle handling runs only on request, after the view call and still
                // under the lock.
                if (refresh) {
                    onCameraIdle();
                }
            } catch (Exception e) {}
        }
    }

    public void resetCamera2() {
        scaleBar.hide();
    }

    public void saveLastRoute(String lastRoute) {
        TrackingManager.setLastRoute(lastRoute);
    }

    public void zoomToBoundsWithPadding(LatLngBounds bounds, int flags) {
        if (bounds != null) {
            try {
                synchronized (lock) {
                    // Padding is 7.5% of the average map side, at least 2
                    int width = 2;
                    if (mapView != null) {
                        // Integer division halves the summed sides before scaling, so a 1080 by
                        // 1921 view gives 3001 / 2 = 1500, then 1500 * 0.075 = 112.5, which rounds
                        // to a padding of 113.
                        width = Math.max(2, Math.round((mapView.getWidth() + mapView.getHeight()) / 2 * 0.075F));
                    }
                    CameraRequest InnerRequest = new CameraRequest();
                    InnerRequest.setBounds(bounds);
                    InnerRequest.setZoomLevel(width);
                    scheduleLowPriority(InnerRequest, flags);
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    public void destroyMapView() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.i();
                }
                // This runs even when no view is set, but it is skipped if the view call throws.
                finishUpdate();
            } catch (Exception e) {}
        }
    }

    public void stopRecording() {
        cameraState2.stop();
    }

    public void centerOnUserZoomed() {
        centerOnUser(1);
    }

    public void clearMarkers() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All overlay list changes run on the UI thread under the guard lock, so
                    // clearing cannot interleave with other updates of the same lists.
                    synchronized (getGuardLock(MapController.this)) {
                        if (getMarkers(MapController.this) != null) {
                            for (Object item : getMarkers(MapController.this)) {
                                k6.f_2 marker = (k6.f_2) item;
                                // Each removal has its own catch, so one failing marker does not
                                // stop the others from being removed before the list is cleared.
                                try {
                                    marker.a();
                                } catch (Exception e) {}
                            }
                            getMarkers(MapController.this).clear();
                        }
                        setDirty(MapController.this, false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void pauseRecording() {
        cameraState2.pause();
    }

    public void stopRoute() {
        cameraState.reset();
    }

    public void clearOverlays() {
        cameraHandler2.beginUpdate();
        updateTrackLayout();
        cameraHandler2.endUpdate();
    }

    public void clearTrackOverlays() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        // The pending route task is cancelled before its lists are emptied.
                        cancelRouteTask();
                        if (getMarkerRoutes(MapController.this) != null) {
                            for (Object item : getMarkerRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getMarkerRoutes(MapController.this).clear();
                        }
                        if (getPlannedRoutes(MapController.this) != null) {
                            for (Object item : getPlannedRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getPlannedRoutes(MapController.this).clear();
                        }
                        getLayers(MapController.this).labelGroup.setVisible(false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setZoomFromLevel(int level) {
        synchronized (lock) {
            try {
                boolean saved = false;
                // When the online mode is 2, the map type and provider are left untouched and the
                // scale bar is not updated.
                if (AppPrefs.getMapOnlineMode() != 2) {
                    if (MapCache.hasRouteStorage()) {
                        // Map type for the requested level
                        switch (level) {
                            case 1:
                                if (googleMap != null && googleMap.i() != 1) {
                                    googleMap.r(1);
                                    saved = true;
                                }
                                break;
                            case 2:
                                if (googleMap != null && googleMap.i() != 4) {
                                    googleMap.r(4);
                                    saved = true;
                                }
                                break;
                            case 3:
                                if (googleMap != null && googleMap.i() != 2) {
                                    googleMap.r(2);
                                    saved = true;
                                }
                                break;
                            case 4:
                                if (googleMap != null && googleMap.i() != 3) {
                                    googleMap.r(3);
                                    saved = true;
                                }
                                break;
                        }
                    } else {
                        // Otherwise the online map provider is used
                        saved = startTrackFromTemplate(AppPrefs.getMapOnlineProvider());
                    }
                }
                // The scale bar is refreshed only when the map type or provider actually changed.
                if (saved) {
                    scaleBar.update();
                }
            } catch (Exception e) {}
        }
    }

    public void clearPlannedOverlays() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        // The pending task is cancelled before the trip and alternative route
                        // lists are emptied.
                        cancelPendingTask();
                        if (getTripRoutes(MapController.this) != null) {
                            for (Object item : getTripRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getTripRoutes(MapController.this).clear();
                        }
                        if (getAltRoutes(MapController.this) != null) {
                            for (Object item : getAltRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getAltRoutes(MapController.this).clear();
                        }
                        setRouteCenterLocked(MapController.this, false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void attachView(View view) {
        attribution2.bindViews(view);
    }

    public void refreshCamera() {
        updateLocationView(null);
    }

    public i6.c_2 getMap() {
        return googleMap;
    }

    public void clearAll() {
        clearOverlaysAsync(false);
    }

    /**
     * The value is applied only while the location animator is active and is otherwise dropped.
     */
    public void setZoom(double zoomDeltaMeters) {
        if (cameraAnimator.isActive()) {
            cameraAnimator.setSpeed(zoomDeltaMeters);
        }
    }

    public void updateLocationView(MapLayers.MapLayer layer) {
        // Attribution is shown only without route storage, when the online mode is not 2 and the
        // preference allows it; every other case hides it.
        if (!MapCache.hasRouteStorage()) {
            if (AppPrefs.getMapOnlineMode() != 2) {
                if (AppPrefs.isMapShowAttribution()) {
                    // A null layer keeps the logo and text from the previous call and only shows
                    // the attribution again.
                    if (layer != null) {
                        attribution2.setLogo(layer.getLogo());
                        attribution2.setText(layer.getAttribution());
                    }
                    attribution2.show();
                    return;
                }
            }
        }
        attribution2.hide();
    }

    public long getLastUpdate() {
        return lastTimestamp;
    }

    public boolean finishCameraMove() {
        onCameraStart();
        applyMapType();
        // Always reports the move as handled.
        return true;
    }

    public void clearOverlaysAsync(boolean flag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getGuardLock(MapController.this)) {
                        // Passing true keeps the pending location task running and clears only the
                        // overlays.
                        if (!flag) {
                            cancelLocationTask();
                        }
                        if (getPrimaryRoutes(MapController.this) != null) {
                            for (Object item : getPrimaryRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getPrimaryRoutes(MapController.this).clear();
                        }
                        if (getSecondaryRoutes(MapController.this) != null) {
                            for (Object item : getSecondaryRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getSecondaryRoutes(MapController.this).clear();
                        }
                        if (getHighlightRoutes(MapController.this) != null) {
                            for (Object item : getHighlightRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getHighlightRoutes(MapController.this).clear();
                        }
                        if (getPendingRoutes(MapController.this) != null) {
                            for (Object item : getPendingRoutes(MapController.this)) {
                                closeTrack((k6.g_2) item);
                            }
                            getPendingRoutes(MapController.this).clear();
                        }
                        clearViewState(MapController.this);
                        setCameraChanging(MapController.this, false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void setListeners(i6.c_2.m_2 primaryListener, i6.c_2.j_2 secondaryListener) {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.D(primaryListener);
                    googleMap.A(secondaryListener);
                    googleMap.y(new i6.c_2.h_2() {
                        @Override
                        public void a(LatLng latLng) {
                            resetViewState(MapController.this);
                            clearPendingRequests(MapController.this);
                        }
                    });
                    googleMap.E(new i6.c_2.n_2() {
                        @Override
                        public void a(k6.g_2 polyline) {
                            if (polyline != null) {
                                // Only polylines whose tag is a LabelInfo get the dotted pattern,
                                // the label marker and the last route update; a null tag leaves
                                // the click without effect.
                                LabelInfo info = (LabelInfo) polyline.b();
                                if (info != null) {
                                    resetViewState(MapController.this);
                                    polyline.e(Arrays.asList(new PatternItem[]{new Dot(), new Gap(getDashLength(MapController.this))}));

                                    java.util.List<LatLng> lst = polyline.a();
                                    if (lst != null && lst.size() > 0) {
                                        // Picks the middle point of the line for the label marker:
                                        // 5 points give index 2, and 4 points also give index 2,
                                        // the upper of the two middle points.
                                        LatLng item = lst.get(lst.size() / 2);
                                        placeDummyMarkerOn(MapController.this, item, info.text.toString());
                                    }
                                    TrackingManager.setLastRoute(info.text);
                                }
                            }
                        }
                    });
                    googleMap.w(new i6.c_2.f_2() {
                        @Override
                        public void a(k6.e_2 marker) {
                            // Only markers tagged with a DirectionsRequest, as set in
                            // addStartMarker, react to clicks, and only when the host activity is
                            // a MapPanel.
                            if (marker != null && marker.c() instanceof NavigationHandler.DirectionsRequest) {
                                NavigationHandler.DirectionsRequest request = (NavigationHandler.DirectionsRequest) marker.c();
                                if (getActivity(MapController.this) instanceof MapPanel) {
                                    updatePolylineInfo(MapController.this, marker, request);
                                }
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    public boolean lockCamera(boolean cameraStationary) {
        // The tracking state is compared with the last acknowledged one. While the map is detached
        // the change is left unacknowledged and false is returned.
        featureFlags.cameraLock.setState(TrackingManager.getTrackingState());
        boolean locked = featureFlags.cameraLock.isChanged();
        if (locked && isAttached()) {
            featureFlags.cameraLock.acknowledge();
            if (cameraStationary) {
                scheduleRecordingStart();
            }
            return true;
        }
        return false;
    }

    public long getLastRender() {
        return elapsedTimestamp;
    }

}
