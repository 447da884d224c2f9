package app.map;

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
import com.dorvero.urbanbiker.RouteImporter;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.TrackData;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.prefs.StorageHolder;
import app.collect.BooleanFlag;
import app.collect.CollectionUtils;
import app.collect.LongPairState;
import app.collect.TaskScheduler;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.res.Res;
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

public class MapController
{
    private static final int overlayShadowColor = Color.parseColor("#bb888888");


    private volatile MapView mapView = null;
    private volatile View overlayView = null;
    private volatile boolean ready = false;

    private final ScaleBar scaleBar = new ScaleBar();
    private final Attribution attribution2 = new Attribution();
    private final DetailsPanel cameraHandler2 = new DetailsPanel();
    private final MeterPanel cameraState = new MeterPanel();
    private final QuickZoom cameraController = new QuickZoom();
    private final MapSearchButton cameraState2 = new MapSearchButton();
    private final TargetMarker cacheUpdater = new TargetMarker();

    private volatile i6.c_2 googleMap = null;
    private volatile app.map.MapController.CameraListener cameraListener = null;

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
    /**
     * Field initialisers run before the constructor body, so RideRecorder receives a controller
     * whose activity, tasks and handler fields are still unset at that moment.
     */
    private final RideRecorder cameraHandler = new RideRecorder(this);
    private volatile k6.e_2 dummyMarker = null;
    private final Object loadLock = new Object();
    private volatile app.map.MapController.TrackLoadTask cameraRefresher = null;
    private final Object guardLock = new Object();
    private volatile app.map.MapController.TrackImportTask importTask = null;
    private volatile app.map.MapController.TrackImportTask dashboardListener = null;
    private volatile MapCache mapSession = null;
    private final List<k6.i_2> overlays = new ArrayList<>();
    private volatile long lastUpdateTime = 0;
    /**
     * MyLocationLayer also receives this controller before the constructor body has assigned the
     * final fields.
     */
    private final MyLocationLayer cameraUpdater = new MyLocationLayer(this);
    private final List<i6.c_2.i_2> cameraListeners = new ArrayList<>();

    /**
     * Kept in a field so the same listener instance can be registered and later matched for
     * removal.
     */
    private final i6.c_2.i_2 cameraIdleListener = new i6.c_2.i_2()
    {
        @Override
        public void a()
        {
            MapController.this.onCameraIdle();
        }
    };

    private final Semaphore downloadPermits = null;
    private final TaskScheduler.WaitLock layerRegistry = new TaskScheduler.WaitLock();
    private volatile boolean dirty = false;
    private volatile boolean autoFollow = false;
    private volatile boolean busy = false;
    private volatile boolean elevationVisible = false;
    private volatile boolean active = false;
    private volatile boolean followEnabled = false;
    private volatile long lastTimestamp = 0;
    private volatile long elapsedTimestamp = 0;
    /**
     * The gate interval is 7 seconds, which is 7,000,000,000 ns after conversion.
     */
    private final TimedValueGate<Object> messageQueue = new TimedValueGate<>(UnitConverter.secondsToNanos(7.0));

    private volatile boolean attributionShown = false;
    private volatile boolean panelMoving = false;

    private volatile int fenceStrokeColorIndex = 0;
    private volatile int mapType = 0;
    /**
     * Black at alpha 170 of 255, about 67% opaque.
     */
    private final int backgroundColor = Color.argb(170, 0, 0, 0);
    private final List<PatternItem> dashPattern = new ArrayList<>();
    private volatile boolean busyFlag = false;

    private volatile int fenceStrokeColor = 0;
    private volatile int fenceStrokeWidth = 1;
    private volatile int fenceFillColor = 0;


    private volatile int loadCount = 0;

    private volatile int completionCount = 0;

    private volatile int mapFileMode = 1;
    private volatile float strokeWidth = 6;

    private volatile float dashLength = 10;

    private volatile int densityLevel = 0;
    private volatile int counter = 0;
    private volatile boolean mapLoaded = false;
    private final BooleanFlag boundsBuilder = new BooleanFlag();
    private final app.map.MapController.TileLoader cameraTask = new app.map.MapController.TileLoader();
    private final LocationCamera cameraAnimator = new LocationCamera();
    private final TileOverlayManager cacheHelper = new TileOverlayManager();

    private volatile boolean fenceSkipped = false;
    private volatile boolean mapInitialized = false;



