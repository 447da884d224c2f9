package com.dorvero.urbanbiker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import app.prefs.Prefs;
import app.tracking.TrackingManager;
import app.util.AppUtils;

/**
 * Voice announcements and sound alerts of a ride as ServiceMain runs it: the service is started the
 * way the app starts it, GPS fixes come from the location manager's shadow, and what the app says
 * reaches Android's TextToSpeech (Robolectric's shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainAnnounceTest
{
	static org.robolectric.android.controller.ServiceController<ServiceMain> service;
	static ShadowLocationManager gps;

	/** Starts the service as the app does at launch, with GPS on. */
	static void startService() throws InterruptedException
	{
		ServiceMainRideTest.startService();
		service = ServiceMainRideTest.service;
		gps = ServiceMainRideTest.gps;
	}

	private static int step;

	/** The main screen's start action, then {@link #feed}. */
	static void ride(double meters) throws InterruptedException
	{
		TrackingManager.startTrackingWithLocationCheck(RuntimeEnvironment.getApplication(), false);
		assertTrue(ServiceMainRideTest.await(TrackingManager::isTrackingActive));
		feed(meters);
	}

	/** Fixes 11 m apart, one a second, until the ride has the distance. */
	static void feed(double meters) throws InterruptedException
	{
		for (int i = 0; i < 60 && TrackingManager.getTotalDistance() <= meters; i++)
		{
			gps.simulateLocation(ServiceMainRideTest.fix(46.0 + step++ * 0.0001, System.currentTimeMillis()));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(50);
		}
	}

	/** Everything the app's TextToSpeech engines were asked to say. */
	private static String spoken()
	{
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		final List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
		return String.join("|", said);
	}

	@Test
	public void voiceSwitchedOnInTheControlPanelSpeaksTheRideAndItsTallies() throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		// The control panel's speech switch, during the session: the device's speech engine is made
		// and reports that it is ready.
		main.findViewById(R.id.speechSwitch).performClick();
		assertTrue(FromStart.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		FromStart.startRide(main);
		// Climbing fixes 5 m up and 5.5 m north apart from 300 m, until the altitude tally (every
		// 100 m) speaks 400 m.
		final String meters = "400 " + AppUtils.getCachedString(R.string.speechUnitManyMeters);
		final String tally = String.format(AppUtils.getCachedString(R.string.speechAltitude), meters);
		for (int i = 0; i < 40 && !spoken().contains(tally); i++)
		{
			FromStart.gps().simulateLocation(FromStart.fix(46.0 + i * 0.00005, 14.5, 300 + 5 * i, 5.5f));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		FromStart.settle(() -> spoken().contains(tally));
		assertTrue(spoken(), spoken().contains(AppUtils.getCachedString(R.string.speechTrackingStart)) && tally.contains(meters) && spoken().contains(tally));
	}
}
