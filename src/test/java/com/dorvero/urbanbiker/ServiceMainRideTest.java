package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.map.MapControllerTest;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.storage.ChartStorage;

/**
 * The ride job from the start: the ride button records, the drawer pauses, resumes and stops, the ride button's
 * prompt saves the unfinished ride and starts the next, and the tracks list shows each ride with its own totals.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainRideTest
{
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

	static ServiceController<ServiceMain> service;
	public static ShadowLocationManager gps;

	/** A returning user starts the app and taps the ride button; returns the ride screen once the ride records. */
	static ActivityMain startRide() throws InterruptedException
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		service = FromStart.startRide(main);
		gps = FromStart.gps();
		assertTrue(TrackingManager.isLogging());
		return main;
	}

	/** One fix a second; standing still, the fixes wander a few metres around the spot. */
	static double ride(double latitude, int seconds, boolean still) throws InterruptedException
	{
		for (int i = 0; i < seconds; i++)
		{
			latitude += still ? (i % 2 == 0 ? 0.00006 : -0.00006) : 0.0001;
			final Location l = fix(latitude, System.currentTimeMillis());
			l.setSpeed(still ? 0f : 5f);
			// The app's threads take each fix before its second passes, and catch up with the clock after.
			gps.simulateLocation(l);
			FromStart.settle(() -> true);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(50);
			FromStart.settle(() -> true);
		}
		return latitude;
	}

	/** Taps the ride button over an unfinished ride and answers the resume prompt it opens with the given button. */
	static void answerResumePrompt(ActivityMain main, int button) throws InterruptedException
	{
		// Screens started before (the wait screen of a save) are behind this one.
		while (shadowOf(main).getNextStartedActivity() != null) { }
		main.findViewById(R.id.gpsButtonLayout).performClick();
		final Activity prompt = FromStart.next(main);
		assertNotNull(prompt);
		assertEquals(DialogResumePrompt.class, prompt.getClass());
		// A tap on a button that is not highlighted selects it, a tap on the highlighted one applies it (New once the
		// ride is saved).
		if (Prefs.getDialogResumeChoice() != (button == R.id.buttonNew ? 1 : 2))
		{
			prompt.findViewById(button).performClick();
		}
		prompt.findViewById(button).performClick();
		assertTrue(FromStart.settle(prompt::isFinishing));
	}

	/** The km each row of the tracks list shows, as the list draws them. */
	static List<Double> listedKm(Activity tracks) throws InterruptedException
	{
		final ListView list = tracks.findViewById(R.id.tracksList);
		final List<Double> km = new ArrayList<>();
		FromStart.settle(() -> list.getAdapter().getCount() > 1);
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

	@Test
	public void recordPauseResumeStopAndTheNextRideKeepsItsOwnTotals() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final ActivityMain main = startRide();
		// GPS is on: no GPS settings prompt.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
		{
			assertFalse(String.valueOf(i), "com.dorvero.intent.action.dialogGpsSettings".equals(i.getAction()));
		}
		// The status bar's GPS light is not red while good fixes come.
		final View light = main.findViewById(R.id.gpsIcon);
		light.layout(0, 0, 40, 40);
		final RideTotals totals = TrackingManager.getCurrentTrack();
		double latitude = FromStart.ride(46.0, 20, 0.00005);
		assertTrue(totals.getDistance() > 90);
		assertTrue(FromStart.settle(() -> !isRed(lightColor(light))));

		// Pause from the drawer: fixes add nothing, and the drawer now offers Resume.
		assertTrue(FromStart.drawerRow(main, 58));
		assertTrue(FromStart.settle(TrackingManager::isPaused));
		final double paused = totals.getDistance();
		latitude = FromStart.ride(latitude, 5, 0.00005);
		assertEquals(paused, totals.getDistance(), 0.01);
		assertTrue(FromStart.drawerRow(main, 54));
		assertTrue(FromStart.settle(TrackingManager::isLogging));
		latitude = FromStart.ride(latitude, 10, 0.00005);
		assertTrue(totals.getDistance() > paused + 40);

		// Stop from the drawer; the ride button then offers the unfinished ride, and New saves it and records the next.
		assertTrue(FromStart.drawerRow(main, 52));
		assertTrue(FromStart.settle(() -> !TrackingManager.isTrackingActive()));
		final double rideA = totals.getDistance();
		answerResumePrompt(main, R.id.buttonNew);
		assertTrue(FromStart.settle(() -> ChartStorage.getTrackFiles().size() == 1 && TrackingManager.isLogging()));
		FromStart.ride(latitude, 10, 0.00005);
		final double rideB = totals.getDistance();
		assertTrue(rideB > 40 && rideB < 70);
		assertTrue(FromStart.drawerRow(main, 52));
		assertTrue(FromStart.settle(() -> !TrackingManager.isTrackingActive()));
		answerResumePrompt(main, R.id.buttonNew);
		assertTrue(FromStart.settle(() -> ChartStorage.getTrackFiles().size() == 2));

		// The tracks list, from the drawer: each ride with its own distance.
		assertTrue(FromStart.drawerRow(main, 3));
		final List<Double> km = listedKm(FromStart.next(main));
		Collections.sort(km);
		assertEquals(2, km.size());
		assertEquals(rideB / 1000, km.get(0), 0.002);
		assertEquals(rideA / 1000, km.get(1), 0.002);
	}
}
