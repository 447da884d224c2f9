package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.config.Intervals;
import app.device.SensorHub;
import app.location.LocationCollector;
import app.log.DebugLog;
import app.map.NavigationHandler;
import app.map2.LocationCache;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.sensors.SensorRegistry;
import app.sound.SoundManager;
import app.util.AppUtils;
import app.util.AsyncTasks;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.DialogResumePrompt;
import com.dorvero.urbanbiker.DialogWait;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.AdManager;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Coordinates ride tracking, background worker threads, announcements and device state.
 */
public class TrackingManager {

    /** Static singleton holder. */
    private static volatile TrackingManager instance;

    /** Service ready flag. */
    private static volatile boolean ready;

    private static final Lock readLock = TrackingManager.rwLock.readLock();
    private static final Lock writeLock = TrackingManager.rwLock.writeLock();

    private static final Object lockObject = new Object();

    private static final ThreadUtils.ThreadPool threadPool = new ThreadUtils.ThreadPool(5, 19, 19, 10000, "UrbanThreadPool");

    private static volatile ScheduledThreadPoolExecutor scheduledExecutor = null;
    private static final Object handlerLock = new Object();
    private static volatile Handler handler = null;
    private static final ThreadUtils.LooperThread handlerThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);
    private static final ThreadUtils.LooperThread priorityHandlerThread = new ThreadUtils.LooperThread("UrbanPriorityHandlerThread", false);
    private static final ThreadUtils.LooperThread locationHandlerThread = new ThreadUtils.LooperThread("UrbanLocationHandlerThread", false);

    private static volatile Context appContext = null;

    private static volatile boolean active = false;

    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    protected static final Lock stateWriteLock = TrackingManager.dataLock.writeLock();

    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    private static final Object fileLock = new Object();
    private static volatile File cacheDir = null;

    static final RideTotals currentTrack = new RideTotals();

    private static volatile boolean gpsActive = false;
    private static volatile DisplayManager displayManager = null;

    /** Handle to the system location manager */
    private static volatile LocationManager locationManager = null;

    private static volatile LocationCollector locationCollector = null;

    /** Handle to the system sensor manager */
    private static volatile SensorManager sensorManager = null;
    static volatile Sensor pressureSensor = null;
    private static volatile Sensor pressureSensor2 = null;

    static volatile boolean recheckSensors = false;

    private static volatile RideSession activeSession = null;
    private static final SensorRegistry sensorRegistry = new SensorRegistry();
    private static final AlertQueue alertQueue = new AlertQueue();
    static final RideStateController distanceTracker = new RideStateController();
    private static final RouteStore routeStore = new RouteStore();
    private static final SatelliteFixGuard audioAnnouncer = new SatelliteFixGuard();

    static volatile ChartStorage storage = null;

    private static final EventState eventState = new EventState();
    private static final NumberOps sessionQueue = new NumberOps();
    public static final ReentrantLock applyLock = new ReentrantLock();

    private static volatile PowerManager.WakeLock screenWakeLock = null;

    /** True if there is a WAKE_LOCK to release. */
    private static volatile boolean wakeLockActive = false;
    static final CurbedBuffer<Boolean> gpsCelebrate;
    static final CurbedBuffer<Boolean> batteryCharging;
    static volatile boolean gpsOn;
    private static volatile boolean batteryOk;
    private static volatile boolean stopping;
    public static final SensorController sensorListener;

    private static volatile com.android.volley.o_2 requestQueue;

    private static final LocationTaskRunner locationTaskRunner;

    private static final LocationCache altitudeFilter;

    private static final AtomicReference<NavigationHandler> activeRecording;
    private static volatile CountdownTask locationWatcher;

    public static final SensorState settings;

    private static volatile boolean gpsReady;

    private static final AtomicInteger activeCount;

    private final ReentrantLock stateLock = new ReentrantLock();
    private final ReentrantLock gpsLock = new ReentrantLock();

    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final ProfileManager currentProfile = ProfileManager.getInstance();
    private final SensorHub recorder = SensorHub.getInstance();
    private final MapLayers mapManager = MapLayers.getInstance();
    private final AdManager adSettings = AdManager.getInstance();

    public interface ActivityAction {
        <T extends ActivityMain> void apply(T main);
    }

    /**
     * Runs under applyLock so only one finish or apply step runs at a time. The cleanup below runs
     * only if the first save succeeded; a failed save leaves sensors, alerts and sounds as they
     * were.
     */
    public static boolean finishTracking() {
        ReentrantLock lock = applyLock;
        ThreadUtils.lock(lock);
        boolean saved = false;

        try {
            // Saves with clear=true, which also empties the location task store before anything is
            // persisted.
            saved = stopInternal(true);

            if (saved) {
                locationTaskRunner.onSessionSaved();
                RideTracker.resetAfterSave();
                // Persists again after the post-save reset, this time without clearing the store.
                // Its result is ignored, so the return value reflects only the first save.
                stopInternal(false);

                forEachMainActivity(new ActivityAction() {
                    @Override
                    public <T extends ActivityMain> void apply(T main) {
                        // Exceptions from one activity are swallowed so the remaining activities
                        // and the resets below still run.
                        if (main != null) {
                            try {
                                main.onTrackingFinished();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                SensorRegistry registry = sensorRegistry;
                if (registry != null) {
                    registry.reset();
                }

                AlertQueue queue = alertQueue;
                if (queue != null) {
                    queue.clear();
                }

                SoundManager.stopAll();
            }
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlock(lock);
        }

        // Can be true even when a later cleanup step threw, because saved is set before those
        // steps run.
        return saved;
    }

    public static boolean announceResource(int actionId, int clickActionId) {
        return announce(AppUtils.getCachedString(actionId), clickActionId);
    }

    static RouteStore getRouteStore() {
        return routeStore;
    }

    /**
     * Returns true if plugged in to charger
     *
     * @see android.os.BatteryManager
     */
    public static boolean isPluggedIn(Intent intentBatteryChanged) {
        // A missing extra reads as -1 and 0 means unplugged; any other value counts as plugged.
        // Exceptions also yield false.
        if (intentBatteryChanged != null) {
            try {
                int plugged = intentBatteryChanged.getIntExtra("plugged", -1);

                if (plugged != -1 && plugged != 0) {
                    return true;
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Besides caches, this removes profile, map, route and primary config directories.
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
        return currentTrack.getDistanceValue();
    }

    /**
     * Uses tracking mode 2, then announces the stop, which speaks only if the stop announcement
     * preference allows it.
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

                // Requires a non-negative level and a positive scale, which rules out division by
                // zero. Example: level 45, scale 50 gives 90.0. Otherwise the result is -1.0.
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
        // Matches the runtime class of what, including subclasses. The first hit in
        // getActivitiesReversed() order is returned; a null argument or no match gives null.
        if (null != what) {
            for (Activity a : TrackingManager.getActivitiesReversed()) {
                try {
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
     * Callers receive the result of copy(), not the live currentTrack.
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
        Prefs.clearAltitudeLastFor(uuid);
    }

    /**
     * Each mode has its own preference gate, and unknown modes are never enabled. force bypasses
     * every gate, including muting, and the message is always spoken.
     */
    public static boolean announceIfEnabled(final CharSequence message, final int mode, final boolean force) {
        boolean enabled;

        switch (mode) {
            case 2:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechStartEnabled();
                break;
            case 3:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechPauseEnabled();
                break;
            case 4:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechStopEnabled();
                break;
            case 5:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechAlertEnabled();
                break;
            case 6:
                // Unlike the other modes, this one does not require speech to be enabled: either
                // the always-on or the alert preference is enough.
                enabled = AppPrefs.isSpeechAlwaysOn() || Prefs.isSpeechAlertEnabled();
                break;
            case 7:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechGpsEnabled();
                break;
            case 8:
                enabled = Prefs.isSpeechEnabled() && Prefs.isSpeechLapEnabled();
                break;
            case 9:
                // Depends only on the forced preference, not on isSpeechEnabled().
                enabled = Prefs.isSpeechForced();
                break;
            default:
                enabled = false;
                break;
        }

        if (enabled) {
            final SensorState state = settings;

            // While navigation is enabled, the mute flag overrides the preference result for every
            // mode.
            if (state.navEnabled.get()) {
                enabled = !state.announcementsMuted.get();
            }
        }

        if (!enabled && !force) {
            return false;
        }

        // Reached when enabled, or when force is set; the return value then says only that
        // speaking was requested.
        speak(message, mode);

        return true;
    }

    static com.android.volley.o_2 getRequestQueue() {
        return requestQueue;
    }

    /**
     * Reads current battery temperature (Celsius)
     */
    public static double getBatteryTemperature(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                // Integer.MIN_VALUE marks a missing extra. The reading is in tenths of a degree,
                // so 253 gives 25.3.
                int temperature = intentBatteryChanged.getIntExtra("temperature", Integer.MIN_VALUE);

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
        return currentTrack.getTotalDurationFast();
    }

    private static void announceStop() {
        announceResource(R.string.speechTrackingStop, 4);
    }

    public static boolean isCharging() {
        final Boolean charging = batteryCharging.getValue();

        // Parsed as (charging != null && charging) || external power. An empty buffer counts as
        // not charging unless SensorHub reports external power.
        return charging != null && charging || SensorHub.isExternalPower();
    }

    public static void setSpeed(double speed) {
        altitudeFilter.setAccuracy(speed);
    }

    /**
     * immediate selects submitImmediate, otherwise submit. The result is the pool's acceptance, or
     * false without a pool.
     */
    public static boolean postTask(final Runnable task, final boolean immediate) {
        final ThreadUtils.ThreadPool pool = threadPool;

        if (pool != null) {
            if (immediate) {
                return pool.submitImmediate(task);
            }

            return pool.submit(task);
        }

        return false;
    }

    private static void resetLocationState() {
        Prefs.setAltitudeLast(null);
        Prefs.setLastLocation(null);
    }

    private void startServices() {
        ThreadUtils.lock(gpsLock);

        try {
            initServices();
            locationTaskRunner.start();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        } finally {
            ThreadUtils.unlock(gpsLock);
        }
    }

    static void setActiveSession(final RideSession session) {
        activeSession = session;
    }

    /**
     * Reads current battery voltage (in V)
     */
    public static double getBatteryVoltage(Intent intentBatteryChanged) {
        if (intentBatteryChanged != null) {
            try {
                int voltage = intentBatteryChanged.getIntExtra("voltage", -1);

                // Readings above 1000 are taken as millivolts, so 3850 gives 3.85 V; readings from
                // 1 to 1000 are returned unchanged. Zero, negative or missing values give the
                // sentinel.
                if (0 < voltage) {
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
        return currentTrack.getDistanceFromGnssValue();
    }

    /**
     * Runs on the pool's immediate path. prepareForPrompt() runs before the dialog, and the mode
     * is applied only through onComplete.
     */
    public static void showResumePrompt(final Context ctx, final int mode) {
        postImmediate(new Runnable() {

            @Override
            public void run() {
                prepareForPrompt();

                Runnable onComplete = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The order is set the mode, offer GPS settings, then apply the mode.
                            // A failure in any step skips the rest and is logged.
                            setTrackingMode(mode);
                            showGpsSettingsIfNeeded(ctx);
                            applyMode(mode);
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
        altitudeFilter.setAltitude(altitude);
    }

    public static boolean postImmediate(final Runnable task) {
        return postTask(task, true);
    }

    private static void resetUuidState(final UUID uuid) {
        Prefs.setAltitudeLastFor(uuid, null);
        Prefs.setLastLocationFor(uuid, null);
    }

    /** Starts the background worker loop that drives the periodic tasks. */
    private void startWorkerThread() {
        // The worker is a plain thread, not pool-managed; it keeps looping until isWorkerDone() or
        // shutdown.
        new Thread() {
            private final ThreadUtils.StopWaiter stopWaiter = new ThreadUtils.StopWaiter() {
                @Override
                protected boolean shouldStop() {
                    return TrackingManager.isShuttingDown();
                }
            };

            // Fires at most every 30 s.
            private final ThreadUtils.ThrottledRunner locationTask = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(30.0), new Runnable() {
                private final ThreadUtils.OneShotTask task = new ThreadUtils.OneShotTask(40) {
                    private volatile LocationEx lastLocation = null;

                    @Override
                    public void run() {
                        try {
                            TrackingManager.refreshLocation();
                            LocationEx location = TrackingManager.getLastLocation();

                            // The comparison is by reference. A new object with the same
                            // coordinates is still saved, while the same object returned twice is
                            // saved only once.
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

            private final ThreadUtils.ThrottledRunner refreshTask = new ThreadUtils.ThrottledRunner(Intervals.refreshInterval, new Runnable() {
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
                    // Throttling counts the attempt even when shouldRefresh() is false, so a
                    // skipped refresh waits for the next interval.
                    if (TrackingManager.shouldRefresh(TrackingManager.this)) {
                        task.execute();
                    }
                }
            });

            private final ThreadUtils.OneShotTask storeTask = new ThreadUtils.OneShotTask(10) {
                @Override
                public void run() {
                    try {
                        TrackingManager.getRouteStore().flush();
                        TrackingManager.getAudioAnnouncer().check();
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
                            if (TrackingManager.getSensorPoller() != null) {
                                TrackingManager.getSensorPoller().poll();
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

            private final ThreadUtils.OneShotTask sensorCheckTask = new ThreadUtils.OneShotTask(10) {
                @Override
                public void run() {
                    try {
                        TrackingManager.checkSensors();

                        // Stats are persisted only when marked dirty, which avoids a write on
                        // every 500 ms pass.
                        if (TrackingManager.currentTrack.isDirty()) {
                            TrackingManager.persistStats();
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }
                }
            };

            private final ThreadUtils.ThrottledRunner deviceTask = new ThreadUtils.ThrottledRunner(SensorHub.updateInterval, new Runnable() {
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
                    TrackingManager.runPeriodicCheck(TrackingManager.this);
                }
            });

            // Fires at most every 2.5 s, and the eco timer is updated only while eco mode is off.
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
                // tryLock makes a second started worker return at once instead of running a
                // parallel loop; the lock is released in finally on every exit path.
                if (ThreadUtils.tryLock(TrackingManager.getWorkerLock(TrackingManager.this))) {
                    try {
                        Prefs.initialize(TrackingManager.getContext());

                        final SensorState state = TrackingManager.settings;
                        // The first refresh passes 0L and true; later passes use the current time
                        // and false. The UI is unblocked only after this initial refresh and rate
                        // setup.
                        state.refresh(TrackingManager.getInstanceOrNull(), 0L, true);
                        state.setRateMode();

                        TrackingManager.setUiBlocked(false);

                        // Shutdown is checked at the top of every pass, so a pass already in
                        // progress finishes before the thread returns.
                        do {
                            if (TrackingManager.isShuttingDown()) {
                                return;
                            }

                            final long now = MyUtils.now();

                            TrackingManager.settings.refresh(TrackingManager.getInstanceOrNull(), now, false);

                            // ThrottledRunners fire at most once per their own interval, checked
                            // against this pass's now. OneShotTasks such as storeTask and
                            // sensorCheckTask are invoked every pass.
                            periodicCheckTask.tryRun(now);
                            locationTask.tryRun(now);
                            refreshTask.tryRun(now);
                            taskScheduler.updateTick(now);
                            pollTask.tryRun(now);
                            storeTask.execute();
                            sensorCheckTask.execute();
                            deviceTask.tryRun(now);
                            ecoTimerTask.tryRun(now);

                            TrackingManager.getScreenController().update(now);
                            TrackingManager.distanceTracker.updateAt(now);
                            TrackingManager.periodicTick();
                            TrackingManager.getEventState().tick(now);

                            // Sleeps about 500 ms between passes; the waiter checks
                            // isShuttingDown() so a shutdown is not held up by the full wait.
                            stopWaiter.waitFor(500L);
                        } while (!TrackingManager.isWorkerDone(TrackingManager.this));
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    } finally {
                        ThreadUtils.unlock(TrackingManager.getWorkerLock(TrackingManager.this));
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
                            ProfileManager.saveCurrent();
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
                        // With eco mode off, cleanup is throttled to the 30 s watchdog. With eco
                        // mode on, it runs whenever gpsTask fires, up to once per second.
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

                /**
                 * lastTick is stored before gpsTask runs so the watchdog throttle compares against
                 * this pass's time. synchronized keeps the two steps together if ticks come from
                 * more than one thread.
                 */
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

    /**
     * The three runnables show the wait dialog, stop the trip in the background, then finish up.
     * The AtomicBoolean carries the background result to the final step.
     */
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

                // A null uuid or the current profile's uuid stops the current trip; any other uuid
                // stops that trip by id.
                if (null != uuid && (!ProfileManager.isCurrent(uuid))) {
                    success = stopTripById(uuid);
                } else {
                    success = stopCurrentTrip();
                }

                result.set(success);
            }
        }, new Runnable() {

            @Override
            public void run() {
                // The callback runs before the wait dialog is hidden. The finish counter and
                // rating prompt happen only after a successful save.
                ThreadUtils.runSafe(callback);

                DialogWait.hideWait();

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

    /**
     * While busy, ActivityMain instances are refreshed in the first loop and skipped in the
     * second, so each activity gets at most one refresh per call.
     */
    private static void notifyActivities() {
        boolean ui = isBusy();

        if (ui) {
            for (final Activity a : getActivities()) {
                try {
                    if (a instanceof ActivityMain) {
                        final Refreshable r = (Refreshable) a;

                        // Refreshes are posted to the UI thread and wrapped so an exception in one
                        // does not escape.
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
                // When not busy, ActivityMain instances are refreshed here too, but only if they
                // implement Refreshable.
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
        return currentTrack.getRawMaxPower();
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

    /**
     * Passes the current screenWakeLock field, which may be null.
     */
    public static boolean postWithWakeLock(final Runnable task) {
        final ThreadUtils.ThreadPool pool = threadPool;

        if (null != pool) {
            return pool.submitWithWakeLock(task, screenWakeLock);
        }

        return false;
    }

    /**
     * Order matters. The store is cleared first when requested, then the sensor hub persists, then
     * the profile is saved. Storage is committed only if the profile save succeeded. With no
     * storage, the result is just the profile save.
     */
    private static boolean stopInternal(boolean clear) {
        if (clear) {
            locationTaskRunner.clearStore();
        }

        SensorHub.persist(clear);

        boolean result = ProfileManager.saveCurrentProfile(clear);

        if (result && null != storage) {
            result = storage.commit();
        }

        return result;
    }
}
