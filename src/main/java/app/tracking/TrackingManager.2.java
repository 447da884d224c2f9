package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.Toast;
import app.collect.CurbedBuffer;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.gps.GpsMonitor;
import app.gps.impl.DefaultGpsMonitor;
import app.log.DebugLog;
import app.map.NavigationHandler;
import app.map2.LocationCache;
import app.map2.MyLocationLayer;
import app.meter.RideTotals;
import app.output.MeterOutput;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.util.AppUtils;
import app.writer.TrackWriter;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityPermReqLocation;
import com.dorvero.urbanbiker.ActivityScreensaver;
import com.dorvero.urbanbiker.DialogActivityAlert;
import com.dorvero.urbanbiker.DialogWait;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.TrackStorage;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.DialogHost;
import com.dorvero.urbanbiker.ui.MapPanel;
import com.dorvero.urbanbiker.ui.NavigationDrawer;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

public class TrackingManager {
    /**
     * Guarded by synchronizing on the set itself, as removeListener does, so every access must
     * lock it the same way.
     */
    private static final Set<MyLocationLayer> listeners;
    private static final ReadWriteLock rwLock = new ProfileReadWriteLock();

    private static final Lock readLock = rwLock.readLock();

    private static final Lock writeLock = rwLock.writeLock();

    private final ReentrantLock gpsLock = new ReentrantLock();

    private static final Object lockObject = new Object();