    private volatile LatLngBounds.Builder bounds = null;

    private volatile LocationPair cameraCheck = null;

    private volatile LocationPair cameraCheckAlt = null;

    private volatile StorageHolder mapRenderer = null;
    private volatile k8.c_2<TrackData.TrackPoint> offlineDownloader = null;
    private volatile ClusterRenderer offlineGuard = null;
    private final MapDefaults guard = new MapDefaults();


    private volatile boolean animateCamera = true;
    private volatile Collection<TrackData.TrackPoint> offlineRegions = null;

    private volatile View attribution = null;
    private volatile boolean hasAttribution = false;


    private final Activity activity;
    private final Runnable showTask;
    private final Runnable hideTask;

    private final TaskScheduler.CurbedHandlerThread handlerThread;
    private final AtomicReference<Handler> handlerRef;



    private final DashboardState featureFlags = new DashboardState();

    /**
     * Copies the high-resolution, terrain and render-theme preferences into the layer flags before
     * anything reads them. The result depends only on whether the location can be used.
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
            scaleBar.hideHint();
            boolean ok = canUseLocation(MapController.this);
            MapController.this.updateLayerType();

            return ok;
        }
    };

    private final MyUtils.OnceRunnable errorReporter = new MyUtils.OnceRunnable(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showResourceToast(R.string.toastErrorCreatingOfflineMap);
        }
    });

    private final Paint linePaint;


    /**
     * With separateThread the handler thread is created here, but handlerRef starts empty. Without
     * it both are null, so every use must check for null.
     */
    public MapController(Activity activity, Runnable showTask, Runnable hideTask, boolean separateThread)
    {
        this.activity = activity;
        this.showTask = showTask;
        this.hideTask = hideTask;

        if (separateThread)
        {
            handlerThread = new TaskScheduler.CurbedHandlerThread("UrbanMapHandlerThread", false);
            handlerRef = new AtomicReference<>(null);
        }
        else
        {
            handlerThread = null;
            handlerRef = null;
        }

        // Scaling RGB by 0.7 turns a channel of 255 into 178 (0xB2) and 100 into 70.
        ColorMatrix cm = new ColorMatrix();
        cm.setScale(0.7f, 0.7f, 0.7f, 1f); // dim the colours, keep alpha
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        linePaint = new Paint();
        linePaint.setColorFilter(filter);
    }

    /**
     * Defaults to running on the caller's thread rather than a separate handler thread.
     */
    public MapController(Activity activity, Runnable showTask, Runnable hideTask)
    {
        this(activity, showTask, hideTask, false);
    }

    /**
     * Leaves hideTask null, so code that runs it must allow for a missing task.
     */
    public MapController(Activity activity, Runnable showTask)
    {
        this(activity, showTask, null);
    }

    public interface CameraListener
    {
        public void onCameraChanged(CameraPosition newCamera);
    }

    /**
     * Holds the dashboard's change-tracking state. Every field is final, so the whole set is
     * reused across refreshes rather than replaced.
     */
    public static class DashboardState
    {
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
        final BooleanFlag displacementValue;
        final BooleanFlag altitudeValue;
        final LongPairState boundsValue;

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
            boundsValue = new LongPairState(MapCache.MapStyle.DEFAULT_STYLE.getId());
        }

        /**
         * boundsValue is set back to the default style id instead of being reset, matching the
         * value it was constructed with.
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

            boundsValue.setAll(MapCache.MapStyle.DEFAULT_STYLE.getId());
        }
    }

    /**
     * Online mode 1 hides the button. Any other mode shows it. The return value reports which was
     * applied.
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
     * A null view leaves the attribution reference unchanged. Attribution is shown only while
     * following the camera, and in debug builds only if the preference also asks for it.
     */
    private void attachAttribution(View v)
    {
        if (v != null)
        {
            attribution = v.findViewById(R.id.ourAttribution);

            if (isFollowingCamera() && (!DebugLog.isDebugEnabled() || AppPrefs.isMapShowAttribution()))
            {
                showAttribution();
                return;
            }

            hideOverlayView();
        }
    }

