package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Each permission screen asks for its permission and returns on grant and on refusal. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private interface Request {
        void start(Application app, Runnable onGranted, Runnable onDenied);
    }

    /** Requests as the app does, answers the screen it opens with result, and returns how it ended. */
    private static String answer(Class<? extends Activity> screen, Request request, int result) {
        final AtomicInteger granted = new AtomicInteger();
        final AtomicInteger denied = new AtomicInteger();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();

        request.start(app, granted::incrementAndGet, denied::incrementAndGet);
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());

        final Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        final int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        return "granted " + granted.get() + ", denied " + denied.get();
    }

    private static void check(Class<? extends Activity> screen, Request request) {
        assertEquals(screen.getSimpleName(), "granted 1, denied 0", answer(screen, request, PackageManager.PERMISSION_GRANTED));
        assertEquals(screen.getSimpleName(), "granted 0, denied 1", answer(screen, request, PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void eachScreenAsksAndReturnsOnGrantAndRefusal() {
        check(ActivityPermReqLocation.class, ActivityPermReqLocation::requestWithCallbacks);
        check(ActivityPermReqBluetooth.class, ActivityPermReqBluetooth::requestWithCallbacks);
        check(ActivityPermReqNotification.class, ActivityPermReqNotification::requestWithCallbacks);
        check(ActivityPermReqActRcgn.class, ActivityPermReqActRcgn::requestActivityRecognitionWithCallbacks);
    }
}
