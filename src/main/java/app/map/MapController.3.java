package app.map;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.libraries.places.api.model.Place;
import com.dorvero.urbanbiker.LocationDialog;
import com.dorvero.urbanbiker.MapLayersDialog;
import com.dorvero.urbanbiker.OfflineMaps;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.MapData;
import com.dorvero.urbanbiker.storage.MapFiles;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map2.MapCache;
import app.map2.MyLocationLayer;
import app.prefs.Prefs;
import app.prefs.StorageHolder;
import app.tracking.TrackingManager;
import ui.UiRunnable;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.AsyncTasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MapController
{
    private volatile MapView mapView = null;
    private volatile View mapCardContainer = null;
    private final ScaleBar scaleBar = new ScaleBar();
    private final MeterPanel cameraState = new MeterPanel();
    private final QuickZoom cameraController = new QuickZoom();
    private final TargetMarker cacheUpdater = new TargetMarker();

    private volatile i6.c_2 googleMap = null;
    private volatile CameraListener cameraListener = null;
    /**
     * Guards googleMap and the route and marker lists.
     */
    private final Object lock = new Object();

    private final ArrayList<k6.g_2> gpxRoutes = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> gpxRoutesOffline = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> tracks = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> visibleTiles = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> cachedTiles = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> altRoutes = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> failedTiles = new ArrayList<k6.g_2>();
    private final ArrayList<k6.g_2> markersOffline = new ArrayList<k6.g_2>();
    private final ArrayList<k6.f_2> markers = new ArrayList<k6.f_2>();
    private volatile k6.e_2 activePolyline = null;

    /**
     * Guards cameraRefresher and the route redraws started from it.
     */
    private final Object loadLock = new Object();
    private volatile TrackLoadTask cameraRefresher = null;

    /**
     * Guards dashboardListener.
     */
    private final Object guardLock = new Object();
    private volatile TrackImportTask dashboardListener = null;

    private volatile MapCache mapSession = null;
    private volatile long lastUpdateTime = 0;

    private final MyLocationLayer cameraUpdater = new MyLocationLayer(this);
    /**
     * Guarded by its own monitor rather than lock.
     */
    private final List<i6.c_2.i_2> cameraListeners = new ArrayList<i6.c_2.i_2>();
    private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2()
    {
        @Override
        public void a()
        {
            onCameraIdle2();
        }
    };

    private volatile boolean active = false;
    /**
     * A 7-second gate.
     */
    private final TimedValueGate<Object> messageQueue = new TimedValueGate<Object>(UnitConverter.secondsToNanos(7.0));
    private volatile boolean attributionShown = false;
    private volatile boolean panelMoving = false;

    private volatile int mapType = 0;
    /**
     * Starts at 1, the mode that updateOfflineButton checks with MapCache.isUnsupported.
     */
    private volatile int mapFileMode = 1;
    private volatile float strokeWidth = 6f;
    private volatile float dashLength = 10f;

    private volatile int densityLevel = 0;
    private volatile int counter = 0;
    private volatile boolean mapLoaded = false;

    private final BooleanFlag boundsBuilder = new BooleanFlag();
    private final TileLoader cameraTask = new TileLoader();
    private final LocationCamera cameraAnimator = new LocationCamera();
    private final TileOverlayManager cacheHelper = new TileOverlayManager();

    private volatile boolean fenceSkipped = false;
    private volatile boolean mapInitialized = false;
    private volatile LatLngBounds.Builder bounds = null;
    private volatile StorageHolder mapRenderer = null;
    private volatile k8.c_2<MapData.PlaceItem> offlineDownloader = null;
    private volatile boolean animateCamera = true;
    private volatile View attribution = null;
    private final DashboardState featureFlags = new DashboardState();

    private final Activity activity;
    private final Runnable showTask;
    private final Runnable hideTask;

    private final ThreadUtils.LooperThread handlerThread;
    private final AtomicReference<Handler> handlerRef;

    /**
     * The offset is compared with later chunk offsets to decide whether a merged item is
     * recoloured.
     */
    public static class LabelInfo
    {
        final CharSequence label;
        final double offset;

        public LabelInfo(final CharSequence label, final double offset)
        {
            this.label = label;
            this.offset = offset;
        }
    }

    /**
     * Draws each non-empty chunk of src into containerRef while holding lock, so the route lists
     * and googleMap are read and changed by one thread at a time. An exception stops the loop;
     * items already added for earlier chunks stay in the list.
     */
    private void drawRoutes(final ArrayList<k6.g_2> containerRef, final ChunkStore<LatLng> src,
                            final List<PatternItem> pattern, final int color, final float width, final boolean fitBounds,
                            final float zIndex, final boolean useParentColor)
    {
        synchronized(lock)
        {
            if ( (null != containerRef) && (null != src) )
            {
                final ArrayList<ChunkStore.Chunk<LatLng>> chunks = src.chunks;
                if (null != chunks)
                {
                    try
                    {
                        boolean first = true;

                        for (ChunkStore.Chunk<LatLng> chunk : chunks)
                        {
                            if ( (null != chunk) && !chunk.items.isEmpty() )
                            {
                                // A continuing first chunk is appended to the last polyline instead of starting a new one
                                if ( fitBounds && first && !containerRef.isEmpty() && !chunk.open )
                                {
                                    final k6.g_2 previousRoute = CollectionUtils.lastOfList(containerRef);

                                    if (null != previousRoute)
                                    {
                                        // A null point list from the previous item is replaced by
                                        // an empty one, so the chunk's points are still passed on.
                                        List<LatLng> points = previousRoute.a();
                                        if (null == points)
                                        {
                                            points = new ArrayList<LatLng>();
                                        }

                                        points.addAll(chunk.items);

                                        previousRoute.f(points);

                                        final LabelInfo li = (LabelInfo) previousRoute.b();
                                        if (!useParentColor && (null != li))
                                        {
                                            // The colour is only recomputed when the chunk's
                                            // offset differs from the stored one and is not
                                            // negative. The stored LabelInfo is not replaced, so
                                            // later comparisons still use the offset it was
                                            // created with.
                                            if ( (li.offset != chunk.offset) && (chunk.offset >= 0) )
                                            {
                                                previousRoute.d( MapData.colorFor(chunk.offset, color) );
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    final PolylineOptions options = new PolylineOptions();

                                    // With useParentColor set, or a negative chunk offset, every
                                    // chunk keeps the passed colour unchanged.
                                    final int polylineColor = ( !useParentColor && (chunk.offset >= 0) ) ? MapData.colorFor(chunk.offset, color) : color;
                                    // A positive width wins; otherwise the chunk's own weight, and
                                    // 11 when that is not positive too. For example, width 0 with
                                    // weight 0 gives 11, while width 10 gives 10 whatever the
                                    // weight.
                                    final float polylineWidth = (width > 0) ? width : ( (chunk.weight > 0) ? chunk.weight : 11.0F);

                                    options.C(2);
                                    options.q(new RoundCap());
                                    options.p( polylineColor );
                                    options.E(zIndex);
                                    options.pattern(pattern);
                                    options.F( polylineWidth );
                                    options.addAll(chunk.items);

                                    // This is an identity check against the gpxRoutes list itself,
                                    // so only labelled chunks drawn into that list get o(true).
                                    if ( (containerRef == gpxRoutes) && (chunk.label != null) )
                                    {
                                        options.o(true);
                                    }

                                    // With no map yet the chunk is dropped silently and nothing is
                                    // added to containerRef.
                                    if (null != googleMap)
                                    {
                                        final k6.g_2 mapItem = googleMap.d(options);
                                        if (null != mapItem)
                                        {
                                            // The merge branch reads this back and casts it to
                                            // LabelInfo, so every item kept in these lists must
                                            // carry one.
                                            mapItem.g(new LabelInfo(chunk.label, chunk.offset));

                                            CollectionUtils.appendItem(containerRef, mapItem);
                                        }
                                    }
                                }
                            }

                            // first is cleared after the chunk at index 0 even when that chunk is
                            // null or empty, so only that chunk can ever be merged into the
                            // previous item. A non-empty chunk at index 1 always starts a new one.
                            first = false;
                        }

                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    // Accessors used by the nested classes

    static boolean accessActive(MapController controller)
    {
        return controller.active;
    }

    static boolean accessUpdateOfflineButton(MapController controller, View view)
    {
        return controller.updateOfflineButton(view);
    }

    /**
     * Always animates.
     */
    private void refreshCamera(boolean center)
    {
        refreshCameraMode(center, true);
    }

    static long accessLastUpdateTime(MapController controller)
    {
        return controller.lastUpdateTime;
    }

    static boolean accessUpdateLayersButton(MapController controller, View view)
    {
        return controller.updateLayersButton(view);
    }

    /**
     * The non-centred path passes false, so the stored route is redrawn only when it is dirty.
     */
    private void refreshCameraMode(boolean center, boolean animate)
    {
        if (center)
        {
            refreshLocation(animate);
        }
        else
        {
            loadRouteCamera(center);
        }
    }

    static ArrayList accessGpxRoutes(MapController controller)
    {
        return controller.gpxRoutes;
    }

    static void accessInitSpinner(MapController controller, Spinner spinner)
    {
        controller.initSpinner(spinner);
    }

    private void hideOverlayView()
    {
        ViewUtils.setVisible(attribution, false);
    }

    static ArrayList accessGpxRoutesOffline(MapController controller)
    {
        return controller.gpxRoutesOffline;
    }

    static void accessBindPlaceMarker(MapController controller, k6.e_2 marker, PlaceSearch.Result result)
    {
        controller.bindPlaceMarker(marker, result);
    }

    private void drawRoutesDefault(final ArrayList<k6.g_2> containerRef, final ChunkStore<LatLng> src,
                                   int color)
    {
        drawRoutesWidth(containerRef, src, color, 10.0F);
    }

    static ArrayList accessCachedTiles(MapController controller)
    {
        return controller.cachedTiles;
    }

    static void accessMoveCameraToCenter(MapController controller, LatLng lng)
    {
        controller.moveCameraToCenter(lng);
    }

    /**
     * Returns null when m is null, or when m has no bounds and there is no current camera
     * position. Bounds take precedence and ignore every other field of m.
     */
    private i6.a_2 buildCameraUpdate(final CameraRequest m)
    {
        i6.a_2 result = null;

        if (null != m)
        {
            if ( m.hasBounds() )
            {
                result = i6.b_2.b(m.getBounds(), m.getZoomLevel());
            }
            else
            {
                final CameraPosition oldCameraPosition = getCameraPosition();

                if (null != oldCameraPosition)
                {
                    final CameraPosition.Builder newCameraPosition = new CameraPosition.Builder();

                    if ( m.hasLocation() )
                    {
                        final Location loc = m.getLocation();
                        newCameraPosition.target( UnitConverter.locationToLatLng(loc) );
                    }
                    else
                    {
                        newCameraPosition.target( oldCameraPosition.target );
                    }

                    // Speed sets the value outright; altitude is added on top of it, or on top of
                    // the old value when there is no speed. For example, speed 15 with altitude 2
                    // gives 17, and an old value of 14 with altitude 1.5 gives 15.5.
                    if ( m.hasSpeed() )
                    {
                        if ( m.hasAltitude() )
                        {
                            newCameraPosition.e( (float) ( m.getSpeed() + m.getAltitude() ) );
                        }
                        else
                        {
                            newCameraPosition.e( (float) m.getSpeed() );
                        }
                    }
                    else
                    {
                        if ( m.hasAltitude() )
                        {
                            newCameraPosition.e( (float) ( oldCameraPosition.o + m.getAltitude() ) );
                        }
                        else
                        {
                            newCameraPosition.e( oldCameraPosition.o );
                        }
                    }

                    // Any field the request leaves unset is copied from the current camera
                    // position, so a partial request changes only what it names.
                    if ( m.hasBearing() )
                    {
                        newCameraPosition.a( (float) m.getBearing() );
                    }
                    else
                    {
                        newCameraPosition.a( oldCameraPosition.q );
                    }

                    if ( m.hasAccuracy() )
                    {
                        newCameraPosition.d( (float) m.getAccuracy() );
                    }
                    else
                    {
                        newCameraPosition.d( oldCameraPosition.p );
                    }

                    result = i6.b_2.a( newCameraPosition.build() );
                }
            }
        }

        return result;
    }

    private void drawRoutesWidth(final ArrayList<k6.g_2> containerRef, final ChunkStore<LatLng> src,
                                 int color, float lineWidth)
    {
        // useParentColor is true, so chunk offsets never change the colour. fitBounds is true, so
        // the first chunk may extend the last item.
        drawRoutes(containerRef, src, null, color, lineWidth, true, dashLength, true);
    }

    static ArrayList accessAltRoutes(MapController controller)
    {
        return controller.altRoutes;
    }

    static CameraPosition accessCameraPosition(MapController controller)
    {
        return controller.getCameraPosition();
    }

    static ArrayList accessVisibleTiles(MapController controller)
    {
        return controller.visibleTiles;
    }

    static LatLng accessFindFirstLatLng(MapController controller, ChunkStore chunkStore)
    {
        return controller.findFirstLatLng(chunkStore);
    }

    private void clearOfflineTasks()
    {
        synchronized(lock)
        {
            if (null != offlineDownloader)
            {
                offlineDownloader.i().b();
                offlineDownloader.j().b();

                offlineDownloader.f();
                offlineDownloader.g();
            }
        }
    }

    static ArrayList accessFailedTiles(MapController controller)
    {
        return controller.failedTiles;
    }

    static void accessApplyCameraRequest(MapController controller, CameraRequest request, int mode, boolean flag)
    {
        controller.applyCameraRequest(request, mode, flag);
    }

    private void resetSession()
    {
        synchronized(lock)
        {
            final TrackingManager m = TrackingManager.peekInstance();
            if (null != m)
            {
                m.flushStorage2();
            }
        }
    }

    /**
     * Returns true only when a map exists and the call did not throw; a null polyline gives false.
     */
    private boolean tryRemovePolyline(final k6.e_2 polyline)
    {
        boolean result = false;

        if (null != polyline)
        {
            synchronized(lock)
            {
                try
                {
                    if (null != googleMap)
                    {
                        polyline.f();

                        result = true;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }

        return result;
    }

    static ArrayList accessMarkersOffline(MapController controller)
    {
        return controller.markersOffline;
    }

    static void accessPostCameraRequest(MapController controller, CameraRequest request, int mode)
    {
        controller.postCameraRequest(request, mode);
    }

    private void cancelOfflineTask()
    {
        synchronized(lock)
        {
            if (null != offlineDownloader)
            {
                offlineDownloader.b();
            }
        }
    }

    private void updateCameraForRoute(final boolean force)
    {
        // Redraws only when forced or when the route is dirty. gpxRoutes gets the group colour and
        // gpxRoutesOffline the same colour through withAlphaBlend.
        synchronized(loadLock)
        {
            TrackingManager myInstance = TrackingManager.peekInstance();
            final ChunkStore<LatLng> src = (null != myInstance) ? myInstance.getRouteLocations() : null;
            if ( (null != src) && ( force || src.dirty ) )
            {
                addRouteLines(gpxRoutes, src, (int) featureFlags.routeGroup.getValue());
                drawRoutesDefault(gpxRoutesOffline, src, withAlphaBlend((int) featureFlags.routeGroup.getValue()));
                animateCameraTo( findFirstLatLng(src), UnitConverter.locationToLatLng( Prefs.getFirstLocation() ) );
            }
        }
    }

    public static void setTextSafely(TextView view, CharSequence text)
    {
        ViewUtils.setText(view, text);
    }

    static ArrayList accessTracks(MapController controller)
    {
        return controller.tracks;
    }

    static boolean accessIsMapShown(MapController controller)
    {
        return controller.isMapShown();
    }

    private void setControlVisible(View control, int mode)
    {
        setControlState(control, mode, true);
    }

    /**
     * Skipped entirely while a location task is pending. center both selects which stored route is
     * fetched and forces a redraw even when the route is not dirty.
     */
    private void loadRouteCamera(boolean center)
    {
        synchronized(loadLock)
        {
            if (null == cameraRefresher)
            {
                final TrackingManager myInstance = TrackingManager.peekInstance();
                final ChunkStore<LatLng> routeGuard = (null != myInstance) ? myInstance.getStoredRoute(center)
                        : null;
                if ((null != routeGuard) && (center || routeGuard.dirty))
                {
                    addRouteLines(gpxRoutes, routeGuard, (int) featureFlags.routeGroup.getValue());
                    drawRoutesDefault(gpxRoutesOffline, routeGuard, withAlphaBlend(
                            (int) featureFlags.routeGroup.getValue()));
                    animateCameraTo(findFirstLatLng(routeGuard),
                                    UnitConverter.locationToLatLng(Prefs.getFirstLocation()));
                }
            }
        }
    }

    static LatLngBounds.Builder accessBounds(MapController controller)
    {
        return controller.bounds;
    }

    static void accessRefreshLayers(MapController controller)
    {
        controller.refreshLayers();
    }

    /**
     * State 0 disables and any other value enables. The enable flag reaches only ControlButton;
     * plain views ignore it.
     */
    private void setControlState(View button, int state, boolean enable)
    {
        if (button instanceof ControlButton)
        {
            final ControlButton newButton = (ControlButton) button;

            if (0 == state)
            {
                newButton.setEnabledState(false, enable);
            }
            else
            {
                newButton.setEnabledState(true, enable);
            }
        }
        else
        {
            if (0 == state)
            {
                ViewUtils.setEnabled(button, false);
            }
            else
            {
                ViewUtils.setEnabled(button, true);
            }
        }
    }

    private void notifyUserInteraction()
    {
        activity.onUserInteraction();
    }

    static MapCache.Callback accessMapCacheCallback(MapController controller)
    {
        return controller.mapCacheCallback;
    }

    static void accessRefreshOverlays(MapController controller)
    {
        controller.refreshOverlays();
    }

    /**
     * The mode is read fresh from MapFiles, not from the mapFileMode field. The return value
     * matches the visibility just set.
     */
    private boolean updateOfflineButton(View view)
    {
        final int mode = MapFiles.getMapFileMode();
        boolean visible = true;

        // Mode 1 depends on the general map cache support, other modes on the current context
        if ( (1 == mode) ? MapCache.isUnsupported() : !MapCache.isSupported(TrackingManager.getAppContext()) )
        {
            visible = false;
        }

        ViewUtils.setVisible(view, visible);

        return visible;
    }

    public boolean isMapReady()
    {
        synchronized(lock)
        {
            return (null != googleMap);
        }
    }

    public void cancelRouteTask()
    {
        try
        {
            synchronized(guardLock)
            {
                if (null != dashboardListener)
                {
                    dashboardListener.cancel(false);
                }

                dashboardListener = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void refreshTracking()
    {
        synchronized(lock)
        {
            try
            {
                if (!isFenceSkipped())
                {
                    final MyLocationLayer layer = cameraUpdater;
                    if (null != layer)
                    {
                        layer.refresh();
                    }
                }

                refreshTileLoader();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void setMapRenderer(StorageHolder holder)
    {
        mapRenderer = holder;
    }

    public boolean getBoundsFlag()
    {
        return boundsBuilder.get();
    }

    /**
     * Java monitors are reentrant, so cancelRouteTask can take guardLock again here. The previous
     * task is cancelled before the new one is assigned, so the field only refers to the newest
     * task.
     */
    public void startRouteTask()
    {
        try
        {
            synchronized(guardLock)
            {
                cancelRouteTask();

                AsyncTasks.executeParallel(dashboardListener = new TrackImportTask().setFromUri(true));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * False means no handler thread or a failed post; true does not mean the task has run yet.
     */
    protected boolean postToMainThread(Runnable task)
    {
        if (null != handlerThread)
        {
            try
            {
                handlerThread.postOn(task, handlerRef);
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public void attachMeterPanel(View view)
    {
        cameraState.attach(view);
    }

    public void refreshTileLoader()
    {
        if ( isMapLoaded() && cameraTask.isEnabled() )
        {
            cameraTask.refresh();
        }
    }

    public boolean isMapLoaded()
    {
        return mapLoaded;
    }

    public void loadTrackRoute(boolean force)
    {
        final TrackingManager myInstance = TrackingManager.peekInstance();
        final ChunkStore<LatLng> src = (null != myInstance) ? myInstance.getTrackRoute(force) : null;
        if ( (null != src) && ( force || src.dirty ) )
        {
            final int color = mapType;
            addRouteLines(tracks, src, color);
        }
    }

    protected boolean postDelayedToMain(Runnable task, long delayMillis)
    {
        if (null != handlerThread)
        {
            try
            {
                return handlerThread.postDelayedOn(task, delayMillis, handlerRef);
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * The window is 10 s minus the age, in milliseconds. An age of 9.7 s leaves 300 ms, which
     * counts as expiring (below 400). Ages over 10 s give negative values.
     */
    public long getInteractionTimeLeft()
    {
        return UnitConverter.nanosToMillis(UnitConverter.secondsToNanos(10.0) - getInteractionAge());
    }

    public boolean isActivityInForeground()
    {
        final Activity current = activity;
        if (current instanceof MapPanel)
        {
            return ( (MapPanel) current ).isForegroundComplex();
        }

        return false;
    }

    public void cancelLocationTask()
    {
        try
        {
            synchronized(loadLock)
            {
                if (null != cameraRefresher)
                {
                    cameraRefresher.cancel(false);
                }

                cameraRefresher = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public long getCameraMoveTimeLeft()
    {
        return UnitConverter.nanosToMillis(UnitConverter.secondsToNanos(10.0) - getCameraMoveAge());
    }

    public boolean isInteractionExpiring()
    {
        return isAlmostExpired( getInteractionTimeLeft() );
    }

    /**
     * Same pattern under loadLock: the old location task is cancelled first, and cameraRefresher
     * stays non-null until cancelLocationTask clears it. loadRouteCamera is blocked for that time.
     */
    public void startLocationTask(final Runnable prompt, boolean animate)
    {
        try
        {
            synchronized(loadLock)
            {
                cancelLocationTask();

                AsyncTasks.executeParallel(cameraRefresher = new TrackLoadTask(prompt, animate));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Listeners are one-shot: each runs once on camera idle and the list is then emptied. Because
     * they run inside the iteration, a listener must not add to cameraListeners from a().
     */
    public void onCameraIdle2()
    {
        synchronized(cameraListeners)
        {
            for (i6.c_2.i_2 listener : cameraListeners)
            {
                listener.a();
            }

            cameraListeners.clear();
        }
    }

    public void attachTileLoader(View view)
    {
        cameraTask.attachTo(view);
    }

    public void showOfflineMapsDialog()
    {
        new ConfirmDialog(activity).setOnConfirm(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final Runnable reload = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MapController.this.reloadMapFiles();
                        MapController.this.reloadOfflineMaps();
                    }
                };

                OfflineMaps.choose(MapController.accessActivity(MapController.this), reload);
            }
        }).addCancelButton().setMessage(AppUtils.getCachedString(R.string.dialogOfflineMapsChooseMessage)).setTitle(AppUtils.getCachedString(R.string.dialogOfflineMapsChooseTitle))
                .show();
    }

    /**
     * Negative remainders also count as expiring.
     */
    public boolean isAlmostExpired(long remainingMillis)
    {
        return (remainingMillis < 400L);
    }

    public void refreshLocation(boolean animate)
    {
        startLocationTask(null, animate);
    }

    /**
     * Locations are ignored unless the camera is tracking.
     */
    public void onLocationChanged(Location location)
    {
        if ( cameraAnimator.isTracking() )
        {
            cameraAnimator.onLocation(location);
        }
    }

    public void showMapDialogMode(Runnable onDone, UiRunnable uiTask, boolean extended)
    {
        if (extended)
        {
            showExtendedMapDialog(onDone, uiTask);
        }
        else
        {
            showMapDialogThen(onDone, uiTask);
        }
    }

    public boolean isCameraMoveExpiring()
    {
        return isNearlyExpired( getCameraMoveTimeLeft() );
    }

    /**
     * Speed reaches the camera only while it can zoom.
     */
    public void onSpeedChanged(double speed, long timeStamp)
    {
        if ( cameraAnimator.canZoom() )
        {
            LocationCamera.accessUpdateSpeed(cameraAnimator, speed, timeStamp);
        }
    }

    /**
     * Views are prepared before being made visible (0 is View.VISIBLE).
     */
    public void showMap()
    {
        synchronized(lock)
        {
            prepareViews();
            ViewUtils.setVisibility(mapCardContainer, 0);
            ViewUtils.setVisibility(mapView, 0);
            setControlsVisible(true);
        }
    }

    public void showLocationDialog(LatLng lng)
    {
        openLocationDialog(lng, true);
    }

    public boolean isNearlyExpired(long remainingMillis)
    {
        return (remainingMillis < 400L);
    }

    public void updateQuickZoom()
    {
        cameraController.update();
    }

    public void openLocationDialog(LatLng lng, boolean centered)
    {
        ViewUtils.showDialog(new LocationDialog().setMapController(this).setLatLng(lng).setCentered(centered), activity);
    }

    public boolean isFenceSkipped()
    {
        return fenceSkipped;
    }

    /**
     * When enabling, the third setting still stays off while the fence is skipped.
     */
    public void setMapGestures(boolean enabled)
    {
        synchronized(lock)
        {
            if (null != googleMap)
            {
                try
                {
                    final i6.i_2 settings = googleMap.k();
                    if (null != settings)
                    {
                        if (enabled)
                        {
                            settings.b(true);
                            settings.e(true);
                            settings.f(!isFenceSkipped());
                        }
                        else
                        {
                            settings.b(false);
                            settings.e(false);
                            settings.f(false);
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLog.logException(e);
                }
            }
        }
    }

    public void stopQuickZoom()
    {
        cameraController.setActive(false);
    }

    public void applyPrefs()
    {
        applyMapType( Prefs.getMapType() );
        applyMapMode( Prefs.getMapMode() );
    }

    public void setQuickZoom(boolean value)
    {
        cameraController.setActive(value);
    }

    public boolean reloadMapFiles()
    {
        setMapFileMode( MapFiles.getMapFileMode() );
        return true;
    }

    /**
     * Does nothing while the fence is skipped or before the map exists.
     */
    public void enableMyLocation()
    {
        synchronized(lock)
        {
            if ( !isFenceSkipped() && (null != googleMap) )
            {
                try
                {
                    googleMap.s(true);
                }
                catch (Exception e)
                {
                    DebugLog.logException(e);
                }
            }
        }
    }

    public void showMapDialog()
    {
        showMapDialogThen(null, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        handleActivityResult(requestCode, resultCode, intent, null);
    }

    public void showMapDialogThen(Runnable onDone, UiRunnable uiTask)
    {
        showMapDialogFull(onDone, uiTask, false);
    }

    public void centerOnMyLocation()
    {
        // Bearing -1 and zoom 0 leave both unset in centerCamera. Follow mode selects mode 2,
        // otherwise mode 1.
        centerCamera(null, -1.0F, 0.0F, TrackingManager.isFollowMode() ? 2 : 1);
    }

    /**
     * The viewport zoom applies only to place requests, but a marker is added for any result whose
     * place has both a position and a name. processActivityResult always runs, with or without a
     * result.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent, PlaceSearch.Result result)
    {
        if (null != result)
        {
            final Place place = result.getPlace();
            if (null != place)
            {
                if ( Requests.isPlaceRequest(requestCode) )
                {
                    final LatLngBounds viewport = place.getViewport();
                    if (null != viewport)
                    {
                        zoomToBounds(viewport);
                    }
                }

                final LatLng latLng = place.getLatLng();
                final String name = place.getName();
                if ( (null != latLng) && (null != name) )
                {
                    addPlaceMarker(latLng, name, AppUtils.getCachedString(R.string.mapMarkerClickInfo), result);
                }
            }
        }

        processActivityResult(activity, this, requestCode, resultCode, intent, new Runnable()
        {
            @Override
            public void run()
            {
                // Map files are reloaded before offline maps, the same order used after the
                // offline maps dialog.
                MapController.this.reloadMapFiles();
                MapController.this.reloadOfflineMaps();
            }
        });
    }

    protected void removeMainCallback(Runnable task)
    {
        if (null != handlerThread)
        {
            try
            {
                handlerThread.removeCallbacksOn(task, handlerRef);
            }
            catch (Exception e)
            {
            }
        }
    }

    public void setCameraTarget(LatLng lng)
    {
        animateCameraTo(lng, null);
    }

    /**
     * On done, map options are applied first, then onDone, then uiTask; either may be null.
     */
    public void showMapDialogFull(final Runnable onDone, final UiRunnable uiTask, boolean showAll)
    {
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                MapController.this.applyMapOptions();

                final Runnable runnable = onDone;
                if (null != runnable)
                {
                    runnable.run();
                }

                final UiRunnable uiRunnable = uiTask;
                if (null != uiRunnable)
                {
                    uiRunnable.run();
                }
            }
        };

        final MapLayersDialog dialog = new MapLayersDialog();
        dialog.setShowAll(showAll);
        dialog.setOnDone(task);
        ViewUtils.showDialog(dialog, activity);
    }

    public void centerOnLocation(Location location, float bearing, float zoom)
    {
        centerCamera(location, bearing, zoom, 2);
    }

    public void handleBundle(Bundle bundle)
    {
        synchronized(lock)
        {
            try
            {
                if (null != mapView)
                {
                    mapView.b(bundle);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * With animateCamera off this is a no-op, including for setCameraTarget.
     */
    public void animateCameraTo(LatLng first, LatLng second)
    {
        if (animateCamera)
        {
            moveCameraBetween(first, second, false);
        }
    }

    /**
     * Runs on the UI thread and does nothing unless the map is available. A null location falls
     * back to the last known location; if that is also null, no request is posted.
     */
    public void centerCamera(final Location location, final float bearing, final float zoom, final int mode)
    {
        if ( isMapAvailable() )
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Location target = location;
                        if (null == target)
                        {
                            target = TrackingManager.getLastLocation();
                        }

                        if (null != target)
                        {
                            synchronized(MapController.accessLock(MapController.this))
                            {
                                final CameraRequest request = new CameraRequest();
                                request.setLocation(target);

                                // In the foreground, zoom 18 and tilt 67.5 are always used and the
                                // zoom argument is ignored. Otherwise the zoom is applied only
                                // when it is positive.
                                if ( MapController.this.isActivityInForeground() )
                                {
                                    request.setZoom(18.0);
                                    request.setTilt(67.5);
                                }
                                else
                                {
                                    if (zoom > 0)
                                    {
                                        request.setZoom(zoom);
                                    }
                                }

                                // A negative bearing leaves the bearing unset.
                                if (bearing >= 0)
                                {
                                    request.setBearing(bearing);
                                }

                                MapController.accessPostCameraRequest(MapController.this, request, mode);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    /**
     * The inner try keeps a failure while releasing the map, cache callback or tiles from skipping
     * the quit of the looper thread. The callback is removed before mapSession is nulled so the
     * cache no longer holds this controller.
     */
    public void destroy()
    {
        synchronized(lock)
        {
            try
            {
                try
                {
                    if (null != mapView)
                    {
                        mapView.c();
                    }

                    if (null != mapSession)
                    {
                        mapSession.removeCallback(mapCacheCallback);
                        mapSession = null;
                    }

                    cameraTask.release();
                    cacheHelper.clearTiles();
                }
                catch (Exception e)
                {
                }

                final ThreadUtils.LooperThread thread = handlerThread;
                if (null != thread)
                {
                    thread.quitOn(handlerRef);
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
