package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride's foreground notification as ServiceMain posts it (a class of its own: a ride a JVM). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainNotificationTest
{
	/** All texts that a notification's views show. */
	private static String texts(View v)
	{
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		final StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	@Test
	public void foregroundNotificationShowsTheRide() throws Exception
	{
		ServiceMainAnnounceTest.startService();
		ServiceMainAnnounceTest.ride(120.0);
		// The service's foreground notification is redrawn every few seconds with the ride's meters.
		final int id = shadowOf(ServiceMainAnnounceTest.service.get()).getLastForegroundNotificationId();
		final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertTrue(ServiceMainRideTest.await(() -> texts(shadowOf(manager).getNotification(id).contentView.apply(RuntimeEnvironment.getApplication(), null)).matches("(?s).*\\b0\\.1\\d*[\\s\\u00a0]km\\b.*")));
	}
}
