/*
 * Registers a StepSensor's listener with the sensor manager and passes the result to the tracker's
 * paused flag. On success it also sets the tracker's index and asks the sensor's throttled battery
 * reporter to run.
 */
package app.steps;

import app.tracking.TrackingManager;

import lib.sublimis.utils.MyUtils;

class RegisterCheckRunnable implements Runnable
{
    final RegisterRunnable registerRunnable;

    @Override
    public void run()
    {
        boolean registered = TrackingManager.registerSensorListener(registerRunnable.manager,
                                                                    registerRunnable.sensor.stepSensor,
                                                                    registerRunnable.sensor.sensorListener,
                                                                    0);

        registerRunnable.sensor.tracker.setPaused(registered);

        if (registered)
        {
            registerRunnable.sensor.tracker.setIndex(-10);

            long now = MyUtils.currentTime();
            // Uses the same throttler that step events drive, so registration and steps feed a
            // single battery-report schedule.
            registerRunnable.sensor.throttler.tryRun(now);
        }
    }

    RegisterCheckRunnable(RegisterRunnable registerRunnable)
    {
        this.registerRunnable = registerRunnable;
    }
}