    private final ThreadUtils.ExecutorTask profileChangeThread = new ThreadUtils.ExecutorTask(10, "UrbanProfileChangeThread") {
        @Override
        public void run() {
            TrackingManager.applyProfileChange();
        }
    };
    private static volatile ScheduledThreadPoolExecutor scheduler = null;
    private static final Object handlerLock = new Object();
    private static final ThreadUtils.LooperThread handlerThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);
    private static final ThreadUtils.LooperThread priorityHandlerThread = new ThreadUtils.LooperThread("UrbanPriorityHandlerThread", false);
    private static volatile Context appContext = null;


    private static final Object wakeLockLock = new Object();

    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    protected static final Lock stateReadLock = dataLock.readLock();
    protected static final Lock stateWriteLock = dataLock.writeLock();

    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    final static RideTotals currentTrack = new RideTotals();

    private final RideTracker rideTracker = RideTracker.getInstance();
    private static volatile LocationManager locationManager = null;
    static volatile Sensor gyroSensor = null;
    private static volatile Sensor pressureSensor2 = null;
    private static volatile SoundManager callback = null;

    private final static GpsThrottle eventState = new GpsThrottle();
    static volatile TrackStorage storage = null;

    private static volatile int currentMode = -1;

    /** Is paused now or not. */
    private static volatile boolean active3 = false;

    private static volatile boolean stopped = false;

    private static final FusedLocationRequester sensorCollector = new FusedLocationRequester();

    private static final MediaSessionHandler dataRecorder = new MediaSessionHandler();

    private static volatile boolean locking = false;
    public final static ReentrantLock applyLock = new ReentrantLock();

    private final static Object syncObject = new Object();

    private static volatile PowerManager.WakeLock partialWakeLock = null;
    private static volatile PowerManager.WakeLock screenWakeLock = null;
    private static volatile PowerManager.WakeLock alarmWakeLock = null;

    private static volatile boolean lastCharging = false;

    static final CurbedBuffer<Boolean> booleanSignal;

    private static volatile GpsMonitor gpsMonitor;

    private static final MyUtils.Ticker batteryAlert;

    private static final SensorHub locationTaskRunner;

    private final static ReentrantLock sensorLock;

    private static final LocationCache altitudeFilter;

    private static final AtomicReference<NavigationHandler> activeRecording;

    public final static SensorState settings;

    private static final AtomicInteger activeCount;

    private final static ThreadUtils.ThrottledRunner cacheConfig;

    /**
     * The service is suspended before it is stopped. updateRecorderDistance runs before
     * stopAndSave, and saving happens only with auto-save enabled and an active track. A null
     * callback does nothing, and exceptions are logged, not thrown.
     */
    private static void stopTrackingService() {
        try {
            if (null != callback) {
                callback.suspend();

                if (AppPrefs.isAutoSaveEnabled() && hasActiveTrack()) {
                    updateRecorderDistance();
                    callback.stopAndSave();
                } else {
                    callback.stopWithoutSaving();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Without an activity, or with nothing to save for uuid, no dialog is shown and the neutral
     * path runs directly. The start flag is cleared only for a null uuid or the current profile.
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
        long typeTimeline = trackData.startTime;

        typeDistance = UnitConverter.toDisplayDistance(typeDistance, isMetric);
        String typeDistanceText = isMetric
                ? AppUtils.getString(R.string.unitKm)
                : AppUtils.getString(R.string.unitMiles);
        String trackTimeText = MyUtils.formatDuration(typeTime);
        // A start time of zero or less shows the placeholder string instead of a date.
        String timeText = typeTimeline > 0
                ? MyUtils.formatDateTime(appContext, typeTimeline)
                : AppUtils.getString(R.string.value_placeholder);
        // Argument order must match the placeholders of dialog_track_save_text: converted
        // distance, unit name, formatted duration, then start time.
        String text = String.format(
                AppUtils.getString(R.string.dialog_track_save_text),
                typeDistance,
                typeDistanceText,
                trackTimeText,
                timeText
        );

        {
            new ConfirmDialog(a)
                    .setCancelButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing, so onDone never runs on this path.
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
                                    // For the current profile, live stats are merged only if
                                    // stopSensors reports success, but the start flag is cleared
                                    // either way. For another profile, the supplied trackData is
                                    // merged after a new recording starts for it.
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

                                    // onDone is run directly only here. The other paths hand it to
                                    // saveRideWithDialog.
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
     * Requires both an active recording and a non-paused state.
     */
    public static boolean canStartTracking() {
        return !isPaused() && isRecording();
    }

    public static boolean containsPoint(double[] point) {
        return altitudeFilter.contains(point);
    }

    /**
     * The toast is posted to the UI thread and shown only when a context exists and at least one
     * activity is not finishing. Any failure there is swallowed.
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
            // Speech runs on the calling thread and does not depend on whether the toast was
            // actually shown.
            announce(MyUtils.asString(text), 5);
        }
    }

    /**
     * Remove a listener for location changes
     *
     * @param listener Listener to remove
     */
    public static void removeListener(MyLocationLayer listener) {
        // A null listener is ignored.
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
        // Prompts only when the prompt is not suppressed, GPS is off and the stored permission
        // state is 1. In any other state nothing is shown.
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
                callback.suspend();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Delegates with the second flag fixed to true.
     */
    public static boolean startRecording(UUID uuid, boolean setupNavigation) {
        return resetProfileTrack(uuid, true, setupNavigation);
    }

    public static int getTrackingMode() {
        return settings.trackingMode;
    }

    /**
     * The whole decision runs under sensorLock, which is released in finally even after an
     * exception. A null context falls back to appContext.
     */
    public static void startTrackingWithLocationCheck(Context context, final boolean autoStart) {
        ThreadUtils.lockSafe(sensorLock);
        try {
            Context targetContext = null == context ? TrackingManager.appContext : context;

            if (AppPrefs.isTrackingActive()) {
                TrackingManager.promptResume(targetContext);
            } else {

                int permission = mapPermissionState(AppPrefs.getLocationPermissionState(), autoStart);

                // 2 means location access is available
                if (permission != 2) {
                    ActivityPermReqLocation.request(targetContext, new ActivityRecognitionPermissionRequest(targetContext, permission));
                } else {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            TrackingManager.restartSafely();
                        }
                    };

                    // The auto-start prompt is only posted to the UI thread, so r runs later,
                    // outside sensorLock. In the other branch restartSafely runs synchronously
                    // while the lock is still held.
                    if (autoStart && context instanceof Activity) {
                        final Activity a = (Activity)context;

                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                TrackingManager.showStopPrompt(r, a);
                            }
                        });
                    } else {
                        ThreadUtils.runSafe(r);
                    }
                }
            }
        } catch(Exception e) {
            DebugLog.logException(e);
        } finally {
            ThreadUtils.unlockIfHeld(sensorLock);
        }
    }

    /**
     * Tracking mode 1 never counts as automatic, even while recording and not paused.
     */
    public static boolean isAutoTracking() {
        return canStartTracking() && getTrackingMode() != 1;
    }


    public static double getTrackDistance() {
        return altitudeFilter.getDistance();
    }

    public static void showTrackSavedToast() {
        showActionToast(
                R.string.toastTrackSaved,
                R.string.buttonShow,
                new DialogViewAction() {
                    // Only hosts that are activities open the tracks list. Other hosts ignore the
                    // action.
                    @Override
                    public <T extends DialogHost> void apply(T a) {
                        if (a instanceof Activity) {
                            NavigationDrawer.openTracks(((Activity)a));
                        }
                    }
                }
        );
    }

    /**
     * Matches the exact runtime class, so subclasses of a's class are left alone. The activity
     * list is changed under stateWriteLock. With removeFromListOnly the activities are dropped
     * from the list but keep running.
     */
    private static void finishActivitiesOfClass(Activity a, boolean removeFromListOnly) {
        if (null != a) {
            ThreadUtils.lockSafe(stateWriteLock);

            try {
                for (Activity activity : getActivities()) {
                    try {
                        if (activity.getClass().equals(a.getClass())) {
                            removeActivity2(activity);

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

    public static boolean isSleepLockHeld() {
        return MyUtils.isWakeLockHeld(alarmWakeLock);
    }

    static MediaSessionHandler getRecorder() {
        return dataRecorder;
    }

    /**
     * Returns false when no storage has been set.
     */
    public static boolean exportTrack(UUID uuid, MyUtils.Callback metadata) {
        return null != storage ? storage.export(uuid, metadata) : false;
    }

    /**
     * Runs on the UI thread. Each dialog is removed from the list before finish, and one failure
     * does not stop the loop.
     */
    public static void closeWaitDialogs() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Close all wait dialogs
                for (Activity activity : TrackingManager.getActivities()) {
                    try {
                        if (activity instanceof DialogWait) {
                            TrackingManager.removeActivity2(activity);
                            activity.finish();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    /**
     * Returns 0.5 when there is no service callback.
     */
    public static double getProgressRatio() {
        return null != callback ? callback.getProgressRatio() : 0.5;
    }

    /**
     * Maps a stored location permission state to a request code, where 2 means location access is
     * available. State 2 gives 3 only when checkRationale is true and background location is
     * enabled, otherwise 1. State 3 gives 1. Every other state, including unknown values, gives 2.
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
        return active3;
    }

    private static boolean isTimedOut(boolean coarse, long millis) {
        return sensorCollector.isTimedOut(coarse, millis);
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

    /**
     * gpsMonitor stays null until appContext is set. Once it is created, later calls keep the
     * existing instance.
     */
    private void initNotifier() {
        if (null == gpsMonitor) {
            Context context = appContext;

            if (null != context) {
                gpsMonitor = new DefaultGpsMonitor(context);
            }
        }
    }

    /**
     * Same pattern as closeWaitDialogs, applied to screensavers.
     */
    public static void closeScreensavers() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Close screensavers
                for (Activity activity : TrackingManager.getActivities()) {
                    try {
                        if (activity instanceof ActivityScreensaver) {
                            TrackingManager.removeActivity2(activity);
                            activity.finish();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    public static MeterOutput getTrackData() {
        return dataRecorder.getOutput();
    }

    /**
     * Uses the same mapping as mapPermissionState(state, true): 2 stores 3 with background
     * location or 1 without, 3 stores 1, anything else stores 2. Returns false only when an active
     * tracking session was stopped instead. An exception is logged and still returns true.
     */
    public static boolean updateLocationMode() {
        ThreadUtils.lockSafe(sensorLock);
        try {
            boolean r = true;

            if (AppPrefs.isTrackingActive()) {
                stopTracking();
                r = false;
            } else {
                int locationState = AppPrefs.getLocationPermissionState();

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
            DebugLog.logException(e);
        } finally {
            ThreadUtils.unlockIfHeld(sensorLock);
        }

        return true;
    }

    /**
     * Never reports failure for a non-null task. If the handler thread does not accept the post,
     * the task runs synchronously on the calling thread, so callers cannot assume it runs on the
     * handler thread. Only a null task returns false.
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
        return sensorCollector.isPassedTimeout(coarse, timestamp);
    }

    /**
     * Modes 1 to 8 and 40, 41, 50 and 51 need external sensors plus their slot flag. Mode 30 needs
     * the special sensor flags. Modes 10 to 18 need value alerts and a configured limit. Any other
     * mode is unsupported.
     */
    public static boolean setModeIfSupported(int mode, boolean silent) {
        boolean isSupported = false;

        switch (mode) {
            case 1:
            case 2:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot1Enabled();
                break;

            case 3:
            case 4:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot2Enabled();
                break;

            case 5:
            case 6:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot3Enabled();
                break;

            case 7:
            case 8:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot4Enabled();
                break;

            case 30:
                isSupported = Prefs.isSpecialSensorsEnabled() && Prefs.isSpecialSensorSlotEnabled();
                break;

            case 40:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot5Enabled();
                break;

            case 41:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot6Enabled();
                break;

            case 50:
            case 51:
                isSupported = Prefs.isExternalSensorsEnabled() && Prefs.isSensorSlot7Enabled();
                break;

            default:
                switch (mode) {
                    case 10:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit10() != 0;
                        break;

                    case 11:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit11() != 0;
                        break;

                    case 12:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit12() != 0;
                        break;

                    case 13:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit13() != 0;
                        break;

                    case 14:
                        // Limits 14 and 15 must be positive, while the other alert limits only
                        // need to be non-zero, so a negative limit enables those but not these
                        // two.
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit14() > 0;
                        break;

                    case 15:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit15() > 0;
                        break;

                    case 16:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit16() != 0;
                        break;

                    case 17:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit17() != 0;
                        break;

                    case 18:
                        isSupported = Prefs.isValueAlertsEnabled() && Prefs.getAlertLimit18() != 0;
                        break;

                    default:
                        break;
                }
                break;
        }

        // Mode 30 is not subject to the mode limit
        if (30 != mode && isSupported) {
            // While limitModes is set, a true modesLimited rejects every mode except 30, even one
            // whose preferences allow it.
            if (settings.limitModes.get()) {
                isSupported = !settings.modesLimited.get();
            }
        }

        // Silent forces the mode through even when unsupported. It also returns true when no
        // service callback exists, in which case nothing is applied.
        if (isSupported || silent) {
            if (null != callback) {
                callback.setMode(mode, silent);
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
     * The track is stored first, then the throttled cacheConfig runner is triggered.
     */
    public static void saveAndReset() {
        TrackWriter.store(currentTrack, settings.trackInfo);
        cacheConfig.trigger();
    }

    /**
     * Walks activities in reverse order and, unlike forEachUiActivity, does not skip finishing
     * ones. An exception from one activity is logged and the rest still run.
     */
    public static void forEachMainActivity(ActivityAction action) {
        if (null != action) {
            for (Activity a : getActivitiesReversed()) {
                if (a instanceof ActivityMain) {
                    try {
                        action.apply((ActivityMain)a);
                    } catch (Exception e) {
                        DebugLog.logException(e);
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
        return currentTrack.hasUnsavedData();
    }

    /**
     * Unlike postToUrbanHandler, there is no fallback here. If the post fails, the task is
     * dropped, a warning is logged and false is returned.
     */
    public static boolean postDelayedUrban(Runnable task, long delayMillis) {
        boolean r = false;

        if (null != task) {
            r = handlerThread.postDelayed(task, delayMillis);
        }

        if (!r) {
            DebugLog.logWarning("FAILED: handler delayed");
        }

        return r;
    }

    public static boolean isAnyTrackSaved() {
        return isTrackSaved(null);
    }

    public static void showMessage(int messageResId, int eventResId) {
        showMessageText(AppUtils.getString(messageResId), eventResId);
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
     * Skips finishing activities. Returns true if the action completed without throwing on at
     * least one MapPanel.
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
                        DebugLog.logException(e);
                    }
                }
            }
        }

        return isHandled;
    }

    public static double getTrackAverage() {
        return currentTrack.average;
    }

    /**
     * Feedback is given only when haltTracking(true) returns false and silent is off, and speech
     * also respects the mute preference. The tracking state is set to 1 whenever tracking is not
     * idle, even in silent mode.
     */
    public static void pauseTrackingAndNotify(boolean silent) {
        if (!haltTracking(true) && !silent) {
            toast(R.string.toastTrackingPaused);

            if (!Prefs.isSpeechMuted()) {
                speak(R.string.speechTrackingPause, 4);
            }
        }

        if (!isTrackingIdle()) {
            setTrackingState(1);
        }
    }

    public static boolean isSessionActive() {
        // Reads the reference once, so a concurrent change cannot turn it null between the check
        // and the call.
        NavigationHandler navigationHandler = activeRecording.get();
        return null != navigationHandler ? navigationHandler.isActive() : false;
    }

    /**
     * Same contract as postDelayedUrban, but on the priority handler thread. A failed post drops
     * the task.
     */
    public static boolean postDelayedPriority(Runnable task, long delayMillis) {
        boolean r = false;

        if (null != task) {
            r = priorityHandlerThread.postDelayed(task, delayMillis);
        }

        if (!r) {
            DebugLog.logWarning("FAILED: handler prio delayed");
        }

        return r;
    }

    public static boolean isTrackSaved(UUID uuid) {
        return locationTaskRunner.isTrackSaved(uuid);
    }

    public static void showMessageText(CharSequence event, int length) {
        if (null != callback) {
            callback.say(event, length);
        }
    }

    static boolean isRunning() {
        return locking;
    }

    /**
     * Reads the battery level from the intent, not a speed. The result is true only above 95.0,
     * and a null intent or any exception gives false.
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
     * Same contract as forEachUiActivity, but over the activities collected from the given list.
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
                            DebugLog.logException(ignore);
                        }
                    }
                }
            }
        }

        return isHandled;
    }

    public static double getTrackElevation() {
        return currentTrack.getElevation();
    }

    /**
     * Recorders are stopped after halting. announceStart runs only when haltTracking(false)
     * returned true.
     */
    public static void stopTracking() {
        boolean durationStarted = haltTracking(false);

        stopRecorders();

        if (durationStarted) {
            announceStart();
        }
    }

    public static boolean hasActiveSession() {
        return activeRecording.get() != null;
    }

    public static double getMaxSpeed() {
        return altitudeFilter.getMaxSpeed();
    }

    public static boolean postToSaveController(Runnable task,
        TrackWriter.ChannelState channel) {
        return locationTaskRunner.post(task, channel);
    }


    public static interface DialogViewAction {
        public <T extends DialogHost> void apply(T item);
    }

    public static interface ItemAction {
        public <T extends MapPanel> void apply(T item);
    }

    public static interface ActivityAction {
        public <T extends ActivityMain> void apply(T item);
    }
}
