package app.tracking;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import androidx.appcompat.app.AlertDialog;
import app.collect.CurbedBuffer;
import app.collect.NumberOps;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.layout.Identifiable;
import app.layout.LayoutManager;
import app.log.DebugLog;
import app.map2.MapLayers;
import app.map2.MyLocationLayer;
import app.meter.RideTotals;
import app.monitor.StateMonitor;
import app.prefs.Prefs;
import app.sensors.SensorHub;
import app.sound.TallyAnnouncer;
import app.time.TimeUtils;
import app.ui.AutoDismisser;
import app.util.AppUtils;
import app.util.AsyncTasks;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.DialogResumePrompt;
import com.dorvero.urbanbiker.DialogWait;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.model.LocationEx;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.PlaceStore;
import com.dorvero.urbanbiker.ui.ButtonBarLayout;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.GpsButtonLayout;
import com.dorvero.urbanbiker.ui.MapPanel;
import lib.sublimis.ui.BitmapCache;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import lib.sublimis.utils.MyUtils;

/**
 * The singleton manager that owns sensors, worker threads, the pending GPS job
 * and location listeners.
 */
public class TrackingManager {

    private static volatile TrackingManager instance;
    private static volatile boolean ready;
    private static final ReadWriteLock rwLock = new ProfileReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();
    private static final Object lockObject = new Object();
    private static final ThreadUtils.ThreadPool threadPool = new ThreadUtils.ThreadPool(5, 19, 19, 10000, "UrbanThreadPool");
    private static volatile ScheduledThreadPoolExecutor scheduler = null;
    private static final Object handlerLock = new Object();
    private static volatile Handler handler = null;
    private static final ThreadUtils.LooperThread handlerThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);
    private static final ThreadUtils.LooperThread priorityHandlerThread = new ThreadUtils.LooperThread("UrbanPriorityHandlerThread", false);
    private static final ThreadUtils.LooperThread locationHandlerThread = new ThreadUtils.LooperThread("UrbanLocationHandlerThread", false);
    private static final ThreadUtils.LooperThread sensorsHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThread", false);
    private static final ThreadUtils.LooperThread accelerometerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);
    private static final ThreadUtils.LooperThread proxThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadProx", false);
    private static volatile Context appContext = null;
    private static final HashSet<Activity> activities = new LinkedHashSet<Activity>();
    protected static final Lock stateWriteLock = dataLock.writeLock();
    private static final BitmapCache uiHelper = BitmapCache.getInstance();
    private static volatile DisplayManager displayManager = null;
    private static volatile StateMonitor stateMonitor = null;
    private static volatile long lastTimestamp = 0L;
    private static volatile SensorManager sensorManager = null;
    static volatile Sensor pressureSensor = null;
    static volatile Sensor accelSensor = null;
    static volatile Sensor magneticSensor = null;
    static volatile Sensor proximitySensor = null;
    private static volatile Sensor rotationSensor = null;
    private static volatile Location lastLocation = null;
    static volatile boolean trackingActive = false;
    private static volatile RideRecorder activeSession = null;
    private static volatile Vibrator vibrator = null;
    private static final TallyAnnouncer alertManager = new TallyAnnouncer();
    private static final GpsStatusAnnouncer alertHelper = new GpsStatusAnnouncer();
    private static final LocationWatchdog batteryHelper = new LocationWatchdog();
    private static final SatelliteFixGuard audioAnnouncer = new SatelliteFixGuard();
    static volatile ChartStorage storage = null;
    private static volatile int currentMode = -1;
    private static volatile long updateIntervalMs = 750L;
    private static volatile int lastRecordCount = 0;
    private static volatile boolean gpsOn = false;
    private static volatile int retryCount = 0;
    private static final ScreenStateTracker alarmState = new ScreenStateTracker();
    private static final FusedLocationRequester sensorCollector = new FusedLocationRequester();
    private static final MediaSessionHandler dataRecorder = new MediaSessionHandler();
    public static final UnitConverter.Snapshot clock2 = new UnitConverter.Snapshot();
    private static volatile boolean accuracyFlag = false;
    private static final NumberOps sessionQueue = new NumberOps();
    private static volatile long startTime = 0L;
    private static final NumberOps altitudeFilter2 = new NumberOps();
    private static volatile long altitudeTime = 0L;
    private static final NumberOps speedFilter = new NumberOps();
    private static volatile long lastSpeedMillis = Long.MIN_VALUE;
    private static volatile PowerManager.WakeLock alarmWakeLock = null;
    private static volatile boolean lightAvailable = false;
    static volatile boolean batteryCharging;
    private static volatile boolean enableLocks;
    public static final SensorController sensorController;
    private static volatile Integer accentColor;
    private static final MyUtils.ToastGate restartToast;
    private static final TrackStats locationTaskRunner;
    private static final Set<MyLocationLayer> listeners;
    private static volatile CountdownTask locationWatcher;
    public static final SpeedState settings;
    private static final AtomicInteger activeCount;
    private static final ThreadUtils.ThrottledRunner taskRunner;
    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final SensorHub clock = SensorHub.getInstance();
    private final MapLayers bikeRegistry = MapLayers.getInstance();

    /**
     * Action applied to each UI panel.
     */
    public interface ItemAction {
        <T extends MapPanel> void apply(T item);
    }

    private static void stopAll2() {
        // All release steps run as one UI-thread job, in this order, so sensor teardown is not
        // interleaved with other UI work.
        postToUi(new Runnable() {
            @Override
            public void run() {
                DisplayController.unregisterAll();
                setRecordingSensorsState(false);
                releaseSensors();
                releasePressureSensor();
                restartSensors();
                releaseRotationSensor();
                SensorHub.shutdownSensors();
            }
        });
    }

    static Context getContext() {
        return appContext;
    }

    private static void triggerRefresh() {
        refreshState();
    }

    public static boolean isLocationInvalid(Location l) {
        return !isValidLocation(l);
    }

    public static Bitmap getBitmap(Context context, int resId, Integer tint) {
        return uiHelper.getBitmap(context, resId, 1.0F, false, tint);
    }

    public static double getDistanceFilter() {
        return settings.distanceFilter.value;
    }

    public static boolean isPaused3() {
        return batteryCharging;
    }

    public static boolean isLocationAllowed() {
        return isGpsEnabled() && !isTaskRunning();
    }

    public static void showActiveProfile(final boolean showToast) {
        final String msg = String.format(AppUtils.getCachedString(R.string.toastActiveProfile), ProfileManager.getCurrentName());

        // The message is always announced; showToast controls only the visible toast.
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

    static TrackStats getTrackStats() {
        return locationTaskRunner;
    }

    // Always get the profile first!
    private static boolean refreshProfile() {
        // Settings receive true only for a positive code, that is, when a profile was actually
        // selected or recovered.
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

    public static Bitmap getBitmap(Context context, int resId, float scale, Integer tint) {
        return uiHelper.getBitmap(context, resId, scale, false, tint);
    }

    public static void startGpsDialog(final Context context) {
        postImmediate(new Runnable() {
            @Override
            public void run() {
                checkTracking();

                // Runs only through the resume prompt. When no job got scheduled, the device
                // vibrates, and a pending job that is a default start opens the GPS settings.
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

    public static boolean isGpsEnabled() {
        return settings.speedRaw;
    }

    public static void showMessage(int resId) {
        showToastText(resId);
    }

    /**
     * Called when a recording process is stopped.
     */
    private void shutdownAll() {
        // Handler, sensor and priority threads are cancelled before the shared buffer is shut
        // down.
        stopHandlerThread();
        stopSensorThreads();
        stopPriorityThread();

        CurbedBuffer.shutdown();
    }

    public static void setUpdateInterval(long intervalMs) {
        // Negative intervals are clamped to 0. For example, -5 becomes 0 and 750 stays 750.
        updateIntervalMs = Math.max(0L, intervalMs);
    }

    private static void unregisterPressureSensor() {
        if (sensorManager != null) {
            try {
                if (pressureSensor != null) {
                    sensorManager.unregisterListener(sensorController, pressureSensor);
                }
            } catch (Exception ex) {
            }
        }
    }

    static BitmapCache getBitmapCache() {
        return uiHelper;
    }

    private static void updateSensorRate() {
        if (isEcoModeOff()) {
            registerPressureSensor();
            return;
        }
        unregisterRotationSensor();
    }

    public static PlaceStore.Place getCurrentPlace() {
        return getPlace(getCurrentLocation());
    }

    public static void setButtonBarProgress(final int progress) {
        // The first pass updates each panel's button bar. The second hands every panel a visitor
        // for its GPS buttons. Exceptions are swallowed so a failing panel does not reach the
        // caller. The same two-pass pattern is used for pausing and for status colors.
        try {
            forEachUiActivity(new ItemAction() {
                @Override
                public <T extends MapPanel> void apply(T item) {
                    ButtonBarLayout buttonBar = item.getButtonBar();

                    if (buttonBar != null) {
                        buttonBar.setGpsProgress(progress);
                    }
                }
            });

            final LayoutManager.ViewVisitor visitor = new LayoutManager.ViewVisitor() {
                @Override
                public boolean visit(Identifiable view) {
                    if (view instanceof GpsButtonLayout) {
                        ((GpsButtonLayout) view).showProgress(progress);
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

    public static PlaceStore.Place getPlace(Location location) {
        if (storage != null) {
            return storage.getPlace(location);
        }
        return null;
    }

    /**
     * @return true unless the default locale's country is the USA.
     */
    public static boolean isMetricCountry() {
        Locale locale = Locale.getDefault();
        if (locale != null) {
            boolean isUsa;
            // getISO3Country can throw when no three-letter code exists; such locales are treated
            // as metric, like a missing default locale.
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
        // The main handler is stopped, while the looper threads only have their queued messages
        // and callbacks removed.
        ThreadUtils.stopSafe(handler);
        ThreadUtils.removeAllSafe(locationHandlerThread);
        ThreadUtils.removeAllSafe(handlerThread);
        ThreadUtils.removeAllSafe(sensorsHandlerThread);
        ThreadUtils.removeAllSafe(accelerometerThread);
        ThreadUtils.removeAllSafe(proxThread);
        ThreadUtils.removeAllSafe(priorityHandlerThread);
    }

    public static void setSampleTime(long clock) {
        if (altitudeFilter2.accept(clock)) {
            altitudeTime = clock;
        }
    }

    public static void notifyTrackListener(final RideTotals listener, boolean isOven, long elapsedTime) {
        if (listener != null) {
            // Elapsed time is applied only when valid. When isOven is false, the totals date is
            // stamped with the current time and the start flag is cleared.
            if (TimeUtils.isValidTime(elapsedTime)) {
                listener.setElapsedTime(elapsedTime);
            }

            if (!isOven) {
                listener.setTotalsDate(MyUtils.getNow());
                clearStartFlag();
            }
        }
    }

    static RideRecorder getActiveSession() {
        return activeSession;
    }

    public static void clearTrackData() {
        locationTaskRunner.clearSensorData();
    }

    private static void startAllTracking() {
        // The recording flag is set before the resume and start callbacks run, so they already see
        // recording as on.
        postToUi(new Runnable() {
            @Override
            public void run() {
                setRecordingSensorsState(true);
                onResumeTracking();
                onRecordingStart();
                restartSensors2();
                onSensorsReset();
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
            return storage.isRecording();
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

    static StateMonitor getStateMonitor() {
        return stateMonitor;
    }

    public static void finishTracking() {
        try {
            refreshProfile();
            notifyActivitiesRecording();
            DialogWait.hideWait();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    private static void runOnServiceThread(final int state) {
        SensorHub.isOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only state 2 shuts the sensors down; every other state stops them all.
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

    /**
     * Button reset happens before the lock is taken. The field is cleared even when cancel returns
     * false, so a job that could not be cancelled is still forgotten here.
     */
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

    /**
     * Takes the read lock so that a call made during createInstance waits for the write lock to be
     * released. It therefore never reports a half-initialized instance as ready.
     */
    public static boolean isInitialized() {
        ThreadUtils.lock(readLock);

        try {
            return instance != null && ready;
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
            return false;
        } finally {
            ThreadUtils.unlock(readLock);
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
        // startTime changes only when the filter accepts the value. A rejected value leaves the
        // previous time in place. The same rule applies to the sample and speed times.
        if (sessionQueue.accept(clock)) {
            startTime = clock;
        }
    }

    public static void notifyTick(final long clock) {
        // Listeners are copied under the lock and called outside it. A callback may then add or
        // remove listeners without a concurrent modification, and the lock is never held during
        // callbacks.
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

    /**
     * Returns -2 on a selection error, with a toast unless silent. On -1 it tries to fall back to
     * a current profile, saving its id and returning 1 on success. Both -1 and 1 call stopAll
     * unless silent, even when the fallback fails. Any other code is returned untouched and stops
     * nothing.
     */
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

    /**
     * Returns the single instance, creating it on first use. The application context is taken from
     * App first, then from the given context's application context, and only as a last resort the
     * given context itself. Once set, appContext is never replaced.
     */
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

        // This check reads the volatile fields without the lock, so the common already-initialized
        // path never blocks. Both conditions are tested again under the write lock, because
        // another thread may have finished the same work while this one waited.
        if (instance == null || !ready && performFullInit) {
            ThreadUtils.lock(writeLock);

            try {
                if (instance == null) {
                    instance = new TrackingManager();
                    App.setHelper(instance);
                    instance.initAfterStart(appContext);
                }

                // ready is set only after initTrackingServices returns normally. If it throws,
                // ready stays false and the next call with performFullInit retries the full setup.
                // Calls with performFullInit false create the instance and run initAfterStart, but
                // never mark it ready.
                if (!ready && performFullInit) {
                    instance.initTrackingServices(appContext);
                    ready = true;
                }
            } catch (Exception ex) {
                DebugLog.logThrowable(ex);
            } finally {
                ThreadUtils.unlock(writeLock);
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
                    task = new CountdownTask(locationWatcher.getAttempts());
                } else {
                    task = new CountdownTask();
                }

                cancelScheduledTask(false);

                // The status is read before the task is executed and is the value shown on the
                // buttons.
                status = task.getStatus();
                locationWatcher = task;
                AsyncTasks.execute(task);
                retVal = task.isScheduled();
            }

            // UI updates run outside the lock, so the monitor is not held while panels are
            // visited. Any exception yields false, whatever the task did.
            setButtonBarStatus(status);

            return retVal;
        } catch (Exception ex) {
            return retVal;
        }
    }

    public static boolean isKeyguardLocked() {
        try {
            if (appContext != null) {
                // "keyguard" is the keyguard system service name. Returns false when there is no
                // context or the lookup fails.
                KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService("keyguard");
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
        // && binds tighter than ||. Any state other than 1 or 3 returns early, and an unchanged
        // state returns early unless force is set. For example, newState 3 with oldState 3
        // refreshes only when force is true, while 1 after 3 always refreshes.
        if (newState != 1 && newState != 3 || newState == oldState && !force) {
            return;
        }
        locationTaskRunner.refresh();
    }

    public static void scheduleRestartToast() {
        restartToast.setPending(true);
    }

    private void shutdownScheduler() {
        // The field is cleared before shutdown, so new callers see no scheduler rather than one
        // that rejects work. shutdown still lets already submitted tasks run.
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
        // The last location is stored before listeners are notified, so a listener reading it back
        // sees this fix.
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

    public static PlaceStore.Place findPlace(String name, Location location) {
        if (storage != null) {
            return storage.findPlace(location, 300.0, 300.0, name);
        }
        return null;
    }

    static void notifyDataChanged() {
        TallyAnnouncer announcer = alertManager;
        if (announcer != null) {
            announcer.tally(accuracyFlag);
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
        LocationEx saved = Prefs.getSavedLocation();
        if (saved != null) {
            Location location = getBestLocation();
            // The comparison is strict, so a distance of exactly 1000.0 counts as not away. A
            // missing saved or best location also returns false.
            if (location != null && saved.distanceTo(location) > 1000.0) {
                return true;
            }
        }
        return false;
    }

    public static void promptTrackingStart(Activity activity, final Runnable onConfirm, Runnable otherwise) {
        // A prompt appears only when not tracking and the preference is on. Otherwise otherwise
        // runs at once. The title says start for an empty track and resume for one with data.
        if (!isTracking() && Prefs.isStartPromptEnabled()) {
            int titleId = isTrackEmpty() ? R.string.dialogTrackingStartPromptTitle : R.string.dialogTrackingResumePromptTitle;
            AlertDialog dialog = new ConfirmDialog(activity)
                    .setOnConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ThreadUtils.run(onConfirm);
                }
            }).setTitle(titleId).setIcon(getDrawable(activity, R.drawable.nav_start)).create();
            // The dialog closes itself after 5000 ms. Closing without confirming runs neither
            // onConfirm nor otherwise.
            AutoDismisser dismisser = new AutoDismisser(getUiHandler());
            dismisser.setTimeout(5000L);
            dismisser.setDialog(dialog);
            dismisser.start();
            return;
        }
        ThreadUtils.run(otherwise);
    }

    public static void showErrorText(int resId) {
        showText(resId, true);
    }

    private void stopSensorThreads() {
        sensorsHandlerThread.cancelAll();
        accelerometerThread.cancelAll();
        proxThread.cancelAll();
    }

    public static void setAutoStart(final boolean flag) {
        settings.paused = flag;
    }

    public static void vibrate(long duration) {
        vibrateDevice(vibrator, duration);
    }

    static TrackingManager getInstanceOrNull() {
        return instance;
    }

    /**
     * Null listeners and duplicates are ignored, so registering twice still gives one callback per
     * update.
     */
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
            registerPrimarySensor();
            return;
        }
        unregisterPressureSensor();
    }

    public static LocationEx getCurrentLocation() {
        return locationTaskRunner.getLocation();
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
        if (Prefs.isStopPromptEnabled()) {
            AlertDialog dialog = new ConfirmDialog(activity)
                    .setOnConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The confirm action is posted rather than run inside the dialog click
                    // callback.
                    TrackingManager.postImmediate(ThreadUtils.wrap(onConfirm));
                }
            }).setTitleText(AppUtils.getCachedString(R.string.dialogTrackingStopPromptTitle)).setIcon(getDrawable(activity, R.drawable.nav_stop)).create();
            AutoDismisser dismisser = new AutoDismisser(getUiHandler());
            dismisser.setTimeout(5000L);
            dismisser.setDialog(dialog);
            dismisser.start();
            return;
        }
        ThreadUtils.run(onConfirm);
    }

    public static void showErrorText(CharSequence text) {
        showText(text, true);
    }

    public static void removeActivity(Activity activity) {
        // activities is a plain LinkedHashSet, which keeps insertion order but is not thread-safe,
        // so every change goes through stateWriteLock.
        ThreadUtils.lock(stateWriteLock);
        try {
            activities.remove(activity);
        } catch (Exception ex) {
        } finally {
            ThreadUtils.unlock(stateWriteLock);
        }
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
        // Returns true only when eco mode is off, GPS is inactive and the temperature sensor is
        // derived. In the non-derived case of that branch, both flags are cleared and false is
        // returned.
        if (isEcoModeOff() && !isGpsActive()) {
            if (AppPrefs.isTemperatureSensorDerived()) {
                return true;
            }
            lightAvailable = false;
            trackingActive = false;
        }
        return false;
    }
}
