/*
 * Wraps the device's step detector sensor. setEnabled looks up the default step detector and hands
 * registration to RegisterRunnable through an activity-recognition permission request, and resume
 * unregisters it again. Each sensor event forwards its timestamp to the registered StepTracker
 * listeners and then nudges a throttled task. That task reads the battery level and stores it on
 * the tracker device through SensorHub.
 */
package app.steps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.Device;
import app.device.SensorAdapter;
import app.device.SensorHub;
import app.log.DebugLog;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.ActivityPermReqActRcgn;
import com.dorvero.urbanbiker.App;

import java.util.Set;

import lib.sublimis.utils.MyUtils;

public class StepSensor extends SensorAdapter
{
    /**
     * Two minutes in milliseconds, the unit of the wall-clock times passed to tryRun.
     */
    protected final long interval = UnitConverter.minutesToMillis(2.0);
    /**
     * Every step calls tryRun on this runner. Any Exception from reading or reporting the battery
     * level is logged, so it never reaches the sensor callback.
     */
    protected final ThreadUtils.ThrottledRunner throttler =
        new ThreadUtils.ThrottledRunner(interval,
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        double batteryLevel = TrackingManager.getBatteryLevel(App.getAppContext());

                        reportSteps(batteryLevel);
                    }
                    catch (Exception e)
                    {
                        DebugLog.logThrowable(e);
                    }
                }
            });

    protected final Set<StepTracker.StepListener> listeners = new androidx.collection.ArraySet<>();

    /**
     * RegisterCheckRunnable reads this when it registers, so setEnabled must have set it first;
     * null means no sensor is held.
     */
    protected volatile Sensor stepSensor = null;

    protected final SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor s, int state)
        {
            // Nothing
        }

        // The listeners receive event.timestamp, which Android gives in nanoseconds, as the step
        // time. scheduleUpdate runs even for a null event.
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // Received a new step
            if (event != null)
            {
                notifyListeners(event.timestamp);
            }

            scheduleUpdate();
        }
    };

    private void scheduleUpdate()
    {
        long now = MyUtils.currentTime();
        throttler.tryRun(now);
    }

    /**
     * The set's lock is held while listeners run, so addListener and removeListener wait for them.
     * Each call has its own try, so one listener that throws does not skip the rest.
     */
    private void notifyListeners(long time)
    {
        synchronized (listeners)
        {
            for (StepTracker.StepListener listener : listeners)
            {
                try
                {
                    listener.onSteps(time);
                }
                catch (Exception e)
                {
                    DebugLog.logThrowable(e);
                }
            }
        }
    }

    public StepSensor(Device tracker)
    {
        super(tracker);
    }

    /**
     * Drops any registration first, then resets the throttler and empties the set, so each tracker
     * must call addListener again after start.
     */
    @Override
    public void start()
    {
        resume();
        throttler.reset();

        synchronized (listeners)
        {
            listeners.clear();
        }
    }

    /**
     * Returns early when there is no context, no manager or no held sensor; otherwise it clears
     * stepSensor and then unregisters the listener.
     */
    @Override
    public void resume()
    {
        try
        {
            Context appContext = App.getAppContext();

            if (appContext == null)
            {
                return;
            }

            SensorManager sensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager == null || stepSensor == null)
            {
                return;
            }

            stepSensor = null;
            sensorManager.unregisterListener(sensorListener);
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Looks the sensor up again on each call and stops if the device has none. The permission
     * helper receives a RegisterRunnable and a runnable that calls tracker.reconnect as its two
     * callbacks.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        try
        {
            Context appContext = App.getAppContext();

            if (appContext == null)
            {
                return;
            }

            SensorManager sensorManager = (SensorManager)appContext.getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager == null)
            {
                return;
            }

            // Get step sensor instance
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

            // Make sure the sensor is present
            if (stepSensor == null)
            {
                return;
            }

            ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks(appContext,
                new RegisterRunnable(this, sensorManager),
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        tracker.reconnect();
                    }
                });
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    /**
     * Ignores null and skips a listener that is already present, so repeated acquire calls leave a
     * single entry.
     */
    public void addListener(StepTracker.StepListener listener)
    {
        if (listener != null)
        {
            synchronized (listeners)
            {
                if (!listeners.contains(listener))
                {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(StepTracker.StepListener listener)
    {
        if (listener != null)
        {
            synchronized (listeners)
            {
                listeners.remove(listener);
            }
        }
    }

    protected void reportSteps(double batteryLevel)
    {
        // The cast truncates toward zero, so a level of 87.9 is stored as 87.
        int percent = (int)batteryLevel;

        // Reads tracker once, so the null check and both calls use the same device.
        Device device = tracker;

        if (device != null)
        {
            SensorHub.setBatteryValue(device, device.getHashId(), percent);
        }
    }
}
