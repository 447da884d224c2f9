package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.urbanbiker.storage.ChartStorage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

/**
 * A ride's moving time as ServiceMain records it (a JVM of its own: the ride lives in statics): auto-pause, switched on in
 * the control panel, leaves a stop out of it, as a hold of the ride button does, and the saved ride's summary shows both as
 * paused time.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainAutoPauseTest
{
	/** One fix a second, riding north at 11 m/s or standing still at the spot. */
	private static double ride(double latitude, int seconds, boolean still) throws InterruptedException
	{
		for (int i = 0; i < seconds; i++)
		{
			latitude += still ? 0 : 0.0001;
			FromStart.play(FromStart.fix(latitude, 14.5, 300, still ? 0f : 11f));
		}
		return latitude;
	}

	/** The image the status bar's tracking light shows. */
	private static int trackingLight(ActivityMain main)
	{
		return shadowOf(((ImageView) main.findViewById(R.id.trackingIcon)).getDrawable()).getCreatedFromResId();
	}

	/** The seconds the first line of a row of the tracks screen's summary shows (as 1′05″ or 45″). */
	private static int seconds(ActivityTracks tracks, int row) throws InterruptedException
	{
		final TextView value = tracks.findViewById(row).findViewById(R.id.valueColumn);
		FromStart.settleWithin(30, () -> value.getText().length() > 0);
		final Matcher m = Pattern.compile("^(?:(\\d+)′\\s*)?(\\d+)″").matcher(value.getText());
		assertTrue(value.getText().toString(), m.find());
		return (m.group(1) == null ? 0 : 60 * Integer.parseInt(m.group(1))) + Integer.parseInt(m.group(2));
	}

	@Test
	public void standingStillAndHoldingPauseTheRideAndItsMovingTime() throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		// The control panel's auto-pause row opens its chooser: the second entry (5 minutes) switches it on.
		FromStart.tap(FromStart.panelRow(main, R.id.autoPauseModeButton));
		FromStart.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
		FromStart.back(main);
		FromStart.startRide(main);
		double latitude = ride(46.0, 10, false);
		final int riding = trackingLight(main);

		// Half a minute standing still: the tracking light shows the pause.
		latitude = ride(latitude, 30, true);
		assertEquals(R.drawable.ic_statusbar_pause, trackingLight(main));

		// Riding on: the light leaves the pause.
		latitude = ride(latitude, 10, false);
		assertTrue(FromStart.settle(() -> trackingLight(main) == riding));

		// Held paused 10 s, the drawer's Resume, 5 s more riding.
		FromStart.holdRideButton(main);
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		ride(latitude, 10, true);
		assertTrue(FromStart.drawerRow(main, 54));
		assertTrue(FromStart.settle(TrackingManager::isLogging));
		ride(latitude, 5, false);

		// Saved as a user does: held paused, Stop, then the ride button's prompt -> New.
		FromStart.saveRide(main);
		assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() == 1));

		// The tracks screen's summary of the ride: its moving time is the 25 s ridden, the stop and the holds are its
		// paused time.
		final ActivityTracks tracks = TracksJobTest.openTracks(main, 1);
		FromStart.tap(TracksJobTest.row(tracks, 0));
		final int moving = seconds(tracks, R.id.durationRow);
		final int paused = seconds(tracks, R.id.pausedTimeRow);
		assertTrue(moving + " s", moving >= 22 && moving <= 29);
		assertTrue(paused + " s", paused >= 37 && paused <= 47);
	}
}
