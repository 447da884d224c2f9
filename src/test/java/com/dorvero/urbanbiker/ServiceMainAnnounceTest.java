package com.dorvero.urbanbiker;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/**
 * Voice announcements and sound alerts of a ride as ServiceMain runs it: the service is started the
 * way the app starts it, GPS fixes come from the location manager's shadow, and what the app says
 * reaches Android's TextToSpeech (Robolectric's shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainAnnounceTest
{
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
		// and reports that it is ready. The back button closes the panel.
		FromStart.tap(FromStart.panelRow(main, R.id.speechSwitch));
		FromStart.back(main);
		assertTrue(FromStart.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		FromStart.startRide(main);
		// Climbing fixes 5 m up and 5.5 m north apart from 300 m, until the altitude tally (every
		// 100 m) speaks 400 m.
		final String meters = "400 " + main.getString(R.string.speechUnitManyMeters);
		final String tally = String.format(main.getString(R.string.speechAltitude), meters);
		for (int i = 0; i < 40 && !spoken().contains(tally); i++)
		{
			FromStart.play(FromStart.fix(46.0 + i * 0.00005, 14.5, 300 + 5 * i, 5.5f));
		}
		FromStart.settle(() -> spoken().contains(tally));
		assertTrue(spoken(), spoken().contains(main.getString(R.string.speechTrackingStart)) && tally.contains(meters) && spoken().contains(tally));
	}

	/** The Stop button of a paused ride tells of no start: its last toast is not the "recording" one. */
	@Test
	@Config(instrumentedPackages = "announce.stop") // its own sandbox: a new process
	public void theStopButtonTellsOfNoStart() throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		FromStart.startRide(main);
		FromStart.ride(46.0, 10, 0.000072);
		FromStart.stopRide(main);
		FromStart.settle(() -> false);
		assertNotEquals(main.getString(R.string.toastTrackingRecording), ShadowToast.getTextOfLatestToast());
	}
}
