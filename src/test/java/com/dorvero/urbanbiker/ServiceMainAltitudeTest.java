package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.tracking.RideTracker;
import app.tracking.TrackingManager;

/** Altitude during a ride: the phone's pressure sensor and fixes that climb. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceMainAltitudeTest.BarometerApp.class)
public class ServiceMainAltitudeTest
{
	/** A phone with a pressure sensor: the app looks its sensors up as it starts. */
	public static class BarometerApp extends App
	{
		@Override
		public void onCreate()
		{
			shadowOf(getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
			super.onCreate();
		}
	}

	/** Both jobs in one ride: the app keeps its ride in statics, so a class starts one ride. */
	@Test
	public void climbingFixesAddAscentAndThePressureSensorFeedsTheRide() throws Exception
	{
		ServiceMainRideTest.startRide();
		// Fixes 11 m apart and 0.5 m higher each, one a second.
		for (int i = 0; i < 60 && TrackingManager.getCurrentTrack().altitudeAscent < 5.0; i++)
		{
			FromStart.play(FromStart.fix(46.0 + i * 0.0001, 14.5, 300 + i * 0.5, 11f));
		}
		assertTrue(TrackingManager.getCurrentTrack().altitudeAscent >= 5.0);
		assertEquals(0.0, TrackingManager.getCurrentTrack().altitudeDescent, 0.5);

		final SensorManager manager = App.getAppContext().getSystemService(SensorManager.class);
		final ShadowSensorManager sensors = shadowOf(manager);
		final Sensor pressure = manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		// Starting the ride registered the pressure sensor.
		assertTrue(FromStart.settle(() -> sensors.hasListener(TrackingManager.sensorListener, pressure)));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{1001.5f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		assertEquals(1001.5, RideTracker.getSpeedAt(RideTracker.Metric.GalvoMexPressure).values[0], 0.01);
	}
}
