package app.tracking;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The listener of the phone's own sensors while tracking: the accelerometer feeds fall detection
 * and the acceleration series, the pressure sensor the barometric altitude series and the ride's
 * pressure, the ambient temperature sensor the ride's temperature. Environment sensors submit their
 * temperature and humidity here once detection is enabled.
 */
public class SensorController implements SensorEventListener
{
	/** Scales the acceleration before fall detection (from the sensitivity setting). */
	public volatile float sensitivityFactor = 1.0F;

	private final FallDetector fallDetector = new FallDetector();

	private volatile boolean running = false;
	private volatile boolean detectionEnabled = false;
	private volatile long lastEventTime = Long.MIN_VALUE;
	private volatile long lastPressureTime = Long.MIN_VALUE;

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		running = true;
		lastEventTime = event.timestamp;

		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
			{
				final float x = event.values[0], y = event.values[1], z = event.values[2];
				final double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
				fallDetector.update(g * SensorManager.GRAVITY_EARTH * sensitivityFactor, event.timestamp);
				RideTracker.feedAltitude(this, Sensor.TYPE_ACCELEROMETER, g, event.timestamp, false);
				break;
			}

			case Sensor.TYPE_PRESSURE:
				feedSample(this, event.timestamp, event.values[0]);
				break;

			case Sensor.TYPE_AMBIENT_TEMPERATURE:
				TrackingManager.currentTrack.updateTemperature(event.values[0]);
				break;

			default:
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void enableDetection()
	{
		detectionEnabled = true;
	}

	/** A temperature (°C) from an environment sensor, kept as the ride's once detection is on. */
	public void submitEvent(Object source, double value, long timestampNanos)
	{
		if (detectionEnabled)
		{
			lastEventTime = timestampNanos;
			TrackingManager.currentTrack.updateTemperature(value);
		}
	}

	/** A pressure sample from the phone's or an external barometer. */
	public void feedSample(Object source, long timestampNanos, double pressure)
	{
		lastPressureTime = timestampNanos;
		RideTracker.feedMetricPress(source, 0, pressure, timestampNanos);
		TrackingManager.currentTrack.setPressureCurrent(pressure);
		TrackingManager.currentTrack.updatePressureRange(pressure);
	}

	/** A smoothed humidity (%) from an environment sensor, kept as the ride's once detection is enabled. */
	public void submitPress(Object source, int code, double pressure, long timestampNanos)
	{
		if (detectionEnabled)
		{
			lastPressureTime = timestampNanos;
			TrackingManager.currentTrack.updateHumidity(pressure);
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isEventReady()
	{
		return lastEventTime != Long.MIN_VALUE;
	}

	public boolean isPressReady()
	{
		return lastPressureTime != Long.MIN_VALUE;
	}

	public void stop()
	{
		running = false;
		detectionEnabled = false;
	}

	public void reset()
	{
		fallDetector.reset();
		lastEventTime = Long.MIN_VALUE;
		lastPressureTime = Long.MIN_VALUE;
	}
}
