package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

import app.integral.Smoothing;
import app.meter.RideTotals;
import app.map.MapControllerTest;
import app.tracking.TrackingManager;

/**
 * The ride job as the app runs it: the start action of the main screen starts ServiceMain, GPS
 * fixes come from the location manager's shadow, and the notification's pause and stop buttons
 * send their commands to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainRideTest
{
	static Intent command(int command)
	{
		return new Intent(RuntimeEnvironment.getApplication(), ServiceMain.class).putExtra("com.dorvero.urbanbiker.COMMAND", command);
	}

	public static Location fix(double latitude, long millis)
	{
		final Location l = MapControllerTest.fix(latitude, millis);
		l.setAltitude(300 + (latitude - 46.0) * 1e5 * 0.05);
		return l;
	}

	/** The app's own threads are real, their delays follow the clock: waits up to 5 s for the condition. */
	static boolean await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** Lets the app's handler thread run what is posted to it so far. */
	public static void settle() throws InterruptedException
	{
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		TrackingManager.postToUrbanHandler(done::countDown);
		done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ServiceController<ServiceMain> service;
	public static ShadowLocationManager gps;

	/** Starts the service as the app does at launch, with GPS on. */
	public static void startService() throws InterruptedException
	{
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ServiceMain.startServiceNow(app);
		service = Robolectric.buildService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The app's context (App.getAppContext) is the one whose location manager the app asks.
		gps = shadowOf((LocationManager) App.getAppContext().getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		settle();
	}

	/** The app starts its service at launch; the main screen's start action starts the ride. */
	static void startRide() throws InterruptedException
	{
		startService();
		TrackingManager.startTrackingWithLocationCheck(RuntimeEnvironment.getApplication(), false);
		assertTrue(await(TrackingManager::isTrackingActive));
	}

	/** One fix a second; standing still, the fixes wander a few metres around the spot. */
	static double ride(double latitude, int seconds, boolean still) throws InterruptedException
	{
		for (int i = 0; i < seconds; i++)
		{
			latitude += still ? (i % 2 == 0 ? 0.00006 : -0.00006) : 0.0001;
			final Location l = fix(latitude, System.currentTimeMillis());
			l.setSpeed(still ? 0f : 5f);
			gps.simulateLocation(l);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		return latitude;
	}

	@Test
	public void startRideFeedFixesPauseResumeAndStop() throws Exception
	{
		startRide();

		// Fixes 11 m apart and 0.5 m higher each, one a second, until the ride has 100 m and a slope (the GPS request is
		// posted, so the first may come early).
		final RideTotals totals = TrackingManager.getCurrentTrack();
		for (int i = 0; i < 60 && (totals.getTotalDistance() <= 100.0 || !Smoothing.isValid(totals.getSlopeCurrent())); i++)
		{
			gps.simulateLocation(fix(46.0 + i * 0.0001, System.currentTimeMillis()));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertTrue(TrackingManager.getDistance() > 100.0 && TrackingManager.getTotalDistance() > 100.0);
		assertTrue(TrackingManager.getCurrentSpeed() > 0);
		// Moving and elapsed time are seconds of the ride; altitude and slope follow the fixes, as the meters read them.
		assertTrue(totals.getDuration() > 5 && totals.getDuration() <= totals.getElapsedTime() && totals.getElapsedTime() < 120);
		assertEquals(300 + 0.5 * totals.getDistance() / 11.1, totals.altitude, 4.0);
		assertEquals(4.5, totals.getSlopeCurrent(), 1.0);

		service.withIntent(command(12)).startCommand(0, 2);
		assertTrue(TrackingManager.isPaused());
		assertFalse(TrackingManager.isLogging());

		service.withIntent(command(12)).startCommand(0, 3);
		assertTrue(TrackingManager.isLogging());

		service.withIntent(command(13)).startCommand(0, 4);
		assertFalse(TrackingManager.isTrackingActive());

		// The notification's GPS button turns location off and on again.
		final boolean gpsOn = TrackingManager.isLocationAllowed();
		service.withIntent(command(11)).startCommand(0, 5);
		assertTrue(gpsOn != TrackingManager.isLocationAllowed());
		service.withIntent(command(11)).startCommand(0, 6);
		assertTrue(gpsOn == TrackingManager.isLocationAllowed());
	}
}
