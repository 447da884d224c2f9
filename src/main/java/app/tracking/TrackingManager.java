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
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.ConfirmDialog;

import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.ThreadUtils.ExecutorTask;
import app.collect.ThreadUtils.LooperThread;
import app.collect.ThreadUtils.ThreadPool;
import app.collect.ThreadUtils.ThrottleGate;
import app.collect.ThreadUtils.ThrottledRunner;
import app.collect.UnitConverter;
import collection.CompactSet;
import app.map2.LocationCache;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import data.StorageVolumes;
import display.FixModeListener;
import gps.GpsMonitor;
import location.FusedLocationCallback;
import location.FusedLocationSource;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.map.NavigationHandler;
import numbers.DoubleUtils;
import app.prefs.Prefs;
import sensors.SensorHub;
import app.sound.SoundManager;
import app.sound.TallyAnnouncer;
import text.Strings;
import widget.WidgetUpdater;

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

/**
 * Nearly all tracking state is static and shared across the process. The single instance comes
 * from a private constructor and holds the shutdown receiver, the profile-change task and
 * references to other singletons. Fields are touched from several looper and pool threads, hence
 * the volatile fields and explicit locks.
 */
public class TrackingManager
{
    private static volatile TrackingManager instance;
    private static volatile boolean instanceCreated;

    private static final ReadWriteLock rwLock = new ProfileReadWriteLock();
    private static final Lock readLock = TrackingManager.rwLock.readLock();
    private static final Lock writeLock = TrackingManager.rwLock.writeLock();

    private static final Object lockObject = new Object();
    private static final ThreadPool threadPool = new ThreadPool(5, 19, 19, 10000, "UrbanThreadPool");

    private static volatile ScheduledThreadPoolExecutor scheduler = null;

    private static final Object handlerLock = new Object();
    private static volatile Handler handler = null;
    private static final LooperThread handlerThread = new LooperThread("UrbanHandlerThread", false);
    private static final LooperThread priorityHandlerThread = new LooperThread("UrbanPriorityHandlerThread", false);
    private static final LooperThread locationHandlerThread = new LooperThread("UrbanLocationHandlerThread", false);
    private static final LooperThread sensorsHandlerThread = new LooperThread("UrbanSensorsHandlerThread", false);
    private static final LooperThread accelerometerThread = new LooperThread("UrbanSensorsHandlerThreadAcc", false);
    private static final LooperThread proxThread = new LooperThread("UrbanSensorsHandlerThreadProx", false);
    private static volatile Context appContext = null;
    /**
     * The linked set keeps activities in the order they were added, which is the order
     * notifications reach them.
     */
    private static final HashSet<Activity> activities = new LinkedHashSet<>();

    private static volatile boolean ready = false;
    private static volatile boolean active = false;

    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    protected static final Lock stateReadLock = TrackingManager.dataLock.readLock();
    protected static final Lock stateWriteLock = TrackingManager.dataLock.writeLock();

    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    private static final Object fileLock = new Object();
    private static volatile File cacheDir = null;

    static final RideTotals currentTrack = new RideTotals();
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
    public static volatile int fixState = -1;
    private static volatile Location lastLocation = null;

    static volatile boolean locationActive = false;
    private static volatile FlashController activeSession = null;
    private static volatile SoundManager callback = null;

    private static volatile Vibrator vibrator = null;
    private static final TallyAnnouncer alertManager = new TallyAnnouncer();
    private static final GpsStatusAnnouncer alertHelper = new GpsStatusAnnouncer();
    static final RideStateController distanceTracker = new RideStateController();
    private static final GpsThrottle eventState = new GpsThrottle();
    private static final LocationWatchdog batteryHelper = new LocationWatchdog();
    private static final SatelliteFixGuard audioAnnouncer = new SatelliteFixGuard();
    static volatile ChartStorage storage = null;

