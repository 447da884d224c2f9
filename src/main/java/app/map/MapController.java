/*
 * Drives the ride app's Google map. It asks a MapView for its map and registers camera listeners
 * on it. Every line, marker, fence polygon and tile overlay it draws is kept in a list guarded by
 * lock or guardLock, so it can be removed or redrawn later. Map settings pass through
 * DashboardState, whose BooleanFlag and LongPairState pairs compare each preference with the value
 * last applied, so applyAllSettings2 and the panel buttons redraw only what changed and only once
 * the map is ready. Camera moves are built as CameraRequest objects, throttled by LocationCamera
 * and posted through postToMainThread to the controller's own looper thread when one was
 * requested. TrackLoadTask and TrackImportTask read tracks and routes in the background and draw
 * them as progress is published; TileLoader and TileOverlayManager keep the weather radar and
 * heatmap overlays apart by z index.
 */
package app.map;

import androidx.core.util.Pair;
import clustering.ClusterManager;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.GoogleMap;
import googlemap.MapUiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.CameraUpdate;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.material.card.MaterialCardView;
import com.dorvero.urbanbiker.CardSelectDialog;
import com.dorvero.urbanbiker.ProviderPickerDialog;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.MapsSettingsFragment;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.Extras;
import com.dorvero.urbanbiker.storage.MetricTracker;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.prefs.StorageHolder;
import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.LongPairState;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import android.location.Location;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dorvero.urbanbiker.storage.GeoFenceManager.GeoFence;
import com.dorvero.urbanbiker.ui.RideScreen;
import java.util.Arrays;
import java.util.Iterator;
import app.map2.TileLayer;
import app.prefs.Prefs;
import app.util.AppUtils;
import android.content.DialogInterface;
import android.os.Bundle;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.libraries.places.api.model.Place;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.ControlButton;
import app.collect.ThreadUtils;
import app.util.AsyncTasks;
import com.google.android.gms.maps.model.Dot;
import com.dorvero.urbanbiker.model.LocationEx;
import app.collect.JsonHelper;
import app.ui.AutoDismisser;
import java.util.Collections;
import org.json.JSONArray;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.storage.MetricTracker.MetricType;
import maps.MapLayerState;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;
import android.graphics.Bitmap;
import overlays.MapMarker;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import com.dorvero.urbanbiker.ActivitySummary;
import com.dorvero.urbanbiker.ActivityTracks;
import app.integral.Smoothing;
import app.meter.MeterFormatter;
import app.meter.RideTotals;
import app.ui.NoUnderlineSpan;
import app.util.UiUtils;
import lib.sublimis.ui.AutoSizeImageView;
import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import app.integral.Smoothing;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;
import app.collect.CacheDocumentFile;
import app.tracking.ProfileManager;
import app.util.DocumentOps;
import lib.sublimis.utils.BackgroundTask;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.json.JSONObject;
import app.collect.CurbedBuffer;
import app.map2.BitmapTileProvider;
import app.map2.TileOverlay;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import java.util.Objects;

public class MapController
{
    private static final int overlayShadowColor = Color.parseColor("#bb888888");


    /**
     * Set by setupMap and cleared by releaseMap2. requestMap asks it for a map only while
     * googleMap is still null, and the lifecycle forwarders below do nothing while it is null.
     */
    private volatile MapView mapView = null;
    /**
     * Root of the ride screen's map overlays. setRootView and setMapLayout both write it;
     * isMapShown, hideTrackLayers, getRootView, the legend width and the quick zoom room check all
     * read it.
     */
    private volatile View overlayView = null;
    /**
     * Holds whether night mode was on when setRootView last ran; updateLayerCard passes it to
     * CardSelectDialog.getCardColor as the card's night flag.
     */
    private volatile boolean ready = false;

    /**
     * The on-map panels below are each created once with the controller and bound to views later,
     * when setRootView finds them inside the root layout.
     */
    private final ScaleBar scaleBar = new ScaleBar();
    private final Attribution attribution2 = new Attribution();
    private final DetailsPanel cameraHandler2 = new DetailsPanel();
    private final MeterPanel cameraState = new MeterPanel();
    private final QuickZoom cameraController = new QuickZoom();
    private final MapSearchButton cameraState2 = new MapSearchButton();
    private final TargetMarker cacheUpdater = new TargetMarker();

    /**
     * The map that onMapReady accepted, seen through MapLayerState. It is null before the first
     * answer and after releaseMap2, and almost every method reads it under lock and skips its map
     * work while it is null.
     */
    private volatile MapLayerState googleMap = null;
    /** When the answered map request was made (elapsed realtime); older answers are ignored. */
    private volatile long mapRequestTime = 0;
    /**
     * Told the settled camera on every idle. While the camera moves it is also told, but only for
     * follow or gesture moves. On idle it can receive null when reading the position threw.
     */
    private volatile app.map.MapController.CameraListener cameraListener = null;

    /**
     * Main monitor for googleMap, mapSession, the cluster manager and most overlay lists. Java
     * monitors are reentrant, so the many helpers that take it again from inside a locked method
     * do not block.
     */
    private final Object lock = new Object();


    /**
     * Navigation route lines. The fromUri TrackImportTask, updateCameraForRoute and
     * loadRouteCamera draw into it, and only polylines in this list whose chunk carries a label
     * are made clickable.
     */
    private final ArrayList<MapOverlayItem> gpxRoutes = new ArrayList<>();
    /**
     * Companion lines for gpxRoutes, drawn from the same chunks with the colour passed through
     * withAlphaBlend and with parent colouring.
     */
    private final ArrayList<MapOverlayItem> gpxRoutesOffline = new ArrayList<>();
    /**
     * Track lines: loadTrackRoute draws the live ride's track here and TrackLoadTask the lines of
     * a saved track.
     */
    private final ArrayList<MapOverlayItem> tracks = new ArrayList<>();
    /**
     * Despite its name it holds polylines: TrackLoadTask's blended companion line of a saved
     * track, and the route history lines from refreshTracks.
     */
    private final ArrayList<MapOverlayItem> visibleTiles = new ArrayList<>();
    private final ArrayList<MapOverlayItem> cachedTiles = new ArrayList<>();
    /**
     * Saved GPX routes drawn by the non-fromUri TrackImportTask with the guide colour;
     * updateSegments shows or hides them, clearGpxTracks removes them.
     */
    private final ArrayList<MapOverlayItem> altRoutes = new ArrayList<>();
    private final ArrayList<MapOverlayItem> failedTiles = new ArrayList<>();

    /**
     * Blended companion lines of altRoutes, drawn by the same import task at width 2.
     */
    private final ArrayList<MapOverlayItem> markersOffline = new ArrayList<>();
    /**
     * Fence polygons from updateFenceFill, two per fence; clearMarkers removes them on the UI
     * thread.
     */
    private final ArrayList<MapMarker> markers = new ArrayList<>();

    /**
     * Holds the start marker placed by addStartMarker; setCurrentTrack removes the previous one
     * before storing the new one.
     */
    private volatile MapOverlayLayer activePolyline = null;
    /**
     * Holds the finish marker placed by placeFinishMarker; replaceFinishMarker removes the old one
     * before storing the new one.
     */
    private volatile MapOverlayLayer secondaryTrack = null;
    /**
     * Field initialisers run before the constructor body, so PlaceHistory receives a controller
     * whose activity, tasks and handler fields are still unset at that moment.
     */
    private final PlaceHistory cameraHandler = new PlaceHistory(this);
    /**
     * Invisible marker whose info window shows a clicked polyline's label; clearCurrent removes
     * it.
     */
    private volatile MapOverlayLayer dummyMarker = null;
    /**
     * Guards cameraRefresher and the drawing of route and saved-track lines done by
     * updateCameraForRoute, loadRouteCamera and TrackLoadTask's progress.
     */
    private final Object loadLock = new Object();
    /**
     * The running TrackLoadTask, or null. While it is set, loadRouteCamera skips drawing and the
     * scale bar's loading spinner is shown.
     */
    private volatile app.map.MapController.TrackLoadTask cameraRefresher = null;
    /**
     * Guards the two import task fields, the tile overlay list as the radar and heatmap classes
     * use it, and the UI-thread clearing runnables.
     */
    private final Object guardLock = new Object();
    /**
     * The saved-route import (not fromUri), run serially by startPendingTask; it clears this field
     * itself when done.
     */
    private volatile app.map.MapController.TrackImportTask importTask = null;
    /**
     * The navigation route import (fromUri), run in parallel by startRouteTask; it clears this
     * field itself when done.
     */
    private volatile app.map.MapController.TrackImportTask dashboardListener = null;
    /**
     * Source of the offline or online base-map tile layers. switchTrackFile and
     * startTrackFromTemplate attach a cache only while this is null, and onCameraStart detaches
     * and nulls it so the next one can attach.
     */
    private volatile MapCache mapSession = null;
    /**
     * Every tile overlay added to the map, told apart by z index: session layers get negative
     * values, the heatmap 500, the weather coverage 1000 and the radar frames 1001 and up. Each
     * owner removes only its own range.
     */
    private final List<MapTileItem> overlays = new ArrayList<>();
    private volatile long lastUpdateTime = 0;
    /**
     * The my-location layer; myLocHelper, mapOverlays and locationLayer below are second names for
     * this same object.
     */
    private final MyLocationLayer cameraUpdater = new MyLocationLayer(this);
    /**
     * One-shot idle listeners queued by addTickListener; onCameraIdle2 runs each once and then
     * empties the list.
     */
    private final List<MapLayerState.OnCameraIdleListener> cameraListeners = new ArrayList<>();

    private final MapLayerState.OnCameraIdleListener cameraIdleListener = new MapLayerState.OnCameraIdleListener()
    {
        @Override
        public void onCameraIdle()
        {
            MapController.this.onCameraIdle2();
        }
    };

    private final Semaphore downloadPermits = null;
    private final ThreadUtils.WaitLock layerRegistry = new ThreadUtils.WaitLock();
    /**
     * Set when any camera move starts and cleared when the camera is idle again; isMoving reads
     * it.
     */
    private volatile boolean dirty = false;
    /**
     * Set at each move start: true when the move does not count as a user gesture, and also for
     * any move with reason 1. Cleared on idle.
     */
    private volatile boolean autoFollow = false;
    /**
     * Marks the current move as user-made. The move-started listener sets it, the idle listener
     * clears it, and while it is set the follow camera does not push its own zoom.
     */
    private volatile boolean busy = false;
    /**
     * While true the move-started listener skips its gesture and follow bookkeeping; the idle
     * listener and clearAllOverlays set it back to false.
     */
    private volatile boolean elevationVisible = false;
    /**
     * Set by QuickZoom just before it posts a zoom request and cleared when the camera is idle.
     */
    private volatile boolean active = false;
    /**
     * Set by startFollowing and cleared by stopFollowing; while it is set, every move that starts
     * counts as a user gesture.
     */
    private volatile boolean followEnabled = false;
    /**
     * Stamp written by applyTracking during follow moves; getCameraMoveTimeLeft measures ten
     * seconds from it.
     */
    private volatile long lastTimestamp = 0;
    /**
     * Stamp written by updateTimestamps during follow or gesture moves; getInteractionTimeLeft
     * measures ten seconds from it.
     */
    private volatile long elapsedTimestamp = 0;
    /**
     * Gate with a seven-second window, given in nanoseconds. updateTimestamps records camera
     * activity in it, and LocationCamera.zoomTo only rezooms from speed when its update call
     * allows.
     */
    private final TimedValueGate<Object> messageQueue = new TimedValueGate<>(UnitConverter.secondsToNanos(7.0));

    /**
     * Set when updateTrackOverlay draws with setToTarget; until clearAllOverlays or
     * clearOverlaysAsync clears it, later targeted calls draw nothing.
     */
    private volatile boolean attributionShown = false;
    /**
     * While true, any move that starts counts as a user gesture; set through setRouteCenterLocked.
     */
    private volatile boolean panelMoving = false;

    private volatile int fenceStrokeColorIndex = 0;
    private volatile int mapType = 0;
    private final int backgroundColor = Color.argb(170, 0, 0, 0);
    /**
     * Pattern of the navigation and saved route lines, filled by setupMap from the background
     * track width.
     */
    private final List<PatternItem> dashPattern = new ArrayList<>();
    private volatile boolean busyFlag = false;

    /**
     * Fence colours and stroke width are read from resources in setupMap; updateFenceFill turns
     * them dark gray, keeping their alpha, when the fence guard is off.
     */
    private volatile int fenceStrokeColor = 0;
    private volatile int fenceStrokeWidth = 1;
    private volatile int fenceFillColor = 0;


    private volatile int loadCount = 0;

    private volatile int completionCount = 0;

    /**
     * Map layer last applied to the base map; handleTrackMode and cycleTrackTheme write it from
     * Prefs.getMapLayer.
     */
    private volatile int mapFileMode = 1;
    /**
     * Passed as the z index, not a width, of lines drawn by addRouteLinesWidth and addRouteLines,
     * so those sit at 6 while the dashed and width-drawn route lines sit at dashLength, 10.
     */
    private volatile float strokeWidth = 6;

    /**
     * Z index of dashed and width-drawn route lines, and the gap length of the dotted pattern put
     * on a clicked route line.
     */
    private volatile float dashLength = 10;

    /**
     * Text colour of unselected rows in the offline file spinner; 0 means not yet read, and
     * FileSpinnerAdapter then loads it from resources.
     */
    private volatile int densityLevel = 0;
    /**
     * Text colour of the selected offline file row; loaded lazily like densityLevel.
     */
    private volatile int counter = 0;
    /**
     * Set once a TrackLoadTask has loaded the live ride (no storage holder); refreshTileLoader
     * does nothing until then.
     */
    private volatile boolean mapLoaded = false;
    /**
     * Dark colour scheme flag. setAutoMode and applyState write it, and applyPendingOps applies a
     * change made before the map existed.
     */
    private final BooleanFlag boundsBuilder = new BooleanFlag();
    /**
     * Weather radar overlays and their timers.
     */
    private final app.map.MapController.TileLoader cameraTask = new app.map.MapController.TileLoader();
    /**
     * Follow camera: throttles location, zoom and bearing into camera requests.
     */
    private final LocationCamera cameraAnimator = new LocationCamera();
    /**
     * Heatmap overlay at z index 500.
     */
    private final TileOverlayManager cacheHelper = new TileOverlayManager();

    /**
     * When set through setFenceSkipped the ride-screen setup is skipped: onMapReady only runs the
     * show task, rotate gestures and my-location stay off, and the search icon stays hidden.
     */
    private volatile boolean fenceSkipped = false;
    private volatile boolean mapInitialized = false;



    /**
     * Builder given by setTrackBounds. TrackLoadTask grows it with every loaded point when the
     * builder was still empty at the task's start, and fits the camera to it.
     */
    private volatile LatLngBounds.Builder bounds = null;

    /**
     * Points for the start marker, set by setListener; addStartMarker fills its empty slots and
     * places the marker at getLocation.
     */
    private volatile LocationPair cameraCheck = null;

    /**
     * Point for the finish marker, set by setOnTrackStop; placeFinishMarker updates and reads its
     * primary slot.
     */
    private volatile LocationPair cameraCheckAlt = null;

    /**
     * Saved track to show. Null means TrackLoadTask loads the live ride; otherwise it loads from
     * the holder's storage and utility.
     */
    private volatile StorageHolder mapRenderer = null;
    /**
     * Cluster manager of distance markers, created with the map in createTileTask and forgotten by
     * releaseMap2.
     */
    private volatile ClusterManager<MetricTracker.DistanceMarker> offlineDownloader = null;
    /**
     * Renderer of the cluster manager, rebuilt by recreateOfflineTask whenever the total distance
     * changes.
     */
    private volatile ClusterRenderer offlineGuard = null;
    /**
     * Its defaultRadius is set to the track's total distance by setTrackData and given to the
     * cluster renderer as its maximum scale.
     */
    private final MapDefaults guard = new MapDefaults();


    /**
     * Whether start, finish and distance markers are shown. toggleOfflineDownload flips it, and
     * while it is false animateCameraTo, moveCamera and applyOfflineRegions draw nothing.
     */
    private volatile boolean animateCamera = true;
    /**
     * Last distance markers given, kept so toggleOfflineDownload can put them back when markers
     * are switched on again.
     */
    private volatile Collection<MetricTracker.DistanceMarker> offlineRegions = null;

    private volatile View attribution = null;
    /**
     * Reported by isDataReady; releaseMap2 clears it.
     */
    private volatile boolean hasAttribution = false;


    private final Activity activity;
    private final Runnable showTask;
    private final Runnable hideTask;

    /**
     * Present only when constructed with separateThread. Without it postToMainThread and
     * postDelayedToMain return false and run nothing, so camera requests and radar timers have no
     * effect.
     */
    private final ThreadUtils.LooperThread handlerThread;
    /**
     * Holds the looper thread's Handler, passed along with each post and removal on that thread.
     */
    private final AtomicReference<Handler> handlerRef;



    /**
     * Applied-settings state shared by all the toggle methods; getLayers exposes it to the nested
     * classes.
     */
    private final DashboardState featureFlags = new DashboardState();

    /**
     * Listener handed to MapCache with each session's params. execute copies the high-resolution,
     * terrain and theme preferences into the flags, refreshes attribution, loading spinner and
     * layer type, and returns whether location may be used; switchTrackFile and
     * startTrackFromTemplate call it when a session first attaches.
     */
    private final MapCache.MapListener offlineCallback = new MapCache.MapListener()
    {
        @Override
        public boolean execute()
        {
            getLayers(MapController.this).altitudeValue.setOn(AppPrefs.isMapsHighResolution());
            getLayers(MapController.this).displacementValue.setOn(AppPrefs.isMapOfflineTerrain());
            getLayers(MapController.this).boundsValue.setCurrent(AppPrefs.getMapOfflineRenderTheme());

            updateFollowingCamera(MapController.this);
            scaleBar.refreshLoading();
            boolean ok = TrackingManager.canUseLocation();
            MapController.this.updateLayerType();

            return ok;
        }
    };

