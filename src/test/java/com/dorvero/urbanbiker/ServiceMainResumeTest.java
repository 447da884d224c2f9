package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.meter.RideTotals;
import app.tracking.TrackingManager;

/** The resume prompt of an unfinished ride (a class of its own: a ride a JVM). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainResumeTest
{
	/**
	 * A tap on the ride button while nothing is unfinished records at once (no prompt); over a paused ride it offers
	 * to resume, and Resume leaves the ride recording, also after a pause long enough for the fix pipeline to sleep.
	 */
	@Test
	public void aPausedRideIsResumedFromTheRideButtonsPrompt() throws Exception
	{
		final ActivityMain main = ServiceMainRideTest.startRide();
		final RideTotals totals = TrackingManager.getCurrentTrack();
		double latitude = FromStart.ride(46.0, 10, 0.00005);
		assertTrue(FromStart.drawerRow(main, 58));
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		final double paused = totals.getDistance();
		latitude = FromStart.ride(latitude, 12, 0.00005);
		assertEquals(paused, totals.getDistance(), 0.01);

		ServiceMainRideTest.answerResumePrompt(main, R.id.buttonResume);
		assertTrue(FromStart.settle(TrackingManager::isLogging));
		FromStart.ride(latitude, 10, 0.00005);
		assertTrue(totals.getDistance() > paused + 40);
	}
}
