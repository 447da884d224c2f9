package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.TrackingManager;

/** The resume prompt of an unfinished ride (a class of its own: a ride a JVM). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainResumeTest
{
	@Test
	public void unfinishedRideOffersToContinueAndContinues() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		ServiceMainAnnounceTest.startService();
		// A ride that was not finished: GPS still on.
		ServiceMainAnnounceTest.ride(50.0);
		final double distance = TrackingManager.getTotalDistance();

		// The main screen's start action asks whether to continue it.
		shadowOf(app).clearNextStartedActivities();
		TrackingManager.startTrackingWithLocationCheck(app, false);
		assertTrue(ServiceMainRideTest.await(() -> shadowOf(app).peekNextStartedActivity() != null));
		final Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogResumePrompt.class.getName(), prompt.getComponent().getClassName());
		final DialogResumePrompt dialog = Robolectric.buildActivity(DialogResumePrompt.class, prompt).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Resume is preselected: a tap on it applies it, and the ride goes on in the service.
		shadowOf(app).clearStartedServices();
		dialog.findViewById(R.id.buttonResume).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(ServiceMainRideTest.await(() -> shadowOf(app).peekNextStartedService() != null));
		assertEquals(ServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(TrackingManager.isTrackingActive());
		ServiceMainAnnounceTest.feed(distance + 30.0);
		assertTrue(TrackingManager.getTotalDistance() > distance + 30.0);
	}
}
