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
	public void rideAnnouncesStartAndDistanceTally() throws Exception
	{
		Prefs.setSpeechMasterSwitch(true);
		// A distance tally every 0.1 km.
		Prefs.setSoundEffectsTallyDistance(0.1);
		startService();
		// The device's speech engine reports that it is ready.
		assertTrue(ServiceMainRideTest.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		ride(150.0);
		assertTrue(spoken(), ServiceMainRideTest.await(() -> spoken().contains(AppUtils.getCachedString(R.string.speechTrackingStart))));
		// 0.1 km is spoken as 100 meters.
		assertTrue(spoken(), ServiceMainRideTest.await(() -> spoken().contains("100 " + AppUtils.getCachedString(R.string.speechUnitManyMeters))));
	}

	@Test
	public void eachAnnouncementAndSoundFollowsItsOwnSwitch()
	{
		Prefs.setSpeechMasterSwitch(true);
		Prefs.setSpeechTrackingStatus(false);
		Prefs.setSpeechGnssStatus(false);
		// Tallies (2) and the countdown (3) do not follow the start/stop switch (4), nor GPS status (8).
		assertTrue(TrackingManager.announce("tally", 2));
		assertTrue(TrackingManager.announce("3", 3));
		assertFalse(TrackingManager.announce("start", 4));
		assertFalse(TrackingManager.announce("GPS", 8));
		Prefs.setSpeechTallies(false);
		assertFalse(TrackingManager.announce("tally", 2));

		// Tally sounds need their switch and an interval; the altitude tally a positive one.
		Prefs.setSoundEffectsTally(true);
		Prefs.setSoundEffectsTallyDistance(-1);
		Prefs.setSoundEffectsTallyAltitude(-1);
		assertTrue(TrackingManager.setModeIfSupported(10, false));
		assertFalse(TrackingManager.setModeIfSupported(14, false));
		Prefs.setSoundEffectsTally(false);
		assertFalse(TrackingManager.setModeIfSupported(10, false));
		// The alarm when moving with GPS paused (30) follows the alarm switches.
		assertTrue(TrackingManager.setModeIfSupported(30, false));
		Prefs.setSoundEffectsAlarmGpsPause(false);
		assertFalse(TrackingManager.setModeIfSupported(30, false));
	}
}
