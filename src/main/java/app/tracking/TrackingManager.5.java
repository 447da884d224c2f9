package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityPermReqActRcgn;
import com.dorvero.urbanbiker.ActivityPermReqLocation;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TripStorage;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.ColorUtils;
import app.battery.BatteryCallback;
import app.collect.AltitudeState;
import app.collect.CurbedBuffer;
import app.collect.ObservableValue;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map.NavigationHandler;
import app.map2.LocationCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.math.MathUtils;
import app.meter.MeterHelper;
import app.meter.RideTotals;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.sound.TallyAnnouncer;
import app.text.TextOperations;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

// This file shows one part of the TrackingManager class. This part holds its shared state
// (locks, threads, sensors, caches and the battery and recording helpers) and the methods
// that read battery data, create wake locks, and start, pause or reset sensors and recording.
// Members used here and declared in other parts of the class:
//   public static void confirmReset(UUID uuid, Activity activity, Runnable onDone)
//   public static void resumeOrStart(Context context)
//   public static void confirmTrackSave(UUID uuid, RideTotals totals, Activity activity, Runnable onDone)
//   private static boolean isTimedOut(boolean enabled, long timeout)
//   public static boolean postToUrbanHandler(Runnable runnable)
//   private static boolean isPassedTimeout(boolean enabled, long timeout)
//   public static void forEachMainActivity(ActivityAction action)
//   public static void pauseTrackingAndNotify(boolean flag)
//   public static boolean isSpeedAboveThreshold(Intent intent)
//   public static boolean hasActiveSession()
//   public static boolean isPluggedIn(Intent intent)
//   public static void resetSession()
//   public static double getBatteryLevel(Intent intent)
//   public static double getBatteryTemperature(Intent intent)
//   public static double getBatteryVoltage(Intent intent)
//   public static boolean postImmediate(Runnable runnable)
//   public static void clearRoutes()
//   public static boolean isSpeedValid()
//   public static void clearStartFlag()
//   public static int getAccentColor()
//   public static boolean isSettingInRange()
//   public static boolean postToUi(Runnable runnable)
//   private static void announceRecordingStart(int mode)
//   public static void flushStorage()
//   static void onSensorsStopped()
//   static void applyDelay(int mode)
//   public static boolean checkForAppUpdate(Activity activity, Runnable onDone, boolean flag)
//   public static Double getBatteryCurrent(Context context)
//   public static boolean isTrackingAllowed()
//   public static boolean shouldResumeRecording()
//   private static void unregisterPendingSensor()
//   private boolean checkIdleTimeout()
//   private static void unregisterLightSensor()
//   public static void notifyUiTrackingChanged()
//   private static void removeNmeaListener()
//   public static boolean isLocationAllowed()
//   private static void onIdle()
//   public static long getUpdateInterval()
//   private static void stopReceiver()
//   public static boolean setAutoStart(boolean enabled)
//   static Context getContext()
//   public static void setDelayMillis(long delayMillis)
//   public static class SensorState
//   by name only: cancelScheduledTask, checkAndPause, updateTrackDisplay, shouldSkipTracking,
//   refreshWakeState, resetSensorHub, releaseWakeLocks, ScreenStateTracker, GpsThrottle
public class TrackingManager
{
    private static final ReadWriteLock stateRwLock = new ProfileReadWriteLock();
    private static final Lock readLock = TrackingManager.stateRwLock.readLock();
    private static final Object lockObject = new Object();
    private static volatile ScheduledThreadPoolExecutor scheduler = null;
    private static final ThreadUtils.LooperThread urbanThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);
    private static final ThreadUtils.LooperThread locationThread = new ThreadUtils.LooperThread("UrbanLocationHandlerThread", false);
    private static final ThreadUtils.LooperThread sensorsHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThread", false);
    private static final ThreadUtils.LooperThread accelThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);
    private static final ThreadUtils.LooperThread proxThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadProx", false);
    private static volatile Context appContext = null;
    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    private static final BitmapCache uiHelper = BitmapCache.getInstance();
    private static final Object fileLock = new Object();
    private static volatile File cacheDir = null;
    static final RideTotals currentTrack = new RideTotals();
    private static volatile LocationManager locationManager = null;
    private static volatile h6.e_2 locationClient = null;
    private static volatile SensorManager sensorManager = null;
    static final AtomicReference<Sensor> accelerometerRef = new AtomicReference<>(null);
    static volatile Sensor slowSensorA = null;
    static volatile Sensor slowSensorB = null;
    static volatile Sensor fastSensor = null;
    private static volatile Sensor pressureSensor2 = null;
    public static volatile int sensorStatus = -1;
    private static volatile Location lastLocation = null;
    static volatile boolean hasLocation = false;
    private static volatile RecordingSession activeSession = null;
    private static volatile SoundManager callback = null;
    private static volatile Vibrator vibrator = null;
    private static final TallyAnnouncer alertManager = new TallyAnnouncer();
    private static final AlertHelper alertHelper = new AlertHelper();
    static final DistanceTracker distanceTracker = new DistanceTracker();
    private static final GpsThrottle gpsThrottle = new GpsThrottle();
    private static final StatusMonitor statusMonitor = new StatusMonitor();
    static volatile TripStorage storage = null;
    private static volatile int lastTrackingMode = -1;
    private static volatile long pollDelayMillis = 750L;
    private static volatile int lastGpsProfile = 0;
    private static volatile boolean lastHighAccuracy = false;
    private static volatile boolean pauseRequested = false;
    private static volatile boolean lastPauseRequested = false;
    private static final ScreenStateTracker screenStateTracker = new ScreenStateTracker();
    private static final PlaybackControl dataRecorder = new PlaybackControl();
    private static final CurbedBuffer sampleBuffer = new CurbedBuffer();
    private static volatile long lastTimestamp = 0L;
    private static final Object wakeLockSync = new Object();
    private static volatile PowerManager.WakeLock gnssWakeLock = null;
    private static volatile PowerManager.WakeLock generalWakeLock = null;
    private static volatile PowerManager.WakeLock proximityWakeLock = null;
    private static volatile boolean backgroundMode = false;
    private static volatile boolean gpsOn = false;
    static final ObservableValue<Boolean> booleanSignal;
    static final ObservableValue<Boolean> secondarySignal;
    static volatile boolean pendingRefresh;
    public static final SensorListener sensorListener;
    private static volatile int lastFix;
    private static final MyUtils.Interval refreshInterval;
    private static final LocationTaskRunner locationTaskRunner;
    private static final h6.g_2 fusedCallback;
    private static final h6.g_2 fusedPassiveCallback;
    private static final LocationListener gpsListener;
    private static final LocationListener passiveListener;
    private static final ReentrantLock updateLock;
    private static final Set<MyLocationLayer> listeners;
    private static final LocationCache locationCache;
    private static final AtomicReference<NavigationHandler> activeRecording;
    private static volatile TrackState trackState;
    public static final SensorState settings;
    private static String label;
    private static volatile boolean gpsReady;
    private static final AtomicInteger pendingCount;

    public static double getBatteryLevel(Context context)
    {
        try
        {
            // Returns -1.0 when the context is null or the read throws, so -1.0 is the "unknown"
            // level.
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
        // A zero color from the meter mapping falls back to the accent color.
        return ColorUtils.isNonZero( resolved )
            ? resolved
            : getAccentColor();
    }

    public interface ActivityAction
    {
        public abstract <T extends ActivityMain> void apply(T activity);
    }

    public static boolean isLocationActive()
    {
        return TrackingManager.isSpeedValid() || TrackingManager.isSettingInRange();
    }

    public static boolean needsRestart()
    {
        SensorState state = settings;
        // True when either tracking is inactive or GPS cannot be used.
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
                // The accelerometer is looked up lazily and kept in the reference. On a device
                // without one the lookup repeats on every call and the method returns false.
                AtomicReference<Sensor> reference = accelerometerRef;
                if (reference.get() == null)
                {
                    reference.set(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                }
                if (reference.get() != null)
                {
                    // Callbacks arrive on accelThread. The interval goes from milliseconds to
                    // microseconds, for example 20 ms becomes 20000 µs, and is cast to int as
                    // registerListener expects.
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
            TrackingManager.callback.playBell(AppSettings.getBellType());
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
                // A null receiver registers nothing and returns the current sticky battery intent,
                // or null if there is none.
                Intent intent = context.registerReceiver(null, BatteryCallback.FILTER);
                if (intent != null)
                {
                    double temperature = getBatteryTemperature(intent);
                    double voltage = getBatteryVoltage(intent);
                    Double current = getBatteryCurrent(context);
                    // A null or zero current becomes the same constant that clearAltitude and
                    // resetAltitudeValues write, so update cannot tell a zero reading from a
                    // missing one.
                    double currentValue = current != null && current.doubleValue() != 0.0 ? current.doubleValue() : -8.900295434028806e-308;
                    boolean plugged = isPluggedIn(intent);
                    boolean aboveThreshold = isSpeedAboveThreshold(intent);
                    // The callback is updated only when temperature and voltage pass isValidPair.
                    // Otherwise the method returns false even though the battery intent was read.
                    if (MathUtils.isValidPair(temperature, voltage))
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
        TrackingManager.currentTrack.pauseTotals();
    }

    private static void registerSlowSensorB()
    {
        if (sensorManager != null)
        {
            try
            {
                if (slowSensorB != null)
                {
                    // Registered at the rate for 1000 ms on the shared sensors thread. Unlike
                    // registerSlowSensorA, failures here are not logged.
                    sensorManager.registerListener(sensorListener, slowSensorB, UnitConverter.millisToSensorDelay(1000), sensorsHandlerThread.getHandler());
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
            double value = currentTrack.getCurrentValue();
            if (callback != null)
            {
                callback.setValue(value);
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
        // Double-checked creation: the lock on activeRecording ensures at most one
        // NavigationHandler is made, and the AtomicReference makes it visible to other threads.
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
        return distanceTracker.isReady();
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
        // Not synchronized, so concurrent first calls may both look the string up. A null lookup
        // is retried on the next call, and "" is returned in the meantime.
        if (label == null)
        {
            label = TextOperations.getCachedString( R.string.value_placeholder );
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
            // Removing first keeps repeated calls from stacking duplicate NMEA listeners. A null
            // locationManager throws here, which is logged only when logErrors is set.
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
        return TrackingManager.distanceTracker.isMotionStable();
    }

    public static void endTracking()
    {
        TrackingManager.currentTrack.finishTotals();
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
        // Any value other than 1, such as 0 or 2, becomes 1. Only 1 becomes 0.
        if (AppSettings.getRoaringState() != 1)
        {
            AppSettings.setRoaringState(1);
        }
        else
        {
            AppSettings.setRoaringState(0);
        }
    }

    public static void addCallback(AltitudeState.Snapshot listener, boolean notify)
    {
        TrackingManager.locationTaskRunner.addListener(listener, notify);
    }

    static boolean checkRecording(TrackingManager manager)
    {
        return manager.checkIdleTimeout();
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
        // Double-checked creation on the volatile field. If getCacheDir returns null, the lookup
        // is retried on the next call.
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
        return TrackingManager.distanceTracker.isUnitsSet() && TrackingManager.isUnitModeSet();
    }

    public static void resetTimer()
    {
        currentTrack.resetTimer();
    }

    public static boolean registerProximityListener(SensorEventListener listener)
    {
        if (sensorManager != null)
        {
            try
            {
                // Uses proxThread at the fastest rate. Returns false when the sensor is absent or
                // the manager is missing.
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
        // On the main thread the task runs synchronously and the method reports true. Elsewhere
        // the result is whatever posting to the UI returned.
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
        // All three wake locks are created under wakeLockSync, and each only while its field is
        // still null, so repeated calls never replace a lock that may be held. The GNSS and
        // proximity locks are not reference-counted: one release frees them however often they
        // were acquired. The general lock is reference-counted, so every acquire needs a matching
        // release. If one step throws, the locks already created are kept and the rest stay null
        // until a later call.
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
                    // Left null here so the later blocks fetch the PowerManager only if they need
                    // it. It is looked up at most once per call.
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
        final Boolean signal = booleanSignal.getValue();
        // Either a true signal or gpsOn is enough. A null signal counts as false.
        return (signal != null ? signal.booleanValue() : false) || gpsOn;
    }

    public static void resetAltitudeValues()
    {
        // The chained assignment gives both caches the same value.
        currentTrack.speedCache = currentTrack.powerCache = -8.900295434028806e-308;
    }

    private static void registerFastSensor()
    {
        try
        {
            if (fastSensor != null)
            {
                // Registered at the rate for 200 ms. A null sensorManager makes
                // registerSensorListener return false without throwing.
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
                // The first run starts immediately. Each later run starts delayMs after the
                // previous one finishes. Null comes back when the scheduler does not exist yet or
                // scheduling throws. If a run throws, the executor suppresses all later runs of
                // that task.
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
        locationTaskRunner.finishAll();
    }

    static void releaseWakeLocksOf(TrackingManager manager)
    {
        manager.releaseWakeLocks();
    }

    static void stopPendingSensor()
    {
        unregisterPendingSensor();
    }

    private static void setGpsThrottle(boolean enabled)
    {
        gpsThrottle.setEnabled(enabled);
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
        final Boolean signal = booleanSignal.getValue();
        final boolean isOn = signal != null ? signal.booleanValue() : false;
        // isOn true already makes isGpsOnOrForced true, so this requires the signal itself. For
        // example, gpsOn true with the signal false or null gives false. The signal is read twice,
        // and a change between the reads can make the two disagree.
        return isGpsOnOrForced() && isOn;
    }

    public static void startTrackingForUser(UUID userId, Activity activity, Runnable onNewTrip )
    {
        // The profile is switched before isCurrent is checked, so the check sees the profile state
        // after the switch.
        ProfileManager.switchTo( userId );

        // A null id or the current profile uses the live track. Any other profile uses that
        // profile's stored totals.
        RideTotals dominantTracks = userId == null || ProfileManager.isCurrent( userId )
            ? currentTrack
            : ProfileManager.getSettings( userId );

        // True only when both values are under their limits. For example, 300 and 60 lead to
        // confirmTrackSave, while 600 and 60, or a null totals object, lead to confirmReset.
        final boolean noData = dominantTracks != null &&
            dominantTracks.getTotalDistanceSync() < 500 &&
            dominantTracks.getDurationValue() < 90;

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
        // lockObject serializes service start and stop, so the two calls never interleave.
        synchronized (lockObject)
        {
            ServiceMain.startServiceNow( App.getAppContext() );
        }
    }

    public static void scheduleStateUpdate(boolean force)
    {
        // force is captured, and the update runs through postImmediate, not on the caller's
        // thread.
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
        // Every launch count divisible by 5 qualifies, including 0. The gpsReady latch limits the
        // update check to once until a non-qualifying count resets it.
        if (!Constants.isTestMode() && Prefs.getLaunchCount() % 5 == 0)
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
            // The default of -1 is returned when the setting is absent. Values 0..255 map to 0..1,
            // for example 128 gives about 0.502. A null appContext throws, which is caught, and
            // the result stays -1.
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
        TrackingManager.currentTrack.reset();
        clearStartFlag();

        resetSensorHub();
        // Alerts are paused around the alertHelper reset and the storage flush, then resumed, so
        // nothing is announced from half-reset state.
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
                        // Exceptions from one activity's refresh are swallowed, so they do not
                        // abort the rest of resetAll.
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

        // The location request comes first, then activity recognition inside its first callback,
        // and only after both does tracking resume or start. The same reset runnable is passed as
        // the second callback to both requests.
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
                                    resumeOrStart( getContext() );
                                }
                            },
                            reset
                        );
                    }
                },
                reset
            );
        }
        // The start flag is cleared again here because the steps above may have run between the
        // first clear and now.
        clearStartFlag();
        // lastFix is loaded from the setting only while it holds -1. After that the stored value
        // is written back whenever tracking is allowed.
        if (lastFix == -1) {
            lastFix = AppSettings.getBackgroundTheme();
        }
        if (isTrackingAllowed()) {
            AppSettings.setBackgroundTheme( lastFix );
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

    public static void stopMainService(boolean flag)
    {
        synchronized (lockObject)
        {
            ServiceMain.stopServiceNow( App.getAppContext(), flag );
        }
    }

    /**
     * Runs under updateLock, so concurrent callers apply changes one at a time. It compares the
     * current settings with the values stored from the previous call, and does work only on force,
     * on a changed mode, interval, GPS profile or accuracy, or when a pause request was cleared.
     * If anything throws, the stored values are not updated, so the next call sees the same change
     * again.
     */
    public static void updateState(boolean force)
    {
        ReentrantLock lock = updateLock;
        ThreadUtils.lock(lock);
        try
        {
            long currentInterval = getUpdateInterval();
            // The tracker's interval is converted to whole milliseconds. It must equal
            // getUpdateInterval exactly, or every call counts as an interval change.
            long interval = Math.round(UnitConverter.toMillis(screenStateTracker.getInterval()));
            int mode = AppPrefs.getTrackingMode();
            int gpsProfile = AppPrefs.getGpsProfile();
            boolean highAccuracy = AppSettings.isHighAccuracy();
            // True only when the previous call saw a pause request and this one does not. For
            // example, lastPauseRequested true and pauseRequested false triggers the update.
            boolean pauseCleared = !pauseRequested && lastPauseRequested;
            boolean intervalChanged = interval != currentInterval;
            boolean modeChanged = mode != lastTrackingMode;
            boolean profileChanged = gpsProfile != lastGpsProfile;
            boolean accuracyChanged = highAccuracy != lastHighAccuracy;
            if (force || modeChanged || intervalChanged || profileChanged || accuracyChanged || pauseCleared)
            {
                setDelayMillis(interval);
                // This runs before lastTrackingMode is overwritten, so updateTrackDisplay receives
                // the new mode and the previous one.
                updateTrackDisplay(mode, lastTrackingMode, pauseCleared);
                // Mode 2 stops location updates, mode 3 uses the second update path, any other mode the first one
                if (mode != 2)
                {
                    if (mode != 3)
                    {
                        isPassedTimeout(false, 0L);
                        isTimedOut(true, interval);
                        refreshWakeState(force, interval);
                        // Only this path clears a pending pause request. Modes 2 and 3 keep it, so
                        // it is stored into lastPauseRequested below.
                        pauseRequested = false;
                    }
                    else
                    {
                        isTimedOut(false, 0L);
                        isPassedTimeout(true, interval);
                        stopReceiver();
                        AppPrefs.setPassiveTracking(true);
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
                // This runs later on the urban handler thread, after updateLock is released. Start
                // or stop of the service always happens. The heavier refresh after it happens only
                // for a forced call or a mode change, not for interval, profile, accuracy or pause
                // changes.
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
                            TrackingManager.onSensorsStopped();
                        }
                    }
                );
            }
            // These are recorded even when nothing changed, so a change is acted on once and not
            // on every later call.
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
            ThreadUtils.unlock(lock);
        }
    }

    /**
     * These are instance state. Static helpers such as getSensorLock and checkRecording reach them
     * through a TrackingManager passed in.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final ReentrantLock gpsLock = new ReentrantLock();

    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final ProfileManager preferences = ProfileManager.getInstance();
    private final MapLayers bikeRegistry = MapLayers.getInstance();
    private final AdManager screenState = AdManager.getInstance();
}
