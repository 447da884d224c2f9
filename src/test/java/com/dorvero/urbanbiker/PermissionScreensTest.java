package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import app.tracking.TrackingManager;

/**
 * A new user's ride button asks for location, then for activity recognition; a refusal asks
 * nothing more and starts no ride, grants let that same tap record, and the ride asks for notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /** The ride service, run as Android does: each start the app sends reaches it as it comes. */
    private static ServiceController<ServiceMain> service;

    private static void deliverServiceStarts() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ServiceMain.class, i).create().startCommand(0, 1);
            else service.withIntent(i).startCommand(0, 1);
        }
    }

    /**
     * The next permission screen the app opens (other screens it opens are passed over), waited for as long as the
     * app's threads take when one is {@code expected}, for 5 s of app time when none is; or null.
     */
    private static Intent nextScreen(Activity main, boolean expected) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        final java.util.function.BooleanSupplier opened = () -> {
            deliverServiceStarts();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i == null) i = shadowOf(main).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().contains(".ActivityPermReq")) next[0] = i;
            return next[0] != null;
        };
        if (expected) FromStart.settlePatiently(opened);
        else FromStart.settle(opened);
        return next[0];
    }

    /** Answers the permission screen the app opened as the user does (the device grants what was granted); the screen closes. */
    private static void answer(Intent started, Class<? extends Activity> screen, int result) throws InterruptedException {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        final int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        FromStart.settlePatiently(activity::isFinishing);
        assertTrue(screen.getSimpleName(), activity.isFinishing());
    }

    @Test
    public void rideButtonAsksForEachPermissionAndGoesOnOnlyWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final ActivityMain main = FromStart.start();
        FromStart.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        FromStart.tap(main.findViewById(R.id.gpsButtonLayout));
        answer(nextScreen(main, true), ActivityPermReqLocation.class, PackageManager.PERMISSION_DENIED);
        assertNull(nextScreen(main, false));
        assertFalse(TrackingManager.isTrackingActive());

        // Once both are granted, that same tap records, and the ride's service asks for notifications to show its own.
        FromStart.tap(main.findViewById(R.id.gpsButtonLayout));
        answer(nextScreen(main, true), ActivityPermReqLocation.class, PackageManager.PERMISSION_GRANTED);
        answer(nextScreen(main, true), ActivityPermReqActRcgn.class, PackageManager.PERMISSION_GRANTED);
        answer(nextScreen(main, true), ActivityPermReqNotification.class, PackageManager.PERMISSION_GRANTED);
        assertTrue(TrackingManager.isTrackingActive());
        assertTrue(FromStart.settle(() -> shadowOf(service.get()).getLastForegroundNotification() != null));
    }
}
