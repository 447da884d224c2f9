package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import app.collect.CurbedBuffer;
import app.collect.JsonHelper;
import app.collect.NumberOps;
import app.collect.ProfileReadWriteLock;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.config.ConfigCache;
import app.gps.GpsHelper;
import app.gps.LocationClient;
import app.log.DebugLog;
import app.map2.LocationCache;
import app.map2.MapCache;
import app.map2.MapLayers;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.sound.SoundManager;
import app.sound.TallyAnnouncer;
import app.strava.StravaAuth;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.AppFlags;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ReceiverAlarm;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.MapPanel;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.MyUtils;

public class TrackingManager
{
    public interface ItemAction
    {
        public abstract <T extends MapPanel> void apply(T state);
    } // interface ItemAction

    public interface ActivityAction
    {
        public abstract <T extends ActivityMain> void apply(T state);
    } // interface ActivityAction

    private static final ReadWriteLock rwLock;
    private static final Lock readLock;
    private static final Lock writeLock;

    static
    {
        rwLock = new ProfileReadWriteLock();

        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    private volatile static boolean ready;
    private volatile static CountdownTask locationWatcher;
    private volatile static ScheduledThreadPoolExecutor scheduler = null;

    private final ThreadUtils.ExecutorTask profileChangeThread = new ThreadUtils.ExecutorTask(10, "UrbanProfileChangeThread")
    {
        @Override
        public void run()
        {
            clearTrackData();
        }
    };

    private static final ThreadUtils.LooperThread handlerThread = new ThreadUtils.LooperThread("UrbanHandlerThread", false);
    private static final ThreadUtils.LooperThread priorityHandlerThread = new ThreadUtils.LooperThread("UrbanPriorityHandlerThread", false);

    private static final ThreadUtils.LooperThread sensorsHandlerThread = new ThreadUtils.LooperThread("UrbanSensorsHandlerThread", false);

    private volatile static Context appContext = null;

    /**
     * A LinkedHashSet keeps insertion order, which closeAllActivities relies on when it finishes
     * activities.
     */
    private static final HashSet<Activity> activities = new LinkedHashSet<Activity>();

    private volatile static boolean active = false;
    private volatile static boolean stopped = false;

    protected static final Lock stateWriteLock = dataLock.writeLock();

    private volatile static LocationManager locationManager = null;
    private volatile static LocationClient gpsHelper = null;

    private volatile static SensorManager sensorManager = null;

    final static AtomicReference<Sensor> accelerometer = new AtomicReference<>(null);

    volatile static Sensor accSensor = null;
    volatile static Sensor gyroSensor = null;
    volatile static Sensor lightSensor = null;
    volatile static Sensor pressureSensor = null;
    private volatile static Sensor pressureSensor2 = null;

	public volatile static int fixState = -1;

    private volatile static FlashController activeSession = null;

    private volatile static SoundManager callback = null;
    private volatile static Vibrator vibrator = null;

    final static CurbedBuffer<Boolean> booleanSignal;
    final static CurbedBuffer<Boolean> chargingState;

    volatile static boolean batteryCharging;
    private volatile static boolean lightAvailable;
    private volatile static boolean bluetoothOn;

    public static final SensorController sensorListener;

    private final static TallyAnnouncer alertManager = new TallyAnnouncer();
    private final static GpsStatusAnnouncer alertHelper = new GpsStatusAnnouncer();
    private final static SatelliteFixGuard audioAnnouncer = new SatelliteFixGuard();

    private volatile static RequestQueue requestQueue;

	volatile static ChartStorage storage = null;

	/**
	 * -1 means no mode yet. getFixQuality and getProgress then return 0.
	 */
	private volatile static int currentMode = -1;
	/**
	 * Default rate. getMinInterval and stopIfIdle both scale from it.
	 */
	private volatile static long updateIntervalMs = 750;

    private volatile static int lastFix;

    private volatile static int lastRecordCount = 0;

    private volatile static boolean batteryOk = false;

    private volatile static boolean active3 = false;
    private volatile static boolean active4 = false;

    private volatile static boolean gpsReady;

    private final static LocationCache altitudeFilter;

    private static final SatelliteTracker locationTaskRunner;

    private final RideTracker batteryTracker = RideTracker.getInstance();
    private final ProfileManager preferences = ProfileManager.getInstance();
    private final app.device.SensorHub clock = app.device.SensorHub.getInstance();

    private final static AtomicInteger activeCount;

    private volatile static TrackingManager instance;

    private final static ScreenStateTracker alarmState = new ScreenStateTracker();

    public final static UnitConverter.Snapshot clock2 = new UnitConverter.Snapshot();
    private final static NumberOps sessionQueue = new NumberOps();

    private volatile static long lastFixTime = Long.MIN_VALUE;

    private static volatile boolean locking = false;

	private static String label;

    private final static ThreadUtils.ThrottledRunner cacheConfig;

    private static volatile boolean lastCharging = false;

    public final static SensorState settings;

    private final static ThreadUtils.ExecutorTask applyPrefsThread;

    private final static ReentrantLock sensorLock;

    public static void refreshOnResume(Activity activity)
	{
		// In test mode the counter is not advanced at all.
		if (!AppFlags.isTestMode())
		{
			// The update check runs only on calls that bring the shared counter to a multiple of
			// 5, that is, one resume in five.
			boolean refreshed = (activeCount.incrementAndGet() % 5 == 0);

			if (refreshed)
			{
				TrackingManager.checkForAppUpdate(activity, null, true);
			} // if
		} // if (!isTestMode())
	} // refreshOnResume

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

        // 160 is the Android baseline density, used whenever the density lookup throws.
        return 160;
    } // getScreenDpi