    private static volatile int currentMode = -1;
    private static volatile long updateIntervalMs = 750L;
    private static volatile int lastRecordCount = 0;
    private static volatile boolean batteryOk = false;
    private static volatile boolean serviceStarted = false;
    private static volatile boolean serviceStopping = false;
    private static volatile int retryCount = 0;
    private static final ScreenStateTracker alarmState = new ScreenStateTracker();
    private static final FusedLocationRequester sensorCollector = new FusedLocationRequester();
    private static final MediaSessionHandler dataRecorder = new MediaSessionHandler();
    public static final UnitConverter.Limits limits = new UnitConverter.Limits();
    private static volatile boolean showClock = false;
    private static final NumberOps sessionQueue = new NumberOps();
    private static volatile long startTime = 0L;
    private static final NumberOps altitudeFilter2 = new NumberOps();
    private static volatile long altitudeTime = 0L;
    private static final NumberOps dispatcher = new NumberOps();
    /**
     * getLastFixTime returns Long.MIN_VALUE until this field is set.
     */
    private static volatile long lastFixTime = Long.MIN_VALUE;
    private static volatile boolean locking = false;
    public static final ReentrantLock applyLock = new ReentrantLock();

    private static final Object wakeLockLock = new Object();
    private static volatile PowerManager.WakeLock partialWakeLock = null;
    private static volatile PowerManager.WakeLock screenWakeLock = null;
    private static volatile PowerManager.WakeLock alarmWakeLock = null;
    private static volatile boolean lastCharging = false;
    private static volatile boolean gpsOn = false;

    static final CurbedBuffer<Boolean> booleanSignal = new CurbedBuffer<>(0L, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>()
    {
        @Override
        public void dispatch(Boolean value, long time)
        {
        }
    }).setFallback(Boolean.FALSE, 30L, TimeUnit.SECONDS);

    static final CurbedBuffer<Boolean> chargingState = new CurbedBuffer<>(0L, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>()
    {
        @Override
        public void dispatch(Boolean value, long time)
        {
        }
    }).setFallback(Boolean.FALSE, 30L, TimeUnit.SECONDS);

    static volatile boolean batteryCharging = false;
    private static volatile boolean lightAvailable = false;
    private static volatile boolean bluetoothOn = false;

    public static final SensorController sensorListener = new SensorController();

    private static volatile GpsMonitor gpsMonitor = null;
    private static volatile BatteryManager batteryManager = null;
    private static volatile com.android.volley.o_2 requestQueue = null;
    private static volatile int lastFix = -1;
    private static volatile Integer accentColor = null;

