package app.tracking;


import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.DualViewHost;
import com.dorvero.urbanbiker.ui.MapPanel;
import app.collect.CurbedBuffer;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.TimedValueGate;
import app.collect.UnitConverter;
import app.collect.UpdateQueue;
import app.device.SensorHub;
import app.log.DebugLog;
import app.map.NavigationHandler;
import app.notify.NotificationHelper;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.sound.SoundPlayer;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.sublimis.utils.MyUtils;

public class TrackingManager {

    public static interface ItemAction {
    	public <T extends MapPanel> void apply(T activity);
    }

    public static class SensorState {
       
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
        /**
         * Integer.MIN_VALUE marks that there is no speed. hasSpeed and getSyncedSpeed return 0 in
         * that case.
         */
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

    	/**
    	 * Locks on speedGate, the same monitor addSample writes under, so it never reads speed
    	 * partway through an update. getSpeed does not lock.
    	 */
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

    	/**
    	 * This has a side effect: unless eco mode is off, the stored speed is cleared to the
    	 * MIN_VALUE sentinel. Every later reader then sees no speed until addSample sets it again.
    	 */
    	public boolean hasSpeed() {
    		if (!isEcoModeOff()) {
    			speed = Integer.MIN_VALUE;
    		}

        	return (speed != Integer.MIN_VALUE);
    	}