    private final MyUtils.OnceRunnable errorReporter = new MyUtils.OnceRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastText(R.string.toastErrorCreatingOfflineMap);
        }
    });

    /**
     * Paint whose filter scales red, green and blue to 70 percent and keeps alpha; updateLayerType
     * puts it on the map view's hardware layer to dim the map.
     */
    private final Paint linePaint;


    /**
     * separateThread decides whether a looper thread is made for camera requests and tile timers;
     * the two shorter constructors pass false.
     */
    public MapController(Activity activity, Runnable showTask, Runnable hideTask, boolean separateThread)
    {
        this.activity = activity;
        this.showTask = showTask;
        this.hideTask = hideTask;

        if (separateThread)
        {
            handlerThread = new ThreadUtils.LooperThread("UrbanMapHandlerThread", false);
            handlerRef = new AtomicReference<>(null);
        }
        else
        {
            handlerThread = null;
            handlerRef = null;
        }

        // The same runnables and thread kept under second names; reloadTrackState runs
        // showGoogleMap2.
        this.showGoogleMap2 = showTask;
        this.mapHiddenTask = hideTask;
        this.worker = handlerThread;

        // A pixel of 200, 100, 50 with alpha 255 comes out as 140, 70, 35 with alpha 255.
        ColorMatrix cm = new ColorMatrix();
        cm.setScale(0.7f, 0.7f, 0.7f, 1f); // dim the colours, keep alpha
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        linePaint = new Paint();
        linePaint.setColorFilter(filter);
    }

    /**
     * No separate thread: camera requests posted through postToMainThread are not run.
     */
    public MapController(Activity activity, Runnable showTask, Runnable hideTask)
    {
        this(activity, showTask, hideTask, false);
    }

    /**
     * No hide task either; removeCallbacks then runs nothing.
     */
    public MapController(Activity activity, Runnable showTask)
    {
        this(activity, showTask, null);
    }

    /**
     * Receives camera positions from the idle listener and, for follow or gesture moves, from the
     * move listener.
     */
    public interface CameraListener
    {
        public void onCameraChanged(CameraPosition newCamera);
    }

    /**
     * Applied-settings state. A BooleanFlag is fed with setOn and reports a difference through
     * isPending until consumeChange; a LongPairState is fed with setCurrent and reports one
     * through hasChanged until commitChanged. Each toggle method acts only on a reported
     * difference and only with a map.
     */
    public static class DashboardState
    {
        /**
         * Route colour: getCurrent is read as the colour of navigation route lines.
         */
        final LongPairState routeGroup;
        final LongPairState trackDetails;
        final BooleanFlag hueValue;
        final BooleanFlag paceValue;
        final BooleanFlag circleGroup;
        final BooleanFlag distanceValue;
        final BooleanFlag pathGroup;
        final BooleanFlag heartRateValue;
        final LongPairState dashGroup;
        final LongPairState clockValue;
        final BooleanFlag labelGroup;
        /**
         * Terrain and high-resolution preferences as the offline session last saw them, written by
         * offlineCallback.
         */
        final BooleanFlag displacementValue;
        final BooleanFlag altitudeValue;
        /**
         * Offline render theme as last seen by offlineCallback.
         */
        final LongPairState boundsValue;
        /** Map settings last applied; each is compared with the preference to find what changed. */
        final BooleanFlag dimMode = new BooleanFlag(), offlineMode = new BooleanFlag(), fencesDraw = new BooleanFlag(), recordingTrack = new BooleanFlag(), gpxDraw = new BooleanFlag(), routesDraw = new BooleanFlag(), routeStyle = new BooleanFlag(), sourceOption = new BooleanFlag(), fenceActive = new BooleanFlag(), tracking = new BooleanFlag(), animation = new BooleanFlag();
        /**
         * Long values compared for change: offline theme, guide colour, hash of the GPX sources,
         * traffic mode, track draw mode, tracking mode and track colour.
         */
        final LongPairState mapStyle = new LongPairState(), guideColor = new LongPairState(), gpxFiles = new LongPairState(), gestureMode = new LongPairState(), trackDraw = new LongPairState(), cameraLock = new LongPairState(), trackColor = new LongPairState();
        /**
         * Online provider id last applied, compared by applyAllSettings2 and set outright by the
         * provider picker.
         */
        final LongPairState provider = new LongPairState();

        public DashboardState()
        {
            routeGroup = new LongPairState();
            trackDetails = new LongPairState();
            hueValue = new BooleanFlag();
            paceValue = new BooleanFlag();
            circleGroup = new BooleanFlag();
            distanceValue = new BooleanFlag();
            pathGroup = new BooleanFlag();
            heartRateValue = new BooleanFlag();
            dashGroup = new LongPairState();
            clockValue = new LongPairState();
            labelGroup = new BooleanFlag();
            displacementValue = new BooleanFlag();
            altitudeValue = new BooleanFlag();
            // boundsValue starts from the default offline style id rather than from an empty pair.
            boundsValue = new LongPairState(MapCache.MapStyle.DEFAULT_STYLE.getId());
        }

        /**
         * Called by setupMap so a new map starts with no applied values; boundsValue is set back
         * to the default style instead of being reset.
         */
        public void clearAllGroups()
        {
            routeGroup.reset();
            trackDetails.reset();
            hueValue.reset();
            paceValue.reset();
            circleGroup.reset();
            distanceValue.reset();
            pathGroup.reset();
            heartRateValue.reset();
            dashGroup.reset();
            clockValue.reset();
            labelGroup.reset();
            displacementValue.reset();
            altitudeValue.reset();

            dimMode.reset();
            offlineMode.reset();
            fencesDraw.reset();
            recordingTrack.reset();
            gpxDraw.reset();
            routesDraw.reset();
            routeStyle.reset();
            sourceOption.reset();
            fenceActive.reset();
            tracking.reset();
            animation.reset();
            mapStyle.reset();
            guideColor.reset();
            gpxFiles.reset();
            gestureMode.reset();
            trackDraw.reset();
            cameraLock.reset();
            trackColor.reset();
            boundsValue.setAll(MapCache.MapStyle.DEFAULT_STYLE.getId());
        }
    }

    /**
     * Hides the view in online mode 1 and shows it otherwise; bindControls uses the result for the
     * high-resolution row.
     */
    private boolean applyModeVisibility(View fab)
    {
        boolean hasMap = true;

        if (AppPrefs.getMapOnlineMode() == 1)
        {
            hasMap = false;
        }

        ViewUtils.setVisible(fab, hasMap);

        return hasMap;
    }

    /**
     * A null view leaves the attribution reference unchanged. Attribution is shown only on a
     * map that skips fences, and in debug builds only if the preference also asks for it.
     */
    private void attachAttribution(View v)
    {
        // A null view leaves everything as it was.
        if (v != null)
        {
            attribution = v.findViewById(R.id.ourAttribution);

            if (isFenceSkipped() && (!DebugLog.isDebugEnabled() || AppPrefs.isMapShowAttribution()))
            {
                showAttribution();
                return;
            }

            // Every other case, including a ride-screen map, hides it.
            hideOverlayView();
        }
    }

    /**
     * Rebuilds the renderer with the current default radius as its maximum scale and sets it on
     * the manager; does nothing before createTileTask made a manager.
     */
    private void recreateOfflineTask()
    {
        synchronized (lock)
        {
            if (offlineDownloader != null)
            {
                offlineGuard = new ClusterRenderer(activity, googleMap, offlineDownloader);
                offlineGuard.setMaxScale(guard.defaultRadius);
                offlineDownloader.setRenderer(offlineGuard);
            }
        }
    }

    /**
     * Only request code 101 with RESULT_OK and a data Uri copies the chosen offline maps folder
     * and passes onDone to the copy. Other results do nothing, and an exception is logged, so
     * onDone does not run then.
     */
    public static void handleActivityResult(Activity activity, MapController map, int requestCode, int resultCode, Intent intent, Runnable onDone)
    {
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && intent != null)
        {
            try
            {
                Uri data = intent.getData();

                if (data != null)
                {
                    MapsSettingsFragment.copyOfflineMapsFolder(activity, data, onDone);
                    return;
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Runs once the map is ready: a cluster manager for distance markers on this map, clustered by
     * grid, then its renderer.
     */
    private void createTileTask()
    {
        synchronized (lock)
        {
            if (googleMap != null)
            {
                offlineDownloader = new ClusterManager<MetricTracker.DistanceMarker>(activity, googleMap);
                offlineDownloader.setAlgorithm(new GridClusterer());

                recreateOfflineTask();      // Initialise the renderer. Sets it on the manager.
            }
        }
    }

    /**
     * Styles a card for the current map source. In offline mode it shows the theme's icon, name
     * and colour with text2 hidden; online it shows the provider layer with its provider name and
     * shows the shop icon only for a layer that is not available. Background colours are set at
     * once; icons and texts are posted to the UI thread.
     */
    private void updateLayerCard(View view, boolean offline)
    {
        if (view != null)
        {
            final ImageView icon = view.findViewById(R.id.icon);
            final ImageView shopIcon = view.findViewById(R.id.shopIcon);
            final TextView text1 = view.findViewById(R.id.text1);
            final TextView text2 = view.findViewById(R.id.text2);

            if (offline)
            {
                // The offline card follows the theme saved in preferences, not the session's
                // current theme.
                final CardSelectDialog.SelectableItem style = MapCache.toMenuItem(MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme()));

                if (view instanceof MaterialCardView)
                {
                    ((MaterialCardView) view).setCardBackgroundColor(CardSelectDialog.getCardColor(style.getColor(), ready));
                }
                else
                {
                    // A plain view gets the card colour at alpha 32 of 255, a light tint, while a
                    // MaterialCardView gets the full colour.
                    ViewUtils.setBackgroundColor(view, MyUtils.withAlpha(CardSelectDialog.getCardColor(style.getColor(), ready), 32));
                }

                TrackingManager.postToUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewUtils.setImageResource(icon, style.getIcon());

                        TextView label = text1;

                        if (label != null)
                        {
                            ViewUtils.setText(label, style.getText());
                            ViewUtils.setTextColor(text1, CardSelectDialog.getCardTextColor(style.getColor(), TrackingManager.isNightMode(activity)));
                        }

                        ViewUtils.setVisible(text2, false);
                    }
                });

                return;
            }

            // An unknown provider id leaves the card untouched.
            final MapLayers.MapLayer layer = MapLayers.getLayerById(AppPrefs.getMapOnlineProvider());

            if (layer != null)
            {
                // The Google base layer always gets a white card.
                if (layer instanceof MapLayers.GoogleStubLayer)
                {
                    if (view instanceof MaterialCardView)
                    {
                        ((MaterialCardView) view).setCardBackgroundColor(CardSelectDialog.getCardColor(Color.WHITE, ready));
                    }
                    else
                    {
                        ViewUtils.setBackgroundColor(view, CardSelectDialog.getCardColor(Color.WHITE, ready));
                    }
                }
                else if (view instanceof MaterialCardView)
                {
                    ((MaterialCardView) view).setCardBackgroundColor(CardSelectDialog.getCardColor(layer.getColor(), ready));
                }
                else
                {
                    ViewUtils.setBackgroundColor(view, MyUtils.withAlpha(CardSelectDialog.getCardColor(layer.getColor(), ready), 32));
                }

                TrackingManager.postToUi(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewUtils.setImageResource(icon, layer.getIconRes());

                        TextView label = text1;

                        if (label != null)
                        {
                            ViewUtils.setText(label, layer.getName());
                            ViewUtils.setTextColor(text1, CardSelectDialog.getCardTextColor(layer.getColor(), TrackingManager.isNightMode(activity)));
                        }

                        TextView description = text2;

                        if (description != null)
                        {
                            ViewUtils.setText(description, layer.getProviderName());
                            ViewUtils.setTextColor(text2, CardSelectDialog.getCardTextColor(layer.getColor(), TrackingManager.isNightMode(activity)));
                        }

                        ViewUtils.setVisible(text2, true);

                        if (layer.isAvailable())
                        {
                            // The shop icon shows only for locked layers.
                            ViewUtils.setVisibility(shopIcon, View.GONE);
                            return;
                        }

                        ViewUtils.setVisibility(shopIcon, View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * The true passed as fitBounds makes drawRoutes extend the last line with a continuing chunk;
     * lines sit at z index dashLength and are coloured by chunk offset.
     */
    private void drawDashedTrack(ArrayList<MapOverlayItem> list, ChunkStore<LatLng> points, List<PatternItem> pattern, int color, float width)
    {
        drawRoutes(list, points, pattern, color, width, true, dashLength, false);
    }

    /**
     * Asks the MapView for its map; does nothing when a map is already held or no view is set.
     * Each callback remembers when its request was made, so an old answer arriving after a newer
     * one was handled is dropped.
     */
    private void requestMap()
    {
        synchronized (lock)
        {
            try
            {
                if (googleMap == null && mapView != null)
                {
                    mapView.getMapAsync(new OnMapReadyCallback()
                    {
                        // Captured when the callback object is built, which is when getMapAsync is
                        // called.
                        final long requestTime = SystemClock.elapsedRealtime();

                        @Override
                        public void onMapReady(GoogleMap map)
                        {
                            synchronized (lock)
                            {
                                // Ignore answers to requests older than the last one handled
                                if (requestTime > MapController.this.mapRequestTime && map != null)
                                {
                                    googleMap = (MapLayerState) map;
                                    // Camera listeners and the cluster manager are set up before
                                    // the screen-specific setup below uses the map.
                                    MapController.this.registerCameraListeners();
                                    MapController.this.createTileTask();
                                    // A frozen map (saved tracks) only runs its show task; the
                                    // ride screen's map binds its overlay views and sets itself up.
                                    if (isFenceSkipped()) {
                                        ThreadUtils.runSafe(showTask);
                                    } else {
                                        setRootView(activity.findViewById(R.id.mapLayout));
                                        showTrackMap();
                                    }
                                    // Recorded only after setup, so an older callback that arrives
                                    // later fails the time check.
                                    MapController.this.mapRequestTime = requestTime;
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    }

    private void showAttribution()
    {
        ViewUtils.setVisible(attribution, true);
    }

    private void hideTargetMarker()
    {
        cacheUpdater.hide();
    }

    /**
     * Fills the spinner with the offline map files and preselects the file saved in preferences,
     * found by a CacheEntry of the same file and size. A missing path or a file not in the list
     * leaves the spinner's default selection.
     */
    private void setupMapFileSpinner(Spinner spinner)
    {
        if (spinner != null)
        {
            List list = MapCache.listMapFiles();

            if (list != null)
            {
                spinner.setAdapter(new FileSpinnerAdapter(activity, R.layout.dialog_dashboard_map_file_spinner_row, list));

                String path = AppPrefs.getMapOfflineFilePath();

                if (MyUtils.isNotEmpty(path))
                {
                    File file = FileUtils.getFile(path);

                    if (file != null)
                    {
                        int index = CollectionUtils.indexOfItem(new MapCache.CacheEntry(file, FileUtils.fileSize(file)), list);

                        if (index >= 0)
                        {
                            spinner.setSelection(index, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any tile overlay has a z index below 99. Only addTileOverlays adds such overlays,
     * with negative z, so this means session tiles are on the map; heatmap 500 and weather 1000
     * and up do not count.
     */
    private boolean hasIncompleteDownloads()
    {
        boolean ok = false;

        // Find uncompleted items
        synchronized (lock)
        {
            for (MapTileItem o : overlays)
            {
                if (o.getZIndex() < 99.0f)
                {
                    ok = true;
                    break;
                }
            }
        }

        return ok;
    }

    /**
     * Removes the start marker and leaves the field null.
     */
    private void clearActiveTrack()
    {
        setCurrentTrack(null);
    }

    /**
     * The row order here (0 altitude, 1 slope, 2 speed, 3 pace, 4 duration, 5 elapsed, 6 heart
     * rate, 7 temperature) must match the position switch in bindControls and the icon switch in
     * MeterSpinnerAdapter.
     */
    private void setupTrackHueSpinner(Spinner spinner)
    {
        if (spinner != null)
        {
            ArrayList list = new ArrayList<>();
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorAltitude));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorSlope));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorSpeed));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorPace));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorDuration));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorElapsed));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorHeartRate));
            list.add(AppUtils.getCachedString(R.string.dialogMapsTrackColorTemperature));
            spinner.setAdapter(new MeterSpinnerAdapter(activity, R.layout.dialog_dashboard_map_trackhue_spinner_row, list));

            int position;

            switch (MetricType.fromCode(AppPrefs.getMapTrackColorParameter()))
            {
                case Slope:
                    position = 1;
                    break;
                case Speed:
                    position = 2;
                    break;
                case Pace:
                    position = 3;
                    break;
                case Duration:
                    position = 4;
                    break;
                case Elapsed:
                    position = 5;
                    break;
                case HeartRate:
                    position = 6;
                    break;
                case Temp:
                    position = 7;
                    break;
                // Any metric without a row here, cadence for example, selects the altitude row.
                default:
                    position = 0;
                    break;
            }

            spinner.setSelection(position, false);
        }
    }

    /**
     * Clears the tag first and removes the circle; any exception is ignored.
     */
    public static void closeSafely(Circle shape)
    {
        if (shape != null)
        {
            try
            {
                shape.setTag(null);
                shape.remove();
            }
            catch (Exception e)
            {
            }
        }
    }

    // True unless the marker already sits at the given position
    private boolean positionChanged(MapOverlayLayer marker, LatLng position)
    {
        if (marker != null)
        {
            LatLng current = marker.getPosition();

            // equals on LatLng compares the exact coordinates.
            if (current != null && current.equals(position))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * LatLngBounds.Builder.build throws when no point was included, so an empty builder gives null
     * here, as does a null builder.
     */
    public static LatLngBounds toBounds(LatLngBounds.Builder builder)
    {
        if (builder != null)
        {
            try
            {
                return builder.build();
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Removes the dummy marker; true only when there was one and a map to remove it from. The
     * field keeps the old reference, so callers null it themselves.
     */
    private boolean clearCurrent()
    {
        return tryRemovePolyline(dummyMarker);
    }

    private void clearOverlay()
    {
        tryRemovePolyline(activePolyline);
    }

    /**
     * Same pattern as closeSafely, for markers: tag cleared, removal failures ignored.
     */
    public static void closeRoute(MapOverlayLayer o)
    {
        if (o != null)
        {
            try
            {
                o.setTag(null);
                o.remove();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The wrapper lets callers pass a null onDismiss; the picker runs it after a selection.
     */
    public static void showProviderPicker(Activity activity, final Runnable onDismiss)
    {
        Runnable wrapper = new Runnable()
        {
            @Override
            public void run()
            {
                Runnable runnable = onDismiss;

                if (runnable != null)
                {
                    runnable.run();
                }
            }
        };

        ProviderPickerDialog dialog = new ProviderPickerDialog();
        dialog.setOnSelected(wrapper);
        ViewUtils.showFragment(dialog, activity);
    }

    /**
     * Same pattern for polylines; the removal loops below call it for each line before clearing
     * their lists.
     */
    public static void closeTrack(MapOverlayItem o)
    {
        if (o != null)
        {
            try
            {
                o.setTag(null);
                o.remove();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Redraws the start marker from cameraCheck's stored points even when its position has not
     * changed.
     */
    private void resetMarkers()
    {
        addStartMarker(null, null, true);
    }

    /**
     * One-item menu titled with the marker's title. Navigation leaves fullscreen, stops any
     * navigation, starts the chosen directions request and returns to fullscreen.
     */
    private void showTrackMenu(MapOverlayLayer track, final NavigationHandler.DirectionsRequest action)
    {
        ListChoiceDialog lcd = new ListChoiceDialog(activity);

        lcd.setTitleText(track.getTitle());
        lcd.addItem(R.string.menuNavigation, new Runnable()
        {
            @Override
            public void run()
            {
                ((MapPanel) getActivity(MapController.this)).setFullscreen(false);
                TrackingManager.getStatsInstance().stopNavigation();
                TrackingManager.getStatsInstance().applyRequest(action);
                ((MapPanel) getActivity(MapController.this)).setFullscreen(true);
            }
        });
        lcd.setIcon(null);
        lcd.build();
    }

    /**
     * The third argument reaches scheduleTask's high slot and pause is always false here;
     * QuickZoom posts its zooms this way with true.
     */
    private void startNavigation(CameraRequest helper, int mode, boolean pause)
    {
        scheduleTask(helper, mode, pause, false);
    }

    /**
     * Only while a map exists is the old start marker removed and p stored; without one the field
     * keeps its old value.
     */
    private void setCurrentTrack(MapOverlayLayer p)
    {
        synchronized (lock)
        {
            try
            {
                if (googleMap != null)
                {
                    tryRemovePolyline(activePolyline);

                    activePolyline = p;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Removes the finish marker by storing nothing in its place.
     */
    private void clearRoutes()
    {
        replaceFinishMarker(null);
    }

    /**
     * Note the argument order passed on: high comes before mode. The request reaches
     * UpdateRunnable only when the looper thread exists.
     */
    private void scheduleTask(CameraRequest helper, int mode, boolean high, boolean pause)
    {
        postToMainThread(ThreadUtils.wrapSafe(new UpdateRunnable(this, helper, high, mode, pause)));
    }

    // True unless the marker already sits at the given coordinates; a missing target counts as unchanged
    private boolean coordinatesChanged(MapOverlayLayer marker, LatLng position)
    {
        if (marker != null)
        {
            LatLng current = marker.getPosition();

            if (current != null)
            {
                // With a marker in place, a null target counts as unchanged; with no marker the
                // method answers true so a marker gets placed.
                if (position == null)
                {
                    return false;
                }

                if (current.latitude == position.latitude && current.longitude == position.longitude)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * high false and pause true; centerCamera, centerOnUser and zoomToBoundsWithPadding post this
     * way.
     */
    private void scheduleLowPriority(CameraRequest helper, int mode)
    {
        scheduleTask(helper, mode, false, true);
    }

    private void clearSecondary()
    {
        tryRemovePolyline(secondaryTrack);
    }

    private void showTargetMarker()
    {
        cacheUpdater.show();
    }

    /**
     * Places the finish marker at center, or at the stored point when center is null, and only
     * while markers are shown.
     */
    private void moveCamera(LatLng center)
    {
        if (animateCamera)
        {
            placeFinishMarker(center, false);
        }
    }

    /**
     * Undoes a click highlight: labelled route lines get their pattern cleared, lines without a
     * tag keep theirs. Map clicks and polyline clicks call it through resetViewState.
     */
    private void detachAllRoutes()
    {
        synchronized (lock)
        {
            for (MapOverlayItem gpxRoute : gpxRoutes)
            {
                if (gpxRoute.getTag() != null)
                {
                    gpxRoute.setPattern(null);
                }
            }
        }
    }

	private void placeFinishMarker(LatLng position, boolean allowAny)
	{
		// Nothing happens until setOnTrackStop gave a point holder.
		if (null != cameraCheckAlt)
		{
			// A given position replaces the stored finish point; null keeps it, which lets
			// refreshFinishMarker redraw at the stored point.
			if (null != position && (null == cameraCheckAlt.primary || !position.equals(cameraCheckAlt.primary)))
			{
				cameraCheckAlt.primary = position;
			}

			if (null != cameraCheckAlt.primary)
			{
				synchronized (lock)
				{
					try
					{
						// The change test uses the argument, so with a null position and an
						// existing marker only allowAny redraws.
						if (allowAny || coordinatesChanged(secondaryTrack, position))
						{
							clearRoutes();

							if (null != googleMap)
							{
								final MarkerOptions options = new MarkerOptions();
								options.position(cameraCheckAlt.primary);
								options.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(R.drawable.map_marker_finish)));
								// The anchor sits 86.7 percent across the bitmap and at its
								// bottom; the start marker uses 13.3 percent, the mirrored spot.
								options.anchor(0.867f, 1.0f);
								options.alpha(0.75f);
								options.title(AppUtils.getCachedString(R.string.mapMarkerFinish));

								replaceFinishMarker(googleMap.addMarker(options));
							}
						}
					}
					catch (Exception e)
					{
						// Do nothing
					}
				}
			}
		}
	}

	/**
	 * Flips whether distance, start and finish markers show. Turning them on redraws all three
	 * from stored state; turning them off clears the clusters, removes both markers and returns
	 * false. Without a cluster manager nothing flips and true is returned.
	 */
	private boolean toggleOfflineDownload()
	{
		boolean result = true;

		synchronized (lock)
		{
			if (null != offlineDownloader)
			{
				animateCamera = !animateCamera;

				if (animateCamera)
				{
					applyOfflineRegions(offlineRegions);

					resetMarkers();

					refreshFinishMarker();
				}
				else
				{
					clearOfflineTasks();
					clearOverlay();
					clearSecondary();

					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * The static accessors in this class give the nested and anonymous classes read and write
	 * access to private fields and methods under explicit names.
	 */
	static void setRouteVisible(MapController currentClass, boolean value)
	{
		currentClass.followEnabled = value;
	}

	/**
	 * Adds the markers to the cluster manager and reclusters; while markers are switched off
	 * nothing is added and the stored collection waits for the next switch-on.
	 */
	private void applyOfflineRegions(Collection<MetricTracker.DistanceMarker> value)
	{
		if (null != value)
		{
			synchronized (lock)
			{
				if (animateCamera)
				{
					if (null != offlineDownloader)
					{
						offlineDownloader.addItems(value);
						offlineDownloader.recluster();
					}
				}
			}
		}
	}

	/**
	 * allowAny true redraws the finish marker at the stored point even when it has not moved.
	 */
	private void refreshFinishMarker()
	{
		placeFinishMarker(null, true);
	}

	static void setOfflineStarted(MapController currentClass, boolean value)
	{
		currentClass.hasAttribution = value;
	}

	/**
	 * Places a fully transparent marker at the position and opens its info window 25 ms later on
	 * the UI thread, so the title shows as a popup with no visible pin. Any previous dummy marker
	 * is removed first.
	 */
	private void placeDummyMarker(LatLng position, String title)
	{
		synchronized (lock)
		{
			try
			{
				// The old reference is dropped only when the removal happened.
				if (clearCurrent())
				{
					dummyMarker = null;
				}

				if (null != googleMap)
				{
					final MarkerOptions options = new MarkerOptions();
					options.position(position);
					options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_dummy));
					options.anchor(0.5f, 0.5f);
					options.alpha(0.0f);
					options.title(title);

					final MapOverlayLayer marker = googleMap.addMarker(options);
					if (null != marker)
					{
						TrackingManager.postDelayedToUi(new Runnable()
						{
							@Override
							public void run()
							{
								marker.showInfoWindow();
							}
						}, 25);
					}

					dummyMarker = marker;
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Only with a map is the old finish marker removed and value stored; without one nothing
	 * changes.
	 */
	private void replaceFinishMarker(MapOverlayLayer value)
	{
		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					tryRemovePolyline(secondaryTrack);
					secondaryTrack = value;
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the UI thread under guardLock: GoogleMap.clear removes every shape in one call, so
	 * the lists are only emptied afterwards, not walked. The per-overlay flags and the place and
	 * location markers are reset too.
	 */
	private void clearAllOverlays()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Local named guard shadows the MapDefaults field of the same name inside this
					// runnable.
					final Object guard = MapController.this.guardLock;

					synchronized (guard)
					{
						if (null != getGoogleMap(MapController.this))
						{
							try
							{
								getGoogleMap(MapController.this).clear();
							}
							catch (Exception e)
							{
								// Do nothing
							}
						}

						MapController.this.gpxRoutes.clear();
						MapController.this.gpxRoutesOffline.clear();
						MapController.this.markersOffline.clear();
						MapController.this.cachedTiles.clear();
						MapController.this.tracks.clear();
						MapController.this.visibleTiles.clear();
						MapController.this.altRoutes.clear();
						MapController.this.failedTiles.clear();

						setCameraChanging(MapController.this, false);
						setRouteCenterLocked(MapController.this, false);

						getLayers(MapController.this).labelGroup.setOn(false);

						if (null != MapController.this.markers)
						{
							MapController.this.markers.clear();
						}
						MapController.this.cameraHandler.clear();

						MapController.this.cameraUpdater.clearMarkers();

						MapController.this.elevationVisible = false;
						MapController.this.overlays.clear();
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		});
	}

	/**
	 * Order matters: clusters, start marker and finish marker are removed while the map is still
	 * held; after releaseMap2 drops it, resetOverlayLayers and clearCurrent only clear local
	 * state.
	 */
	public void release()
	{
		clearOfflineTasks();
		clearActiveTrack();
		clearRoutes();
		releaseMap2();
		resetOverlayLayers();
		clearCurrent();
	}

	/**
	 * Sorts the array in place and returns its smallest value, or -1 when any value is negative.
	 * Example: {12, 9, 15} becomes {9, 12, 15} and gives 9; {12, -1, 15} gives -1. Callers keep a
	 * second, unsorted copy because of the in-place sort.
	 */
	private int smallestNonNegative(int[] array)
	{
		Arrays.sort(array);

		int result = -1;

		for (final int value : array)
		{
			if (value < 0)
			{
				return -1;
			}
			else if (result < 0)
			{
				result = value;
			}
		}

		return result;
	}

	static void setRouteCenterLocked(MapController currentClass, boolean value)
	{
		currentClass.panelMoving = value;
	}

	/**
	 * Adds a blue-hued marker (hue 220 of 360) with its info window open, unless PlaceHistory
	 * already holds an item with this position and title. The tag carries the directions request
	 * that the info window click opens.
	 */
	private void addLabeledMarker(LatLng position, String title, CharSequence description, Object tag)
	{
		if (null != position && null != title)
		{
			synchronized (lock)
			{
				try
				{
					if (cameraHandler.addIfAbsent(new LocationItem(position, title)))
					{
						if (null != googleMap)
						{
							final MarkerOptions options = new MarkerOptions();
							options.position(position);
							options.icon(BitmapDescriptorFactory.defaultMarker(220.0f));
							options.alpha(0.75f);
							options.title(title);
							if (null != description)
							{
								options.snippet(description.toString());
							}

							final MapOverlayLayer marker = googleMap.addMarker(options);
							if (null != marker)
							{
								marker.showInfoWindow();
								marker.setTag(tag);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}
	}

	/**
	 * Null without a map or when reading the camera throws.
	 */
	private CameraPosition getCameraPosition()
	{
		try
		{
			return (null != googleMap ? googleMap.getCameraPosition() : null);
		}
		catch (Exception e)
		{
			// Ignore
		}

		return null;
	}

	/**
	 * Adds one overlay per session layer, but only when no session overlay is on the map yet. Z
	 * indexes count up from minus the layer count, so three layers get -3, -2 and -1, and z
	 * advances only for overlays actually added. When session overlays exist afterwards, the base
	 * map type is set to none so only the tiles draw, and true is returned.
	 */
	private boolean addTileOverlays()
	{
		boolean result = false;

		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					if (!hasIncompleteDownloads() && null != mapSession)
					{
						final List<TileLayer> tileLayers = mapSession.getLayersCopy();

						float zIndex = -tileLayers.size();

						for (TileLayer layer : tileLayers)
						{
							TileOverlayOptions options = new TileOverlayOptions()
									.tileProvider(layer)
									.zIndex(zIndex)
									.transparency(layer.getOpacity())
									.fadeIn(true);
							MapTileItem tileOverlay = googleMap.addTileOverlay(options);
							if (null != tileOverlay)
							{
								overlays.add(tileOverlay);

								zIndex++;
							}
						}
					}

					if (hasIncompleteDownloads())
					{
						googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
						result = true;
					}
				}
			}
			catch (final Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return result;
	}

	/**
	 * During a follow move it stamps the time and keeps the location queue live for ten seconds.
	 */
	private void applyTracking()
	{
		if (autoFollow)
		{
			setLastTimestamp(MyUtils.getTimestamp());
			cameraAnimator.startLocationUpdates();
		}
	}

	static void setCameraChanging(MapController currentClass, boolean value)
	{
		currentClass.attributionShown = value;
	}

	/**
	 * Returns the first item of the first chunk whose first item is not null. Example: chunks [],
	 * [A, B], [C] give A; the loop returns on the next chunk once a result is set.
	 */
	private LatLng findFirstLatLng(ChunkStore<LatLng> value)
	{
		LatLng result = null;

		if (null != value)
		{
			for (Object item : value.chunks)
			{
				final ChunkStore.Chunk chunk = (ChunkStore.Chunk) item;

				if (null != result)
				{
					return result;
				}

				result = (LatLng) CollectionUtils.firstOfList(chunk.items);
			}
		}

		return result;
	}

	/**
	 * Detaches the map session: its tile overlays and listener are removed and the field is
	 * nulled, so the next switchTrackFile or startTrackFromTemplate can attach a new cache.
	 */
	private void onCameraStart()
	{
		synchronized (lock)
		{
			try
			{
				removeReadyTileOverlays();
				if (null != mapSession)
				{
					mapSession.removeListener(offlineCallback);
					mapSession = null;
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	/**
	 * During follow or gesture moves it records activity in the zoom gate, stamps the time and
	 * keeps the zoom queue live for ten seconds.
	 */
	private void updateTimestamps()
	{
		if (autoFollow || busy)
		{
			final long now = MyUtils.getTimestamp();
			messageQueue.update(null, 1, now);

			setLastSaveTime(now);

			cameraAnimator.startZoomUpdates();
		}
	}

	static Activity getActivity(MapController currentClass)
	{
		return currentClass.activity;
	}

	static void setZoomChanged(MapController currentClass, boolean value)
	{
		currentClass.dirty = value;
	}

	/**
	 * Removes only the session overlays (z below 99), leaving heatmap and weather overlays on the
	 * map.
	 */
	private void removeReadyTileOverlays()
	{
		synchronized (lock)
		{
			try
			{
				for (final Iterator<MapTileItem> iterator = overlays.iterator(); iterator.hasNext(); )
				{
					final MapTileItem tileOverlay = iterator.next();
					if (tileOverlay.getZIndex() < 99)
					{
						tileOverlay.remove();
						iterator.remove();
					}
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	/**
	 * Highlights by Prefs.getMapLayer: 1 the first view, 4 the second, 2 the third. bindControls
	 * passes its terrain view second and its hybrid view third, matching the layers those buttons
	 * set.
	 */
	private void updateMapButtons(View streets, View satellite, View terrain)
	{
		final int mapType = Prefs.getMapLayer();

		if (null != streets)
		{
			if (mapType == 1)
			{
				ViewUtils.setBackgroundResource(streets, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(streets, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}

		if (null != satellite)
		{
			if (mapType == 4)
			{
				ViewUtils.setBackgroundResource(satellite, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(satellite, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}

		if (null != terrain)
		{
			if (mapType == 2)
			{
				ViewUtils.setBackgroundResource(terrain, R.drawable.dialog_dashboard_map_button_selected);
			}
			else
			{
				ViewUtils.setBackgroundResource(terrain, R.drawable.dialog_dashboard_map_button_unselected);
			}
		}
	}

	static CameraListener getCameraListener(MapController currentClass)
	{
		return currentClass.cameraListener;
	}

	static void setMapMoved(MapController currentClass, boolean value)
	{
		currentClass.elevationVisible = value;
	}

	/**
	 * Only a RideScreen has the activity menu refreshed.
	 */
	private void refreshActivityMap()
	{
		if (activity instanceof RideScreen)
		{
			((RideScreen) activity).getMenu().refreshActivityMenu();
		}
	}

	static ThreadUtils.WaitLock getProgressHandle(MapController currentClass)
	{
		return currentClass.layerRegistry;
	}

	static Semaphore getRenderSemaphore(MapController currentClass)
	{
		return currentClass.downloadPermits;
	}

	public static void setAutoFollow(MapController currentClass, boolean value)
	{
		currentClass.autoFollow = value;
	}

	static LocationCamera getOverlayHelper(MapController currentClass)
	{
		return currentClass.cameraAnimator;
	}

	static void setUserGesture(MapController currentClass, boolean value)
	{
		currentClass.busy = value;
	}

	public static double[] getDefaultLocation()
	{
		// Fallback coordinates, replaced by the best known location when available
		final double[] latLon = new double[] { -18.9008685, 47.5270851 };

		// The fallback stays only when TrackingManager.containsPoint accepts it; otherwise the
		// current location replaces it when one is known.
		if (!TrackingManager.containsPoint(latLon))
		{
			final Location loc = TrackingManager.getCurrentLocation();
			if (null != loc)
			{
				latLon[0] = loc.getLatitude();
				latLon[1] = loc.getLongitude();
			}
		}

		return latLon;
	}

	/**
	 * Refreshes the heatmap tiles, then reapplies the heatmap preference.
	 */
	public void resetCamera()
	{
		clearOverlays2();
		resetCameraPosition();
	}

	private void updateGestureState(int value)
	{
		synchronized (lock)
		{
			try
			{
				// Value 2 always turns buildings and indoor maps off. Any other value makes both
				// follow the show-buildings flag.
				if (value != 2)
				{
					if (null != googleMap)
					{
						// The show-buildings preference is read through the flag that
						// refreshNightMode keeps, not from preferences directly.
						final boolean enabled = featureFlags.sourceOption.isOn();
						googleMap.setBuildingsEnabled(enabled);
						googleMap.setIndoorEnabled(enabled);
					}
				}
				else if (null != googleMap)
				{
					googleMap.setBuildingsEnabled(false);
					googleMap.setIndoorEnabled(false);
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}

	/**
	 * Stores the markers so they can be restored, clears the old clusters, then adds the new ones
	 * (unless markers are switched off).
	 */
	private void setOfflineRegions(Collection<MetricTracker.DistanceMarker> value)
	{
		synchronized (lock)
		{
			this.offlineRegions = value;

			clearOfflineTasks();

			applyOfflineRegions(value);
		}
	}

	static DashboardState getLayers(MapController currentClass)
	{
		return currentClass.featureFlags;
	}

	static void setOfflineLoaded(MapController currentClass, boolean value)
	{
		currentClass.active = value;
	}

	static MapCache getOfflineOverlay(MapController currentClass)
	{
		return currentClass.mapSession;
	}

	static void setLastUpdateTime(MapController currentClass, long value)
	{
		currentClass.lastUpdateTime = value;
	}

	/**
	 * With a map it resets the radar's current frame and rebuilds the heatmap overlay; isRecording
	 * runs the heatmap's updateTiles.
	 */
	private void refreshCameraIfReady()
	{
		if (isMapReady())
		{
			refreshCameraBounds();

			isRecording();
		}
	}

	/**
	 * Three listeners form one cycle per move: move-started decides the gesture and follow flags,
	 * move keeps timers alive and notifies, and idle updates the panels and radar, notifies,
	 * learns a zoom offset after a gesture, then clears the per-move flags.
	 */
	private void registerCameraListeners()
	{
		synchronized (lock)
		{
			try
			{
				if (null != googleMap)
				{
					googleMap.setOnCameraIdleListener(new MapLayerState.OnCameraIdleListener()
					{
						@Override
						public void onCameraIdle()
						{
							CameraPosition cameraPosition = null;

							try
							{
								cameraPosition = getGoogleMap(MapController.this).getCameraPosition();

								// The scale bar gets the distance from the near-left to the
								// far-right corner, a diagonal of the visible region, together
								// with the map view's width.
								final VisibleRegion visibleRegion = getGoogleMap(MapController.this).getProjection().getVisibleRegion();
								final LatLng visLeftBottom = visibleRegion.nearLeft;
								final LatLng visRightTop = visibleRegion.farRight;

								final double screenWidth = MyUtils.getDistance(
										visLeftBottom.latitude, visLeftBottom.longitude,
										visRightTop.latitude, visRightTop.longitude);
								if (null != MapController.this.getMapView())
								{
									MapController.this.scaleBar.update(MapController.this.getMapView().getWidth(), screenWidth);
								}

								// Quick zoom remembers the settled target so its later zooms keep
								// the same centre.
								MapController.this.quickZoom.updateCameraState(visibleRegion.latLngBounds, cameraPosition);

								MapController.this.cameraTask.onCameraChanged(cameraPosition);

								MapController.this.applyTracking();

								MapController.this.updateTimestamps();
							}
							catch (final Exception e)
							{
								DebugLog.logThrowable(e);
							}

							try
							{
								// Runs in its own try so a failing camera read above still
								// notifies the listener, with a null position.
								if (null != getCameraListener(MapController.this))
								{
									getCameraListener(MapController.this).onCameraChanged(cameraPosition);
								}
							}
							catch (Exception e)
							{
								DebugLog.logThrowable(e);
							}

							MapController.this.scaleBar.refreshLoading();

							// After a user gesture, the settled zoom teaches LocationCamera an
							// offset to its speed-based zoom.
							if (isUserGesture(MapController.this) && null != cameraPosition)
							{
								getOverlayHelper(MapController.this).onSpeed(cameraPosition.zoom);
							}
							// Per-move flags are cleared so the next move starts fresh.
							setZoomChanged(MapController.this, false);
							setMapMoved(MapController.this, false);
							setOfflineLoaded(MapController.this, false);
							setAutoFollow(MapController.this, false);
							setUserGesture(MapController.this, false);

							getTaskScheduler(MapController.this).run();

							resetCameraState(MapController.this);

							refreshMarkers(MapController.this);
						}
					});

					googleMap.setOnCameraMoveStartedListener(new MapLayerState.OnCameraMoveStartedListener()
					{
						@Override
						public void onCameraMoveStarted(int reason)
						{
							setZoomChanged(MapController.this, true);

							// Skipped while the moved flag is set, which only clearAllOverlays and
							// the idle listener write, both to false.
							if (!isMapMoved(MapController.this))
							{
								// Reasons 1 and 2 are the Maps API's REASON_GESTURE and
								// REASON_API_ANIMATION; those, a locked route centre or following
								// mark the move as user-made.
								if (MapController.this.panelMoving || reason == 2 || reason == 1 || isRouteVisible(MapController.this))
								{
									setUserGesture(MapController.this, true);
								}

								// A gesture (reason 1) also counts as follow, so both flags can be
								// set at once.
								setAutoFollow(MapController.this, !isUserGesture(MapController.this) || reason == 1);

								MapController.this.applyTracking();

								MapController.this.updateTimestamps();
							}
						}
					});

					googleMap.setOnCameraMoveListener(new MapLayerState.OnCameraMoveListener()
					{
						@Override
						public void onCameraMove()
						{
							MapController.this.applyTracking();

							MapController.this.updateTimestamps();

							// Listeners hear about intermediate positions only for follow or
							// gesture moves.
							if (isAutoFollow(MapController.this) || isUserGesture(MapController.this))
							{
								notifyCameraReady(MapController.this);

								onCameraMoved(MapController.this);
							}
						}
					});
				}
			}
			catch (Exception e)
			{
				// Do nothing
			}
		}
	}

	static MapLayerState getGoogleMap(MapController currentClass)
	{
		return currentClass.googleMap;
	}

	static void setDensityLevel(MapController currentClass, int value)
	{
		currentClass.densityLevel = value;
	}

	static List getDashPattern(MapController currentClass)
	{
		return currentClass.dashPattern;
	}

	static void setDensityCount(MapController currentClass, int value)
	{
		currentClass.counter = value;
	}

	/**
	 * Two polygons are added per fence. The first has the stroke color and the fill. The second
	 * uses white at the stroke color's alpha and has no fill. Their patterns are opposite
	 * (dash-gap versus gap-dash), with dash and gap both equal to the width, so the two colors
	 * alternate along the outline.
	 */
	private void addPolygons(ArrayList<MapMarker> result, ArrayList<GeoFence> fences, int strokeColor, float transparency, int fillColor)
	{
		// Each fence corner list is added to both polygons; a failure stops the remaining fences
		// silently.
		synchronized (lock)
		{
			if (null != result && null != fences)
			{
				try
				{
					for (GeoFence fence : fences)
					{
						final PolygonOptions options = new PolygonOptions();
						options.strokeColor(strokeColor);
						options.strokeWidth(transparency);
						options.strokePattern(Arrays.<PatternItem>asList(new Dash(transparency), new Gap(transparency)));
						options.fillColor(fillColor);
						// Joint type 1 is the Maps API's JointType.BEVEL.
						options.strokeJointType(1);

						final PolygonOptions strokeOptions = new PolygonOptions();
						// White at the stroke colour's alpha, so both dash colours share one
						// opacity.
						strokeOptions.strokeColor(MyUtils.colorWithAlpha(Color.WHITE, Color.alpha(strokeColor)));
						strokeOptions.strokeWidth(transparency);
						strokeOptions.strokePattern(Arrays.<PatternItem>asList(new Gap(transparency), new Dash(transparency)));
						strokeOptions.strokeJointType(1);

						options.addAll(fence.getCorners());
						strokeOptions.addAll(fence.getCorners());

						if (null != googleMap)
						{
							final MapMarker polygon = googleMap.addPolygon(options);
							if (null != polygon)
							{
								CollectionUtils.appendItem(result, polygon);
							}

							final MapMarker strokePolygon = googleMap.addPolygon(strokeOptions);
							if (null != strokePolygon)
							{
								CollectionUtils.appendItem(result, strokePolygon);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Do nothing
				}
			}
		}
	}

	static boolean isRouteVisible(MapController currentClass)
	{
		return currentClass.followEnabled;
	}

	static void resetViewState(MapController currentClass)
	{
		currentClass.detachAllRoutes();
	}

	static boolean isZoomChanged(MapController currentClass)
	{
		return currentClass.dirty;
	}

	static void placeDummyMarkerOn(MapController currentClass, LatLng position, String title)
	{
		currentClass.placeDummyMarker(position, title);
	}

	static boolean isMapMoved(MapController currentClass)
	{
		return currentClass.elevationVisible;
	}

	static CameraUpdate buildRouteStyle(MapController currentClass, CameraRequest request)
	{
		return currentClass.buildCameraUpdate(request);
	}

	private boolean hasConnectivity()
	{
		return cacheHelper.updateTiles();
	}

	static boolean isMapReady(MapController currentClass)
	{
		return currentClass.ready;
	}

	static void updateLayersNow(MapController currentClass)
	{
		currentClass.resetSession();
	}

	/**
	 * Passes the colour and its own alpha to MyUtils.blendAlpha; gives the colour of the companion
	 * line drawn with each route.
	 */
	public static int withAlphaBlend(int color)
	{
		return MyUtils.blendAlpha(color, Color.alpha(color));
	}

	/**
	 * Width 11 at z index strokeWidth.
	 */
	private void addRouteLines(ArrayList<MapOverlayItem> lines, ChunkStore<LatLng> segments, int color)
	{
		addRouteLinesWidth(lines, segments, color, 11);
	}

	static boolean isAutoFollow(MapController currentClass)
	{
		return currentClass.autoFollow;
	}

	/**
	 * Keeps the settled camera in TrackingManager's camera store, so a new map opens where this
	 * one was left. Nothing is stored without a map.
	 */
	static void resetCameraState(MapController currentClass)
	{
		final CameraPosition position = currentClass.getCameraPosition();

		if (null != position)
		{
			// Target, zoom and bearing go into the store's location, speed and altitude slots.
			TrackingManager.updateLocation(position.target.latitude, position.target.longitude);
			TrackingManager.setSpeed(position.zoom);
			TrackingManager.setAltitude(position.bearing);
		}
	}

	/**
	 * Lets the cluster manager recluster for the settled camera.
	 */
	static void refreshMarkers(MapController currentClass)
	{
		currentClass.cancelOfflineTask();
	}

	public static int getFullOpacityColor(int alpha)
	{
		return MyUtils.colorWithAlpha(Color.WHITE, 255);
	}

	/**
	 * No pattern, fitBounds true so continuing chunks extend the last line, z index strokeWidth,
	 * offset colouring on.
	 */
	private void addRouteLinesWidth(ArrayList<MapOverlayItem> lines, ChunkStore<LatLng> segments, int color, float width)
	{
		drawRoutes(lines, segments, null, color, width, true, strokeWidth, false);
	}

	private void stopRenderer()
	{
		cameraTask.resetCurrent();
	}

	public static boolean isUserGesture(MapController currentClass)
	{
		return currentClass.busy;
	}

	/**
	 * True from the start of a camera move until the camera is idle again.
	 */
	public boolean isMoving()
	{
		// Reads the flag the move-started listener sets and the idle listener clears.
		return isZoomChanged(this);
	}

	/**
	 * True while the camera runs a move that was not started by a user gesture.
	 */
	public boolean isAnimating()
	{
		// Reads the follow flag, set when a move does not count as a user gesture or comes from a
		// gesture.
		return isAutoFollow(this);
	}

	public void startFollowing()
	{
		// While following, every move that starts counts as a user gesture.
		setRouteVisible(this, true);
		// The map switched on shows the search icon afresh: its fade, which may have run out while the map was off, runs again.
		cameraState2.hide();
		// Showing again after hide runs the fade from its start.
		cameraState2.updateVisibility();
	}

	public void stopFollowing()
	{
		setRouteVisible(this, false);
	}

	/**
	 * Value 0 disables the control, any other value enables it.
	 */
	static void applyViewVisibility(MapController currentClass, View control, int value)
	{
		currentClass.setControlVisible(control, value);
	}
    private volatile View mapCardContainer = null;
    /**
     * Tag of each drawn polyline: the chunk's label and its offset, stored as distance. The click
     * listener shows text, and drawRoutes compares distance with a continuing chunk's offset to
     * decide on recolouring.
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
     * Turns each non-empty chunk into a polyline added to containerRef. With fitBounds true, a
     * first chunk that is not open is appended to the last line already in the list. Otherwise a
     * new line gets a colour from the chunk offset (unless useParentColor or the offset is
     * negative) and width from width, else the chunk's weight, else 11. Any exception stops the
     * remaining chunks silently.
     */
    private void drawRoutes(final ArrayList<MapOverlayItem> containerRef, final ChunkStore<LatLng> src,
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
                        // Only the first chunk of each call may extend an earlier line; every
                        // later chunk starts a new one.
                        boolean first = true;

                        for (ChunkStore.Chunk<LatLng> chunk : chunks)
                        {
                            if ( (null != chunk) && !chunk.items.isEmpty() )
                            {
                                // A continuing first chunk is appended to the last polyline instead of starting a new one
                                if ( fitBounds && first && !containerRef.isEmpty() && !chunk.open )
                                {
                                    final MapOverlayItem previousRoute = CollectionUtils.lastOfList(containerRef);

                                    if (null != previousRoute)
                                    {
                                        // The list returned by getPoints is extended and set back,
                                        // since a polyline takes its points only through
                                        // setPoints.
                                        List<LatLng> points = previousRoute.getPoints();
                                        if (null == points)
                                        {
                                            points = new ArrayList<LatLng>();
                                        }

                                        points.addAll(chunk.items);

                                        previousRoute.setPoints(points);

                                        final LabelInfo li = (LabelInfo) previousRoute.getTag();
                                        if (!useParentColor && (null != li))
                                        {
                                            // Recolours only when the offset differs from the
                                            // tag's and is valid; the tag itself keeps its first
                                            // value.
                                            if ( (li.distance != chunk.offset) && (chunk.offset >= 0) )
                                            {
                                                previousRoute.setColor( MetricTracker.colorFor(chunk.offset, color) );
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    final PolylineOptions options = new PolylineOptions();

                                    // Example: useParentColor true, or offset -1, gives the plain
                                    // colour; offset 0.4 without parent colouring gives
                                    // MetricTracker.colorFor(0.4, color).
                                    final int polylineColor = ( !useParentColor && (chunk.offset >= 0) ) ? MetricTracker.colorFor(chunk.offset, color) : color;
                                    // Example: width 0 and chunk weight 3 give 3; width 0 and
                                    // weight 0 give 11.
                                    final float polylineWidth = (width > 0) ? width : ( (chunk.weight > 0) ? chunk.weight : 11.0F);

                                    // Joint type 2 is JointType.ROUND.
                                    options.jointType(2);
                                    options.startCap(new RoundCap());
                                    options.color( polylineColor );
                                    options.zIndex(zIndex);
                                    options.pattern(pattern);
                                    options.width( polylineWidth );
                                    options.addAll(chunk.items);

                                    // Only navigation route lines with a label answer clicks.
                                    if ( (containerRef == gpxRoutes) && (chunk.label != null) )
                                    {
                                        options.clickable(true);
                                    }

                                    if (null != googleMap)
                                    {
                                        final MapOverlayItem mapItem = googleMap.addPolyline(options);
                                        if (null != mapItem)
                                        {
                                            mapItem.setTag(new LabelInfo(chunk.label, chunk.offset));

                                            CollectionUtils.appendItem(containerRef, mapItem);
                                        }
                                    }
                                }
                            }

                            // Set even for an empty or null first chunk, which also ends the
                            // chance to append.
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
     * Animated refresh.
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
        return controller.applyModeVisibility(view);
    }

    /**
     * center true starts a TrackLoadTask; false draws the stored route into gpxRoutes through
     * loadRouteCamera, which always receives false here.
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
        controller.setupMapFileSpinner(spinner);
    }

    private void hideOverlayView()
    {
        ViewUtils.setVisible(attribution, false);
    }

    static ArrayList accessGpxRoutesOffline(MapController controller)
    {
        return controller.gpxRoutesOffline;
    }

    static void accessBindPlaceMarker(MapController controller, MapOverlayLayer marker, NavigationHandler.DirectionsRequest result)
    {
        marker.setTag(result);
    }

    /**
     * Width 10, plain colour, z index dashLength.
     */
    private void drawRoutesDefault(final ArrayList<MapOverlayItem> containerRef, final ChunkStore<LatLng> src,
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
        controller.moveCamera(lng);
    }

    /**
     * Bounds win: newLatLngBounds uses zoomLevel as padding in pixels. Otherwise each field
     * overrides the current camera: speed is an absolute zoom, altitude a zoom delta, accuracy the
     * tilt, bearing the bearing. Example: current zoom 14, speed 0 and altitude 3 give 17; speed
     * 15 and altitude -3 give 12. Null without a request or without a current camera.
     */
    private CameraUpdate buildCameraUpdate(final CameraRequest m)
    {
        CameraUpdate result = null;

        if (null != m)
        {
            if ( m.hasBounds() )
            {
                result = CameraUpdateFactory.newLatLngBounds(m.getBounds(), m.getZoomLevel());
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

                    if ( m.hasSpeed() )
                    {
                        if ( m.hasAltitude() )
                        {
                            newCameraPosition.zoom( (float) ( m.getSpeed() + m.getAltitude() ) );
                        }
                        else
                        {
                            newCameraPosition.zoom( (float) m.getSpeed() );
                        }
                    }
                    else
                    {
                        if ( m.hasAltitude() )
                        {
                            newCameraPosition.zoom( (float) ( oldCameraPosition.zoom + m.getAltitude() ) );
                        }
                        else
                        {
                            newCameraPosition.zoom( oldCameraPosition.zoom );
                        }
                    }

                    if ( m.hasBearing() )
                    {
                        newCameraPosition.bearing( (float) m.getBearing() );
                    }
                    else
                    {
                        newCameraPosition.bearing( oldCameraPosition.bearing );
                    }

                    if ( m.hasAccuracy() )
                    {
                        newCameraPosition.tilt( (float) m.getAccuracy() );
                    }
                    else
                    {
                        newCameraPosition.tilt( oldCameraPosition.tilt );
                    }

                    result = CameraUpdateFactory.newCameraPosition( newCameraPosition.build() );
                }
            }
        }

        return result;
    }

    /**
     * Plain colour and z index dashLength; the import task uses it with widths 4 and 2.
     */
    private void drawRoutesWidth(final ArrayList<MapOverlayItem> containerRef, final ChunkStore<LatLng> src,
                                 int color, float lineWidth)
    {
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

    /**
     * Empties the cluster manager's marker and polygon collections and its items, then reclusters
     * the empty set.
     */
    private void clearOfflineTasks()
    {
        synchronized(lock)
        {
            if (null != offlineDownloader)
            {
                offlineDownloader.getMarkerCollection().clear();
                offlineDownloader.getPolygonCollection().clear();

                offlineDownloader.clearItems();
                offlineDownloader.recluster();
            }
        }
    }

    static ArrayList accessFailedTiles(MapController controller)
    {
        return controller.failedTiles;
    }

    static void accessApplyCameraRequest(MapController controller, CameraRequest request, int mode, boolean flag)
    {
        controller.startNavigation(request, mode, flag);
    }

    /**
     * Flushes TrackingManager storage; TrackLoadTask calls it before reading the live ride.
     */
    private void resetSession()
    {
        synchronized(lock)
        {
            final TrackingManager m = TrackingManager.peekInstance();
            if (null != m)
            {
                m.flushStorage();
            }
        }
    }

    /**
     * Removes a marker held in one of the marker fields; true only when it was given and a map
     * exists. The caller's field is left as it was.
     */
    private boolean tryRemovePolyline(final MapOverlayLayer polyline)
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
                        polyline.remove();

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
        controller.scheduleLowPriority(request, mode);
    }

    /**
     * Forwards the idle event to the cluster manager.
     */
    private void cancelOfflineTask()
    {
        synchronized(lock)
        {
            if (null != offlineDownloader)
            {
                offlineDownloader.onCameraIdle();
            }
        }
    }

    /**
     * Draws navigation's route locations when forced or when the store is dirty, then passes the
     * first point and the saved first location to animateCameraTo for the start marker.
     */
    private void updateCameraForRoute(final boolean force)
    {
        synchronized(loadLock)
        {
            TrackingManager myInstance = TrackingManager.peekInstance();
            final ChunkStore<LatLng> src = (null != myInstance) ? myInstance.getRouteLocations() : null;
            if ( (null != src) && ( force || src.dirty ) )
            {
                addRouteLines(gpxRoutes, src, (int) featureFlags.routeGroup.getCurrent());
                drawRoutesDefault(gpxRoutesOffline, src, withAlphaBlend((int) featureFlags.routeGroup.getCurrent()));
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

    /**
     * Enables the control for a nonzero mode, with the animation flag true.
     */
    private void setControlVisible(View control, int mode)
    {
        setControlState(control, mode, true);
    }

    /**
     * Does nothing while a TrackLoadTask runs; otherwise draws the stored route when center is set
     * or the store is dirty.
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
                    addRouteLines(gpxRoutes, routeGuard, (int) featureFlags.routeGroup.getCurrent());
                    drawRoutesDefault(gpxRoutesOffline, routeGuard, withAlphaBlend(
                            (int) featureFlags.routeGroup.getCurrent()));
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
        controller.refreshActivityMap();
    }

    /**
     * State 0 disables and any other value enables; a ControlButton also gets enable, which
     * bindControls passes as false for initial states.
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

    /**
     * Counts as user activity for the activity's own timers.
     */
    private void notifyUserInteraction()
    {
        activity.onUserInteraction();
    }

    static MapCache.MapListener accessMapCacheCallback(MapController controller)
    {
        return controller.offlineCallback;
    }

    static void accessRefreshOverlays(MapController controller)
    {
        controller.addTileOverlays();
    }

    private boolean updateOfflineButton(View view)
    {
        final int mode = Prefs.getMapLayer();
        boolean visible = true;

        // Mode 1 needs a provider with map types (MapCache storage), other modes the Google layer
        if ( (1 == mode) ? !MapCache.hasStorage() : !MapCache.hasRouteStorage() )
        {
            visible = false;
        }

        // bindControls uses the returned visibility for the hill-shading row.
        ViewUtils.setVisible(view, visible);

        return visible;
    }

    /**
     * True once onMapReady accepted a map and until releaseMap2.
     */
    public boolean isMapReady()
    {
        synchronized(lock)
        {
            return (null != googleMap);
        }
    }

    /**
     * cancel(false) asks the task to stop; it checks isCancelled before each file and before
     * drawing progress. The field is nulled in any case.
     */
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

    /**
     * The my-location layer is refreshed only on a ride-screen map; the radar frame is refreshed
     * on any map.
     */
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

    /**
     * Null switches the next TrackLoadTask to the live ride.
     */
    public void setTrackSource(StorageHolder holder)
    {
        mapRenderer = holder;
    }

    public boolean getBoundsFlag()
    {
        return boundsBuilder.isOn();
    }

    /**
     * Any previous navigation import is cancelled before a new one is started in parallel.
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
     * Posts to the controller's own looper thread, not the UI thread; false when there is no such
     * thread or posting throws.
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
        cameraState.setPanelView(view);
    }

    /**
     * Waits until the live ride is loaded and weather is on.
     */
    public void refreshTileLoader()
    {
        if ( isMapLoaded() && cameraTask.isActiveLoad() )
        {
            cameraTask.onRefresh();
        }
    }

    public boolean isMapLoaded()
    {
        return mapLoaded;
    }

    /**
     * Draws the live ride's track into tracks with the preference colour, when forced or when the
     * store is dirty.
     */
    public void loadTrackRoute(boolean force)
    {
        final TrackingManager myInstance = TrackingManager.peekInstance();
        final ChunkStore<LatLng> src = (null != myInstance) ? myInstance.getTrackRoute(force) : null;
        if ( (null != src) && ( force || src.dirty ) )
        {
            final int color = Prefs.getMapTrackColor();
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
     * Ten seconds minus the time since the last activity stamp, in ms. Example: 9,700 ms elapsed
     * leaves 300 ms, which isInteractionExpiring counts as expiring (below 400).
     */
    public long getInteractionTimeLeft()
    {
        return UnitConverter.nanosToMillisLong(UnitConverter.secondsToNanos(10.0) - UnitConverter.millisToNanos(elapsedSinceLastRender()));
    }

    /**
     * Only a MapPanel can count as in the foreground, and then only while it is open.
     */
    public boolean isActivityInForeground()
    {
        final Activity current = activity;
        if (current instanceof MapPanel)
        {
            return ( (MapPanel) current ).isOpen();
        }

        return false;
    }

    /**
     * Same cancel and null pattern as cancelRouteTask, for TrackLoadTask.
     */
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

    /**
     * Ten seconds minus the time since the last follow stamp, in ms.
     */
    public long getCameraMoveTimeLeft()
    {
        return UnitConverter.nanosToMillisLong(UnitConverter.secondsToNanos(10.0) - UnitConverter.millisToNanos(elapsedSinceLastUpdate()));
    }

    public boolean isInteractionExpiring()
    {
        return isAlmostExpired( getInteractionTimeLeft() );
    }

    /**
     * Any previous load is cancelled before a new one is started in parallel.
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
     * Runs each queued one-shot listener in order, then empties the list, under the list's own
     * monitor.
     */
    public void onCameraIdle2()
    {
        synchronized(cameraListeners)
        {
            for (MapLayerState.OnCameraIdleListener listener : cameraListeners)
            {
                listener.onCameraIdle();
            }

            cameraListeners.clear();
        }
    }

    public void attachTileLoader(View view)
    {
        cameraTask.attachTo(view);
    }

    /**
     * Confirming opens the folder picker; after a pick the map files are reloaded and the current
     * mode is applied again.
     */
    public void showOfflineMapsDialog()
    {
        new ConfirmDialog(activity).setPositiveListener(new DialogInterface.OnClickListener()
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
                        MapController.this.handleTrackMode(AppPrefs.getMapOnlineMode());
                    }
                };

                MapsSettingsFragment.openMapsFolderPicker(getActivity(MapController.this), reload);
            }
        }).show().setMessageText(AppUtils.getCachedString(R.string.dialogOfflineMapsChooseMessage)).setTitleText(AppUtils.getCachedString(R.string.dialogOfflineMapsChooseTitle))
                .build();
    }

    /**
     * Below 400 ms left counts as nearly expired.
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
     * Forwards a location only when the follow camera may show one.
     */
    public void onLocationChanged(Location location)
    {
        if ( cameraAnimator.canShowLocation() )
        {
            cameraAnimator.onLocation(location);
        }
    }

    public void showMapDialogMode(Runnable onDone, Runnable uiTask, boolean extended)
    {
        if (extended)
        {
            showMapDialogFull(onDone, uiTask, true);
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
     * Feeds speed to auto zoom only when auto zoom applies.
     */
    public void onSpeedChanged(double speed, long timeStamp)
    {
        if ( cameraAnimator.canZoom() )
        {
            cameraAnimator.updateZoom(speed, timeStamp);
        }
    }

    /**
     * The overlay root is made visible before the card and map view; then the quick zoom buttons
     * are shown.
     */
    public void showMap()
    {
        synchronized(lock)
        {
            prepareViews();
            ViewUtils.setVisibility(mapCardContainer, View.VISIBLE);
            ViewUtils.setVisibility(mapView, View.VISIBLE);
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
        cameraController.loadPreferences();
    }

    /**
     * Opens the place picker dialog at lng, with the my-location button as asked.
     */
    public void openLocationDialog(LatLng lng, boolean centered)
    {
        ViewUtils.showFragment(new com.dorvero.urbanbiker.MapPickerDialog().setMapCallback(this).setPosition(lng).setMyLocationEnabled(centered), activity);
    }

    public boolean isFenceSkipped()
    {
        return fenceSkipped;
    }

    /**
     * While navigating, the camera follows the position with its bearing at a fixed zoom.
     */
    public boolean isDrivingMode()
    {
        return TrackingManager.getStatsInstance().isNavigating();
    }

    /**
     * Rotation is never enabled on a map that skips the ride-screen setup.
     */
    public void setMapGestures(boolean enabled)
    {
        synchronized(lock)
        {
            if (null != googleMap)
            {
                try
                {
                    final MapUiSettings settings = googleMap.getUiSettings();
                    if (null != settings)
                    {
                        if (enabled)
                        {
                            settings.setCompassEnabled(true);
                            settings.setMyLocationButtonEnabled(true);
                            settings.setRotateGesturesEnabled(!isFenceSkipped());
                        }
                        else
                        {
                            settings.setCompassEnabled(false);
                            settings.setMyLocationButtonEnabled(false);
                            settings.setRotateGesturesEnabled(false);
                        }
                    }
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    public void stopQuickZoom()
    {
        cameraController.setActive(false);
    }

    /**
     * Map layer first, then the full mode setup.
     */
    public void applyPrefs()
    {
        setZoomFromLevel( Prefs.getMapLayer() );
        handleTrackMode( AppPrefs.getMapOnlineMode() );
    }

    public void setQuickZoom(boolean value)
    {
        cameraController.setActive(value);
    }

    /**
     * Records the current layer only; always true.
     */
    public boolean reloadMapFiles()
    {
        mapFileMode = Prefs.getMapLayer();
        return true;
    }

    /**
     * Only on a ride-screen map with a map ready.
     */
    public void enableMyLocation()
    {
        synchronized(lock)
        {
            if ( !isFenceSkipped() && (null != googleMap) )
            {
                try
                {
                    googleMap.setMyLocationEnabled(true);
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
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
        onActivityResult(requestCode, resultCode, intent, null);
    }

    public void showMapDialogThen(Runnable onDone, Runnable uiTask)
    {
        showMapDialogFull(onDone, uiTask, false);
    }

    /**
     * Mode 2 when follow-me is 1, else 1; bearing -1 and zoom 0 leave bearing and zoom as they are
     * when the map panel is not open.
     */
    public void centerOnMyLocation()
    {
        centerCamera(null, -1.0F, 0.0F, (AppPrefs.getMapFollowMe() == 1) ? 2 : 1);
    }

    /**
     * The viewport zoom applies only to place requests, but a marker is added for any result whose
     * place has both a position and a name. handleActivityResult always runs, with or without a
     * result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent, NavigationHandler.DirectionsRequest result)
    {
        if (null != result)
        {
            final Place place = result.getPlace();
            if (null != place)
            {
                if ( PlaceSearchHelper.isFinalRequestCode(requestCode) )
                {
                    final LatLngBounds viewport = place.getViewport();
                    if (null != viewport)
                    {
                        fitBounds(viewport);
                    }
                }

                final LatLng latLng = place.getLatLng();
                final String name = place.getName();
                if ( (null != latLng) && (null != name) )
                {
                    addLabeledMarker(latLng, name, AppUtils.getCachedString(R.string.mapMarkerClickInfo), result);
                }
            }
        }

        handleActivityResult(activity, this, requestCode, resultCode, intent, new Runnable()
        {
            @Override
            public void run()
            {
                MapController.this.reloadMapFiles();
                MapController.this.handleTrackMode(AppPrefs.getMapOnlineMode());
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
     * After a pick all settings are applied again, then onDone and uiTask run; showAll false puts
     * the picker in dashboard mode.
     */
    public void showMapDialogFull(final Runnable onDone, final Runnable uiTask, boolean showAll)
    {
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                MapController.this.applyAllSettings2();

                final Runnable runnable = onDone;
                if (null != runnable)
                {
                    runnable.run();
                }

                final Runnable uiRunnable = uiTask;
                if (null != uiRunnable)
                {
                    uiRunnable.run();
                }
            }
        };

        final ProviderPickerDialog dialog = new ProviderPickerDialog();
        dialog.setDashboardMode(!showAll);
        dialog.setOnSelected(task);
        ViewUtils.showFragment(dialog, activity);
    }

    /**
     * Mode 2 request for the given location, bearing and zoom.
     */
    public void centerOnLocation(Location location, float bearing, float zoom)
    {
        centerCamera(location, bearing, zoom, 2);
    }

    /**
     * Forwards the saved state to the MapView's onCreate.
     */
    public void handleBundle(Bundle bundle)
    {
        synchronized(lock)
        {
            try
            {
                if (null != mapView)
                {
                    mapView.onCreate(bundle);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Places the start marker from the given points while markers are shown.
     */
    public void animateCameraTo(LatLng first, LatLng second)
    {
        if (animateCamera)
        {
            addStartMarker(first, second, false);
        }
    }

    /**
     * Needs a map. On the UI thread it falls back to the current location, and with neither
     * nothing happens. An open map panel gets zoom 18 and tilt 67.5; otherwise zoom is set only
     * when above 0. Bearing is set only when 0 or more. The request is posted with low priority.
     */
    public void centerCamera(final Location location, final float bearing, final float zoom, final int mode)
    {
        if ( isMapReady() )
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
                            target = TrackingManager.getCurrentLocation();
                        }

                        if (null != target)
                        {
                            synchronized(MapController.this.lock)
                            {
                                final CameraRequest request = new CameraRequest();
                                request.setLocation(target);

                                if ( MapController.this.isActivityInForeground() )
                                {
                                    request.setSpeed(18.0);
                                    request.setAccuracy(67.5);
                                }
                                else
                                {
                                    if (zoom > 0)
                                    {
                                        request.setSpeed(zoom);
                                    }
                                }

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
     * Destroys the MapView, detaches the session and listener, releases radar and heatmap, then
     * stops the looper thread; failures are ignored.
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
                        mapView.onDestroy();
                    }

                    if (null != mapSession)
                    {
                        mapSession.removeListener(offlineCallback);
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
                    thread.cancelOn(handlerRef);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * cameraCheck's slots are filled only while empty, so the first points given stay. A new
     * marker is added when forced or when the start marker is elsewhere. Its tag is a directions
     * request to that point, with its distance from the current location, which the info window
     * click offers for navigation.
     */
    public void addStartMarker(LatLng startPosition, LatLng endPosition, boolean force) {
        if (cameraCheck != null) {
            if (startPosition != null && cameraCheck.primary == null)
                cameraCheck.primary = startPosition;
            if (endPosition != null && cameraCheck.secondary == null)
                cameraCheck.secondary = endPosition;
            LatLng lng = cameraCheck.getLocation();
            if (lng != null) {
                synchronized (lock) {
                    try {
                        if ((force || positionChanged(activePolyline, lng)) && googleMap != null) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(lng);
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getMarkerBitmap(R.drawable.map_marker_start)));
                            // Anchor 13.3 percent across and at the bottom, mirroring the finish
                            // marker's 86.7 percent.
                            markerOptions.anchor(0.133f, 1.0f);
                            markerOptions.alpha(0.75f);
                            markerOptions.title(AppUtils.getCachedString(R.string.mapMarkerStart));
                            MapOverlayLayer marker = googleMap.addMarker(markerOptions);
                            if (marker != null) {
                                String title = markerOptions.getTitle();
                                double distance = AppUtils.distanceBetween(TrackingManager.getCurrentLocation(), LocationEx.fromLatLng(lng));
                                NavigationHandler.DirectionsRequest address = new NavigationHandler.DirectionsRequest().setDestination(lng)
                                        .setDestinationName(title).setDistance(distance);
                                marker.setTag(address);
                            }
                            setCurrentTrack(marker);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Shows the theme cards in the stored order. Picking a different theme saves its id and the
     * new order, applies the theme and dismisses the panel; lastOnSuccessRunnable and refreshMap2
     * run on every pick, even of the same theme.
     */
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
                if (m != null) {
                    MapCache.MapStyle c = MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme());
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

    /**
     * Mode 1 request at the current location; bearing -1 and zoom 0 keep them unless the map panel
     * is open.
     */
    public void resetToUserLocation() {
        centerCamera(null, -1f, 0f, 1);
    }

    /**
     * The lifecycle forwarders below pass each event to the MapView under lock and ignore
     * failures; with no view they do nothing.
     */
    public void onLowMemory() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onLowMemory();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Clears PlaceHistory, so places can be marked again.
     */
    public void resetOverlayLayers() {
        cameraHandler.clear();
    }

    public void onDestroy() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onDestroy();
                }
            } catch (Exception e) {}
        }
    }

    public void onPause() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onPause();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Zeroes the follow stamp and requeues the current snapshot at once.
     */
    public void resetTimer() {
        lastTimestamp = 0L;
        cameraAnimator.resetLocation();
    }

    public void onResume() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onResume();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Removes track, route and history lines, restarts radar timers, shows saved routes, redraws
     * fences, then draws the ride's track again from its store.
     */
    public void resetView() {
        flushTrackData();
        resumeTrack();
        updateSegments(true);
        // The fences are cleared and drawn again, so a fence just added shows.
        scheduleRecordingStart();
        loadTrackRoute(true);
    }

    /**
     * Starts the route search on a MapPanel; other activities ignore it.
     */
    public void showMenu() {
        if (activity instanceof MapPanel)
            ((MapPanel) activity).getRouteState().startSearch(914);
    }

    public void onSaveInstanceState(Bundle bundle) {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onSaveInstanceState(bundle);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Runs the hide task given at construction, if any.
     */
    public void removeCallbacks() {
        ThreadUtils.runSafe(hideTask);
    }

    public void clearRoute() {
        cameraTask.clearOverlays();
    }

    /**
     * Bearing comes from TrackingManager.getAltitude, which resetCameraState fills with the last
     * bearing; zoom and tilt come from getMaxSpeed and getTrackDistance, or 18 and 67.5 while
     * navigating. The position is the default location, replaced by the current one when bearing
     * following is on.
     */
    public void centerOnUser(int flags) {
        double speedLimit = TrackingManager.getAltitude();
        double speed;
        double tripMetric;
        if (isDrivingMode()) {
            speed = 18.0;
            tripMetric = 67.5;
        } else {
            speed = TrackingManager.getMaxSpeed();
            tripMetric = TrackingManager.getTrackDistance();
        }
        double[] currentLocation = getDefaultLocation();
        if (cameraAnimator.canShowBearing()) {
            Location preferredLocation = TrackingManager.getCurrentLocation();
            if ((preferredLocation != null) && (currentLocation != null)) {
                currentLocation[0] = preferredLocation.getLatitude();
                currentLocation[1] = preferredLocation.getLongitude();
            }
        }
        try {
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
        onStart(false);
    }

    public void stopCameraAnimation() {
        scaleBar.show();
    }

    /**
     * Mode 1 fit with padding from the view size.
     */
    public void fitBounds(LatLngBounds bounds) {
        zoomToBoundsWithPadding(bounds, 1);
    }

    /**
     * refresh also runs the queued one-shot idle listeners.
     */
    public void onStart(boolean refresh) {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onStart();
                }
                if (refresh) {
                    onCameraIdle2();
                }
                // Settings changed while the ride screen was away (e.g. the route files) apply on its return.
                if (isMapReady() && !isFenceSkipped()) {
                    // A ride-screen map with a map applies all settings again on start.
                    applyAllSettings2();
                }
            } catch (Exception e) {}
        }
    }

    public void resetCamera2() {
        scaleBar.hide();
    }

    public void saveLastRoute(String lastRoute) {
        TrackingManager.showMessage(lastRoute);
    }

    public void zoomToBoundsWithPadding(LatLngBounds bounds, int flags) {
        if (bounds != null) {
            try {
                synchronized (lock) {
                    // Padding is 7.5% of the average map side, at least 2
                    int width = 2;
                    // Example: a 1080 by 1920 view gives (1080 + 1920) / 2 = 1500 in integer
                    // division, times 0.075 = 112.5, rounded to 113 pixels.
                    if (mapView != null) {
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

    /**
     * Also refreshes the location layer and clears the radar overlays.
     */
    public void onStop() {
        synchronized (lock) {
            try {
                if (mapView != null) {
                    mapView.onStop();
                }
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

    /**
     * On the UI thread under guardLock: every fence polygon is removed, each failure ignored, and
     * pendingStop is cleared so updateFenceFill(true) may draw once more.
     */
    public void clearMarkers() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
                        if (MapController.this.markers != null) {
                            for (Object item : MapController.this.markers) {
                                MapMarker marker = (MapMarker) item;
                                try {
                                    marker.remove();
                                } catch (Exception e) {}
                            }
                            MapController.this.markers.clear();
                        }
                        MapController.this.pendingStop = false;
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void pauseRecording() {
        cameraState2.hide();
    }

    public void stopRoute() {
        cameraState.hidePanel();
    }

    /**
     * Binds the details views, lays the map padding out for the table, then aligns the table's
     * values after layout.
     */
    public void clearOverlays() {
        cameraHandler2.bindViews();
        updateTrackLayout();
        cameraHandler2.postLayout();
    }

    /**
     * On the UI thread: cancels the navigation import and removes the companion lines of both
     * navigation and saved routes.
     */
    public void clearTrackOverlays() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
                        cancelRouteTask();
                        if (accessGpxRoutesOffline(MapController.this) != null) {
                            for (Object item : accessGpxRoutesOffline(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessGpxRoutesOffline(MapController.this).clear();
                        }
                        if (accessMarkersOffline(MapController.this) != null) {
                            for (Object item : accessMarkersOffline(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessMarkersOffline(MapController.this).clear();
                        }
                        getLayers(MapController.this).labelGroup.setOn(false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Outside offline mode: with route storage it sets the Google map type for the level (1
     * normal, 2 hybrid, 3 satellite, 4 terrain) only when it differs; otherwise it attaches the
     * online provider. The scale bar is redrawn only when something changed.
     */
    public void setZoomFromLevel(int level) {
        synchronized (lock) {
            try {
                boolean saved = false;
                if (AppPrefs.getMapOnlineMode() != 2) {
                    if (MapCache.hasRouteStorage()) {
                        // Map type for the requested level
                        switch (level) {
                            // Level values other than 1 to 4 leave the map type alone.
                            case 1:
                                if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    saved = true;
                                }
                                break;
                            case 2:
                                if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                    saved = true;
                                }
                                break;
                            case 3:
                                if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                    saved = true;
                                }
                                break;
                            case 4:
                                if (googleMap != null && googleMap.getMapType() != GoogleMap.MAP_TYPE_TERRAIN) {
                                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                    saved = true;
                                }
                                break;
                        }
                    } else {
                        // Otherwise the online map provider is used
                        saved = startTrackFromTemplate(AppPrefs.getMapOnlineProvider());
                    }
                }
                if (saved) {
                    scaleBar.update();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * On the UI thread: cancels the saved-route import, removes navigation route lines and saved
     * route lines, and unlocks the route centre.
     */
    public void clearPlannedOverlays() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
                        cancelPendingTask();
                        if (accessGpxRoutes(MapController.this) != null) {
                            for (Object item : accessGpxRoutes(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessGpxRoutes(MapController.this).clear();
                        }
                        if (MapController.this.altRoutes != null) {
                            for (Object item : MapController.this.altRoutes) {
                                closeTrack((MapOverlayItem) item);
                            }
                            MapController.this.altRoutes.clear();
                        }
                        setRouteCenterLocked(MapController.this, false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    /**
     * Binds the attribution text and logo inside the given root.
     */
    public void attachView(View view) {
        attribution2.setView(view);
    }

    /**
     * Shows or hides the attribution with the text and logo already set.
     */
    public void refreshCamera() {
        updateLocationView(null);
    }

    public MapLayerState getMap() {
        return googleMap;
    }

    /**
     * Also cancels a running TrackLoadTask.
     */
    public void clearAll() {
        clearOverlaysAsync(false);
    }

    /**
     * Passed on to LocationCamera.setSpeed, which stores it as the snapshot's bearing; only while
     * bearing following is on.
     */
    public void setZoom(double zoomDeltaMeters) {
        if (cameraAnimator.canShowBearing()) {
            cameraAnimator.setSpeed(zoomDeltaMeters);
        }
    }

    /**
     * Attribution shows only without route storage, outside offline mode and with the preference
     * on; a null layer keeps the previous text and logo.
     */
    public void updateLocationView(MapLayers.MapLayer layer) {
        if (!MapCache.hasRouteStorage()) {
            if (AppPrefs.getMapOnlineMode() != 2) {
                if (AppPrefs.isMapShowAttribution()) {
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

    /**
     * Detaches the session, then applies the map type for the saved layer; always true.
     */
    public boolean finishCameraMove() {
        onCameraStart();
        setZoomFromLevel(Prefs.getMapLayer());
        return true;
    }

    /**
     * On the UI thread under guardLock: flag false also cancels a running TrackLoadTask; track,
     * history and tile line lists are emptied, the dummy marker removed and the route-overlay flag
     * cleared.
     */
    public void clearOverlaysAsync(boolean flag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
                        if (!flag) {
                            cancelLocationTask();
                        }
                        if (accessTracks(MapController.this) != null) {
                            for (Object item : accessTracks(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessTracks(MapController.this).clear();
                        }
                        if (accessVisibleTiles(MapController.this) != null) {
                            for (Object item : accessVisibleTiles(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessVisibleTiles(MapController.this).clear();
                        }
                        if (accessCachedTiles(MapController.this) != null) {
                            for (Object item : accessCachedTiles(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessCachedTiles(MapController.this).clear();
                        }
                        if (accessFailedTiles(MapController.this) != null) {
                            for (Object item : accessFailedTiles(MapController.this)) {
                                closeTrack((MapOverlayItem) item);
                            }
                            accessFailedTiles(MapController.this).clear();
                        }
                        MapController.this.clearCurrent();
                        setCameraChanging(MapController.this, false);
                    }
                } catch (Exception ex) {}
            }
        });
    }

    /**
     * Installs click handlers. A map click undoes a route highlight and hides the dummy popup. A
     * polyline click (only labelled navigation route lines answer) dots the line, pops its label
     * at the middle point and shows it as a message. An info window click with a directions tag
     * opens the navigation menu in a MapPanel.
     */
    public void setListeners(MapLayerState.OnMyLocationButtonClickListener primaryListener, MapLayerState.OnMapLongClickListener secondaryListener) {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setOnMyLocationButtonClickListener(primaryListener);
                    googleMap.setOnMapLongClickListener(secondaryListener);
                    googleMap.setOnMapClickListener(new MapLayerState.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            resetViewState(MapController.this);
                            MapController.this.clearCurrent();
                        }
                    });
                    googleMap.setOnPolylineClickListener(new MapLayerState.OnPolylineClickListener() {
                        @Override
                        public void onPolylineClick(Polyline polyline) {
                            if (polyline != null) {
                                LabelInfo info = (LabelInfo) polyline.getTag();
                                if (info != null) {
                                    resetViewState(MapController.this);
                                    // Dots separated by gaps of dashLength pixels.
                                    polyline.setPattern(Arrays.asList(new PatternItem[]{new Dot(), new Gap(MapController.this.dashLength)}));

                                    java.util.List<LatLng> lst = polyline.getPoints();
                                    if (lst != null && lst.size() > 0) {
                                        // Middle point by index: 9 points give index 4, 10 give
                                        // index 5.
                                        LatLng item = lst.get(lst.size() / 2);
                                        placeDummyMarkerOn(MapController.this, item, info.text.toString());
                                    }
                                    TrackingManager.showMessage(info.text);
                                }
                            }
                        }
                    });
                    googleMap.setOnInfoWindowClickListener(new MapLayerState.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (marker != null && marker.getTag() instanceof NavigationHandler.DirectionsRequest) {
                                NavigationHandler.DirectionsRequest request = (NavigationHandler.DirectionsRequest) marker.getTag();
                                if (getActivity(MapController.this) instanceof MapPanel) {
                                    MapController.this.showTrackMenu((MapOverlayLayer) marker, request);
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

    /**
     * True only when the tracking mode changed and a map exists; the change is committed then, and
     * the fences are redrawn when cameraStationary.
     */
    public boolean lockCamera(boolean cameraStationary) {
        featureFlags.cameraLock.setCurrent(TrackingManager.getTrackingMode());
        boolean locked = featureFlags.cameraLock.hasChanged();
        if (locked && isMapReady()) {
            featureFlags.cameraLock.commitChanged();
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

	private volatile MapView mapView2 = null;
	private volatile View overlayView2 = null;
	private volatile boolean mapReady2 = false;

	private volatile MapLayerState googleMap2 = null;
	private final Object mapLock2 = new Object();

	private final ArrayList<MapOverlayItem> overlayRoutes2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> overlayRoutesOffline2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> overlayTracks2 = new ArrayList<>();
	private final ArrayList<MapOverlayItem> tmpOverlayTiles2 = new ArrayList<>();

	private volatile MapOverlayLayer activePolyline2 = null;
	private volatile MapOverlayLayer activePolyline2_2 = null;
	private volatile MapOverlayLayer dummyTrack2 = null;

	private final List<MapTileItem> activeMapTiles2 = new ArrayList<MapTileItem>();

	private final MyLocationLayer mapLayerStateRefresher2 = new MyLocationLayer(this);
	private final List<MapLayerState.MapLayerItem> layersOnMap2 = new ArrayList<MapLayerState.MapLayerItem>();

	private volatile boolean isMapDirty2 = false;

	private volatile boolean includeAttribute2 = false;

	private volatile boolean includeDynfences = false;

	private volatile boolean includeWeather2 = false;

	private final List<PatternItem> polylinePattern = new ArrayList<>();

	private volatile boolean includeTraffic2 = false;

	private volatile int loadCount2 = 0;

	private volatile int mapLayer2 = 1;

	private volatile float polylineScale2 = 6.0F;

	private volatile float polylineScale2_2 = 10.0F;

	private volatile int rhumbLineMode = 0;

	private final BooleanFlag needRecalcBounds = new BooleanFlag();


	private volatile boolean attributionIsVisible2 = false;

	/**
	 * Wires the map settings panel. Each control first shows its preference; a click flips the
	 * preference, runs the matching redraw, and starts or runs the dismisser. Controls absent from
	 * the layout are skipped.
	 */
	public void bindControls(final Dialog dismissWith, final DrawerLayout parentLayout
			, View dialogContent, final LatLng centerAt, boolean onlyFollowMeEx)
	{
		if (null != dialogContent)
		{
			// The dismisser closes the dialog and drawer; start arms it, run dismisses now, stop
			// holds it while the user interacts.
			final AutoDismisser dismisser = new AutoDismisser(new Handler());
			dismisser.setDialog(dismissWith);
			dismisser.setDrawer(parentLayout);

			// This button will toggle offline mode
			final ControlButton offlineModeButton = dialogContent.findViewById(R.id.offlineModeButton);
			// This button will toggle weather
			final ControlButton weatherButton = dialogContent.findViewById(R.id.weatherButton);
			// This button will toggle follow mode
			final ControlButton followButtonLive = dialogContent.findViewById(R.id.followButton);
			// This button will toggle auto rotation
			final ControlButton rotateButtonLive = dialogContent.findViewById(R.id.autoRotateButton);
			// This button will toggle auto zoom
			final ControlButton autoZoomButtonLive = dialogContent.findViewById(R.id.autoZoomButton);
			// This button will toggle traffic
			final ControlButton trafficButton = dialogContent.findViewById(R.id.layerTrafficButton);
			// This button will toggle fences
			final ControlButton fencesButton = dialogContent.findViewById(R.id.showFences);

			// This button will toggle routes
			final ControlButton routesButton = dialogContent.findViewById(R.id.showRoutes);

			// This button will toggle heatmap
			final ControlButton heatmapButton = dialogContent.findViewById(R.id.showHeatmap);

			// This switch will toggle track coloring
			final SwitchCompat showHideTracks = dialogContent.findViewById(R.id.trackColorSwitch);

			final SwitchCompat useHighResMap = dialogContent.findViewById(R.id.hiResMap);
			final View useHighResMapLayout = dialogContent.findViewById(R.id.hiResMapLayout);

			final SwitchCompat shadeHills = dialogContent.findViewById(R.id.shadeHills);
			final View shadeHillsLayout = dialogContent.findViewById(R.id.shadeHillsLayout);

			final Spinner mapFile = dialogContent.findViewById(R.id.mapFile);
			final Spinner trackColor = dialogContent.findViewById(R.id.extraSpinner);

			final View clickStreet = dialogContent.findViewById(R.id.buttonStreet);
			final View clickTerrain = dialogContent.findViewById(R.id.buttonTerrain);
			final View clickHybrid = dialogContent.findViewById(R.id.buttonHybrid);

			final View filesSelect = dialogContent.findViewById(R.id.filesSelect);

			final View layerTypeLayout = dialogContent.findViewById(R.id.layerTypeLayout);
			final View providerLayout = dialogContent.findViewById(R.id.providerLayout);
			final View followLayout = dialogContent.findViewById(R.id.followLayout);
			final View extraLayout = dialogContent.findViewById(R.id.extraLayout);
			final View miscellaneousLayout = dialogContent.findViewById(R.id.hiresAndHillsLayout);

			final View providerIcon = providerLayout.findViewById(R.id.icon);

			final boolean onlyFollowMe = onlyFollowMeEx;

			// Recomputes which rows show for the current mode; it runs now and after each change
			// that can alter the rows.
			final Runnable refreshLayout = new Runnable()
			{
				@Override
				public void run()
				{
					// Mode 2 is the offline map mode
					boolean isMapOfflineMode = AppPrefs.getMapOnlineMode() == 2;
					if (isMapOfflineMode)
					{
						ViewUtils.setVisibility(mapFile, View.VISIBLE);
						ViewUtils.setVisibility(layerTypeLayout, View.GONE);
						ViewUtils.setVisibility(filesSelect, View.VISIBLE);
						// Offline mode enables the provider row, where a click chooses the theme.
						applyViewVisibility(MapController.this, providerLayout, 1);
					}
					else
					{
						ViewUtils.setVisibility(mapFile, View.GONE);
						if (MapCache.hasStorage())
						{
							ViewUtils.setVisibility(layerTypeLayout, View.VISIBLE);
						}
						else
						{
							ViewUtils.setVisibility(layerTypeLayout, View.GONE);
						}
						ViewUtils.setVisibility(filesSelect, View.GONE);
					}

					boolean isHillshadeEnabled = accessUpdateOfflineButton(MapController.this, shadeHillsLayout);

					boolean isHighResEnabled = accessUpdateLayersButton(MapController.this, useHighResMapLayout);

					// Show the misc layout only if hillshade or high res is shown
					boolean enable = isHillshadeEnabled || isHighResEnabled;
					ViewUtils.setVisible(miscellaneousLayout, enable);
				}
			};

			refreshLayout.run();

			// onlyFollowMeEx shows the follow row alone; otherwise the extra row shows and the
			// follow row hides.
			if (!onlyFollowMe)
			{
				ViewUtils.setVisibility(extraLayout, View.VISIBLE);
				ViewUtils.setVisibility(followLayout, View.GONE);
			}
			else
			{
				ViewUtils.setVisibility(extraLayout, View.GONE);
				ViewUtils.setVisibility(followLayout, View.VISIBLE);
			}

			if (isTrackingEnabled())
			{
				TrackingManager.getPlace(UnitConverter.latLngToLocation(centerAt));
			}

			providerLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dismisser is held while a picker is open.
					dismisser.stop();

					TrackingManager.vibrateDefault();
					// Offline mode (2) picks the offline theme, other modes the online provider.
					if (AppPrefs.getMapOnlineMode() == 2)
					{
						chooseOfflineTheme(refreshLayout, dismisser);
					}
					else
					{
						showProviderPicker(activity, new Runnable()
						{
							@Override
							public void run()
							{
								refreshLayout.run();

								// The picked provider's tiles replace the old ones; a return from Settings compares with it.
								featureFlags.provider.setAll(AppPrefs.getMapOnlineProvider());
								// The old session is detached before the new provider's setup, so
								// its cache can attach.
								onCameraStart();
								handleTrackMode(AppPrefs.getMapOnlineMode());
								addTileOverlays();
							}
						});
					}

					MapController.this.notifyUserInteraction();
				}
			}
			);

			if (null != mapFile)
			{
				setupMapFileSpinner(mapFile);

				mapFile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Only a file different from the saved one is loaded, and the path is
						// saved only when the load succeeds; with no saved path a selection loads
						// nothing.
						MapCache.CacheEntry newOffline = (MapCache.CacheEntry) mapFile.getItemAtPosition(position);
						if (null != newOffline)
						{
							String oldCurrent = AppPrefs.getMapOfflineFilePath();
							if (MyUtils.isNotEmpty(oldCurrent))
							{
								if (!FileUtils.isSameFile(newOffline.file, new File(oldCurrent)))
								{
									// A different file is selected
									final String newCurrent = newOffline.file.getPath();

									switchTrackFile(newCurrent
											, new Runnable()
													{
														@Override
														public void run()
														{
															AppPrefs.setMapOfflineFilePath(newCurrent);
														}
													}
											, null);

									dismisser.start();
								}
							}
						}

						// Make sure the state is consistent
						refreshLayout.run();

						refreshMap2();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						MapController.this.notifyUserInteraction();
					}
				}
				);

				// Touching the spinner holds the dismisser; the event is not consumed so the
				// spinner still opens.
				mapFile.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						dismisser.stop();

						MapController.this.notifyUserInteraction();

						// Do not consume the event
						return false;
					}
				}
				);
			}

			if (null != offlineModeButton)
			{
				// Checked for any mode but online mode 1.
				boolean checkedMapOfflineMode = AppPrefs.getMapOnlineMode() != 1;
				offlineModeButton.setCheckedState(checkedMapOfflineMode, false);

				offlineModeButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Switch to offline (2) when currently online (1), else back to online
										boolean checked = AppPrefs.getMapOnlineMode() == 1;
										AppPrefs.setMapOnlineMode(checked ? 2 : 1);

										// The layer switch runs after this click handler returns.
										offlineModeButton.post
												(
														new Runnable()
														{
															@Override
															public void run()
															{
																toggleTrackLayer(true);
															}
														}
												);

										accessInitSpinner(MapController.this, mapFile);

										refreshLayout.run();

										offlineModeButton.setChecked(checked);

										// Going offline turns weather off by clicking its button,
										// which runs that button's own listener.
										if (checked)
										{
											if (null != weatherButton)
											{
												if (weatherButton.isChecked())
												{
													// Turn off weather
													weatherButton.callOnClick();
												}
											}
										}

										dismisser.run();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				offlineModeButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.openSettingsAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsOffline");
										return true;
									}
								}
						);
			}

			// Weather button: flips the weather preference; the radar follows it through
			// refreshInfoPanel.
			if (null != weatherButton)
			{
				boolean checkedIncludeWeatherLayer = AppPrefs.isMapWeather();
				weatherButton.setCheckedState(checkedIncludeWeatherLayer, false);

				weatherButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = !AppPrefs.isMapWeather();
										AppPrefs.setMapWeather(checked);

										// The weather layer is applied on the next pass of the
										// button's queue, after the preference has been flipped.
										weatherButton.post
												(
														new Runnable()
														{
															@Override
															public void run()
															{
																refreshInfoPanel();
															}
														}
												);

										weatherButton.setChecked(checked);

										dismisser.start();

										TrackingManager.vibrateDefault();
										refreshMap2();

									}
								}
						);

				weatherButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.openSettingsAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsWeather");
										return true;
									}
								}
						);
			}

			if (null != followButtonLive)
			{
				// Checked while follow-me is not 0.
				boolean checkedIncludeFollowMe = AppPrefs.getMapFollowMe() != 0;
				followButtonLive.setCheckedState(checkedIncludeFollowMe, false);

				followButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// All or None
										boolean checked = AppPrefs.getMapFollowMe() != 0;
										checked = !checked;

										// Turning follow off disables the rotate and auto-zoom
										// buttons, turning it on enables them.
										applyViewVisibility(MapController.this, rotateButtonLive, checked ? 1 : 0);

										applyViewVisibility(MapController.this, autoZoomButtonLive, checked ? 1 : 0);

										AppPrefs.setMapFollowMe(checked ? 1 : 0);

										followButtonLive.setChecked(checked);

										dismisser.start();

										// The follow camera requeues at once, and each main
										// activity applies its map layer again.
										getOverlayHelper(MapController.this).resetLocation();

										TrackingManager.forEachMainActivity
												(
														new TrackingManager.ActivityAction()
														{
															@Override
															public <T extends ActivityMain> void apply(T activity)
															{
																if (null != activity)
																{
																	try
																	{
																		activity.applyCurrentMapLayer();
																	}
																	catch (Exception ex)
																	{
																	}
																}
															}
														}
												);

										TrackingManager.vibrateDefault();
										MapController.this.notifyUserInteraction();
									}
								}
						);
			}

			if (null != rotateButtonLive)
			{

				boolean checkedIncludeRotate = AppPrefs.getMapFollowRotate() != 0;
				rotateButtonLive.setCheckedState(checkedIncludeRotate, false);

				// Enabled only while follow-me is on.
				setControlState(rotateButtonLive, AppPrefs.getMapFollowMe(), false);

				rotateButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// All or None
										boolean checked = AppPrefs.getMapFollowRotate() != 0;
										checked = !checked;

										AppPrefs.setMapFollowRotate(checked ? 1 : 0);

										rotateButtonLive.setChecked(checked);

										dismisser.start();

										TrackingManager.forEachMainActivity
												(
														new TrackingManager.ActivityAction()
														{
															@Override
															public <T extends ActivityMain> void apply(T activity)
															{
																if (null != activity)
																{
																	try
																	{
																		activity.applyCurrentMapLayer();
																	}
																	catch (Exception ex)
																	{
																	}
																}
															}
														}
												);

										TrackingManager.vibrateDefault();
										MapController.this.notifyUserInteraction();
									}
								}
						);
			}

			if (null != autoZoomButtonLive)
			{

				boolean checkedIncludeAutoZoom = AppPrefs.isMapAutoZoom();
				autoZoomButtonLive.setCheckedState(checkedIncludeAutoZoom, false);

				// Enabled only while follow-me is on, like rotation.
				setControlState(autoZoomButtonLive, AppPrefs.getMapFollowMe(), false);

				autoZoomButtonLive.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = !AppPrefs.isMapAutoZoom();
										AppPrefs.setMapAutoZoom(checked);

										autoZoomButtonLive.setChecked(checked);

										dismisser.start();

										getOverlayHelper(MapController.this).resetLocation();

										TrackingManager.vibrateDefault();
										MapController.this.notifyUserInteraction();
									}
								}
						);
			}

			if (null != trafficButton)
			{
				// Traffic button: mode 1 on, 0 off; refreshTrackUnits applies it to the map.
				boolean checkedIncludeTraffic = Prefs.getMapTrafficMode() != 0;
				trafficButton.setCheckedState(checkedIncludeTraffic, false);

				trafficButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapTrafficMode() != 0;
										checked = !checked;

										Prefs.setMapTrafficMode(checked ? 1 : 0);

										refreshTrackUnits();

										trafficButton.setChecked(checked);

										dismisser.start();

										refreshActivityMap();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);
			}

			if (null != fencesButton)
			{
				// Fences button: toggleTrackLegend redraws the fences for the new preference.
				boolean checkedIncludeFences = Prefs.getMapFencesDraw() != 0;
				fencesButton.setCheckedState(checkedIncludeFences, false);

				fencesButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapFencesDraw() != 0;
										checked = !checked;

										Prefs.setMapFencesDraw(checked ? 1 : 0);

										toggleTrackLegend(true);

										fencesButton.setChecked(checked);

										dismisser.start();

										refreshActivityMap();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);
			}

			if (null != routesButton)
			{
				// Routes button: toggleFenceStroke reloads the saved routes when drawing or the
				// source set changed.
				boolean checked = Prefs.getMapRoutesDraw() != 0;
				routesButton.setCheckedState(checked, false);

				routesButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = Prefs.getMapRoutesDraw() != 0;
										checked = !checked;

										Prefs.setMapRoutesDraw(checked ? 1 : 0);

										toggleFenceStroke(true);

										routesButton.setChecked(checked);

										dismisser.start();

										refreshActivityMap();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				// Long press opens the map settings screen.
				routesButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.openSettingsAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMaps");
										return true;
									}
								}
						);
			}

			if (null != heatmapButton)
			{
				// Heatmap button: resetCameraPosition adds or removes the heatmap overlay.
				boolean checkedIncludeHeatmap = AppPrefs.isMapHeatmap();
				heatmapButton.setCheckedState(checkedIncludeHeatmap, false);

				heatmapButton.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										boolean checked = AppPrefs.isMapHeatmap();
										checked = !checked;

										AppPrefs.setMapHeatmap(checked);

										resetCameraPosition();

										heatmapButton.setChecked(checked);

										dismisser.start();

										refreshActivityMap();

										TrackingManager.vibrateDefault();
										refreshMap2();
									}
								}
						);

				heatmapButton.setOnLongClickListener
						(
								new View.OnLongClickListener()
								{
									@Override
									public boolean onLongClick(View v)
									{
										ActivityMain.openSettingsAction(getActivity(MapController.this), "com.dorvero.intent.action.settingsMaps");
										return true;
									}
								}
						);
			}

			if (null != shadeHills)
			{
				boolean checked = AppPrefs.isMapOfflineTerrain();
				shadeHills.setChecked(checked);

				shadeHills.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										boolean highlight = AppPrefs.isMapOfflineTerrain();

										// Acts only when the switch disagrees with the saved
										// value, so setting it to the same state does nothing.
										if (isChecked != highlight)
										{
											AppPrefs.setMapOfflineTerrain(isChecked);

											toggleTrackLayer(true);

											dismisser.start();

											refreshActivityMap();

											TrackingManager.vibrateDefault();
											refreshMap2();
										}
									}
								}
						);
			}

			if (null != useHighResMap)
			{
				boolean checked = AppPrefs.isMapsHighResolution();
				useHighResMap.setChecked(checked);

				useHighResMap.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										boolean highlight = AppPrefs.isMapsHighResolution();

										if (isChecked != highlight)
										{
											AppPrefs.setMapsHighResolution(isChecked);

											// High resolution is applied by a full mode setup
											// through toggleMyLocation.
											toggleMyLocation(true);

											dismisser.start();

											refreshActivityMap();

											TrackingManager.vibrateDefault();
											refreshMap2();
										}
									}
								}
						);
			}

			if (null != showHideTracks)
			{
				// Checked for any nonzero track colour mode.
				if (AppPrefs.getMapTrackColorMode() != 0)
				{
					showHideTracks.setChecked(true);
				}
				else
				{
					showHideTracks.setChecked(false);
				}

				showHideTracks.setOnCheckedChangeListener
						(
								new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										// prevCheckedNum holds the switch's new value and
										// checkedNum the saved one; the legend is hidden, the
										// lines cleared and the track reloaded only when they
										// differ.
										int prevCheckedNum = isChecked ? 1 : 0;
										int checkedNum = AppPrefs.getMapTrackColorMode();

										if (checkedNum != prevCheckedNum)
										{
											AppPrefs.setMapTrackColorMode(isChecked ? 1 : 0);
											stopRoute();
											clearAll();
											refreshCameraMode(true, false);

											dismisser.run();

											TrackingManager.vibrateDefault();
										}
									}
								}
						);
			}

			if (null != trackColor)
			{
				setupTrackHueSpinner(trackColor);

				trackColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// The position maps back to a metric in setupTrackHueSpinner's order;
						// unknown positions give altitude. The track is reloaded only when
						// colouring by metric is on.
						MetricType curMetric = MetricType.fromCode(AppPrefs.getMapTrackColorParameter());
						MetricType newMetric = curMetric;
						switch (position)
						{
							case 1:
							{
								newMetric = MetricType.Slope;
							}
							break;

							case 2:
							{
								newMetric = MetricType.Speed;
							}
							break;

							case 3:
							{
								newMetric = MetricType.Pace;
							}
							break;

							case 4:
							{
								newMetric = MetricType.Duration;
							}
							break;

							case 5:
							{
								newMetric = MetricType.Elapsed;
							}
							break;

							case 6:
							{
								newMetric = MetricType.HeartRate;
							}
							break;

							case 7:
							{
								newMetric = MetricType.Temp;
							}
							break;

							case 0:
							default:
							{
								newMetric = MetricType.Altitude;
							}
							break;

						}

						if (newMetric != curMetric)
						{
							AppPrefs.setMapTrackColorParameter(newMetric.getCode());
							if (AppPrefs.getMapTrackColorMode() != 0)
							{
								clearAll();
								refreshCameraMode(true, false);
								dismisser.run();
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				}
				);

				trackColor.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						dismisser.stop();

						MapController.this.notifyUserInteraction();

						// Do not consume the event
						return false;
					}
				}
				);

			}

			final View buttonStreet = clickStreet;
			final View buttonTerrain = clickTerrain;
			final View buttonHybrid = clickHybrid;

			updateMapButtons(buttonStreet, buttonTerrain, buttonHybrid);

			if (null != buttonStreet)
			{
				buttonStreet.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// The highlight is refreshed always; vibration, map type,
										// dismissal and idle tasks follow only when the layer
										// actually changed.
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(1);

										MapController.this.updateMapButtons(buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (1 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setZoomFromLevel(1);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != buttonTerrain)
			{
				buttonTerrain.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(4);

										MapController.this.updateMapButtons(buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (4 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setZoomFromLevel(4);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != buttonHybrid)
			{
				buttonHybrid.setOnClickListener
						(
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										int oldVal = Prefs.getMapLayer();
										Prefs.setMapLayer(2);

										MapController.this.updateMapButtons(buttonStreet, buttonTerrain, buttonHybrid);

										// notify on change
										if (2 != oldVal)
										{
											TrackingManager.vibrateDefault();
											setZoomFromLevel(2);

											dismisser.run();

											refreshMap2();
										}
									}
								}
						);
			}

			if (null != filesSelect)
			{
				filesSelect.setOnClickListener(new SpinnerClickListener(this, mapFile));
			}

			final Runnable refreshLayoutLast = refreshLayout;
			final AutoDismisser dismisserLast = dismisser;

			// The provider icon opens the provider picker outside offline mode only.
			ViewUtils.setClickListener(providerIcon, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (AppPrefs.getMapOnlineMode() != 2)
					{
						showProviderPicker(activity, refreshLayoutLast);
					}
				}
			});
		}

	}
    /**
     * Second names for the same panel objects; each pair refers to one instance.
     */
    private final DetailsPanel trackDetails = cameraHandler2;
    private final MeterPanel statsPanel = cameraState;
    private final QuickZoom quickZoom = cameraController;
    private final MapSearchButton mapSearchButton = cameraState2;
    private final TargetMarker recordingButton = cacheUpdater;
    private volatile MapOverlayLayer mainMarker = null;
    private volatile MapOverlayLayer archivedMarker = null;
    private final List<MapTileItem> tileOverlays = new ArrayList<>();
    private volatile long lastResetTime = 0L;
    private final MyLocationLayer myLocHelper = cameraUpdater;
    private final List<MapLayerState.MapLayerItem> updateListeners = new ArrayList<>();
    /**
     * Installed by addTickListener as the map's idle listener; forwards to onCameraIdle2.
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
    private volatile long lastSaveTime = 0L;
    /**
     * Set once updateTrackPanel started the saved-route import; clearGpxTracks clears it so the
     * next targeted call imports again.
     */
    private volatile boolean screenshotCached = false;
    private volatile int trackColorInsideFence = 0;
    private volatile int trackColorNotSaving = 0;
    /**
     * Set once updateFenceFill(true) drew the fences; clearMarkers clears it, so forced draws
     * happen once per clear.
     */
    private volatile boolean pendingStop = false;
    private volatile int myLocFillColor = 0;
    private volatile int myLocStrokeColor = 0;
    /**
     * my-location stroke colour tints the zoom and search icons through getMyLocStrokeColor.
     */
    private volatile int myLocStrokeWidth = 1;
    private volatile float trackWidth = 6.0F;
    private volatile float trackBgWidth = 10.0F;
    private volatile int pendingCameraOp = 0;
    private volatile boolean trackPaused = false;
    private final BooleanFlag pendingBounds = boundsBuilder;
    private final TileLoader infoPanel = cameraTask;
    private final MyLocationLayer mapOverlays = cameraUpdater;
    private volatile boolean showArrows = false;
    private volatile Collection<MetricTracker.DistanceMarker> routeEntries = null;
    private final Runnable showGoogleMap2;
    private final Runnable mapHiddenTask;
    private final ThreadUtils.LooperThread worker;

    /**
     * Hands the map to the my-location layer and starts its tracking.
     */
    public void detachListener() {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setLocationLayer(myLocHelper);

                    myLocHelper.setMap(googleMap);
                    myLocHelper.startTracking();
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Top padding equals the details table height, 0 while hidden, so the camera, scale bar,
     * attribution, legend and buttons sit below the table.
     */
    public void updateTrackLayout() {
        final int topPadding = trackDetails.getPanelHeight();

        layoutTrackViews(0, topPadding, 0, 0);
    }

    /**
     * Stops the radar frame and refresh timers.
     */
    public void pauseTrack() {
        infoPanel.stopTimers();
    }

    /**
     * Records the heatmap preference; when it changed and a map exists, or heatmap is now off, the
     * overlay is rebuilt and the change consumed.
     */
    public void resetCameraPosition() {
        cacheHelper.setTilesEnabled(AppPrefs.isMapHeatmap());

        if (cacheHelper.isVisible() && (isMapReady() || !cacheHelper.isEnabled())) {
            cacheHelper.updateTiles();
            cacheHelper.refreshTiles();
        }
    }

    public void resumeTrack() {
        infoPanel.restartTimers();
    }

    /**
     * High-resolution preference flag; a change with a map is consumed and, with show2, the whole
     * mode setup runs again.
     */
    public boolean toggleMyLocation(boolean show2) {
        featureFlags.dimMode.setOn(AppPrefs.isMapsHighResolution());

        if (featureFlags.dimMode.isPending() && isMapReady()) {
            featureFlags.dimMode.consumeChange();

            if (show2) {
                handleTrackMode(AppPrefs.getMapOnlineMode());
            }

            return true;
        }

        return false;
    }

    public View getRootView() {
        return overlayView;
    }

    /**
     * The my-location layer stops listening while the app is in the background.
     */
    public void stopLocationUpdates() {
        myLocHelper.stopTracking();
    }

    /**
     * Restarts the my-location layer's tracking.
     */
    public void resumeLocationUpdates() {
        myLocHelper.startTracking();
    }

    public void setMapLayout(View mapLayout) {
        // The map layout is the view that isMapShown, showing and hiding the map, and the track
        // image (getRootView) use.
        overlayView = overlayView2 = mapLayout;
        attachAttribution(mapLayout);
    }

    public View getMapContainer() {
        return overlayView2;
    }

    /**
     * Rebuilds the heatmap overlay; true when one was added.
     */
    public boolean isRecording() {
        return cacheHelper.updateTiles();
    }

    /**
     * Loads an offline map file in the background with params from preferences. On finish a first
     * session attaches: listener run, overlays added, success needs params.dirty and the
     * listener's true. With a session already held, its overlays are swapped and success means it
     * has layers. onSuccess or onFailure then runs. Without a map nothing starts and neither
     * callback runs.
     */
    public void switchTrackFile(final String filePath, final Runnable onSuccess, final Runnable onFailure) {
        synchronized (lock) {
            if (googleMap != null) {
                final MapCache.MapParams params = new MapCache.MapParams();
                params.path = filePath;
                params.transparent = AppPrefs.isMapsHighResolution();
                params.offline = (AppPrefs.getMapOnlineMode() == 2);
                // 0 means no hill shading colour override; otherwise the chosen colour is passed,
                // so a new colour reloads the map file.
                params.flags = (AppPrefs.isMapHillShadingColorOverride() ? AppPrefs.getMapHillShadingColor() : 0);
                params.style = MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme());
                params.listener = offlineCallback;
                // Cached only for the biker or default style.
                params.cached = MapCache.MapStyle.isBikerOrDefault(params.style);
                // Routing needs GPS enabled.
                params.routing = isGpsReady();

                AsyncTasks.createCallbackTask(new AsyncTasks.TaskCallbacks() {
                    // Result kept across the background and finish callbacks.
                    boolean success = false;
                    private MapCache cache = null;

                    @Override
                    public void onStart() {
                        //Nothing to do
                    }

                    @Override
                    public void onFinish() {
                        if (cache != null) {
                            //Add to map
                            if (mapSession == null) {
                                mapSession = cache;
                                success = offlineCallback.execute();
                                success = params.dirty && success;
                                addTileOverlays();
                                refreshCameraIfReady();
                            } else {
                                // The shared cache reloaded the new file in place: its tile
                                // overlays replace the old ones.
                                removeReadyTileOverlays();
                                accessRefreshOverlays(MapController.this);
                                success = !cache.getLayersCopy().isEmpty();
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
                        // Runs off the UI thread; only onFinish touches the map.
                        cache = MapCache.initialize(activity, params);
                    }
                });
            }
        }
    }

    /**
     * Holder of the finish point read by placeFinishMarker.
     */
    public void setOnTrackStop(LocationPair location) {
        cameraCheckAlt = location;
    }

    /**
     * Offline theme as the preference has it; a change with a map is committed and, with show2,
     * the mode setup runs again.
     */
    public boolean toggleFenceLayer(boolean show2) {
        featureFlags.mapStyle.setCurrent(AppPrefs.getMapOfflineRenderTheme());

        if (featureFlags.mapStyle.hasChanged() && isMapReady()) {
            featureFlags.mapStyle.commitChanged();

            if (show2) {
                handleTrackMode(AppPrefs.getMapOnlineMode());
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

    /**
     * Offline mode flag (mode 2); a change with a map is consumed and, with show2, the mode setup
     * runs again.
     */
    public boolean toggleTrackLayer(boolean show2) {
        featureFlags.offlineMode.setOn((AppPrefs.getMapOnlineMode() == 2));

        if (featureFlags.offlineMode.isPending() && isMapReady()) {
            featureFlags.offlineMode.consumeChange();

            if (show2) {
                handleTrackMode(AppPrefs.getMapOnlineMode());
            }

            return true;
        }

        return false;
    }

    /**
     * Marker bitmaps are drawn at a quarter of the drawable's size.
     */
    public Bitmap getMarkerBitmap(int resId) {
        final float DEFAULT_SCALE = 0.25f;
        float scale = DEFAULT_SCALE;

        return renderBitmap(resId, scale);
    }

    /**
     * Resets the radar's current frame and reschedules its load.
     */
    public void refreshCameraBounds() {
        infoPanel.resetCurrent();
    }

    /**
     * Mode 2 loads the saved offline file and opens the folder dialog when that fails. Otherwise,
     * with route storage, the session is detached, overlays, attribution and map type are applied;
     * without it the online provider attaches when there is a map. Buildings and indoor maps are
     * set last for the mode.
     */
    public void handleTrackMode(int savedTrackMode) {
        synchronized (lock) {
            if (savedTrackMode != 2) {
                if (MapCache.hasRouteStorage()) {
                    mapFileMode = Prefs.getMapLayer();

                    if (mapSession != null) {
                        onCameraStart();
                    }

                    addTileOverlays();
                    refreshCamera();
                    setZoomFromLevel(mapFileMode);
                } else if (googleMap != null) {
                    startTrackFromTemplate(AppPrefs.getMapOnlineProvider());
                }

            } else {
                if (googleMap != null) {
                    //Load cache
                    switchTrackFile(AppPrefs.getMapOfflineFilePath(), null, new Runnable() {
                        @Override
                        public void run() {
                            showOfflineMapsDialog();
                        }
                    });
                }

                refreshCamera();
            }

            updateGestureState(savedTrackMode);
        }
    }

    /**
     * Must be set before the map arrives to affect onMapReady's setup.
     */
    public MapController setFenceSkipped(boolean fenceSkipped) {
        this.fenceSkipped = fenceSkipped;
        return this;
    }

    /**
     * Fences preference; a change with a map is consumed and, with show2, the fences are redrawn.
     */
    public boolean toggleTrackLegend(boolean show2) {
        final boolean gpxLog = (Prefs.getMapFencesDraw() != 0);

        featureFlags.fencesDraw.setOn(gpxLog);

        if (featureFlags.fencesDraw.isPending() && isMapReady()) {
            featureFlags.fencesDraw.consumeChange();

            if (show2) {
                scheduleRecordingStart();
            }

            return true;
        }

        return false;
    }

    public boolean checkFenceStyle(boolean show2) {
        // Fences keep their colours while the fence guard is on and turn gray otherwise.
        featureFlags.fenceActive.setOn(Prefs.getFenceGuard());

        if (featureFlags.fenceActive.isPending() && isMapReady()) {
            featureFlags.fenceActive.consumeChange();

            if (show2) {
                scheduleRecordingStart();
            }

            return true;
        }

        return false;
    }

    /**
     * Scaled bitmap from TrackingManager, with no tint.
     */
    public Bitmap renderBitmap(int drawableId, float scale) {
        return TrackingManager.getBitmap(activity, drawableId, scale, null);
    }

    /**
     * Builds a MapCache for an online layer synchronously under lock. True when a new session
     * attached and its listener returned true, or when a session already existed. The attribution
     * is updated for the layer whenever a cache comes back.
     */
    public boolean startTrackFromTemplate(final int layerId) {
        MapLayerState googleMap;
        boolean success = false;

        synchronized (lock) {
            if ((googleMap = this.googleMap) != null) {
                final MapLayers.MapLayer layer = MapLayers.getLayerById(layerId);

                if (layer != null) {
                    final MapCache.MapParams params = new MapCache.MapParams();
                    params.transparent = AppPrefs.isMapsHighResolution();
                    params.listener = offlineCallback;
                    params.layerId = layerId;
                    params.styleId = Prefs.getMapLayer();
                    // Cached only for a ready tile layer.
                    params.cached = (layer instanceof TileLayer) && ((TileLayer) layer).isReady();
                    params.routing = isGpsReady();

                    final MapCache cache = MapCache.initialize(activity, params);

                    if (cache != null) {
                        if (mapSession == null) {
                            mapSession = cache;
                            success = offlineCallback.execute();
                            refreshCameraIfReady();
                        } else {
                            success = true;
                        }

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

    /**
     * Recording state is mirrored into the flag; a change with a map redraws navigation's route.
     */
    public void refreshTrackStyle() {
        featureFlags.recordingTrack.setOn(TrackingManager.isRecording2());

        if (featureFlags.recordingTrack.isPending() && isMapReady()) {
            featureFlags.recordingTrack.consumeChange();
            scheduleTrackStart();
        }
    }

    /**
     * Used as the tint of the zoom and search icons.
     */
    public int getMyLocStrokeColor() {
        return myLocStrokeColor;
    }

    /**
     * Needs fences drawing on and a map. force true draws once until clearMarkers clears
     * pendingStop; force false draws every time it is called.
     */
    public void updateFenceFill(boolean force) {
        if (featureFlags.fencesDraw.isOn()) {
            synchronized (lock) {
                if (googleMap != null) {
                    if (!force || (force && !pendingStop)) {
                        if (force) {
                            pendingStop = true;
                        }

                        final ArrayList<GeoFence> items = TrackingManager.getFences();

                        // Inactive fences are drawn in dark gray, keeping their alpha
                        int fill = featureFlags.fenceActive.isOn() ? fenceFillColor : MyUtils.withAlpha(Color.DKGRAY, Color.alpha(fenceFillColor));
                        int stroke = featureFlags.fenceActive.isOn() ? fenceStrokeColor : MyUtils.withAlpha(Color.DKGRAY, Color.alpha(fenceStrokeColor));

                        // The stroke width is passed where addPolygons expects the dash length and
                        // width.
                        addPolygons(markers, items, stroke, fenceStrokeWidth, fill);
                    }
                }
            }
        }
    }

    /**
     * Mode from the traffic preference: 0 turns the map feature off, 1 on, other values are
     * ignored; a map that skips the ride-screen setup is left alone.
     */
    public void applyTrackMode(int trackMode) {
        if (!isFenceSkipped()) {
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

    /**
     * The stamp getInteractionTimeLeft counts from.
     */
    protected void setLastSaveTime(long timestamp) {
        elapsedTimestamp = timestamp;
    }

    public boolean toggleFenceStroke(boolean show2) {
        featureFlags.gpxDraw.setOn(Prefs.getMapRoutesDraw() != 0);

        // The selected GPX sources are tracked by the hash of their combined values
        final String gpxKey = MyUtils.toNonNullString(Prefs.getMapRoutesFiles()) + MyUtils.toNonNullString(Prefs.getMapRoutesUris());
        // Any change of either source list changes the hash and so reloads the routes.
        featureFlags.gpxFiles.setCurrent(gpxKey.hashCode());

        // False with nothing pending; with a change but no map, false too and the change stays
        // pending for a later call.
        if (!featureFlags.gpxDraw.isPending() && !featureFlags.gpxFiles.hasChanged()) {
            return false;
        }

        if (isMapReady()) {
            featureFlags.gpxDraw.consumeChange();
            featureFlags.gpxFiles.commitChanged();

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

    /**
     * Only while recording with a map: show draws once until the flag is reset, hide hides the
     * lines. The recordingTrack flag here marks the route as drawn.
     */
    public void updateTrackVisibility(boolean show) {
        if (TrackingManager.isRecording2()) {
            synchronized (lock) {
                if (googleMap != null) {
                    if (!show || (show && !featureFlags.recordingTrack.isOn())) {
                        if (show) {
                            featureFlags.recordingTrack.setOn(true);
                        }

                        //Draw track
                        drawTrackLine(show);
                    }
                }
            }
        }
    }

    /**
     * Draws navigation's route, read from its directions file, into gpxRoutes and gpxRoutesOffline, or hides the
     * lines already drawn there.
     */
    private void drawTrackLine(boolean show) {
        if (show) {
            startRouteTask();
        } else {
            for (MapOverlayItem line : gpxRoutes) {
                line.setVisible(false);
            }
            for (MapOverlayItem line : gpxRoutesOffline) {
                line.setVisible(false);
            }
        }
    }

    /**
     * Removes navigation's route lines and allows the next drawTrackLine.
     */
    private void clearTrackLine() {
        for (MapOverlayItem line : gpxRoutes) {
            closeTrack(line);
        }
        for (MapOverlayItem line : gpxRoutesOffline) {
            closeTrack(line);
        }
        gpxRoutes.clear();
        gpxRoutesOffline.clear();
        featureFlags.recordingTrack.setOn(false);
    }

    /**
     * Removes the lines drawn from the map stores (track, route and history lines) and navigation's route; resetView draws
     * the ride's track again from what its store holds, and navigation's route is drawn again while navigating, as
     * reloadTrackState draws it.
     */
    private void flushTrackData() {
        // Also clears the drawn mark, so the route can start again right below.
        clearTrackLine();
        for (MapOverlayItem line : tracks) {
            closeTrack(line);
        }
        for (MapOverlayItem line : visibleTiles) {
            closeTrack(line);
        }
        tracks.clear();
        visibleTiles.clear();
        // The route is drawn again right away on a ready ride-screen map.
        if (isMapReady() && !isFenceSkipped()) {
            updateTrackVisibility(true);
        }
    }

    /**
     * Saved routes and their companion lines go, and the import may run again.
     */
    private void clearGpxTracks() {
        for (MapOverlayItem line : altRoutes) {
            closeTrack(line);
        }
        for (MapOverlayItem line : markersOffline) {
            closeTrack(line);
        }
        altRoutes.clear();
        markersOffline.clear();
        screenshotCached = false;
    }

    /**
     * Ride-screen setup after the map arrives: controls off, show task, stored route drawn,
     * pending colour scheme applied, attribution hidden, my-location attached, then route, panels
     * and camera. One exception is logged and ends the remaining steps.
     */
    protected void reloadTrackState() {
        try {
            stopTrackUpdates();

            ThreadUtils.runSafe(showGoogleMap2);

            refreshCameraMode2();
            applyPendingOps();
            hideOverlayView();
            detachListener();

            // The route starts only on a ready, unfrozen map, and is drawn only while navigating.
            if (isMapReady() && !isFenceSkipped()) {
                updateTrackVisibility(true);
            }

            synchronized (lock) {
                stopCameraAnimation();
                refreshTracking();
                refreshCamera();
                updateTrackDetails();
                updateStatsPanel();
            }

            refreshCameraIfReady();
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Builder grown and fitted by TrackLoadTask.
     */
    public void setTrackBounds(LatLngBounds.Builder boundsBuilder) {
        bounds = boundsBuilder;
    }

    /**
     * Traffic preference: applied with a map, or when turning off (0) even without one, in which
     * case only the change is committed.
     */
    public void refreshTrackUnits() {
        featureFlags.gestureMode.setCurrent(Prefs.getMapTrafficMode());

        if (featureFlags.gestureMode.hasChanged()) {
            final int savedTrackMode = (int) featureFlags.gestureMode.getCurrent();

            if (isMapReady() || (savedTrackMode == 0)) {
                featureFlags.gestureMode.commitChanged();
                applyTrackMode(savedTrackMode);
            }
        }
    }

    /**
     * Asks the map for a snapshot; false without a map or when the call throws.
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

    /**
     * Needs GPX drawing on and a map: a targeted call starts the import once until clearGpxTracks
     * resets the mark; others only start it when targeted.
     */
    public void updateTrackPanel(boolean setToTarget) {
        if (featureFlags.gpxDraw.isOn()) {
            synchronized (lock) {
                if (googleMap != null) {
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

    /**
     * Weather preference into the radar's flag; a change with a map, or weather now off, is
     * consumed and the radar started or released.
     */
    public void refreshInfoPanel() {
        infoPanel.setLoading(AppPrefs.isMapWeather());

        if (infoPanel.canLoad() && (isMapReady() || !infoPanel.isActiveLoad())) {
            infoPanel.isReady();
            updateInfoPanel();
        }
    }

    /**
     * Starts the weather layer's timers on the map when it is shown, and releases it when hidden.
     */
    private void updateInfoPanel() {
        if (infoPanel.isActiveLoad()) {
            infoPanel.onStart();
            infoPanel.restartTimers();
        } else {
            infoPanel.release();
        }
    }

    /**
     * Online with storage cycles the map layer; offline either switches to the next storage folder
     * or to the next theme, by the layer button mode.
     */
    public void cycleTrackTheme() {
        final int savedTrackMode = AppPrefs.getMapOnlineMode();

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

                    default: {
                        // An unknown layer is kept as it is.
                        nextMapLayer = currentMapLayer;
                        break;
                    }
                }

                if (nextMapLayer != currentMapLayer) {
                    Prefs.setMapLayer(nextMapLayer);
                    mapFileMode = nextMapLayer;
                }
            }
        } else {
            //File switch mode
            int switchMode = AppPrefs.getMapOfflineLayerButtonMode();

            // The new path is saved and shown only after the file loads.
            if (switchMode == MapCache.SwitchMode.SwitchFile.getCode()) {
                final String switchFile = TrackingManager.getNextStorageFolder();

                //Switch to new file
                if (switchFile != null) {
                    switchTrackFile(switchFile, new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.setMapOfflineFilePath(switchFile);

                            //ActionBar subtitle
                            final String fileName = FileUtils.fileName(switchFile);

                            saveLastRoute(fileName);
                        }
                    }, null);
                }
            } else if (switchMode == MapCache.SwitchMode.SwitchTheme.getCode()) {
                final int styleId = AppPrefs.getMapOfflineRenderTheme();

                final MapCache.MapStyle[] allStyles = MapCache.MapStyle.values();
                // Themes wrap around: with five themes, ordinal 4 goes to 0.
                int nextId = (MapCache.MapStyle.fromId(styleId).ordinal() + 1) % allStyles.length;

                //Switch to the next style
                final int nextStyleId = allStyles[nextId].getId2();

                if (nextStyleId != styleId) {
                    AppPrefs.setMapOfflineRenderTheme(nextStyleId);

                    toggleFenceLayer(true);

                    saveLastRoute(MapCache.MapStyle.fromId(nextStyleId).toString());
                }
            }
        }
    }

    /**
     * Called from onMapReady for the ride screen: binds each panel to its view inside the root.
     * ready takes the night-mode state first so card colours match it.
     */
    public void setRootView(View rootView) {
        ready = TrackingManager.isNightMode(activity);
        overlayView = rootView;

        if (rootView != null) {
            attachScaleBar(rootView.findViewById(R.id.mapScaleBarLayout));
            setMapLayout(rootView.findViewById(R.id.mapLayout));
            attachTrackDetails(rootView.findViewById(R.id.trackDetailsLayout));
            attachMeterPanel(rootView.findViewById(R.id.mapTrackLegend));
            attachLegend(rootView);
            bindMapControls(rootView);
            bindLegend(rootView);
            attachView(rootView);
            attachTileLoader(rootView);
        }
    }

    /**
     * Runs every check with show false, then at most one redraw per group. The non-short-circuit |
     * makes each check run and commit its change even when an earlier one already reported true.
     */
    public void applyAllSettings2() {
        featureFlags.routesDraw.setOn(Prefs.getMapRoutesDraw() != 0);
        featureFlags.routeStyle.setOn(AppPrefs.getMapTrackColorMode() != 0);

        if (toggleTrackLegend(false) | checkFenceStyle(false)) {
            scheduleRecordingStart();
        }

        if (toggleFenceStroke(false) | toggleFenceOverlay(false)) {
            scheduleTrackStop();
        }

        refreshTrackStyle();

        refreshTrackUnits();

        refreshNightMode();

        quickZoom.refreshVisibility();

        mapSearchButton.updateSearchButton();

        mapOverlays.refresh();

        // Same rule: the checks run before a single placeholder update. A provider picked in Settings
        // while the ride screen was away counts as a change, and its tiles replace the old ones as the
        // panel's pick does.
        featureFlags.provider.setCurrent(AppPrefs.getMapOnlineProvider());
        // commitChanged runs only with a map (&& short-circuits), so a change made without one
        // stays pending.
        final boolean provider = isMapReady() && featureFlags.provider.commitChanged();
        if (provider) {
            onCameraStart();
        }
        if (toggleTrackLayer(false) | toggleFenceLayer(false) | provider) {
            handleTrackMode(AppPrefs.getMapOnlineMode());
        }

        // Track draw mode is checked after the base map is set up.
        refreshTrackPreferences();

        // Session overlays are added if the mode setup did not already add them.
        addTileOverlays();

        synchronized (lock) {
            if (mapSession != null) {
                mapSession.refresh();
            }

            infoPanel.onStart();
            cacheHelper.refreshTiles();
        }

        refreshCamera();
    }

    /**
     * Set true by showTrackMap and false by hideTrackLayers.
     */
    public void setTrackPaused(boolean isPaused) {
        this.trackPaused = isPaused;
    }

    /**
     * Guide colour; a change with a map is committed and, with show2, the saved routes reload.
     */
    public boolean toggleFenceOverlay(boolean show2) {
        featureFlags.guideColor.setCurrent(Prefs.getMapGuideColor());

        if (featureFlags.guideColor.hasChanged() && isMapReady()) {
            featureFlags.guideColor.commitChanged();

            if (show2) {
                scheduleTrackStop();
            }

            return true;
        }

        return false;
    }

    /**
     * Switches the heatmap off and removes its overlay.
     */
    public void clearTrackCache() {
        cacheHelper.clearTiles();
    }

    /**
     * Hides the map view and overlays, refreshes location and radar, hides details and zoom
     * buttons, and hides all radar frames.
     */
    public void hideTrackMap() {
        ViewUtils.setVisibility(mapView, View.GONE);

        hideTrackLayers();
        hideOverlays();
        refreshTracking();
        updateTrackDetails();
        quickZoom.hideButtons();

        infoPanel.showAll();
    }

    /**
     * Queues a one-shot idle listener and installs the delegate; true only when a map exists,
     * although the listener is queued either way.
     */
    public boolean addTickListener(MapLayerState.MapLayerItem idleListener) {
        boolean success = false;

        if (idleListener != null) {
            synchronized (cameraListeners) {
                cameraListeners.add(idleListener);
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

    /**
     * Show-buildings preference; a change with a map reapplies buildings and indoor maps for the
     * mode.
     */
    public void refreshNightMode() {
        featureFlags.sourceOption.setOn(AppPrefs.isMapShowBuildings());

        if (featureFlags.sourceOption.isPending() && isMapReady()) {
            featureFlags.sourceOption.consumeChange();
            updateGestureState(AppPrefs.getMapOnlineMode());
        }
    }

    /**
     * Reapplies the heatmap preference.
     */
    public void clearOverlays2() {
        cacheHelper.refreshTiles();
    }

    /**
     * Shows the track map when it is hidden and hides it when it is shown.
     */
    public void updateMapVisibility() {
        if (isMapShown()) {
            hideTrackMap();
        } else {
            showTrackMap();
        }
    }

    /**
     * With a map: ride-screen setup and all settings; then track lines are redrawn and the
     * controls refreshed either way.
     */
    public void showTrackMap() {
        synchronized (lock) {
            if (getMap() != null) {
                setTrackPaused(true);

                reloadTrackState();
                applyAllSettings2();
            }
        }

        resetView();
        refreshControls();
    }

    /**
     * Moves the search icon for the padding and checks it still fits.
     */
    public void updateMapPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        synchronized (lock) {
            try {
                mapSearchButton.onLayout(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /**
     * Applies a colour scheme change made while no map existed.
     */
    public void applyPendingOps() {
        synchronized (lock) {
            if (pendingBounds.isPending()) {
                applyState(pendingBounds.isOn());
            }
        }
    }

    /**
     * Hides the overlay root and the map view.
     */
    public void hideTrackLayers() {
        synchronized (lock) {
            setTrackPaused(false);

            ViewUtils.setVisibility(overlayView, View.GONE);
            ViewUtils.setVisibility(mapView, View.GONE);
        }
    }

    /**
     * Turns the map's own UI controls off.
     */
    protected void stopTrackUpdates() {
        synchronized (lock) {
            if (googleMap != null) {
                try {
                    final MapUiSettings settings = googleMap.getUiSettings();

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
     * Pads the map and moves each panel by the same insets; the legend uses the top inset as its
     * offset.
     */
    public void layoutTrackViews(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        synchronized (lock) {
            try {
                if (googleMap != null) {
                    googleMap.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }

                scaleBar.setInsets(paddingLeft, paddingTop, paddingRight, paddingBottom);

                attribution2.setInsets(paddingLeft, paddingTop, paddingRight, paddingBottom);

                statsPanel.setBottomOffset(paddingTop);

                quickZoom.layoutButtons(paddingLeft, paddingTop, paddingRight, paddingBottom);

                recordingButton.layoutMarker(paddingLeft, paddingTop, paddingRight, paddingBottom);

                infoPanel.setInsets(paddingLeft, paddingTop, paddingRight, paddingBottom);

                updateMapPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }
    }

    /** Off in map UI mode 1: the camera then ignores the layout's padding and centres on the whole view. */
    public void setPaddingMode(boolean padded) {
        synchronized (lock) {
            if (!padded && googleMap != null) {
                googleMap.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Track draw mode; a change with a map is committed, the legend hidden and the track reloaded.
     */
    public void refreshTrackPreferences() {
        featureFlags.trackDraw.setCurrent(Prefs.getMapTrackDraw());

        if (featureFlags.trackDraw.hasChanged() && isMapReady()) {
            featureFlags.trackDraw.commitChanged();
            stopRoute();

            refreshCameraMode(true, false);
        }
    }

    /**
     * Needs routes drawing on and a map. A targeted call runs once until the flag is reset, hiding
     * the legend first; it draws navigation's route, history and track lines.
     */
    public void updateTrackOverlay(boolean setToTarget) {
        if (featureFlags.routesDraw.isOn()) {
            synchronized (lock) {
                if (googleMap != null) {
                    if (!setToTarget || (setToTarget && !attributionShown)) {
                        if (setToTarget) {
                            if (!attributionShown) {
                                stopRoute();
                            }

                            attributionShown = true;
                        }

                        updateCameraForRoute(setToTarget);
                        refreshTracks(setToTarget);
                        loadTrackRoute(setToTarget);
                    }
                }
            }
        }
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, so inside this runnable
     * clearMarkers finishes and clears pendingStop before updateFenceFill(true) draws.
     */
    public void scheduleRecordingStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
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
        quickZoom.setOverlayView(legend);
    }

    /**
     * Runs idle tasks and counts as user activity.
     */
    public void refreshMap2() {
        TrackingManager.runIdleTasks();
        notifyUserInteraction();
    }

    /**
     * Starts the map at once after binding the view.
     */
    public void initMap(MapView mapView, Bundle state) {
        setupMap(mapView, state, true);
    }

    /**
     * On the UI thread: navigation's route is removed and drawn again.
     */
    public void scheduleTrackStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
                        clearTrackLine();
                        updateTrackVisibility(true);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Showing needs GPX drawing on; hiding always applies.
     */
    public void updateSegments(boolean setToTarget) {
        if (!setToTarget || featureFlags.gpxDraw.isOn()) {
            synchronized (lock) {
                for (MapOverlayItem session : cachedTiles) {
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

    /**
     * Forgets applied settings, reads sizes and colours, builds the dash pattern, then posts to
     * the view: onCreate with the saved state, optionally start and resume, then the map request.
     */
    public void setupMap(MapView mapView, final Bundle state, final boolean startNow) {
        featureFlags.clearAllGroups();

        trackWidth = MyUtils.getDimension(activity, R.dimen.mapTrackWidth, trackWidth);
        trackBgWidth = MyUtils.getDimension(activity, R.dimen.mapTrackBgWidth, trackBgWidth);

        featureFlags.trackDraw.setCurrent(Prefs.getMapTrackDraw());
        trackColorInsideFence = AppUtils.getInteger(activity, R.color.mapTrackColorInsideFence, Color.argb(170, 0, 0, 0));
        trackColorNotSaving = AppUtils.getInteger(activity, R.color.mapTrackColorNotSaving, Color.argb(170, 0, 0, 0));

        featureFlags.guideColor.setCurrent(Prefs.getMapGuideColor());
        featureFlags.trackColor.setCurrent(Prefs.getMapTrackColor());
        fenceStrokeColor = AppUtils.getInteger(activity, R.color.mapFenceStrokeColor, Color.argb(170, 0, 0, 0));

        fenceStrokeWidth = MyUtils.getDimensionPixelSize(activity, R.dimen.mapFenceStrokeWidth, fenceStrokeWidth);
        fenceFillColor = AppUtils.getInteger(activity, R.color.mapFenceFillColor, Color.argb(170, 0, 0, 0));

        myLocStrokeWidth = MyUtils.getDimensionPixelSize(activity, R.dimen.mapMyLocStrokeWidth, myLocStrokeWidth);
        myLocFillColor = AppUtils.getInteger(activity, R.color.mapMyLocFillColor, Color.argb(170, 0, 0, 0));
        myLocStrokeColor = AppUtils.getInteger(activity, R.color.mapMyLocStrokeColor, Color.argb(170, 0, 0, 0));

        dashPattern.clear();
        // Example: background width 10 gives a dash of 5, a dot and a gap of 50 pixels.
        dashPattern.addAll(Arrays.asList(new PatternItem[]{new Dash(trackBgWidth / 2f), new Dot(), new Gap(trackBgWidth * 5f)}));

        synchronized (lock) {
            stopCameraAnimation();
            this.mapView = mapView;
        }

        // Posting waits until the view is attached before onCreate and the map request.
        ViewUtils.post(mapView, new Runnable() {
            @Override
            public void run() {
                handleBundle(state);

                if (startNow) {
                    refreshMap();
                    onResume();
                }

                MapController.this.requestMap();
            }
        });
    }

    /**
     * On the UI thread: saved routes are removed and, with GPX drawing on, imported again.
     */
    public void scheduleTrackStop() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MapController.this.guardLock) {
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
        scaleBar.setView(legend);
    }

    /**
     * Refreshes location, removes fences, hides saved routes, stops radar timers and removes the
     * heatmap.
     */
    public void refreshAll() {
        refreshTracking();
        clearMarkers();
        updateSegments(false);
        pauseTrack();
        clearTrackCache();
    }

    /**
     * Records the track draw mode without acting on it.
     */
    public void stopTrackLayer() {
        featureFlags.trackDraw.setCurrent(Prefs.getMapTrackDraw());
    }

    /**
     * Only targeted calls start the saved-route import.
     */
    public void updateTrackCamera(boolean setToTarget) {
        if (setToTarget) {
            startPendingTask();
        }
    }
 
	/**
	 * Cancels tasks, detaches the session, stops radar and heatmap and posts a full clear, then
	 * forgets the map and cluster objects and takes the MapView through pause, stop and destroy.
	 * Called on the UI thread, the clear runs at once while the map is still set; from another
	 * thread it may run after googleMap is null and only empty the lists.
	 */
	public void releaseMap2()
	{
		synchronized( lock )
		{		
			cancelLocationTask();
			cancelPendingTask();
			cancelRouteTask();

			onCameraStart();
			
			cameraTask.release();
			cacheHelper.clearTiles();
			
			clearAllOverlays();
			
			googleMap = null;

			offlineDownloader = null;
			offlineGuard = null;
			offlineRegions = null;
			
			hasAttribution = false;
			
			MapView toDestroy = mapView;
			mapView = null;
			
			if ( toDestroy != null )
			{
				try
				{
					toDestroy.onPause();
					toDestroy.onStop();
					toDestroy.onDestroy();
				}
				catch ( Exception ex )
				{
				}
			}
		}
	}
	
	protected void updateLayerType()
	{
		synchronized( lock )
		{		
			if ( mapView != null )
			{
				// The line paint is used only when no tile layer of the session is active
				boolean useLinePaint = false;

				if ( isGpsReady() && ( mapSession != null ) )
				{
					List<TileLayer> layers = mapSession.getLayersCopy();

					if ( layers != null )
					{
						useLinePaint = true;

						for ( TileLayer layer : layers )
						{
							if ( layer.isEnabled() )
							{
								useLinePaint = false;
								break;
							}
						}
					}
				}

				// Example: a session with two layers, none enabled, and GPS on gets the dimming
				// paint; any enabled layer, no session or no GPS gets a plain hardware layer.
				if ( useLinePaint )
				{
					mapView.setLayerType( View.LAYER_TYPE_HARDWARE, linePaint );
				}
				else
				{
					mapView.setLayerType( View.LAYER_TYPE_HARDWARE, null );
				}
			}				
		}
	}

	/**
	 * The search icon is found inside this view.
	 */
	public void bindLegend( View view )
	{
		cameraState2.setAnchorView( view );
	}

    /**
     * Holder of the start marker points read by addStartMarker.
     */
    public void setListener( LocationPair listener ) {
	cameraCheck = listener;
    }

    /**
     * The target marker view is found inside this panel.
     */
    public void bindMapControls( View panel ) {
	cacheUpdater.attach( panel );
    }

    /**
     * Reads mapInitialized, which the tile adders check before adding.
     */
    public boolean isPaused() {
	return mapInitialized;
    }

    /**
     * Hides the scale bar and rebinds the details panel.
     */
    public void refreshAll2() {
	resetCamera2();
	clearOverlays();
    }

    public boolean isDataReady() {
	return hasAttribution;
    }

    /**
     * A change is applied at once with a map, otherwise left pending for applyPendingOps.
     */
    public void setAutoMode( boolean enabled ) {
	synchronized ( lock ) {
	    boundsBuilder.setOn( enabled );

	    if ( boundsBuilder.isPending() && isMapReady() ) {
		applyState( enabled );
	    }
	}
    }

    /**
     * Reads the tracking flag; bindControls asks for a place at the centre while it is on.
     */
    public boolean isTrackingEnabled() {
	return featureFlags.tracking.isOn();
    }

    public long elapsedSinceLastUpdate() {
	return MyUtils.getTimeMillis() - getLastUpdate();
    }

    public long elapsedSinceLastRender() {
	return MyUtils.getTimeMillis() - getLastRender();
    }

    /**
     * Same cancel and null pattern as cancelRouteTask, for the saved-route import.
     */
    public void cancelPendingTask() {
	try {
	    synchronized ( guardLock ) {
		if ( importTask != null ) {
		    importTask.cancel( false );
		}
		importTask = null;
	    }
	} catch( Exception ex ) {
	}
    }

    /**
     * Serial, unlike the navigation and track loads, which run in parallel.
     */
    public void startPendingTask() {
	try {
	    synchronized ( guardLock ) {
		cancelPendingTask();
		AsyncTasks.executeSerial( importTask = new TrackImportTask() );
	    }
	} catch( Exception ex ) {
	}
    }

    /**
     * Route history drawn into visibleTiles with fenceStrokeColorIndex as colour, when forced or
     * when dirty.
     */
    public void refreshTracks( boolean force ) {
	TrackingManager m = TrackingManager.peekInstance();
	ChunkStore parts = m != null ? m.getRouteHistory( force ) : null;

	if ( parts != null && ( force || parts.dirty ) ) {
	    int lineColor = fenceStrokeColorIndex;
	    addRouteLines( visibleTiles, parts, lineColor );
	}	
    }

    /**
     * Consumes the colour scheme change and sets scheme 1 or 0. With session overlays and an
     * enabled layer the session is detached and the map type applied again; otherwise only the
     * layer paint is updated.
     */
    public void applyState( boolean enabled ) {
	synchronized ( lock ) {
	    try {
		boundsBuilder.setOn( enabled );
		boundsBuilder.consumeChange();

		if ( googleMap != null ) {
		    if ( enabled ) {
			googleMap.setMapColorScheme( 1 );
		    } else {
			googleMap.setMapColorScheme( 0 );
		    }
		}

		boolean anyActive = false;

		if ( !overlays.isEmpty() && ( mapSession != null ) ) {
		    List<TileLayer> layers = mapSession.getLayersCopy();

		    if ( layers != null ) {
			for ( TileLayer layer : layers ) {
			    if ( layer.isEnabled() ) {
				anyActive = true;
				break;
			    }
			}
		    }
		}

		if ( anyActive )
		{
		    finishCameraMove();
		}
		else
		{
			updateLayerType();
		}
	    }
	    catch ( Exception ex )
	    {
		DebugLog.logThrowable( ex );
	    }
	}	
    }

    /**
     * True while the overlay root is shown.
     */
    public boolean isMapShown() {
	return ViewUtils.isShown( overlayView );
    }

    /**
     * Routing (and the plain track line paint) needs a GPS fix.
     */
    private boolean isGpsReady() {
        return TrackingManager.isGpsEnabled();
    }

    /**
     * The overlay root is made visible before the map views, so isMapShown holds once shown.
     */
    private void prepareViews() {
        ViewUtils.setVisibility(overlayView, View.VISIBLE);
    }

    /**
     * Quick zoom buttons follow the map's visibility.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            quickZoom.showButtons();
        } else {
            quickZoom.hideButtons();
        }
    }

    /**
     * Hides the panels drawn over the track map: the metric legend and the search button.
     */
    private void hideOverlays() {
        cameraState.hidePanel();
        cameraState2.hide();
    }

    /**
     * The track details follow the map: shown with it, hidden with it.
     */
    private void updateTrackDetails() {
        if (isMapShown()) {
            cameraHandler2.show();
        } else {
            cameraHandler2.hide();
        }
    }

    /**
     * The stats panel is the track details table: its rows are laid out again.
     */
    private void updateStatsPanel() {
        updateTrackLayout();
    }

    /**
     * The map controls follow the map: the details panel and the activity menu.
     */
    private void refreshControls() {
        updateTrackDetails();
        refreshActivityMap();
    }

    /**
     * The non-centred camera, not animated.
     */
    private void refreshCameraMode2() {
        refreshCameraMode(false, false);
    }

    /**
     * Refreshes the attribution from its stored text.
     */
    static void updateFollowingCamera(MapController currentClass) {
        currentClass.refreshCamera();
    }

    /**
     * Reschedules the radar load for the moving camera.
     */
    static void onCameraMoved(MapController currentClass) {
        currentClass.refreshCameraBounds();
    }

    /**
     * Run once the camera is idle: the bounds are refreshed when the map is ready.
     */
    static Runnable getTaskScheduler(final MapController currentClass) {
        return new Runnable() {
            @Override
            public void run() {
                currentClass.refreshCameraIfReady();
            }
        };
    }

    /**
     * Tells the camera listener about the camera while it moves, as the idle handler does once it
     * settles.
     */
    static void notifyCameraReady(MapController currentClass) {
        if (null != getCameraListener(currentClass)) {
            getCameraListener(currentClass).onCameraChanged(currentClass.getCameraPosition());
        }
    }

    /**
     * A shown map starts navigation's route import.
     */
    public void onVisibilityChanged( boolean visible ) {
	if ( visible ) {
	    startRouteTask();
	}
    }

    /**
     * On stop: refreshes the location layer on a ride-screen map and clears the radar overlays.
     */
    public void finishUpdate() {
	synchronized ( lock ) {
	    try {

		if ( !isFenceSkipped() && ( cameraUpdater != null ) ) {
		    cameraUpdater.refresh();
		}

		clearRoute();
	    } catch ( Exception ex ) {
		// Ignore it
	    }
	}
    }

    /**
     * Fills the details table; with totals, the cluster renderer is rebuilt for the new total
     * distance.
     */
    public void setTrackData( RideTotals totals, UnitConverter.Flags settings, UnitConverter.Snapshot value ) {
	cameraHandler2.setTrackData( totals, settings, value );
	if ( totals != null ) {
	    synchronized ( lock ) {
		guard.defaultRadius = totals.getTotalDistance();
		recreateOfflineTask();
	    }
	}
    }

    /**
     * Scale bar under the map with a loading spinner beside it.
     */
    private class ScaleBar {
	private volatile String unitMeters;
	private volatile String unitFeet;
	private volatile String unitKilometers;
	private volatile String unitMiles;

	/**
	 * All four colours have alpha 204 of 255 (80 percent): white, orange at hue 30, blue at hue
	 * 210, and mid gray.
	 */
	public final int baseColor = Color.HSVToColor( 204, new float[] { 0.0F, 0.0F, 1.0F } );
	public final int orangeColor = Color.HSVToColor( 204, new float[] { 30.0F, 0.6F, 1.0F } );
	public final int blueColor = Color.HSVToColor( 204, new float[] { 210.0F, 0.6F, 1.0F } );
	public final int grayColor = Color.HSVToColor( 204, new float[] { 0.0F, 0.0F, 0.5F } );

	private final LoadingIndicator loadingIndicator = new LoadingIndicator();
	private volatile View rootView = null;
	private volatile TextView scaleText = null;
	private volatile double scaleDistance = 0.0;

	public void refreshLoading() {
	    loadingIndicator.refresh();
	}

	/**
	 * The spinner beside the scale bar, shown while a track is being loaded or imported.
	 */
	private class LoadingIndicator {
	    private volatile View view = null;

	    public void setView( View v ) {
		view = v;
	    }

	    public void refresh() {
		// Shows the spinner while a track load or saved-route import runs.
		ViewUtils.setVisible( view, null != cameraRefresher || null != importTask );
	    }
	}

	/**
	 * Redraws the bar for the last distance at the view's current width.
	 */
	public void update() {
	    // Redraws at the view's current width for the last distance.
	    if ( rootView != null ) {
		update( rootView.getWidth(), scaleDistance );
	    }
	}

	public void hide() {
	    ViewUtils.setVisibility( rootView, View.GONE );
	}

	public void loadUnits() {
	    unitMeters = AppUtils.getCachedString( R.string.unitM );
	    unitFeet = AppUtils.getCachedString( R.string.unitFt );
	    unitKilometers = AppUtils.getCachedString( R.string.unitKm );
	    unitMiles = AppUtils.getCachedString( R.string.unitMiles );
	}

	/**
	 * Bottom margin is the bottom inset plus extra padding, and the bar moves by half the
	 * left-right difference. Example: left 0 and right 200 give a shift of -100.
	 */
	public void setInsets( int left, int top, int right, int bottom ) {
	    int extraBottom = MyUtils.getDimensionPixels( activity, R.dimen.mapScaleBarExtraPaddingBottom, 10 );
	    ViewUtils.setMargins( rootView, 0, 0, 0, bottom + extraBottom );
	    ViewUtils.setTranslationX( rootView, ( left - right ) / 2.0F );
	}

	public void setScaleDistance( double distance ) {
	    scaleDistance = distance;
	}

	public void setView( View view ) {
	    rootView = view;
	    if ( view != null ) {
		scaleText = view.findViewById( R.id.mapScaleBar );
		loadingIndicator.setView( view.findViewById( R.id.mapLoading ) );
	    }
	    // Unit strings are reread on each bind.
	    loadUnits();
	}

	public void show() {
	    ViewUtils.setVisibility( rootView, View.VISIBLE );
	}

	/**
	 * Picks a round bar value near a third of the width. Example: a third of the distance is 1.7
	 * long units and a third of the width 300 px; candidates 0.5, 1 and 2.5 give 88, 176 and 441
	 * px, and 1 unit at 176 px is closest to 300.
	 */
	public void update( int width, double distance ) {
	    setScaleDistance( distance );
	    boolean metric = TrackingManager.settings.units.metric;

	    // The bar aims at a third of the given width
	    double thirdDistance = distance / 3.0;
	    int thirdWidth = width / 3;

	    double value = UnitConverter.toLongUnits( thirdDistance, metric );
	    double longValue = value;
	    // Below one long unit, or not a number, short units are used.
	    if ( !( longValue >= 1.0 ) ) {
		value = UnitConverter.toShortUnits( thirdDistance, metric );
	    }

	    // Pick the round bar value whose length is closest to the target width
	    double magnitude = Math.pow( 10.0, Math.floor( Math.log10( value ) ) );
	    // Multipliers of the power of ten below the value; candidates must beat a gap of the whole
	    // target width to replace it.
	    double[] steps = { 0.5, 1.0, 2.5, 5.0, 10.0, 25.0 };
	    double targetWidth = thirdWidth;
	    int barWidth = thirdWidth;
	    double barValue = value;
	    double bestDiff = targetWidth;

	    for ( int i = 0; i < steps.length; i++ ) {
		double candidate = steps[i] * magnitude;
		int candidateWidth = (int) Math.round( targetWidth * candidate / value );
		double diff = Math.abs( thirdWidth - candidateWidth );
		if ( diff < bestDiff ) {
		    bestDiff = diff;
		    barWidth = candidateWidth;
		    barValue = candidate;
		}
	    }

	    ViewUtils.setWidth( scaleText, barWidth );

	    // Same long or short choice as the value, so label and number agree.
	    String unit = longValue >= 1.0 ? ( metric ? unitKilometers : unitMiles ) : ( metric ? unitMeters : unitFeet );

	    if ( scaleText != null ) {
		ViewUtils.setText( scaleText, MyUtils.formatValue( barValue, unit ) );

		Drawable background = scaleText.getBackground();

		if ( background instanceof GradientDrawable ) {
		    GradientDrawable drawable = (GradientDrawable) background;

		    double meters;
		    if ( longValue >= 1.0 ) {
			meters = UnitConverter.longUnitsToMeters( barValue, metric );
		    } else {
			meters = UnitConverter.shortUnitsToMeters( barValue, metric );
		    }

		    // Rounder corners for longer distances
		    drawable.setCornerRadius( (float) MyUtils.clamp( 0.0,
			    MyUtils.clamp( 0.0, Math.log( MyUtils.clamp( 1.0, meters - 50.0, 10000.0 ) ) / Math.log( 10000.0 ), 1.0 )
			    * scaleText.getHeight() / 3.0, scaleText.getHeight() / 3.0F ) );

		    // Short distances get a colored rim
		    if ( meters <= 100.0 ) {
			// Bars of 100 m or less get an orange rim, to 250 blue, to 500 gray, longer ones none.
			// Corners grow with distance: 1 km gives log(950)/log(10000), about 0.74, of a third
			// of the height, and 10 km or more the full third.
			drawable.setColors( new int[] { orangeColor, baseColor, baseColor, orangeColor } );
		    } else if ( meters <= 250.0 ) {
			drawable.setColors( new int[] { blueColor, baseColor, baseColor, blueColor } );
		    } else if ( meters <= 500.0 ) {
			drawable.setColors( new int[] { grayColor, baseColor, baseColor, grayColor } );
		    } else {
			drawable.setColors( new int[] { baseColor, baseColor } );
		    }

		    drawable.setOrientation( GradientDrawable.Orientation.LEFT_RIGHT );
		}
	    }
	}
    }

    /**
     * Map attribution: HTML text with links and an optional provider logo.
     */
    private class Attribution {
	private volatile TextView textView = null;
	private volatile AutoSizeImageView logoView = null;
	private volatile int logoResId = -1;

	/**
	 * Replaces a link span with a NoUnderlineSpan at the same range and flags; its click opens the
	 * URL only when it starts with http.
	 */
	private void replaceUrlSpan( SpannableStringBuilder builder, final URLSpan span ) {
	    if ( builder != null && span != null ) {
		int spanStart = builder.getSpanStart( span );
		int spanEnd = builder.getSpanEnd( span );
		int spanFlags = builder.getSpanFlags( span );

		builder.setSpan( new NoUnderlineSpan() {
		    @Override
		    public void onClick( View view ) {
			String url = span.getURL();
			if ( MyUtils.startsWith( url, "http" ) ) {
			    MyUtils.openUrl( activity, url );
			}
		    }
		}, spanStart, spanEnd, spanFlags );

		builder.removeSpan( span );
	    }
	}

	private void setHtml( TextView view, String html ) {
	    if ( view != null ) {
		// Null HTML empties the text.
		if ( html != null ) {
		    CharSequence sequence = Html.fromHtml( html );
		    SpannableStringBuilder builder = new SpannableStringBuilder( sequence );
		    URLSpan[] spans = builder.getSpans( 0, sequence.length(), URLSpan.class );

		    for ( URLSpan span : spans ) {
			replaceUrlSpan( builder, span );
		    }

		    ViewUtils.setText( view, builder );
		    return;
		}

		ViewUtils.setText( view, "" );
	    }
	}

	public void hide() {
	    ViewUtils.setVisibility( textView, View.GONE );
	    ViewUtils.setVisibility( logoView, View.GONE );
	}

	/**
	 * The logo moves left by the right inset, the text by half the inset difference.
	 */
	public void setInsets( int left, int top, int right, int bottom ) {
	    ViewUtils.setMargins( textView, 0, 0, 0, bottom );
	    ViewUtils.setTranslationX( textView, ( left - right ) / 2.0F );
	    ViewUtils.setMargins( logoView, 0, 0, 0, bottom );
	    ViewUtils.setTranslationX( logoView, -right );
	}

	public void setLogo( final Pair<Integer, String> logo ) {
	    if ( logo != null ) {
		// A logo pair gives the image and the URL opened on a click; null hides the logo and marks
		// none with -1.
		logoResId = logo.first.intValue();
		ViewUtils.setClickListener( logoView, new View.OnClickListener() {
		    @Override
		    public void onClick( View view ) {
			MyUtils.openUrl( activity, logo.second );
		    }
		} );
	    } else {
		logoResId = -1;
		ViewUtils.setVisibility( logoView, View.GONE );
	    }

	    if ( logoResId != -1 ) {
		UiUtils.setImageResourceSafe( logoView, logoResId );
		return;
	    }

	    if ( logoView != null ) {
		logoView.resetBitmap();
	    }
	}

	public void setText( String html ) {
	    setHtml( textView, html );
	    if ( textView != null ) {
		// Link movement makes the spans answer taps.
		textView.setMovementMethod( LinkMovementMethod.getInstance() );
	    }
	}

	public void setView( View view ) {
	    if ( view != null ) {
		textView = view.findViewById( R.id.mapAttributionText );
		logoView = view.findViewById( R.id.mapAttributionLogo );
	    }
	}

	/**
	 * The logo shows only when one was set.
	 */
	public void show() {
	    ViewUtils.setVisibility( textView, View.VISIBLE );
	    if ( logoResId != -1 ) {
		ViewUtils.setVisibility( logoView, View.VISIBLE );
	    }
	}
    }

    /**
     * Track details table over the map; tapping it toggles an extra row.
     */
    private class DetailsPanel {
	private View rootView = null;
	private View table = null;
		private View extraRow = null;
		private boolean expanded = false;
		private final View.OnClickListener toggleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanded is stored as 1 and collapsed as 2.
				expanded = !expanded;
				AppPrefs.setTrackPreviewDetailsSize( !expanded ? 2 : 1 );
				applyToggleState();
			}
		};
		private final Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				updateTrackLayout();
				postLayout();
			}
		};
		
		private TextView distanceText;
		private TextView durationText;
		private TextView energyText;
		private TextView speedText;
		private TextView powerText;
		private TextView powerLabelText;
		private TextView ascentText;
		
		// Aligns the baselines of the values in each row of the table
		private void applyPadding() {
			// Each value's bottom padding grows by its baseline minus the smallest in the row.
			// Example: baselines 20, 24 and 22 add 0, 4 and 2 pixels.
			try {
				int[] paddings = new int[3];
				int[] amounts = new int[3];

				paddings[0] = amounts[0] = ViewUtils.getBaseline( distanceText );
				paddings[1] = amounts[1] = ViewUtils.getBaseline( durationText );
				paddings[2] = amounts[2] = ViewUtils.getBaseline( energyText );

				// amounts is sorted in place, so paddings keeps the unsorted copy.
				int densestPadding = MapController.this.smallestNonNegative( amounts );

				if ( densestPadding >= 0 ) {

					if ( paddings[0] >= 0 ) {
						ViewUtils.setPadding( distanceText, distanceText.getPaddingLeft(), distanceText.getPaddingTop(), distanceText.getPaddingRight(), distanceText.getPaddingBottom() + paddings[0] - densestPadding );
					}

					if ( paddings[1] >= 0 ) {
						ViewUtils.setPadding( durationText, durationText.getPaddingLeft(), durationText.getPaddingTop(), durationText.getPaddingRight(), durationText.getPaddingBottom() + paddings[1] - densestPadding );
					}

					if ( paddings[2] >= 0 ) {
						ViewUtils.setPadding( energyText, energyText.getPaddingLeft(), energyText.getPaddingTop(), energyText.getPaddingRight(), energyText.getPaddingBottom() + paddings[2] - densestPadding );
					}
				}

				paddings[0] = amounts[0] = ViewUtils.getBaseline( speedText );
				paddings[1] = amounts[1] = ViewUtils.getBaseline( powerText );
				paddings[2] = amounts[2] = ViewUtils.getBaseline( ascentText );

				densestPadding = MapController.this.smallestNonNegative( amounts );

				if ( densestPadding >= 0 ) {

					if ( paddings[0] >= 0 ) {
						ViewUtils.setPadding( speedText, speedText.getPaddingLeft(), speedText.getPaddingTop(), speedText.getPaddingRight(), speedText.getPaddingBottom() + paddings[0] - densestPadding );
					}

					if ( paddings[1] >= 0 ) {
						ViewUtils.setPadding( powerText, powerText.getPaddingLeft(), powerText.getPaddingTop(), powerText.getPaddingRight(), powerText.getPaddingBottom() + paddings[1] - densestPadding );
					}

					if ( paddings[2] >= 0 ) {
						ViewUtils.setPadding( ascentText, ascentText.getPaddingLeft(), ascentText.getPaddingTop(), ascentText.getPaddingRight(), ascentText.getPaddingBottom() + paddings[2] - densestPadding );
					}
				}
			} catch (Exception ex) {
			}
		}
		
	/**
	 * Zero while the table is hidden, so the map then gets no top padding.
	 */
	public int getPanelHeight() {
	    if ( table != null && ViewUtils.isShown( table ) ) {
		return table.getHeight();
	    }
	    return 0;
	}

	public void bindViews() {
			if ( rootView != null ) {
		distanceText = rootView.findViewById(R.id.distanceValue );
		durationText = rootView.findViewById(R.id.durationValue );
		energyText = rootView.findViewById(R.id.energyValue );
		speedText = rootView.findViewById(R.id.speedValue );
		powerText = rootView.findViewById(R.id.powerValue );
		powerLabelText = rootView.findViewById(R.id.powerLabel );
		ascentText = rootView.findViewById(R.id.ascentValue );

		table = rootView.findViewById(R.id.trackDetailsTable );
		extraRow = rootView.findViewById(R.id.extraRow );

		// Expanded unless the saved size is 2.
		expanded = ( AppPrefs.getTrackPreviewDetailsSize() != 2 );
		applyToggleState();

		if ( table != null ) {
			table.setOnClickListener( toggleListener );
		}
			}
		}
		
		/**
		 * Runs after the table's next layout, when baselines are known.
		 */
		private void postLayout() {
			ViewUtils.post(table, new Runnable() {
				@Override
				public void run() {
					applyPadding();
				}
			});
		}

		private void applyToggleState() {
			if ( expanded ) {
				// Expanded hides the extra row and gives the table weight 1; collapsed shows it
				// with weight 2. The map padding is updated after layout.
				ViewUtils.setVisibility(extraRow, View.GONE );
				ViewUtils.setWeight( (LinearLayout)table, 1.0F );
			} else {
				ViewUtils.setVisibility(extraRow, View.VISIBLE );
				ViewUtils.setWeight( (LinearLayout)table, 2.0F );
			}

			ViewUtils.post(table, updateRunnable );
		}
		
	public void hide() {
	    // INVISIBLE keeps the panel's space in the layout.
	    ViewUtils.setVisibility( rootView, View.INVISIBLE );
	}

	/**
	 * Each value is formatted for its unit. Power shows the FTP ratio when valid, else the real
	 * average, with the matching label. The layout is posted even when an argument is null.
	 */
	public void setTrackData( RideTotals totals, UnitConverter.Flags settings, UnitConverter.Snapshot value ) {
	    if ( totals != null && settings != null && value != null ) {
		ActivitySummary.FormattedText sumValue;

		sumValue = MeterFormatter.formatDistance( activity, totals.getDistance(), true );
		setTextSafely( distanceText, ActivityTracks.getSummaryText( sumValue ) );

		sumValue = MeterFormatter.formatDuration( activity, totals.getDuration(), true, false );
		// The duration is shown without a unit.
		sumValue.unit = null;
		setTextSafely( durationText, ActivityTracks.getSummaryText( sumValue ) );

		sumValue = MeterFormatter.formatEnergy( activity, totals.getEnergy(), settings.energyUnit );
		setTextSafely( energyText, ActivityTracks.getSummaryText( sumValue ) );

		sumValue = MeterFormatter.formatSpeed( activity, totals.getAverageSpeed() );
		setTextSafely( speedText, ActivityTracks.getSummaryText( sumValue ) );

		double power = totals.getFtpRatio();

		if ( Smoothing.isValid( power ) ) {
			sumValue = MeterFormatter.formatPower( activity, power, value, settings.powerUnit, false );
		    setTextSafely( powerText, ActivityTracks.getSummaryText( sumValue ) );
		    ViewUtils.setText(powerLabelText, R.string.meterModeFTPowerShort );
		}
		else {
			sumValue = MeterFormatter.formatPower( activity, totals.powerRealAvg, value, settings.powerUnit, false );
		    setTextSafely( powerText, ActivityTracks.getSummaryText( sumValue ) );
		    ViewUtils.setText(powerLabelText, R.string.meterModePowerAverageShort );
		}

			sumValue = MeterFormatter.formatAltitude( activity, totals.altitudeAscent );
		setTextSafely( ascentText, ActivityTracks.getSummaryText( sumValue ) );
	    }
		postLayout();
	}

	public void setView( View value ) {
	    rootView = value;

	    bindViews();
	}

	public void show() {
		// Padding is aligned after the next layout, then the panel is made visible.
		postLayout();
	    ViewUtils.setVisibility( rootView, View.VISIBLE );
	}
    }
	private final DetailsPanel detailsPanel = cameraHandler2;
	private final MeterPanel meterPanel = cameraState;
	private final MapSearchButton searchButton = cameraState2;
	private final TargetMarker targetMarker = cacheUpdater;


	private final MyLocationLayer locationLayer = cameraUpdater;



	private final MyUtils.RunnableWrapper offlineMapErrorToast = new MyUtils.RunnableWrapper(new Runnable() {
		@Override
		public void run() {
			TrackingManager.showToastText(R.string.toastErrorCreatingOfflineMap);
		}
	});

	// Color scale legend for the selected metric, with one label per gradient segment.
	private class MeterPanel {
		/**
		 * Five colour segments of 0.2 each: one for the units cell, four for the value cells.
		 */
		private final int barCount = 5;
		private final double segmentStep = 1.0 / barCount;

		private volatile View panelView = null;

		private volatile TextView primaryText;
		private volatile TextView secondaryText;
		private volatile TextView tertiaryText;
		private volatile TextView quaternaryText;
		private volatile TextView unitsText;
		private volatile AutoSizeImageView iconView;

		private volatile MetricType meterType = MetricType.Altitude;
		private volatile double minValue = 0;
		private volatile double maxValue = 100;
		private volatile int iconRes = 0;


		/**
		 * Runs at once on the main thread, otherwise posts there.
		 */
		private void postOnUi(final Runnable runnable) {
			if (null != runnable) {
				if (ThreadUtils.isMainThread()) {
					runnable.run();
				} else {
					TrackingManager.postToUi(runnable);
				}
			}
		}

		private void refreshAll() {
			postOnUi(refreshRunnable);
		}

		private void bindBarValue(Context context, TextView textView, double startFraction) {
			applyBarStyle(context, textView, startFraction, false);
		}

		/**
		 * Gradient from the colour at startFraction to startFraction + 0.2; the label is the value
		 * at the segment's end. Example: min 100, max 600, start 0.4 gives 100 + 0.6 × 500 = 400.
		 */
		private void applyBarStyle(Context context, TextView textView, double startFraction, boolean showUnit) {
			if (null != textView) {
				GradientDrawable backgroundGradient = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{
						MetricTracker.colorFor(startFraction, 0),
						MetricTracker.colorFor(startFraction + segmentStep, 0)
					}
				);

				double rawValue = minValue + (startFraction + segmentStep) * (maxValue - minValue);
				ActivitySummary.FormattedText ft = MetricTracker.formatValue(context, meterType, rawValue, false);

				ViewUtils.setBackgroundResource(textView, backgroundGradient);
				ViewUtils.setText(textView, showUnit ? ft.unit : ft.text);
			}
		}

		private void bindUnitValue(Context context, TextView textView, double startFraction) {
			applyBarStyle(context, textView, startFraction, true);
		}

		private final Runnable refreshRunnable = new Runnable() {

			@Override
			public void run() {

				if (MyUtils.allNotNull(panelView, overlayView)) {
					final Activity activity = MapController.this.activity;

					final float widthRatio = 1.8f;

					// Example: an overlay 1080 pixels wide gives a panel of 600.
					final int panelWidth = Math.round(overlayView.getWidth() / widthRatio);

					ViewUtils.setWidth(panelView, panelWidth);

					bindUnitValue(activity, unitsText, 0 * segmentStep);
					bindBarValue(activity, primaryText, 1 * segmentStep);
					bindBarValue(activity, secondaryText, 2 * segmentStep);
					bindBarValue(activity, tertiaryText, 3 * segmentStep);
					bindBarValue(activity, quaternaryText, 4 * segmentStep);

					ViewUtils.setImageResource(iconView, iconRes);
					ViewUtils.setImageTint(iconView, MetricTracker.colorFor(0.0, 0));
				}
			}
		};

		private final Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				ViewUtils.setVisibility(panelView, View.VISIBLE);
			}
		};

		private final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				ViewUtils.setVisibility(panelView, View.GONE);
			}
		};

		public void bindViews() {
			if (null != panelView) {
				primaryText = panelView.findViewById(R.id.l1);
				secondaryText = panelView.findViewById(R.id.l2);
				tertiaryText = panelView.findViewById(R.id.l3);
				quaternaryText = panelView.findViewById(R.id.l4);
				unitsText = panelView.findViewById(R.id.units);
				iconView = panelView.findViewById(R.id.icon);

				refreshAll();
			}
		}

		public void hidePanel() {
			postOnUi(hideRunnable);
		}

		public void showPanel() {
			postOnUi(showRunnable);
		}

		public void setPanelView(View panelView) {
			if (null != panelView) {
				this.panelView = panelView;

				bindViews();
			}
		}

		/**
		 * Sets range and icon per metric: speed and pace use 0 to top speed, duration and elapsed
		 * 0 to their totals, altitude for any other type. A null totals object changes nothing.
		 */
		public void setMeter(MetricType meterType, RideTotals rideTotals) {
			if (null != rideTotals) {
				this.meterType = meterType;
				switch (meterType) {
					default:
						this.minValue = rideTotals.altitudeMin;
						this.maxValue = rideTotals.altitudeMax;
						this.iconRes = R.drawable.ic_meter_altitude;
						break;

					case Slope:
						this.minValue = rideTotals.getSlopeMin();
						this.maxValue = rideTotals.getSlopeMax();
						this.iconRes = R.drawable.ic_meter_slope;
						break;

					case Speed:
						this.minValue = 0.0;
						this.maxValue = Smoothing.nanToZero(rideTotals.speedMax);
						this.iconRes = R.drawable.ic_meter_speed;
						break;

					case Pace:
						this.minValue = 0.0;
						this.maxValue = Smoothing.nanToZero(rideTotals.speedMax);
						this.iconRes = R.drawable.ic_meter_pace;
						break;

					case Duration:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getDuration();
						this.iconRes = R.drawable.ic_meter_duration;
						break;

					case Elapsed:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getElapsedSeconds();
						this.iconRes = R.drawable.ic_meter_clock;
						break;

					case HeartRate:
						this.minValue = rideTotals.getHeartRateMin();
						this.maxValue = rideTotals.getHeartRateMax();
						this.iconRes = R.drawable.ic_meter_heartrate;
						break;

					case Temp:
						this.minValue = rideTotals.getTemperatureMin();
						this.maxValue = rideTotals.getTemperatureMax();
						this.iconRes = R.drawable.ic_meter_temperature;
						break;

					case Cadence:
						this.minValue = rideTotals.getCadenceMin();
						this.maxValue = rideTotals.getCadenceMax();
						this.iconRes = R.drawable.ic_meter_cadence;
						break;

					case Displacement:
						this.minValue = 0.0;
						this.maxValue = rideTotals.getDisplacementMax();
						this.iconRes = R.drawable.ic_meter_displacement;
						break;
				}

				refreshAll();
				showPanel();
			}
		}

		/**
		 * The legend sits below the top inset plus the scale bar's extra padding.
		 */
		public void setBottomOffset(int verticalOffset) {
			final int extraPadding = MyUtils.getDimensionPx(activity, R.dimen.mapScaleBarExtraPaddingBottom, 10);

			ViewUtils.setMargins(panelView, 0, verticalOffset + extraPadding, 0, 0);
		}
	}

	// Zoom in / zoom out buttons that zoom while held down.
	private class QuickZoom {

		private volatile int savedZoomMode;
		/**
		 * A press up to 0.25 s is a tap; hold runnables fire 25 ms after each threshold, at 275 ms
		 * and 3025 ms.
		 */
		private final long tapDelay = UnitConverter.secondsToNanos(0.25);
		private final long holdDelay = UnitConverter.secondsToNanos(3.0);
		private final long tapTimeout = UnitConverter.nanosToMillisLong(tapDelay) + 25L;
		private final long holdTimeout = UnitConverter.nanosToMillisLong(holdDelay) + 25L;

		private volatile View containerView = null;
		private volatile View layoutView = null;
		private volatile ImageView zoomInButton = null;
		private volatile ImageView zoomOutButton = null;
		private volatile int marginOffset = 100;
		private volatile float cameraZoom = 0;
		private volatile com.google.android.gms.maps.model.LatLngBounds visibleBounds = null;
		private volatile com.google.android.gms.maps.model.LatLng cameraTarget = null;
		private volatile boolean zoomingIn = false;
		private volatile long lastTouchTime = 0;
		private volatile boolean enabled = true;
		private volatile boolean zoomInverted = false;
		private volatile boolean hidden = false;
		private volatile boolean suppressed = false;

		/**
		 * Still held after the tap timeout: follow-me is forced on and the camera zooms three more
		 * levels around the current location; a buzz follows after about three seconds.
		 */
		private final Runnable zoomInRunnable = new Runnable() {
			@Override
			public void run() {
				AppPrefs.setMapFollowMe(1);
				zoomAtTarget(3.0f, currentLocation());
				TrackingManager.postDelayedToUi(vibrateRunnable, holdTimeout);
			}
		};

		private final Runnable zoomOutRunnable = new Runnable() {
			@Override
			public void run() {
				zoomVertical(-3.0f);
			}
		};

		private final Runnable vibrateRunnable = new Runnable() {
			@Override
			public void run() {
				TrackingManager.vibrateDefault();
			}
		};

		/**
		 * Each shown button goes to full opacity, then fades to 0 over 1.5 s after 0.3 s; once
		 * done with the container shown, later refreshes skip the fade.
		 */
		private boolean fadeButtons() {
			fadeButton(zoomInButton);
			fadeButton(zoomOutButton);

			return true;
		}

		private boolean fadeButton(final View btn) {
			final boolean success;

			if (ViewUtils.isShown(btn)) {
				btn.animate()
					.alpha(1.0f)
					.setStartDelay(0).setDuration(125)
					.setInterpolator(new DecelerateInterpolator())
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							btn.animate()
								.alpha(0.0f)
								.setStartDelay(300).setDuration(1500)
								.setInterpolator(new AccelerateInterpolator())
								.withEndAction(new Runnable() {
									@Override
									public void run() {
										if (ViewUtils.isShown(containerView)) {
											suppressed = true;
										}
									}
								})
							;
						}
					});
				success = true;
			} else {
				success = false;
			}

			return success;
		}

		/**
		 * Last location of the my-location layer, or null.
		 */
		private LatLng currentLocation() {
			LatLng result = null;

			if (MyUtils.notNull(cameraUpdater)) {
				LocationEx lastLocation = LocationEx.fromLocation(cameraUpdater.getLastLocation());
				if (null != lastLocation) {
					result = lastLocation.toLatLng();
				}
			}

			return result;
		}

		/**
		 * Stamps the press and keeps the zoom to return to on a long press.
		 */
		private void captureCamera() {
			lastTouchTime = MyUtils.now();

			CameraPosition camera = accessCameraPosition(MapController.this);

			if (null != camera) {
				cameraZoom = camera.zoom;
			}
		}

		private void restoreZoomMode() {
			AppPrefs.setMapFollowMe(savedZoomMode);
		}

		/**
		 * A tap keeps the three-level zoom and cancels the hold zoom; a hold returns to the zoom
		 * captured at the press. Follow-me goes back to its saved mode either way.
		 */
		private void finishZoomIn() {
			final boolean isTap = MyUtils.isWithin(lastTouchTime, tapDelay);
			if (isTap) {
				TrackingManager.removeFromHandler(zoomInRunnable);
			}

			TrackingManager.removeFromHandler(vibrateRunnable);

			// Restore previous follow-me mode!
			restoreZoomMode();

			if (!isTap) {
				zoomByAmount(cameraZoom, 0);
			}
		}

		/**
		 * Zoom out has no follow-me change: a tap keeps the zoom, a hold returns to the captured
		 * zoom.
		 */
		private void finishZoomOut() {
			if (MyUtils.isWithin(lastTouchTime, tapDelay)) {
				TrackingManager.removeFromHandler(zoomOutRunnable);
			} else {
				zoomByAmount(cameraZoom, 0);
			}
		}

		/**
		 * Inverted mode swaps the two icons as well as their actions.
		 */
		private void updateZoomIcons() {
			final boolean invert = zoomInverted;
			if (null != zoomInButton) {
				if (invert) {
					ViewUtils.setImageBitmap(zoomInButton, TrackingManager.getBitmap(activity, R.drawable.ic_zoom_out, 1.0f, getMyLocStrokeColor()));
				} else {
					ViewUtils.setImageBitmap(zoomInButton, TrackingManager.getBitmap(activity, R.drawable.ic_zoom_in, 1.0f, getMyLocStrokeColor()));
				}
			}

			if (null != zoomOutButton) {
				if (invert) {
					ViewUtils.setImageBitmap(zoomOutButton, TrackingManager.getBitmap(activity, R.drawable.ic_zoom_in, 1.0f, getMyLocStrokeColor()));
				} else {
					ViewUtils.setImageBitmap(zoomOutButton, TrackingManager.getBitmap(activity, R.drawable.ic_zoom_out, 1.0f, getMyLocStrokeColor()));
				}
			}
		}

		private void startPressFeedback(final View btn) {
			if (null != btn) {
				btn.clearAnimation();
				btn.animate()
					.alpha(1.0f)
					.setStartDelay(0).setDuration(0)
					.setInterpolator(new LinearInterpolator())
					.withEndAction(null)
					.start();
			}
		}

		private void endPressFeedback(final View btn) {
			if (null != btn) {
				btn.clearAnimation();
				btn.animate()
					.alpha(0.0f)
					.setStartDelay(300).setDuration(900)
					.setInterpolator(new AccelerateInterpolator())
					.withEndAction(null)
				;
			}
		}

		private void beginZoomIn() {
			captureCamera();
			zoomVertical(3.0f);

			// Save follow-me mode, just to restore it once finger lifted!
			savedZoomMode = AppPrefs.getMapFollowMe();

			TrackingManager.postDelayedToUi(zoomInRunnable, tapTimeout);
		}

		private void beginZoomOut() {
			captureCamera();
			zoomVertical(-3.0f);

			TrackingManager.postDelayedToUi(zoomOutRunnable, tapTimeout);
		}

		// 1 if there is room for twice the buttons' height, -1 if not, 0 if not yet measured.
		private int computeLayoutState(final int paddingTop, final int paddingBottom) {
			// Example: overlay 1000 high, insets 100 and 100, buttons 300 high: 800 ≥ 600 gives 1.
			int result = 0;

			int h;
			if (null != overlayView) {
				h = overlayView.getHeight();
			} else {
				h = 0;
			}

			if (h > 0 && null != layoutView) {
				if (h - paddingTop - paddingBottom >= 2 * layoutView.getHeight()) {
					result = 1;
				} else {
					result = -1;
				}
			}

			return result;
		}

		public void hideButtons() {
			ViewUtils.setVisibility(layoutView, View.GONE);
			ViewUtils.setVisibility(zoomInButton, View.GONE);
			ViewUtils.setVisibility(zoomOutButton, View.GONE);

			suppressed = false;
		}

		private void zoomVertical(final float zoomDelta) {
			zoomByAmount(0, zoomDelta);
		}

		/**
		 * zoom above 0 is absolute; otherwise zoomDelta is a relative step.
		 */
		private void zoomByAmount(final float zoom, final float zoomDelta) {
			animateCamera(zoom, zoomDelta, cameraTarget);
		}

		/**
		 * Posts through startNavigation with mode 2 and high true, after marking the request
		 * active.
		 */
		private void animateCamera(final float zoom, final float zoomDelta, final LatLng target) {
			try {
				final CameraRequest request = new CameraRequest();

				if (null != target) {
					request.setLocation(UnitConverter.latLngToLocation(target));
				}

				if (zoom > 0) {
					request.setSpeed(zoom);
				} else if (zoomDelta != 0) {
					request.setAltitude(zoomDelta);
				}

				setOfflineLoaded(MapController.this, true);
				accessApplyCameraRequest(MapController.this, request, 2, true);
			} catch (Exception ex) {

			}
		}

		private void zoomAtTarget(final float zoomDelta, final LatLng target) {
			animateCamera(0, zoomDelta, target);
		}

		public void bindButtons() {
			{
				marginOffset = MyUtils.getDimensionPx(activity, R.dimen.mapQuickZoomExtraMarginHoriz, 100);

				if (null != containerView) {
					layoutView = containerView.findViewById(R.id.mapQuickZoomLayout);
					zoomInButton = containerView.findViewById(R.id.mapQuickZoomIn);
					zoomOutButton = containerView.findViewById(R.id.mapQuickZoomOut);
				}

				if (null != zoomInButton) {
					zoomInButton.setOnTouchListener(new View.OnTouchListener() {
						// zoomingIn is shared by both buttons, so only one press works at a time.
						private volatile boolean pressed = false;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean processed = false;
							final boolean invertMode = zoomInverted;

							if (null != event) {
								final int action = event.getActionMasked();

								switch (action) {
									case MotionEvent.ACTION_DOWN: {
										if (!zoomingIn) {
											zoomingIn = true;
											pressed = true;

											processed = true;

											if (invertMode) {
												beginZoomOut();
											} else {
												beginZoomIn();
											}

											startPressFeedback(zoomInButton);
										}
										break;
									}

									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL: {
										if (zoomingIn) {
											if (pressed) {
												if (invertMode) {
													finishZoomOut();
												} else {
													finishZoomIn();
												}
											}
											zoomingIn = false;
											processed = true;

											endPressFeedback(zoomInButton);
										}

										pressed = false;
										break;
									}

									default: {
										break;
									}
								}
							}

							return processed;
						}
					});
				}

				if (null != zoomOutButton) {
					zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
						private volatile boolean pressed = false;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean processed = false;
							final boolean invertMode = zoomInverted;

							if (null != event) {
								final int action = event.getActionMasked();

								switch (action) {
									case MotionEvent.ACTION_DOWN: {
										if (!zoomingIn) {
											zoomingIn = true;
											pressed = true;

											processed = true;

											if (invertMode) {
												beginZoomIn();
											} else {
												beginZoomOut();
											}

											startPressFeedback(zoomOutButton);
										}
										break;
									}

									case MotionEvent.ACTION_UP:
									case MotionEvent.ACTION_CANCEL: {
										if (zoomingIn) {
											if (pressed) {
												if (invertMode) {
													finishZoomIn();
												} else {
													finishZoomOut();
												}
											}
											zoomingIn = false;
											processed = true;

											endPressFeedback(zoomOutButton);
										}

										pressed = false;
										break;
									}

									default: {
										break;
									}
								}
							}

							return processed;
						}
					});
				}

				updateZoomIcons();

				refreshVisibility();
			}
		}

		public void hideButtonAlpha() {
			ViewUtils.setAlpha(zoomInButton, 0.0);
			ViewUtils.setAlpha(zoomOutButton, 0.0);
		}

		public void setOverlayView(View overlayView) {
			if (null != overlayView) {
				containerView = overlayView;

				bindButtons();
			}
		}

		/**
		 * The layout's margins are the insets plus the extra horizontal offset; hidden changes
		 * only once sizes are known.
		 */
		public void layoutButtons(int left, int top, int right, int bottom) {
			ViewUtils.setMargins(layoutView, left + marginOffset, top, right + marginOffset, bottom);

			final boolean oldHidden = hidden;

			final int layoutState = computeLayoutState(top, bottom);

			switch (layoutState) {
				case 1: {
					hidden = false;
					break;
				}

				case -1: {
					hidden = true;
					break;
				}

				default: {
					break;
				}
			}

			if (hidden != oldHidden) {
				refreshVisibility();
			}
		}

		public void showButtons() {
			ViewUtils.setVisibility(layoutView, View.VISIBLE);
			ViewUtils.setVisibility(zoomInButton, View.VISIBLE);
			ViewUtils.setVisibility(zoomOutButton, View.VISIBLE);
		}

		public void updateCameraState(com.google.android.gms.maps.model.LatLngBounds visibleBounds, CameraPosition cameraPos) {
			this.visibleBounds = visibleBounds;
			if (null != cameraPos) {
				this.cameraTarget = cameraPos.target;
			}
		}

		public void loadPreferences() {
			enabled = AppPrefs.isMapQuickZoom();
			zoomInverted = AppPrefs.isMapQuickZoomInvert();

			updateZoomIcons();

			refreshVisibility();
		}

		public void refreshVisibility() {
			updateVisibility(false);
		}

		public void setActive(boolean value) {
			enabled = value;

			refreshVisibility();
		}

		/**
		 * Hidden or disabled buttons go away. Shown buttons with force, or in UI mode 1, stay
		 * present but transparent; otherwise they fade once unless already suppressed.
		 */
		public void updateVisibility(boolean force) {
			final boolean showMap = enabled && !hidden;

			if (showMap) {
				if (isMapReady()) {
					showButtons();

					if (force) {
						hideButtonAlpha();
						return;
					} else {
						if (AppPrefs.getMapUiMode() == 1) {
							hideButtonAlpha();
						} else {
							if (!suppressed) {
								fadeButtons();
							}
						}
					}
				}
			} else {
				hideButtons();
			}
		}

	}

	/*--------------------------------------------------------------

	View controls

	 ---------------------------------------------------------------*/

	private class MapSearchButton
	{
		/**
		 * A press waits at least 0.25 s from its start before the search opens.
		 */
		private final long fadeDelay = UnitConverter.secondsToNanos(0.25);
		private volatile View anchorView = null;
		private volatile boolean pressed = false;
		private volatile long hideTime = 0;
		private volatile boolean enabled = true;
		private volatile boolean hidden = false;
		private volatile boolean fadeStarted = false;
		private volatile ImageView iconView = null;
		private volatile int iconOffset = 0;

		private void applyIconDrawable()
		{
			ViewUtils.setImageBitmap(iconView, TrackingManager.getBitmap(activity, R.drawable.ic_search, 1F, getMyLocStrokeColor()));
		}

		private void fadeIn(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				v.animate().alpha(1).setStartDelay(0L).setDuration(0L).setInterpolator(new LinearInterpolator()).withEndAction(null).start();
			}
		}

		private void fadeOut(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				// Fades to 0 over 1.5 s after 2 s.
				v.animate().alpha(0.0F).setStartDelay(2000).setDuration(1500L).setInterpolator(new AccelerateInterpolator()).withEndAction(null);
			}
		}

		private void markTime()
		{
			hideTime = MyUtils.elapsedNanos();
		}

		/**
		 * Opens the search, then calls waitUntilElapsed with the press time and the 0.25 s delay.
		 */
		private void restoreCamera()
		{
			refreshMap();
			MyUtils.waitUntilElapsed(hideTime, fadeDelay);
		}

		private void refreshMap()
		{
			showMenu();
		}

		private void recordTime()
		{
			markTime();
		}

		/**
		 * Full opacity, then 0.35 after 2 s over 1.5 s, then 0 after 5 s over 0.25 s; when done
		 * with the anchor shown, later updates skip the fade.
		 */
		private boolean animateIconFade(final View v)
		{
			if(ViewUtils.isShown(v))
			{
				v.animate().alpha(1).setStartDelay(0L).setDuration(125L).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						v.animate().alpha(0.35F).setStartDelay(2000L).setDuration(1500L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable()
						{
							@Override
							public void run()
							{
								v.animate().alpha(0.00F).setStartDelay(5000L).setDuration(250L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable()
								{
									@Override
									public void run()
									{
										if(ViewUtils.isShown(anchorView))
										{
											fadeStarted = true;
										}
									}
								});
							}
						});
					}
				});

				return true;
			}

			return false;
		}

		private boolean showIconAndFade()
		{
			animateIconFade(iconView);
			return true;
		}

		/**
		 * Same rule as quick zoom, measured on the map view and the icon: 1 fits, -1 does not, 0
		 * not measured.
		 */
		private int verticalFit(int top, int bottom)
		{
			int ret = 0;

			if(mapView != null)
			{
				final int mapHeight = mapView.getHeight();

				if(mapHeight > 0)
				{
					if(iconView != null)
					{
						final int routeBaseHeight = iconView.getHeight();
						final int availableHeight = mapHeight - top - bottom;
						final boolean areBaseButtonsFitting = (availableHeight >= (2 * routeBaseHeight));

						ret = (areBaseButtonsFitting ? 1 : -1);
					}
				}
			}

			return ret;
		}

		public void updateSearchButton()
		{
			applyIconDrawable();
			updateVisibility();
		}

		/**
		 * In UI mode 1 show leaves the icon present at alpha 0; otherwise it fades once per show.
		 */
		public void updateVisibility()
		{
			if(enabled && !hidden && !isFenceSkipped())
			{
				if(isMapReady())
				{
					showIcon();

					if(AppPrefs.getMapUiMode() != 1)
					{
						if(!fadeStarted)
						{
							showIconAndFade();
						}
					}
					else
					{
						show();
					}
				}
			}
			else
			{
				hide();
			}
		}

		public void hide()
		{
			ViewUtils.setVisibility(iconView, View.GONE);
			fadeStarted = false;
		}

		/**
		 * Disables the icon for good and hides it.
		 */
		public void stop()
		{
			enabled = false;
			updateVisibility();
		}

		public void setup()
		{
			iconOffset = (int) MyUtils.dpToPx(activity, 1);

			if(anchorView != null)
			{
				iconView = (ImageView) anchorView.findViewById(R.id.mapSearch);
			}

			if(iconView != null)
			{
				// Down fades the icon in; up opens the search when the press began on it, then
				// fades it out.
				iconView.setOnTouchListener(new View.OnTouchListener()
				{
					private volatile boolean touchHeld = false;

					@Override
					public boolean onTouch(View v, MotionEvent e)
					{
						boolean ret = false;

						if(e != null)
						{
							final int action = e.getActionMasked();

							switch(action)
							{
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_UP:
								{
									if(pressed)
									{
										ret = true;

										if(touchHeld) restoreCamera();
										pressed = false;
										fadeOut(iconView);
									}

									touchHeld = false;
									break;
								}

								case MotionEvent.ACTION_DOWN:
								{
									if(!pressed)
									{
										ret = true;

										pressed = true;
										touchHeld = true;
										markTime();
										fadeIn(iconView);
									}
									break;
								}

								default:
								{
									break;
								}
							}
						}

						return ret;
					}
				});
			}

			applyIconDrawable();
			updateVisibility();
		}

		public void show()
		{
			ViewUtils.setAlpha(iconView, 0.0D);
		}

		public void setAnchorView(View anchorView)
		{
			if(anchorView != null)
			{
				this.anchorView = anchorView;
				setup();
			}
		}

		/**
		 * Only the excess of one side's inset goes to its margin: left 300 and right 100 give 200
		 * and 0.
		 */
		public void onLayout(final int l, final int t, final int r, final int b)
		{
			final int leftLayoutPadding = ((l > r) ? (l - r) : 0);
			final int rightLayoutPadding = ((l < r) ? (r - l) : 0);

			ViewUtils.setMargins(iconView, leftLayoutPadding, t + iconOffset, rightLayoutPadding, b);

			boolean oldHidden = hidden;

			final int fit = verticalFit(t, b);
			switch(fit)
			{
			case -1:
			{
				hidden = true;
				break;
			}

			case 1:
			{
				hidden = false;
				break;
			}

			default:
			{
				break;
			}
			}

			if(hidden != oldHidden)
			{
				updateVisibility();
			}
		}

		public void showIcon()
		{
			ViewUtils.setVisibility(iconView, View.VISIBLE);
		}
	}

	/**
	 * Centre target marker over the map, faded in to alpha 0.2 and out to 0.
	 */
	private static class TargetMarker
	{
		private volatile ImageView markerView = null;
		private volatile boolean visible = false;

		private void fadeInMarker(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				v.animate().alpha(0.2F).setStartDelay(0L).setDuration(100L).setInterpolator(new LinearInterpolator()).withStartAction(new Runnable()
				{
					@Override
					public void run()
					{
						ViewUtils.setVisible(v, true);
					}
				}).start();
			}
		}

		private void fadeOutMarker(final View v)
		{
			if(v != null)
			{
				v.clearAnimation();
				v.animate().alpha(0.0F).setStartDelay(0L).setDuration(200L).setInterpolator(new LinearInterpolator()).withEndAction(new Runnable()
				{
					@Override
					public void run()
					{
						ViewUtils.setVisible(v, false);
					}
				}).start();
			}
		}

		public void hide()
		{
			if(visible)
			{
				visible = false;
				fadeOutMarker(markerView);
			}
		}

		public void attach(View container)
		{
			if(container != null)
			{
				markerView = container.findViewById(R.id.mapTargetMarker);
			}

			visible = false;
		}

		/**
		 * Moves by half of each inset difference: left 100 and right 0 give +50 on x; top 200 and
		 * bottom 0 give +100 on y.
		 */
		public void layoutMarker(int l, int t, int r, int b)
		{
			int xOffset = ((l > r) ? (l - r) : 0) - ((r > l) ? (r - l) : 0);
			int yOffset = ((t > b) ? (t - b) : 0) - ((b > t) ? (b - t) : 0);

			ViewUtils.setTranslationX(markerView, xOffset / 2.0F);
			ViewUtils.setTranslationY(markerView, yOffset / 2.0F);
		}

		public void show()
		{
			if(!visible)
			{
				visible = true;
				fadeInMarker(markerView);
			}
		}
	}

	/**
	 * Reads route files into points in the background; onProgressUpdate draws what has gathered so
	 * far. fromUri reads only navigation's directions file; otherwise the saved URIs, or, when
	 * there are none, the saved file paths.
	 */
	public class TrackImportTask extends BackgroundTask
	{
		private final ChunkStore<LatLng> points = new ChunkStore<>();
		private volatile boolean fromUri = false;

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				final JSONArray uriArray;

				if(fromUri)
				{
					uriArray = new JSONArray();

					// The directions file is wrapped as a one-entry list with a path key, like the
					// saved URI entries.
					final Uri uri = MyUtils.fileToUri(ProfileManager.getDirectionsFile());
					if(uri != null)
					{
						JSONObject obj = new JSONObject();
						JsonHelper.putString(obj, "path", uri.toString());
						uriArray.put(obj);
					}
				}
				else
				{
					uriArray = Prefs.getMapRoutesUrisArray();
				}

				if(uriArray != null)
				{
					final ArrayList<CacheDocumentFile> docs = new ArrayList<>();

					for(int i = 0; i < uriArray.length(); i++)
					{
						JSONObject obj = JsonHelper.getJsonObjectAt(uriArray, i);

						final String uriStr = JsonHelper.getStringOr(obj, "path", null);

						final Uri uri = MyUtils.parseUri(uriStr);

						if(uri != null)
						{
							// Read permission is taken before each URI is opened.
							AppUtils.takeReadUriPermission(uri);

							CacheDocumentFile doc = DocumentOps.fromUri(uri);

							if(doc != null)
							{
								// A folder contributes its track files by extension.
								if(doc.isDirectory())
								{
									CollectionUtils.appendAll(docs, FileUtils.listDocumentsByExtensions(doc, Constants.FileTypes.trackExtensions));
								}
								else
								{
									docs.add(doc);
								}
							}
						}
					}

					for(CacheDocumentFile doc : docs)
					{
						// Cancellation is checked before each file.
						if(isCancelled()) return null;

						// JSON files are directions responses; only route 0 is turned into chunks,
						// each reported as progress.
						if(FileUtils.hasExtension(doc, ".json"))
						{
							try
							{
								InputStream in = AppUtils.openInputStream2(doc.getUri());
								ByteArrayOutputStream out;

								try
								{
									out = FileUtils.readAll(in, 4000);
								}
								finally
								{
									FileUtils.close(in);
								}

								if(out != null)
								{
									// Extract from JSON
									final JSONObject json = JsonHelper.parseJson(out.toString());
									final NavigationHandler.DirectionsResponse resp = NavigationHandler.parseDirections(JsonHelper.getJsonObject(json, "response"));

									if(resp != null && CollectionUtils.isNotEmpty(resp.getRoutes()))
									{
										ChunkStore<LatLng> chunks = NavigationHandler.createRoutePolyline(resp, 0);

										if(chunks != null)
										{
											for(ChunkStore.Chunk<LatLng> chunk : chunks.chunks)
											{
												points.addChunk(chunk);
												if(!isCancelled()) reportProgress(null);
											}
										}
									}
								}
							}
							catch(Exception e)
							{
								DebugLog.logThrowable(e);
							}

							continue;
						}

						// Other files are loaded by ChartStorage, which gets this task to report
						// progress.
						ChartStorage.loadTrackDocument(this, points, doc);
					}
				}
				else
				{
					final JSONArray arr = Prefs.getMapRoutesFilesArray();

					if(arr != null)
					{
						final ArrayList<File> files = new ArrayList<>();

						for(int i = 0; i < arr.length(); i++)
						{
							JSONObject obj = JsonHelper.getJsonObjectAt(arr, i);

							final String uri = JsonHelper.getStringOr(obj, "path", null);

							if(MyUtils.isNotEmpty(uri))
							{
								File f = new File(uri);

								if(f.isDirectory())
								{
									final File[] trackFiles = FileUtils.listFilesByExtensions(f, Constants.FileTypes.trackExtensions);
									if(trackFiles != null)
									{
										for(File subf : trackFiles)
										{
											if(subf != null && subf.isFile())
											{
												files.add(subf);
											}
										}
									}
								}
								else
								{
									files.add(f);
								}
							}
						}

						for(File file : files)
						{
							if(isCancelled()) return null;

							ChartStorage.loadTrackFile(this, points, file);
						}
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.logThrowable(e);
			}

			return null;
		}

		/**
		 * Nulls its own field through the cancel method that matches its kind.
		 */
		@Override
		protected void onPostExecute(Void params)
		{
			if(fromUri)
			{
				cancelRouteTask();
			}
			else
			{
				cancelPendingTask();
			}
		}

		@Override
		public void reportProgress(MyUtils.Progress progress)
		{
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(MyUtils.Progress... progresses)
		{
			final ChunkStore<LatLng> chunks;

			synchronized(points)
			{
				// The copy is taken and the buffer trimmed under the points monitor, so the
				// background thread can keep adding.
				chunks = points.copyWithPending();
				points.trim();
			}

			synchronized(MapController.this.guardLock)
			{
				if(!isCancelled())
				{
					if(fromUri)
					{
						// Profile routes use the dash pattern and the route group colour with widths
						// 5 and 4. Saved routes use the guide colour with widths 3 and 2.
						MapController.this.drawDashedTrack(accessGpxRoutes(MapController.this), chunks, getDashPattern(MapController.this), (int) getLayers(MapController.this).routeGroup.getCurrent(), 5.0F);
						MapController.this.drawRoutesWidth(accessGpxRoutesOffline(MapController.this), chunks, withAlphaBlend((int) getLayers(MapController.this).routeGroup.getCurrent()), 4.0F);
					}
					else
					{
						MapController.this.drawDashedTrack(MapController.this.altRoutes, chunks, getDashPattern(MapController.this), (int) getLayers(MapController.this).guideColor.getCurrent(), 3.0F);
						MapController.this.drawRoutesWidth(accessMarkersOffline(MapController.this), chunks, withAlphaBlend((int) getLayers(MapController.this).guideColor.getCurrent()), 2.0F);
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		public TrackImportTask setFromUri(boolean f)
		{
			this.fromUri = f;
			return this;
		}
	}

	/**
	 * Shows the distance markers read with a saved track.
	 */
	static void updateExtras(MapController controller, List<Extras.Item> extras)
	{
		final ArrayList<MetricTracker.DistanceMarker> markers = new ArrayList<>();

		for(Extras.Item item : extras)
		{
			if(item instanceof MetricTracker.DistanceMarker) markers.add((MetricTracker.DistanceMarker) item);
		}

		controller.setOfflineRegions(markers);
	}

	/**
	 * Loads the live ride or a saved track. Each progress update draws saved-track lines, grows
	 * the shared bounds and fits the camera at most once a second; onPostExecute places markers
	 * and fits the final bounds.
	 */
	public class TrackLoadTask extends BackgroundTask
	{
		private final Runnable onFinished;
		private final boolean moveCamera;

		private final ChunkStore<LatLng> points = new ChunkStore<>();
		private final int maxPoints = 1000;

		private volatile long lastPublish = 0;

		private volatile LatLngBounds bounds = null;

		private volatile LatLng firstPoint = null;
		private volatile LatLng startPoint = null;
		private volatile LatLng lastPoint = null;

		/**
		 * Holds the track colour from the applied setting; sampleRate is its blended companion
		 * colour.
		 */
		private volatile int baseZoom = ((int) getLayers(MapController.this).trackColor.getCurrent());
		private volatile int sampleRate = withAlphaBlend(baseZoom);

		public TrackLoadTask(Runnable onFinished, boolean moveCamera)
		{
			this.onFinished = onFinished;
			this.moveCamera = moveCamera;
		}

		@Override
		protected void onPreExecute()
		{
			// A bounds snapshot exists only when the caller's builder already had points; then the
			// camera fits it at once and progress does not grow the builder.
			bounds = toBounds(MapController.this.bounds);

			if(moveCamera)
			{
				zoomToBoundsWithPadding(bounds, 2);
			}

			// Redraws the finish marker at its stored point.
			MapController.this.moveCamera(null);
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				// No storage holder: storage is flushed and the live ride read; the start point
				// falls back to the saved first location.
				if(MapController.this.mapRenderer == null)
				{
					updateLayersNow(MapController.this);
					ChartStorage.loadCurrentTrack(this, points);

					if(startPoint == null)
					{
						startPoint = UnitConverter.locationToLatLng(Prefs.getFirstLocation());
					}
				}
				else
				{
					final MetricTracker conf;
					final TrackInfo info = MapController.this.mapRenderer.storage;

					if(info != null)
					{
						conf = new MetricTracker<>();

						// Colouring by metric sets the metric's ranges and shows the legend; the
						// companion line turns opaque white.
						if(AppPrefs.getMapTrackColorMode() == 1)
						{
							MetricType type = MetricType.fromCode(AppPrefs.getMapTrackColorParameter());
							conf.setType(type);

							conf.setSpeedMax(info.bounds.speedMax);
							conf.setAverageSpeed(Smoothing.nanToZero(info.bounds.getAverageSpeed()));

							conf.setAltitudeRange(info.bounds.altitudeMax, info.bounds.altitudeMin);
							conf.setSlopeRange(info.bounds.getSlopeMax(), info.bounds.getSlopeMin());

							conf.setHeartRateRange(info.bounds.getHeartRateMin(), info.bounds.getHeartRateMax());

							conf.setCadenceRange(info.bounds.getCadenceMin(), info.bounds.getCadenceMax());

							conf.setPowerRange(info.bounds.getPowerMin(), info.bounds.getPowerMax());
							conf.setTemperatureRange(info.bounds.getTemperatureMin(), info.bounds.getTemperatureMax());

							MapController.this.meterPanel.setMeter(type, info.bounds);

							sampleRate = getFullOpacityColor(baseZoom);
						}
						else
						{
							// Otherwise the color saved for the track's profile (its author) is
							// used, defaulting to baseZoom.
							baseZoom = Prefs.getMapTrackColor(MyUtils.parseUuid(info.author), baseZoom);
							sampleRate = withAlphaBlend(baseZoom);
						}
					}
					else
					{
						conf = null;
					}

					ChartStorage.loadTrack(this, MapController.this.mapRenderer.utility, ".gpx", points, new LatLng(0, 0), conf);
				}

			}
			catch(Exception e)
			{
				DebugLog.logThrowable(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// Markers, finish point, final fit and distance markers only when not cancelled; the
			// field is cleared and onFinished runs either way.
			if(!isCancelled())
			{
				animateCameraTo(firstPoint, startPoint);

				// Only the live ride marks the map as loaded.
				if(MapController.this.mapRenderer == null) MapController.this.mapLoaded = true;

				accessMoveCameraToCenter(MapController.this, lastPoint);
				if(moveCamera) fitBounds(toBounds(MapController.this.bounds));

				updateExtras(MapController.this, points.getExtras());
			}

			cancelLocationTask();
			ThreadUtils.runSafe(onFinished);
		}

		@Override
		public void reportProgress(MyUtils.Progress progress)
		{
			publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(MyUtils.Progress... progresses)
		{
			final ChunkStore<LatLng> chunks;

			synchronized(points)
			{
				chunks = points.copyWithPending();
				points.trim();
			}

			synchronized(MapController.this.loadLock)
			{
				// The live track (no storage holder) is the ride screen's ride, whose line loadTrackRoute draws and grows
				// from the map stores: its points set the camera only.
				if(!isCancelled() && (MapController.this.mapRenderer != null))
				{
					MapController.this.addRouteLines(accessTracks(MapController.this), chunks, baseZoom);
					MapController.this.drawRoutesDefault(accessVisibleTiles(MapController.this), chunks, sampleRate);
				}
			}

			// The first point comes from the first batch that has one.
			if(firstPoint == null)
			{
				firstPoint = accessFindFirstLatLng(MapController.this, chunks);
			}

			if((MapController.this.bounds != null) && (bounds == null))
			{
				for(ChunkStore.Chunk<LatLng> chunk : chunks.chunks)
				{
					for(LatLng latlng : chunk.items)
					{
						MapController.this.bounds.include(latlng);
						lastPoint = latlng;
					}
				}

				final long curTime = MyUtils.elapsedMillis();

				// At most once per 1000 ms. Example: updates at 0.2 s, 0.8 s and 1.3 s after
				// boot-time 0 fit at 0.2 s and 1.3 s.
				if((lastPublish + 1000) < curTime)
				{
					lastPublish = curTime;

					if(moveCamera)
					{
						fitBounds(toBounds(MapController.this.bounds));
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}
	}
	// Weather radar Z-index to be used
	private static final int WEATHER_BASE_Z_INDEX = 1000;
	private volatile View rootView = null;
	private volatile boolean started = false;
	private final ArrayList<MapOverlayItem> routeShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> trackShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> segmentShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> highlightShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> selectionShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> gridShapes = new ArrayList<>();
	private final ArrayList<MapOverlayItem> extraShapes = new ArrayList<>();
	private volatile MapOverlayLayer positionMark = null;
	private volatile MapOverlayLayer accuracyMark = null;
	private volatile MapOverlayLayer targetMark = null;
	private final Object taskLock = new Object();
	private volatile long timestamp = 0L;
	private final List<MapLayerState.OnCameraIdleListener> mapCallbacks = new ArrayList<>();
	private final MapLayerState.OnCameraIdleListener refreshCallback = new MapLayerState.OnCameraIdleListener()
	{
		@Override
		public void onCameraIdle()
		{
			MapController.this.refreshTileLoader();
		}
	};
	private final Semaphore semaphore = null;
	private volatile boolean stopped = false;
	private volatile int mode = 0;
	private final BooleanFlag layerFlag = new BooleanFlag();

	//======================================

	private class TileLoader
	{
		//======================================

		private volatile TileOverlay currentTile = null;

		//----------------------------------

		private final List<TileLayer> pendingTiles = new ArrayList<>();
		private final List<TileLayer> disposables = new ArrayList<>();
		private final AtomicBoolean running = new AtomicBoolean(false);
		protected final AtomicReference<String> latestTime = new AtomicReference<>();

		/**
		 * Loads are throttled to one per 1.5 s and run on the looper thread; dispatch runs
		 * loadAsync with the latest on or off value.
		 */
		private final CurbedBuffer<Boolean> tileThrottling = new CurbedBuffer<>(1500L, TimeUnit.MILLISECONDS,
		new CurbedBuffer.Dispatcher<Boolean>()
		{
			@Override
			public void runPooled(Runnable runnable, long delayMicros)
			{
				postToMainThread(runnable);
			}

			@Override
			public void postDelayed(Runnable runnable, long delayNanos)
			{
				postDelayedToMain(runnable, UnitConverter.nanosToMillisLong(delayNanos));
			}

			@Override
			public void postImmediate(Runnable runnable)
			{
				postToMainThread(runnable);
			}

			@Override
			public void dispatch(Boolean cmd, long countInWindow)
			{
				if (cmd != null)
				{
					loadAsync(cmd);
				}
			}
		});

		//----------------------------------

		private final BooleanFlag zoomThrottle = new BooleanFlag();
		private final BooleanFlag panThrottle = new BooleanFlag();
		private final BooleanFlag tiltThrottle = new BooleanFlag();
		private final BooleanFlag rotateThrottle = new BooleanFlag();

		//----------------------------------

		private volatile int currentIndex = 0;
		/**
		 * Six frames; with forecast nine, three of them ahead.
		 */
		private volatile int tileCount = 6;
		private volatile int offset = 0;

		//----------------------------------

		private final WeatherCache tileFactory = WeatherCache.acquire();

		//----------------------------------

		private final WeatherIndicator fadeController = new WeatherIndicator();

		//======================================

		private final ThreadUtils.DelayedTask refreshTask = new ThreadUtils.DelayedTask(0L)
		{
			// The refresh task runs on the looper thread and repeats every 5 s while weather is
			// on.
			protected void onRun()
			{
				postToMainThread(this);
			}

			protected void onStop()
			{
				removeMainCallback(this);
			}

			public void run()
			{
				if (isActiveLoad())
				{
					for (; ;)
					{
						updateCurrentTile();

						if (isActiveLoad())
						{
							postDelayedToMain(this, 5000L);
							return;
						}

						break;
					}
				}
			}
		};

		/**
		 * Advances one frame every 140 ms while weather is on.
		 */
		private final ThreadUtils.DelayedTask cycleTask = new ThreadUtils.DelayedTask(0L)
		{
			int stepCount = 0;

			protected void onRun()
			{
				postToMainThread(this);
			}

			protected void onStop()
			{
				removeMainCallback(this);
			}

			public void run()
			{
				if (isActiveLoad())
				{
					synchronized (MapController.this.guardLock)
					{
						int count = getSortedTiles().size();
						int idx = count > 0 ? (currentIndex + 1) % count : 0;

						// Lingers on the first frame and on the current frame for a few steps before advancing.
						if ((idx != 0 || ++stepCount >= 8) && (idx != tileCount - offset || ++stepCount >= 4))
						{
							// At 140 ms a tick, the step to index 0 waits eight ticks (1120 ms)
							// and, with forecast (9 frames, offset 3), the step to index 6 waits
							// four (560 ms).
							stepCount = 0;
							currentIndex = idx;

							refreshSelection();
						}
					}

					if (isActiveLoad())
					{
						postDelayedToMain(this, 140L);
					}
				}
			}
		};

		//======================================

		private List<MapTileItem> getActiveTiles()
		{
			// The coverage overlay at exactly z 1000; at most one.
			List<MapTileItem> ret = new ArrayList<>();

			synchronized (MapController.this.guardLock)
			{
				try
				{
					for (MapTileItem tileOverlay : MapController.this.overlays)
					{
						if (tileOverlay.getZIndex() == (float) WEATHER_BASE_Z_INDEX)
						{
							ret.add(tileOverlay);
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}

			return ret;
		}

		private List<MapTileItem> getSortedTiles()
		{
			// Frames only, z 1001 and up.
			return collectTiles(false);
		}

		private List<MapTileItem> collectTiles(boolean includeActive)
		{
			// Sorted by ascending z; includeActive also takes the coverage overlay at 1000.
			List<MapTileItem> ret = new ArrayList<>();

			synchronized (MapController.this.guardLock)
			{
				try
				{
					for (MapTileItem tileOverlay : MapController.this.overlays)
					{
						if (tileOverlay.getZIndex() >= WEATHER_BASE_Z_INDEX + (includeActive ? 0 : 1))
						{
							ret.add(tileOverlay);
						}
					}

					Collections.sort(ret, new Comparator<MapTileItem>()
					{
						@Override
						public int compare(MapTileItem overlay1, MapTileItem overlay2)
						{
							if (overlay1.getZIndex() > overlay2.getZIndex())
							{
								return 1;
							}
							else if (overlay1.getZIndex() < overlay2.getZIndex())
							{
								return -1;
							}

							return 0;
						}
					});
				}
				catch (Exception e)
				{
				}
			}

			return ret;
		}

		private boolean loadAsync(boolean activate)
		{
			// Off clears all weather overlays and hides the age icon. On fetches radar paths, one
			// fetch at a time; the success callback replaces the frames under guardLock, and every
			// callback clears the running flag.
			if (!activate)
			{
				synchronized (MapController.this.guardLock)
				{
					clearOverlays();

					setLoading(false);

					fadeController.hide();
				}

				return false;
			}

			if (running.compareAndSet(false, true))
			{
				boolean okFetch = MapLayers.RadarLayer.fetchRadarPaths(
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);

						synchronized (MapController.this.guardLock)
						{
							clearOverlays();

							setLoading(true);

							boolean ok = isMapReady() ? loadTiles() : false;

							if (ok)
							{
								MapController.this.scaleBar.refreshLoading();
							}

							setLoading(ok);
						}
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);
					}
				},
				new Runnable()
				{
					@Override
					public void run()
					{
						running.set(false);
					}
				},
				latestTime);


				if (okFetch)
				{
					MapController.this.scaleBar.refreshLoading();
				}
				else
				{
					running.set(false);
				}


				return okFetch;
			}

			return false;
		}

		private void clearSelected()
		{
			// Removes the coverage overlay and closes its providers.
			synchronized (MapController.this.guardLock)
			{
				try
				{
					Iterator<MapTileItem> iter = MapController.this.overlays.iterator();
					while (iter.hasNext())
					{
						MapTileItem tileOverlay = iter.next();

						if (tileOverlay.getZIndex() == (float) WEATHER_BASE_Z_INDEX)
						{
							tileOverlay.remove();
							iter.remove();
						}
					}

					for (TileLayer tileProvider : disposables)
					{
						tileProvider.close();
					}

					disposables.clear();
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private void clearOverlays()
		{
			clearAll(true);
		}

		private void clearAll(boolean includeActive)
		{
			// Stops the timers, removes frames above z 1000 and closes their providers;
			// includeActive also removes the coverage overlay.
			synchronized (MapController.this.guardLock)
			{
				try
				{
					stopTimers();


					Iterator<MapTileItem> iter = MapController.this.overlays.iterator();
					while (iter.hasNext())
					{
						MapTileItem tileOverlay = iter.next();

						if (tileOverlay.getZIndex() > (float) WEATHER_BASE_Z_INDEX)
						{
							tileOverlay.remove();
							iter.remove();
						}
					}

					for (TileLayer tileProvider : pendingTiles)
					{
						tileProvider.close();
					}

					pendingTiles.clear();

					if (includeActive)
					{
						clearSelected();
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		private boolean updateSelection()
		{
			// Selects the last frame, the highest z: six frames give index 5.
			currentIndex = Math.max(0, getSortedTiles().size() - 1);

			refreshSelection();

			return hasPosition();
		}

		private boolean addOverlayTile(int zIndex)
		{
			// Adds the coverage overlay only when none is on the map.
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (MapController.this.guardLock)
				{
					try
					{
						if (!CollectionUtils.isNotEmpty(getActiveTiles()))
						{
							if (getGoogleMap(MapController.this) != null)
							{
								final TileLayer radarLayer = MapLayers.createWeatherProvider(1002, 0L, 0L);

								if (radarLayer != null)
								{
									if (radarLayer instanceof BitmapTileProvider)
									{
										((BitmapTileProvider) radarLayer).setDoubleSize(false);
									}

									TileOverlayOptions options = new TileOverlayOptions()
									.tileProvider(MapCache.wrapLayer(radarLayer, radarLayer.getZIndex()))
									.zIndex(zIndex)
									.transparency(radarLayer.getOpacity())
									.fadeIn(false);

									MapTileItem tile = getGoogleMap(MapController.this).addTileOverlay(options);

									if (tile != null)
									{
										MapController.this.overlays.add(tile);

										disposables.add(radarLayer);

										ok = true;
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
			}

			return ok;
		}

		private boolean addTileAt(int zIndex, long targetTime, long baseTime)
		{
			// Adds one radar frame at zIndex and keeps its provider for closing.
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (MapController.this.guardLock)
				{
					try
					{
						if (getGoogleMap(MapController.this) != null)
						{
							final TileLayer radarLayer = MapLayers.createWeatherProvider(1001, targetTime, baseTime);

							if (radarLayer != null)
							{
								if (radarLayer instanceof BitmapTileProvider)
								{
									((BitmapTileProvider) radarLayer).setDoubleSize(false);
								}

								TileOverlayOptions options = new TileOverlayOptions()
								.tileProvider(tileFactory.wrapWithCache(radarLayer, radarLayer.getZIndex()))
								.zIndex(zIndex)
								.transparency(radarLayer.getOpacity())
								.fadeIn(false);

								MapTileItem tile = getGoogleMap(MapController.this).addTileOverlay(options);

								if (tile != null)
								{
									MapController.this.overlays.add(tile);

									pendingTiles.add(radarLayer);

									ok = true;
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

			return ok;
		}

		//----------------------------------

		private boolean loadTiles()
		{
			// Without animation one frame at z 1001; with it, z from 1000 + tileCount down to
			// 1001, each a frame interval later than the one above, starting three intervals back
			// with forecast. Timers restart only when frames were added and one is selected.
			boolean loaded = false;
			boolean ok = false;

			if (!isPaused())
			{
				synchronized (MapController.this.guardLock)
				{
					try
					{
						long targetBase = MapLayers.RadarLayer.nowSeconds();
						long targetTime = 0;
						// Kept only for its expiry and cacheability in updateCurrentTile.
						final TileOverlay radarLayer = MapLayers.createWeatherProvider(1001, targetBase, 0);

						currentTile = radarLayer;

						if (panThrottle.isOn() && tiltThrottle.isOn())
						{
							targetTime = MapLayers.RadarLayer.frameIntervalMinutes * -3L;
						}

						for (int zIndex = panThrottle.isOn() ? tileCount + WEATHER_BASE_Z_INDEX : WEATHER_BASE_Z_INDEX + 1; zIndex >= WEATHER_BASE_Z_INDEX + 1; --zIndex, targetTime += MapLayers.RadarLayer.frameIntervalMinutes)
						{
							loaded |= addTileAt(zIndex, targetBase, targetTime);
						}

						if (rotateThrottle.isOn())
						{
							addOverlayTile(WEATHER_BASE_Z_INDEX);
						}

						ok = updateSelection();
					}
					catch (Exception e)
					{
						DebugLog.logThrowable(e);
					}
				}

				if (loaded && ok)
				{
					restartTimers();
				}

				return loaded;
			}

			return false;
		}

		private boolean refreshSelection()
		{
			// The current frame gets transparency 0.5, the others 1.0, which the Maps API draws as
			// invisible; the coverage overlay gets 0.75. True while weather is on or something is
			// shown.
			boolean ok = false;
			synchronized (MapController.this.guardLock)
			{
				ok |= isActiveLoad();

				final List<MapTileItem> tiles = getSortedTiles();

				for (int i = 0, l = tiles.size(); i < l; ++i)
				{
					MapTileItem tileOverlay = tiles.get(i);

					try
					{
						if (i == currentIndex)
						{
							tileOverlay.setTransparency(0.5f);

							ok = true;
						}
						else
						{
							tileOverlay.setTransparency(1.0f);
						}
					}
					catch (Exception e)
					{
					}
				}

				final List<MapTileItem> active = getActiveTiles();

				if (CollectionUtils.isNotEmpty(active))
				{
					active.get(0).setTransparency(0.75f);

					ok = true;
				}
			}

			return ok;
		}

		//----------------------------------

		private void updateCurrentTile()
		{
			// A missing or cacheable frame schedules a throttled reload; the age icon follows the
			// frame's expiry, or shows waiting.
			synchronized (MapController.this.guardLock)
			{
				if (isMapReady() && isActiveLoad())
				{
					final TileOverlay loadedTile = getCurrentTile();

					if ((loadedTile == null) || loadedTile.isCacheable())
					{
						scheduleUpdate(true, true);
					}

					if (loadedTile != null)
					{
						fadeController.updateAge(loadedTile.getExpiry());
					}
					else
					{
						fadeController.updateAge(-1L);
					}
				}
			}
		}

		private TileOverlay getCurrentTile()
		{
			return currentTile;
		}

		//----------------------------------

		public boolean onCameraChanged(CameraPosition camera)
		{
			// Null or negative zoom counts as no position.
			if (camera != null)
			{
				if (camera.zoom >= 0)
				{
					return onZoomChanged(camera.zoom);
				}
			}

			return false;
		}

		public void resetCurrent()
		{
			// Forgets the latest time and schedules an unthrottled load for the current state.
			synchronized (MapController.this.guardLock)
			{
				latestTime.set(null);

				scheduleUpdate(isActiveLoad(), false);

				updateCurrentTile();
			}
		}

		//======================================

		public void scheduleUpdate(boolean targetState, boolean throttle)
		{
			tileThrottling.offerInternal(targetState, throttle);
		}

		/**
		 * Stops and clears everything, releases the shared weather cache and resets all flags and
		 * the throttle.
		 */
		public void release()
		{
			synchronized (MapController.this.guardLock)
			{
				setLoading(false);

				stopTimers();

				clearOverlays();

				WeatherCache.release();

				running.set(false);
			}

			zoomThrottle.reset();
			panThrottle.reset();
			tiltThrottle.reset();
			rotateThrottle.reset();

			tileThrottling.reset();
		}

		public void setLoading(boolean value)
		{
			zoomThrottle.setOn(value);
		}

		public void attachTo(View notificationPanel)
		{
			fadeController.bind(notificationPanel);
		}

		public void setInsets(int l, int t, int r, int b)
		{
			fadeController.layout(l, t, r, b);
		}

		//======================================

		public void onRefresh()
		{
			// Selects the frame and, when something shows, restarts the timers and shows the age
			// icon.
			if (refreshSelection())
			{
				restartTimers();

				fadeController.show();
			}
		}

		//----------------------------------

		public void startCycle()
		{
			// The frame cycle runs only with animation on.
			if (panThrottle.isOn())
			{
				cycleTask.trigger();
			}
		}

		public void startRefresh()
		{
			refreshTask.trigger();
		}

		public void restartTimers()
		{
			synchronized (MapController.this.guardLock)
			{
				startRefresh();
				startCycle();
			}
		}

		//----------------------------------

		public void stopCycle()
		{
			cycleTask.disable();
		}

		public void stopRefresh()
		{
			refreshTask.disable();
		}

		public void stopTimers()
		{
			synchronized (MapController.this.guardLock)
			{
				stopCycle();
				stopRefresh();
			}
		}

		//======================================

		public void onStart()
		{
			// Runs only at zoom 10 or less, where the radar shows.
			if (hasPosition())
			{
				loadSettings();
				loadExtraSettings();
			}
		}

		//======================================

		public void loadSettings()
		{
			// Animation and forecast preferences; a change with a map reloads the frames and
			// starts or stops the cycle.
			panThrottle.setOn(AppPrefs.isMapWeatherAnimate());
			tiltThrottle.setOn(AppPrefs.isMapWeatherAnimateForecast());

			tileCount = tiltThrottle.isOn() ? 9 : 6;
			offset = tiltThrottle.isOn() ? 3 : 0;

			if (panThrottle.isPending() || tiltThrottle.isPending())
			{
				if (isMapReady())
				{
					panThrottle.consumeChange();
					tiltThrottle.consumeChange();
				}


				synchronized (MapController.this.guardLock)
				{
					if (panThrottle.isOn() && isMapReady())
					{
						resetCurrent();
						startCycle();
					}
					else
					{
						stopCycle();

						if (isMapReady())
						{
							resetCurrent();
						}
					}
				}
			}
		}

		/**
		 * Coverage preference; a change while weather is on and a map exists adds or removes the
		 * coverage overlay.
		 */
		public void loadExtraSettings()
		{
			rotateThrottle.setOn(AppPrefs.isMapWeatherCoverage());

			if ((rotateThrottle.isPending()) && isActiveLoad() && isMapReady())
			{
				rotateThrottle.consumeChange();


				synchronized (MapController.this.guardLock)
				{
					if (rotateThrottle.isOn())
					{
						addOverlayTile(WEATHER_BASE_Z_INDEX);
						refreshSelection();
					}
					else
					{
						clearSelected();
					}
				}
			}
		}

		//======================================

		public void showAll()
		{
			// Stops the timers and sets every weather overlay fully transparent, then hides the
			// age icon.
			stopTimers();

			synchronized (MapController.this.guardLock)
			{
				try
				{
					List<MapTileItem> tiles = collectTiles(true);

					for (MapTileItem tile : tiles)
					{
						tile.setTransparency(1.0f);
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}

			fadeController.hide();
		}

		//======================================

		public boolean isActiveLoad()
		{
			// Weather on flag; canLoad reports a pending change and isReady consumes it.
			return zoomThrottle.isOn();
		}

		protected boolean canLoad()
		{
			return zoomThrottle.isPending();
		}

		protected boolean isReady()
		{
			return zoomThrottle.consumeChange();
		}

		//======================================

		public boolean hasPosition()
		{
			if (onCameraChanged(accessCameraPosition(MapController.this)))
			{
				return true;
			}

			return false;
		}

		public boolean onZoomChanged(float value)
		{
			panThrottle.isOn();

			// Above zoom 10 the radar is hidden; example: zoom 12 hides it, zoom 9 refreshes it.
			if (value > 10)
			{
				showAll();

				return false;
			}

			onRefresh();

			return true;
		}

		//======================================
	}

    /**
     * Offline file rows; the saved file's row uses the selected text colour.
     */
    private class FileSpinnerAdapter extends ArrayAdapter<MapCache.CacheEntry> {

        public FileSpinnerAdapter(Context context, int i, List<MapCache.CacheEntry> list) {
            super(context, i, list);
            // Colours are read once: 0 means not read yet.
            if (MapController.this.densityLevel == 0) {
                setDensityLevel(MapController.this, AppUtils.getInteger(getActivity(MapController.this), R.color.mapDashboardItemTextColor, 0));
            }
            if (MapController.this.counter == 0) {
                setDensityCount(MapController.this, AppUtils.getInteger(getActivity(MapController.this), R.color.mapDashboardItemTextColorSelected, 0));
            }
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return bindRow(i, view, viewGroup, true);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return bindRow(i, view, viewGroup, true);
        }

        public View bindRow(int i, View view, ViewGroup viewGroup, boolean z) {
            if (view == null) {
                LayoutInflater layoutInflater = ViewUtils.getLayoutInflater(getContext());
                if (layoutInflater != null) {
                    view = layoutInflater.inflate(R.layout.dialog_dashboard_map_file_spinner_row, viewGroup, false);
                    if (view != null) {
                        FileRowHolder fileRowHolder = new FileRowHolder();
                        fileRowHolder.icon = view.findViewById(R.id.icon);
                        fileRowHolder.text = view.findViewById(R.id.text);
                        view.setTag(fileRowHolder);
                    }
                }
            }
            if (view != null) {
                FileRowHolder fileRowHolder = (FileRowHolder) view.getTag();
                if (fileRowHolder != null) {
                    ImageView icon = fileRowHolder.icon;
                    if (icon != null) {
                        // Both callers pass true, so the file icon always shows.
                        if (z) {
                            int accentColor = TrackingManager.getAccentColor();
                            ViewUtils.setImageBitmap(fileRowHolder.icon, TrackingManager.getBitmap(getActivity(MapController.this), R.drawable.ic_dialog_file, accentColor));
                        } else {
                            ViewUtils.setVisible(icon, false);
                        }
                    }
                    if (fileRowHolder.text != null) {
                        String str = getItem(i).fileName;
                        ViewUtils.setText(fileRowHolder.text, MyUtils.toDisplayText(str));
                        if (MyUtils.stringsEqual(getItem(i).file.getPath(), AppPrefs.getMapOfflineFilePath())) {
                            ViewUtils.setTextColor(fileRowHolder.text, MapController.this.counter);
                        } else {
                            ViewUtils.setTextColor(fileRowHolder.text, MapController.this.densityLevel);
                        }
                    }
                }
            }
            return view;
        }

        private static class FileRowHolder {
            TextView text;
            ImageView icon;

            private FileRowHolder() {
            }
        }
    }

    /**
     * Metric rows with an icon per position, in setupTrackHueSpinner's order.
     */
    private class MeterSpinnerAdapter extends ArrayAdapter<String> {

        public MeterSpinnerAdapter(Context context, int i, List<String> list) {
            super(context, i, list);
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return getView(i, view, viewGroup);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater layoutInflater = ViewUtils.getLayoutInflater(getContext());
                if (layoutInflater != null && (view = layoutInflater.inflate(R.layout.dialog_dashboard_map_trackhue_spinner_row, viewGroup, false)) != null) {
                    MeterRowHolder meterRowHolder = new MeterRowHolder();
                    meterRowHolder.icon = view.findViewById(R.id.icon);
                    meterRowHolder.text = view.findViewById(R.id.text);
                    view.setTag(meterRowHolder);
                }
            }
            if (view != null) {
                MeterRowHolder meterRowHolder2 = (MeterRowHolder) view.getTag();
                if (meterRowHolder2 != null) {
                    if (meterRowHolder2.icon != null) {
                        int accentColor = TrackingManager.getAccentColor();
                        switch (i) {
                            case 1:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_slope, accentColor));
                                break;
                            case 2:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_speed, accentColor));
                                break;
                            case 3:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_pace, accentColor));
                                break;
                            case 4:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_duration, accentColor));
                                break;
                            case 5:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_clock, accentColor));
                                break;
                            case 6:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_heartrate, accentColor));
                                break;
                            case 7:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_temperature, accentColor));
                                break;
                            case 8:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_displacement, accentColor));
                                break;
                            default:
                                ViewUtils.setImageBitmap(meterRowHolder2.icon, TrackingManager.createBitmap(getActivity(MapController.this), R.drawable.ic_meter_altitude, accentColor));
                                break;
                        }
                    }
                    if (meterRowHolder2.text != null) {
                        String str = getItem(i);
                        ViewUtils.setText(meterRowHolder2.text, MyUtils.toDisplayText(str));
                        return view;
                    }
                    return view;
                }
                return view;
            }
            return view;
        }

        private static class MeterRowHolder {
            TextView text;
            ImageView icon;

            private MeterRowHolder() {
            }
        }
    }

    /**
     * Follow camera. The snapshot holds the latest location, zoom and bearing; each flush queues a
     * copy to the 500 ms location buffer, while speed-based zoom goes through the 1000 ms zoom
     * buffer.
     */
    public class LocationCamera {
        private final CurbedBuffer<Double> zoomQueue;
        private final Object lock = new Object();
        private final CurbedBuffer<CameraRequest> locationQueue;
        private volatile double zoomValue = 0.0d;
        private volatile double zoomTarget = 0.0d;
        private volatile long zoomTime = 0;
        private volatile double zoomLast = 0.0d;
        private volatile double zoomOffset = 0.0d;
        private final CameraRequest snapshot = new CameraRequest((Location) null, 0.0d, 0.0d);

        public LocationCamera() {
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            zoomQueue = new CurbedBuffer<>(1000L, timeUnit, new CurbedBuffer.Dispatcher<Double>() {
                @Override
                public void dispatch(Double zoom, long dueTime) {
                    if (canZoom()) {
                        setZoomFromSpeed(zoom.doubleValue());
                    }
                }

                @Override
                public void runPooled(Runnable task, long l2) {
                    postToMainThread(task);
                }

                @Override
                public void postDelayed(Runnable task, long l2) {
                    // Delays arrive in nanoseconds and are converted to milliseconds for the
                    // main-thread post.
                    postDelayedToMain(task, UnitConverter.nanosToMillisLong(l2));
                }

                @Override
                public void postImmediate(Runnable task) {
                    removeMainCallback(task);
                }
            });
            locationQueue = new CurbedBuffer<>(500L, timeUnit, new CurbedBuffer.Dispatcher<CameraRequest>() {
                @Override
                public void dispatch(CameraRequest request, long l2) {
                    // Location only while following; zoom only with auto zoom and when no follow
                    // or gesture move runs; bearing from the request, else the location, only
                    // while rotating; -1 keeps the bearing.
                    if (canShowLocation()) {
                        Location location = canShowGps() ? request.location : null;
                        float f = (!canZoom() || isAutoFollow(MapController.this) || isUserGesture(MapController.this)) ? 0.0f : (float) request.speed;
                        float f2 = -1.0f;
                        if (canShowBearing()) {
                            if (request.hasBearing()) {
                                f2 = (float) request.getBearing();
                            } else if (request.location != null && request.location.hasBearing()) {
                                f2 = request.location.getBearing();
                            }
                        }
                        centerOnLocation(location, f2, f);
                    }
                }

                @Override
                public void runPooled(Runnable task, long l2) {
                    postToMainThread(task);
                }

                @Override
                public void postDelayed(Runnable task, long l2) {
                    postDelayedToMain(task, UnitConverter.nanosToMillisLong(l2));
                }

                @Override
                public void postImmediate(Runnable task) {
                    removeMainCallback(task);
                }
            });
        }

        private void queueLocation(boolean z) {
            this.locationQueue.offerInternal(new CameraRequest(this.snapshot), z);
        }

        private void flushLocation() {
            queueLocation(false);
        }

        private void queueZoom(boolean z) {
            this.zoomQueue.offerInternal(Double.valueOf(this.zoomTarget), z);
        }

        private void flushZoom() {
            queueZoom(false);
        }

        private void updateZoom(double d, long j) {
            zoomTo(d, j, false);
        }

        /**
         * Navigation pins zoom 18.
         */
        private void setZoomFromSpeed(double d) {
            synchronized (this.lock) {
                if (isDrivingMode()) {
                    this.snapshot.setSpeed(18.0d);
                } else {
                    this.snapshot.setSpeed(d);
                }
                flushLocation();
            }
        }

        public void stop() {
        }

        /**
         * Keeps the location buffer live for ten seconds.
         */
        public void startLocationUpdates() {
            this.locationQueue.touch(10L, TimeUnit.SECONDS);
        }

        public void startZoomUpdates() {
            this.zoomQueue.touch(10L, TimeUnit.SECONDS);
        }

        /**
         * Navigation allows everything; otherwise following needs follow-me on and a known
         * location.
         */
        public boolean canShowLocation() {
            return isDrivingMode() || (canShowGps() && TrackingManager.hasLastLocation());
        }

        public boolean canShowBearing() {
            return isDrivingMode() || (AppPrefs.getMapFollowMe() != 0 && AppPrefs.getMapFollowRotate() != 0);
        }

        public boolean canShowGps() {
            return isDrivingMode() || AppPrefs.getMapFollowMe() != 0;
        }

        /**
         * Auto zoom is off while navigating.
         */
        public boolean canZoom() {
            return !isDrivingMode() && AppPrefs.isMapAutoZoom();
        }

        public void onLocation(Location location) {
            synchronized (this.lock) {
                if (canShowGps()) {
                    if (location != null) {
                        this.snapshot.setLocation(location);
                    }
                    flushLocation();
                } else {
                    clearLocation();
                }
            }
        }

        /**
         * zoom = 18.05889 − log2(speed), 17 below speed 1, clamped to 9 to 17 after adding the
         * learned offset. Example: speed 4 gives 16.06, and offset −1 gives 15.06, rounded to
         * target 15. force skips the time and gate checks.
         */
        public void zoomTo(double d, long j, boolean z) {
            synchronized (this.lock) {
                if (canZoom()) {
                    if (z || (j >= this.zoomTime && MapController.this.messageQueue.update(getOverlayHelper(MapController.this), 0, j))) {
                        double d2 = d >= 1.0d ? (Math.log(d) * -1.44269504d) + 18.05889d : 17.0d;
                        double dM = MyUtils.clamp(9.0d, d2 + this.zoomOffset, 17.0d);
                        double dM2 = MyUtils.clamp(9.0d, d2, 17.0d);
                        double dRound = Math.round(dM);
                        Math.round(dM2);
                        if (this.zoomTarget <= 0.0d || MyUtils.isBeyondThreshold(dM, this.zoomValue, 0.6d, this.zoomTarget)) {
                            this.zoomTarget = dRound;
                        }
                        this.zoomValue = dM;
                        this.zoomTime = j;
                        flushZoom();
                        this.zoomLast = d;
                    }
                } else {
                    clearZoom();
                }
            }
        }

        /**
         * After a gesture the settled zoom minus the target, rounded, shifts the offset within −2
         * to 2 and is saved. Example: target 15 settled at 16.4 gives +1. Before any target the
         * saved offset is loaded.
         */
        public void onSpeed(double d) {
            if (d <= 0.0d) {
                return;
            }
            synchronized (this.lock) {
                if (this.zoomTarget > 0.0d) {
                    double d2 = Math.round(d - this.zoomTarget);
                    double dM = MyUtils.clamp(-2.0d, this.zoomOffset + d2, 2.0d);
                    if (dM != this.zoomOffset) {
                        this.zoomOffset = dM;
                        zoomTo(this.zoomLast, this.zoomTime, true);
                        AppPrefs.setMapAutoZoomSensitivity(dM);
                    }
                } else {
                    this.zoomOffset = MyUtils.clampFloat(-2.0f, Math.round(AppPrefs.getMapAutoZoomSensitivity()), 2.0f);
                }
            }
        }

        /**
         * Drops the pending deadline and queues the snapshot at once.
         */
        public void resetLocation() {
            this.locationQueue.cancelDeadline();
            queueLocation(true);
        }

        public void clearLocation() {
            synchronized (this.lock) {
                this.snapshot.clearLocation();
            }
        }

        /**
         * Also forgets the zoom target so the next zoom sets one.
         */
        public void clearZoom() {
            synchronized (this.lock) {
                this.snapshot.clearSpeedAltitude();
                this.zoomTarget = 0.0d;
                this.zoomLast = 0.0d;
            }
        }

        /**
         * The value is stored as the snapshot's bearing.
         */
        public void setSpeed(double d) {
            synchronized (this.lock) {
                this.snapshot.setBearing(d);
                flushLocation();
            }
        }
    }

    /**
     * Camera request: speed is an absolute zoom (used when above 0), altitude a zoom step (when
     * nonzero), bearing and accuracy (tilt) apply when 0 or more, and bounds with zoomLevel as
     * padding override all.
     */
    static class CameraRequest {
        volatile double altitude;
        volatile double bearing;
        volatile Location location;
        volatile double speed;
        volatile double accuracy;
        volatile LatLngBounds bounds;
        volatile int zoomLevel;

        public CameraRequest() {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
        }

        public CameraRequest(CameraRequest cameraRequest) {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
            // zoomLevel is not copied; copies keep 0.
            if (cameraRequest != null) {
                this.location = cameraRequest.location;
                this.speed = cameraRequest.speed;
                this.altitude = cameraRequest.altitude;
                this.bearing = cameraRequest.bearing;
                this.accuracy = cameraRequest.accuracy;
                this.bounds = cameraRequest.bounds;
            }
        }

        public CameraRequest(Location location, double d, double d2) {
            this.location = null;
            this.speed = 0.0d;
            this.altitude = 0.0d;
            this.bearing = -1.0d;
            this.accuracy = -1.0d;
            this.bounds = null;
            this.zoomLevel = 0;
            this.location = location;
            this.speed = d;
            this.bearing = d2;
        }

        public double getBearing() {
            return this.bearing;
        }

        public LatLngBounds getBounds() {
            return this.bounds;
        }

        public int getZoomLevel() {
            return this.zoomLevel;
        }

        public Location getLocation() {
            return this.location;
        }

        public double getAccuracy() {
            return this.accuracy;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof CameraRequest) {
                CameraRequest cameraRequest = (CameraRequest) obj;
                // Fields must match exactly; locations must both be null or match within 1.0 with
                // the same bearing.
                if (Double.compare(this.speed, cameraRequest.speed) == 0 && Double.compare(this.altitude, cameraRequest.altitude) == 0 && Double.compare(this.bearing, cameraRequest.bearing) == 0 && Double.compare(this.accuracy, cameraRequest.accuracy) == 0 && this.zoomLevel == cameraRequest.zoomLevel && Objects.equals(this.bounds, cameraRequest.bounds)) {
                    if (MyUtils.bothNotNull(this.location, cameraRequest.location)) {
                        return MyUtils.isSameLocation(this.location, cameraRequest.location, 1.0d) && this.location.getBearing() == cameraRequest.location.getBearing();
                    }
                    return this.location == null && cameraRequest.location == null;
                }
            }
            return false;
        }

        public double getSpeed() {
            return this.speed;
        }

        public double getAltitude() {
            return this.altitude;
        }

        public boolean hasBearing() {
            return this.bearing >= 0.0d;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.location, Double.valueOf(this.speed), Double.valueOf(this.altitude), Double.valueOf(this.bearing), Double.valueOf(this.accuracy), this.bounds, Integer.valueOf(this.zoomLevel));
        }

        public boolean hasBounds() {
            return this.bounds != null;
        }

        public boolean hasLocation() {
            return this.location != null;
        }

        public boolean hasAccuracy() {
            return this.accuracy >= 0.0d;
        }

        public boolean hasSpeed() {
            return this.speed > 0.0d;
        }

        public boolean hasAltitude() {
            return this.altitude != 0.0d;
        }

        public void clearLocation() {
            this.location = null;
        }

        public void clearSpeedAltitude() {
            this.speed = 0.0d;
            this.altitude = 0.0d;
        }

        public void setBearing(double d) {
            this.bearing = d;
        }

        public void setBounds(LatLngBounds latLngBounds) {
            this.bounds = latLngBounds;
        }

        public void setZoomLevel(int i) {
            this.zoomLevel = i;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setAccuracy(double d) {
            this.accuracy = d;
        }

        public void setSpeed(double d) {
            this.speed = d;
        }

        public void setAltitude(double d) {
            this.altitude = d;
        }
    }

    /**
     * Heatmap overlay at z 500. Its flag holds the preference; isVisible reports a pending change
     * and isLoading consumes it.
     */
    private class TileOverlayManager {
        private final BooleanFlag tileOverlayOptions;
        private final List<TileLayer> addedTiles;

        private TileOverlayManager() {
            this.tileOverlayOptions = new BooleanFlag();
            this.addedTiles = new ArrayList<>();
        }

        /**
         * A pending change with a map is consumed and the overlay added or removed.
         */
        public void refreshTiles() {
            setTilesEnabled(AppPrefs.isMapHeatmap());
            if (isVisible() && isMapReady()) {
                isLoading();
                synchronized (MapController.this.guardLock) {
                    if (isEnabled()) {
                        addTile(500);
                    } else {
                        removeTiles();
                    }
                }
            }
        }

        /**
         * At most the one overlay at z 500.
         */
        private List<MapTileItem> getRemovableTiles() {
            ArrayList<MapTileItem> arrayList = new ArrayList<>();
            synchronized (MapController.this.guardLock) {
                try {
                    Iterator iterator = MapController.this.overlays.iterator();
                    while (iterator.hasNext()) {
                        MapTileItem tileOverlay = (MapTileItem) iterator.next();
                        if (tileOverlay.getZIndex() == 500.0f) {
                            arrayList.add(tileOverlay);
                            break;
                        }
                    }
                } catch (Exception unused) {
                }
            }
            return arrayList;
        }

        /**
         * Adds the heatmap overlay with double-size tiles, only when none is present and a map
         * exists.
         */
        private boolean addTile(int i) {
            boolean z = false;
            if (isMapReady() && !isPaused()) {
                synchronized (MapController.this.guardLock) {
                    try {
                        if (!CollectionUtils.isNotEmpty(getRemovableTiles()) && getGoogleMap(MapController.this) != null) {
                            TileLayer tileLayerCreateHeatmapProvider = MapLayers.createHeatmapProvider(2000);
                            if (tileLayerCreateHeatmapProvider != null) {
                                if (tileLayerCreateHeatmapProvider instanceof BitmapTileProvider) {
                                    ((BitmapTileProvider) tileLayerCreateHeatmapProvider).setDoubleSize(true);
                                }
                                TileOverlayOptions tileOverlayOptionsF = new TileOverlayOptions().tileProvider(MapCache.wrapLayer(tileLayerCreateHeatmapProvider, tileLayerCreateHeatmapProvider.getZIndex())).zIndex(i).transparency(tileLayerCreateHeatmapProvider.getOpacity()).fadeIn(false);
                                MapTileItem mapTileItemAddTileOverlay = getGoogleMap(MapController.this).addTileOverlay(tileOverlayOptionsF);
                                if (mapTileItemAddTileOverlay != null) {
                                    MapController.this.overlays.add(mapTileItemAddTileOverlay);
                                    this.addedTiles.add(tileLayerCreateHeatmapProvider);
                                    z = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
            return z;
        }

        private void removeTiles() {
            synchronized (MapController.this.guardLock) {
                try {
                    Iterator<MapTileItem> it = MapController.this.overlays.iterator();
                    while (it.hasNext()) {
                        MapTileItem next = it.next();
                        if (next.getZIndex() == 500.0f) {
                            next.remove();
                            it.remove();
                        }
                    }
                    for (TileLayer tileLayer : this.addedTiles) {
                        tileLayer.close();
                    }
                    this.addedTiles.clear();
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        public boolean isEnabled() {
            return this.tileOverlayOptions.isOn();
        }

        protected boolean isVisible() {
            return this.tileOverlayOptions.isPending();
        }

        protected boolean isLoading() {
            return this.tileOverlayOptions.consumeChange();
        }

        public void clearTiles() {
            synchronized (MapController.this.guardLock) {
                setTilesEnabled(false);
                removeTiles();
            }
        }

        public void fadeTiles() {
            synchronized (MapController.this.guardLock) {
                try {
                    Iterator<MapTileItem> it = getRemovableTiles().iterator();
                    while (it.hasNext()) {
                        it.next().setOpacity(1.0f);
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        public void dimTiles() {
            synchronized (MapController.this.guardLock) {
                try {
                    Iterator<MapTileItem> it = getRemovableTiles().iterator();
                    while (it.hasNext()) {
                        it.next().setOpacity(0.5f);
                    }
                } catch (Exception e) {
                    DebugLog.logThrowable(e);
                }
            }
        }

        /**
         * Off removes the overlay; on replaces it, and the flag is set on only when one was added.
         */
        public boolean updateTiles() {
            boolean zAddTile = false;
            if (!isEnabled()) {
                synchronized (MapController.this.guardLock) {
                    removeTiles();
                    setTilesEnabled(false);
                }
                return false;
            }
            removeTiles();
            if (addTile(500)) {
                zAddTile = true;
            }
            if (zAddTile) {
                MapController.this.scaleBar.refreshLoading();
                setTilesEnabled(true);
            }
            return zAddTile;
        }

        public void setTilesEnabled(boolean z) {
            this.tileOverlayOptions.setOn(z);
        }
    }

    /**
     * A view that fades in once addTickListener installs its listener, then on the next tick fades
     * out and runs the hide task.
     */
    private class FadeOverlay {
        private volatile View view = null;
        private volatile boolean visible = false;

        private final MapLayerState.MapLayerItem listener = new MapLayerState.MapLayerItem() {
            @Override
            public void onTick() {
                dismissNow();
                removeCallbacks();
            }
        };

        private void fadeOut(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                    .animate()
                        .alpha(0.0f)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.setVisible(view, false);
                                }
                            }
                        )
                    .start();
            }
        }

        private void dismissNow() {
            hide();
        }

        private void fadeIn(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                        .animate()
                        .alpha(1.0f)
                        .setStartDelay(0)
                        .setDuration(100)
                        .setInterpolator(new LinearInterpolator())
                        .withStartAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.setVisible(view, true);
                                    }
                                }
                        )
                        .start();
            }
        }

        public void onReady() {
            if (addTickListener(listener)) {
                show();
            }
        }

        public void hide() {
            if (visible) {
                visible = false;
                fadeOut(view);
            }
        }

        public void setView(View v) {
            view = v;
        }

        public void show() {
            if (!visible) {
                visible = true;
                fadeIn(view);
            }
        }
    }

    /**
     * Radar age icon beside the map, faded to alpha 0.3.
     */
    private class WeatherIndicator {
        private volatile ImageView weatherIcon = null;
        private volatile boolean visible = false;
        private volatile int iconRes = 0;

        private void fadeOut(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                    .animate()
                        .alpha(0.0f)
                        .setStartDelay(0)
                        .setDuration(200)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.setVisible(view, false);
                                }
                            }
                        )
                    .start();
            }
        }

        private void fadeIn(final View view) {
            if (null != view) {
                view.clearAnimation();
                view
                        .animate()
                        .alpha(0.3f)
                        .setStartDelay(0)
                        .setDuration(100)
                        .setInterpolator(new LinearInterpolator())
                        .withStartAction(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.setVisible(view, true);
                                    }
                                }
                        )
                        .start();
            }
        }

        /**
         * p is the interval minus the age in minutes. Under 7 shows waiting; otherwise the percent
         * of the interval picks the icon. Example: with an interval of 20 and age 5, p is 15 and
         * 75 percent gives the 75 percent icon.
         */
        public void updateAge(long ageMinutes) {
            int res = 0;

            if (ageMinutes < 0) {
                res = R.drawable.ic_map_weather_wait;
            } else {
                long ageMinutesMax = MapLayers.RadarLayer.frameIntervalMinutes;

                long p = ageMinutesMax - ageMinutes;
                double age = UnitConverter.toPercent(p / (double) ageMinutesMax);

                if (p < 7) {
                    res = R.drawable.ic_map_weather_wait;
                } else if (age < 10.0) {
                    res = R.drawable.ic_map_weather;
                } else if (age < 30.0) {
                    res = R.drawable.ic_map_weather_25_perc;
                } else if (age < 55.0) {
                    res = R.drawable.ic_map_weather_50_perc;
                } else if (age < 80.0) {
                    res = R.drawable.ic_map_weather_75_perc;
                } else {
                    res = R.drawable.ic_map_weather_100_perc;
                }
            }

            if (res != iconRes) {
                ViewUtils.setImageResource(weatherIcon, res);
                iconRes = res;
            }
        }

        /**
         * Info dialog; its Settings button opens the weather settings.
         */
        public void showInfoDialog(Activity activity) {
            new ConfirmDialog(activity)
                    .setPositiveListener(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
                    .setNegativeButton(R.string.menuSettings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityMain.openSettingsAction(MapController.getActivity(MapController.this), "com.dorvero.intent.action.settingsMapsWeather");
                                }
                            }
                    )
                    .setTitleText(AppUtils.getCachedString(
                            R.string.dialogWeatherInfoTitle))
                    .setMessageText(AppUtils.getCachedString(
                            R.string.dialogWeatherInfoMessage))
                    .setIcon(TrackingManager.getTintedDrawable(activity, R.drawable.ic_map_weather_100_perc))
                    .build();
        }

        public void hide() {
            if (visible) {
                visible = false;

                fadeOut(weatherIcon);
            }
        }

        /**
         * Binding resets the icon state, so the next show fades in and sets the icon again.
         */
        public void bind(View container) {
            if (null != container) {
                weatherIcon = container.findViewById(R.id.weatherIndicator);
            }

            ViewUtils.setClickListener(weatherIcon,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showInfoDialog(MapController.getActivity(MapController.this));
                        }
                    }
            );

            ViewUtils.setLongClickListener(weatherIcon,
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            return false;
                        }
                    }
            );

            visible = false;
            iconRes = 0;
        }

        public void layout(int l,
                           int t,
                           int r,
                           int b) {
            // Shift vertically by half the difference between top and bottom offsets
            int add = (t > b)
                    ? t - b
                    : 0;

            int sub = (b > t)
                    ? b - t
                    : 0;

            ViewUtils.setMargins(weatherIcon, l, 0, r, 0);
            // Example: top 100 and bottom 0 move the icon down 50 pixels.
            ViewUtils.setTranslationY(weatherIcon, (add - sub) / 2.0f);
        }

        public void show() {
            // Shows only while weather is on.
            if (MapController.this.cameraTask.isActiveLoad() && !visible) {
                visible = true;

                fadeIn(weatherIcon);
            }
        }
    }
}