    public static boolean isMotionActive2()
    {
        // No flash session reads as inactive.
        return ((activeSession != null)? activeSession.isEnabled(): false);
    } // isMotionActive2

    public static boolean hasTripData()
    {
        return RideTracker.isRecordingStarted();
    } // hasTripData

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

                // In its own try, so a failure in refreshMap still lets the map-follow calls run,
                // and a failure there is only logged.
                try
                {
                    if (state != null)
                    {
                        // Follow is restarted, resumed and then paused, in that order.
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

        // Records are flushed only when stopTracking2 reports that it stopped.
        boolean stopped = TrackingManager.stopTracking2();
        if (stopped)
        {
            TrackingManager.flushRecords2();
        }

        return stopped;
    } // stopTracking3

    private void initSensors(Context context)
    {
        try
        {
            // Flags are cleared before probing, so a failure partway leaves every sensor flag
            // false rather than stale.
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

                // pressureSensor holds the rotation vector sensor. The geomagnetic rotation vector
                // is the fallback, and null means neither exists.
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

                // bluetoothOn is true exactly when a proximity sensor was found.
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
    } // initSensors

    public static void registerActivity(Activity activity)
    {
        addActivityTracked(activity, true);
    } // registerActivity

    private static void unregisterPendingSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                Sensor sensor = accelerometer.get();
                if (sensor != null)
                {
                    sensorManager.unregisterListener(sensorListener, sensor);
                }
            }
            catch (Exception x) {}
        }
    } // unregisterPendingSensor

    // Turns location updates off once the start time lies beyond the idle limit.
    private boolean stopIfIdle()
    {
        boolean idle = false;

        try
        {
            // A start time of zero or less counts as unset, so nothing is stopped. Any exception
            // also reports not idle.
            if (getStartTime() > 0L)
            {
                // The idle limit is five update intervals, in seconds, with a floor of 450 s. At
                // the default 750 ms this gives 3.75 s, so the floor wins: 450 s, or 4.5E11 ns of
                // elapsed nano time. The interval must exceed 90,000 ms before the limit rises
                // above 450 s.
                double limitSeconds = getUpdateInterval() * 5.0 / 1000.0;

                if ((MyUtils.getNanoTime() - getStartTime() > Math.max(limitSeconds, 450.0) * 1E09) && AppPrefs.isIdleStopEnabled())
                {
                    setLocationUpdatesEnabled(false);
                    idle = true;
                }
            }
        }
        catch (Exception x) {}

        return idle;
    } // stopIfIdle

    public static int colorForMode(int mode)
    {
        try
        {
            boolean active = TrackingManager.isActive();

            if (mode != 4)
            {
                // Modes other than 4 map to foreground colour 1 when active, otherwise black. Mode
                // 4 maps to foreground colour 2 when active, otherwise white. Any exception also
                // gives white.
                return (active? Prefs.getFgColor1Effective(): Color.BLACK);
            }

            if (active)
            {
                return Prefs.getFgColor2Effective();
            }
        }
        catch (Exception x) {}

        return Color.WHITE;
    } // colorForMode

    public static synchronized double getRotationDegrees()
    {
        int counter = getCounter();

        // Counter values 1 to 3 are quarter turns. 0 and any other value mean no rotation.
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
    } // getRotationDegrees

    public static boolean hasLastLocation()
    {
        return (getLastLocationEx() != null);
    } // hasLastLocation

    public static boolean isGpsAllowed()
    {
        // GPS is allowed only within 120 s of the start time.
        long threshold = UnitConverter.secondsToNanos(120.0);

        return (isLocationAllowed() && MyUtils.isWithin(getStartTime(), threshold));
    } // isGpsAllowed

    public static void onConfigChanged(Configuration newConfig)
    {
        ConfigCache.clear();
    } // onConfigChanged

    public static void addActivityTracked(Activity activity, boolean actFirst)
    {
        if (activity != null)
        {
			// Every change to the activities set goes through stateWriteLock, the same lock
			// closeAllActivities holds while it iterates.
			ThreadUtils.lockSafe(stateWriteLock);

			try
            {
                // With actFirst false, finishActivitiesOfClass runs before the add. removeActivity
                // takes this path, and it still adds the activity.
                if (!actFirst)
                {
                    TrackingManager.finishActivitiesOfClass(activity, false);
                }

                // It is a set, so registering the same activity twice keeps a single entry at its
                // first position.
                activities.add(activity);
            }
            catch (Exception x) {}
            finally
            {
				ThreadUtils.unlockSafe(stateWriteLock);
			} // finally
        } // if
    } // addActivityTracked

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

        // Listener state is reset even when there is no sensor manager or light sensor.
        sensorListener.reset();
    } // unregisterLightSensor

    public static void notifyUiTrackingChanged()
    {
        final boolean enabled = TrackingManager.isReady();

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
    } // notifyUiTrackingChanged

    public static long getMinInterval()
    {
        long v = getUpdateInterval();
        // Worked example: 750 ms × 8.25 = 6187 ms, which is below the 30,000 ms floor. Only
        // intervals above about 3637 ms push the result past 30 s.
        long minInterval = (long)(v * 8.25);

        return Math.max(minInterval, 30000);
    } // getMinInterval

    public static int getCounter()
    {
        return settings.appVersion.get();
    } // getCounter

    public static boolean isNavigating()
    {
        return ((fixState == 1) && isSpeechActive());
    } // isNavigating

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
    } // isTaskRunning

    private void initTrackingServices(Context context)
	{
        try
        {
            // Read before any other setup step and handed to applySettings.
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
				// Set after either the location manager or the GPS helper is created. A failure of
				// one does not undo the other's flag.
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

            startNmeaListener(false);

            setDistanceBase(MyUtils.getNanoTime());
            // Both base times are stamped with the current nano time. stopIfIdle and isGpsAllowed
            // measure from this start time.
            setStartTime(MyUtils.getNanoTime());

            RideTracker.flushAll();
            locationTaskRunner.resetStore();
			StravaAuth.resetState();

            settings.moving = isBatteryHealthy();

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
                    activeSession.updateMode();

					// The proximity sensor's maximum range is used as sensitivity, only when that
					// sensor exists.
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

                cancelVibration(vibrator);

                startWorkerThread();
                AppSettings.initialize();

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
    } // initTrackingServices

    private static void registerMotionSensor()
    {
        if (sensorManager != null)
        {
            try
            {
                if (accSensor != null)
                {
                    // The 1500 ms sampling period is passed as 1,500,000 µs. Events arrive on the
                    // sensors handler thread, not the caller's.
                    sensorManager.registerListener(sensorListener, accSensor,
                            UnitConverter.millisecondsToMicroseconds(1500),
                            sensorsHandlerThread.getHandler());
                }
            }
            catch (Exception x) {}
        }
    } // registerMotionSensor

    public static void setRecording(boolean record)
    {
        active = record;
    } // setRecording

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
    } // removeNmeaListener

    /**
     * GPS state machine, run under sensorLock. GPS modes 2 and 3 leave newState at 0, which clears
     * active3 and calls onStop only if active4 was set. With automatic sleep, recent tracking
     * turns the listeners on once, guarded by active3, and marks active4. No recent tracking
     * clears active3 and stops. Without automatic sleep, it stops only while the running flag is
     * set.
     */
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

                            updateGpsListener(false, 0L);
                            updateLocationClientListener(false, 0L);
                        }
                    }
                    else
                    {
                        active3 = false;

                        onStop(false);
                    }
                }
                else
                {
                    // No GPS Sleep option.
                    if (isRunningFlag())
                    {
                        onStop(false);
                    }
                }
            }

            // newState stays 0 only when isBatteryUsable returned false. The automatic-sleep paths
            // always set it to 1, even when they just stopped GPS.
            if (newState == 0)
            {
                active3 = false;

                if (active4)
                {
                    onStop(false);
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
    } // processFix

    public static int getFixQuality()
    {
        // Mode -1 (unset) and mode 2 give quality 0. Otherwise it is 1 if the last sample is
        // within getMinInterval, which is 30 s at the default rate, and 2 if not.
        if ((currentMode != -1) && (currentMode != 2))
        {
            long timeFromLastFix = getSampleTime();
            boolean fixFound = MyUtils.isWithin(timeFromLastFix, UnitConverter.millisecondsToNanoseconds(TrackingManager.getMinInterval()));

            return (fixFound? 1: 2);
        } // if

        return 0;
    } // getFixQuality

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

            // Only the night bits of uiMode are compared. A null context or a failing lookup means
            // day.
            return ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        } // if

        return false;
    } // isNightMode

    public static boolean isProviderSupported(String provider)
    {
		return true;
    } // isProviderSupported
    
    public static boolean isLocationAllowed()
    {
        // GPS mode 2 disallows location. isBatteryUsable also rejects mode 3.
        return (AppPrefs.getGpsMode() != 2);
    } // isLocationAllowed

    private void initAfterStart(Context context)
    {
        try
        {
			Prefs.initialize(context);

			// The request queue is created once and kept across later calls. The scheduler below
			// is replaced on every call.
			if (requestQueue == null)
			{
				requestQueue = Volley.newRequestQueue(context);
			}

            scheduler = new ScheduledThreadPoolExecutor(2);
            acquireWakeLocks(context);

			initSensors(context);
			AdManager.setAdShown(false);
			clock.loadSensors();

            lastCharging = AppSettings.needsUpgrade();

            // Restore map layers status.
            String[] layersUsage = JsonHelper.parseJsonArray(AppPrefs.getStringPref(R.string.prefMapOnlineProvidersOrderKey, null));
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
    } // initAfterStart

    public static void setPaused(boolean paused)
    {
        stopped = paused;
    } // setPaused

    private static void unregisterPressureSensor()
    {
		if (sensorManager != null)
		{
			try
			{
				if (gyroSensor != null)
				{
					sensorManager.unregisterListener(sensorListener, gyroSensor);
				}
			}
			catch (Exception x) {}
		}
    } // unregisterPressureSensor

    private static boolean isStateValid(int state)
    {
        // False only for state 2. For example, 1 and 0 are both valid.
        if (state != 1)
        {
            return (state != 2);
        }

        return true;
    } // isStateValid

    public static int getProgress()
    {
        if ((currentMode != -1) && (currentMode != 2) && !Prefs.getProhibitLocation())
        {
            // A running GPS reports full progress. Otherwise the satellite tracker's count is
            // used.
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
    } // getProgress

    public static int getStoredValue()
    {
        int v = lastFix;
        // When tracking is not allowed, the colour-mode pref replaces the last fix value.
        if (!isTrackingAllowed())
        {
            v = Prefs.getColorMode();
        }

        return v;
    } // getStoredValue

    public static boolean isGpsEnabled2()
    {
        return isGpsProviderEnabled(null);
    } // isGpsEnabled2

    public static boolean isBatteryUsable()
    {
        int mode = AppPrefs.getGpsMode();
        return !((mode == 2) || (mode == 3));
    } // isBatteryUsable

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

                showResourceToastNow(R.string.batteryOptimizationToast);
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    } // openBatterySettings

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
                    // Activities are finished in registration order, since the set is a
                    // LinkedHashSet. The set is emptied only after all finish calls have been
                    // made.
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
					// Set in finally so the waiting caller is released even when finishing an
					// activity or clearing the set throws.
					completed.set(true);
                    waitLock.wakeUp();
                } // finally
            } // run
        });

        final long start = MyUtils.getNanoTime();

        // With utmost set, the wait gives up after 1.5 s even if the UI runnable has not finished.
        // Without it, the wait ends only when the runnable completes.
        waitLock.waitUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return (completed.get() || (utmost && MyUtils.hasElapsed(start, UnitConverter.secondsToNanos(1.5))));
            } // call
        });
    } // closeAllActivities

    public static void removeActivity(Activity activity)
    {
        addActivityTracked(activity, false);
    } // removeActivity

    public static void unregisterWithListener(SensorEventListener listener)
    {
		if (sensorManager != null)
		{
			try
			{
				if (pressureSensor2 != null)
				{
					// Only the proximity sensor's registration is removed for the given listener.
					sensorManager.unregisterListener(listener, pressureSensor2);
				}
			}
			catch (Exception x)
			{
				DebugLog.logThrowable(x);
			}
		} // if
    } // unregisterWithListener

    private static void onIdle()
    {
    } // onIdle

    public static void restartSensors2()
	{
		// An automatic theme needs the speed sensor. Otherwise the light sensor listener is
		// removed and reset.
		if (Prefs.getVisualThemeAuto())
		{
			registerSpeedSensor();
		}
		else
		{
			unregisterLightSensor();
		}
	} // restartSensors2

    public static long getUpdateInterval()
    {
        return updateIntervalMs;
    } // getUpdateInterval

    public static RequestQueue getRequestQueue2()
    {
        return requestQueue;
    } // getRequestQueue2

    public static boolean isGpsProviderEnabled(Context context)
    {
        try
        {
            // The location manager is fetched lazily, only when a context is given.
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

        // A missing location manager or a failing query counts as GPS enabled.
        return true;
    } // isGpsProviderEnabled

    public static boolean isEcoModeOff()
    {
        return (settings.unitsMode != 2);
    } // isEcoModeOff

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
                // The package URI opens this app's details page rather than the general settings
                // list.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                context.startActivity(intent);
            }
        }
        catch (Exception x)
        {
            DebugLog.logThrowable(x);
        }
    } // openAppSettings

    private static void stopReceiver()
    {
        finishTrip();

        Context context = appContext;
        ReceiverAlarm.cancelAlarm(context);
    } // stopReceiver

    public static void setStoredMode(int mode)
    {
        // Held so processFix, which reads the GPS mode under the same lock, never runs between the
        // stored pref write and the cached copy in settings.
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
    } // setStoredMode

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
    } // unregisterRotationSensor

    private void runPreferenceCleanup()
    {
        if (!AppPrefs.isInitializationDone())
        {
            // Set the initialization done flag.
            AppPrefs.markInitializationDone();
        }

        // Upgrades from below 473 drop the maps-disable pref. Any stored version other than 484
        // schedules the key cleanup in the background.
        if (AppSettings.getLastVersion() < 473)
        {
            AppPrefs.removePref(R.string.pref_maps_disable_key);
        }

        if (AppSettings.getLastVersion() != 484)
        {
            postSafely(new Runnable()
            {
                @Override
                public void run()
                {
                    AppSettings.cleanupPrefs();
                    AppPrefs.cleanupPrefKeys();

                    ProfileManager.saveAll();

                    DebugLog.logToFileIfDebug("PrefKeysCleanup: Completed.");
                } // run
            });
        } // if

        // The version is recorded right away, before the posted cleanup has run. Calls after this
        // one skip the cleanup.
        AppSettings.setLastVersion(484);
    } // runPreferenceCleanup

    public static boolean isValidLocation(Location location)
    {
        boolean valid = true;

        return valid;
    } // isValidLocation

    public static Handler getUiHandler()
    {
        return handlerThread.getHandler();
    } // getUiHandler

    public static double getLastDistance()
	{
		return settings.window.value;
	} // getLastDistance

    public static boolean isRunningFlag()
    {
        return settings.sensorOk;
    } // isRunningFlag

    public static boolean canUseLocation()
    {
        return (!isGpsEnabled3() && isGpsAllowed());
    } // canUseLocation

	public static void stopAll()
	{
        showActiveProfile(true);
    } // stopAll

    private static void finishTrip()
    {
        releaseWakeLock();
    } // finishTrip

    public static boolean setAutoStart(boolean b)
	{
        ThreadUtils.lockSafe(sensorLock);
        boolean oldValue = false;

		try
		{
            // Returns the paused value stored before this call.
            oldValue = AppPrefs.isTrackingPaused();
            AppPrefs.setTrackingPaused(b);

            settings.autoStart = b;

			// True feeds the next-accept time and false the accept time, both stamped with the
			// current nano time.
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
	} // setAutoStart
} // class TrackingManager