    /**
     * Builds a new renderer on every call, sized from the default radius, and installs it on the
     * existing manager. It does nothing until createTileTask has made one.
     */
    private void recreateOfflineTask()
    {
        synchronized (lock)
        {
            if (offlineDownloader != null)
            {
                offlineGuard = new ClusterRenderer(activity, googleMap, offlineDownloader);
                offlineGuard.setMaxScale(guard.defaultRadius);
                offlineDownloader.n(offlineGuard);
            }
        }
    }

    /**
     * Only a result for request 101 with RESULT_OK (-1) and a data URI starts an import. onDone is
     * passed only to the importer, so it never runs when no import starts. Exceptions are logged
     * and swallowed.
     */
    public static void handleActivityResult(Activity activity, MapController map, int requestCode, int resultCode, Intent intent, Runnable onDone)
    {
        if (requestCode == 101 && resultCode == -1 && intent != null)
        {
            try
            {
                Uri data = intent.getData();

                if (data != null)
                {
                    RouteImporter.importRoute(activity, data, onDone);
                    return;
                }
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Needs the map to exist. Calling recreateOfflineTask while holding lock is fine because Java
     * monitors are re-entrant.
     */
    private void createTileTask()
    {
        synchronized (lock)
        {
            if (googleMap != null)
            {
                offlineDownloader = new k8.c_2<TrackData.TrackPoint>(activity, googleMap);
                offlineDownloader.l(new GridClusterer());

                recreateOfflineTask();      // Initialise the renderer. Sets it on the manager.
            }
        }
    }

    /**
     * The card background is set on the calling thread, while icon and text updates are posted to
     * the UI thread. Plain cards use alpha 32 of 255, about 12.5%.
     */
    private void updateLayerCard(View view, boolean offline)
    {
        if (view != null)
        {
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);
            final ImageView shopIcon = (ImageView) view.findViewById(R.id.shopIcon);
            final TextView text1 = (TextView) view.findViewById(R.id.text1);
            final TextView text2 = (TextView) view.findViewById(R.id.text2);

            if (offline)
            {
                // The offline style card has no description, so text2 is hidden.
                final CardSelectDialog.Card style = MapCache.getStyleCard(MapCache.MapStyle.fromId(AppPrefs.getMapOfflineRenderTheme()));

                if (view instanceof MaterialCardView)
                {
                    ((MaterialCardView) view).setCardBackgroundColor(CardSelectDialog.getCardColor(style.getColor(), ready));
                }
                else
                {
                    ViewUtils.setBackgroundColor(view, MyUtils.withAlpha(CardSelectDialog.getCardColor(style.getColor(), ready), 32));
                }

                TrackingManager.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewUtils.setImage(icon, style.getIcon());

                        TextView label = text1;

                        if (label != null)
                        {
                            ViewUtils.setText(label, style.getText());
                            ViewUtils.setTextColor(text1, CardSelectDialog.getTextColor(style.getColor(), isDarkTheme(MapController.this)));
                        }

                        ViewUtils.setVisible(text2, false);
                    }
                });

                return;
            }

            final MapLayers.Layer layer = MapLayers.fromId(AppPrefs.getMapLayerId());

            if (layer != null)
            {
                // Plain layers always use the neutral colour -1 and skip the alpha blend.
                if (layer instanceof MapLayers.PlainLayer)
                {
                    if (view instanceof MaterialCardView)
                    {
                        ((MaterialCardView) view).setCardBackgroundColor(ProviderPickerDialog.getCardColor(-1, ready));
                    }
                    else
                    {
                        ViewUtils.setBackgroundColor(view, ProviderPickerDialog.getCardColor(-1, ready));
                    }
                }
                else if (view instanceof MaterialCardView)
                {
                    ((MaterialCardView) view).setCardBackgroundColor(ProviderPickerDialog.getCardColor(layer.getColor(), ready));
                }
                else
                {
                    ViewUtils.setBackgroundColor(view, MyUtils.withAlpha(ProviderPickerDialog.getCardColor(layer.getColor(), ready), 32));
                }

                TrackingManager.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ViewUtils.setImage(icon, layer.getIconRes());

                        TextView label = text1;

                        if (label != null)
                        {
                            ViewUtils.setText(label, layer.getName());
                            ViewUtils.setTextColor(text1, ProviderPickerDialog.getTextColor(layer.getColor(), isDarkTheme(MapController.this)));
                        }

                        TextView description = text2;

                        if (description != null)
                        {
                            ViewUtils.setText(description, layer.getDescription());
                            ViewUtils.setTextColor(text2, ProviderPickerDialog.getTextColor(layer.getColor(), isDarkTheme(MapController.this)));
                        }

                        ViewUtils.setVisible(text2, true);

                        if (layer.isUnlocked())
                        {
                            // 8 is View.GONE and 0 is View.VISIBLE, so the shop icon shows only
                            // for locked layers.
                            ViewUtils.setVisibility(shopIcon, 8);
                            return;
                        }

                        ViewUtils.setVisibility(shopIcon, 0);
                    }
                });
            }
        }
    }

    private void drawDashedTrack(ArrayList<k6.g_2> list, ChunkStore<LatLng> points, List<PatternItem> pattern, int color, float width)
    {
        drawTrack(list, points, pattern, color, width, true, dashLength, false);
    }

    /**
     * A request is made only while no map is held and a view is attached. The map arrives
     * asynchronously.
     */
    private void requestMap()
    {
        synchronized (lock)
        {
            try
            {
                if (googleMap == null && mapView != null)
                {
                    mapView.a(new i6.f_2()
                    {
                        // Captured when the request is issued, not when it is answered, so answers
                        // are ordered by request time.
                        final long requestTime = SystemClock.elapsedRealtime();

                        @Override
                        public void a(i6.c_2 map)
                        {
                            synchronized (lock)
                            {
                                // Ignore answers to requests older than the last one handled
                                if (requestTime > getMapRequestTime(MapController.this) && map != null)
                                {
                                    googleMap = map;
                                    initializeMap(MapController.this);
                                    MapController.this.setupMap();
                                    MapController.this.notifyMapReady();
                                    // The time is stored only after setup, so a late answer to an
                                    // earlier request fails the check above.
                                    setMapRequestTime(MapController.this, requestTime);
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                DebugLog.log(e);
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
     * A selection is made only if the saved path matches a listed file. Matching builds a MapFile
     * from the file and its base name. Passing false to setSelection skips the animation.
     */
    private void setupMapFileSpinner(Spinner spinner)
    {
        if (spinner != null)
        {
            List list = MapCache.getMapFiles();

            if (list != null)
            {
                spinner.setAdapter(new MapFileSpinnerAdapter(activity, R.layout.dialog_dashboard_map_file_spinner_row, list));

                String path = AppPrefs.getMapFilePath();

                if (MyUtils.isNotEmpty(path))
                {
                    File file = FileUtils.getFile(path);

                    if (file != null)
                    {
                        int index = CollectionUtils.indexOf(new MapCache.MapFile(file, FileUtils.getBaseName(file)), list);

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
     * Any overlay whose a() is below 99.0 counts as incomplete. For example, 98.9 counts and 99.0
     * does not.
     */
    private boolean hasIncompleteDownloads()
    {
        boolean ok = false;

        // Find uncompleted items
        synchronized (lock)
        {
            for (k6.i_2 o : overlays)
            {
                if (o.a() < 99.0f)
                {
                    ok = true;
                    break;
                }
            }
        }

        return ok;
    }

    private void clearActiveTrack()
    {
        setCurrentTrack(null);
    }

    private void setupTrackHueSpinner(Spinner spinner)
    {
        if (spinner != null)
        {
            // The order of entries must match the positions in the switch below.
            ArrayList list = new ArrayList<>();
            list.add(Res.getString(R.string.dialogMapsTrackColorAltitude));
            list.add(Res.getString(R.string.dialogMapsTrackColorSlope));
            list.add(Res.getString(R.string.dialogMapsTrackColorSpeed));
            list.add(Res.getString(R.string.dialogMapsTrackColorPace));
            list.add(Res.getString(R.string.dialogMapsTrackColorDuration));
            list.add(Res.getString(R.string.dialogMapsTrackColorElapsed));
            list.add(Res.getString(R.string.dialogMapsTrackColorHeartRate));
            list.add(Res.getString(R.string.dialogMapsTrackColorTemperature));
            spinner.setAdapter(new TrackHueSpinnerAdapter(activity, R.layout.dialog_dashboard_map_trackhue_spinner_row, list));

            int position;

            switch (TrackData.HueMode.fromValue(AppPrefs.getTrackHueMode()))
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
                // Altitude and any unrecognised mode both select position 0.
                default:
                    position = 0;
                    break;
            }

            spinner.setSelection(position, false);
        }
    }

    /**
     * Null-safe. e(null) is called before a(), and any exception is swallowed so teardown can
     * continue.
     */
    public static void closeSafely(k6.d_2 shape)
    {
        if (shape != null)
        {
            try
            {
                shape.e(null);
                shape.a();
            }
            catch (Exception e)
            {
            }
        }
    }

    // True unless the marker already sits at the given position
    private boolean positionChanged(k6.e_2 marker, LatLng position)
    {
        // A null marker, or one with no position, always counts as changed.
        if (marker != null)
        {
            LatLng current = marker.a();

            if (current != null && current.equals(position))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * LatLngBounds.Builder.build throws when no point was included. That case and a null builder
     * both return null.
     */
    public static LatLngBounds buildBounds(LatLngBounds.Builder builder)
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

    private boolean clearCurrent()
    {
        return tryRemovePolyline(dummyMarker);
    }

    private void clearOverlay()
    {
        tryRemovePolyline(activePolyline);
    }

    /**
     * Null-safe. l(null) is called before f(), and exceptions are swallowed.
     */
    public static void closeRoute(k6.e_2 o)
    {
        if (o != null)
        {
            try
            {
                o.l(null);
                o.f();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * onDismiss may be null, and the wrapper checks for that when the dialog is dismissed.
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
        dialog.setOnDismiss(wrapper);
        ViewUtils.showDialog(dialog, activity);
    }

    /**
     * Null-safe. g(null) is called before c(), and exceptions are swallowed.
     */
    public static void closeTrack(k6.g_2 o)
    {
        if (o != null)
        {
            try
            {
                o.g(null);
                o.c();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void resetMarkers()
    {
        addStartMarker(null, null, true);
    }

    /**
     * track must not be null. The activity must be a MapPanel, because the cast is unchecked.
     */
    private void showTrackMenu(k6.e_2 track, final NavigationHandler.DirectionsRequest action)
    {
        ListChoiceDialog lcd = new ListChoiceDialog(activity);

        lcd.setTitleText(track.d());
        lcd.addItem(R.string.menuNavigation, new Runnable()
        {
            @Override
            public void run()
            {
                ((MapPanel) getActivity(MapController.this)).setFullscreen(false);
                TrackingManager.getStatsInstance().stop();
                MapController.this.addTrackListener(action);
                ((MapPanel) getActivity(MapController.this)).setFullscreen(true);
            }
        });
        lcd.setIcon(0);
        lcd.build();
    }

    private void startNavigation(ActivityHelper helper, int mode, boolean pause)
    {
        scheduleTask(helper, mode, pause, false);
    }

    /**
     * The new polyline is stored only while a map exists. Otherwise p is dropped and the old one
     * stays. If removal throws, activePolyline keeps its previous value.
     */
    private void setCurrentTrack(k6.e_2 p)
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

    private void clearRoutes()
    {
        replaceFinishMarker(null);
    }

    /**
     * UpdateRunnable takes high before mode, unlike this method's parameter order, so arguments
     * must be matched by name.
     */
    private void scheduleTask(ActivityHelper helper, int mode, boolean high, boolean pause)
    {
        postToMainThread(TaskScheduler.wrapSafe(new UpdateRunnable(this, helper, high, mode, pause)));
    }

    // True unless the marker already sits at the given coordinates; a missing target counts as unchanged
    private boolean coordinatesChanged(k6.e_2 marker, LatLng position)
    {
        if (marker != null)
        {
            LatLng current = marker.a();

            if (current != null)
            {
                if (position == null)
                {
                    return false;
                }

                // Exact double comparison, so even tiny coordinate drift counts as a change. A
                // null marker or null current position counts as changed.
                if (current.latitude == position.latitude && current.longitude == position.longitude)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Always non-high and paused.
     */
    private void scheduleLowPriority(ActivityHelper helper, int mode)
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
     * Does nothing while camera animation is off.
     */
    private void moveCamera(LatLng center)
    {
        if (animateCamera)
        {
            placeFinishMarker(center, false);
        }
    }

    /**
     * Only routes whose b() is non-null are touched. The routes stay in the list.
     */
    private void detachAllRoutes()
    {
        synchronized (lock)
        {
            for (k6.g_2 gpxRoute : gpxRoutes)
            {
                if (gpxRoute.b() != null)
                {
                    gpxRoute.e(null);
                }
            }
        }
    }
}
