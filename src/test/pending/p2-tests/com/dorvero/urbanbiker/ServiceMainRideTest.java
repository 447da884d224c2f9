package com.dorvero.urbanbiker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import app.tracking.TrackingManager;

/**
 * The ride job as ServiceMain runs it: its start, pause and stop commands, with GPS fixes from
 * the location manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainRideTest
{
	private static final String EXTRA_COMMAND = "com.dorvero.urbanbiker.COMMAND";

	private static Intent command(int command)
	{
		return new Intent(ApplicationProvider.getApplicationContext(), ServiceMain.class).putExtra(EXTRA_COMMAND, command);
	}

	private static Location fix(double latitude, long millis)
	{
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(14.5);
		l.setAltitude(300);
		l.setAccuracy(5f);
		l.setSpeed(5f);
		l.setTime(millis);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void startPauseResumeAndStopARide()
	{
		final Application app = ApplicationProvider.getApplicationContext();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		final ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class, command(2)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TrackingManager.isTrackingActive());
		assertTrue(TrackingManager.isLogging());

		// Fixes 11 m apart, one a second.
		for (int i = 0; i < 20; i++)
		{
			SystemClock.setCurrentTimeMillis(1_700_000_000_000L + i * 1000L);
			gps.simulateLocation(fix(46.0 + i * 0.0001, 1_700_000_000_000L + i * 1000L));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(TrackingManager.getRideDistance() > 100.0);

		service.withIntent(command(12)).startCommand(0, 2);
		assertTrue(TrackingManager.isPaused());
		assertFalse(TrackingManager.isLogging());

		service.withIntent(command(12)).startCommand(0, 3);
		assertTrue(TrackingManager.isLogging());

		service.withIntent(command(13)).startCommand(0, 4);
		assertFalse(TrackingManager.isTrackingActive());
	}
}
