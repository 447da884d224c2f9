package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.meter.RideTotals;
import app.tracking.TrackingManager;

/** Auto-pause, switched on in the control panel, as ServiceMain records a ride (a JVM of its own: the ride lives in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainAutoPauseTest
{
	/** One fix a second; standing still, the fixes wander a few metres around the spot. */
	private static double ride(double latitude, int seconds, boolean still) throws InterruptedException
	{
		for (int i = 0; i < seconds; i++)
		{
			latitude += still ? (i % 2 == 0 ? 0.00006 : -0.00006) : 0.0001;
			FromStart.play(FromStart.fix(latitude, 14.5, 300, still ? 0f : 5f));
		}
		return latitude;
	}

	/** The image the status bar's tracking light shows. */
	private static int trackingLight(ActivityMain main)
	{
		return shadowOf(((ImageView) main.findViewById(R.id.trackingIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void standingStillPausesTheMovingTimeAndTheTrackingLightAndRidingOnResumesThem() throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		// The control panel's auto-pause row opens its chooser: the second entry (5 minutes) switches it on.
		FromStart.tap(FromStart.panelRow(main, R.id.autoPauseModeButton));
		FromStart.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
		FromStart.back(main);
		FromStart.startRide(main);
		final RideTotals totals = TrackingManager.getCurrentTrack();
		double latitude = ride(46.0, 10, false);
		final double beforeStop = totals.getDuration();
		assertTrue(beforeStop > 5);
		final int riding = trackingLight(main);

		// Half a minute standing still: the moving time stays put while the elapsed time runs on, and the tracking light
		// shows the pause.
		latitude = ride(latitude, 30, true);
		final double afterStop = totals.getDuration();
		assertTrue(afterStop < beforeStop + 3 && totals.getElapsedTime() > afterStop + 25);
		assertEquals(R.drawable.ic_statusbar_pause, trackingLight(main));

		// Riding on: the moving time runs again, and the light leaves the pause.
		ride(latitude, 10, false);
		assertTrue(totals.getDuration() > afterStop + 5);
		assertTrue(FromStart.settle(() -> trackingLight(main) == riding));
	}
}
