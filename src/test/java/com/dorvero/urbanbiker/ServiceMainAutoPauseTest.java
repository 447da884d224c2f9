package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.TrackingManager;

/** Auto-pause as ServiceMain records a ride with the setting on (a JVM of its own: the ride lives in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainAutoPauseTest
{
	@Test
	public void standingStillStopsTheMovingTimeAndRidingOnRestartsIt() throws Exception
	{
		Prefs.setAutopauseMode(300);
		ServiceMainRideTest.startRide();
		final RideTotals totals = TrackingManager.getCurrentTrack();
		double latitude = ServiceMainRideTest.ride(46.0, 10, false);
		final double beforeStop = totals.getDuration();
		assertTrue(beforeStop > 5);

		// Half a minute standing still: the moving time stays put while the elapsed time runs on.
		latitude = ServiceMainRideTest.ride(latitude, 30, true);
		final double afterStop = totals.getDuration();
		assertTrue(afterStop < beforeStop + 3 && totals.getElapsedTime() > afterStop + 25);

		ServiceMainRideTest.ride(latitude, 10, false);
		assertTrue(totals.getDuration() > afterStop + 5);
	}
}
