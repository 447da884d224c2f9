/*
 * Keeps the app's ride-tracking state in one mostly static controller: the live ride totals in
 * currentTrack, a settings snapshot in SensorState, the list of open screens, the location and
 * sensor registrations, and the save, stop and reset paths of a ride. createInstance builds the
 * single instance and runs initAfterStart, which sets up preferences, storage, the profile and a
 * first updateState. For a full start it also runs initTrackingServices, which applies the
 * settings and starts a worker thread. That thread loops about every 500 ms over throttled tasks
 * until isStopping reports true. updateState turns the stored GPS mode and the interval from
 * ScreenStateTracker into start or stop requests. FusedLocationRequester holds those requests in
 * one-second buffers before it calls the fused provider or LocationManager, and the fixes then
 * reach the tracker in locationTaskRunner.
 */
package app.tracking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.MessageQueue;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.DialogActivityAlert;
import com.dorvero.urbanbiker.DialogResumePrompt;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.Receiver;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.google.android.gms.maps.model.LatLng;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.ThreadUtils.ExecutorTask;
import app.collect.ThreadUtils.LooperThread;
import app.collect.ThreadUtils.ThreadPool;
import app.collect.ThreadUtils.ThrottleGate;
import app.collect.ThreadUtils.ThrottledRunner;
import app.collect.UnitConverter;
import java.util.concurrent.CopyOnWriteArraySet;
import app.map2.LocationCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import data.StorageVolumes;
import display.FixModeListener;
import app.gps.GpsMonitor;
import app.location.FusedLocationCallback;
import app.location.FusedLocationSource;
import app.collect.CacheDocumentFile;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.map.NavigationHandler;
import app.prefs.Prefs;
import app.device.SensorHub;
import app.sound.SoundManager;
import app.sound.TallyAnnouncer;
import com.dorvero.urbanbiker.BikerWidgetProvider;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;
import android.widget.Toast;
import app.gps.impl.DefaultGpsMonitor;
import app.media.MeterOutput;
import app.util.AppUtils;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityPermReqLocation;
import com.dorvero.urbanbiker.ActivityScreensaver;
import com.dorvero.urbanbiker.DialogWait;
import com.dorvero.urbanbiker.ui.MapPanel;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import app.location.LocationCollector;
import app.map2.MapCache;
import app.util.AsyncTasks;
import lib.sublimis.utils.FileUtils;
import java.util.ArrayList;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;
import com.dorvero.urbanbiker.ui.DualViewHost;
import app.color.ColorInterpolator;
import app.integral.Smoothing;
import app.strava.StravaAuth;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import java.util.Collections;
import android.hardware.SensorEventListener;
import android.provider.Settings;
import com.dorvero.urbanbiker.ActivityPermReqActRcgn;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.ServiceMain;
import app.battery.BatteryCallback;
import app.collect.AltitudeState;
import app.meter.MeterHelper;
import app.prefs.AppSettings;
import java.util.concurrent.ScheduledFuture;
import android.content.res.Configuration;
import android.net.Uri;
import app.collect.JsonHelper;
import org.json.JSONArray;
import app.gps.GpsHelper;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvero.urbanbiker.ReceiverAlarm;
import java.util.concurrent.Callable;
import android.app.KeyguardManager;
import androidx.appcompat.app.AlertDialog;
import app.layout.Identifiable;
import app.layout.LayoutManager;
import app.ui.AutoDismisser;
import com.dorvero.urbanbiker.storage.GeoFenceManager;
import com.dorvero.urbanbiker.ui.ButtonBarLayout;
import com.dorvero.urbanbiker.ui.GpsButtonLayout;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import android.content.IntentFilter;
import android.view.animation.Animation;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import app.collect.TimedValueGate;
import app.notify.NotificationHelper;
import app.sound.SoundPlayer;
/**
 * A single instance, made by createInstance, owns the instance members: stateLock (held by the
 * worker thread for its whole loop), gpsLock, the shutdown receiver, the profile-change tasks and
 * the three map point stores. Everything else is static and shared by the UI thread, the pool, the
 * looper threads and the worker loop, so those fields are volatile or atomic. sensorLock,
 * updateLock, applyLock and the activity read-write lock order the steps that must not interleave.
 */
public class TrackingManager
{
    /**
     * Written in createInstance while writeLock is held, and read without a lock by getInstance,
     * peekInstance and getInstanceOrNull. A reader can see it set while initAfterStart and
     * initTrackingServices are still running, so isInitialized also requires ready, which becomes
     * true only after initTrackingServices returns.
     */
    private static volatile TrackingManager instance;
    private static volatile boolean instanceCreated;

    /**
     * Guards creation: createInstance takes the write lock for its double-checked setup, and
     * isInitialized reads instance and ready under the read lock, so it cannot see ready change in
     * the middle of a full start.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = TrackingManager.rwLock.readLock();
    private static final Lock writeLock = TrackingManager.rwLock.writeLock();

    /**
     * Serializes the calls that start and stop the main service (startMainService,
     * stopMainService), so a start and a stop sent from different threads run one after the other.
     */
    private static final Object lockObject = new Object();
    /**
     * The general worker pool behind postTask, postDefault, postImmediate, postSafely,
     * runInBackground and postWithWakeLock.
     */
    private static final ThreadPool threadPool = new ThreadPool(5, 19, 19, 10000, "UrbanThreadPool");

    private static volatile ScheduledThreadPoolExecutor scheduler = null;

    private static final Object handlerLock = new Object();
    /**
     * The main-thread handler used by postToUi and postDelayedToUi, created on first use by
     * ensureHandler with double-checked locking on handlerLock. removeFromHandler and stopHandlers
     * act on it too, and they are given null while it has not been made yet.
     */
    private static volatile Handler handler = null;
    /**
     * Looper thread behind postToUrbanHandler, postDelayedUrban and getUiHandler (which returns
     * this thread's handler, not the main one). postToHandlerThread removes callbacks from it, and
     * stopHandlerThread cancels its work.
     */
    private static final LooperThread handlerThread = new LooperThread("UrbanHandlerThread", false);
    private static final LooperThread priorityHandlerThread = new LooperThread("UrbanPriorityHandlerThread", false);
    /**
     * Looper whose thread receives the location callbacks: getLocationLooper hands it to both the
     * fused client requests and the LocationManager requests.
     */
    private static final LooperThread locationHandlerThread = new LooperThread("UrbanLocationHandlerThread", false);
    /**
     * Receives the events of the temperature, pressure and other slow sensors, and those of any
     * listener added through registerSensorListener.
     */
    private static final LooperThread sensorsHandlerThread = new LooperThread("UrbanSensorsHandlerThread", false);
    private static final LooperThread accelerometerThread = new LooperThread("UrbanSensorsHandlerThreadAcc", false);
    /**
     * Receives the proximity events registered through registerProximityListener.
     */
    private static final LooperThread proxThread = new LooperThread("UrbanSensorsHandlerThreadProx", false);
    /**
     * Application context, set once by createInstance. The first choice is App.getAppContext, then
     * the caller's application context, and the caller's own context only as a last resort.
     */
    private static volatile Context appContext = null;
    /**
     * Open screens in the order they registered, guarded by the dataLock read-write lock. A
     * LinkedHashSet ignores an activity that is added twice and keeps its first position;
     * getActivitiesReversed walks the set newest first.
     */
    private static final HashSet<Activity> activities = new LinkedHashSet<>();

    /**
     * True only after createInstance has run initTrackingServices. isInitialized requires it, and
     * FusedLocationRequester holds location requests back until it is set.
     */
    private static volatile boolean ready = false;
    /** The last run ended with its GPS on (read at the start: this run's GPS sets the setting again). */
    private static volatile boolean lastRunEndedForcefully = false;
    /** The last run's ride was paused by hand (read at the start: the start's reset pauses it again). */
    private static volatile boolean lastRunPaused = false;
    /**
     * The recording flag, set by setRecording and read by isBusy. While it is set,
     * notifyActivities and notifyActivitiesRecording refresh the main screens in a separate first
     * loop.
     */
    private static volatile boolean active = false;

    /**
     * Guards the activities set: readers copy the set under stateReadLock, while writers (add,
     * remove, finish by class, close all) change it under stateWriteLock.
     */
    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    protected static final Lock stateReadLock = TrackingManager.dataLock.readLock();
    protected static final Lock stateWriteLock = TrackingManager.dataLock.writeLock();

    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    private static final Object fileLock = new Object();
    /**
     * The app cache directory, looked up once by getCacheFile with double-checked locking on
     * fileLock.
     */
    private static volatile File cacheDir = null;

    /**
     * The live ride totals. The getters below read it directly, getStats hands out a copy and
     * setTrack overwrites it. The save and reset paths reset it in place, so every holder of this
     * reference sees the new values.
     */
    static final RideTotals currentTrack = new RideTotals();
    /**
     * The start flag: lockRecording sets it and clearStartFlag clears it. isRecordingActive
     * proposes an auto-reset only while it is clear, and shouldSkipTracking touches the sensor
     * flags only while it is clear.
     */
    private static volatile boolean gpsActive = false;
    private static volatile DisplayManager displayManager = null;
    private static volatile LocationManager locationManager = null;
    private static volatile FusedLocationSource gpsHelper = null;
    private static volatile long lastTimestamp = 0L;

    private static volatile SensorManager sensorManager = null;
    static final AtomicReference<Sensor> accelerometer = new AtomicReference<>(null);
    static volatile Sensor accSensor = null;
    static volatile Sensor gyroSensor = null;
    static volatile Sensor lightSensor = null;
    static volatile Sensor pressureSensor = null;
    private static volatile Sensor pressureSensor2 = null;
    /**
     * Tells which location path runs: 1 after startGps sent a fused request, 0 after it fell back
     * to the LocationManager GPS provider, and -1 after stopGps. isNavigating requires 1.
     */
    public static volatile int fixState = -1;
    private static volatile Location lastLocation = null;

    /**
     * Cleared by stopService, and by stopIfIdle once the start time lies past the idle limit.
     */
    static volatile boolean locationActive = false;
    private static volatile FlashController activeSession = null;
    /**
     * The sound manager for effects, speech and the freehub sound, set by initTrackingServices or
     * setSoundManager. Every use checks it for null, so sounds and speech are skipped until it is
     * set.
     */
    private static volatile SoundManager callback = null;

    private static volatile Vibrator vibrator = null;
    private static final TallyAnnouncer alertManager = new TallyAnnouncer();
    private static final GpsStatusAnnouncer alertHelper = new GpsStatusAnnouncer();
    static final RideStateController distanceTracker = new RideStateController();
    /**
     * Throttle stepped on every worker pass through getEventState. gpsThrottle further down is a
     * second instance that is stepped on the same pass and switched by setGpsThrottle.
     */
    private static final GpsThrottle eventState = new GpsThrottle();
    private static final LocationWatchdog batteryHelper = new LocationWatchdog();
    /**
     * Its checkFix runs on every worker pass, and stopRecording calls holdUntilResume on it before
     * a stop.
     */
    private static final SatelliteFixGuard audioAnnouncer = new SatelliteFixGuard();
    /**
     * Chart and trip storage, taken from ChartStorage.getInstance in initAfterStart. While it is
     * null, the record, flush, export and trip methods skip their work or return false, 0 or null.
     */
    static volatile ChartStorage storage = null;

    /**
     * The GPS mode last applied by updateState through updateTrackDisplay; it is -1 before the
     * first pass. getFixQuality and getProgress report 0 while it is -1 or 2 (off).
     */
    private static volatile int currentMode = -1;
    /**
     * Milliseconds between location requests, starting at 750. updateState replaces it with the
     * interval from ScreenStateTracker whenever that changes, and setUpdateInterval clamps
     * negative values to 0.
     */
    private static volatile long updateIntervalMs = 750L;
    private static volatile int lastRecordCount = 0;
    private static volatile boolean batteryOk = false;
    private static volatile boolean serviceStarted = false;
    private static volatile boolean serviceStopping = false;
    private static volatile int retryCount = 0;
    /**
     * Screen on and off receivers, registered by initTrackingServices; each broadcast schedules
     * updateState(false). updateState takes its interval from the separate screenStateTracker
     * instance.
     */
    private static final ScreenStateTracker alarmState = new ScreenStateTracker();
    /**
     * Holds the one-second request buffers: isTimedOut feeds its GPS queue and isPassedTimeout
     * feeds its passive queue.
     */
    private static final FusedLocationRequester sensorCollector = new FusedLocationRequester();
    private static final MediaSessionHandler dataRecorder = new MediaSessionHandler();
    /**
     * Auto-pause and smoothing limits, copied from the preferences field by field by
     * applySettings.
     */
    public static final UnitConverter.Limits limits = new UnitConverter.Limits();
    private static volatile boolean showClock = false;
    /**
     * Accept filter for setStartTime: a clock value it refuses leaves startTime unchanged.
     */
    private static final NumberOps sessionQueue = new NumberOps();
    private static volatile long startTime = 0L;
    /**
     * Accept filter for setSampleTime, which stores the fix time that getSampleTime and
     * getFixQuality read.
     */
    private static final NumberOps altitudeFilter2 = new NumberOps();
    private static volatile long altitudeTime = 0L;
    private static final NumberOps dispatcher = new NumberOps();
    private static volatile long lastFixTime = Long.MIN_VALUE;
    /**
     * Set by setUiBlocked and, while it waits, by awaitRecordingUnlock; isRunning reports it.
     */
    private static volatile boolean locking = false;
    /**
     * Orders the save and stop paths: finishTracking, finishTrip and stopRecording each hold it
     * for their whole run, so a stop and a save of the ride never interleave. It is reentrant, so
     * one of these paths may reach another on the same thread.
     */
    public static final ReentrantLock applyLock = new ReentrantLock();

    private static final Object wakeLockLock = new Object();
    /**
     * Released by releaseWakeLock, which finishTrip (the no-argument one), stopReceiver and
     * releaseWakeLocksOf reach. isPartialWakeLockHeld reports whether it is held.
     */
    private static volatile PowerManager.WakeLock partialWakeLock = null;
    private static volatile PowerManager.WakeLock screenWakeLock = null;
    /**
     * isSleepLockHeld asks whether this lock is held, isWakeLockHeld asks only whether the object
     * exists, and releaseSleepWakeLock releases it.
     */
    private static volatile PowerManager.WakeLock alarmWakeLock = null;
    private static volatile boolean lastCharging = false;
    private static volatile boolean gpsOn = false;

    /**
     * Holder of the last GPS-enabled reading. SensorState.refresh offers a value on every slow
     * pass and initSensors offers FALSE at start, while isGpsOnOrForced and isGpsEnabled read it
     * with peekValue. The dispatcher is empty, so an offer sets off no work here.
     */
    static final CurbedBuffer<Boolean> booleanSignal = new CurbedBuffer<>(0L, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>()
    {
        @Override
        public void dispatch(Boolean value, long time)
        {
        }
    }).setFallback(Boolean.FALSE, 30L, TimeUnit.SECONDS);

    /**
     * A charging-state holder of the same kind; initSensors offers FALSE into it at start.
     */
    static final CurbedBuffer<Boolean> chargingState = new CurbedBuffer<>(0L, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>()
    {
        @Override
        public void dispatch(Boolean value, long time)
        {
        }
    }).setFallback(Boolean.FALSE, 30L, TimeUnit.SECONDS);

    /**
     * Read by isCharging and isPaused3, and cleared by initSensors.
     */
    static volatile boolean batteryCharging = false;
    private static volatile boolean lightAvailable = false;
    private static volatile boolean bluetoothOn = false;

    /**
     * The one SensorEventListener registered for every sensor in this class; sensorController near
     * the end of the class is the same object.
     */
    public static final SensorController sensorListener = new SensorController();

    private static volatile GpsMonitor gpsMonitor = null;
    private static volatile BatteryManager batteryManager = null;
    private static volatile com.android.volley.RequestQueue requestQueue = null;
    private static volatile int lastFix = -1;
    private static volatile int lastBackgroundTheme = -1;
    private static volatile int storedValue;
    private static volatile Integer accentColor = null;