    	/**
    	 * The fast block runs at most every 450 ms and the slow block at most every 3000 ms,
    	 * unless force is set. Each getAndSet compares the old value with the new one, so
    	 * resumeSensors and onScrolled fire only when a value actually changed.
    	 */
    	public void refresh(TrackingManager manager, long nanos, boolean force) {
    		if (force || fastGate.tryPassAt(nanos)) {
    	    	refreshed = true;
    			
    	    	if (manager != null) {
    				// This block needs a manager. The preference reads below run even when manager
    				// is null.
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
			// Rate mode is 1 for non-USA locales and 2 otherwise.
			if (TrackingManager.isNonUsaLocale()) {
				rateMode = 1;
			}
			else {
				rateMode = 2;
			}
		}

        /**
         * Clears the per-session speed, accuracy and scale, and the gate, so the next sample is
         * taken as the first.
         */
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

    	/**
    	 * variance is rounded and clamped to an int, and that becomes the accuracy. Only
    	 * SensorController drivers feed the raw display.
    	 */
    	public void addSample(Object driver, int magnitude, long nanos, double value, double variance, double heading) {
            int accuracy = (int)MyUtils.clampToInt(Math.round(variance));

            if (driver instanceof SensorController) {
                RideTracker.feedRawDisplay(accuracy, nanos);
            }

    		synchronized (speedGate) {
    			// Only samples accepted by speedGate, which uses a 5 s window, update the speed.
    			// The stored speed changes on the first sample, or when the difference from the
    			// last speed is at least 0.75. Smaller changes keep the old value.
    			if (speedGate.update(driver, magnitude, nanos)) {
    		    	double average = MyUtils.difference(speed, MyUtils.normalize(value));
    		    	
    		    	if ((speed == Integer.MIN_VALUE) || MyUtils.isAtLeast(average, 0.75)) {
    		    		speed = (int)MyUtils.clampToInt(Math.round(value));
    		    	}

    		    	lastAccuracy = accuracy;

                    // A heading of -2 or below skips the scale update, so the previous scale is
                    // kept.
                    if (heading > -2) {
                        scale = (int)Math.round(MyUtils.mapRange(0, 320, Math.abs(heading), 0.9, 1));
                    }
    			}
    		}
    	}
    }
	
	public static interface DialogViewAction {
		<T extends DualViewHost> void apply(T activity);
	}

	public static interface ActivityAction {
		<T extends ActivityMain> void apply(T activity);
	}


    private static volatile TrackingManager instance;

    private final static ReadWriteLock rwLock = new ProfileReadWriteLock();
    private final static Lock readLock = rwLock.readLock();
    private final static Lock writeLock = rwLock.writeLock();
    
    private volatile static boolean ready;

    private static final Object initLock = new Object();
    private static final ThreadUtils.PoolSpec threadPoolSpec = new ThreadUtils.PoolSpec(5, 19, 19, 10000, "UrbanThreadPool");
    private static volatile ScheduledThreadPoolExecutor scheduledExecutor = null;
    private static final Object executorLock = new Object();
    private static volatile Handler handler = null;
    private static final ThreadUtils.LooperThread accelHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadAcc", false);
    private static final ThreadUtils.LooperThread proximityHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThreadProx", false);
    private static volatile Context appContext = null;
    /**
     * The LinkedHashSet keeps activities in insertion order for iteration, even though the field
     * type is HashSet.
     */
    private static final HashSet<Activity> activities = new LinkedHashSet<>();
    private static volatile boolean started = false;
    private static volatile boolean stopped = false;
    static volatile Sensor accelSensor = null;
    static volatile Sensor proximitySensor = null;
    private static volatile Sensor lightSensor = null;
    public static volatile int fixState = -1;
    static volatile boolean sensorsRunning = false;
    private static volatile ServiceState serviceState = null;
    private static volatile NotificationHelper notificationHelper = null;
    private static volatile Vibrator vibrator = null;
    private static final GpsThrottle gpsThrottle = new GpsThrottle();
    private static final StateMonitor stateMonitor = new StateMonitor();
    public static final UnitConverter.Snapshot clock2 = new UnitConverter.Snapshot();
    private static final UpdateQueue updateQueue = new UpdateQueue();
    private static volatile PowerManager.WakeLock wakeLock = null;
    private static volatile boolean wakeLockActive;
    private static volatile int wakeLevel;
    private static final MyUtils.Stopwatch stopwatch;
    private static final SoundPlayer soundPlayer;
    private static final AtomicReference<NavigationHandler> navigationHandler;
    

    private static final class ScreenStateTracker {
        private volatile double lastRawValue = -1;
        private volatile double lastRoundedValue = -1;

        private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Screen on and screen off are handled the same way: both schedule an unforced
                // state update.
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
         * The result starts as the preferred GPS update frequency. It becomes 0 while navigating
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
                    // Modes 2 and 6 cap the result only while the screen is on.
                    case 6: {
                        if (TrackingManager.isScreenOn()) {
                            result = 0.75;
                        }
                        break;
                    }
                    default: {
                        // Other non-zero modes cap the result when busy and auto-tracking. If that
                        // check throws, the result is left unchanged.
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

        /**
         * Maps speed to a factor in the range 5..0: it clamps to 1..6, subtracts 1, then subtracts
         * the result from 5. For example, a speed of 3.4 gives 5 - 2.4 = 2.6, which is stored as 3
         * once it differs enough from the last rounded value. The 0.6 hysteresis stops the result
         * flipping back and forth.
         */
        public double speedFactor() {
            final double result;
            final long dropTime = UnitConverter.secondsToNanos(12.5);
            // Only speed samples from the last 12.5 s are considered.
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

            // Without a valid recent sample, or before any rounded value exists (it starts at -1),
            // the result is 3.
            return (result >= 0) ? result : 3;
        }

        /**
         * Unregistering first prevents the receivers from being registered twice when this is
         * called repeatedly.
         */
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

        /**
         * unregisterReceiver throws if the receiver was never registered. Each receiver is removed
         * separately, so a failure on one does not skip the other.
         */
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

        /**
         * The mode is swapped before sampling starts. If sampling fails to start, the previous
         * mode is restored so that a later update sees a change and tries again. When the mode is
         * unchanged, refreshState and sampling are skipped.
         */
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

        /**
         * A value of -1 means no sampling is started for that mode, so switchMode can never roll
         * back mode 1. All modes other than 1 and 3 use a 50 ms delay.
         */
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

        /**
         * While active, mode changes happen at most once per PERIOD (1.5 s). Deactivating switches
         * to mode 1 at once, without throttling.
         */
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

            /**
             * Disabled requests are equal whatever their timeout, because a stop carries no
             * interval. Enabled requests are equal only when their timeouts match.
             */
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

                    // Runs the task right away on the calling thread. delayNanos is not used.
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
                            }
                            else {
                                stopFused();
                            }
                        }
                    }
                });

        private void requestFused(LocationRequest request, h6.g_2 callback, int retryId) {
            try {
                if (isInitialized()) {
                    final Task<Void> task = getSensorFusion().j(request, callback, getLocationLooper().getLooper());

                    // This listener only logs. Retrying is left to awaitRequest, which also
                    // catches tasks that never complete.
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

        /**
         * Each start or stop increments retryCount, so a retry carrying an older retryId is
         * dropped. The id is checked before the thread is spawned, before the sleep, and again
         * after the 1.5 s sleep, so a stop issued during the wait cancels the retry.
         */
        private void scheduleRetry(final LocationRequest request, final h6.g_2 callback, final int retryId) {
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

        /**
         * The Task is awaited on its own thread so the caller never blocks. A failure or a wait
         * longer than 5 seconds leads to scheduleRetry with the same retryId, which only goes
         * ahead if no newer request has been made since.
         */
        private void awaitRequest(final Task<Void> task,
                                  final LocationRequest request,
                                  final h6.g_2 callback,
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

        /**
         * stopFused runs first and also bumps retryCount. The retryId taken below is therefore
         * newer than any retry still pending from the previous request.
         */
        private boolean startPassive(boolean start, long interval) {
            if (start) {
                stopFused();

                boolean fusedLocationClientStarted = false;

                // When updates are disabled, the passive listeners are already stopped at this
                // point and nothing is restarted.
                if (Prefs.getLocationUpdatesDisabled()) {
                    return false;
                }

                final int retryId = retryCount.incrementAndGet();
                if (AppPrefs.getLocationProviderMode() == 1) {
                    try {
                        if (getSensorFusion() != null) {
                            requestFused(new LocationRequest.Builder(interval)
                                            .j(LocationRequest.PRIORITY_NO_POWER)
                                            .setMinUpdateDistanceMeters(0)
                                            .d(interval)
                                            .i(interval)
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

                // Falls back to the platform passive provider when fused mode is off, the client
                // is missing or the fused request threw.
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

                // Runs whether or not either client started.
                startGpsOnce();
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
                                                .j(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                                .setMinUpdateDistanceMeters(0)
                                                .d(interval)
                                                .i(interval)
                                                .setWaitForAccurateLocation(true)
                                                .build(),
                                        getPrimaryLocator(),
                                        retryId
                                );
                                fusedLocationClientStarted = true;
                                // fixState records which client is delivering fixes: 1 for fused,
                                // 0 for the LocationManager GPS provider, and -1 (set in stopGps)
                                // for none.
                                fixState = 1;
                            } else {
                                DebugLog.logMessage("Fused location provider failed: Client not available.");
                            }
                        } catch (Exception ex) {
                            DebugLog.logThrowable(ex);
                        }
                    }

                    try {
                        // The LocationManager GPS provider is used only when the fused request was
                        // not issued.
                        if (!fusedLocationClientStarted && getLocationManager() != null) {
                            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, getLocationListener(), getLocationLooper().getLooper());
                            standardLocationClientStarted = true;
                            fixState = 0;
                        }
                    } catch (Exception ex) {
                        DebugLog.logThrowable(ex);
                    }

                    // Returns false only when neither client could be started.
                    result = fusedLocationClientStarted || standardLocationClientStarted;
                    startGpsOnce();
                }

                AppPrefs.setWasEndedForcefully(true);
            } else {
                result = stopGps();
            }

            return result;
        }

        private boolean stopFused() {
            // The result is false only when removal from both the fused client and the
            // LocationManager threw. If the fused client is missing, the null access throws and is
            // caught and logged here.
            boolean result = true;
            boolean fusedLocationClientStopped = false;
            // Invalidates any retry that is sleeping or waiting, so a stopped request cannot be
            // re-issued.
            retryCount.incrementAndGet();
            try {
                getSensorFusion().f(getSecondaryLocator());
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

            relayNmeaRemoval();

            return result;
        }

        private boolean stopGps() {
            boolean result = true;
            boolean fusedLocationClientStopped = false;
            retryCount.incrementAndGet();
            // Same rules as stopFused, applied to the primary locator and the GPS listener. This
            // also clears fixState and the ended-forcefully flag.
            try {
                getSensorFusion().f(getPrimaryLocator());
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

            relayNmeaRemoval();
            AppPrefs.setWasEndedForcefully(false);

            return result;
        }

        /**
         * Drops queued requests that have not been dispatched yet. Requests already dispatched are
         * not affected.
         */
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

    private final ReentrantLock stateLock = new ReentrantLock();
    private final ReentrantLock gpsLock = new ReentrantLock();
    /**
     * The worker runs clearTrackData each time it is triggered.
     */
    private final ThreadUtils.WorkerThread profileChangeWorker = new ThreadUtils.WorkerThread(10, "UrbanProfileChangeThread") {
        @Override
        public void run() {
            TrackingManager.clearTrackData();
        }
    };
    private final RideTracker rideTracker = RideTracker.getInstance();
    private final TrackRecorder trackRecorder = TrackRecorder.getInstance();
    private final SensorHub sensorHub = SensorHub.getInstance();
    private final SoundManager soundManager = SoundManager.getInstance();
    private final AdManager adManager = AdManager.getInstance();
	
    protected static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    protected static final Lock stateWriteLock = dataLock.writeLock();
}
