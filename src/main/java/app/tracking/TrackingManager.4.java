package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.view.View;
import com.google.android.material.snackbar.Snackbar;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.ConfirmDialog;
import com.dorvero.urbanbiker.ui.DualViewHost;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.collect.NumberOps;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.color.ColorInterpolator;
import app.gps.GpsMonitor;
import app.integral.Smoothing;
import app.location.FusedCallback;
import app.log.DebugLog;
import app.map.NavigationHandler;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.sound.TallyAnnouncer;
import app.strava.StravaAuth;
import app.tasks.TaskSuccessListener;
import app.tasks.UpdateTask;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateManagerFactory;
import app.util.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

/**
 * Static hub for ride tracking state, the registered activities, posting to the UI thread and
 * recording start and stop. Nearly all state is static and shared; only stateLock, gpsLock and
 * rideTracker belong to an instance.
 */
public class TrackingManager {
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();

    private static final Object handlerLock = new Object();
    /**
     * Volatile so that the double-checked creation in ensureHandler hands a fully built Handler to
     * other threads.
     */
    private static volatile Handler handler = null;
    private static final ThreadUtils.LooperThread accelerometerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);

    private static volatile Context appContext = null;
    /**
     * Insertion-ordered, so snapshots list activities in the order they were added. The shown code
     * reads it only under stateReadLock, through the copy helpers.
     */
    private static final HashSet<Activity> activities = new LinkedHashSet<>();
    private static volatile boolean active = false;

    protected static final Lock stateReadLock = dataLock.readLock();

    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    static final RideTotals currentTrack = new RideTotals();

    private static volatile boolean gpsActive = false;
    private static volatile long lastTimestamp = 0;
    private static volatile SensorManager sensorManager = null;
    static volatile Sensor accSensor = null;
    static volatile Sensor gyroSensor = null;
    static volatile Sensor lightSensor = null;
    static volatile Sensor pressureSensor = null;
    private static volatile Sensor pressureSensor2 = null;
    public static volatile int fixState = -1;
    private static volatile Location lastLocation = null;
    static volatile boolean active2 = false;
    private static volatile SoundManager callback = null;
    private static final TallyAnnouncer alertManager = new TallyAnnouncer();
    static final RideStateController distanceTracker = new RideStateController();
    static volatile ChartStorage storage = null;
    public static final UnitConverter.Snapshot clock2 = new UnitConverter.Snapshot();
    private static final NumberOps dispatcher = new NumberOps();
    private static volatile boolean locking = false;

    public static final ReentrantLock applyLock = new ReentrantLock();

    private static volatile boolean newTrack;
    public static final MotionMonitor motionMonitor;
    private static volatile GpsMonitor gpsMonitor;
    private static volatile BatteryManager batteryManager;
    private static volatile com.android.volley.o_2 requestQueue;
    private static volatile int lastFix;
    private static volatile Integer accentColor;
    private static final MyUtils.Ticker restartToast;
    private static final MyUtils.Ticker gpsLoop;
    private static final MyUtils.Ticker batteryAlert;
    private static final SensorHub locationTaskRunner;
    private static final FusedCallback fusedCallback;
    private static final AtomicReference<NavigationHandler> activeRecording;

    public static final SensorState appSettings;

    private static final AtomicInteger activeCount;
    private static final ThreadUtils.DeferredTask deferredTask;

    private final ReentrantLock stateLock = new ReentrantLock();

    private final ReentrantLock gpsLock = new ReentrantLock();
    private final RideTracker rideTracker = RideTracker.getInstance();

    public interface ActivityAction {
        <T extends ActivityMain> void apply(T activity);
    }

    /**
     * Holds gpsLock for the whole wait, so other users of gpsLock are held off until the runner is
     * ready. A failure while waiting is logged, and the lock is still released.
     */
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

    public static void postDeferredTask() {
        deferredTask.post();
    }

    public static int getAccentColor() {
        // Read once and cached. A later change to the preference is not seen until the cache is
        // cleared. Two threads racing here would both store the same preference value.
        if (null == accentColor) {
            accentColor = Prefs.getColorOr(R.color.accentColor, Color.BLUE);
        }

        return accentColor;
    }

    public static double getRideDistance() {
        return currentTrack.getDurationFromSensorValue();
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
        // The handler is created lazily on the main looper, so this works from any thread.
        ensureHandler();

        // Returns false when the handler or runnable is null, or when the looper refuses the post.
        // The runnable is queued through ThreadUtils.passThrough, unlike in postDelayedToUi.
        final boolean posted = (null != handler) && (null != runnable) && handler.post(ThreadUtils.passThrough(runnable));
        if (!posted) {
            DebugLog.logIfEnabled("FAILED: ui");
        }

        return posted;
    }

    private static void stopAllSensors() {
        clearListeners();

        resetNotifications();

        clearTracking();
    }

    public static void refreshRideTotals() {
        currentTrack.refresh();
    }

    static void setUiBlocked(final boolean blocked) {
        locking = blocked;
    }

    public static void recordSample2(final long time, final double value) {
        // Local copy, so the null check and the call both use the same storage even if the field
        // is reassigned in between.
        final ChartStorage storage = TrackingManager.storage;
        if (null != storage) {
            storage.recordSample(time, value);
        }
    }

    public static List<Activity> getActivities() {
        return collectActivities(null);
    }

    public static double getAverageSpeed() {
        return currentTrack.getAverageSpeed();
    }

    private static void announceRecordingStart(final int state) {
        // Any state other than 3 gets the normal toast, including the -1 from announceStart. The
        // spoken announcement is made in every case.
        if (state != 3) {
            showToastForce(R.string.toastTrackingRecording);
        } else {
            showToastForce(R.string.toastTrackingRecordingPassive);
        }

        announceResource(R.string.speechTrackingStart, 4);
    }

    public static boolean isRecordingActive() {
        // Always false once lockRecording has run. Otherwise it needs auto-reset mode plus a stale
        // ride or a position far from the track.
        return !gpsActive && Prefs.isAutoResetMode() && (isRideStale() || isFarFromTrack());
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

    /**
     * Keeps the locking flag raised and retries in 500 ms slices until stateLock is free. The lock
     * is then released at once, so this only waits out the current holder and does not keep
     * exclusive access.
     */
    private void awaitRecordingUnlock() {
        do {
            locking = true;
        } while (!ThreadUtils.tryLockFor(stateLock, 500L, TimeUnit.MILLISECONDS));

        locking = false;
        ThreadUtils.unlockIfHeld(stateLock);
    }

    static void relayRefresh() {
        refresh();
    }

    public static void notifyActivities2() {
        for (final Activity activity : getActivities()) {
            try {
                if (activity instanceof RefreshableScreen) {
                    ((RefreshableScreen) activity).refresh();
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

        // The copy is made under the read lock so callers can iterate without holding it. A
        // caller-supplied list is cleared and reused. Any copy failure is swallowed, and the list
        // is returned as far as it got.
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
        return currentTrack.getRideTime();
    }

    public static boolean isRideStale() {
        // Only a ride with unsaved data can be stale. A lastActivityDate of 0 or less means no
        // activity has been recorded, so the ride is never stale. Example: an activity at time T
        // becomes stale once the clock passes T + 14,400,000 ms.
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
        // Display mode 2 switches to 1; any other value, including 1, switches to 2. The result is
        // then mirrored into clock2.modeK.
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

        // Negative stored weights give 0 rather than a negative total. The same rule applies to
        // the other weight helpers.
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
            // The newest registration comes first, because the set keeps insertion order.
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
        Prefs.setTrackUploadDescriptionFor(token, null);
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
        return currentTrack.getMaxCadence();
    }

    public static void vibrateHaptic(final int durationMillis) {
        if (appSettings.hapticEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The duration is clamped to 10 to 200 ms, so a request of 500 gives 200 and 0
                // gives 10. API 29 and later use the predefined click effect; older versions use a
                // plain vibration.
                vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK), MyUtils.clamp(10, durationMillis, 200));
                return;
            }

            vibrate(MyUtils.clamp(10, durationMillis, 200));
        }
    }

    public static boolean isLowDensityScreen() {
        // 160 dpi is the Android medium-density baseline, so only screens below mdpi count.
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
        // When busy, ActivityMain screens are posted first. The second loop then skips them so
        // they are not refreshed twice. When not busy, every refreshable screen is handled in the
        // second loop alone.
        final boolean hasMainActivity = isBusy();

        if (hasMainActivity) {
            for (final Activity activity : getActivities()) {
                try {
                    if (activity instanceof RefreshNowable && (activity instanceof ActivityMain)) {
                        final RefreshNowable refreshable = (RefreshNowable) activity;

                        // Refreshes run on the UI thread. A failure for one activity is ignored so
                        // the others are still posted.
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
        double result = currentTrack.getCurrentSpeed();

        // An invalid reading is reported as 0 and never reaches the unit conversion.
        if (Smoothing.isValid(result)) {
            result = UnitConverter.convertSpeed(result);
        } else {
            result = 0;
        }

        return result;
    }

    public static double getMaxSpeed3() {
        return currentTrack.getLastSpeedRaw();
    }

    public static void resetRideTimer() {
        currentTrack.resetRideTimer();
    }

    public static synchronized boolean isTrackingIdle() {
        int state = getCounter();
        // Only states 1 and 3 count as tracking. Every other value, including unset ones, counts
        // as idle.
        return state != 1 && state != 3;
    }

    public static void resetAltitude() {
        currentTrack.resetAltitude();
    }

    public static void setStopDelay(final long delay) {
        locationTaskRunner.setStopDelay(delay);
    }

    public static boolean stopSensors(final boolean clearRuntime) {
        return locationTaskRunner.stopSensors(clearRuntime);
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
            // Passenger weight is per person. Example: rider 75 + vehicle 12 + 2 passengers × 20 =
            // 127. Wheel weight is not part of this sum.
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
        return currentTrack.getAvgSpeed();
    }

    private static void ensureHandler() {
        // Double-checked: the unsynchronized test skips the lock once the handler exists, and the
        // second test inside the lock stops two threads from both creating one.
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
            // Only MapPanel activities that are not finishing are asked. The first expanded one
            // ends the search. A failing panel is logged and the search goes on.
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
        locationTaskRunner.setStartDelay(delay);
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
            // modes get the title colour or white. Any failure falls back to black, and alpha is
            // always forced to 255.
            if (mode != 4) {
                result = activeMode ? Prefs.getTitleColor() : Color.WHITE;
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

        // The supplied list is used as scratch space, and its previous contents are replaced.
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

    public static boolean isIdleAllowed() {
        return motionMonitor.isTiltStable();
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

    public static long getTimeSinceStart(boolean foreground) {
        return motionMonitor.getWindowTime(foreground);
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
        currentTrack.resetPower();
    }

    public static void setWheelSize() {
        distanceTracker.update(MyUtils.elapsedTime());
    }

    public static boolean finishTrip(final UUID tripId, final boolean discardPending, final boolean notifyInstantly) {
        // The order is storage, then trip settings, then trip state, then profile. Once stopTrip
        // has run, a failure in saveProfile is logged but the method still returns true.
        ThreadUtils.lockSafe(applyLock);

        boolean stopped = false;

        try {
            if (null != storage) {
                storage.finishTrip(tripId, discardPending, notifyInstantly);
            }

            final RideTotals track = ProfileManager.getSettings(tripId);
            if (null != track) {
                track.finish();
                ProfileManager.saveSettingsFor(tripId, track);
            }

            stopTrip(tripId);
            stopped = true;

            // The profile is persisted only when pending data is kept, not when it is discarded.
            ProfileManager.saveProfile(tripId, !discardPending);

            return true;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(applyLock);
        }

        return stopped;
    }

    public static boolean setGeofence(final RideTracker.LocationStore metric, final double center, final double pixelDensity, final double timeOffsetSeconds) {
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
                final UpdateManager manager = UpdateManagerFactory.create(appContext);

                final UpdateTask task = manager.requestInfo();

                final Runnable onUpdateReady = new Runnable() {
                    @Override
                    public void run() {
                        if (activity instanceof MapPanel) {
                            // Inside a MapPanel the prompt is an indefinite snackbar anchored
                            // above the primary view. Any other activity gets a confirm dialog.
                            // Both actions log, rather than throw, a failed completeUpdate.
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

                // Returns true as soon as a listener is attached, whether or not an update exists.
                // It returns false only without an app context or on a failure while setting up.
                if (requireDownload) {
                    task.addOnSuccessListener((TaskSuccessListener<UpdateInfo>) info -> {
                        // 11: the update has been downloaded
                        if (info.getInstallStatus() == 11) {
                            ThreadUtils.runSafe(onUpdateReady);
                        }
                    });
                } else {
                    task.addOnSuccessListener((TaskSuccessListener<UpdateInfo>) info -> {
                        // 2: update available, 3: update already in progress;
                        // update type 1 is immediate, 0 is flexible
                        if (info.getUpdateAvailability() == 2) {
                            ThreadUtils.runSafe(onUpdateAvailable);

                            // An update at least 4 days stale is started as an immediate update
                            // when allowed. Otherwise a flexible update is tried.
                            if ((info.getStalenessDays() >= 4) && info.isUpdateTypeAllowed(1)) {
                                try {
                                    manager.startUpdate(info, 1, activity, 46464);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                            } else if ((info.getStalenessDays() >= 0) && info.isUpdateTypeAllowed(0)) {
                                // The install-state listener is registered before the flexible
                                // update starts, so the ready prompt can be shown once the
                                // download finishes.
                                manager.registerListener(new InstallStateListener(onUpdateReady, manager));

                                try {
                                    manager.startUpdate(info, 0, activity, 46464);
                                } catch (IntentSender.SendIntentException ignored) {
                                }
                            }
                        } else if (info.getUpdateAvailability() == 3) {
                            // An update already in progress is resumed as an immediate update.
                            try {
                                manager.startUpdate(info, 1, activity, 46464);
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
                    // The average current is given in microamperes, and Integer.MIN_VALUE means
                    // the property is unsupported. Example: -250000 µA becomes -0.25 A. A missing
                    // context, an unsupported property or any failure gives null.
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
        return isLocked() && Prefs.isVisualThemeAuto();
    }

    public static boolean isTripStored(final UUID tripId) {
        return ProfileManager.needsSetup(tripId);
    }

    public static void resetMaxSpeed() {
        currentTrack.resetMaxSpeed();
    }

    private static boolean updateConnectivityFlag() {
        final boolean previous = appSettings.connected;

        final boolean current = MyUtils.isConnected(appContext);
        appSettings.connected = current;

        // True only when connectivity changed since the last check.
        return (previous != current);
    }

    public static boolean stopRecording(final boolean savePending, final boolean notifyInstantly) {
        // Holds applyLock for the whole stop, so it cannot overlap finishTrip.
        ThreadUtils.lockSafe(applyLock);

        try {
            boolean stopped = false;

            try {
                // If stopInternal refuses, nothing else is touched. Once it succeeds, the method
                // reports true even when a later step fails and is logged.
                stopped = stopInternal(!savePending);
                if (!stopped) {
                    return false;
                }

                // Lengthy stops are requested whenever pending data is saved or an instant
                // notification is wanted.
                final boolean lengthy = savePending || notifyInstantly;

                locationTaskRunner.stopCollection(lengthy);
                RideTracker.flushLocked();

                try {
                    forEachMainActivity(new ActivityAction() {
                        @Override
                        public <T extends ActivityMain> void apply(final T activity) {
                            if (null != activity) {
                                try {
                                    activity.onRecordingStopped();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });

                    if (null != storage) {
                        storage.stopRecording(savePending, notifyInstantly);
                    }

                    // Announcements are paused while the totals are finished and resumed right
                    // after.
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
                    // Runs even when a step above throws, so the flush and reset always pair with
                    // the stopCollection and flushLocked calls before the try.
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

    public static boolean setMetricBounds(final RideTracker.LocationStore metric, final double center, final double pixelDensity, final double timeOffsetSeconds, final double angleDegrees, final double distanceLimit) {
        return locationTaskRunner.addSampleFull(metric, center, pixelDensity, timeOffsetSeconds, angleDegrees, distanceLimit);
    }

    static void relayUpdateSensorSettings() {
        updateSensorSettings();
    }

    public static boolean shouldResumeRecording() {
        // Only considered when eco mode is off. It then resumes if the app was not ready before,
        // or if location is prohibited.
        if (isEcoModeOff()) {
            final boolean ready = appSettings.wasReady;
            return !ready || Prefs.getProhibitLocation();
        }

        return false;
    }
}