    private static final MyUtils.DelayedRunner restartToast = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastForce(R.string.toastRestartRequired);
        }
    });

    /**
     * 10080 minutes is 7 days, or 604,800,000 ms.
     */
    private static final MyUtils.DelayedRunner gpsLoop = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showToastForce(R.string.toastMapClickInfo);
        }
    }, UnitConverter.minutesToMillis(10080.0));

    /**
     * 30 minutes is 1,800,000 ms.
     */
    private static final MyUtils.DelayedRunner batteryAlert = new MyUtils.DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            TrackingManager.showBatteryFreezingAlert();
        }
    }, UnitConverter.minutesToMillis(30.0));

    private static final LocationTracker locationTaskRunner = new LocationTracker();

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

    private static final FusedLocationCallback fusedCallbackFiltered = new FusedLocationCallback()
    {
        @Override
        public void onAvailability(LocationAvailability locationAvailability)
        {
            // The GPS mode is read on every callback, so switching away from mode 3 silences this
            // callback without unregistering it.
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

    private static final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Every callback initializes Prefs first, so the reads below do not depend on another
            // path having done so.
            Prefs.initialize(TrackingManager.getContext());

            if ((null != location) && TrackingManager.isProviderSupported(location.getProvider()))
            {
                TrackingManager.getTrackStats().onLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Prefs.initialize(TrackingManager.getContext());

            // A disabled provider adds a sensor record and an enabled provider removes it. Keep
            // these two handlers paired.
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

    private static final LocationListener locationListener2 = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            Prefs.initialize(TrackingManager.getContext());

            // Like the fused filtered callback, this listener forwards fixes only while the GPS
            // mode is 3.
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

        // Status changes are ignored by the filtered listener.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    };

    private static final ReentrantLock sensorLock = new ReentrantLock();

    private static final Set<MyLocationLayer> listeners = new CompactSet<>();
    private static final LocationCache altitudeFilter = new LocationCache();
    private static final AtomicReference<NavigationHandler> activeRecording = new AtomicReference<>(null);

    private static volatile CountdownTask locationWatcher = null;

    public static final SensorState settings = new SensorState();
    private static String label = null;

    private static volatile boolean gpsReady = false;
    private static final AtomicInteger activeCount = new AtomicInteger(0);

    private static final ExecutorTask applyPrefsThread = new ExecutorTask(10, "UrbanApplyPrefsThread")
    {
        @Override
        public void run()
        {
            try
            {
                // Preferences are loaded before they are applied. Failures are logged so the
                // executor task itself keeps running.
                TrackingManager.loadPreferences();
                TrackingManager.applyPreferences();
            }
            catch (Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
    };

    /**
     * The throttle period is 1000 ms, passed as 1,000,000,000 ns.
     */
    private static final ThrottledRunner cacheConfig = new ThrottledRunner(UnitConverter.millisecondsToNanoseconds(1000L), new Runnable()
    {
        private final AtomicBoolean wasActive = new AtomicBoolean(false);

        private final ThrottleGate gate = new ThrottleGate()
        {
            @Override
            protected boolean isStable()
            {
                // The gate counts as stable only while the track's average power is valid.
                return SensorHub.isValidPower(TrackingManager.getTrackAverage());
            }
        };

        // Inactive states always pass; active ones only when the gate lets them through.
        private boolean shouldRun(boolean active, long now)
        {
            if (gate.updateAt(active, now))
            {
                return true;
            }

            return !active;
        }

        @Override
        public void run()
        {
            boolean trackingActive = TrackingManager.canStart();
            long timestamp = MyUtils.now();

            if (shouldRun(trackingActive, timestamp))
            {
                // This runs while tracking is active, plus exactly once after it stops. The
                // compareAndSet(true, false) consumes the flag, so an inactive state writes one
                // closing fix and then nothing more until tracking becomes active again.
                if (trackingActive || wasActive.compareAndSet(true, false))
                {
                    // This records whether this pass was active. After an active pass the flag
                    // goes false to true. After the closing inactive pass it is already false, so
                    // this call does nothing. Reordering this line before the check above would
                    // break the single closing write.
                    wasActive.compareAndSet(false, trackingActive);

                    RideTotals rideStats = TrackingManager.currentTrack;
                    TrackingManager.getTrackStats().addFix(timestamp, rideStats.altitudeMax, rideStats.getMaxSpeedRaw(), rideStats.getTotalDistanceSync(), rideStats.getDurationValue());
                }
            }
        }
    });

    private final ReentrantLock stateLock = new ReentrantLock();
    private final ReentrantLock serviceLock = new ReentrantLock();

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the system shutdown broadcast is acted on. A null context or intent is ignored.
            if ((null != context) && (null != intent) && Intent.ACTION_SHUTDOWN.equals(intent.getAction()))
            {
                Prefs.initialize(context);
                AppPrefs.setWasEndedForcefully(false);

                // A failure here is logged so the receiver still returns normally.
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

    private final ExecutorTask profileChangeThread = new ExecutorTask(10, "UrbanProfileChangeThread")
    {
        @Override
        public void run()
        {
            TrackingManager.clearTrackData();
        }
    };

    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final ProfileManager preferences = ProfileManager.getInstance();
    private final SensorHub clock = SensorHub.getInstance();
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

    private static void applySettings()
    {
        applySettings(false, false, false);
    }

    public static void showBatteryFreezingAlert()
    {
        DialogActivityAlert.show(App.getAppContext(), "com.dorvero.intent.action.dialogBatteryTemperatureFreezing");
    }

    public static long getLastFixTime()
    {
        return lastFixTime;
    }

    public static void showResumeDialog(final Context context)
    {
        runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                // Unlike resumeOrPrompt, this always shows the prompt, whatever restoreState
                // returns.
                TrackingManager.restoreState();

                Runnable resume = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            TrackingManager.resumeTracking();
                            TrackingManager.startService(context);
                        }
                        catch (Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }
                    }
                };

                DialogResumePrompt.showTrackEnded(context, resume);
            }
        });
    }

    /**
     * Null locations, unsupported providers and non-finite values are rejected. Accepted altitudes
     * lie between -5000 and 20000 inclusive.
     */
    public static boolean hasValidAltitude(LocationEx location)
    {
        if ((null != location) && location.hasAltitudeValue() && isProviderSupported(location.getProvider()))
        {
            double altitude = location.getAltitudeValue();

            if (DoubleUtils.isValid(altitude) && (altitude <= 20000.0) && (altitude >= -5000.0))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty preference falls back to the root of the first storage volume. With no volumes, the
     * preference value is returned as is.
     */
    public static String getStorageFolder()
    {
        String path = AppPrefs.getStorageFolder();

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
        showText(Strings.get(nResourceId), dropFrames);
    }

    public static void postToTracker(Runnable runnable)
    {
        locationTaskRunner.execute(runnable);
    }

    /**
     * The mode is stored and persisted before any activity is notified, so listeners see the saved
     * value.
     */
    public static void setFixMode(int mode, boolean animate)
    {
        try
        {
            lastFix = mode;
            Prefs.setFixMode(mode);

            for (Activity activity : getActivities())
            {
                // Each activity is isolated, so one failing listener does not stop the others from
                // being notified.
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

    private static void applySettings(boolean initial, boolean force, boolean restoreLocation)
    {
        try
        {
            // Nothing is applied until the singleton exists. Any exception is logged and the
            // remaining steps are skipped.
            if (instance != null)
            {
                double thresholdLow = getThresholdLow();
                double thresholdHigh = getThresholdHigh();

                if ((!(thresholdLow > 0.0) || !(limits.thresholdLow <= 0.0)) && (thresholdLow <= 0.0))
                {
                    double previous = limits.thresholdLow;
                }

                // Negative thresholds are clamped to 0.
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

                applySensorSettings();

                if (activeSession != null)
                {
                    activeSession.refresh();
                }

                // The factor is squared, so the sensitivity effect grows quadratically. For
                // example, sensitivity 5 gives 5 / 10 + 1 = 1.5, which becomes 2.25.
                sensorListener.sensitivityFactor = Prefs.getSensitivity() / 10.0F + 1.0F;
                sensorListener.sensitivityFactor *= sensorListener.sensitivityFactor;

                // The brightness scale runs linearly from 0.65 at level 0. For example, level 10
                // gives 10 / 10 * 0.15 + 0.65 = 0.8.
                RideTracker.setBrightnessScale(Prefs.getBrightnessLevel() / 10.0F * 0.15F + 0.65);

                settings.units.distanceImperial = isImperial(AppPrefs.getDistanceUnits());
                settings.units.speedImperial = isImperial(AppPrefs.getSpeedUnits());
                settings.units.altitudeImperial = isImperial(AppPrefs.getAltitudeUnits());
                settings.units.weightImperial = isImperial(AppPrefs.getWeightUnits());
                settings.units.otherImperial = isImperial(AppPrefs.getOtherUnits());
                settings.units.energyUnits = Prefs.getUnitsEnergy();
                settings.units.powerUnits = Prefs.getUnitsPower();
                settings.units.slopeUnits = AppPrefs.getSlopeUnits();

                showClock = Prefs.isShowClock();

                if (alertManager != null)
                {
                    alertManager.applySettings();
                }

                applyKeepScreenOn();

                if (Prefs.isStartOnBoot())
                {
                    Receiver.enable(appContext);
                }
                else
                {
                    Receiver.disable(appContext);
                }

                if (initial)
                {
                    // Sensor calibration is loaded only on the initial pass, under sensorLock.
                    // Later settings changes keep the calibration already in memory.
                    ThreadUtils.lock(sensorLock);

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
                        ThreadUtils.unlock(sensorLock);
                    }
                }

                settings.autoPauseEnabled = Prefs.isAutoPauseEnabled();
                settings.trackRecording = AppPrefs.isTrackRecording();
                settings.keepScreenOn = Prefs.isKeepScreenOn();
                settings.wheelCircumference = AppPrefs.getWheelCircumference();
                settings.bikeWeight = AppPrefs.getBikeWeight();
                settings.riderWeight = Prefs.getRiderWeight();
                settings.maxHeartRate = Prefs.getMaxHeartRate();
                settings.restHeartRate = Prefs.getRestHeartRate();
                settings.age = Prefs.getAge();
                settings.ftp = Prefs.getFtp();
                settings.autoLap = Prefs.getAutoLap();
                settings.batterySaver = AppPrefs.isBatterySaver();
                settings.voiceEnabled = Prefs.isVoiceEnabled();
                settings.voiceInterval = Prefs.getVoiceInterval();
                settings.vibrationEnabled = Prefs.isVibrationEnabled();
                settings.lightSensorEnabled = Prefs.isLightSensorEnabled();

                applyOrientation();

                settings.update(getInstance(), 0L, true);

                updateNotification();

                if (storage != null)
                {
                    storage.refresh();
                }

                setFixMode(Prefs.getFixMode(), false);

                if (isNavigationActive())
                {
                    getNavigation().refresh();
                }

                WidgetUpdater.update();
                RideTracker.onSettingsChanged();

                if (initial && restoreLocation)
                {
                    // The resume count rises only on the initial pass that restores the location,
                    // never on later settings changes.
                    currentTrack.resumeCount += 1L;

                    LocationEx last = Prefs.getLastLocation();

                    if (last != null)
                    {
                        long time = MyUtils.getTimestamp(last);

                        // A saved location is restored only if it has a real timestamp that is at
                        // most 10 seconds (10,000 ms) old. Older fixes are not replayed.
                        if ((time > Long.MIN_VALUE) && MyUtils.isRecent(time, UnitConverter.secondsToMillis(10.0)))
                        {
                            locationTaskRunner.restoreLocation(last, time);
                        }
                    }
                }

                // The location restore above must come before this restart, so the restored fix is
                // in place when updates begin. Updates are restarted unconditionally on the first
                // pass or when forced.
                restartLocationUpdates(initial || force);

                // The service starts last, and only on the initial pass, after limits, units,
                // settings and location updates are applied.
                if (initial)
                {
                    startService(appContext);
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * With an activity, the reset waits for confirmation, and cancelling still runs onDone so the
     * caller always gets its callback. Without an activity, the reset happens at once.
     */
    public static void confirmReset(final UUID profileId, final Activity activity, final Runnable onDone)
    {
        if (activity != null)
        {
            // For a profile other than the current one, the message depends on that profile's
            // track. Otherwise it depends on the current track.
            boolean hasTrack = ((profileId != null) && !ProfileManager.isCurrent(profileId)) ? hasTrack(profileId) : hasTrack();

            new ConfirmDialog(activity).onConfirm(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TrackingManager.reset(profileId, activity, onDone);
                }
            }).onCancel(new DialogInterface.OnClickListener()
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
                    .message(hasTrack ? R.string.dialogResetMessage : R.string.dialogResetNoTrackMessage).showDialog();
            return;
        }

        reset(profileId, activity, onDone);

        // onCurrentReset runs only when the reset targets the current profile, or when no profile
        // is given.
        if ((profileId != null) && !ProfileManager.isCurrent(profileId))
        {
            return;
        }

        onCurrentReset();
    }

    public static RideTotals getCurrentTrack()
    {
        return currentTrack;
    }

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
                            TrackingManager.resumeTracking();
                            TrackingManager.startService(context);
                        }
                        catch (Exception e)
                        {
                            DebugLog.logThrowable(e);
                        }
                    }
                };

                // A paused track whose state was not restored is paused again and the user is
                // asked. In every other case tracking resumes without a prompt.
                if (!restored && TrackingManager.hasPausedTrack())
                {
                    TrackingManager.pauseTracking();
                    DialogResumePrompt.showResumePrompt(context, resume);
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

    public static void postToHandler(Runnable runnable)
    {
        ThreadUtils.post(handler, runnable);
    }

    public static boolean canUseLocation()
    {
        return isLocationEnabled() && hasLocationPermission();
    }

    public static boolean isPartialWakeLockHeld()
    {
        return MyUtils.isHeld(partialWakeLock);
    }

    static LocationListener getFilteredLocationListener()
    {
        return locationListener2;
    }
}