    /**
     * Shows the restart-required toast when it runs; scheduleRestartToast marks it as pending.
     */
    private static final MyUtils.DelayedRunner restartToast = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastText(R.string.toastRestartRequired);
        }
    });

    /**
     * Shows the map-click hint. Its delay is 10080 minutes, which minutesToMillis turns into
     * 604,800,000 ms, or seven days.
     */
    private static final MyUtils.DelayedRunner gpsLoop = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastText(R.string.toastMapClickInfo);
        }
    }, UnitConverter.minutesToMillis(10080.0));

    /**
     * Opens the battery-freezing alert dialog. Its delay is 30 minutes, which is 1,800,000 ms.
     */
    private static final MyUtils.DelayedRunner batteryAlert = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showBatteryFreezingAlert();
        }
    }, UnitConverter.minutesToMillis(30.0));

    /**
     * The fix pipeline and ride store of this package (app.tracking.SensorHub). The unqualified
     * SensorHub elsewhere in this class is app.device.SensorHub from the imports, because a
     * single-type import shadows a class of the same package. Keep the two apart when editing.
     */
    private static final app.tracking.SensorHub locationTaskRunner = new app.tracking.SensorHub();

    /**
     * Fused results for the high-accuracy request that startGps sends. They are passed on to the
     * tracker whatever the current GPS mode is.
     */
    private static final FusedLocationCallback fusedCallback = new FusedLocationCallback()
    {
        @Override
        public void onAvailability(LocationAvailability locationAvailability)
        {
            TrackingManager.getTrackStats().onLocationAvailability(locationAvailability);
        }

        @Override
        public void onResult(LocationResult locationResult)
        {
            TrackingManager.getTrackStats().onLocationResult(locationResult);
        }
    };

    /**
     * Fused results for the passive request that startPassive sends. Each callback checks for GPS
     * mode 3 itself, so results still arriving after a mode change are dropped instead of reaching
     * the tracker.
     */
    private static final FusedLocationCallback fusedCallbackFiltered = new FusedLocationCallback()
    {
        @Override
        public void onAvailability(LocationAvailability locationAvailability)
        {
            if (AppPrefs.getGpsMode() == 3)
            {
                TrackingManager.getTrackStats().onLocationAvailability(locationAvailability);
            }
        }

        @Override
        public void onResult(LocationResult locationResult)
        {
            if (AppPrefs.getGpsMode() == 3)
            {
                TrackingManager.getTrackStats().onLocationResult(locationResult);
            }
        }
    };

    /**
     * LocationManager listener for the GPS_PROVIDER request that startGps falls back to when no
     * fused request was sent.
     */
    private static final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Callbacks arrive on the location looper thread, so each one sets up Prefs with the
            // app context before anything reads a preference.
            Prefs.initialize(TrackingManager.getContext());

            // isProviderSupported returns true for any provider, so only the null check filters
            // the fixes here.
            if ((null != location) && TrackingManager.isProviderSupported(location.getProvider()))
            {
                TrackingManager.getTrackStats().onLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Prefs.initialize(TrackingManager.getContext());

            if (TrackingManager.isProviderSupported(provider))
            {
                TrackingManager.getTrackStats().addSensorRecord(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Prefs.initialize(TrackingManager.getContext());

            if (TrackingManager.isProviderSupported(provider))
            {
                TrackingManager.getTrackStats().removeSensorRecord(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Prefs.initialize(TrackingManager.getContext());

            if (TrackingManager.isProviderSupported(provider))
            {
                TrackingManager.getTrackStats().onStatusChanged(provider, status, extras);
            }
        }
    };

    /**
     * LocationManager listener for the passive path. Each callback forwards only while the GPS
     * mode is 3, and status changes are ignored.
     */
    private static final LocationListener locationListener2 = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Prefs.initialize(TrackingManager.getContext());

            // The mode is checked for each fix, as in fusedCallbackFiltered, so a switch away from
            // mode 3 stops forwarding even before the listener is removed.
            if ((null != location)
                    && TrackingManager.isProviderSupported(location.getProvider())
                    && (AppPrefs.getGpsMode() == 3))
            {
                TrackingManager.getTrackStats().onLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Prefs.initialize(TrackingManager.getContext());

            if (TrackingManager.isProviderSupported(provider) && (AppPrefs.getGpsMode() == 3))
            {
                TrackingManager.getTrackStats().addSensorRecord(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Prefs.initialize(TrackingManager.getContext());

            if (TrackingManager.isProviderSupported(provider) && (AppPrefs.getGpsMode() == 3))
            {
                TrackingManager.getTrackStats().removeSensorRecord(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    /**
     * Static reentrant lock around GPS mode and pause changes: startTrackingWithLocationCheck,
     * updateLocationMode, processFix, setStoredMode, setAutoStart and the calibration read.
     * Because it is reentrant, updateLocationMode can reach setAutoStart through stopTracking
     * while it already holds the lock. getSensorLock returns a different lock, the instance's
     * stateLock.
     */
    private static final ReentrantLock sensorLock = new ReentrantLock();

    /**
     * Map layers told of each fix and tick. The set is copy-on-write, yet adds, removes and the
     * snapshots in notifyLocation and notifyTick also synchronize on it. The listeners are called
     * from the snapshot, outside the lock.
     */
    private static final Set<MyLocationLayer> listeners = new CopyOnWriteArraySet<>();
    /**
     * Each wrapper below maps to one accessor of this cache. setAltitude and getAltitude use
     * setSpeed and getSpeed. setSpeed and getMaxSpeed use setAccuracy and getAccuracy.
     * updateLocation and containsPoint use setLatLng and getLatLng, getTrackDistance uses
     * getBearing, and resetLocation uses saveAll.
     */
    private static final LocationCache altitudeFilter = new LocationCache();
    /**
     * The navigation session: getStatsInstance creates one on first use, and hasActiveSession,
     * isSessionActive, isRecording2 and getNavigation read it.
     */
    private static final AtomicReference<NavigationHandler> activeRecording = new AtomicReference<>(null);

    /**
     * The pending countdown task. runPendingJob, cancelScheduledTask and isTaskRunning read and
     * replace it only inside synchronized (CountdownTask.LOCK); getPendingJob reads it without the
     * lock.
     */
    private static volatile CountdownTask locationWatcher = null;

    public static final SensorState settings = new SensorState();
    /** Screen state kept for the whole process, e.g. that the status bar was set up once. */
    public static final DisplayState state = new DisplayState();
    /** The fence guard's fences, loaded with the settings. */
    public static final GeoFenceManager geoFences = new GeoFenceManager();
    private static String label = null;

    /**
     * Latch for maybeShowPrompt: set when an update check starts on an eligible launch count and
     * cleared on one that is not eligible, so repeated calls on an eligible count check only once.
     */
    private static volatile boolean gpsReady = false;
    /**
     * Counts the refreshOnResume calls; every fifth one checks for a downloaded update.
     */
    private static final AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Used by runIdleTasks. It sets up Prefs with appContext before applying every setting, and a
     * failure is logged rather than thrown.
     */
    private static final ExecutorTask applyPrefsThread = new ExecutorTask(10, "UrbanApplyPrefsThread")
    {
        @Override
        public void run()
        {
            try
            {
                Prefs.initialize(appContext);
                TrackingManager.applySettings();
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    };

    /**
     * Adds a fix sample of the ride totals to the tracker: the time, maximum altitude, maximum
     * speed, total distance and duration. The runner's period is 1000 ms expressed in nanoseconds,
     * and saveAndReset calls runNow.
     */
    private static final ThrottledRunner cacheConfig = new ThrottledRunner(UnitConverter.millisecondsToNanoseconds(1000L), new Runnable()
    {
        private final AtomicBoolean wasActive = new AtomicBoolean(false);

        private final ThrottleGate gate = new ThrottleGate()
        {
            @Override
            protected boolean isStable()
            {
                return SensorHub.isValidPower(TrackingManager.getTrackAverage());
            }
        };

        // Inactive states always pass; active ones only when the gate lets them through.
        private boolean shouldRun(boolean active, long now)
        {
            // updateAt is called on every run, active or not, so the gate sees each change of
            // state even when its answer is not used. Its stability test looks at the ride's
            // average speed through app.device.SensorHub.isValidPower.
            if (gate.updateAt(active, now))
            {
                return true;
            }

            return !active;
        }

        @Override
        public void run()
        {
            // canStart means not suspended and, outside eco mode, shouldResumeRecording; in eco
            // mode (GPS mode 2) it is false.
            boolean trackingActive = TrackingManager.canStart();
            long timestamp = MyUtils.now();

            if (shouldRun(trackingActive, timestamp))
            {
                // wasActive remembers whether the last accepted run was active. Trace: an active
                // run stores true and adds a fix. The first inactive run passes shouldRun, its
                // compareAndSet(true, false) succeeds, and one closing fix with the final totals
                // is added. Later inactive runs fail that compareAndSet and add nothing.
                if (trackingActive || wasActive.compareAndSet(true, false))
                {
                    wasActive.compareAndSet(false, trackingActive);

                    RideTotals rideStats = TrackingManager.currentTrack;
                    TrackingManager.getTrackStats().addFix(timestamp, rideStats.altitudeMax, rideStats.speedMax, rideStats.getTotalDistance(), rideStats.getDuration());
                }
            }
        }
    });

    /**
     * Held by the worker thread from the start to the end of its loop (tryLockNow, then unlockSafe
     * in finally), so a second worker thread that cannot take it ends at once.
     * awaitRecordingUnlock uses it to wait until the loop has ended.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final ReentrantLock serviceLock = new ReentrantLock();

    /**
     * Registered by registerShutdownReceiver. On a device shutdown it clears the
     * wasEndedForcefully flag that startGps set, so the next start reads the flag as clear, and it
     * marks the main service as started.
     */
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((null != context) && (null != intent) && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            {
                Prefs.initialize(context);
                AppPrefs.setWasEndedForcefully(false);

                try
                {
                    TrackingManager.setMainServiceActive(true);
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
    };

    /**
     * Clears the tracker's sensor data on an ExecutorTask thread; profileChangeWorker further down
     * does the same work.
     */
    private final ExecutorTask profileChangeThread = new ExecutorTask(10, "UrbanProfileChangeThread")
    {
        @Override
        public void run()
        {
            TrackingManager.clearTrackData();
        }
    };

    /**
     * Singletons fetched once when the instance is built. The SensorHub here is
     * app.device.SensorHub.
     */
    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final ProfileManager preferences = ProfileManager.getInstance();
    private final SensorHub clock = SensorHub.get();
    private final MapLayers bikeRegistry = MapLayers.getInstance();
    private final LicenseManager dataCollector = LicenseManager.getInstance();
    private final AdManager screenState = AdManager.getInstance();

    private TrackingManager()
    {
    }

    static LooperThread getLocationHandlerThread()
    {
        return locationHandlerThread;
    }

    static void applySettings()
    {
        applySettings(false, false, false);
    }

    public static void showBatteryFreezingAlert()
    {
        DialogActivityAlert.startDialog(App.getAppContext(), "com.dorvero.intent.action.dialogBatteryTemperatureFreezing");
    }

    public static long getLastFixTime()
    {
        return lastFixTime;
    }

    /**
     * Offers the resume prompt from the pool. First the ride left by the last run is taken up
     * (restoreState). The prompt's resume callback switches recording on if it is still off,
     * resumes as a call without an activity does, and starts the main service with the given
     * context.
     */
    public static void showResumeDialog(final Context context)
    {
        runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                TrackingManager.restoreState();
                // The prompt's save and resume take the fix pipeline again (an Exit's stop let it sleep).
                locationTaskRunner.reset();

                Runnable resume = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // After a Stop or an Exit restoreState takes no ride up: Resume and New record it.
                            if (!settings.recording)
                            {
                                settings.recording = true;
                                setRecording(true);
                            }
                            TrackingManager.resumeRecording(null);
                            ServiceMain.startServiceNow(context);
                        }
                        catch (Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }
                    }
                };

                DialogResumePrompt.show(context, resume);
            }
        });
    }

    /**
     * Accepts only altitudes from -5000 to 20000 that Smoothing.isValid also passes. For example
     * 8848 is kept, while 25000 or a fix without an altitude is rejected.
     */
    public static boolean hasValidAltitude(Location location)
    {
        if ((null != location) && location.hasAltitude() && isProviderSupported(location.getProvider()))
        {
            double altitude = location.getAltitude();

            if (Smoothing.isValid(altitude) && (altitude <= 20000.0) && (altitude >= -5000.0))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The path of the storage folder preference's URI, or the root of the first storage volume
     * when that path is empty. The result is null when neither exists.
     */
    public static String getStorageFolder()
    {
        final CacheDocumentFile folder = AppPrefs.getStorageFolder();
        String path = (folder != null && folder.getUri() != null) ? folder.getUri().getPath() : null;

        if (!MyUtils.isNotEmpty(path))
        {
            List<StorageVolumes.Volume> volumes = StorageVolumes.getVolumes();

            if (CollectionUtils.isNotEmpty(volumes))
            {
                path = volumes.get(0).root.getPath();
            }
        }

        return path;
    }

    private static void showText(int nResourceId, boolean dropFrames)
    {
        showText(AppUtils.getCachedString(nResourceId), dropFrames);
    }

    public static void postToTracker(Runnable runnable)
    {
        locationTaskRunner.post(runnable);
    }

    /**
     * Runs on the caller's thread. It stores the mode, then tells every open FixModeListener
     * activity. An activity that throws is skipped so the others are still told, and nothing is
     * rethrown.
     */
    public static void setFixMode(int mode, boolean animate)
    {
        try
        {
            lastFix = mode;
            Prefs.setFixMode(mode);

            for (Activity activity : getActivities())
            {
                try
                {
                    if (activity instanceof FixModeListener)
                    {
                        ((FixModeListener) activity).onFixModeChanged(mode, animate);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private void onRelease()
    {
    }

    static LocationListener getLocationListener()
    {
        return locationListener;
    }

    static LocationListener getPassiveLocationListener()
    {
        return passiveListener;
    }

    static LocationCallback getPrimaryLocator()
    {
        return fusedCallback;
    }

    static LocationCallback getSecondaryLocator()
    {
        return fusedCallbackFiltered;
    }

    static LooperThread getLocationLooper()
    {
        return locationHandlerThread;
    }

    /**
     * Creates the fused client from appContext on first use and stays null until appContext is
     * set. Its callers in FusedLocationRequester check for null or catch the exception that
     * follows.
     */
    static FusedLocationProviderClient getSensorFusion()
    {
        if (null == locationClient && null != appContext)
        {
            locationClient = LocationServices.getFusedLocationProviderClient(appContext);
        }

        return locationClient;
    }

    /**
     * Copies the preferences into the static snapshots the rest of the code reads (limits,
     * settings.units and stats, clock2, settings.window). It then pushes them to the parts that
     * keep their own copy: sensors, flashlight, announcers, sounds, boot receiver, notification,
     * storage, widgets and RideTracker. initial is passed as true only by initTrackingServices,
     * and force makes the closing updateState redo the location setup. Nothing runs until an
     * instance exists, and any exception is logged and ends the pass.
     */
    private static void applySettings(boolean initial, boolean force, boolean restoreLocation)
    {
        try
        {
            if (instance != null)
            {
                double thresholdLow = getThresholdLow();
                double thresholdHigh = getThresholdHigh();

                if ((!(thresholdLow > 0.0) || !(limits.thresholdLow <= 0.0)) && (thresholdLow <= 0.0))
                {
                    double previous = limits.thresholdLow;
                }

                // Negative thresholds from the getters are clamped to 0. With the fixed getters
                // below this gives about 0.556 m/s (2 km/h) and 1.389 m/s (5 km/h).
                limits.thresholdLow = Math.max(0.0, thresholdLow);
                limits.thresholdHigh = Math.max(0.0, thresholdHigh);
                limits.delayLow = getDelayLow();
                limits.delayHigh = getDelayHigh();
                limits.minSamples = getMinSamples();
                limits.maxSamples = getMaxSamples();
                limits.smoothingTime = Prefs.getSmoothingTime();
                limits.smoothingDistance = Prefs.getSmoothingDistance();
                limits.altitudeSmoothing = Prefs.getAltitudeSmoothing();
                limits.altitudeFilter = Prefs.getAltitudeFilter();
                limits.speedSmoothing = Prefs.getSpeedSmoothing();

                // The ambient-temperature and pressure listeners follow eco mode again before the
                // flashlight picks up its preferences.
                updateSensorSettings();
                updateSensorMode();

                if (activeSession != null)
                {
                    activeSession.applyPreferences();
                }

                // The sensitivity preference becomes a squared factor. A setting of 5 gives 5 / 10
                // + 1 = 1.5, which squares to 2.25, and a setting of 0 gives 1.
                sensorListener.sensitivityFactor = Prefs.getSensitivity() / 10.0F + 1.0F;
                sensorListener.sensitivityFactor *= sensorListener.sensitivityFactor;

                // Brightness level 0 maps to 0.65 and each step adds 0.015, so level 10 gives 0.8.
                RideTracker.setBrightnessScale(Prefs.getBrightnessLevel() / 10.0F * 0.15F + 0.65);

                // Each unit family is imperial only when its setting is 1 (isImperial).
                // settings.units.metric follows the distance setting alone, so metric distance
                // with imperial speed still counts as metric in confirmTrackSave.
                settings.units.distanceImperial = isImperial(AppPrefs.getDistanceUnits());
                settings.units.metric = !settings.units.distanceImperial;
                settings.units.speedImperial = isImperial(AppPrefs.getSpeedUnits());
                settings.units.altitudeImperial = isImperial(AppPrefs.getAltitudeUnits());
                settings.units.weightImperial = isImperial(AppPrefs.getWeightUnits());
                settings.units.otherImperial = isImperial(AppPrefs.getOtherUnits());
                settings.units.energyUnits = Prefs.getUnitsEnergy();
                settings.units.powerUnits = Prefs.getUnitsPower();
                settings.units.slopeUnits = AppPrefs.getSlopeUnits();

                // The fence guard's switch, size and fences are settings too.
                geoFences.load();

                // The meters read the same units through the stats flags.
                settings.stats.metricDistance = !settings.units.distanceImperial;
                settings.stats.metricSpeed = !settings.units.speedImperial;
                settings.stats.metricAltitude = !settings.units.altitudeImperial;
                settings.stats.metricWeight = !settings.units.weightImperial;
                settings.stats.celsius = !settings.units.otherImperial;
                settings.stats.energyUnit = settings.units.energyUnits;
                settings.stats.energyUnits = settings.units.energyUnits;
                settings.stats.powerUnit = settings.units.powerUnits;
                settings.stats.slopeUnit = settings.units.slopeUnits;

                showClock = Prefs.isShowClock();

                if (alertManager != null)
                {
                    alertManager.refreshSettings();
                }

                // The sounds, e.g. the speech engine of a voice switched on.
                if (callback != null)
                {
                    callback.reloadSettings();
                }

                // The boot receiver is enabled or disabled to match start-on-boot on every pass,
                // not only when that setting changed.
                if (Prefs.isStartOnBoot())
                {
                    Receiver.enable(appContext);
                }
                else
                {
                    Receiver.disable(appContext);
                }

                // The calibration is read on the first pass only, while sensorLock is held.
                if (initial)
                {
                    ThreadUtils.lockSafe(sensorLock);

                    try
                    {
                        settings.sensorCalibration = AppPrefs.getSensorCalibration();
                    }
                    catch (Exception e)
                    {
                        DebugLog.logThrowable(e);
                    }
                    finally
                    {
                        ThreadUtils.unlockSafe(sensorLock);
                    }
                }

                settings.autoPauseEnabled = (Prefs.getAutopauseMode() != 0);
                settings.trackRecording = Prefs.getButtonTrackingEnabled();
                settings.keepScreenOn = Prefs.getScreenKeepOn();
                // The window flag is a view's: set on the UI thread.
                postToUi(new Runnable() { @Override public void run() { applyKeepScreenOn(); } });
                settings.wheelCircumference = AppPrefs.getWheelCircumference();
                settings.bikeWeight = Prefs.getWeightVehicle();
                settings.riderWeight = Prefs.getWeightRider();
                // The power model's masses and coefficients (PowerEstimator, RideTotals.updatePowerRealAvg); the power meters' weight (MeterHelper).
                clock2.value = clock2.totalMass = clock2.weight = getTotalWeight();
                // Example with rider 75 on, vehicle 12 on, cargo 3 on and passengers off: value,
                // totalMass and weight get 90, riderMass gets 75 and bikeMass gets 15. A weight
                // whose switch is off counts as 0, and each getter clamps a negative sum to 0.
                clock2.riderMass = getRiderWeight();
                clock2.bikeMass = getVehicleWeight() + getCargoWeight();
                clock2.aeroFactor = Prefs.getPowerCoefDragArea();
                clock2.rollingCoefficient = Prefs.getPowerCoefRoll();
                clock2.efficiency = clock2.first = Prefs.getEnergyCoefEfficiency();
                clock2.second = Prefs.getEnergyCoefBmr();
                // distanceFilter.value takes the wheel weight: the per-wheel weight times the
                // wheel count when its switch is on, and 0 otherwise. getDistanceFilter returns
                // this value.
                settings.distanceFilter.value = getWheelWeight();
                // getLatestSample, getLastDistance and getRideSampleCount read from this copy in
                // window, not from clock2.
                settings.window.copyFrom(clock2);
                settings.maxHeartRate = Prefs.getMaxHeartRate();
                settings.restHeartRate = Prefs.getRestHeartRate();
                settings.age = Prefs.getAge();
                settings.ftp = Prefs.getFtp();
                settings.autoLap = Prefs.getAutoLap();
                settings.batterySaver = AppPrefs.isBatterySaver();
                settings.voiceEnabled = Prefs.getSpeechMasterSwitch();
                settings.voiceInterval = Prefs.getVoiceInterval();
                settings.vibrationEnabled = Prefs.getHapticFeedback();
                settings.lightSensorEnabled = Prefs.isLightSensorEnabled();

                applyOrientation();

                // A forced refresh that ignores both of SensorState's time gates; nanos is 0 here.
                settings.refresh(getInstanceOrNull(), 0L, true);

                updateNotification();

                if (storage != null)
                {
                    storage.refresh();
                }

                // Re-applies the stored fix mode so every listening activity gets it again,
                // without animation.
                setFixMode(Prefs.getFixMode(), false);

                final NavigationHandler navigation = getNavigation();

                if (isNavigating() && (navigation != null))
                {
                    navigation.updateSearchText();
                }

                BikerWidgetProvider.scheduleRefresh();
                RideTracker.onSettingsChanged();

                if (initial && restoreLocation)
                {
                    // Only on the first pass after a run that left its wasEndedForcefully flag
                    // set. The ride's reboot counter goes up by one, and the last saved location
                    // may be posted to the tracker with its own timestamp.
                    currentTrack.rebootsCount += 1L;

                    LocationEx last = Prefs.getLastLocation();

                    if (last != null)
                    {
                        long time = MyUtils.getTimestamp(last);

                        // A timestamp of Long.MIN_VALUE is rejected first. Otherwise a fix saved 4
                        // s ago passes the 10-second check and one saved 15 s ago does not.
                        if ((time > Long.MIN_VALUE) && MyUtils.isRecent(time, UnitConverter.secondsToMillis(10.0)))
                        {
                            locationTaskRunner.postLocation(last, time);
                        }
                    }
                }

                // The location setup is redone in full on the first pass or when forced. Otherwise
                // updateState acts only if the GPS mode, interval, provider mode, boost setting or
                // pause request changed.
                updateState(initial || force);

                // The first pass ends by starting the main service.
                if (initial)
                {
                    ServiceMain.startServiceNow(appContext);
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * With an activity, a dialog asks first. Its positive button resets, and reset runs
     * onCurrentReset itself because an activity is given; its negative button cancels and still
     * runs onDone. Without an activity the reset runs at once, then onCurrentReset follows here
     * for the current profile.
     */
    public static void confirmReset(final UUID profileId, final Activity activity, final Runnable onDone)
    {
        if (activity != null)
        {
            // The message depends on whether there is data to lose: for another profile, whether
            // isTripStored reports it; for the current one, whether the live totals hold data.
            boolean hasTrack = ((profileId != null) && !ProfileManager.isCurrent(profileId)) ? isTripStored(profileId) : hasTrackData();

            new ConfirmDialog(activity).setPositiveListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TrackingManager.reset(profileId, activity, onDone);
                }
            }).setOnNegative(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();

                    if (onDone != null)
                    {
                        onDone.run();
                    }
                }
            }).setIcon(getTintedDrawable(activity, R.drawable.ic_finish)).setTitle(R.string.dialogResetTitle)
                    .setMessage(hasTrack ? R.string.dialogResetMessage : R.string.dialogResetNoTrackMessage).build();
            return;
        }

        final boolean current = (profileId == null) || ProfileManager.isCurrent(profileId);

        reset(profileId, activity, onDone);

        if (!current)
        {
            return;
        }

        onCurrentReset();
    }

    public static RideTotals getCurrentTrack()
    {
        return currentTrack;
    }

    /**
     * Runs on the pool. A ride taken up from the last run, or one already recording and not
     * paused, resumes at once. Otherwise a paused ride with data is paused again and the rider is
     * asked. With neither, resume still runs: recording resumes if settings.recording is set, and
     * otherwise only the totals resume.
     */
    public static void resumeOrPrompt(final Context context)
    {
        runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                boolean restored = TrackingManager.restoreState();

                Runnable resume = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A ride taken up records on; otherwise only the totals resume.
                            if (settings.recording) {
                                TrackingManager.resumeRecording(null);
                            } else {
                                TrackingManager.resumeTracking();
                            }
                            ServiceMain.startServiceNow(context);
                        }
                        catch (Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }
                    }
                };

                if (!restored && TrackingManager.hasPausedTrack())
                {
                    TrackingManager.pauseTracking();
                    DialogResumePrompt.show(context, resume);
                    return;
                }

                resume.run();
            }
        });
    }

    public static boolean hasValidSpeed(Location location)
    {
        return (location != null) && location.hasSpeed() && isProviderSupported(location.getProvider());
    }

    // Cycles to the storage volume that follows the current one.
    public static String getNextStorageFolder()
    {
        String path = getStorageFolder();

        if (path != null)
        {
            List<String> paths = StorageVolumes.getVolumePaths();

            if (CollectionUtils.isNotEmpty(paths))
            {
                // Trace with the volumes [A, B, C]: the current C is at index 2, so the next one
                // is index 3 % 3 = 0, which is A. A path that is not in the list, or an empty
                // list, leaves the current path as the answer.
                int index = MyUtils.indexOf(path, paths);

                if (index >= 0)
                {
                    index++;
                    path = paths.get(index % paths.size());
                }
            }
        }

        return path;
    }

    private static void showText(CharSequence text, boolean dropFrames)
    {
        showToast(text, dropFrames, false);
    }

    public static void removeFromHandler(Runnable runnable)
    {
        ThreadUtils.removeSafe(handler, runnable);
    }

    /**
     * isGpsProviderEnabled reports true when there is no location manager or the check throws. So
     * only a missing fine-location permission or a disabled GPS provider makes this false.
     */
    public static boolean canUseLocation()
    {
        return isGpsProviderEnabled(appContext) && hasLocationPermission();
    }

    public static boolean isPartialWakeLockHeld()
    {
        return MyUtils.isHeld(partialWakeLock);
    }

    static LocationListener getFilteredLocationListener()
    {
        return locationListener2;
    }

    /**
     * Instance lock held by startServices and finishRecording.
     */
    private final ReentrantLock gpsLock = new ReentrantLock();

    private final RideTracker rideTracker = RideTracker.getInstance();

    /** Whether automatic sleep has turned the location listeners on. */
    private static volatile boolean active3 = false;

    /**
     * Written by setPaused.
     */
    private static volatile boolean stopped = false;

    private final static Object syncObject = new Object();

    /**
     * Stops the freehub sound in every branch. With auto-save on and ride data present, the totals
     * are fed to RideTracker through updateRecorderDistance between the stops.
     */
    private static void stopTrackingService() {
        try {
            if (null != callback) {
                callback.stopFreehub();

                if (AppPrefs.isAutoSaveEnabled() && hasTrackData()) {
                    updateRecorderDistance();
                    callback.stopFreehub();
                } else {
                    callback.stopFreehub();
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Without an activity, or with nothing to save for that profile, the ride is saved straight
     * away. Otherwise a dialog shows the distance, the duration and the first activity time.
     * Cancel does nothing, the neutral button saves, and the positive button keeps the totals and
     * merges them into the profile.
     */
    public static void confirmTrackSave(final UUID uuid, RideTotals trackData, final Activity a, final Runnable onDone) {
        if (null == a || !hasTrackToSave(uuid)) {
            saveRideWithDialog(uuid, a, onDone);

            if (null == uuid || ProfileManager.isCurrent(uuid)) {
                clearStartFlag();
            }

            return;
        }

        // Show dialog

        final boolean isMetric = settings.units.metric;

        double typeDistance = trackData.getDistance();
        double typeTime = trackData.getDuration();
        long typeTimeline = trackData.firstActivityDate;

        // The distance goes to display units (km when metric, miles otherwise) and is printed with
        // three decimals. A ride without a first activity date shows the placeholder text.
        typeDistance = UnitConverter.toDisplayDistance(typeDistance, isMetric);
        String typeDistanceText = isMetric
                ? AppUtils.getCachedString(R.string.unitKm)
                : AppUtils.getCachedString(R.string.unitMiles);
        String trackTimeText = MyUtils.formatDuration(typeTime);
        String timeText = typeTimeline > 0
                ? MyUtils.formatDateTime(appContext, typeTimeline)
                : AppUtils.getCachedString(R.string.value_placeholder);
        String text = String.format(
                AppUtils.getCachedString(R.string.dialog_track_save_text),
                MyUtils.formatFixed(typeDistance, 3),
                typeDistanceText,
                trackTimeText,
                timeText
        );

        {
            new ConfirmDialog(a)
                    .setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    )
                    .setNeutralListener(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveRideWithDialog(uuid, a, onDone);

                                    if (null == uuid || ProfileManager.isCurrent(uuid)) {
                                        clearStartFlag();
                                    }
                                }
                            }
                    )
                    .setOnPositive(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // For the current profile, the tracker stops recording with
                                    // its runtime cleared, and only on success is a copy of the
                                    // live totals merged into the profile. For another profile,
                                    // startRecording switches to it and starts it
                                    // (resetProfileTrack returns true in every case), then the
                                    // totals passed in are merged.
                                    if (null == uuid || ProfileManager.isCurrent(uuid)) {
                                        if (TrackingManager.stopSensors(true)) {
                                            RideTotals profileData = TrackingManager.getStats();
                                            ProfileManager.mergeSettings(uuid, profileData);
                                        }

                                        clearStartFlag();
                                    } else {
                                        if (TrackingManager.startRecording(uuid, false)) {
                                            ProfileManager.mergeSettings(uuid, trackData);
                                        }
                                    }

                                    if (null != onDone) {
                                        onDone.run();
                                    }
                                }
                            }
                    )
                    .setIcon(getTintedDrawable(a, R.drawable.ic_finish))
                    .setTitle(R.string.dialogResetTitle)
                    .setMessageText(text)
                    .build();
        }
    }

    public static boolean isRecording() {
        return settings.recording;
    }

    static public void startTracking(Context c) {
        startTrackingWithLocationCheck(c, false);
    }

    /**
     * The same test as isLogging: recording and not paused.
     */
    public static boolean canStartTracking() {
        return !isPaused() && isRecording();
    }

    public static boolean containsPoint(double[] point) {
        return altitudeFilter.getLatLng(point);
    }

    /**
     * The toast is posted to the main thread and shown only if some tracked activity is not
     * finishing. The speech copy (mode 5, the toasts switch) is requested on the calling thread.
     * showShort is what showText calls dropFrames, so the error variants give a short toast and
     * the others a long one.
     */
    private static void showToast(final CharSequence text, final boolean showShort, final boolean skipSpeech) {
        // Run in UI thread
        postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MyUtils.isNotEmpty(text)) {
                        // Check if UI will actually show anything
                        boolean hasActiveActivity = false;

                        try {
                            for (Activity a : getActivitiesReversed()) {
                                if (!a.isFinishing()) {
                                    hasActiveActivity = true;
                                    break;
                                }
                            }
                        } catch (Exception ignore) {
                        }

                        if (null != getContext() && hasActiveActivity) {
                            Toast.makeText(getContext(), text, showShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        });

        // Announce the same message
        if (false == skipSpeech) {
            announce(MyUtils.asString(text), 5);
        }
    }

    /**
     * Remove a listener for location changes
     *
     * @param listener Listener to remove
     */
    public static void removeListener(MyLocationLayer listener) {
        if (null != listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Check if GPS is turned on and show the GPS settings dialog if needed
     */
    public static void showGpsSettingsIfNeeded(Context activity) {
        // isGpsEnabled reads the last buffered GPS-enabled value. The settings dialog opens only
        // when the stored location permission state is 1.
        if (!Prefs.isGpsPromptSuppressed() && !isGpsEnabled()) {
            // GPS off

            if (1 == AppPrefs.getLocationPermissionState()) {
                // Ask user to enable it
                DialogActivityAlert.startDialog(activity, "com.dorvero.intent.action.dialogGpsSettings");
            }
        }
    }

    public static void releaseWakeLock() {
        MyUtils.releaseWakeLock(partialWakeLock);
    }

    static LocationManager getLocationManager() {
        return locationManager;
    }

    public static void suspendService() {
        try {
            if (null != callback) {
                callback.stopFreehub();
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    public static boolean startRecording(UUID uuid, boolean setupNavigation) {
        return resetProfileTrack(uuid, true, setupNavigation);
    }

    public static int getTrackingMode() {
        return settings.trackingMode;
    }

    /**
     * sensorLock is held from the checks to the hand-off. The start itself (restartSafely) is
     * posted to the pool, so it runs after this lock is released.
     */
    public static void startTrackingWithLocationCheck(Context context, final boolean autoStart) {
        ThreadUtils.lockSafe(sensorLock);
        try {
            Context targetContext = null == context ? TrackingManager.appContext : context;

            // A ride that records, or an unfinished one (paused, stopped or left from the last run), is offered to resume.
            if (isTrackingActive() || hasTrackData() && !isLogging()) {
                TrackingManager.showResumeDialog(targetContext);
            } else {

                // autoStart also serves as checkRationale, so a stored state of 2 maps to 3 when
                // background location is enabled. Any result other than 2 opens the permission
                // request screen with an ActivityRecognitionPermissionRequest for the mapped
                // state.
                int permission = mapPermissionState(AppPrefs.getLocationPermissionState(), autoStart);

                // 2 means location access is available
                if (permission != 2) {
                    ActivityPermReqLocation.request(targetContext, new ActivityRecognitionPermissionRequest(targetContext, permission));
                } else {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // As after the permission screens: GPS settings offered, then the start.
                            TrackingManager.showGpsSettingsIfNeeded(targetContext);
                            TrackingManager.restartSafely();
                        }
                    };

                    // A start from an activity with autoStart goes through promptTrackingStop on
                    // the UI thread, which runs r directly when that prompt is switched off. Every
                    // other start runs r on this thread.
                    if (autoStart && context instanceof Activity) {
                        final Activity a = (Activity)context;

                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                TrackingManager.promptTrackingStop(r, a);
                            }
                        });
                    } else {
                        ThreadUtils.runSafe(r);
                    }
                }
            }
        } catch(Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(sensorLock);
        }
    }

    /**
     * setTrackingState writes 0 on a start or resume and 1 on some pauses, so a ride that is
     * logging in state 0 counts as automatic.
     */
    public static boolean isAutoTracking() {
        return canStartTracking() && getTrackingMode() != 1;
    }

    public static double getTrackDistance() {
        return altitudeFilter.getBearing();
    }

    public static void showTrackSavedToast() {
        showActionToast(
                R.string.toastTrackSaved,
                R.string.buttonShow,
                new DialogViewAction() {
                    @Override
                    public <T extends DualViewHost> void apply(T a) {
                        if (a instanceof Activity) {
                            NavigationDrawer.openTracks(((Activity)a));
                        }
                    }
                }
        );
    }

    /**
     * Finishes every tracked activity of exactly the same class as the given one (a subclass does
     * not match) and drops it from the set. It holds the write lock while getActivities and
     * removeActivity take the read and write locks again, which ReentrantReadWriteLock allows for
     * the thread that holds the write lock.
     */
    private static void finishActivitiesOfClass(Activity a, boolean removeFromListOnly) {
        if (null != a) {
            ThreadUtils.lockSafe(stateWriteLock);

            try {
                for (Activity activity : getActivities()) {
                    try {
                        if (activity.getClass().equals(a.getClass())) {
                            removeActivity(activity);

                            if (false == removeFromListOnly) {
                                activity.finish();
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            } finally {
                ThreadUtils.unlockSafe(stateWriteLock);
            }
        }
    }

    /**
     * Plays the effect for the mode on the pool through setModeIfSupported; silent plays it even
     * when the mode is unsupported.
     */
    public static void setTrackingModeAsync(final int mode, final boolean silent) {
        postImmediate(
                new Runnable() {
                    @Override
                    public void run() {
                        setModeIfSupported(mode, silent);
                    }
                }
        );
    }

    /**
     * Asks the sleep wake lock whether it is held, unlike isWakeLockHeld, which only checks that
     * the lock object exists.
     */
    public static boolean isSleepLockHeld() {
        return MyUtils.isWakeLockHeld(alarmWakeLock);
    }

    static MediaSessionHandler getRecorder() {
        return dataRecorder;
    }

    public static boolean exportTrack(UUID uuid, MyUtils.Callback metadata) {
        return null != storage ? storage.export(uuid, metadata) : false;
    }

    public static void closeWaitDialogs() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Close all wait dialogs
                for (Activity activity : TrackingManager.getActivities()) {
                    try {
                        if (activity instanceof DialogWait) {
                            TrackingManager.removeActivity(activity);
                            activity.finish();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    /**
     * The sound manager's volume level, or 0.5 before a sound manager exists.
     */
    public static double getProgressRatio() {
        return null != callback ? callback.getVolumeLevel() : 0.5;
    }

    /**
     * A stored state of 2 asks for a permission request: 3 when checkRationale is set and
     * background location is enabled, and 1 otherwise. A stored state of 3 maps to 1. Every other
     * state maps to 2, which startTrackingWithLocationCheck takes to mean location access is
     * available.
     */
    public static int mapPermissionState(int locationState, boolean checkRationale) {
        switch (locationState) {
            case 2:
                return checkRationale && Prefs.isBackgroundLocationEnabled() ? 3 : 1;

            case 3: return 1;
        }

        return 2;
    }

    public static boolean isPaused() {
        return settings.paused;
    }

    /**
     * Both wrappers queue the request and report true at once; the start or stop happens when the
     * buffer dispatches it.
     */
    private static boolean isTimedOut(boolean coarse, long millis) {
        return sensorCollector.enqueueGps(coarse, millis);
    }

    public static boolean setMode(int mode) {
        return setModeIfSupported(mode, false);
    }

    public static void releaseSleepWakeLock() {
        MyUtils.releaseWakeLock(alarmWakeLock);
    }

    /**
     * Get the reference to the active navigation session.
     *
     * @return Session reference
     */
    static AtomicReference getActiveRecording() {
        return activeRecording;
    }

    private void initNotifier() {
        if (null == gpsMonitor) {
            Context context = appContext;

            if (null != context) {
                gpsMonitor = new DefaultGpsMonitor(context);
            }
        }
    }

    public static void closeScreensavers() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Close screensavers
                for (Activity activity : TrackingManager.getActivities()) {
                    try {
                        if (activity instanceof ActivityScreensaver) {
                            TrackingManager.removeActivity(activity);
                            activity.finish();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    public static MeterOutput getMeterOutput() {
        dataRecorder.onUpdate(System.nanoTime());
        return dataRecorder.getNowPlayingState();
    }

    /**
     * A run that left wasEndedForcefully set stops the ride instead of choosing a mode, and
     * reports false. Otherwise the stored permission state picks the GPS mode, all under
     * sensorLock.
     */
    public static boolean updateLocationMode() {
        ThreadUtils.lockSafe(sensorLock);
        try {
            boolean r = true;

            if (AppPrefs.wasEndedForcefully()) {
                stopTracking();
                r = false;
            } else {
                int locationState = AppPrefs.getLocationPermissionState();

                // A stored state of 2 gives mode 3 (passive) when background location is enabled
                // and 1 (on) otherwise. State 3 gives 1, and any other state gives 2 (off).
                switch (locationState) {
                    case 2:
                        if (Prefs.isBackgroundLocationEnabled()) {
                            setStoredMode(3);
                        } else {
                            setStoredMode(1);
                        }
                        break;

                    case 3:
                        setStoredMode(1);
                        break;

                    default:
                        setStoredMode(2);
                        break;
                }
            }

            return r;
        } catch(Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(sensorLock);
        }

        // Reached only after an exception was logged; a failure still reports true.
        return true;
    }

    /**
     * If the looper thread refuses the post, the task runs at once on the calling thread, so it is
     * not dropped; the result is then true. Only a null task gives false.
     */
    public static boolean postToUrbanHandler(Runnable task) {
        boolean r = false;

        if (null != task) {
            r = handlerThread.post(task);
        }

        if (!r) {
            // Execute immediately on the calling thread
            if (null != task) {
                task.run();
                r = true;
            }
        }

        return r;
    }

    private static boolean isPassedTimeout(boolean coarse, long timestamp) {
        return sensorCollector.enqueuePassive(coarse, timestamp);
    }

    /**
     * Modes 1 to 8 and 40, 41, 50 and 51 need sound effects plus their own effect switch. Mode 30
     * needs the GPS-pause alarm switches. Modes 10 to 18 need tally sounds and a configured
     * interval. Any other mode is unsupported.
     */
    public static boolean setModeIfSupported(int mode, boolean silent) {
        boolean isSupported = false;

        switch (mode) {
            case 1:
            case 2:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsGpsSignal();
                break;

            case 3:
            case 4:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsFenceEnterLeave();
                break;

            case 5:
            case 6:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsCountdown();
                break;

            case 7:
            case 8:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsAutopause();
                break;

            case 30:
                isSupported = Prefs.getSoundEffectsAlarm() && Prefs.getSoundEffectsAlarmGpsPause();
                break;

            case 40:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsProximity();
                break;

            case 41:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsScreenOff();
                break;

            case 50:
            case 51:
                isSupported = Prefs.getSoundEffects() && Prefs.getSoundEffectsNavigation();
                break;

            default:
                switch (mode) {
                    case 10:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyDistance() != 0;
                        break;

                    case 11:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyDuration() != 0;
                        break;

                    case 12:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyAscent() != 0;
                        break;

                    case 13:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyDescent() != 0;
                        break;

                    case 14:
                        // The altitude and clock intervals must be positive, while the other
                        // intervals only need to be non-zero (a negative one picks rounded steps).
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getTallyAltitude() > 0;
                        break;

                    case 15:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyClock() > 0;
                        break;

                    case 16:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallySteps() != 0;
                        break;

                    case 17:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyRadius() != 0;
                        break;

                    case 18:
                        isSupported = Prefs.getSoundEffectsTally() && Prefs.getSoundEffectsTallyEnergy() != 0;
                        break;

                    default:
                        break;
                }
                break;
        }

        // Mode 30 is not subject to the mode limit
        if (30 != mode && isSupported) {
            // With the mode limit on, any mode except 30 is refused while modesLimited is set.
            if (settings.limitModes.get()) {
                isSupported = !settings.modesLimited.get();
            }
        }

        // silent plays even an unsupported mode, passing false as playEffect's second argument.
        // The result is true whenever the effect is played, even if no sound manager exists yet.
        if (isSupported || silent) {
            if (null != callback) {
                callback.playEffect(mode, !silent);
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean hasTrackData() {
        return currentTrack.hasData();
    }

    static GpsThrottle getEventState() {
        return eventState;
    }

    /**
     * Copies the live totals into the current profile, then runs cacheConfig through runNow.
     */
    public static void saveAndReset() {
        ProfileManager.setCurrentSettings(currentTrack);
        cacheConfig.runNow();
    }

    /**
     * Calls the action on each open ActivityMain, newest first, on the calling thread. A failure
     * is logged and the remaining screens are still called.
     */
    public static void forEachMainActivity(ActivityAction action) {
        if (null != action) {
            for (Activity a : getActivitiesReversed()) {
                if (a instanceof ActivityMain) {
                    try {
                        action.apply((ActivityMain)a);
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        }
    }

    public static void setTrack(RideTotals trackData) {
        currentTrack.copyFrom(trackData);
    }

    public static void pauseTracking() {
        pauseTrackingAndNotify(false);
    }

    private static boolean hasUnsavedData() {
        return currentTrack.hasData();
    }

    /**
     * Unlike postToUrbanHandler there is no fallback here: a failed post is logged and the task
     * does not run.
     */
    public static boolean postDelayedUrban(Runnable task, long delayMillis) {
        boolean r = false;

        if (null != task) {
            r = handlerThread.postDelayed(task, delayMillis);
        }

        if (!r) {
            DebugLog.logMessage("FAILED: handler delayed");
        }

        return r;
    }

    public static boolean isAnyTrackSaved() {
        return isTrackSaved(null);
    }

    public static void showMessage(int messageResId, int eventResId) {
        showMessageText(AppUtils.getCachedString(messageResId), eventResId);
    }

    static SoundManager getTrackingService() {
        return callback;
    }

    public static void toggleSettingPlaceholder() {
        if (Prefs.isPlaceholderMode()) {
            Prefs.setPlaceholderMode(false);
        } else {
            Prefs.setPlaceholderMode(true);
        }
    }

    /**
     * Applies the action to each MapPanel that is not finishing, newest first, on the calling
     * thread. The result tells whether at least one call returned without an exception.
     */
    public static boolean forEachUiActivity(ItemAction action) {
        boolean isHandled = false;

        if (null != action) {
            for (Activity a : getActivitiesReversed()) {
                if ((a instanceof MapPanel) && !a.isFinishing()) {
                    try {
                        action.apply((MapPanel)a);
                        isHandled = true;
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        }

        return isHandled;
    }

    public static double getTrackAverage() {
        return currentTrack.getAverageSpeed();
    }

    /**
     * haltTracking(true) pauses in every case and returns true when the ride was already paused or
     * was not recording. So the toast and the spoken pause come only for a ride that was running.
     */
    public static void pauseTrackingAndNotify(boolean silent) {
        if (!haltTracking(true) && !silent) {
            showToastText(R.string.toastTrackingPaused);

            if (Prefs.getSpeechMasterSwitch()) {
                announce(AppUtils.getCachedString(R.string.speechTrackingPause), 4);
            }
        }

        // isTrackingIdle is false only while the counter in settings.appVersion is 1 or 3, so the
        // tracking state is set to 1 only then.
        if (!isTrackingIdle()) {
            setTrackingState(1);
        }
    }

    public static boolean isSessionActive() {
        NavigationHandler navigationHandler = activeRecording.get();
        return null != navigationHandler ? navigationHandler.isActive() : false;
    }

    public static boolean postDelayedPriority(Runnable task, long delayMillis) {
        boolean r = false;

        if (null != task) {
            r = priorityHandlerThread.postDelayed(task, delayMillis);
        }

        if (!r) {
            DebugLog.logMessage("FAILED: handler prio delayed");
        }

        return r;
    }

    public static boolean isTrackSaved(UUID uuid) {
        return locationTaskRunner.getRecordStatus(uuid);
    }

    public static void showMessageText(CharSequence event, int length) {
        if (null != callback) {
            callback.playTextEffect(event, length);
        }
    }

    static boolean isRunning() {
        return locking;
    }

    /**
     * Reads the battery level: true above 95 %, for example level 96 of scale 100. Exactly 95, a
     * missing extra (-1) or no intent gives false.
     */
    public static boolean isSpeedAboveThreshold(final Intent batteryStatus) {
        boolean r = false;

        if (null != batteryStatus) {
            try {
                double level = getBatteryLevel(batteryStatus);

                if (level > 95.0) {
                    r = true;
                }
            } catch (Exception ignore) {
            }
        }

        return r;
    }

    /**
     * Fills the list, clearing it first, with the open activities, then applies the action to its
     * MapPanels that are not finishing. A failure is logged.
     */
    public static boolean forEachUiActivityIn(ItemAction action, List<Activity> list) {
        boolean isHandled = false;

        if (null != action) {
            for (Activity a : collectActivities(list)) {
                if (a instanceof MapPanel) {
                    if (!a.isFinishing()) {
                        try {
                            action.apply((MapPanel) a);
                            isHandled = true;
                        } catch (Exception ignore) {
                            DebugLog.logThrowable(ignore);
                        }
                    }
                }
            }
        }

        return isHandled;
    }

    public static double getTrackElevation() {
        return currentTrack.altitude;
    }

    /**
     * Recorders are stopped after halting. announceStop runs only when haltTracking(false)
     * returned false, that is, when an active ride was stopped.
     */
    public static void stopTracking() {
        boolean durationStarted = haltTracking(false);

        // Storage recording is switched off whether or not a ride was running.
        stopRecorders();

        if (!durationStarted) {
            announceStop();
        }
    }

    public static boolean hasActiveSession() {
        return activeRecording.get() != null;
    }

    public static double getMaxSpeed() {
        return altitudeFilter.getAccuracy();
    }

    public static boolean postToSaveController(Runnable task,
        SensorHub.ChannelState channel) {
        return locationTaskRunner.postThrottled(task, channel);
    }

    public static interface DialogViewAction {
        public <T extends DualViewHost> void apply(T item);
    }

    public static interface ItemAction {
        public <T extends MapPanel> void apply(T item);
    }

    public static interface ActivityAction {
        public <T extends ActivityMain> void apply(T item);
    }

    private static volatile ScheduledThreadPoolExecutor scheduledExecutor = null;

    private static volatile LocationCollector locationCollector = null;

    static volatile boolean recheckSensors = false;




    /** True if there is a WAKE_LOCK to release. */
    private static volatile boolean wakeLockActive = false;


    private static volatile boolean stopping;

    private final ProfileManager currentProfile = ProfileManager.getInstance();

    private final SensorHub recorder = SensorHub.get();

    private final MapLayers mapManager = MapLayers.getInstance();

    private final AdManager adSettings = AdManager.getInstance();

    /** After a profile change: the profile's settings applied, the screens told, the wait dialog closed. */
    public static void finishProfileChange() {
        try {
            // refreshProfile forces the location setup when the stored profile was changed, that
            // is when applyProfile returned a positive code.
            refreshProfile();
            notifyActivitiesRecording();
            DialogWait.hideWait();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /** A profile switched or its ride reset: finishProfileChange runs in the background. */
    public static void onProfileChanged() {
        postSafely(new Runnable() {
            @Override
            public void run() {
                finishProfileChange();
            }
        });
    }

    /**
     * Saves and closes the current ride under applyLock. The first stopInternal clears the store,
     * flushes the sensors, saves the profile with clearing and commits storage. The rest runs only
     * if that succeeds: store and RideTracker reset, a second save without clearing, main map
     * views reset, tracker reset and the freehub sound stopped. The result is whether the first
     * save succeeded.
     */
    public static boolean finishTracking() {
        ReentrantLock lock = applyLock;
        ThreadUtils.lockSafe(lock);
        boolean saved = false;

        try {
            saved = stopInternal(true);

            if (saved) {
                locationTaskRunner.resetStore();
                RideTracker.resetAfterSave();
                stopInternal(false);

                forEachMainActivity(new ActivityAction() {
                    @Override
                    public <T extends ActivityMain> void apply(T main) {
                        if (main != null) {
                            try {
                                main.resetMapView();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                app.tracking.SensorHub registry = locationTaskRunner;
                if (registry != null) {
                    registry.reset();
                }

                if (callback != null) {
                    callback.stopFreehub();
                }
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockSafe(lock);
        }

        return saved;
    }

    public static boolean announceResource(int actionId, int clickActionId) {
        return announce(AppUtils.getCachedString(actionId), clickActionId);
    }


    /**
     * Returns true if plugged in to charger
     *
     * @see android.os.BatteryManager
     */
    public static boolean isPluggedIn(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                int plugged = intentBatteryChanged.getIntExtra("plugged", -1);

                // Any plugged value other than -1 (missing) and 0 (on battery) counts, so AC, USB
                // and wireless charging all report true.
                if (plugged != -1 && plugged != 0) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Deletes, in turn, the three chart folders, the user profiles folder, the map and route
     * folders and the primary configuration folder. initTrackingServices calls it before the
     * location services start.
     */
    private void deleteCachedFiles() {
        ArrayList<File> filesList = new ArrayList<File>();

        filesList.add(ChartStorage.getFirstDir());
        filesList.add(ChartStorage.getSecondDir());
        filesList.add(ChartStorage.getThirdDir());
        filesList.add(ProfileManager.getUserProfilesDir());
        filesList.add(MapCache.getMapDir());
        filesList.add(MapCache.getRouteDir());
        filesList.add(AppPrefs.getPrimaryConfigDir());

        for (File folder : filesList) {
            FileUtils.delete(folder);
        }
    }

    static public double getDistance() {
        return currentTrack.getDistance();
    }

    /**
     * Sets GPS mode 2 (off) through setTrackingMode, which runs updateState, then speaks the stop.
     */
    public static void resetSession() {
        setTrackingMode(2);
        announceStop();
    }

    public static boolean isRecording2() {
        final NavigationHandler navigation = activeRecording.get();

        if (null != navigation) {
            return navigation.isActive();
        }

        return false;
    }

    public static void updateLocation(final double lat, final double lng) {
        altitudeFilter.setLatLng(lat, lng);
    }

    public static boolean postDelayed(final Runnable task, final long delay) {
        return locationTaskRunner.postDelayed(task, delay);
    }

    private static void resetNotifications()
    {
        Prefs.clearAltitudeLast();
    }

    public static boolean announce(final CharSequence message, final int mode) {
        return announceIfEnabled(message, mode, false);
    }

    static SatelliteFixGuard getAudioAnnouncer() {
        return audioAnnouncer;
    }

    /**
     * Reads current battery level (%)
     */
    public static double getBatteryLevel(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                int level = intentBatteryChanged.getIntExtra("level", -1);
                int scale = intentBatteryChanged.getIntExtra("scale", -1);

                // Example: level 45 of scale 50 gives 90.0. A negative level, a scale of 0 or
                // missing extras give -1.
                if (0 <= level && 0 < scale) {
                    return level * 100.0 / scale;
                }
            } catch (Exception ex) {
            }
        }

        return -1.0;
    }

    @SuppressWarnings("rawtypes")
    public static Activity findActivityOfClass(Activity what) {
        if (null != what) {
            for (Activity a : TrackingManager.getActivitiesReversed()) {
                try {
                    // Unlike finishActivitiesOfClass, isInstance matches subclasses too; the
                    // newest match is returned.
                    if (what.getClass().isInstance(a)) {
                        return a;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * A copy, so the caller can keep it while the live ride changes.
     */
    static public RideTotals getStats() {
        return currentTrack.copy();
    }

    public static void resetSessionSafely() {
        try {
            resetSession();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    /**
     * Active unless the debug flag is set; getModeColor and colorForMode pick their colours by it.
     */
    static public boolean isActive() {
        return !settings.debug;
    }

    public static void resetLocation() {
        altitudeFilter.saveAll();
    }

    public static boolean postDefault(final Runnable task) {
        return postTask(task, false);
    }

    private static void resetNotificationsFor(final UUID uuid) {
        Prefs.clearAltitudeLast(uuid);
    }

    /**
     * Each mode has its own speech switch, most of them behind the master switch, and an unknown
     * mode is off. While navigation is enabled, the muted state silences every mode. force speaks
     * anyway. The result is true whenever the text was handed to showMessageText, even with no
     * sound manager to play it.
     */
    public static boolean announceIfEnabled(final CharSequence message, final int mode, final boolean force) {
        boolean enabled;

        switch (mode) {
            case 2:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechTallies();
                break;
            case 3:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechCountdown();
                break;
            case 4:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechTrackingStatus();
                break;
            case 5:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechToasts();
                break;
            case 6:
                // Mode 6 (the active-profile message) speaks with either the profile speech
                // setting or the toasts switch, without needing the master switch.
                enabled = AppPrefs.isSpeechProfileEnabled() || Prefs.getSpeechToasts();
                break;
            case 7:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechAutoPause();
                break;
            case 8:
                enabled = Prefs.getSpeechMasterSwitch() && Prefs.getSpeechGnssStatus();
                break;
            case 9:
                // Depends only on the navigation preference, not on the master switch.
                enabled = Prefs.getSpeechNavigation();
                break;
            default:
                enabled = false;
                break;
        }

        if (enabled) {
            final SensorState state = settings;

            if (state.navEnabled.get()) {
                enabled = !state.announcementsMuted.get();
            }
        }

        if (!enabled && !force) {
            return false;
        }

        showMessageText(message, mode);

        return true;
    }

    static com.android.volley.RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Reads current battery temperature (Celsius)
     */
    public static double getBatteryTemperature(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                int temperature = intentBatteryChanged.getIntExtra("temperature", Integer.MIN_VALUE);

                // The extra is in tenths of a degree, so 315 gives 31.5. A missing extra gives the
                // sentinel below.
                if (Integer.MIN_VALUE != temperature) {
                    return temperature / 10.0;
                }
            } catch (Exception ex) {
            }
        }

        // Sentinel for an unavailable reading
        return -8.900295434028806e-308;
    }

    public static void stopSensors() {
        sensorListener.stop();
    }

    static public double getDuration() {
        return currentTrack.getTotalDuration();
    }

    private static void announceStop() {
        announceResource(R.string.speechTrackingStop, 4);
    }

    public static boolean isCharging() {
        final Boolean charging = batteryCharging;

        // Parsed as (charging != null && charging) || the battery manager's charging state.
        return charging != null && charging || (batteryManager != null && batteryManager.isCharging());
    }

    public static void setSpeed(double speed) {
        altitudeFilter.setAccuracy(speed);
    }

    /**
     * immediate chooses the pool's submitOrRun over submit, and the result is the pool's answer.
     */
    public static boolean postTask(final Runnable task, final boolean immediate) {
        final ThreadUtils.ThreadPool pool = threadPool;

        if (pool != null) {
            if (immediate) {
                return pool.submitOrRun(task);
            }

            return pool.submit(task);
        }

        return false;
    }

    private static void resetLocationState() {
        Prefs.clearAltitudeLast();
        Prefs.setLastLocation(null);
    }

    /**
     * Under gpsLock, sets up the location and sound services, then lets the tracker accept
     * locations.
     */
    private void startServices() {
        ThreadUtils.lockSafe(gpsLock);

        try {
            initTrackingServices(appContext);
            locationTaskRunner.enableLocations();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlockSafe(gpsLock);
        }
    }

    static void setActiveSession(final FlashController session) {
        activeSession = session;
    }

    /**
     * Reads current battery voltage (in V)
     */
    public static double getBatteryVoltage(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                int voltage = intentBatteryChanged.getIntExtra("voltage", -1);

                if (0 < voltage) {
                    // Values above 1000 are millivolts, so 4150 gives 4.15 V; smaller positive
                    // values are taken as volts. 0, a negative value or a missing extra gives the
                    // sentinel.
                    if (voltage > 1000) {
                        return (voltage / 1000.0);
                    } else {
                        return voltage;
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Sentinel for an unavailable reading
        return -8.900295434028806e-308;
    }

    public static double getMaxSpeed2() {
        return currentTrack.getDistanceFromGnss();
    }

    public static void showResumePrompt(final Context ctx, final int mode) {
        postImmediate(new Runnable() {

            @Override
            public void run() {
                // Runs on the pool. The close of the wait dialogs is posted to the UI thread
                // before the prompt is asked to open.
                closeWaitDialogs();

                Runnable onComplete = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The order is set the mode, offer GPS settings, then start the ride as
                            // a granted start does. A failure in any step skips the rest and is logged.
                            setTrackingMode(mode);
                            showGpsSettingsIfNeeded(ctx);
                            restartSafely();
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                DialogResumePrompt.showIfResumable(ctx, onComplete);
            }
        });
    }

    public static boolean areSensorsRunning() {
        return sensorListener.isRunning();
    }

    public static void setAltitude(double altitude) {
        altitudeFilter.setSpeed(altitude);
    }

    public static boolean postImmediate(final Runnable task) {
        return postTask(task, true);
    }

    static void resetUuidState(final UUID uuid) {
        Prefs.clearAltitudeLast(uuid);
        Prefs.setLastLocation(uuid, null);
    }

    /** Starts the background worker loop that drives the periodic tasks. */
    private void startWorkerThread() {
        new Thread() {
            private final ThreadUtils.TimedWaiter stopWaiter = new ThreadUtils.TimedWaiter() {
                @Override
                protected boolean isDone() {
                    return TrackingManager.isStopping();
                }
            };

            private final ThreadUtils.ThrottledRunner locationTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(30.0), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(40) {
                    private volatile LocationEx lastLocation = null;

                    @Override
                    public void run() {
                        try {
                            TrackingManager.refreshLocation();
                            LocationEx location = TrackingManager.getCurrentLocation();

                            if (MyUtils.isValid(location) && location != lastLocation) {
                                Prefs.setLastLocation(location);
                                lastLocation = location;
                            }
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                @Override
                public void run() {
                    task.execute();
                }
            });

            private final ThreadUtils.ThrottledRunner refreshTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(1.0), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(10) {
                    @Override
                    public void run() {
                        try {
                            TrackingManager.this.refreshState();
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                @Override
                public void run() {
                    if (TrackingManager.hasUiVisible(TrackingManager.this)) {
                        task.execute();
                    }
                }
            });

            private final ThreadUtils.OneShotTask storeTask = new ThreadUtils.OneShotTask(10) {
                @Override
                public void run() {
                    try {
                        TrackingManager.flushStorage();
                        TrackingManager.getAudioAnnouncer().checkFix();
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }
            };

            private final ThreadUtils.ThrottledRunner pollTask = new ThreadUtils.ThrottledRunner(UnitConverter.millisecondsToNanoseconds(500L), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(10) {
                    @Override
                    public void run() {
                        try {
                            SensorHub.flushSensors();
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                @Override
                public void run() {
                    task.execute();
                }
            });

            private final ThreadUtils.OneShotTask sensorCheckTask = new ThreadUtils.OneShotTask(10) {
                @Override
                public void run() {
                    try {
                        TrackingManager.refreshSensors();

                        if (TrackingManager.currentTrack.isDirty()) {
                            TrackingManager.persistStats();
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }
            };

            private final ThreadUtils.ThrottledRunner deviceTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(1.0), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(10) {
                    @Override
                    public void run() {
                        try {
                            RideTracker.periodicUpdate();
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                @Override
                public void run() {
                    task.execute();
                }
            });

            private final ThreadUtils.ThrottledRunner periodicCheckTask = new ThreadUtils.ThrottledRunner(UnitConverter.millisecondsToNanoseconds(5000L), new Runnable() {
                @Override
                public void run() {
                    TrackingManager.refreshSensorsState(TrackingManager.this);
                }
            });

            private final ThreadUtils.ThrottledRunner ecoTimerTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(2.5), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(10) {
                    @Override
                    public void run() {
                        try {
                            TrackingManager.updateEcoTimer(MyUtils.now());
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                @Override
                public void run() {
                    if (TrackingManager.isEcoModeOff()) {
                        task.execute();
                    }
                }
            });

            final TaskScheduler taskScheduler = new TaskScheduler();

            @Override
            public void run() {
                if (ThreadUtils.tryLockNow(TrackingManager.getSensorLock(TrackingManager.this))) {
                    try {
                        Prefs.initialize(TrackingManager.getContext());

                        final SensorState state = TrackingManager.settings;
                        state.refresh(TrackingManager.getInstanceOrNull(), 0L, true);
                        state.setRateMode();

                        TrackingManager.setUiBlocked(false);

                        do {
                            if (TrackingManager.isStopping()) {
                                return;
                            }

                            final long now = MyUtils.now();

                            TrackingManager.settings.refresh(TrackingManager.getInstanceOrNull(), now, false);

                            periodicCheckTask.tryRun(now);
                            locationTask.tryRun(now);
                            refreshTask.tryRun(now);
                            taskScheduler.updateTick(now);
                            pollTask.tryRun(now);
                            storeTask.execute();
                            sensorCheckTask.execute();
                            deviceTask.tryRun(now);
                            ecoTimerTask.tryRun(now);

                            TrackingManager.gpsThrottle.update(now);
                            TrackingManager.distanceTracker.updateAt(now);
                            TrackingManager.processFix(now);
                            TrackingManager.getEventState().update(now);

                            stopWaiter.waitFor(500L);
                        } while (!TrackingManager.isStopping());
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    } finally {
                        ThreadUtils.unlockSafe(TrackingManager.getSensorLock(TrackingManager.this));
                    }
                }
            }

            /** Runs the cleanup task, at most every 30 s while not in eco mode. */
            static class TaskScheduler {

                private volatile long lastTick = 0L;

                private final ThreadUtils.OneShotTask cleanupTask = new ThreadUtils.OneShotTask(45) {
                    @Override
                    public void run() {
                        try {
                            TrackingManager.resetLocation();
                            ProfileManager.saveCurrentProfile(false);
                            Prefs.resetAll();
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                private final ThreadUtils.ThrottledRunner watchdogTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(30.0), new Runnable() {

                    @Override
                    public void run() {
                        cleanupTaskOf(TaskScheduler.this).execute();
                    }
                });

                private final ThreadUtils.ThrottledRunner gpsTask = new ThreadUtils.ThrottledRunner(UnitConverter.millisecondsToNanoseconds(1000L), new Runnable() {

                    @Override
                    public void run() {
                        if (TrackingManager.isEcoModeOff()) {
                            watchdogTaskOf(TaskScheduler.this).tryRun(lastTickOf(TaskScheduler.this));
                            return;
                        }

                        cleanupTaskOf(TaskScheduler.this).execute();
                    }
                });

                static ThreadUtils.ThrottledRunner watchdogTaskOf(TaskScheduler scheduler) {
                    return scheduler.watchdogTask;
                }

                static ThreadUtils.OneShotTask cleanupTaskOf(TaskScheduler scheduler) {
                    return scheduler.cleanupTask;
                }

                static long lastTickOf(TaskScheduler scheduler) {
                    return scheduler.lastTick;
                }

                public synchronized void updateTick(final long now) {
                    lastTick = now;

                    gpsTask.tryRun(now);
                }
            }
        }.start();
    }

    static void setInstance(final TrackingManager manager) {
        instance = manager;
    }

    public static void recordSample(long timeFromStart, double heading) {
        if (null != storage) {
            storage.recordSample(timeFromStart, heading);
        }
    }

    public static double getAverageSpeed() {
        return currentTrack.getAverageSpeed();
    }

    public static boolean isStopping() {
        return stopping;
    }

    public static boolean postToQueue(final Runnable task) {
        return locationTaskRunner.post(task);
    }

    public static boolean postSafely(final Runnable task) {
        return postDefault(ThreadUtils.wrapSafe(task));
    }

    public static void saveRideWithDialog(final UUID uuid, final Activity ctx, final Runnable callback) {
        final AtomicBoolean result = new AtomicBoolean(false);

        AsyncTasks.createRunnableTask(new Runnable() {

            @Override
            public void run() {
                DialogWait.showWait(ctx);
            }
        }, new Runnable() {

            @Override
            public void run() {
                boolean success;

                if (null != uuid && (!ProfileManager.isCurrent(uuid))) {
                    success = stopTripById(uuid);
                } else {
                    success = stopTripById(ProfileManager.getCurrentUuid());
                }

                result.set(success);
            }
        }, new Runnable() {

            @Override
            public void run() {
                ThreadUtils.runSafe(callback);

                DialogWait.hideWait();
                onProfileChanged();

                if (result.get()) {
                    AppPrefs.incrementTrackFinishCounter();

                    postToUi(new Runnable() {

                        @Override
                        public void run() {
                            LicenseManager.maybeShowRatingDialog(ctx);
                        }
                    });
                }
            }
        });
    }

    public static void clearRoutes() {
        distanceTracker.forceUpdate();
    }

    static void setRunning(final boolean mode) {
        ready = mode;
    }

    private static void notifyActivities() {
        boolean ui = isBusy();

        if (ui) {
            for (final Activity a : getActivities()) {
                try {
                    if (a instanceof ActivityMain) {
                        final Refreshable r = (Refreshable) a;

                        postToUi(ThreadUtils.wrapSafe(new Runnable() {

                            @Override
                            public void run() {
                                r.refresh();
                            }
                        }));
                    }
                } catch (Exception ex) {
                }
            }
        }

        for (final Activity a : getActivities()) {
            try {
                if (!ui || !(a instanceof ActivityMain)) {
                    if (a instanceof Refreshable) {
                        final Refreshable r = (Refreshable) a;

                        postToUi(ThreadUtils.wrapSafe(new Runnable() {

                            @Override
                            public void run() {
                                r.refresh();
                            }
                        }));
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    static public double getCurrentSpeed() {
        return currentTrack.getSpeed();
    }

    public static void showResumePromptSafely(final Context ctx, final int mode) {
        try {
            showResumePrompt(ctx, mode);
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    public static boolean isSpeedValid() {
        return MyUtils.isInRange(settings.timestamp, 0.0, 3.0);
    }

    public static void clearStartFlag() {
        gpsActive = false;
    }

    public static boolean postWithWakeLock(final Runnable task) {
        final ThreadUtils.ThreadPool pool = threadPool;

        if (null != pool) {
            return pool.submitWithWakeLock(task, screenWakeLock);
        }

        return false;
    }

    private static boolean stopInternal(boolean clear) {
        if (clear) {
            locationTaskRunner.clearStore();
        }

        SensorHub.flushSensors();

        boolean result = ProfileManager.saveCurrentProfile(clear);

        if (result && null != storage) {
            result = storage.commit();
        }

        return result;
    }

    static volatile boolean active2 = false;

    public static final UnitConverter.Snapshot clock2 = new UnitConverter.Snapshot();

    private static volatile boolean newTrack;


    public static final SensorState appSettings = settings;


    private void finishRecording() {
        ThreadUtils.lockSafe(gpsLock);

        try {
            locationTaskRunner.blockUntilReady();
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(gpsLock);
        }
    }

    static void setSoundManager(SoundManager manager) {
        callback = manager;
    }


    public static int getAccentColor() {
        if (null == accentColor) {
            accentColor = Prefs.getColor(R.color.accentColor, Color.BLUE);
        }

        return accentColor;
    }

    public static double getRideDistance() {
        return currentTrack.getDurationFromSensor();
    }

    private static void announceStart() {
        announceRecordingStart(-1);
    }

    public static boolean isSettingInRange() {
        return MyUtils.isInRange(appSettings.timestamp, 0.0, 300.0);
    }

    public static void lockRecording() {
        gpsActive = true;
    }

    public static boolean postToUi(final Runnable runnable) {
        ensureHandler();

        final boolean posted = (null != handler) && (null != runnable) && handler.post(ThreadUtils.passThrough(runnable));
        if (!posted) {
            DebugLog.logIfEnabled("FAILED: ui");
        }

        return posted;
    }

    private static void stopAllSensors() {
        clearListeners2();

        resetNotifications();

        clearTracking();
    }

    public static void refreshRideTotals() {
        currentTrack.updateFilters();
    }

    static void setUiBlocked(final boolean blocked) {
        locking = blocked;
    }

    public static void recordSample2(final long time, final double value) {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.recordSample(time, value);
        }
    }

    public static List<Activity> getActivities() {
        return collectActivities(null);
    }

    private static void announceRecordingStart(final int state) {
        if (state != 3) {
            showToastText(R.string.toastTrackingRecording);
        } else {
            showToastText(R.string.toastTrackingRecordingPassive);
        }

        announceResource(R.string.speechTrackingStart, 4);
    }

    public static boolean isRecordingActive() {
        return !gpsActive && Prefs.isAutoResetMode() && (isRideStale() || isAwayFromSavedLocation());
    }

    public static void clearRideTotals() {
        final RideTotals track = currentTrack;
        track.accelerationMin = -8.900295434028806e-308;
        track.accelerationMax = -8.900295434028806e-308;
    }

    public static boolean postDelayedToUi(final Runnable runnable, final long delayMillis) {
        ensureHandler();

        final boolean posted = (null != handler) && (null != runnable) && handler.postDelayed(runnable, delayMillis);
        if (!posted) {
            DebugLog.logIfEnabled("FAILED: ui delayed");
        }

        return posted;
    }

    private static void stopTrip(final UUID tripId) {
        resetUuidState(tripId);

        clearRideUuid(tripId);

        saveTripId(tripId);
    }

    private void awaitRecordingUnlock() {
        do {
            locking = true;
        } while (!ThreadUtils.tryLockFor(stateLock, 500L, TimeUnit.MILLISECONDS));

        locking = false;
        ThreadUtils.unlockIfHeld(stateLock);
    }

    static void relayRefresh() {
        triggerRefresh();
    }

    public static void notifyActivities2() {
        for (final Activity activity : getActivities()) {
            try {
                if (activity instanceof Refreshable) {
                    ((Refreshable) activity).refresh();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static List<Activity> collectActivities(final List<Activity> collection) {
        final List<Activity> list;
        if (null != collection) {
            list = collection;
        } else {
            list = new ArrayList<>();
        }

        ThreadUtils.lockSafe(stateReadLock);

        try {
            list.clear();
            list.addAll(activities);
        } catch (Exception ignored) {
        }

        ThreadUtils.unlockSafe(stateReadLock);

        return list;
    }

    public static double getRideTime() {
        return currentTrack.getDuration();
    }

    public static boolean isRideStale() {
        if (hasUnsavedData()) {
            // Stale after 4 hours without activity
            return (currentTrack.lastActivityDate > 0) && (currentTrack.lastActivityDate + 14400000L < MyUtils.currentTime());
        }

        return false;
    }

    public static void pauseRide() {
        currentTrack.pause();
    }

    public static void toggleUnits() {
        if (Prefs.getPowermeterDisplayMode() != 2) {
            Prefs.setPowermeterDisplayMode(2);
        } else {
            Prefs.setPowermeterDisplayMode(1);
        }

        clock2.modeK = Prefs.getPowermeterDisplayMode();
    }

    private static void clearTracking() {
        Prefs.setTrackUploadDescription(null);

        StravaAuth.cancelPendingTask();
    }

    private static double getCargoWeight() {
        double result = 0;

        if (Prefs.isWeightCargoEnabled()) {
            result += Prefs.getWeightCargo();
        }

        return Math.max(0, result);
    }

    static void relayStopTrackingService() {
        stopTrackingService();
    }

    public static void recordAltitude(final long time, final double value) {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.recordAltitude(time, value);
        }
    }

    public static List<Activity> getActivitiesReversed() {
        List<Activity> collection = new ArrayList<>();

        ThreadUtils.lockSafe(stateReadLock);

        try {
            collection.addAll(activities);
            Collections.reverse(collection);
        } catch (Exception ignored) {
        }

        ThreadUtils.unlockSafe(stateReadLock);

        return collection;
    }

    public static double getTotalDistance() {
        return currentTrack.getTotalDistance();
    }

    public static void vibrateDefault() {
        postDefault(new Runnable() {
            @Override
            public void run() {
                vibrateHaptic(TrackingManager.appSettings.hapticDuration);
            }
        });
    }

    public static boolean isUnitMetric() {
        return Prefs.getUnitSystem() == 1;
    }

    public static void resetCounters() {
        currentTrack.resetCounters();
    }

    public static void flushStorage() {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.flush();
        }
    }

    private static void saveTripId(final UUID token) {
        Prefs.setTrackUploadDescription(token, null);
    }

    private static double getPassengerWeight() {
        double result = 0;

        if (Prefs.isWeightPassengerEnabled()) {
            result += (Prefs.getWeightPassenger() * Prefs.getWeightPassengerCount());
        }

        return Math.max(0, result);
    }

    static void relayNotifyActivities() {
        notifyActivities();
    }

    public static void recordCadence(final long time, final double value) {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.recordCadence(time, value);
        }
    }

    public static String getAppPackageName() {
        final Context context = App.getAppContext();

        return MyUtils.nullToEmpty((null != context) ? context.getPackageName() : null);
    }

    public static double getMaxCadence() {
        return currentTrack.getCadenceMax();
    }

    public static void vibrateHaptic(final int durationMillis) {
        if (appSettings.hapticEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrateDevice(vibrator, MyUtils.clamp(10, durationMillis, 200));
                return;
            }

            vibrate(MyUtils.clamp(10, durationMillis, 200));
        }
    }

    public static boolean isLowDensityScreen() {
        return (getScreenDpi() < 160);
    }

    public static void resetSpeedStats() {
        currentTrack.resetSpeedStats();
    }

    public static void flushRecords2() {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.flushRecords();
        }
    }

    public static boolean isSensorEnabled() {
        return stopSensors(false);
    }

    private static double getRiderWeight() {
        double result = 0;

        if (Prefs.isWeightRiderEnabled()) {
            result += Prefs.getWeightRider();
        }

        return Math.max(0, result);
    }

    static void relaySetWakeLockHeld(final boolean held) {
        setWakeLockHeld(held);
    }

    private static void notifyActivitiesRecording() {
        final boolean hasMainActivity = isBusy();

        if (hasMainActivity) {
            for (final Activity activity : getActivities()) {
                try {
                    if (activity instanceof RefreshNowable && (activity instanceof ActivityMain)) {
                        final RefreshNowable refreshable = (RefreshNowable) activity;

                        postToUi(ThreadUtils.wrapSafe(new Runnable() {
                            @Override
                            public void run() {
                                refreshable.refreshNow();
                            }
                        }));
                    }
                } catch (Exception ignored) {
                }
            }
        }

        for (final Activity activity : getActivities()) {
            try {
                if ((hasMainActivity && activity instanceof ActivityMain) || !(activity instanceof RefreshNowable)) {
                    continue;
                }

                final RefreshNowable refreshable = (RefreshNowable) activity;

                postToUi(ThreadUtils.wrapSafe(new Runnable() {
                    @Override
                    public void run() {
                        refreshable.refreshNow();
                    }
                }));
            } catch (Exception ignored) {
            }
        }
    }

    public static double getCurrentSpeed2() {
        double result = currentTrack.getTemperatureCurrent();

        // The ride's temperature in kelvin; an unknown one is reported as 0 and never reaches the
        // unit conversion.
        if (Smoothing.isValid(result)) {
            result = UnitConverter.celsiusToKelvin(result);
        } else {
            result = 0;
        }

        return result;
    }

    public static double getMaxSpeed3() {
        return currentTrack.getSpeed();
    }

    public static void resetRideTimer() {
        currentTrack.resetRideTimer();
    }

    public static synchronized boolean isTrackingIdle() {
        int state = getCounter();
        return state != 1 && state != 3;
    }

    public static void resetAltitude() {
        currentTrack.resetAltitude();
    }

    public static void setStopDelay(final long delay) {
        locationTaskRunner.stopAfter(delay);
    }

    public static boolean stopSensors(final boolean clearRuntime) {
        return locationTaskRunner.stopRecording(clearRuntime);
    }

    private static double getTotalWeight() {
        double result = 0;

        if (Prefs.isWeightRiderEnabled()) {
            result += Prefs.getWeightRider();
        }

        if (Prefs.isWeightVehicleEnabled()) {
            result += Prefs.getWeightVehicle();
        }

        if (Prefs.isWeightCargoEnabled()) {
            result += Prefs.getWeightCargo();
        }

        if (Prefs.isWeightPassengerEnabled()) {
            result += (Prefs.getWeightPassenger() * Prefs.getWeightPassengerCount());
        }

        return Math.max(0, result);
    }

    static void relayUpdateSensorMode() {
        updateSensorMode();
    }

    public static void recordSpeed(final long time, final double value) {
        if (null != storage) {
            storage.recordSpeed(time, value);
        }
    }

    public static int getNotificationColor() {
        return getModeColor(getStoredValue());
    }

    public static double getAvgSpeed() {
        return currentTrack.getAverageSpeed();
    }

    private static void ensureHandler() {
        if (null == handler) {
            synchronized (handlerLock) {
                if (null == handler) {
                    handler = new Handler(MyUtils.mainLooper());
                }
            }
        }
    }

    public static boolean anyActivityBusy() {
        boolean result = false;

        for (final Activity activity : getActivities()) {
            if (!(activity instanceof MapPanel) || activity.isFinishing()) {
                continue;
            }

            try {
                result = ((MapPanel) activity).isExpanded();
                if (result) {
                    break;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }

    public static void resetDistance() {
        currentTrack.resetDistance();
    }

    public static void setStartDelay(final long delay) {
        locationTaskRunner.startAfter(delay);
    }

    public static boolean stopTripById(final UUID tripId) {
        return startTrip(tripId, false, false);
    }

    private static double getVehicleWeight() {
        double result = 0;

        if (Prefs.isWeightVehicleEnabled()) {
            result += Prefs.getWeightVehicle();
        }

        return Math.max(0, result);
    }

    static void relayUpdateSensorRate() {
        updateSensorRate();
    }

    public static void recordElevation(final long time, final double value) {
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.recordElevation(time, value);
        }
    }

    public static int getModeColor(final int mode) {
        int result = Color.BLACK;

        try {
            final boolean activeMode = isActive();

            // Mode 4 gets the second background colour while active and black otherwise. Other
            // modes get the first background colour or white. Any failure falls back to black,
            // and alpha is always forced to 255.
            if (mode != 4) {
                result = activeMode ? Prefs.getBgColor1() : Color.WHITE;
            } else if (activeMode) {
                result = Prefs.getBgColor2();
            }
        } catch (Exception ignored) {
        }

        return ColorInterpolator.withAlpha(result, 255);
    }

    public static Bitmap createBitmap(final Context context, final int mode, final Integer svgResId) {
        return uiHelper.loadBitmapWithTint(context, mode, 0.25F,
                false, svgResId);
    }

    public static boolean anyActivityVisible(final List<Activity> collection) {
        boolean result = false;

        for (final Activity activity : collectActivities(collection)) {
            if (!(activity instanceof MapPanel) || activity.isFinishing()) {
                continue;
            }

            try {
                result = ((MapPanel) activity).allowsDrag();
                if (result) {
                    break;
                }
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }
        }

        return result;
    }


    public static void resetCadence() {
        currentTrack.resetCadence();
    }

    public static void setWheelCircumference(double meters) {
        distanceTracker.setMultiplier(meters);
    }

    public static boolean startTrip(final UUID tripId, final boolean includeSamples, final boolean requirePersistence) {
        return locationTaskRunner.queryRecordFlag(tripId, includeSamples, requirePersistence);
    }

    private static double getWheelWeight() {
        double result = 0;

        if (Prefs.isWeightWheelEnabled()) {
            result += (Prefs.getWeightWheel() * Prefs.getWeightWheelCount());
        }

        return Math.max(0, result);
    }

    static void relayStartAllTracking() {
        startAllTracking();
    }

    public static void clearCache() {
        ProfileManager.ensureLoaded();
    }


    public static Drawable createDrawable(final Context context, final int drawableRes, final float density, final Integer overlayColor) {
        final Bitmap bitmap = uiHelper.loadBitmapWithTint(context, drawableRes, density, false, overlayColor);
        final Resources resources = BitmapCache.getResources2(context);

        return new BitmapDrawable(resources, bitmap);
    }

    public static boolean isBusy() {
        return active;
    }

    public static boolean isStorageReady() {
        return (null != storage) && storage.isReady();
    }

    public static void resetPower() {
        currentTrack.resetPowerTrack();
    }

    public static void setWheelSize() {
        distanceTracker.updateAt(MyUtils.elapsedTime());
    }

    public static boolean finishTrip(final UUID tripId, final boolean discardPending, final boolean notifyInstantly) {
        // The order is the flush, storage, trip settings, trip state, then profile. Once stopTrip
        // has run, a failure in saveProfile is logged but the method still returns true.
        ThreadUtils.lockSafe(applyLock);

        boolean stopped = false;

        try {
            // Every save of the current ride (the prompt's New, after a Stop or not, an Exit's next
            // start) ends its recording here: the estimators' flush first brings its energy and
            // power to its end.
            if (!discardPending && ProfileManager.isCurrent(tripId)) {
                RideTracker.flushLocked();
            }
            if (null != storage) {
                storage.finishTrip(tripId, discardPending, notifyInstantly);
            }

            final RideTotals track = ProfileManager.getSettings(tripId);
            if (null != track) {
                // A ride ended and kept leaves the next one fresh totals, saved or with no points on file to save (an
                // Exit's ride whose process ended before its stop wrote them); the current profile's are the live ones.
                if (!discardPending) {
                    track.resetRide();
                    if (ProfileManager.isCurrent(tripId)) {
                        currentTrack.resetRide();
                        // As finishTracking's save: the next ride starts from its own values (and start), and the
                        // main screen's map from its own line.
                        Prefs.setFirstLocation(null);
                        locationTaskRunner.resetStore();
                        RideTracker.resetAfterSave();
                        final TrackingManager manager = peekInstance();
                        if (null != manager) {
                            manager.routePoints.clear();
                            manager.trackPoints.clear();
                            manager.historyPoints.clear();
                        }
                        forEachMainActivity(new ActivityAction() {
                            @Override
                            public <T extends ActivityMain> void apply(T main) {
                                main.resetMapView();
                            }
                        });
                    }
                } else {
                    track.finish();
                }
                ProfileManager.writeSettings(tripId, track);
            }

            stopTrip(tripId);
            stopped = true;

            ProfileManager.saveProfile(tripId, !discardPending);

            return true;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(applyLock);
        }

        return stopped;
    }

    public static boolean setGeofence(final RideTracker.Metric metric, final double center, final double pixelDensity, final double timeOffsetSeconds) {
        return locationTaskRunner.addSample(metric, center, pixelDensity, timeOffsetSeconds);
    }

    static void relayRunOnServiceThread(final int what) {
        runOnServiceThread(what);
    }

    public static boolean checkForAppUpdate(final Activity activity, final Runnable onUpdateAvailable,
                                            final boolean requireDownload) {
        try {
            final Context appContext = App.getAppContext();
            if (null != appContext) {
                final AppUpdateManager manager = AppUpdateManagerFactory.create(appContext);

                final Task<AppUpdateInfo> task = manager.getAppUpdateInfo();

                final Runnable onUpdateReady = new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MapPanel) {
                            final DualViewHost viewHost = (MapPanel) activity;

                            final Snackbar snackbar = Snackbar.make(viewHost.getSecondaryView(),
                                            R.string.infoAppUpdateMessage, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.infoAppUpdateAction, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                manager.completeUpdate();
                                            } catch (Exception e) {
                                                DebugLog.logThrowable(e);
                                            }
                                        }
                                    })
                                    .setAnchorView(viewHost.getPrimaryView());

                            snackbar.show();
                        } else {
                            final ConfirmDialog dialog = new ConfirmDialog(activity);

                            dialog
                                    .setPositiveButton(R.string.infoAppUpdateAction,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        manager.completeUpdate();
                                                    } catch (Exception e) {
                                                        DebugLog.logThrowable(e);
                                                    }
                                                }
                                            })
                                    .show()
                                    .setMessageText(AppUtils.getCachedString(R.string.infoAppUpdateMessage))
                                    .build();
                        }
                    }
                };

                if (requireDownload) {
                    task.addOnSuccessListener((OnSuccessListener<AppUpdateInfo>) info -> {
                        // 11: the update has been downloaded
                        if (info.installStatus() == 11) {
                            ThreadUtils.runSafe(onUpdateReady);
                        }
                    });
                } else {
                    task.addOnSuccessListener((OnSuccessListener<AppUpdateInfo>) info -> {
                        // 2: update available, 3: update already in progress;
                        // update type 1 is immediate, 0 is flexible
                        if (info.updateAvailability() == 2) {
                            ThreadUtils.runSafe(onUpdateAvailable);

                            if ((stalenessDays(info) >= 4) && info.isUpdateTypeAllowed(1)) {
                                try {
                                    manager.startUpdateFlowForResult(info, 1, activity, 46464);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                            } else if ((stalenessDays(info) >= 0) && info.isUpdateTypeAllowed(0)) {
                                manager.registerListener(new InstallStateListener(onUpdateReady, manager));

                                try {
                                    manager.startUpdateFlowForResult(info, 0, activity, 46464);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                            }
                        } else if (info.updateAvailability() == 3) {
                            try {
                                manager.startUpdateFlowForResult(info, 1, activity, 46464);
                            } catch (IntentSender.SendIntentException ignored) {
                            }
                        }
                    });
                }

                return true;
            }

            return false;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        return false;
    }

    public static Double getBatteryCurrent(final Context context) {
        if (null != context) {
            try {
                if (null == batteryManager) {
                    batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                }

                if (null != batteryManager) {
                    final int currentMicroamps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                    if (Integer.MIN_VALUE != currentMicroamps) {
                        return ((double) currentMicroamps) / 1000000;
                    }
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    public static Drawable createIconDrawable(final Context context, final int drawableRes, final Integer overlayColor) {
        final Bitmap bitmap = uiHelper.loadBitmapWithTint(context, drawableRes, 0.25F, false,
                overlayColor);

        final Resources resources = BitmapCache.getResources2(context);

        return new BitmapDrawable(resources, bitmap);
    }

    public static boolean isTrackingAllowed() {
        return isKeyguardLocked() && Prefs.getVisualThemeAuto();
    }

    public static boolean isTripStored(final UUID tripId) {
        return ProfileManager.needsSetup(tripId);
    }

    public static void resetMaxSpeed() {
        currentTrack.speedMax = -8.900295434028806e-308;
    }

    private static boolean updateConnectivityFlag() {
        final boolean previous = appSettings.connected;

        final boolean current = MyUtils.isConnected(appContext);
        appSettings.connected = current;

        return (previous != current);
    }

    public static boolean stopRecording(final boolean savePending, final boolean notifyInstantly) {
        // The stop restarts the fix pipeline itself (resetWith below): the pause guard may not put
        // it to sleep again before the ride resumes, or the save of a Finish that follows is
        // refused.
        audioAnnouncer.holdUntilResume();

        ThreadUtils.lockSafe(applyLock);

        try {
            boolean stopped = false;

            try {
                stopped = stopInternal(!savePending);
                if (!stopped) {
                    return false;
                }

                final boolean lengthy = savePending || notifyInstantly;

                locationTaskRunner.stopCollection(lengthy);
                RideTracker.flushLocked();

                try {
                    forEachMainActivity(new ActivityAction() {
                        @Override
                        public <T extends ActivityMain> void apply(final T activity) {
                            if (null != activity) {
                                try {
                                    activity.onShown();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });

                    if (null != storage) {
                        storage.stopRecording(savePending, notifyInstantly);
                    }

                    if (null != alertManager) {
                        alertManager.pause();
                    }

                    currentTrack.finish();

                    if (null != alertManager) {
                        alertManager.resume();
                    }

                    stopAllSensors();

                    ProfileManager.saveCurrentProfile(!savePending);
                } finally {
                    RideTracker.flushLocked2();
                    locationTaskRunner.resetWith(lengthy);
                }

                return true;
            } catch (Exception e) {
                DebugLog.logThrowable(e);
            }

            return stopped;
        } finally {
            ThreadUtils.unlockIfHeld(applyLock);
        }
    }

    public static boolean setMetricBounds(final RideTracker.Metric metric, final double center, final double pixelDensity, final double timeOffsetSeconds, final double angleDegrees, final double distanceLimit) {
        return locationTaskRunner.addSampleFull(metric, center, pixelDensity, timeOffsetSeconds, angleDegrees, distanceLimit);
    }

    static void relayUpdateSensorSettings() {
        updateSensorSettings();
    }

    public static boolean shouldResumeRecording() {
        if (isEcoModeOff()) {
            final boolean ready = appSettings.wasReady;
            return !ready || Prefs.getProhibitLocation();
        }

        return false;
    }

    private static final ReadWriteLock stateRwLock = new ReentrantReadWriteLock();

    private static final ThreadUtils.LooperThread urbanThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);

    private static final ThreadUtils.LooperThread locationThread = new ThreadUtils.LooperThread("UrbanLocationHandlerThread", false);

    private static final ThreadUtils.LooperThread accelThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);

    private static volatile FusedLocationProviderClient locationClient = null;

    static final AtomicReference<Sensor> accelerometerRef = new AtomicReference<>(null);

    static volatile Sensor slowSensorA = null;

    static volatile Sensor slowSensorB = null;

    static volatile Sensor fastSensor = null;

    public static volatile int sensorStatus = -1;

    static volatile boolean hasLocation = false;

    private static final GpsThrottle gpsThrottle = new GpsThrottle();


    private static volatile int lastTrackingMode = -1;

    private static volatile int lastGpsProfile = 0;

    private static volatile boolean lastHighAccuracy = false;

    private static volatile boolean pauseRequested = false;

    private static volatile boolean lastPauseRequested = false;

    private static final ScreenStateTracker screenStateTracker = new ScreenStateTracker();


    private static final Object wakeLockSync = new Object();

    private static volatile PowerManager.WakeLock gnssWakeLock = null;

    private static volatile PowerManager.WakeLock generalWakeLock = null;

    private static volatile PowerManager.WakeLock proximityWakeLock = null;

    private static volatile boolean backgroundMode = false;


    static volatile boolean pendingRefresh;




    /** The passive provider's listener forwards fixes only in the passive GPS mode (3), like the filtered one. */
    private static final LocationListener passiveListener = locationListener2;

    private static final ReentrantLock updateLock = new ReentrantLock();




    public static double getBatteryLevel(Context context)
    {
        try
        {
            return context != null ? getBatteryLevel(context.registerReceiver(null, BatteryCallback.FILTER)) : -1.0;
        }
        catch (Exception e)
        {
            return -1.0;
        }
    }

    public static int resolveThemeColor(int serverColor)
    {
        int resolved = MeterHelper.MeterColor.colorOf(serverColor );
        return ( resolved != 0 )
            ? resolved
            : getAccentColor();
    }

    public static boolean isLocationActive()
    {
        return TrackingManager.isSpeedValid() || TrackingManager.isSettingInRange();
    }

    public static boolean needsRestart()
    {
        SensorState state = settings;
        return !state.trackingActive.get() || !state.canUseGps.get();
    }

    public static void clearGpsData()
    {
        TrackingManager.currentTrack.clearGps();
    }

    private static boolean registerAccelerometer(long intervalMs)
    {
        if (sensorManager != null)
        {
            try
            {
                AtomicReference<Sensor> reference = accelerometerRef;
                if (reference.get() == null)
                {
                    reference.set(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                }
                if (reference.get() != null)
                {
                    return sensorManager.registerListener(sensorListener, reference.get(), (int) UnitConverter.millisToMicros(intervalMs), accelThread.getHandler());
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return false;
    }

    public static void flushRecorder()
    {
        if (TrackingManager.callback != null)
        {
            TrackingManager.callback.playBell(Prefs.getBellType());
        }
    }

    public static void addListener(RideTracker.Metric metric)
    {
        locationTaskRunner.addSampleAsync(metric);
    }

    static void relayRecordingStart(int mode)
    {
        announceRecordingStart(mode);
    }

    public static boolean canStart()
    {
        return !settings.suspended && TrackingManager.shouldResumeRecording();
    }

    public static boolean readBatteryState(Context context, BatteryCallback batteryCallback)
    {
        try
        {
            if (MyUtils.canReadBattery(context, batteryCallback))
            {
                Intent intent = context.registerReceiver(null, BatteryCallback.FILTER);
                if (intent != null)
                {
                    double temperature = getBatteryTemperature(intent);
                    double voltage = getBatteryVoltage(intent);
                    Double current = getBatteryCurrent(context);
                    double currentValue = current != null && current.doubleValue() != 0.0 ? current.doubleValue() : -8.900295434028806e-308;
                    boolean plugged = isPluggedIn(intent);
                    boolean aboveThreshold = isSpeedAboveThreshold(intent);
                    if (Smoothing.isValid(temperature) && Smoothing.isValid(voltage))
                    {
                        batteryCallback.update(temperature, voltage, currentValue, plugged, aboveThreshold);
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    public static int getTripCount()
    {
        return settings.cadence;
    }

    public static boolean hasActivityPermission()
    {
        return RideTracker.isAutoPaused();
    }

    public static boolean isMotionActive()
    {
        return TrackingManager.distanceTracker.isSessionActive();
    }

    public static void pauseTracking2()
    {
        TrackingManager.currentTrack.pause();
    }

    private static void registerSlowSensorB()
    {
        if (sensorManager != null)
        {
            try
            {
                if (gyroSensor != null)
                {
                    sensorManager.registerListener(sensorListener, gyroSensor, UnitConverter.millisToSensorDelay(1000), sensorsHandlerThread.getHandler());
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    static void pushTotalsValue()
    {
        try
        {
            double value = currentTrack.getSpeed();
            if (callback != null)
            {
                callback.setSpeedFactor(value);
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void flushSession()
    {
        if (TrackingManager.alertManager != null)
        {
            TrackingManager.alertManager.resume();
        }
    }

    public static void clearListeners2()
    {
        synchronized (listeners)
        {
            listeners.clear();
        }
    }

    public static File getDataDir(Context context)
    {
        try
        {
            return FileUtils.getAppDataDir( context );
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
            return null;
        }
    }

    public static NavigationHandler getStatsInstance()
    {
        if (activeRecording.get() == null)
        {
            synchronized (activeRecording)
            {
                if (activeRecording.get() == null)
                {
                    activeRecording.set(new NavigationHandler());
                }
            }
        }

        return activeRecording.get();
    }

    static boolean startAccelSampling(long intervalMs)
    {
        return registerAccelerometer( intervalMs );
    }

    public static boolean hasAllPermissions()
    {
        return hasActivityPermission() && hasBackgroundPermission();
    }

    public static boolean isCalibrated()
    {
        return distanceTracker.isActivated();
    }

    public static void resumeTracking()
    {
        currentTrack.resumeTotals();
    }

    private static void registerNmeaListenerLogged()
    {
        registerNmeaListener(true);
    }

    public static void stopStorageRecording()
    {
        if (storage != null)
        {
            storage.setRecordingEnabled(false);
        }
    }

    static void startNmeaListener()
    {
        registerNmeaListenerLogged();
    }

    public static boolean isStateReady()
    {
        return dataRecorder.skipNext();
    }

    public static Drawable getTintedDrawable(Context context, int resId)
    {
        return createIconDrawable2(context, resId, getAccentColor());
    }

    public static String getPlaceholderText()
    {
        if (label == null)
        {
            label = AppUtils.getCachedString( R.string.value_placeholder );
        }
        return label != null
            ? label
            : "";
    }

    public static boolean hasBackgroundPermission()
    {
        return RideTracker.isAutoPauseActive();
    }

    public static boolean isUnitModeSet()
    {
        return settings.locationMode == 1;
    }

    public static void clearAltitude()
    {
        TrackingManager.currentTrack.speedMax = -8.900295434028806e-308;
    }

    private static void registerNmeaListener(boolean logErrors)
    {
        try
        {
            removeNmeaListener();
            locationManager.addNmeaListener(locationTaskRunner.getNmeaListener(), locationThread.getHandler());
        }
        catch (Exception e)
        {
            if (logErrors)
            {
                DebugLog.logThrowable(e);
            }
        }
    }

    public static void startStorageRecording()
    {
        if (storage != null)
        {
            storage.setRecordingEnabled(true);
        }
    }

    static ReentrantLock getSensorLock(TrackingManager manager)
    {
        return manager.stateLock;
    }

    static void refreshSensors()
    {
        stopReceiver();
    }

    public static boolean isStateActive()
    {
        return dataRecorder.togglePlayPause();
    }

    public static Drawable createIconDrawable2(Context context, int resId, Integer color)
    {
        Bitmap bitmap = uiHelper.loadBitmapWithTint(context, resId, 0.5f, false, color);
        Resources resources = BitmapCache.getResources2(context );
        return new BitmapDrawable(resources, bitmap);
    }

    public static String getAppName()
    {
        return "UrbanBiker";
    }

    public static boolean hasFastSensor()
    {
        return fastSensor != null;
    }

    public static boolean isMotionReady()
    {
        return TrackingManager.distanceTracker.isOn();
    }

    public static void endTracking()
    {
        TrackingManager.currentTrack.finish();
    }

    private static void registerSlowSensorA()
    {
        if (sensorManager != null)
        {
            try
            {
                if (slowSensorA != null)
                {
                    sensorManager.registerListener(sensorListener, slowSensorA, UnitConverter.millisToSensorDelay(1000), sensorsHandlerThread.getHandler());
                }
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    }

    public static void toggleMode2()
    {
        if (Prefs.getRoaringState() != 1)
        {
            Prefs.setRoaringState(1);
        }
        else
        {
            Prefs.setRoaringState(0);
        }
    }

    public static void addCallback(AltitudeState.Snapshot listener, boolean notify)
    {
        TrackingManager.locationTaskRunner.addListener(listener, notify);
    }

    static boolean checkRecording(TrackingManager manager)
    {
        return manager.stopIfIdle();
    }

    static boolean updateAccelSensor(boolean enabled, long intervalMs)
    {
        return isTimedOut(enabled, intervalMs);
    }

    public static boolean isStateFinished()
    {
        return dataRecorder.skipPrevious();
    }

    public static File getCacheFile()
    {
        if (cacheDir == null)
        {
            synchronized (fileLock)
            {
                if (cacheDir == null)
                {
                    cacheDir = FileUtils.getCacheDir( App.getAppContext() );
                }
            }
        }

        return cacheDir;
    }

    public static UnitConverter.Snapshot getLatestSample()
    {
        return settings.window;
    }

    public static boolean isWarmedUp()
    {
        return settings.fixLost;
    }

    public static boolean isMotionUnitsReady()
    {
        return TrackingManager.distanceTracker.isSessionActive() && TrackingManager.isUnitModeSet();
    }

    public static void resetTimer()
    {
        currentTrack.resetRideTimer();
    }

    public static boolean registerProximityListener(SensorEventListener listener)
    {
        if (sensorManager != null)
        {
            try
            {
                return pressureSensor2 != null
                    ? sensorManager.registerListener(listener, pressureSensor2, SensorManager.SENSOR_DELAY_FASTEST, proxThread.getHandler())
                    : false;
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }

        return false;
    }

    public static boolean runOnHandler(Runnable task)
    {
        if (ThreadUtils.isMainThread())
        {
            ThreadUtils.runSafe( ThreadUtils.passThrough(task ) );
            return true;
        }
        else
        {
            return postToUi(task);
        }
    }

    public static void startService()
    {
        locationTaskRunner.startAll();
    }

    static boolean hasUiVisible(TrackingManager manager)
    {
        return manager.shouldSkipTracking();
    }

    static boolean updateGpsRate(boolean enabled, long intervalMs)
    {
        return isPassedTimeout(enabled, intervalMs);
    }

    private void createWakeLocks(Context context)
    {
        synchronized (wakeLockSync)
        {
            try
            {
                PowerManager powerManager;
                if (gnssWakeLock == null)
                {
                    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null)
                    {
                        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UrbanBiker:GnssWakeTag");
                        if (lock != null)
                        {
                            lock.setReferenceCounted(false);
                            if (gnssWakeLock == null)
                            {
                                gnssWakeLock = lock;
                            }
                        }
                    }
                }
                else
                {
                    powerManager = null;
                }
                if (generalWakeLock == null)
                {
                    if (powerManager == null)
                    {
                        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    }
                    if (powerManager != null)
                    {
                        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UrbanBiker:GeneralWakeLockTag");
                        if (lock != null)
                        {
                            lock.setReferenceCounted(true);
                            if (generalWakeLock == null)
                            {
                                generalWakeLock = lock;
                            }
                        }
                    }
                }
                if (proximityWakeLock == null)
                {
                    if (powerManager == null)
                    {
                        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    }
                    if (powerManager != null)
                    {
                        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "UrbanBiker:ProximityWakeLockTag");
                        if (lock != null)
                        {
                            lock.setReferenceCounted(false);
                            if (proximityWakeLock == null)
                            {
                                proximityWakeLock = lock;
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

    public static ArrayList<ChartStorage.Entry> getTripList()
    {
        return storage != null
            ? storage.getTrips()
            : null;
    }

    public static int getRideSampleCount()
    {
        return settings.window.modeK;
    }

    public static boolean isScreenOn() {
        try {
            if (appContext != null) {
                PowerManager pm = (PowerManager) appContext.getSystemService( Context.POWER_SERVICE );
                if (pm != null) {
                    return pm.isInteractive();
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable( e );
        }

        return false;
    }

    public static boolean isGpsOnOrForced() {
        final Boolean signal = booleanSignal.peekValue();
        return (signal != null ? signal.booleanValue() : false) || gpsOn;
    }

    public static void resetAltitudeValues()
    {
        currentTrack.altitudeMin = currentTrack.altitudeMax = -8.900295434028806e-308;
    }

    private static void registerFastSensor()
    {
        try
        {
            if (fastSensor != null)
            {
                registerSensorListener(sensorManager, fastSensor, sensorListener, UnitConverter.millisToSensorDelay(200));
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, int delayMs)
    {
        try
        {
            if (scheduler != null)
            {
                return scheduler.scheduleWithFixedDelay(runnable, 0L, delayMs, TimeUnit.MILLISECONDS);
            }
            return null;
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
            return null;
        }
    }

    public static void finishService()
    {
        locationTaskRunner.stopCollectionDefault();
    }

    static void releaseWakeLocksOf(TrackingManager manager)
    {
        releaseWakeLock();
    }

    static void stopPendingSensor()
    {
        unregisterPendingSensor();
    }

    private static void setGpsThrottle(boolean enabled)
    {
        gpsThrottle.setActive(enabled);
    }

    public static int getStorageSize()
    {
        return storage != null
            ? storage.getSize()
            : 0;
    }

    public static int getSampleRate()
    {
        return settings.count;
    }

    public static boolean hasStoredTrips()
    {
        return storage != null
            ? storage.hasTrips()
            : false;
    }

    public static boolean isGpsEnabled() {
        final Boolean signal = booleanSignal.peekValue();
        final boolean isOn = signal != null ? signal.booleanValue() : false;
        return isGpsOnOrForced() && isOn;
    }

    public static void startTrackingForUser(UUID userId, Activity activity, Runnable onNewTrip )
    {
        ProfileManager.switchTo( userId );

        RideTotals dominantTracks = userId == null || ProfileManager.isCurrent( userId )
            ? currentTrack
            : ProfileManager.getSettings( userId );

        final boolean noData = dominantTracks != null &&
            dominantTracks.getDistance() < 500 &&
            dominantTracks.getDuration() < 90;

        if (noData) {
            confirmTrackSave( userId, dominantTracks, activity, onNewTrip );
        } else {
            confirmReset(userId, activity, onNewTrip );
        }
    }

    public static boolean registerSensorListener(SensorManager sensorManager, Sensor sensor, SensorEventListener listener, int sensorDelay)
    {
        if (sensorManager != null)
        {
            try
            {
                return sensorManager.registerListener(listener, sensor, sensorDelay, sensorsHandlerThread.getHandler());
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return false;
    }

    public static void startMainService()
    {
        synchronized (lockObject)
        {
            ServiceMain.startServiceNow( App.getAppContext() );
        }
    }

    public static void scheduleStateUpdate(boolean force)
    {
        TrackingManager.postImmediate(
            new Runnable()
            {
                @Override
                public void run()
                {
                    TrackingManager.updateState(force);
                }
            }
        );
    }

    static void refreshSensorsState(TrackingManager manager)
    {
        manager.checkAndPause();
    }

    static void restartSensors()
    {
        unregisterLightSensor();
    }

    public static void maybeShowPrompt(final Activity activity)
    {
        if (!Constants.isTestMode() && AppSettings.getAppLaunchCount() % 5 == 0)
        {
            if (!gpsReady)
            {
                gpsReady = true;
                checkForAppUpdate(activity, null, false);
            }
        }
        else
        {
            gpsReady = false;
        }
    }

    public static boolean isRecordingActive2()
    {
        return activeSession != null && activeSession.isReady();
    }

    public static double getScreenBrightness()
    {
        double brt = -1;

        try {
            int b = Settings.System.getInt(appContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) brt );
            if (b >= 0)
            {
                brt = MyUtils.clamp( 0, b / 255.0, 1 );
            }
        }
        catch (Exception e)
        {
        }

        return brt;
    }

    public static boolean isPaused2()
    {
        return activeSession != null && activeSession.isActive();
    }

    public static boolean isSensorListenerActive() {
        return TrackingManager.sensorListener.isEventReady();
    }

    public static void resetAll() {
        TrackingManager.currentTrack.resetRide();
        clearStartFlag();

        SensorHub.resetAll(false);
        if (alertManager != null) {
            alertManager.pause();
        }

        if (alertHelper != null) {
            alertHelper.reset();
        }

        flushStorage();
        if (alertManager != null) {
            alertManager.resume();
        }

        if (hasActiveSession()) {
            getStatsInstance().reset();
        }

        forEachMainActivity(
            new ActivityAction() {
                @Override
                public <T extends ActivityMain> void apply(T activity) {
                    if (activity != null) {
                        try {
                            activity.refreshOnResume();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        );

        TrackingManager.onIdle();

        if (TrackingManager.isLocationAllowed()) {
            pauseTrackingAndNotify( true );
        }
        RideTracker.flushLocked2();
        locationTaskRunner.reset();
        setTrack(ProfileManager.getCurrentSettings());
        RideTracker.resetAfterSave();

        if (TrackingManager.isLocationAllowed()) {
            final Runnable reset = new Runnable() {
                @Override
                public void run() {
                    resetSession();
                }
            };

            ActivityPermReqLocation.requestWithCallbacks(
                appContext,
                new Runnable() {
                    @Override
                    public void run() {
                        ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks(
                            getContext(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    resumeOrPrompt( getContext() );
                                }
                            },
                            reset
                        );
                    }
                },
                reset
            );
        }
        clearStartFlag();
        // lastBackgroundTheme is loaded from the setting only while it holds -1. After that the
        // stored value is written back whenever tracking is allowed.
        if (lastBackgroundTheme == -1) {
            lastBackgroundTheme = Prefs.getBackgroundTheme();
        }
        if (isTrackingAllowed()) {
            Prefs.setBackgroundTheme( lastBackgroundTheme );
        }
    }

    private static void postSensorsStopped()
    {
        postToUi(
            new Runnable()
            {
                @Override
                public void run()
                {
                    TrackingManager.onSensorsStopped();
                }
            }
        );
    }

    /** After a tracking-mode change: the paired sensors connect while location is on, else they shut down. */
    static void onSensorsStopped()
    {
        runOnServiceThread(AppPrefs.getGpsMode());
    }

    public static void stopMainService(boolean flag)
    {
        synchronized (lockObject)
        {
            ServiceMain.stopServiceAll( App.getAppContext(), flag );
        }
    }

    public static void updateState(boolean force)
    {
        ReentrantLock lock = updateLock;
        ThreadUtils.lockSafe(lock);
        try
        {
            long currentInterval = getUpdateInterval();
            long interval = Math.round(UnitConverter.toMillis(screenStateTracker.getFactor()));
            int mode = AppPrefs.getGpsMode();
            int gpsProfile = AppPrefs.getLocationProviderMode();
            boolean highAccuracy = Prefs.getGpsBoostMode() != 0;
            boolean pauseCleared = !pauseRequested && lastPauseRequested;
            boolean intervalChanged = interval != currentInterval;
            boolean modeChanged = mode != lastTrackingMode;
            boolean profileChanged = gpsProfile != lastGpsProfile;
            boolean accuracyChanged = highAccuracy != lastHighAccuracy;
            if (force || modeChanged || intervalChanged || profileChanged || accuracyChanged || pauseCleared)
            {
                setUpdateInterval(interval);
                updateTrackDisplay(mode, lastTrackingMode, pauseCleared);
                // Mode 2 stops location updates, mode 3 uses the second update path, any other mode the first one
                if (mode != 2)
                {
                    if (mode != 3)
                    {
                        isPassedTimeout(false, 0L);
                        isTimedOut(true, interval);
                        refreshWakeState(force, interval);
                        pauseRequested = false;
                    }
                    else
                    {
                        isTimedOut(false, 0L);
                        isPassedTimeout(true, interval);
                        stopReceiver();
                        Prefs.setPassiveGpsButton(true);
                    }
                }
                else
                {
                    isTimedOut(false, 0L);
                    isPassedTimeout(false, 0L);
                    stopReceiver();
                    setAutoStart(false);
                    cancelScheduledTask();
                }
                postToUrbanHandler(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mode != 2)
                            {
                                TrackingManager.startMainService();
                            }
                            else
                            {
                                TrackingManager.stopMainService(false);
                            }
                            if (!force && !modeChanged)
                            {
                                return;
                            }
                            TrackingManager.flushSession();
                            TrackingManager.applyDelay(mode);
                            TrackingManager.clearRoutes();
                            TrackingManager.notifyUiTrackingChanged();
                            TrackingManager.postSensorsStopped();
                        }
                    }
                );
            }
            lastTrackingMode = mode;
            lastGpsProfile = gpsProfile;
            lastHighAccuracy = highAccuracy;
            lastPauseRequested = pauseRequested;
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockSafe(lock);
        }
    }

    private volatile static boolean active4 = false;

    public static void refreshOnResume(Activity activity)
	{
		if (!Constants.isTestMode())
		{
			boolean refreshed = (activeCount.incrementAndGet() % 5 == 0);

			if (refreshed)
			{
				TrackingManager.checkForAppUpdate(activity, null, true);
			} // if
		} // if (!isTestMode())
	}

 // refreshOnResume

    public static int currentColor()
    {
        int state = getStoredValue();
        return colorForMode(state);
    }

    public static int getScreenDpi()
    {
        try
        {
            return MyUtils.getDensityDpi(appContext);
        }
        catch (Exception x) {}

        return 160;
    }

 // getScreenDpi

    public static boolean isMotionActive2()
    {
        return ((activeSession != null)? activeSession.isActive(): false);
    }

 // isMotionActive2

    public static boolean hasTripData()
    {
        return RideTracker.isRecordingStarted();
    }

 // hasTripData

    public static boolean stopTracking3()
    {
        TrackingManager.forEachMainActivity(new ActivityAction()
        {
            @Override
            public <T extends ActivityMain> void apply(T state)
            {
                try
                {
                    if (state != null)
                    {
                        state.refreshMap();
                    }
                }
                catch (Exception x)
                {
                    DebugLog.logThrowable(x);
                }

                try
                {
                    if (state != null)
                    {
                        state.restartMapFollow();
                        state.resumeMapFollow();
                        state.pauseMapFollow();
                    }
                }
                catch (Exception x)
                {
                    DebugLog.logThrowable(x);
                }
            } // apply
        });

        boolean stopped = TrackingManager.stopTracking2();
        if (stopped)
        {
            TrackingManager.flushRecords2();
        }

        return stopped;
    }

 // stopTracking3

    private void initSensors(Context context)
    {
        try
        {
            booleanSignal.offer(Boolean.FALSE);
            chargingState.offer(Boolean.FALSE);

            batteryCharging = false;
            lightAvailable = false;
            bluetoothOn = false;

            sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
            {
                lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                pressureSensor2 = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                if (pressureSensor != null)
                {
                    // All Ok.
                }
                else
                {
                    pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                    if (pressureSensor != null)
                    {
                        DebugLog.logIfEnabled("Info: Using Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR");
                    }
                    else
                    {
                        DebugLog.logIfEnabled("Info: No rotation vector sensor present");
                    }
                }

                if (lightSensor != null)
                {
                    lightAvailable = true;
                }

                if (pressureSensor2 != null)
                {
                    bluetoothOn = true;
                }
            } // if
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // initSensors

    public static void registerActivity(Activity activity)
    {
        addActivityTracked(activity, true);
    }

 // registerActivity

    private static void unregisterPendingSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                Sensor sensor = accelerometerRef.get();
                if (sensor != null)
                {
                    sensorManager.unregisterListener(sensorListener, sensor);
                }
            }
            catch (Exception x) {}
        }
    }

 // unregisterPendingSensor

    // Turns location updates off once the start time lies beyond the idle limit.
    private boolean stopIfIdle()
    {
        boolean idle = false;

        try
        {
            if (getStartTime() > 0L)
            {
                double limitSeconds = getUpdateInterval() * 5.0 / 1000.0;

                if ((MyUtils.getNanoTime() - getStartTime() > Math.max(limitSeconds, 450.0) * 1E09) && Prefs.getGnssAutomaticSleep())
                {
                    locationActive = false;
                    idle = true;
                }
            }
        }
        catch (Exception x) {}

        return idle;
    }

 // stopIfIdle

    public static int colorForMode(int mode)
    {
        try
        {
            boolean active = TrackingManager.isActive();

            if (mode != 4)
            {
                return (active? Prefs.getFgColor1Effective(): Color.BLACK);
            }

            if (active)
            {
                return Prefs.getFgColor2Effective();
            }
        }
        catch (Exception x) {}

        return Color.WHITE;
    }

 // colorForMode

    public static synchronized double getRotationDegrees()
    {
        int counter = getCounter();

        switch (counter)
        {
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return 270;
            case 0:
            default:
                return 0;
        } // switch
    }

 // getRotationDegrees

    public static boolean hasLastLocation()
    {
        return (getCurrentLocation() != null);
    }

 // hasLastLocation

    public static boolean isGpsAllowed()
    {
        long threshold = UnitConverter.secondsToNanos(120.0);

        return (isLocationAllowed() && MyUtils.isWithinDuration(getStartTime(), threshold));
    }

 // isGpsAllowed

    public static void onConfigChanged(Configuration newConfig)
    {
        uiHelper.clearCaches();
    }

 // onConfigChanged

    public static void addActivityTracked(Activity activity, boolean actFirst)
    {
        if (activity != null)
        {
			ThreadUtils.lockSafe(stateWriteLock);

			try
            {
                // With actFirst false, other open screens of the same class are finished before
                // the add, so a screen that opens again replaces its older copy.
                if (!actFirst)
                {
                    TrackingManager.finishActivitiesOfClass(activity, false);
                }

                activities.add(activity);
            }
            catch (Exception x) {}
            finally
            {
				ThreadUtils.unlockSafe(stateWriteLock);
			} // finally
        } // if
    }

 // addActivityTracked

    private static void unregisterLightSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                if (lightSensor != null)
                {
                    sensorManager.unregisterListener(sensorListener, lightSensor);
                }
            }
            catch (Exception x) {}
        }

        sensorListener.reset();
    }

 // unregisterLightSensor

    public static void notifyUiTrackingChanged()
    {
        final boolean enabled = TrackingManager.isInitialized();

        TrackingManager.forEachUiActivity(new ItemAction()
        {
            @Override
            public <T extends MapPanel> void apply(T state)
            {
                if (state != null)
                {
                    state.setDragEnabled(enabled);
                }
            }
        });
    }

 // notifyUiTrackingChanged

    /**
     * Stores the background theme mode, then hands it to every open activity that fades between
     * themes.
     */
    public static void notifyActivitiesMode(int mode, boolean immediate)
    {
        Prefs.setBackgroundTheme(mode);
        applyThemeMode(mode, immediate);
    }

    /** Re-applies the stored background theme mode to every open activity. */
    public static void refreshActivities()
    {
        applyThemeMode(Prefs.getBackgroundTheme(), false);
    }

    private static void applyThemeMode(int mode, boolean immediate)
    {
        for (Activity activity : getActivities())
        {
            // One failing activity does not stop the others from being notified.
            try
            {
                if (activity instanceof app.ui.FadeListener)
                {
                    ((app.ui.FadeListener) activity).onStateChanged(mode, immediate);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /** The map bearing kept in the camera store (see setAltitude). */
    public static double getAltitude()
    {
        return altitudeFilter.getSpeed();
    }

    public static long getMinInterval()
    {
        long v = getUpdateInterval();
        long minInterval = (long)(v * 8.25);

        return Math.max(minInterval, 30000);
    }

 // getMinInterval

    public static int getCounter()
    {
        return settings.appVersion.get();
    }

 // getCounter

    public static boolean isNavigating()
    {
        return ((fixState == 1) && isSpeechActive());
    }

 // isNavigating

    public static boolean isTaskRunning()
    {
        boolean playing = false;

        try
        {
            synchronized (CountdownTask.LOCK)
            {
                playing = ((locationWatcher != null) && !locationWatcher.isCancelled());
            } // synchronized
        }
        catch (Exception x) {}

        return playing;
    }

 // isTaskRunning

    private void initTrackingServices(Context context)
	{
        try
        {
            boolean forceShutdownEnded = AppPrefs.wasEndedForcefully();

            if (alertManager != null)
            {
                alertManager.reset();
            } // if

            if (alertHelper != null)
            {
                alertHelper.reset();
            } // if

			deleteCachedFiles();
			MapCache.copyWorldMap(App.getAppContext());

            try
            {
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				settings.stable = true;
            }
            catch (Exception x)
            {
                DebugLog.logThrowable(x);
            }

            {
                try
                {
                    gpsHelper = GpsHelper.create(context);
                    settings.stable = true;
                }
                catch (Exception x)
                {
                    DebugLog.logThrowable(x);
                }
            }

            startNmeaListener();

            altitudeTime = MyUtils.getNanoTime();
            setStartTime(MyUtils.getNanoTime());

            RideTracker.flushAll();
            locationTaskRunner.resetStore();
			StravaAuth.resetState();

            settings.moving = isBatteryUsable();

            applySettings(true, false, forceShutdownEnded);

            alarmState.register();

			try
            {
                registerShutdownReceiver();

                StravaAuth.initialize(context);

                callback = SoundManager.getInstance(context);
                stopTrackingService();

                if (callback != null)
                {
                    callback.reloadSettings();
                }

                activeSession = FlashController.getInstance();
                if (activeSession != null)
                {
                    activeSession.applyPreferences();

					if (TrackingManager.pressureSensor2 != null)
					{
						activeSession.setSensitivity(TrackingManager.pressureSensor2.getMaximumRange());
					}
                }

                try
                {
                    vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                }
                catch (Exception x)
                {
                    DebugLog.logThrowable(x);
                }

                if (vibrator != null) {
                vibrator.cancel();
            }

                startWorkerThread();
                AppSettings.initialize(appContext);

                AdManager.scheduleInterstitialLoad(context);
                DebugLog.init();
            }
            catch (Exception x)
            {
                DebugLog.logThrowable(x);
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // initTrackingServices

    private static void registerMotionSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                if (accSensor != null)
                {
                    sensorManager.registerListener(sensorListener, accSensor,
                            (int) UnitConverter.millisecondsToMicroseconds(1500),
                            sensorsHandlerThread.getHandler());
                }
            }
            catch (Exception x) {}
        }
    }

 // registerMotionSensor

    public static void setRecording(boolean record)
    {
        active = record;
        // Once this run records, the last run's ride is taken up or replaced.
        lastRunEndedForcefully &= !record;
    }

 // setRecording

    private static void removeNmeaListener()
    {
        try
        {
            locationManager.removeNmeaListener(locationTaskRunner.getNmeaListener());
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // removeNmeaListener

    public static void processFix(long now)
    {
        ThreadUtils.lockSafe(sensorLock);

        try
        {
            int newState = 0;

            if (isBatteryUsable())
            {
                if (Prefs.getGnssAutomaticSleep())
                {
                    boolean trackingStarted = RideTracker.isTrackingRecent(now);

                    newState = 1;

                    if (trackingStarted)
                    {
                        // Only turn GPS on if it is not already on.
                        if (!active3)
                        {
                            active3 = true;
                            active4 = true;

                            updateGpsRate(false, 0L);
                            sensorCollector.enqueueGps(true, getUpdateInterval());
                        }
                    }
                    else
                    {
                        active3 = false;

                        stopInternal(false);
                    }
                }
                else
                {
                    // No GPS Sleep option.
                    if (isRunningFlag())
                    {
                        stopInternal(false);
                    }
                }
            }

            if (newState == 0)
            {
                active3 = false;

                if (active4)
                {
                    stopInternal(false);
                }
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
        finally
        {
			ThreadUtils.unlockIfHeld(sensorLock);
		} // finally
    }

 // processFix

    public static int getFixQuality()
    {
        if ((currentMode != -1) && (currentMode != 2))
        {
            long timeFromLastFix = getSampleTime();
            boolean fixFound = MyUtils.isWithinDuration(timeFromLastFix, UnitConverter.millisecondsToNanoseconds(TrackingManager.getMinInterval()));

            return (fixFound? 1: 2);
        } // if

        return 0;
    }

 // getFixQuality

    public static boolean isNightMode(Context context)
    {
        if (context != null)
        {
            int mode = 0;

            try
            {
                mode = context.getResources().getConfiguration().uiMode;
            }
            catch (Exception x)
            {
                DebugLog.logThrowable(x);

                return false;
            }

            return ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        } // if

        return false;
    }

 // isNightMode

    public static boolean isProviderSupported(String provider)
    {
		return true;
    }

 // isProviderSupported
    
    public static boolean isLocationAllowed()
    {
        return (AppPrefs.getGpsMode() != 2);
    }

 // isLocationAllowed

    private void initAfterStart(Context context)
    {
        try
        {
			Prefs.initialize(context);
			lastRunEndedForcefully = AppPrefs.wasEndedForcefully();
			lastRunPaused = AppPrefs.isTrackingPaused();

			if (requestQueue == null)
			{
				requestQueue = Volley.newRequestQueue(context);
			}

            scheduler = new ScheduledThreadPoolExecutor(2);
            createWakeLocks(context);

			initSensors(context);
			AdManager.setAdShown(false);
			clock.loadSensors();

            lastCharging = AppSettings.getAppVersionCode() != 484;

            // Restore map layers status.
            JSONArray layersUsage = JsonHelper.parseJsonArray(AppPrefs.getStringPref(R.string.prefMapOnlineProvidersOrderKey, null));
            MapLayers.restoreUsage(layersUsage);

            storage = ChartStorage.getInstance();
			LicenseManager.init(context, true);
			runUpdateLocked();
			applyProfile(true);
            runPreferenceCleanup();

			settings.refresh(this, 0L, true);
            settings.setRateMode();
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // initAfterStart

    public static void setPaused(boolean paused)
    {
        stopped = paused;
    }

    private static void unregisterPressureSensor() {
        if (sensorManager != null) {
            try {
                if (gyroSensor != null) {
                    sensorManager.unregisterListener(sensorController, gyroSensor);
                }
            } catch (Exception ex) {
            }
        }
    }

 // unregisterPressureSensor

    private static boolean isStateValid(int state)
    {
        if (state != 1)
        {
            return (state != 2);
        }

        return true;
    }

 // isStateValid

    public static int getProgress()
    {
        if ((currentMode != -1) && (currentMode != 2) && !Prefs.getProhibitLocation())
        {
            if (active3)
            {
                return 100;
            }
            else
            {
                return locationTaskRunner.getCount();
            }
        }

        return 0;
    }

 // getProgress

    public static int getStoredValue()
    {
        int v = storedValue;
        // When tracking is not allowed, the colour-mode pref replaces the stored value.
        if (!isTrackingAllowed())
        {
            v = Prefs.getColorMode();
        }

        return v;
    }

 // getStoredValue

    public static boolean isGpsEnabled2()
    {
        return isGpsProviderEnabled(null);
    }

 // isGpsEnabled2

    public static boolean isBatteryUsable()
    {
        int mode = AppPrefs.getGpsMode();
        return !((mode == 2) || (mode == 3));
    }

 // isBatteryUsable

    public static void openBatterySettings(Activity activity)
    {
        Context context = activity;
        try
        {
            if (context == null)
            {
                context = appContext;
            }

            if (context != null)
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                context.startActivity(intent);

                showToastText(R.string.batteryOptimizationToast);
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // openBatterySettings

    public static void closeAllActivities(final boolean utmost)
    {
        final ThreadUtils.WaitLock waitLock = new ThreadUtils.WaitLock();
        final AtomicBoolean completed = new AtomicBoolean(false);

        postToUi(new Runnable()
        {
            @Override
            public void run()
            {
				ThreadUtils.lockSafe(TrackingManager.stateWriteLock);

                try
                {
                    for (Activity activity: TrackingManager.activities)
                    {
                        try
                        {
                            activity.finish();
                        }
                        catch (Exception x2) {}
                    }
                    TrackingManager.activities.clear();
                }
                catch (Exception x) {}
                finally
                {
					ThreadUtils.unlockSafe(TrackingManager.stateWriteLock);
					completed.set(true);
                    waitLock.wakeUp();
                } // finally
            } // run
        });

        final long start = MyUtils.getNanoTime();

        waitLock.waitUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return (completed.get() || (utmost && MyUtils.hasElapsed(start, UnitConverter.secondsToNanos(1.5))));
            } // call
        });
    }

    public static void removeActivity(Activity activity) {
        ThreadUtils.lockSafe(stateWriteLock);
        try {
            activities.remove(activity);
        } catch (Exception ex) {
        } finally {
            ThreadUtils.unlockSafe(stateWriteLock);
        }
    }

 // removeActivity

    public static void unregisterWithListener(SensorEventListener listener)
    {
		if (sensorManager != null)
		{
			try
			{
				if (pressureSensor2 != null)
				{
					sensorManager.unregisterListener(listener, pressureSensor2);
				}
			}
			catch (Exception x)
			{
				DebugLog.logThrowable(x);
			}
		} // if
    }

 // unregisterWithListener

    private static void onIdle()
    {
    }

 // onIdle

    public static void restartSensors2()
	{
		if (Prefs.getVisualThemeAuto())
		{
			registerFastSensor();
		}
		else
		{
			unregisterLightSensor();
		}
	}

 // restartSensors2

    public static long getUpdateInterval()
    {
        return updateIntervalMs;
    }

 // getUpdateInterval

    public static RequestQueue getRequestQueue2()
    {
        return requestQueue;
    }

 // getRequestQueue2

    public static boolean isGpsProviderEnabled(Context context)
    {
        try
        {
            if ((locationManager == null) && (context != null))
            {
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null)
            {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        }
        catch (Exception x) {}

        return true;
    }

 // isGpsProviderEnabled

    public static boolean isEcoModeOff()
    {
        return (settings.unitsMode != 2);
    }

 // isEcoModeOff

    public static void openAppSettings(Activity activity)
    {
        Context context = activity;
        try
        {
            if (context == null)
            {
                context = appContext;
            }

            if (context != null)
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                context.startActivity(intent);
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    }

 // openAppSettings

    private static void stopReceiver()
    {
        finishTrip();

        Context context = appContext;
        ReceiverAlarm.cancelAlarm(context);
    }

 // stopReceiver

    public static void setStoredMode(int mode)
    {
        ThreadUtils.lockSafe(sensorLock);

        try
        {
            AppPrefs.setGpsMode(mode);
            settings.unitsMode = mode;
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
        finally
        {
			ThreadUtils.unlockIfHeld(sensorLock);
		} // finally
    }

 // setStoredMode

    private static void unregisterRotationSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                if (pressureSensor != null)
                {
                    sensorManager.unregisterListener(sensorListener, pressureSensor);
                }
            }
            catch (Exception x) {}
        }
    }

 // unregisterRotationSensor

    private void runPreferenceCleanup()
    {
        if (!AppPrefs.isInitializationDone())
        {
            // Set the initialization done flag.
            AppPrefs.markInitializationDone();
        }

        if (AppSettings.getAppVersionCode() < 473)
        {
            AppPrefs.removePref(R.string.pref_maps_disable_key);
        }

        if (AppSettings.getAppVersionCode() != 484)
        {
            postSafely(new Runnable()
            {
                @Override
                public void run()
                {
                    AppSettings.keepOnlyKnownSettings();
                    AppPrefs.cleanupPrefKeys();

                    ProfileManager.saveAll();

                    DebugLog.logToFileIfDebug("PrefKeysCleanup: Completed.");
                } // run
            });
        } // if

        AppSettings.setAppVersionCode(484);
    }

 // runPreferenceCleanup

    public static boolean isValidLocation(Location location)
    {
        boolean valid = true;

        return valid;
    }

 // isValidLocation

    public static Handler getUiHandler()
    {
        return handlerThread.getHandler();
    }

 // getUiHandler

    public static double getLastDistance()
	{
		return settings.window.value;
	}

 // getLastDistance

    public static boolean isRunningFlag()
    {
        return settings.sensorOk;
    }

 // canUseLocation

	public static void stopAll()
	{
        showActiveProfile(true);
    }

 // stopAll

    private static void finishTrip()
    {
        releaseWakeLock();
    }

 // finishTrip

    public static boolean setAutoStart(boolean b)
	{
        ThreadUtils.lockSafe(sensorLock);
        boolean oldValue = false;

		try
		{
            oldValue = AppPrefs.isTrackingPaused();
            AppPrefs.setTrackingPaused(b);

            settings.autoStart = b;
            settings.paused = b;

			if (b)
			{
                RideTracker.feedAcceptNext(MyUtils.getNanoTime());
			}
			else
			{
				RideTracker.feedAcceptTime(MyUtils.getNanoTime());
			}
		} // try
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        } // catch
        finally
        {
			ThreadUtils.unlockIfHeld(sensorLock);
		} // finally

        return oldValue;
	}


    static volatile Sensor accelSensor = null;

    static volatile Sensor magneticSensor = null;

    static volatile Sensor proximitySensor = null;

    private static volatile Sensor rotationSensor = null;

    static volatile boolean trackingActive = false;

    private static volatile boolean accuracyFlag = false;

    private static final NumberOps speedFilter = new NumberOps();

    private static volatile long lastSpeedMillis = Long.MIN_VALUE;

    private static volatile boolean enableLocks;

    public static final SensorController sensorController = sensorListener;


    private static void stopAll2() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                DisplayController.unregisterAll();
                sensorsRunning = false;
                stopSensors();
                unregisterPressureSensor();
                restartSensors();
                unregisterRotationSensor();
                SensorHub.shutdownSensors();
            }
        });
    }

    public static Context getContext() {
        return appContext;
    }

    private static void triggerRefresh() {
        refreshState();
    }

    public static boolean isLocationInvalid(Location l) {
        return !isValidLocation(l);
    }

    public static Bitmap getBitmap(Context context, int resId, Integer tint) {
        return uiHelper.loadBitmapWithTint(context, resId, 1.0F, false, tint);
    }

    public static double getDistanceFilter() {
        return settings.distanceFilter.value;
    }

    public static boolean isPaused3() {
        return batteryCharging;
    }

    public static void showActiveProfile(final boolean showToast) {
        final String msg = String.format(AppUtils.getCachedString(R.string.toastActiveProfile), ProfileManager.getCurrentName());

        if (showToast) {
            showToast(msg, false, true);
        }

        announce(MyUtils.toPlainText(msg), 6);
    }

    private void stopHandlerThread() {
        handlerThread.cancelAll();
    }

    public static void setLastTime(long value) {
        lastTimestamp = value;
    }

    static app.tracking.SensorHub getTrackStats() {
        return locationTaskRunner;
    }

    // Always get the profile first!
    private static boolean refreshProfile() {
        final boolean retVal = applyProfile(false) > 0;

        applySettings(false, retVal, false);

        return retVal;
    }

    private static void updateSensorSettings() {
        if (isEcoModeOff()) {
            registerMotionSensor();
            return;
        }
        unregisterSensors();
    }

    private static void unregisterSensors() {
        if (sensorManager != null) {
            try {
                if (accSensor != null) {
                    sensorManager.unregisterListener(sensorListener, accSensor);
                }
            } catch (Exception x) {}
        }
    }

    public static Bitmap getBitmap(Context context, int resId, float scale, Integer tint) {
        return uiHelper.loadBitmapWithTint(context, resId, scale, false, tint);
    }

    public static void startGpsDialog(final Context context) {
        postImmediate(new Runnable() {
            @Override
            public void run() {
                updateState(false);

                Runnable jobToRun = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!runPendingJob()) {
                                vibrateDefault();

                                CountdownTask task = getPendingJob();

                                if (task != null && task.isDefaultStart()) {
                                    showGpsSettingsIfNeeded(context);
                                }
                            }
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }
                };

                DialogResumePrompt.showIfResumable(context, jobToRun);
            }
        });
    }

    public static boolean isProfileReady() {
        return sensorController.isPressReady();
    }

    public static void showMessage(int resId) {
        showToastText(resId);
    }

    /**
     * Called when a recording process is stopped.
     */
    private void shutdownAll() {
        stopHandlerThread();
        stopSensorThreads();
        stopPriorityThread();

        CurbedBuffer.shutdown();
    }

    public static void setUpdateInterval(long intervalMs) {
        updateIntervalMs = Math.max(0L, intervalMs);
    }

    static BitmapCache getBitmapCache() {
        return uiHelper;
    }

    private static void updateSensorRate() {
        if (isEcoModeOff()) {
            registerSlowSensorA();
            return;
        }
        unregisterRotationSensor();
    }

    public static GeoFenceManager.GeoFence getCurrentPlace() {
        return getPlace(getCurrentLocation());
    }

    /** Removes the fence around the current location; returns it, or null when there was none. */
    public static GeoFenceManager.GeoFence getCurrentRideRecord() {
        return geoFences.removeFence(getCurrentLocation());
    }

    public static ArrayList<GeoFenceManager.GeoFence> getFences() {
        return geoFences.getFences();
    }

    public static void setButtonBarProgress(final int progress) {
        try {
            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    ButtonBarLayout buttonBar = item.getButtonBar();

                    if (buttonBar != null) {
                        buttonBar.setGpsLevel(progress);
                    }
                }
            });

            final LayoutManager.ViewVisitor visitor = new LayoutManager.ViewVisitor() {
                @Override
                public boolean visit(Identifiable view) {
                    if (view instanceof GpsButtonLayout) {
                        ((GpsButtonLayout) view).setCountdownText(progress);
                    }

                    return false;
                }
            };

            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    if (item != null) {
                        item.setRouteListener(visitor);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    public static GeoFenceManager.GeoFence getPlace(Location location) {
        return geoFences.findFence(location);
    }

    /**
     * @return true unless the default locale's country is the USA.
     */
    public static boolean isMetricCountry() {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            boolean isUsa;
            try {
                isUsa = MyUtils.isEqual("USA", locale.getISO3Country());
            } catch (Exception ex) {
                return true;
            }
            return !isUsa;
        }
        return true;
    }

    public static void showMessage(CharSequence info) {
        showToastText(info);
    }

    /**
     * Cancels messages and callbacks for all internal threads.
     */
    private void stopHandlers() {
        // The queued messages and callbacks of the main handler and of every looper thread are
        // removed.
        ThreadUtils.removeAllSafe(handler);
        ThreadUtils.removeAllSafe(locationHandlerThread.getHandler());
        ThreadUtils.removeAllSafe(handlerThread.getHandler());
        ThreadUtils.removeAllSafe(sensorsHandlerThread.getHandler());
        ThreadUtils.removeAllSafe(accelerometerThread.getHandler());
        ThreadUtils.removeAllSafe(proxThread.getHandler());
        ThreadUtils.removeAllSafe(priorityHandlerThread.getHandler());
    }

    public static void setSampleTime(long clock) {
        if (altitudeFilter2.accept(clock)) {
            altitudeTime = clock;
        }
    }

    public static void notifyTrackListener(final RideTotals listener, boolean isOven, long elapsedTime) {
        if (listener != null) {
            // The fix's time advances the elapsed time when valid. When isOven is false, the totals
            // date is stamped with the current time and the start flag is cleared.
            if (Smoothing.isValidTime(elapsedTime)) {
                listener.addElapsedTime(elapsedTime);
            }

            if (!isOven) {
                listener.totalsDate = MyUtils.getNow();
                clearStartFlag();
            }
        }
    }

    static FlashController getActiveSession() {
        return activeSession;
    }

    public static void clearTrackData() {
        locationTaskRunner.clearSensorData();
    }

    private static void startAllTracking() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                sensorsRunning = true;
                resumeTracking();
                notifyActivitiesRecording();
                restartSensors2();
                restartSensors();
            }
        });
    }

    public static TrackingManager peekInstance() {
        return instance;
    }

    public static boolean cancelScheduledTask() {
        return cancelScheduledTask(true);
    }

    public static boolean hasActiveRecord() {
        if (storage != null) {
            return geoFences.isInside();
        }
        return false;
    }

    public static boolean isWakeLockHeld() {
        return alarmWakeLock != null;
    }

    public static void showToastText(int resId) {
        showText(resId, false);
    }

    private void stopLocationThread() {
        locationHandlerThread.cancelAll();
    }

    public static void setLastLocation(Location value) {
        lastLocation = value;
    }

    public static void setCoordinates(double lat, double lon) {
        locationTaskRunner.setLocation(lat, lon);
    }


    private static void runOnServiceThread(final int state) {
        SensorHub.isOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (state != 2) {
                    SensorHub.stopAll();
                    return;
                }
                SensorHub.shutdownSensors();
            }
        });
    }

    public static TrackingManager getOrCreate(Context context) {
        return createInstance(context, true);
    }

    public static boolean cancelScheduledTask(boolean resetButtons) {
        boolean retVal = false;
        try {
            if (resetButtons) {
                disableGpsButton();
            }

            synchronized (CountdownTask.LOCK) {
                if (locationWatcher != null) {
                    retVal = locationWatcher.cancel(false);
                }
                locationWatcher = null;
            }

            return retVal;
        } catch (Exception ex) {
            return retVal;
        }
    }

    public static boolean isInitialized() {
        ThreadUtils.lockSafe(readLock);

        try {
            return instance != null && ready;
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
            return false;
        } finally {
            ThreadUtils.unlockSafe(readLock);
        }
    }

    private void checkAndPause() {
        if (updateConnectivityFlag()) {
            runIdleTasks();
        }
    }

    public static void showToastText(CharSequence text) {
        showText(text, false);
    }

    private void stopPriorityThread() {
        priorityHandlerThread.cancelAll();
    }

    public static void setStartTime(long clock) {
        if (sessionQueue.accept(clock)) {
            startTime = clock;
        }
    }

    public static void notifyTick(final long clock) {
        final MyLocationLayer[] localListeners;
        synchronized (listeners) {
            localListeners = listeners.toArray(new MyLocationLayer[0]);
        }

        if (localListeners != null) {
            for (final MyLocationLayer listener : localListeners) {
                listener.updateFixTime(clock);
            }
        }
    }

    static CountdownTask getPendingJob() {
        return locationWatcher;
    }

    private static int applyProfile(final boolean silent) {
        int retCode = ProfileManager.selectProfile(AppPrefs.getActiveProfileId());

        if (retCode != -2) {
            if (retCode == -1) {
                if (ProfileManager.ensureCurrentProfile()) {
                    AppPrefs.setActiveProfileId(ProfileManager.getCurrentUuid());
                    retCode = 1;
                }

                if (!silent) {
                    stopAll();
                }

                return retCode;
            }

            if (retCode == 1 && !silent) {
                stopAll();
                return retCode;
            }
        } else if (!silent) {
            showMessage(R.string.toastProfileChangeError);
        }

        return retCode;
    }

    public static void initializeAlerts() {
        try {
            GpsStatusAnnouncer helper = alertHelper;
            if (helper != null) {
                helper.update();
            }
        } catch (Exception ex) {
        }
    }

    public static TrackingManager createInstance(Context context, boolean performFullInit) {
        try {
            if (appContext == null) {
                appContext = App.getAppContext();

                if (appContext == null && context != null) {
                    appContext = context.getApplicationContext();
                }
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }

        if (appContext == null && context != null) {
            appContext = context;
        }

        if (instance == null || !ready && performFullInit) {
            ThreadUtils.lockSafe(writeLock);

            try {
                if (instance == null) {
                    instance = new TrackingManager();
                    App.setHelper(instance);
                    instance.initAfterStart(appContext);
                }

                if (!ready && performFullInit) {
                    instance.initTrackingServices(appContext);
                    ready = true;
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            } finally {
                ThreadUtils.unlockSafe(writeLock);
            }
        }

        return instance;
    }

    /**
     * Replaces the pending job with a new one and updates the GPS buttons.
     */
    public static boolean runPendingJob() {
        boolean retVal = false;
        try {
            int status;
            synchronized (CountdownTask.LOCK) {
                CountdownTask task;
                if (locationWatcher != null) {
                    task = new CountdownTask(locationWatcher.getStartSeconds());
                } else {
                    task = new CountdownTask();
                }

                cancelScheduledTask(false);

                status = task.getRemaining();
                locationWatcher = task;
                task.execute();
                retVal = !task.isSkipCountdown();
            }

            setButtonBarStatus(status);

            return retVal;
        } catch (Exception ex) {
            return retVal;
        }
    }

    public static boolean isKeyguardLocked() {
        try {
            if (appContext != null) {
                // Returns false when there is no context or the lookup fails.
                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    return keyguardManager.inKeyguardRestrictedInputMode();
                }
            }
            return false;
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
            return false;
        }
    }

    private static void refreshOnStateChange(int newState, int oldState, boolean force) {
        if (newState != 1 && newState != 3 || newState == oldState && !force) {
            return;
        }
        locationTaskRunner.reset();
    }

    public static void scheduleRestartToast() {
        restartToast.setPending(true);
    }

    private void shutdownScheduler() {
        ExecutorService oldScheduler = scheduler;
        scheduler = null;
        if (oldScheduler != null) {
            oldScheduler.shutdown();
        }
    }

    public static void setLastSpeedTime(long clock) {
        if (speedFilter.accept(clock)) {
            lastSpeedMillis = clock;
        }
    }

    public static void notifyLocation(final Location location, final long clock) {
        setLastLocation(location);

        final MyLocationLayer[] localListeners;
        synchronized (listeners) {
            localListeners = listeners.isEmpty() ? null : listeners.toArray(new MyLocationLayer[0]);
        }

        if (localListeners != null) {
            for (final MyLocationLayer listener : localListeners) {
                listener.updateLocation(location, clock);
            }
        }
    }

    static ScreenStateTracker getSensorData() {
        return alarmState;
    }

    /** Adds a fence with this name around the location, or redefines the fence already there. */
    public static GeoFenceManager.GeoFence findPlace(String name, Location location) {
        return geoFences.addFence(location, 300.0, 300.0, name);
    }

    static void notifyDataChanged() {
        TallyAnnouncer announcer = alertManager;
        if (announcer != null) {
            announcer.tally(isLogging());
        }
    }

    public static long getSampleTime() {
        return altitudeTime;
    }

    public static void disableGpsButton() {
        try {
            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    ButtonBarLayout buttonBar = item.getButtonBar();

                    if (buttonBar != null) {
                        buttonBar.pauseGps();
                    }
                }
            });

            final LayoutManager.ViewVisitor pauseVisitor = new LayoutManager.ViewVisitor() {
                @Override
                public boolean visit(Identifiable view) {
                    if (view instanceof GpsButtonLayout) {
                        ((GpsButtonLayout) view).clearCountdown();
                    }

                    return false;
                }
            };

            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    if (item != null) {
                        item.setRouteListener(pauseVisitor);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * @return true if the saved location is more than 1000 m away from the best known location.
     */
    public static boolean isAwayFromSavedLocation() {
        LocationEx saved = Prefs.getLastLocation();
        if (saved != null) {
            Location location = getCurrentLocation();
            if (location != null && saved.distanceTo(location) > 1000.0) {
                return true;
            }
        }
        return false;
    }

    public static void promptTrackingStart(Activity activity, final Runnable onConfirm, Runnable otherwise) {
        if (!isRecording() && Prefs.getButtonTrackingStartPrompt()) {
            int titleId = !hasTrackData() ? R.string.dialogTrackingStartPromptTitle : R.string.dialogTrackingResumePromptTitle;
            AlertDialog dialog = new ConfirmDialog(activity)
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ThreadUtils.runSafe(onConfirm);
                }
            }).setTitle(titleId).setIcon(getTintedDrawable(activity, R.drawable.nav_start)).build();
            AutoDismisser dismisser = new AutoDismisser(getUiHandler());
            dismisser.setDelay(5000L);
            dismisser.setDialog(dialog);
            dismisser.start();
            return;
        }
        ThreadUtils.runSafe(otherwise);
    }

    public static void showErrorText(int resId) {
        showText(resId, true);
    }

    private void stopSensorThreads() {
        sensorsHandlerThread.cancelAll();
        accelerometerThread.cancelAll();
        proxThread.cancelAll();
    }

    public static void vibrate(long duration) {
        vibrateDevice(vibrator, duration);
    }

    static TrackingManager getInstanceOrNull() {
        return instance;
    }

    public static void addListener(MyLocationLayer listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    private static void updateSensorMode() {
        if (isEcoModeOff()) {
            registerSlowSensorB();
            return;
        }
        unregisterPressureSensor();
    }

    public static LocationEx getCurrentLocation() {
        return locationTaskRunner.getLastLocation();
    }

    public static void setButtonBarStatus(final int status) {
        try {
            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    ButtonBarLayout buttonBar = item.getButtonBar();

                    if (buttonBar != null) {
                        buttonBar.setGpsColor(status);
                    }
                }
            });

            final LayoutManager.ViewVisitor visitor = new LayoutManager.ViewVisitor() {
                @Override
                public boolean visit(Identifiable view) {
                    if (view instanceof GpsButtonLayout) {
                        ((GpsButtonLayout) view).showCountdown(status);
                    }

                    return false;
                }
            };

            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    if (item != null) {
                        item.setRouteListener(visitor);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    public static boolean isLocksEnabled() {
        return enableLocks;
    }

    public static void promptTrackingStop(final Runnable onConfirm, Activity activity) {
        if (Prefs.getButtonTrackingStopPrompt()) {
            AlertDialog dialog = new ConfirmDialog(activity)
                    .setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    TrackingManager.postImmediate(ThreadUtils.wrapSafe(onConfirm));
                }
            }).setTitleText(AppUtils.getCachedString(R.string.dialogTrackingStopPromptTitle)).setIcon(getTintedDrawable(activity, R.drawable.nav_stop)).build();
            AutoDismisser dismisser = new AutoDismisser(getUiHandler());
            dismisser.setDelay(5000L);
            dismisser.setDialog(dialog);
            dismisser.start();
            return;
        }
        ThreadUtils.runSafe(onConfirm);
    }

    public static void showErrorText(CharSequence text) {
        showText(text, true);
    }

    public static void setMode2(int mode) {
        settings.bufferLength = mode;
    }

    private static void vibrateDevice(Vibrator device, long duration) {
        if (device != null) {
            try {
                device.vibrate(duration);
            } catch (Exception ex) {
            }
        }
    }

    static FusedLocationRequester getSensorCollector() {
        return sensorCollector;
    }

    public static void ignoreSpeed(double speedMs) {
    }

    private boolean shouldSkipTracking() {
        if (isEcoModeOff() && !gpsActive) {
            if (AppPrefs.isTemperatureSensorDerived()) {
                return true;
            }
            lightAvailable = false;
            trackingActive = false;
        }
        return false;
    }

    public static final class DisplayState {
        public volatile boolean statusInitialized = false;
        /** The ride screen shows the map and follows the rider (navigation view). */
        public volatile boolean mirroring = false;
    }

    public static boolean isMirroring() {
        return state.mirroring;
    }

    public static void setMirroring(boolean mirroring) {
        state.mirroring = mirroring;
    }

    public static void setUpdatePending(boolean pending) {
        pendingRefresh = pending;
    }

    public static class SensorState {

        // Settings copied from the preferences by applySettings.
        public volatile boolean keepScreenOn = true;
        public volatile boolean autoPauseEnabled = true;
        public volatile boolean trackRecording = true;
        public volatile boolean batterySaver = false;
        public volatile boolean voiceEnabled = true;
        public volatile boolean vibrationEnabled = true;
        public volatile boolean lightSensorEnabled = false;
        public volatile boolean hapticEnabled = false;
        public volatile int hapticDuration = 0;
        public volatile int voiceInterval = 0;
        public volatile int age = 0;
        public volatile int maxHeartRate = 0;
        public volatile int restHeartRate = 0;
        public volatile double ftp = 0;
        public volatile double autoLap = 0;
        public volatile double wheelCircumference = 0;
        public volatile double bikeWeight = 0;
        public volatile double riderWeight = 0;
        public volatile double sensorCalibration = 1.0;
        public volatile int defaultUnits = 0;
        public volatile int unitsMode = 0;
        public volatile int locationMode = 0;
        public final UnitConverter.Flags stats = new UnitConverter.Flags();
        public final UnitConverter.Flags unitFlags = stats;
        public final UnitConverter.Snapshot window = new UnitConverter.Snapshot();

        /** The unit settings, as applySettings reads them. */
        public static final class Units {
            public volatile boolean metric = true;
            public volatile boolean distanceImperial = false;
            public volatile boolean speedImperial = false;
            public volatile boolean altitudeImperial = false;
            public volatile boolean weightImperial = false;
            public volatile boolean otherImperial = false;
            public volatile int energyUnits = 0;
            public volatile int powerUnits = 0;
            public volatile int slopeUnits = 0;
        }

        public final Units units = new Units();
        public final MyUtils.DoubleValue distanceFilter = new MyUtils.DoubleValue();

        // Ride and service state.
        public volatile boolean recording = false;
        public volatile boolean paused = false;
        public volatile boolean autoStart = false;
        public volatile boolean suspended = false;
        public volatile boolean moving = false;
        public volatile boolean stable = false;
        public volatile boolean valid = false;
        public volatile boolean isReady = false;
        public volatile boolean wasReady = false;
        public volatile boolean connected = false;
        public volatile boolean sensorOk = false;
        public volatile boolean fixLost = false;
        public volatile boolean accurate = false;
        public volatile boolean gpsActive = false;
        public volatile boolean gpsFix = false;
        public volatile boolean gpsSearching = false;
        public volatile boolean inMotion = false;
        public volatile boolean enabled = true;
        public volatile boolean powerEnabled = false;
        public volatile boolean showFinish = false;
        public volatile boolean showStop = false;
        public volatile boolean flagP = false;
        public volatile boolean fastMode2 = false;
        public volatile boolean debug = false;
        public volatile boolean isLowEndDevice = false;
        public volatile boolean averageFrequencyMechanism = false;
        public volatile int trackingMode = 0;
        public volatile int direction = -1;
        public volatile int deviceUsage = -1;
        public volatile int bufferLength = 0;
        public volatile int samplesSeen = 0;
        public volatile int cadence = 0;
        public volatile int count = 0;
        public volatile long timestamp = 0;
        public volatile long lastSampleTime = 0;
        public volatile long speechDelay = 0;
        public final AtomicInteger appVersion = new AtomicInteger(0);
        public final AtomicBoolean trackingActive = new AtomicBoolean(false);
        public final AtomicBoolean canUseGps = new AtomicBoolean(true);
        public final AtomicBoolean navEnabled = new AtomicBoolean(false);
        public final AtomicBoolean announcementsMuted = new AtomicBoolean(false);
        public final AtomicBoolean limitModes = new AtomicBoolean(false);
        public final AtomicBoolean modesLimited = new AtomicBoolean(false);
        public final AtomicBoolean pendingAction = new AtomicBoolean(false);
        public final AtomicBoolean sensorActive = new AtomicBoolean(false);

    	public volatile boolean refreshed = false;
        public volatile boolean closeUpMode = false;
        public volatile boolean standby;
        public volatile long lastFixTime = 0;
        public volatile boolean hasLightSensor = false;
        public volatile boolean gpsEnabled = false;
        public volatile long lastUpdateTime = 0;
        public volatile int level;
        public volatile boolean halfSecondGpsPeriod = false;
        public volatile boolean gpsEnabledNow = false;
        public volatile boolean poiNearby = false;
        public volatile boolean progressStarted = false;
        public volatile int gpsMode;
        public volatile boolean tunnelMode = false;
        public volatile double gpsUpdateFreq = 0;
        public volatile boolean gpsIntervalAdaptive = false;
        public volatile long closeUpTimeout = 0;
        public volatile int rateMode = 1;
        public volatile int batterySetting = 0;
        public volatile boolean faceDown = false;
        public final UnitConverter.Flags flags = new UnitConverter.Flags();
        public final AtomicBoolean activeRecord = new AtomicBoolean(false);
        public final UnitConverter.Snapshot snapshot = new UnitConverter.Snapshot();
        public volatile boolean lowBattery = false;
        public volatile int threshold = 50;
        public volatile double factor;

        public volatile int refreshPeriod;
        public volatile int zeroingMode = 0;
        public volatile boolean longGpsPeriod = false;

        public volatile boolean autoPause = false;

    	public volatile boolean insideDeadZone = false;
    	public volatile boolean filtering = false;
    	public volatile boolean autoPauseInMenu = false;

    	public volatile boolean resumePaused = false;
        public volatile boolean pending = false;
        public final AtomicBoolean noSoundInsideFence = new AtomicBoolean(false);
        public volatile int steadyScreenMode = -1;
        public volatile int profileSteadyScreenMode = 0;
        private volatile int speed = Integer.MIN_VALUE;  // Latest rounded speed
        private volatile int displayedSpeed = Integer.MIN_VALUE;
        public final AtomicInteger screenSizeClass = new AtomicInteger(0); // Latest App.getScreenSizeClass()
        private volatile int lastAccuracy = Integer.MIN_VALUE;  // Latest rounded accuracy
        private volatile int scale = 0;
        public final AtomicBoolean speechNavigationActive = new AtomicBoolean(true);

    	private final TimedValueGate<Object> speedGate = new TimedValueGate<>(UnitConverter.secondsToNanos(5));
    	private final ThreadUtils.TimeGate slowGate = new ThreadUtils.TimeGate(UnitConverter.millisecondsToNanoseconds(3000));
    	private final ThreadUtils.TimeGate fastGate = new ThreadUtils.TimeGate(UnitConverter.millisecondsToNanoseconds(450));

        public int getSpeed() {
            return hasSpeed() ? displayedSpeed : 0;
        }

    	public int getSyncedSpeed() {
    		synchronized (speedGate) {
    			if (!hasSpeed()) {
    				return 0;
    			}
    			
    			return speed;
    		}
   		}

        public int getScale() {
            return scale;
        }

    	public boolean hasSpeed() {
    		if (!isEcoModeOff()) {
    			speed = Integer.MIN_VALUE;
    		}

        	return (speed != Integer.MIN_VALUE);
    	}

    	public void refresh(TrackingManager manager, long nanos, boolean force) {
    		if (force || fastGate.tryPassAt(nanos)) {
    	    	refreshed = true;
    			
    	    	if (manager != null) {
    				progressStarted = (getProgress() == 1);
    				snapshot.copyFrom(clock2);

    				final boolean record = hasActiveRecord();
    				if (activeRecord.getAndSet(record) != record) {
    					resumeSensors();
    				}
    			}

				gpsMode = AppPrefs.getGpsMode();
				gpsUpdateFreq = Prefs.getGpsUpdateFreq();
				gpsIntervalAdaptive = Prefs.getGpsIntervalAdaptive();
	
				final boolean noSound = Prefs.getNoSoundInsideFence();
				if (noSoundInsideFence.getAndSet(noSound) != noSound) {
					resumeSensors();
				}

                final boolean nextSync = isSessionActive() && Prefs.getSpeechNavigation();

                if (speechNavigationActive.getAndSet(nextSync) != nextSync) {
                    resumeSensors();
                }

                steadyScreenMode = Prefs.getSteadyScreenMode();
                profileSteadyScreenMode = AppPrefs.getSteadyScreenMode();
                zeroingMode = Prefs.getZero();
    		}

    		if (force || slowGate.tryPassAt(nanos)) {
    			gpsEnabledNow = isGpsEnabled2();
    			booleanSignal.offer(gpsEnabledNow);
                final int sizeClass = App.getScreenSizeClass();

                if (screenSizeClass.getAndSet(sizeClass) != sizeClass) {
                    forEachUiActivity(new ItemAction() {

                        @Override
                        public <T extends MapPanel> void apply(T activity) {
                            activity.onScrolled(sizeClass);
                        }
                    });
                }
    		}
    	}

    	public void setRateMode() {
			if (TrackingManager.isMetricCountry()) {
				rateMode = 1;
			}
			else {
				rateMode = 2;
			}
		}

        public void reset() {
            refreshed = false;
            closeUpMode = false;
            progressStarted = false;
            activeRecord.set(false);
            speed = Integer.MIN_VALUE;
            displayedSpeed = Integer.MIN_VALUE;
        	lastAccuracy = Integer.MIN_VALUE;
            scale = 0;
            speedGate.reset();
            pending = false;
        }

    	public void addSample(Object driver, int magnitude, long nanos, double value, double variance, double heading) {
            int accuracy = (int)MyUtils.clampToInt(Math.round(variance));

            if (driver instanceof SensorController) {
                RideTracker.feedRawDisplay(accuracy, nanos);
            }

    		synchronized (speedGate) {
    			if (speedGate.update(driver, magnitude, nanos)) {
    		    	double average = MyUtils.difference(speed, MyUtils.normalize(value));
    		    	
    		    	if ((speed == Integer.MIN_VALUE) || MyUtils.isAtLeast(average, 0.75)) {
    		    		speed = (int)MyUtils.clampToInt(Math.round(value));
    		    	}

    		    	lastAccuracy = accuracy;

                    if (heading > -2) {
                        scale = (int)Math.round(MyUtils.mapRange(0, 320, Math.abs(heading), 0.9, 1));
                    }
    			}
    		}
    	}
    }

    private static final Object initLock = new Object();

    private static final ThreadUtils.ThreadPool threadPoolSpec = new ThreadUtils.ThreadPool(5, 19, 19, 10000, "UrbanThreadPool");

    private static final Object executorLock = new Object();

    private static final ThreadUtils.LooperThread accelHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);

    private static final ThreadUtils.LooperThread proximityHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadProx", false);

    private static volatile boolean started = false;

    static volatile boolean sensorsRunning = false;


    private static volatile NotificationHelper notificationHelper = null;


    private static volatile PowerManager.WakeLock wakeLock = null;

    private static volatile int wakeLevel;


    private static final SoundPlayer soundPlayer = new SoundPlayer();


    

    private static final class ScreenStateTracker {
        private volatile double lastRawValue = -1;
        private volatile double lastRoundedValue = -1;

        private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                scheduleStateUpdate(false);
            }
        };

        private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                scheduleStateUpdate(false);
            }
        };

        /**
         * The result, in seconds between fixes, starts as the GPS update setting (an interval, as
         * BaroAltitudeTracker reads it: the default 0.75 is 750 ms). It becomes 0 while navigating
         * in an active session, or the speed-derived factor while the running flag is set. The
         * boost-mode cap of 0.75 below applies only when the result is at least 2.
         */
        public double getFactor() {
            double result = Prefs.getGpsUpdateFreq();

            if (hasActiveSession() && TrackingManager.getStatsInstance().isNavigating()) {
                result = 0;
            }
            else if (TrackingManager.isRunningFlag()) {
                double factor = speedFactor();

                if (factor >= 0) {
                    result = factor;
                }
            }

            if (result >= 2) {
                final int gpsBoostMode = Prefs.getGpsBoostMode();
                switch (gpsBoostMode) {
                    case 0:
                        break;
                    case 2:
                    case 6: {
                        if (TrackingManager.isScreenOn()) {
                            result = 0.75;
                        }
                        break;
                    }
                    default: {
                        try {
                            if (TrackingManager.isBusy() && TrackingManager.isAutoTracking()) {
                                result = 0.75;
                            }
                        }
                        catch (Exception ignored) {
                        }
                        break;
                    }
                }

                // Boost mode bit 4 also applies the cap when the preference is set
                if (((gpsBoostMode & 4) != 0) && (result != 0.75)) {
                    if (Prefs.getBellAutomatic()) {
                        result = 0.75;
                    }
                }
            }

            return result;
        }

        public double speedFactor() {
            final double result;
            final long dropTime = UnitConverter.secondsToNanos(12.5);
            final RideTracker.MetricWindow measurements = RideTracker.getWindowAt(new RideTracker.Metric[]{RideTracker.Metric.Speed}, MyUtils.nanoTime(), dropTime);

            if ((measurements != null) && SensorHub.isValidHeartRateValue(measurements.values[0])) {
                double temp = measurements.values[0];

                temp = MyUtils.clamp(1, temp, 6);
                temp -= 1;
                temp *= 5;
                temp /= 5;
                temp = 5 - temp;

                if (MyUtils.hasChanged(temp, lastRawValue, 0.6, lastRoundedValue)) {
                    lastRoundedValue = Math.round(temp);
                }

                result = lastRoundedValue;
                lastRawValue = temp;
            }
            else {
                result = -1;
            }

            return (result >= 0) ? result : 3;
        }

        public void register() {
            try {
                unregister();

                final Context context = App.getAppContext();
                if (context != null) {
                    context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                    context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                }
            }
            catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }

        public void unregister() {
            final Context context = App.getAppContext();
            if (context != null) {
                try {
                    context.unregisterReceiver(screenOnReceiver);
                } catch (Exception ignored) {
                }
            }

            if (context != null) {
                try {
                    context.unregisterReceiver(screenOffReceiver);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static final class GpsThrottle {
    	protected final static long PERIOD = UnitConverter.secondsToNanos(1.5);
    	
    	private final ThreadUtils.TimeGate  throttle = new ThreadUtils.TimeGate(PERIOD); 

    	protected final AtomicBoolean active = new AtomicBoolean(false);
    	protected final AtomicInteger mode = new AtomicInteger(3);
        
        private synchronized void activate() {
            active.compareAndSet(false, true);
        }

        private void switchMode(int targetMode) {
        	final int currentMode = mode.getAndSet(targetMode);
        	
            if (currentMode != targetMode) {
                refreshState();
                final long delay = delayFor(targetMode);
                if (delay >= 0 && !startAccelSampling(delay)) {
                	mode.set(currentMode);
                }
            }
        }

        private synchronized void deactivate() {
            active.compareAndSet(true, false);
        }

        private long delayFor(int targetMode) {
        	switch (targetMode) {
        	case 1 : return -1;
        	case 3 : return UnitConverter.toNanos(20000);
        	default : return UnitConverter.millisecondsToNanoseconds(50);
        	}
        }

        private boolean isActive() {
            return active.get();
        }

        public synchronized void setActive(boolean val) {
            if (val) {
                activate();
            }
            else {
                deactivate();
            }
            
            update(MyUtils.nanoTime());
        }

        public synchronized void update(long nanos) {
            if (isActive()) {
                if (throttle.tryPassAt(nanos)) {
                    if (TrackingManager.isEcoModeOff()) {
                    	switchMode(3);
                    }
                    else {
                    	switchMode(1);
                    }
                }
            }
            else {
            	switchMode(1);
            }
        }
    }

    private static final class FusedLocationRequester {

        private static class QueuedRequest {
            final long timeout;
            final boolean enabled;

            public QueuedRequest(boolean enabled, long timeout) {
                this.timeout = timeout;
                this.enabled = enabled;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                QueuedRequest queuedRequest = (QueuedRequest) o;

                if (enabled != queuedRequest.enabled) return false;
                return !enabled || timeout == queuedRequest.timeout;
            }

            @Override
            public int hashCode() {
                return 0;
            }
        }

        protected final AtomicInteger retryCount = new AtomicInteger(0);

        private final CurbedBuffer<QueuedRequest> gpsQueue = new CurbedBuffer<>(1, TimeUnit.SECONDS,
                new CurbedBuffer.Dispatcher<QueuedRequest>() {

                    @Override
                    public void runPooled(Runnable task, long delayNanos) {
                        ThreadUtils.runSafe(task);
                    }

                    @Override
                    public void dispatch(QueuedRequest item, long delayNanos) {
                        if (item != null) {
                            if (item.enabled) {
                                if (isInitialized()) {
                                    startGps(true, item.timeout);
                                }
                                else {
                                    // Not ready yet: the buffered request is sent again in a second.
                                    gpsQueue.touch(1, TimeUnit.SECONDS);
                                }
                            }
                            else {
                                stopGps();
                            }
                        }
                    }
                });

        private final CurbedBuffer<QueuedRequest> passiveQueue = new CurbedBuffer<>(1, TimeUnit.SECONDS,
                new CurbedBuffer.Dispatcher<QueuedRequest>() {

                    @Override
                    public void runPooled(Runnable task, long delayNanos) {
                        ThreadUtils.runSafe(task);
                    }

                    @Override
                    public void dispatch(QueuedRequest item, long delayNanos) {
                        if (item != null) {
                            if (item.enabled) {
                                if (isInitialized()) {
                                    startPassive(true, item.timeout);
                                }
                                else {
                                    // Not ready yet: the buffered request is sent again in a second.
                                    passiveQueue.touch(1, TimeUnit.SECONDS);
                                }
                            }
                            else {
                                stopFused();
                            }
                        }
                    }
                });

        private void requestFused(LocationRequest request, LocationCallback callback, int retryId) {
            try {
                if (isInitialized()) {
                    final Task<Void> task = getSensorFusion().requestLocationUpdates(request, callback, getLocationLooper().getLooper());

                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            DebugLog.logMessage("Fused location provider failed: Task failed.");
                        }
                    });

                    awaitRequest(task, request, callback, retryId);
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }

        private void scheduleRetry(final LocationRequest request, final LocationCallback callback, final int retryId) {
            if (retryCount.get() == retryId) {
                new Thread() {

                    @Override
                    public void run() {
                        if (retryCount.get() == retryId) {
                            ThreadUtils.sleepMillis(1500);

                            if (retryCount.get() == retryId) {
                                DebugLog.logMessage("Fused location provider failed: Retrying...");
                                requestFused(request, callback, retryId);
                            }
                        }
                    }
                }.start();
            }
        }

        private void awaitRequest(final Task<Void> task,
                                  final LocationRequest request,
                                  final LocationCallback callback,
                                  final int retryId) {
            //Run async to catch potential timeout to ensure retry
            new Thread() {

                @Override
                public void run() {
                    try {
                        Tasks.await(task, 5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        //On failure or timeout try requesting again
                        scheduleRetry(request, callback, retryId);
                    }
                }
            }.start();
        }

        private boolean startPassive(boolean start, long interval) {
            if (start) {
                stopFused();

                boolean fusedLocationClientStarted = false;

                if (Prefs.getLocationUpdatesDisabled()) {
                    return false;
                }

                final int retryId = retryCount.incrementAndGet();
                if (AppPrefs.getLocationProviderMode() == 1) {
                    try {
                        if (getSensorFusion() != null) {
                            requestFused(new LocationRequest.Builder(interval)
                                            .setPriority(LocationRequest.PRIORITY_NO_POWER)
                                            .setMinUpdateDistanceMeters(0)
                                            .setMinUpdateIntervalMillis(interval)
                                            .setMaxUpdateDelayMillis(interval)
                                            .build(),
                                    getSecondaryLocator(),
                                    retryId
                            );
                            fusedLocationClientStarted = true;
                        } else {
                            DebugLog.logMessage("Fused location provider failed (passive): Client not available.");
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }

                if (!fusedLocationClientStarted) {
                    try {
                        if (getLocationManager() != null) {
                            getLocationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, interval, 0, getPassiveLocationListener(), getLocationLooper().getLooper());
                            fusedLocationClientStarted = true;
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }

                startNmeaListener();
                return fusedLocationClientStarted;
            } else {
                return stopFused();
            }
        }

        private boolean startGps(boolean start, long interval) {
            boolean result = true;

            if (start) {
                boolean fusedLocationClientStarted = false;
                boolean standardLocationClientStarted = false;

                if (Prefs.getLocationUpdatesDisabled()) {
                    result = stopGps();
                } else {
                    final int retryId = retryCount.incrementAndGet();
                    if (AppPrefs.getLocationProviderMode() == 1) {
                        try {
                            if (getSensorFusion() != null) {
                                requestFused(new LocationRequest.Builder(interval)
                                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                                .setMinUpdateDistanceMeters(0)
                                                .setMinUpdateIntervalMillis(interval)
                                                .setMaxUpdateDelayMillis(interval)
                                                .setWaitForAccurateLocation(true)
                                                .build(),
                                        getPrimaryLocator(),
                                        retryId
                                );
                                fusedLocationClientStarted = true;
                                fixState = 1;
                            } else {
                                DebugLog.logMessage("Fused location provider failed: Client not available.");
                            }
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }

                    try {
                        if (!fusedLocationClientStarted && getLocationManager() != null) {
                            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, getLocationListener(), getLocationLooper().getLooper());
                            standardLocationClientStarted = true;
                            fixState = 0;
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }

                    result = fusedLocationClientStarted || standardLocationClientStarted;
                    startNmeaListener();
                }

                AppPrefs.setWasEndedForcefully(true);
            } else {
                result = stopGps();
            }

            return result;
        }

        private boolean stopFused() {
            boolean result = true;
            boolean fusedLocationClientStopped = false;
            retryCount.incrementAndGet();
            try {
                getSensorFusion().removeLocationUpdates(getSecondaryLocator());
                fusedLocationClientStopped = true;
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
                fusedLocationClientStopped = false;
            }

            try {
                getLocationManager().removeUpdates(getPassiveLocationListener());
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
                result = fusedLocationClientStopped;
            }

            removeNmeaListener();

            return result;
        }

        private boolean stopGps() {
            boolean result = true;
            boolean fusedLocationClientStopped = false;
            retryCount.incrementAndGet();
            try {
                getSensorFusion().removeLocationUpdates(getPrimaryLocator());
                fusedLocationClientStopped = true;

            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
                fusedLocationClientStopped = false;
            }

            try {
                getLocationManager().removeUpdates(getLocationListener());
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
                result = fusedLocationClientStopped;
            }

            fixState = -1;

            removeNmeaListener();
            AppPrefs.setWasEndedForcefully(false);

            return result;
        }

        protected void reset() {
            gpsQueue.clear();
            passiveQueue.clear();
        }

        //Requests are deferred for 1 sec in order to discard frequent stop/start commands
        protected boolean enqueueGps(boolean start, long interval) {
            gpsQueue.offerInternal(new QueuedRequest(start, interval), !start);
            return true;
        }

        //Requests are deferred for 1 sec in order to discard frequent stop/start commands
        protected boolean enqueuePassive(boolean start, long interval) {
            passiveQueue.offerInternal(new QueuedRequest(start, interval), !start);
            return true;
        }
    }

    private final ThreadUtils.ExecutorTask profileChangeWorker = new ThreadUtils.ExecutorTask(10, "UrbanProfileChangeThread") {
        @Override
        public void run() {
            TrackingManager.clearTrackData();
        }
    };


    private final SensorHub sensorHub = SensorHub.get();

    private final SoundManager soundManager = SoundManager.getInstance(App.getAppContext());

    private final AdManager adManager = AdManager.getInstance();

    // ---- The ride controller as ServiceMain drives it ----

    public static boolean hasProximitySensor() {
        // pressureSensor2 holds the proximity sensor that pocket mode listens to.
        return pressureSensor2 != null;
    }

    public static boolean hasPressureSensor() {
        // gyroSensor holds the pressure sensor (see initSensors).
        return gyroSensor != null;
    }

    /** The automatic visual theme follows the ambient light, so it needs a light sensor. */
    public static boolean isVisualThemeAutoAvailable() {
        return lightSensor != null;
    }

    /** True while the flashlight runs in pocket mode, which switches it by the proximity sensor. */
    public static boolean isFlashlightAuto() {
        return activeSession != null && activeSession.isModeTwo();
    }

    public void toggleFlashlight() {
        final FlashController session = activeSession;
        if (session != null) {
            session.toggle();
        }
    }

    /** The master volume is the music stream level, 0..1. */
    public static double getMasterVolume() {
        final SoundManager sound = SoundManager.getInstance(appContext);
        return sound != null ? sound.getVolumeLevel() : 0.5;
    }

    public static void setMasterVolume(double level) {
        final SoundManager sound = SoundManager.getInstance(appContext);
        if (sound != null) {
            sound.setVolumeLevel(level);
        }
    }

    /** A touch on the controls counts as user activity for the screen timeout. */
    public static void registerUserActivity() {
        DisplayController.onUserActivity(MyUtils.getNanoTime());
    }

    /** One haptic pulse at the given strength (1..255), e.g. to preview the intensity setting. */
    public static void vibrateWithAmplitude(int amplitude) {
        final Vibrator device = vibrator;
        if (device != null) {
            try {
                final long duration = MyUtils.clamp(10, appSettings.hapticDuration, 200);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    device.vibrate(android.os.VibrationEffect.createOneShot(duration, MyUtils.clamp(1, amplitude, 255)));
                } else {
                    device.vibrate(duration);
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            }
        }
    }

    /** Recreates every open screen, e.g. after the language or theme changed. */
    public static void recreateUi() {
        for (final Activity activity : getActivities()) {
            postToUi(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.recreate();
                    }
                }
            });
        }
    }

    public static void onLanguageChanged() {
        recreateUi();
    }

    /** The sound switches are read by applySettings, so the change takes effect at once. */
    public static void onSoundsEnabledChanged() {
        applySettings();
    }

    /** Settings changed in the control panel are saved to the profile when it closes. */
    public static void onControlPanelClosed() {
        postSafely(new Runnable() {
            @Override
            public void run() {
                ProfileManager.saveCurrentProfile(false);
            }
        });
    }

    /** Copies the live ride totals into the given object, e.g. for the meters to read. */
    public static void copyRideTotals(RideTotals target) {
        final RideTotals totals = currentTrack;
        if (totals != null && target != null) {
            target.copyFrom(totals);
        }
    }

    /** Applies changed preferences to the running ride at once. */
    public static void forceSync() {
        applySettings();
    }

    /** Media buttons of the media meter, sent to the music player's session. */
    public static boolean mediaPlayPause() {
        return dataRecorder.togglePlayPause();
    }

    public static boolean mediaSkipNext() {
        return dataRecorder.skipNext();
    }

    public static boolean mediaSkipPrevious() {
        return dataRecorder.skipPrevious();
    }

    /** Runs the task on the main thread once it has no more messages to handle. */
    public static void runWhenIdle(final Runnable task) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        ThreadUtils.runSafe(task);
                        return false;
                    }
                });
            }
        });
    }

    /** Switches the roaring (freehub) sound on or off and keeps the switch state in the settings. */
    public void toggleRoarSound() {
        final boolean on = (Prefs.getRoaringState() == 0);
        Prefs.setRoaringState(on ? 1 : 0);

        if (on) {
            soundManager.startFreehub();
        } else {
            soundManager.stopFreehub();
        }
    }

    /** Roaring can play: sound is on and the sound players' gate (needsRestart) is open. */
    public static boolean canRoar() {
        final SoundManager sound = SoundManager.getInstance(appContext);
        return sound != null && sound.isPlaybackEnabled() && needsRestart();
    }

    /** Starts the roaring (freehub) sound at once, leaving the switch state as it is. */
    public void triggerRoar() {
        soundManager.startFreehub();
    }

    /** The flashlight button's long press: steps the blink mode on, when that toggle is enabled. */
    public void openFlashlightMenu(Activity activity) {
        final FlashController session = activeSession;
        if (session != null && Prefs.getFlashlightBlinkModeToggleEnable()) {
            session.cycleMode();
        }
    }

    /** The total weight that the power meters need; 0 when no weight is set. */
    public static double getPowerParameter() {
        return getTotalWeight();
    }

    /** Restarts the acceleration meter's min and max from the current value. */
    public static void resetMinMaxForMode8() {
        final RideTotals track = currentTrack;
        final double value = track.getAcceleration();
        track.accelerationMin = value;
        track.accelerationMax = value;
    }

    /** Restarts the vertical speed meter's min and max from the current value. */
    public static void resetMinMaxForMode16() {
        final RideTotals track = currentTrack;
        final double value = track.getVerticalSpeed();
        track.verticalSpeedMin = value;
        track.verticalSpeedMax = value;
    }

    public static TrackingManager getInstance() {
        return instance;
    }

    /** The start command: a ride starts recording (a paused one continues). */
    public void startRecording(ServiceMain service) {
        if (isPaused()) {
            resumeRecording(null);
        } else if (!settings.recording) {
            resetProfileTrack(null, true, false);
        }
    }

    /** The GPS command without recording: location updates run for the fix. */
    public void startGpsSearch(ServiceMain service) {
        startService();
    }

    public void togglePause(ServiceMain service) {
        if (settings.paused) {
            resumeRecording(null);
        } else {
            pauseTracking();
        }
    }

    public void stopRecording() {
        stopTracking();
    }

    public void stop() {
        stopTracking();
    }

    public void shutdown() {
        stopTracking();
        stopService();
        shutdownAll();
    }

    public static void toggleGps(ServiceMain service) {
        setTrackingMode(isLocationAllowed() ? 2 : 1);
    }

    public static void reset() {
        resetAll();
    }

    /** Ends the session: recording stops, and on shutdown the location updates too. */
    public static void finish(boolean shutdown) {
        stopStorageRecording();
        stopTracking();

        if (shutdown) {
            stopService();
        }
    }

    public static boolean runInBackground(Runnable task) {
        return postDefault(task);
    }

    /** Its caller (a sensor's sample) cancels the pending timeout task that postDelayed queued. */
    public static boolean runOnBackground(Runnable task) {
        return locationTaskRunner.removeDelayed(task);
    }

    public static boolean postToPriorityThread(Runnable task) {
        return priorityHandlerThread.getHandler().post(task);
    }

    /** Its callers (a DelayedTask's onStop, LicenseManager before it re-posts) cancel a pending task. */
    public static boolean postToHandlerThread(Runnable task) {
        return handlerThread.removeCallbacks(task);
    }

    public static boolean isTrackingActive() {
        return settings.recording;
    }

    /** Recording and not paused. */
    public static boolean isLogging() {
        return settings.recording && !isPaused();
    }

    public static int getNotificationBackgroundColor() {
        return getNotificationColor();
    }

    /** Black or white, whichever reads better on the notification's background. */
    public static int getNotificationTextColor() {
        return androidx.core.graphics.ColorUtils.calculateLuminance(getNotificationBackgroundColor()) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static void pauseRecording() {
        pauseTracking();
    }

    public static void resumeRecording(Activity activity) {
        // Given an activity (an outside app's Resume, the drawer's), a ride that is not paused is taken up as the ride
        // button does: the start path, whose prompt offers a kept ride.
        if (activity != null && !isPaused()) {
            startTrackingWithLocationCheck(activity, true);
            return;
        }
        // The fix pipeline runs again (an Exit's stop, or the pause guard, may have let it sleep).
        locationTaskRunner.reset();
        setAutoStart(false);
        resumeTracking();
        startStorageRecording();
        setTrackingState(0);
        announceRecordingStart(1);
    }

    public static void stopService() {
        locationActive = false;
        locationTaskRunner.stopCollectionDefault();
    }

    public static long getStartTime() {
        return startTime;
    }

    public static double getAscent() {
        return currentTrack.altitudeAscent;
    }

    public static boolean hasLocationPermission() {
        final Context context = appContext;
        return (context != null) && (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED);
    }

    /** True when there is no last location or the given one lies more than 500 m from it. */
    public static boolean isFarFromLastLocation(Location location) {
        final Location last = getCurrentLocation();
        return (last == null) || (location == null) || (location.distanceTo(last) > 500f);
    }

    public static boolean isAnnouncementSuppressed() {
        return !Prefs.getSpeechMasterSwitch() || !Prefs.getSpeechGnssStatus();
    }

    public static boolean isSpeechActive() {
        final SoundManager sound = callback;
        return (sound != null) && sound.isSpeaking();
    }

    public static void animateButtons(final Animation animation) {
        forEachUiActivity(new ItemAction() {
            @Override
            public <T extends MapPanel> void apply(T item) {
                ButtonBarLayout buttonBar = item.getButtonBar();

                if (buttonBar != null) {
                    buttonBar.startAnimation(animation);
                }
            }
        });
    }

    static NavigationHandler getNavigation() {
        return activeRecording.get();
    }

    /** The auto-pause thresholds: below the low speed a ride pauses, above the high one it goes on. */
    private static double getThresholdLow() {
        return UnitConverter.kmhToMetersPerSecond(2.0);
    }

    private static double getThresholdHigh() {
        return UnitConverter.kmhToMetersPerSecond(5.0);
    }

    private static long getDelayLow() {
        return 3000L;
    }

    private static long getDelayHigh() {
        return 10000L;
    }

    private static int getMinSamples() {
        return 3;
    }

    private static int getMaxSamples() {
        return 10;
    }

    private static void setMainServiceActive(boolean active) {
        serviceStarted = active;
    }

    private static void runWhenReady(Runnable task) {
        postDefault(task);
    }

    /** An unfinished ride from the last run is taken up again; true when there is one not paused by hand. */
    private static boolean restoreState() {
        boolean restored = false;
        if (!settings.recording && hasTrackData() && lastRunEndedForcefully) {
            settings.recording = true;
            setRecording(true);
            restored = !lastRunPaused;
        }

        return restored || settings.recording && !isPaused();
    }

    static boolean hasPausedTrack() {
        return hasTrackData() && AppPrefs.isTrackingPaused();
    }

    /** Starts recording for the profile (the current one for null). */
    private static boolean resetProfileTrack(UUID uuid, boolean start, boolean setupNavigation) {
        if (uuid != null && !ProfileManager.isCurrent(uuid)) {
            ProfileManager.switchTo(uuid);
        }

        if (start) {
            settings.recording = true;
            setAutoStart(false);
            setRecording(true);
            startMainService();
            // The fix pipeline runs again, its queue kept (the pause guard or an Exit's stop may have let it sleep).
            locationTaskRunner.resetWith(true);
            startService();
            startStorageRecording();
            resumeTracking();
            startAllTracking();
            setTrackingState(0);
            updateState(true);
            announceRecordingStart(1);
        }

        return true;
    }

    /**
     * Pausing keeps the ride; otherwise the recording ends. Returns true when the ride was
     * already paused or not recording.
     */
    private static boolean haltTracking(boolean pause) {
        final boolean halted = !settings.recording || isPaused();

        if (pause) {
            setAutoStart(true);
            pauseRide();
        } else {
            settings.recording = false;
            setAutoStart(false);
            setRecording(false);
        }

        return halted;
    }

    private static void stopRecorders() {
        stopStorageRecording();
    }

    static boolean stopTracking2() {
        haltTracking(false);
        return stopRecording(true, false);
    }

    private static void setTrackingState(int state) {
        settings.trackingMode = state;
        notifyUiTrackingChanged();
    }

    private static void reset(UUID profileId, Activity activity, Runnable onDone) {
        final boolean current = (profileId == null) || ProfileManager.isCurrent(profileId);

        resetProfileTrack(profileId, false, false);

        // Only the current profile's reset touches the live ride. Without an activity,
        // confirmReset runs onCurrentReset itself.
        if (current) {
            clearRideTotals();

            if (activity != null) {
                onCurrentReset();
            }
        }

        if (onDone != null) {
            onDone.run();
        }
    }

    private static void onCurrentReset() {
        RideTracker.resetAll();
        notifyActivities();
    }

    private static boolean hasTrackToSave(UUID uuid) {
        return (uuid == null || ProfileManager.isCurrent(uuid)) ? hasUnsavedData() : isTripStored(uuid);
    }

    /**
     * Starts tracking after the location checks passed. Its caller may hold sensorLock, and the start takes
     * updateLock, which the state updates hold while they take sensorLock: the start is posted, not run here.
     */
    private static void restartSafely() {
        postImmediate(new Runnable() {
            @Override
            public void run() {
                setStoredMode(1);
                resetProfileTrack(null, true, false);
            }
        });
    }

    /** The GPS mode (1 on, 2 off, 3 passive) is stored and the location updates follow it. */
    private static void setTrackingMode(int mode) {
        setStoredMode(mode);
        updateState(false);
    }

    private static void showActionToast(int messageId, int actionId, DialogViewAction action) {
        showToastText(messageId);
    }

    private static void clearRideUuid(UUID uuid) {
        Prefs.setTrackUploadDescription(uuid, null);
    }

    /** The location updates follow the stored GPS mode and settings (work is done only on a change). */
    private static void refreshLocation() {
        updateState(false);
    }

    private static void persistStats() {
        ProfileManager.setCurrentSettings(currentTrack);
    }

    private static void updateEcoTimer(long now) {
        settings.lastUpdateTime = now;
    }

    private static void setWakeLockHeld(boolean held) {
        wakeLockActive = held;
    }

    private static void updateTrackDisplay(int mode, int previousMode, boolean pauseCleared) {
        currentMode = mode;
        notifyUiTrackingChanged();
    }

    /** Location updates run: the wake state is held (the update interval stays as set, not the scaled one). */
    private static void refreshWakeState(boolean force, long interval) {
        setWakeLockHeld(true);
    }

    private static void applyDelay(int mode) {
        setStoredMode(mode);
    }

    private static void runUpdateLocked() {
        updateState(true);
    }

    private static void refreshState() {
        scheduleStateUpdate(false);
    }

    private static void updateRecorderDistance() {
        RideTracker.feedLocked(currentTrack, false, MyUtils.elapsedNanos());
    }

    private static void applyKeepScreenOn() {
        final boolean keepOn = settings.keepScreenOn;

        forEachMainActivity(new ActivityAction() {
            @Override
            public <T extends ActivityMain> void apply(T activity) {
                if (keepOn) {
                    activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    private static void applyOrientation() {
        final int orientation = AppSettings.getScreenOrientation();

        forEachMainActivity(new ActivityAction() {
            @Override
            public <T extends ActivityMain> void apply(T activity) {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    private static void updateNotification() {
        final Context context = appContext;

        if (context != null && ServiceMain.isRunning()) {
            ServiceMain.sendCommand(context, 1);
        }
    }

    private void registerShutdownReceiver() {
        final Context context = appContext;

        if (context != null) {
            context.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }
    }

    /** The unit settings store 1 for imperial units. */
    private static boolean isImperial(int unitsSetting) {
        return unitsSetting == 1;
    }

    /** Stats imported with a track become the current clock values. */
    static void applyStats(UnitConverter.Snapshot stats) {
        clock2.copyFrom(stats);
    }

    /** Days the installed version lags the store's, -1 when unknown. */
    private static int stalenessDays(AppUpdateInfo info) {
        final Integer days = info.clientVersionStalenessDays();
        return (days != null) ? days : -1;
    }

    /** The sensor listeners and the sounds (the speech engine that navigation's cues need) follow changed settings. */
    static void resumeSensors() {
        updateSensorSettings();

        if (callback != null) {
            callback.reloadSettings();
        }
    }

    /** Work left for idle moments: the pending track data is written out, changed settings applied. */
    public static void runIdleTasks() {
        flushStorage();
        applyPrefsThread.execute();
    }

    /**
     * The recorded track for the map, one store for each pair of map layers that draws it (route,
     * track, history), since each pair takes only the points it has not drawn yet.
     */
    private final ChunkStore<LatLng> routePoints = new ChunkStore<>();
    private final ChunkStore<LatLng> trackPoints = new ChunkStore<>();
    private final ChunkStore<LatLng> historyPoints = new ChunkStore<>();

    /** Each recorded track point goes to the map stores. */
    static void addMapPoint(Location location) {
        final TrackingManager manager = peekInstance();

        if ((null != manager) && (null != location)) {
            final LatLng point = UnitConverter.locationToLatLng(location);

            manager.routePoints.addElement(point);
            manager.trackPoints.addElement(point);
            manager.historyPoints.addElement(point);
        }
    }

    /** A new segment starts a new line on the map, as it does in the track file. */
    static void openMapSegment() {
        final TrackingManager manager = peekInstance();

        if (null != manager) {
            manager.routePoints.openChunk();
            manager.trackPoints.openChunk();
            manager.historyPoints.openChunk();
        }
    }

    /**
     * Hands over the points not taken yet, or with all every point of the ride: the store keeps them all, so a map
     * opened mid-ride draws the whole ride (its track file is written only at a stop), and the next points continue
     * the newest chunk's line. The store is clean until a point is added.
     */
    private static ChunkStore<LatLng> takeMapPoints(ChunkStore<LatLng> store, boolean all) {
        synchronized (store) {
            final ChunkStore<LatLng> ret = all ? store.copy() : store.copyWithPending();

            store.dirty = false;

            return ret;
        }
    }

    public ChunkStore<LatLng> getRouteLocations() {
        return takeMapPoints(routePoints, false);
    }

    public ChunkStore<LatLng> getStoredRoute(boolean all) {
        return takeMapPoints(routePoints, all);
    }

    public ChunkStore<LatLng> getTrackRoute(boolean all) {
        return takeMapPoints(trackPoints, all);
    }

    public ChunkStore<LatLng> getRouteHistory(boolean all) {
        return takeMapPoints(historyPoints, all);
    }
}
