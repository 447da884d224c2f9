package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import app.meter.RideTotals;
import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.storage.ChartStorage;

/**
 * The ride job from the start: the start and the ride button offer the GPS settings while the device's GPS is off, the
 * ride button records, the drawer pauses, stops and exits, the ride button's prompt resumes the unfinished ride, saves it
 * and records the next, also after long pauses and after an Exit, and the tracks list shows each ride with its own
 * distance; a tap on the ride button while it records and a Resume after a hold keep every point in the saved ride, and
 * a hold whose touch is cancelled pauses the ride once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the dialog screens' windows fit their buttons
public class ServiceMainRideTest
{
	/** A returning user starts the app and taps the ride button; returns the ride screen once the ride records. */
	static ActivityMain startRide() throws InterruptedException
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		FromStart.startRide(main);
		assertTrue(TrackingManager.isLogging());
		return main;
	}

	/** The km each row of the tracks list shows, as the list draws them. */
	static List<Double> listedKm(Activity tracks, int rides) throws InterruptedException
	{
		final ListView list = tracks.findViewById(R.id.tracksList);
		final List<Double> km = new ArrayList<>();
		FromStart.settle(() -> list.getAdapter().getCount() >= rides);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			final View row = list.getAdapter().getView(i, null, list);
			final List<String> texts = new ArrayList<>();
			FromStart.settle(() -> { texts.clear(); texts(row, texts); return texts.contains("km"); });
			final int unit = texts.indexOf("km");
			if (unit > 0) km.add(Double.parseDouble(texts.get(unit - 1)));
		}
		return km;
	}

	private static void texts(View v, List<String> into)
	{
		if (v instanceof TextView) into.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
	}

	/** The colour of the background a status light draws when lit (0 when it draws none). */
	static int lightColor(View light)
	{
		final int[] lit = new int[1];
		light.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
		{
			@Override public void drawRoundRect(android.graphics.RectF r, float rx, float ry, Paint p) { lit[0] = p.getColor(); }
		});
		return lit[0];
	}

	static boolean isRed(int color)
	{
		return Color.red(color) > 0xc0 && Color.green(color) < 0x80;
	}

	/** The device's GPS switched on or off. */
	private static void deviceGps(boolean on)
	{
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		FromStart.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The GPS-settings notice the app opened since last asked; the user presses its OK, which opens the device's location settings. */
	private static void answerGpsNotice(Application app) throws InterruptedException
	{
		final Intent[] notice = new Intent[1];
		assertTrue(FromStart.settle(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			{
				if ("com.dorvero.intent.action.dialogGpsSettings".equals(i.getAction())) notice[0] = i;
			}
			return notice[0] != null;
		}));
		final Activity gpsSettings = org.robolectric.Robolectric.buildActivity(DialogActivityAlert.class, notice[0]).setup().get();
		assertEquals(gpsSettings.getString(R.string.dialogGpsSettingsPromptTitle), FromStart.seen((TextView) gpsSettings.findViewById(R.id.titleText)).getText().toString());
		FromStart.tap(gpsSettings.findViewById(R.id.buttonOk));
		assertTrue(FromStart.settle(gpsSettings::isFinishing));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(gpsSettings).getNextStartedActivity().getAction());
	}

	/** Holds the ride button to pause the ride, which then stands paused while the rider moves on for the given seconds. */
	private static double pauseFor(ActivityMain main, RideTotals totals, double latitude, int seconds) throws InterruptedException
	{
		FromStart.holdRideButton(main);
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		final double paused = totals.getDistance();
		latitude = FromStart.ride(latitude, seconds, 0.00005);
		assertEquals(paused, totals.getDistance(), 0.01);
		return latitude;
	}

	@Test
	public void recordPauseResumeStopExitAndTheNextRidesKeepTheirOwnTotals() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// A returning user whose device's GPS is off: the start offers the GPS settings (on the first day, a licence day),
		// the ride button again, and the ride records; the user switches the GPS on in the device's settings.
		FromStart.grantLocation();
		deviceGps(false);
		ActivityMain main = FromStart.start();
		answerGpsNotice(app);
		ServiceController<ServiceMain> service = FromStart.startRide(main);
		answerGpsNotice(app);
		deviceGps(true);

		// The status bar's GPS light is not red while good fixes come.
		final View light = main.findViewById(R.id.gpsIcon);
		light.layout(0, 0, 40, 40);
		final RideTotals totals = TrackingManager.getCurrentTrack();
		double latitude = FromStart.ride(46.0, 20, 0.00005);
		assertTrue(totals.getDistance() > 90);
		assertTrue(FromStart.settle(() -> !isRed(lightColor(light))));

		// Paused from the drawer for 12 s (long after the 7 s at which a paused ride's fixes once went to sleep): fixes
		// add nothing; the ride button then offers the unfinished ride, and Resume records again.
		assertTrue(FromStart.drawerRow(main, 58));
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		final double paused = totals.getDistance();
		latitude = FromStart.ride(latitude, 12, 0.00005);
		assertEquals(paused, totals.getDistance(), 0.01);
		FromStart.answerPrompt(main, R.id.buttonResume);
		assertTrue(FromStart.settle(TrackingManager::isLogging));
		latitude = FromStart.ride(latitude, 10, 0.00005);
		assertTrue(totals.getDistance() > paused + 40);

		// Held paused for 8 s, then Stop from the drawer; the ride button then offers the unfinished ride, and New saves
		// it and records the next.
		latitude = pauseFor(main, totals, latitude, 8);
		assertTrue(FromStart.drawerRow(main, 52));
		assertTrue(FromStart.settle(() -> !TrackingManager.isTrackingActive()));
		final double rideA = totals.getDistance();
		// The ride button's prompt left with Back: the stopped ride stays as it is while the rider moves on.
		final double[] stoppedAt = {totals.getDuration(), totals.getEnergy()};
		while (shadowOf(main).getNextStartedActivity() != null) { }
		FromStart.tap(main.findViewById(R.id.gpsButtonLayout));
		final Activity prompt = FromStart.next(main);
		assertTrue(prompt instanceof DialogResumePrompt);
		prompt.onBackPressed();
		assertTrue(FromStart.settle(prompt::isFinishing));
		latitude = FromStart.ride(latitude, 5, 0.00007);
		assertEquals(rideA, totals.getDistance(), 0.01);
		assertEquals(stoppedAt[0], totals.getDuration(), 0.01);
		assertEquals(stoppedAt[1], totals.getEnergy(), 0.01);
		FromStart.answerPrompt(main, R.id.buttonNew);
		assertTrue(FromStart.settle(() -> ChartStorage.getTrackFiles().size() == 1 && TrackingManager.isLogging()));

		// Held paused for 8 s, the drawer's Exit stops the service and closes the ride screen.
		latitude = FromStart.ride(latitude, 20, 0.00005);
		latitude = pauseFor(main, totals, latitude, 8);
		final double rideB = totals.getDistance();
		assertTrue(rideB > 100);
		while (shadowOf(app).getNextStoppedService() != null) { }
		assertTrue(FromStart.drawerRow(main, 99));
		// Shortly after the start the Exit is confirmed.
		final Dialog confirm = ShadowDialog.getLatestDialog();
		if (confirm instanceof AlertDialog && confirm.isShowing()) FromStart.tap(((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE));
		final Intent[] stopped = new Intent[1];
		assertTrue(FromStart.settle(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null));
		service.destroy();
		assertTrue(main.isFinishing());

		// A new start: the ride button offers the unfinished ride, New saves it and records the next, which Stop and New
		// save in turn.
		// (The screens and services the app started before are behind or gone.)
		while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) { }
		main = FromStart.start();
		FromStart.answerPrompt(main, R.id.buttonNew);
		assertTrue(FromStart.settle(() -> ChartStorage.getTrackFiles().size() == 2 && TrackingManager.isLogging()));
		service = FromStart.startService();
		FromStart.ride(latitude, 10, 0.00005);
		final double rideC = totals.getDistance();
		assertTrue(rideC > 40 && rideC < 70);
		assertTrue(FromStart.drawerRow(main, 52));
		assertTrue(FromStart.settle(() -> !TrackingManager.isTrackingActive()));
		FromStart.answerPrompt(main, R.id.buttonNew);
		assertTrue(FromStart.settle(() -> ChartStorage.getTrackFiles().size() == 3));

		// The tracks list, from the drawer: each ride with its own distance.
		assertTrue(FromStart.drawerRow(main, 3));
		final List<Double> km = listedKm(FromStart.next(main), 3);
		Collections.sort(km);
		final List<Double> rides = new ArrayList<>(List.of(rideA, rideB, rideC));
		Collections.sort(rides);
		assertEquals(3, km.size());
		for (int i = 0; i < 3; i++) assertEquals(rides.get(i) / 1000, km.get(i), 0.002);
	}

	/** The latitudes of the points in the saved ride's track.gpx, in order. */
	static List<Double> savedLatitudes() throws Exception
	{
		assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() == 1));
		try (ZipFile zip = new ZipFile(ChartStorage.getTrackFiles().get(0)))
		{
			final String gpx = new String(zip.getInputStream(zip.getEntry("track.gpx")).readAllBytes(), StandardCharsets.UTF_8);
			final List<Double> latitudes = new ArrayList<>();
			for (final Matcher m = Pattern.compile("<trkpt lat=\"(-?[0-9.]+)\"").matcher(gpx); m.find(); ) latitudes.add(Double.parseDouble(m.group(1)));
			return latitudes;
		}
	}

	@Test
	@Config(instrumentedPackages = "ride.tap") // its own sandbox: a new process, not the other ride's app
	public void aTapWhileRecordingAndResumeAfterAHoldKeepEveryPoint() throws Exception
	{
		final ActivityMain main = startRide();
		double latitude = FromStart.ride(46.0, 5, 0.000072);

		// A tap on the ride button while the ride records opens its prompt: Resume records on.
		FromStart.answerPrompt(main, R.id.buttonResume);
		assertTrue(TrackingManager.isLogging());
		latitude = FromStart.ride(latitude, 5, 0.000072);

		// Held paused, then the ride button's prompt: Resume records on.
		FromStart.holdRideButton(main);
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		FromStart.answerPrompt(main, R.id.buttonResume);
		assertTrue(FromStart.settle(TrackingManager::isLogging));
		FromStart.ride(latitude, 5, 0.000072);

		// Saved with Stop and New: the track holds every fix, from the first.
		FromStart.saveRide(main);
		final List<Double> points = savedLatitudes();
		assertEquals(points.toString(), 15, points.size());
		assertEquals(46.000072, points.get(0), 1e-6);
	}

	@Test
	@Config(instrumentedPackages = "ride.cancel") // its own sandbox: a new process, not the other rides' app
	public void aHoldWhoseTouchIsCancelledPausesOnceAndStartsNoResumeCountdown() throws Exception
	{
		final ActivityMain main = startRide();
		final RideTotals totals = TrackingManager.getCurrentTrack();
		final double latitude = FromStart.ride(46.0, 5, 0.000072);

		// The ride button held, and its touch cancelled (the screen took the gesture) instead of let go: the ride
		// pauses and stays paused while the rider moves on, and the button starts no resume countdown by itself.
		final View button = FromStart.seen(main.findViewById(R.id.gpsButtonLayout));
		button.performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		final double paused = totals.getDistance();
		FromStart.ride(latitude, 5, 0.000072);
		assertEquals(paused, totals.getDistance(), 0.01);
		assertFalse(main.findViewById(R.id.gpsCountdownText).isShown());
	}

	@Test
	@Config(instrumentedPackages = "ride.exit") // its own sandbox: a new process, not the other rides' app
	public void theFirstRideAfterAnExitRightAfterASaveAndANewStartRecords() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// A ride of 20 fixes saved with Stop and New; the drawer's Exit right after the save stops the service.
		FromStart.grantLocation();
		ActivityMain main = FromStart.start();
		final ServiceController<ServiceMain> service = FromStart.startRide(main);
		final double latitude = FromStart.ride(46.0, 20, 0.000072);
		FromStart.saveRide(main);
		assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() == 1 && TrackingManager.isLogging()));
		while (shadowOf(app).getNextStoppedService() != null) { }
		assertTrue(FromStart.drawerRow(main, 99));
		final Dialog confirm = ShadowDialog.getLatestDialog();
		if (confirm instanceof AlertDialog && confirm.isShowing()) FromStart.tap(((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(FromStart.settle(() -> shadowOf(app).getNextStoppedService() != null));
		service.destroy();
		assertTrue(main.isFinishing());

		// A new start in the same process opens no prompt (the ride left has no data); the first tap records the next
		// 20 fixes, and Stop and New save them: the tracks list shows both rides with their 152 m.
		while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) { }
		main = FromStart.start();
		FromStart.startRide(main);
		assertTrue(TrackingManager.isLogging());
		FromStart.ride(latitude, 20, 0.000072);
		assertEquals(152, TrackingManager.getCurrentTrack().getDistance(), 2);
		FromStart.saveRide(main);
		assertTrue(FromStart.drawerRow(main, 3));
		final List<Double> km = listedKm(FromStart.next(main), 2);
		assertEquals(km.toString(), 2, km.size());
		for (double k : km) assertEquals(0.152, k, 0.002);
	}
}
