package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import app.tracking.TrackingManager;

/** A new user's first ride (a JVM of its own: the ride lives in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainFirstRideTest
{
	/** The ride button asks for location (and activity recognition); once granted, that same tap records. */
	@Test
	public void theFirstTapRecordsOnceLocationIsGranted() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		FromStart.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final ActivityMain main = FromStart.start();
		while (shadowOf(app).getNextStartedActivity() != null) { }
		main.findViewById(R.id.gpsButtonLayout).performClick();

		// Each permission screen the tap opens asks, and the user grants.
		final Intent[] next = new Intent[1];
		while (FromStart.settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null))
		{
			if (next[0].getComponent() == null) continue; // the system's own permission dialog
			final Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
			assertTrue(FromStart.settle(() -> shadowOf(screen).getLastRequestedPermission() != null));
			final ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			final int[] results = new int[asked.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
		}
		FromStart.startService();
		assertTrue(FromStart.settle(TrackingManager::isLogging));
	}
}
