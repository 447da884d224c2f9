/*
 * Drives the screen for one activity or dialog fragment, based on readings from a proximity
 * listener and on a screensaver timeout that adapts and is shared by all instances. Each sensor
 * reading feeds lightGate, whose dispatch starts or stops the window-flag work and screenGate.
 * screenGate runs the screen-on and screen-off handlers, and pendingGate, toggled by two lightGate
 * closures in quick succession, restores or releases the window. Gate work runs on TrackingManager
 * threads, and window changes are posted to the UI thread. An instance counts as active or pending
 * only while its id is the last entry of the static activeIds or pendingIds list. The static
 * timeoutTimer and TimeoutScaler open or close the screensaver and tune the timeout.
 */
package app.tracking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivityScreensaver;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.BaseActivity;
import com.dorvero.urbanbiker.ServiceMain;

import app.collect.CollectionUtils;
import app.collect.CurbedBuffer;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.prefs.Prefs;
import app.util.UiUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lib.sublimis.utils.MyUtils;

public class DisplayController
{
    /**
     * Turns raw readings into lightGate offers. All work is serialized on lock, so the one-time
     * threshold setup and each offer stay paired.
     */
    private class LightSensorListener implements SensorEventListener {
        /**
         * Used only until the first event that carries a sensor replaces it with that sensor's
         * maximum range.
         */
        private volatile float threshold = 3.0f;
        private volatile float lastValue = -1.0f;
        private volatile boolean hasMaxRange = false;
        private final Object lock = new Object();

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event != null)
            {
                // Any exception is swallowed, for example the ArrayIndexOutOfBoundsException from
                // an event whose values array is empty.
                try {
                    synchronized (lock) {
                        // The sensor's maximum range becomes the threshold on the first event.
                        if (! hasMaxRange) {
                            Sensor sensor = event.sensor;
                            // With no sensor on the event, hasMaxRange stays false and the next
                            // event tries again.
                            if (sensor != null) {
                                setThreshold(sensor.getMaximumRange());
                                hasMaxRange = true;
                            }
                        }
                        lastValue = event.values[0];
                        updateLight(lastValue);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        private void updateLight(float value) {
            // Example with a maximum range of 5.0: a reading of 0.0 offers true, and a reading of
            // 5.0 offers false. False is offered only once peek returns non-null, so a first
            // reading at or above the threshold sends nothing.
            if (value < threshold) {
                lightGate.offer(true);
            } else if (lightGate.peek() != null) {
                lightGate.offer(false);
            }
        }

        public void setThreshold(float newThreshold) {
            this.threshold = newThreshold;
        }
    }

    /**
     * Last fastMode2 value seen by justActivated. The slow-mode path of screenOffScheduler clears
     * it, so the next fast-mode check reports a fresh activation.
     */
    protected static volatile boolean wasGpsEnabled = false;
    /**
     * Gives every instance a distinct id, starting at 0.
     */
    protected final static AtomicLong instanceCounter = new AtomicLong(0L);
    /**
     * Only the last entry counts as active (see containsId). Its monitor also guards
     * activeListeners.
     */
    protected final static List<Long> activeIds = new SimpleList<Long>();
    protected final static List<SensorEventListener> activeListeners = new SimpleList<SensorEventListener>();
    protected final static List<Long> pendingIds = new SimpleList<Long>();
    protected final static TimeoutScaler timeout = new TimeoutScaler();
    /**
     * Unarmed request. timeoutTimer's dispatch maps it to endScreensaver.
     */
    protected final static TimedRequest idleRequest = new TimedRequest(false, -1);
    /**
     * Shared by all instances. An armed request carries an instance id in startTime and launches
     * the screensaver, an unarmed one closes it, and null is ignored.
     */
    protected final static CurbedBuffer<TimedRequest> timeoutTimer = new CurbedBuffer<>(500, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<TimedRequest>() {

        @Override
        protected void runPooled(Runnable runnable, long timeoutMicros) {
            TrackingManager.postImmediate(runnable);
        }

        @Override
        public void dispatch(TimedRequest timedRequest, long timeoutMicros) {
            if (timedRequest != null) {
                if (timedRequest.armed) {
                    requestScreensaver(timeoutMicros, timedRequest.startTime);
                } else {
                    endScreensaver();
                }
            }
        }
    });
    /**
     * Runs through a 2-second throttle. In fast mode it offers idleRequest, which ends the
     * screensaver. Otherwise it rearms the timeout timer and clears wasGpsEnabled.
     */
    private static final ThreadUtils.ThrottledRunner
            screenOffScheduler = new ThreadUtils.ThrottledRunner(
            UnitConverter.secondsToNanos(2.0),
            new Runnable() {
                @Override
                public void run() {
                    if (TrackingManager.settings.fastMode2) {
                        timeoutTimer.offer(idleRequest);
                    } else {
                        scheduleTimeout();
                        wasGpsEnabled = false;
                    }
                }
            }
    );

    /**
     * Bounds of the gap between two lightGate closures that toggles pendingGate, in nanoseconds
     * (200,000,000 and 800,000,000).
     */
    public final long
            shortDelay = UnitConverter.millisecondsToNanoseconds(200),
            longDelay = UnitConverter.millisecondsToNanoseconds(800);
    protected final long
            startTime = 0L
            ;
    /**
     * Dialogs whose windows follow this controller's touch flag. Guarded by its own monitor, and
     * each dialog is removed when dismissed.
     */
    protected final HashSet<Dialog> dialogs = new HashSet<>();
    /**
     * Long.MIN_VALUE means no first closure has been recorded. Read and written under the
     * pendingGate monitor.
     */
    protected volatile long lastSampleTime = Long.MIN_VALUE;
    protected volatile Runnable onEnable = null, onDisable = null;
    protected final CurbedBuffer<Boolean>
            dimDebouncer = new CurbedBuffer<>(100, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>() {
        @Override
        protected void runPooled(Runnable runnable, long timeoutMicros) {
            TrackingManager.postImmediate(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long timeoutNanos) {
            // The priority handler takes milliseconds, so the buffer's nanosecond delay is
            // converted first.
            TrackingManager.postDelayedPriority(runnable, UnitConverter.nanosToMillisLong(timeoutNanos));
        }

        @Override
        public void postImmediate(Runnable runnable) {
            TrackingManager.postToPriorityThread(runnable);
        }

        @Override
        public void dispatch(Boolean value, long timeoutMicros) {
            // Only true acts: it asks TrackingManager to leave mode 40 while this instance is
            // active. False is ignored.
            if (value != null && value) {
                clearDialogFlagsTask(DisplayController.this);
            }
        }
    }).setOverride(true, 100, TimeUnit.MILLISECONDS),
            lockDebouncer = new CurbedBuffer<>(200, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>() {
                @Override
                protected void runPooled(Runnable runnable, long timeoutMicros) {
                    TrackingManager.postImmediate(runnable);
                }


                @Override
                public void postDelayed(Runnable runnable, long timeoutNanos) {
                    TrackingManager.postDelayedPriority(runnable, UnitConverter.nanosToMillisLong(timeoutNanos));
                }

                @Override
                public void postImmediate(Runnable runnable) {
                    TrackingManager.postToPriorityThread(runnable);
                }

                @Override
                public void dispatch(Boolean value, long timeoutMicros) {
                    // Only true acts, through keepScreenAwake. False is ignored.
                    if (value != null && value) {
                        keepAwakeTask(DisplayController.this);
                    }
                }
            }).setOverride(true, 200, TimeUnit.MILLISECONDS),
            lightGate = new CurbedBuffer<>(1, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>() {
                @Override
                protected void runPooled(Runnable runnable, long timeoutMicros) {
                    TrackingManager.postImmediate(runnable);
                }

                @Override
                public void postDelayed(Runnable runnable, long timeoutNanos) {
                    TrackingManager.postDelayedPriority(runnable, UnitConverter.nanosToMillisLong(timeoutNanos));
                }

                @Override
                public void postImmediate(Runnable runnable) {
                    TrackingManager.postToPriorityThread(runnable);
                }

                @Override
                public void dispatch(Boolean value, long timeoutMicros) {
                    // true comes from readings below the threshold and starts the timers; false
                    // stops them and counts towards the pendingGate toggle.
                    if (value != null) {
                        if (value) {
                            resumeTimers(DisplayController.this, timeoutMicros);
                        } else {
                            stopTimers(DisplayController.this, timeoutMicros);
                        }
                    }
                }
            }),
            screenGate = new CurbedBuffer<>(1, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>() {
                @Override
                protected void runPooled(Runnable runnable, long timeoutMicros) {
                    TrackingManager.postImmediate(runnable);
                }

                @Override
                public void postDelayed(Runnable runnable, long timeoutNanos) {
                    TrackingManager.postDelayedPriority(runnable, UnitConverter.nanosToMillisLong(timeoutNanos));
                }

                @Override
                public void postImmediate(Runnable runnable) {
                    TrackingManager.postToPriorityThread(runnable);
                }

                @Override
                public void dispatch(Boolean value, long timeoutMicros) {
                    // true runs the screen-on handler; false runs the screen-off handler with the
                    // dispatch time.
                    if (value != null) {
                        if (value) {
                            activate(DisplayController.this);
                        } else {
                            deactivate(DisplayController.this, timeoutMicros);
                        }
                    }
                }
            }).setOverride(true, 0, TimeUnit.MILLISECONDS),
            pendingGate = new CurbedBuffer<>(1, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Boolean>() {
                @Override
                protected void runPooled(Runnable runnable, long timeoutMicros) {
                    TrackingManager.postImmediate(runnable);
                }

                @Override
                public void dispatch(Boolean value, long timeoutMicros) {
                    // true restores flags, brightness and the timeout; false clears flags and
                    // reapplies the brightness preferences.
                    if (value != null) {
                        if (value) {
                            restoreScreenTask(DisplayController.this);
                        } else {
                            releaseWindowTask(DisplayController.this);
                        }
                    }
                }
            })
            ;
    /**
     * One listener per instance. registerSensor and unregisterSensor attach it to and detach it
     * from TrackingManager.
     */
    private final LightSensorListener lightListener = new LightSensorListener();
    protected final long instanceId;
    protected final Activity activity;
    protected final DialogFragment dialogFragment;

    private DisplayController(final Activity activity, final DialogFragment dialogFragment, Runnable onEnable, Runnable onDisable)
    {
        this.instanceId = instanceCounter.getAndIncrement();
        this.activity = activity;
        this.dialogFragment = dialogFragment;
        setOnEnable(onEnable);
        setOnDisable(onDisable);
        // Offers false to pendingGate at creation. checkInactivity toggles the gate only after
        // peekValue returns a non-null value.
        pendingGate.offerInternal(false, true);
    }

    private DisplayController(final DialogFragment dialogFragment, Runnable onEnable, Runnable onDisable)
    {
        this(null, dialogFragment, onEnable, onDisable);
    }

    private DisplayController(Activity activity, Runnable onEnable, Runnable onDisable)
    {
        this(activity, null, onEnable, onDisable);
    }

    private DisplayController(final DialogFragment dialogFragment)
    {
        this(dialogFragment, null, null);
    }

    private DisplayController(Activity activity)
    {
        this(activity, null, null);
    }

    public static DisplayController forActivity(Activity activity) {
        return new DisplayController(activity);
    }

    public static DisplayController forFragment(final DialogFragment dialogFragment) {
        return new DisplayController(dialogFragment);
    }

    /**
     * Passes the timestamp to screenOffScheduler.tryRun, the throttled entry point.
     */
    public static void notifyActivity(long when) {
        screenOffScheduler.tryRun(when);
    }

    /**
     * Clearing activeIds first makes isActive false for every instance. Listeners are unregistered
     * and the list emptied under the same monitor that registerSensor uses.
     */
    public static void unregisterAll() {
        synchronized (activeIds) {
            activeIds.clear();
            for (SensorEventListener listener : activeListeners) {
                TrackingManager.unregisterWithListener(listener);
            }
            activeListeners.clear();
        }
    }

    /**
     * Vibrates for 150 ms only when this instance is active and TrackingManager.setMode(41)
     * returns true.
     */
    private void keepScreenAwake() {
        if (isActive() && TrackingManager.setMode(41)) {
            TrackingManager.vibrate(150L);
        }
    }

    /**
     * A negative window brightness falls back to the screen brightness reported by
     * TrackingManager.
     */
    public static double getBrightness(Window window) {
        double d = ActivityMain.getWindowBrightness(window);
        if (d < 0) {
            d = TrackingManager.getScreenBrightness();
        }
        return d;
    }

    /**
     * Called on every lightGate closure. It acts only when gpsEnabled is set, and then toggles
     * pendingGate after two closures 200 to 800 ms apart. Example: a closure at 0 ms is recorded
     * and a second at 500 ms toggles the gate and clears the record. If the second comes at 100
     * ms, the record is cleared and the next closure starts over. If it comes at 1000 ms, it
     * becomes the new first closure.
     */
    private void checkInactivity() {
        if (TrackingManager.settings.gpsEnabled) {
            long t0 = MyUtils.nanoTime();
            synchronized(pendingGate) {
                long lst = lastSampleTime;
                if (lst != Long.MIN_VALUE) {
                    long delta = t0 - lst;
                    lastSampleTime = t0;
                    // Two samples within the window toggle the pending state.
                    if (MyUtils.isBetween(delta, shortDelay, longDelay)) {
                        Boolean isLight = pendingGate.peekValue();
                        if (isLight != null) {
                            if (isLight) {
                                pendingGate.offer(false);
                            } else {
                                pendingGate.offer(true);
                            }
                        }
                        resetLastSample();
                    } else if (delta < shortDelay) {
                        lastSampleTime = Long.MIN_VALUE;
                    }
                } else {
                    lastSampleTime = t0;
                }
            }
        }
    }

    /**
     * Compares only the last element. With [3, 7], id 7 matches and id 3 does not. An empty list
     * matches nothing.
     */
    protected static boolean containsId(List<Long> list, long id) {
        return ! list.isEmpty() && CollectionUtils.lastOfList(list).compareTo(id) == 0;
    }

    protected static boolean isPendingId(long id) {
        synchronized(pendingIds) {
            return containsId(pendingIds, id);
        }
    }

    public static void trackDialog(Context c, Dialog dialog) {
        trackDialogListener(c, dialog, null);
    }

    public static void trackDialogListener(Context c, final Dialog dialog, final DialogInterface.OnDismissListener dismissListener) {
        // Contexts that are not a BaseActivity are ignored, so the dialog is not tracked.
        if (c instanceof BaseActivity) {
            ((BaseActivity) c).getDisplayController().addDialog(dialog, dismissListener);
        }
    }

    static void activate(DisplayController x) {
        x.onScreenOn();
    }

    /**
     * Hands the timestamp to screenOffScheduler.markRun.
     */
    public static void onUserActivity(long when) {
        screenOffScheduler.markRun(when);
    }

    static void deactivate(DisplayController x, long userActivity) {
        x.onScreenOff(userActivity);
    }

    /**
     * Uses forceRun, unlike notifyActivity's tryRun.
     */
    private static void startIdleTimer(long when) {
        screenOffScheduler.forceRun(when);
    }

    static void stopTimers(DisplayController x, long t) {
        x.stopTimersNow(t);
    }

    /**
     * Null runnables are dropped instead of posted.
     */
    private static void postOnMain(Runnable r) {
        if (r != null) {
            TrackingManager.postToUi(r);
        }
    }

    /**
     * Static synchronized, so concurrent rearms from any instance are serialized on the class
     * monitor. The timer's fallback is set to null with the current adaptive timeout, and null is
     * offered. Dispatch ignores a null request.
     */
    private static synchronized void armTimeoutTimer() {
        timeoutTimer.setFallback(null, timeout.getTimeout(), TimeUnit.SECONDS);
        timeoutTimer.offer(null);
    }

    static void resumeTimers(DisplayController x, long t) {
        x.startTimers(t);
    }

    static void restoreScreenTask(DisplayController x) {
        x.restoreScreen();
    }

    private void clearDialogFlags() {
        if (isActive()) {
            TrackingManager.setTrackingModeAsync(40, false);
        }
    }

    static void releaseWindowTask(DisplayController x) {
        x.releaseWindow();
    }

    static void clearFlagsTask(DisplayController x) {
        x.clearWindowFlags();
    }

    private void resetLastSample() {
        synchronized(pendingGate) {
            lastSampleTime = Long.MIN_VALUE;
        }
    }

    static void keepAwakeTask(DisplayController x) {
        x.keepScreenAwake();
    }

    static void clearDialogFlagsTask(DisplayController x) {
        x.clearDialogFlags();
    }

    static void addScreenFlagsTask(DisplayController x) {
        x.addScreenFlags();
    }

    /**
     * Writes 0.0 as the window brightness through ActivityMain.
     */
    public static void resetBrightness(Window w) {
        ActivityMain.setWindowBrightness(w, 0.0f);
    }

    static void requestScreensaver(long timeoutMicros, long pit) {
        launchScreensaver(timeoutMicros, pit);
    }

    /**
     * A failure on the main window is swallowed, so the dialog windows still get the flag.
     */
    private void addScreenFlags() {
        try {
            addWindowFlag(getWindow());
        } catch (Exception e) {
			/* ignore */
        }
        applyDialogFlags(true);
    }

    private static void endScreensaver() {
        finishScreensaver();
    }

    private void postAddFlags() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                addScreenFlagsTask(DisplayController.this);
            }
        });
    }

    /**
     * True when neither screenGate nor pendingGate holds true. A gate with no value counts as
     * false.
     */
    private boolean isInactive() {
        Boolean isEnabled = screenGate.peekValue();
        Boolean isPending = pendingGate.peekValue();
        return !((isEnabled != null ? isEnabled : false) | (isPending != null ? isPending : false));
    }

    private static void scheduleTimeout() {
        armTimeoutTimer();
    }

    /**
     * The timeout restart and inhibited flag apply only when this instance is active and the sleep
     * lock is held. The enable callback and the lockDebouncer offer always run.
     */
    private synchronized void onScreenOn()
    {
        if (isActive() && TrackingManager.isSleepLockHeld()) {
            ServiceMain.setInhibitedFlag(true);
            restartTimeout();
        }
        ThreadUtils.runSafe(onEnable);
        lockDebouncer.offer(true);
    }

    /**
     * Flag clearing is posted before anything else. The wake lock is released and the idle timer
     * restarted only for the active instance, and only while no armed request is held, so an open
     * screensaver is not rescheduled.
     */
    private synchronized  void onScreenOff(long t)
    {
        postClearFlags();
        if (isActive()) {
            TrackingManager.releaseSleepWakeLock();
            ServiceMain.setInhibitedFlag(false);
            if (! isTimedOut()) {
                startIdleTimer(t);
                startIdleTimerNow();
            }
        }
        lockDebouncer.offer(false);
        ThreadUtils.runSafe(onDisable);
    }

    /**
     * The parameter is not used. The flags are cleared, dimming and screenGate are turned off, and
     * then checkInactivity records this closure for the pendingGate toggle.
     */
    private void stopTimersNow(long i) {
        postClearFlags();
        dimDebouncer.offer(false);
        screenGate.offer(false);
        checkInactivity();
    }

    /**
     * screenGate opens only in accurate mode. Its override is set to settings.lastUpdateTime in
     * milliseconds first, so the offer uses that value.
     */
    private void startTimers(long t) {
        TrackingManager.SensorState ss = TrackingManager.settings;

        postAddFlags();
        dimDebouncer.offer(true);
        if (ss.accurate) {
            screenGate.setOverride(true, ss.lastUpdateTime, TimeUnit.MILLISECONDS);
            screenGate.offer(true);
        }
    }

    private void clearWindowFlag(Window window) {
        if (window != null) {
            try {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } catch (Exception e) {
			    /* ignore */
            }
        }
    }

    /**
     * samplesSeen is clamped to 0..100 and used as a percentage. Example: brightness 0.8 and p 50
     * give 0.4. A p of 100 leaves the window as it is. A p of 0, or a brightness of zero or below,
     * resets it.
     */
    public static void applyBrightness(Window w) {
        int p = MyUtils.clamp(0, TrackingManager.settings.samplesSeen, 100);
        final double b = p == 0 ? -1.0f : getBrightness(w);
        if (b > 0.0f) {
            if (p < 100) {
                ActivityMain.setWindowBrightness(w, (float) (b * p / 100.0f));
            }
        } else {
            resetBrightness(w);
        }
    }

    private void addWindowFlag(Window window) {
        if (window != null) {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } catch (Exception e) {
			    /* ignore */
            }
        }
    }

    /**
     * fastMode2 and the pending id are checked again on the UI thread because either may change
     * before the posted runnable runs.
     */
    private static void launchScreensaver(long timeoutMicros, final long pit) {
        if (TrackingManager.settings.fastMode2 && isPendingId(pit)) {
            postOnMain(new Runnable() {
                @Override
                public void run() {
                    if (TrackingManager.settings.fastMode2 && isPendingId(pit)) {
                        notifyActivity(timeoutMicros);
                        UiUtils.startActivityWithAction(App.getAppContext(), ActivityScreensaver.class, null);
                        timeout.onScreenEvent(timeoutMicros);
                    }
                }
            });
        }
    }

    /**
     * Closing the screensaver counts as an interaction, which may lengthen the adaptive timeout.
     */
    private static void finishScreensaver() {
        TrackingManager.closeScreensavers();
        timeout.onInteraction();
    }

    /**
     * The window work runs on the UI thread only if the instance is still active then.
     * keepScreenAwake runs on the calling thread right away.
     */
    private void restoreScreen() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    addScreenFlagsTask(DisplayController.this);
                    if (Prefs.getScreenWaveDim()) {
                        applyBrightness(getWindow());
                    }
                    restartTimeout();
                }
            }
        });
        keepScreenAwake();
    }

    /**
     * Clears the touch flag (window flag only when inactive) and reapplies the brightness
     * preferences on the UI thread.
     */
    private void releaseWindow() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                clearFlagsTask(DisplayController.this);
                ActivityMain.applyWindowBrightnessPrefs(getWindow());
            }
        });
    }

    /**
     * The window flag is cleared only when both gates are off. Dialog flags are always cleared.
     */
    private void clearWindowFlags() {
        try {
            if (isInactive()) {
                clearWindowFlag(getWindow());
            }
        } catch (Exception e) {
			/* ignore */
        }
        applyDialogFlags(false);
    }

    private void postClearFlags() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                clearFlagsTask(DisplayController.this);
            }
        });
    }

    /**
     * Moves this instance's id to the end of activeIds, which makes it active, and then registers
     * its listener.
     */
    public synchronized void release()
    {
        removeFromActive();
        registerSensor();
    }

    /**
     * Registers only for the active instance in accurate or GPS mode, and only records the
     * listener if TrackingManager accepts it. Removing the listener before appending it keeps one
     * entry per listener.
     */
    protected synchronized void registerSensor()
    {
        if (isActive()) {
            TrackingManager.SensorState ss = TrackingManager.settings;
            if ((ss.accurate || ss.gpsEnabled)
                    && TrackingManager.registerProximityListener(lightListener)) {
                synchronized (activeIds) {
                    List<SensorEventListener> listeners = activeListeners;
                    CollectionUtils.removeAllItems(listeners, lightListener);
                    CollectionUtils.appendItem(listeners, lightListener);
                }
            }
        }
    }

    /**
     * Only the pending instance acts. In fast mode the fallback is an armed request for this
     * instance, due after 5 s on a fresh activation and otherwise after the adaptive timeout.
     */
    protected synchronized void startIdleTimerNow()
    {
        if (isPendingInstance()) {
            if (TrackingManager.settings.fastMode2) {
                long secAdv = justActivated() ? 5 : timeout.getTimeout();
                timeoutTimer.setFallback(new TimedRequest(true, instanceId), secAdv, TimeUnit.SECONDS);
            }

            startIdleTimer(MyUtils.nanoTime());
        }
    }

    /**
     * Only for the active instance: detaches the listener, runs the screen-off handler and forces
     * both gates to false.
     */
    protected synchronized void unregisterSensor()
    {
        if (isActive()) {
            TrackingManager.unregisterWithListener(lightListener);
            onScreenOff(MyUtils.nanoTime());
            screenGate.offer(false);
            pendingGate.offer(false);
        }
    }

    protected synchronized void restartTimeout()
    {
        if (isPendingInstance()) {
            armTimeoutTimer();
        }
    }

    /**
     * The order matters: stop needs the pending id to restart the timeout, and unregisterSensor
     * needs the active id before removeActiveId drops it.
     */
    public synchronized void reset()
    {
        stop();
        unregisterSensor();
        removeActiveId();
    }

    /**
     * Moves the id to the end of pendingIds so isPendingInstance holds for startIdleTimerNow.
     */
    public synchronized void resume()
    {
        removeFromPending();
        startIdleTimerNow();
    }

    /**
     * Removes every copy of the id and then appends it, so the list keeps one entry per id with
     * this one last.
     */
    protected synchronized void removeFromActive()
    {
        synchronized(activeIds) {
            List<Long> list = activeIds;
            CollectionUtils.removeAllItems(list, instanceId);
            CollectionUtils.appendItem(list, instanceId);
        }
    }

    protected synchronized void removeFromPending()
    {
        synchronized(pendingIds) {
            List<Long> list = pendingIds;
            CollectionUtils.removeAllItems(list, instanceId);
            CollectionUtils.appendItem(list, instanceId);
        }
    }

    /**
     * Prefers the activity's window, then the fragment dialog's window. Returns null if the dialog
     * is not created.
     */
    protected Window getWindow() {
        if (activity != null) {
            return activity.getWindow();
        }
        if (dialogFragment != null) {
            Dialog dd = dialogFragment.getDialog();
            if (dd != null) {
                return dd.getWindow();
            }
        }
        return null;
    }

    protected boolean isActive() {
        synchronized(activeIds) {
            return containsId(activeIds, instanceId);
        }
    }

    protected boolean isPendingInstance() {
        return isPendingId(instanceId);
    }

    public boolean isRunning() {
        return !isInactive();
    }

    /**
     * True while timeoutTimer holds an armed request.
     */
    public boolean isTimedOut() {
        TimedRequest r = timeoutTimer.peekValue();
        return r != null && r.armed;
    }

    /**
     * Returns true only on the first call after fastMode2 turns on, and records the current value
     * for the next call.
     */
    public boolean justActivated() {
        boolean k = TrackingManager.settings.fastMode2;
        boolean k0 = k && !wasGpsEnabled;
        wasGpsEnabled = k;
        return k0;
    }

    /**
     * Holds the dialogs monitor while iterating, so a dismissal can't modify the set mid-loop.
     */
    protected void applyDialogFlags(boolean apply) {
        synchronized(dialogs) {
            for (final Dialog d : dialogs) {
                Window w = d.getWindow();
                if (apply) {
                    addWindowFlag(w);
                } else {
                    clearWindowFlag(w);
                }
            }
        }
    }

    public final void setOnEnable(Runnable r) {
        onEnable = r;
    }

    public final void setOnDisable(Runnable r) {
        onDisable = r;
    }

    /**
     * Installs its own dismiss listener, replacing any the dialog had. It removes the dialog from
     * the set and then calls the given listener. A null dialog is ignored.
     */
    public void addDialog(final Dialog dialog, final DialogInterface.OnDismissListener dismissListener)
    {
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface di) {
                    synchronized(dialogs) {
                        dialogs.remove(dialog);
                    }
                    if (dismissListener != null) {
                        dismissListener.onDismiss(di);
                    }
                }
            });
            synchronized(dialogs) {
                dialogs.add(dialog);
            }
        }
    }

    /**
     * A screenGate without a value counts as closed.
     */
    public boolean isGateClosed() {
        Boolean b = screenGate.peekValue();
        return ! (b != null ? b : false);
    }

    /**
     * The timeout is rearmed while this instance is still pending, and then the id is dropped from
     * pendingIds.
     */
    public synchronized void stop()
    {
        restartTimeout();
        removePendingId();
    }

    protected synchronized void removeActiveId()
    {
        synchronized (activeIds) {
            CollectionUtils.removeAllItems(activeIds, instanceId);
        }
    }

    protected synchronized void removePendingId()
    {
        synchronized(pendingIds) {
            CollectionUtils.removeAllItems(pendingIds, instanceId);
        }
    }

    /**
     * Payload of timeoutTimer. armed selects launch or close, and startTime carries the instance
     * id that launchScreensaver checks against pendingIds.
     */
    protected static class TimedRequest {
        final boolean armed;
        final long startTime;

        public TimedRequest(boolean armed, long startTime) {
            this.armed = armed;
            this.startTime = startTime;
        }

        // Requests compare by their armed state only.
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimedRequest that = (TimedRequest) o;
            return armed == that.armed;
        }

        /**
         * Matches equals: only armed is hashed, so two armed requests for different ids are equal.
         */
        @Override
        public int hashCode() {
            return armed ? 1 : 0;
        }
    }

    /**
     * Keeps the screensaver timeout in seconds and adjusts it: lengthens it when the user
     * interacts soon after the screensaver appears, and shortens it when the screensaver comes
     * long after the last interaction.
     */
    protected static class TimeoutScaler {
        protected final AtomicBoolean enabled = new AtomicBoolean(true);
        protected final AtomicLong timeoutSeconds = new AtomicLong(20);
        protected volatile long lastReportTime = Long.MIN_VALUE, lastActionTime = Long.MIN_VALUE;
        protected volatile boolean initialized = false;

        private synchronized void enable() {
            enabled.compareAndSet(false, true);
        }

        // Scales the timeout by the coefficient, rounded to tens and kept between the default and 300.
        private void adjustTimeout(double coeff) {
            boolean changed = false;
            while (! changed) {
                long prev = timeoutSeconds.get();
                long delta = Math.round(coeff * prev - prev);
                // The step is at least +10 or -5 seconds, then rounded to tens and clamped.
                // Example: prev 60 at 0.75 gives delta -15 and 45, and Math.round(4.5) makes it
                // 50. At 1.75 it gives delta 45 and 105, rounded to 110. The compareAndSet loop
                // retries if another thread changed the value.
                long newTimeout = prev + (delta > 0 ? Math.max(10, delta) : Math.min(-5, delta));
                newTimeout = MyUtils.clampLong(getDefaultTimeout(), Math.round((double) newTimeout / 10) * 10, 300);
                changed = timeoutSeconds.compareAndSet(prev, newTimeout);
            }
        }

        private synchronized void disable() {
            enabled.compareAndSet(true, false);
        }

        private void shortenTimeout() {
            adjustTimeout(0.75);
        }

        private void halveTimeout() {
            adjustTimeout(0.5);
        }

        public static long getDefaultTimeout() {
            return TrackingManager.settings.lastSampleTime;
        }

        private void lengthenTimeout() {
            adjustTimeout(1.75);
        }

        private boolean isEnabled() {
            return enabled.get();
        }

        /**
         * The first enabled call loads the default. When disabled, the default is returned, but
         * timeoutSeconds keeps its adjustments.
         */
        public synchronized long getTimeout() {
            if (isEnabled()) {
                if (! initialized) {
                    timeoutSeconds.set(getDefaultTimeout());
                    initialized = true;
                }
                return timeoutSeconds.get();
            }
            return getDefaultTimeout();
        }

        public synchronized void onInteraction() {
            long t = MyUtils.nanoTime();
            // Example: with a timeout of 30 the window is max(5, 12) = 12 s. An interaction 8 s
            // after the screensaver was reported lengthens it from 30 to round(5.3) * 10 = 50.
            if (lastReportTime != Long.MIN_VALUE && UnitConverter.nanosToSeconds(t - lastReportTime) < Math.max(5, 0.4*timeoutSeconds.get())) {
                lengthenTimeout();
            }
            lastActionTime = t;
        }

        /**
         * Example with timeout 60: a gap of 100 s since the last interaction exceeds 90 and
         * shortens it, and a gap of 300 s exceeds 260 and halves it. The adaptive preference then
         * enables or disables the scaler.
         */
        public synchronized void onScreenEvent(long t) {
            if (lastActionTime != Long.MIN_VALUE) {
                double sec = UnitConverter.nanosToSeconds(t - lastActionTime);
                if (sec > timeoutSeconds.get() + 200) {
                    halveTimeout();
                } else if (sec > timeoutSeconds.get() + 30) {
                    shortenTimeout();
                }
            }
            lastReportTime = t;
            if (Prefs.getScreenSaverTimeoutAdaptive()) {
                enable();
            } else {
                disable();
            }
        }
    }

    /**
     * Registers or unregisters the listener for the current mode, then restarts the idle timer if
     * this instance is pending.
     */
    public synchronized void refresh()
    {
        TrackingManager.SensorState ss = TrackingManager.settings;
        if (ss.accurate || ss.gpsEnabled) {
            registerSensor();
        } else {
            unregisterSensor();
        }
        startIdleTimerNow();
    }
}
