/*
 * Defers registration by posting a RegisterCheckRunnable, carrying this sensor and manager,
 * through TrackingManager.postDefault instead of registering on the calling thread.
 */
package app.steps;

import android.hardware.SensorManager;

import app.tracking.TrackingManager;

class RegisterRunnable implements Runnable
{
    final StepSensor sensor;
    final SensorManager manager;

    @Override
    public void run()
    {
        TrackingManager.postDefault(new RegisterCheckRunnable(this));
    }

    RegisterRunnable(StepSensor sensor, SensorManager manager)
    {
        this.sensor = sensor;
        this.manager = manager;
    }
}
