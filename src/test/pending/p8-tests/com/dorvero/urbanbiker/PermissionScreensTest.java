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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Each permission screen asks for its permission and returns on grant and on refusal. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    private interface Request {
        void start(Runnable onGranted, Runnable onDenied);
    }

    private static final List<Object[]> SCREENS = Arrays.asList(
            new Object[]{ActivityPermReqLocation.class, (Request) (g, d) -> ActivityPermReqLocation.requestWithCallbacks(RuntimeEnvironment.getApplication(), g, d)},
            new Object[]{ActivityPermReqBluetooth.class, (Request) (g, d) -> ActivityPermReqBluetooth.requestWithCallbacks(RuntimeEnvironment.getApplication(), g, d)},
            new Object[]{ActivityPermReqCamera.class, (Request) (g, d) -> ActivityPermReqCamera.requestWithCallbacks(RuntimeEnvironment.getApplication(), g, d)},
            new Object[]{ActivityPermReqNotification.class, (Request) (g, d) -> ActivityPermReqNotification.requestWithCallbacks(RuntimeEnvironment.getApplication(), g, d)},
            new Object[]{ActivityPermReqActRcgn.class, (Request) (g, d) -> ActivityPermReqActRcgn.requestActivityRecognitionWithCallbacks(RuntimeEnvironment.getApplication(), g, d)},
            new Object[]{ActivityPermReqStorage.class, (Request) (g, d) -> ActivityPermReqStorage.requestWithCallbacks(RuntimeEnvironment.getApplication(), g, d)});

    /** Starts the screen as its request does, answers with result, and returns how it ended. */
    private static String answer(Class<? extends Activity> screen, Request request, int result) {
        final AtomicInteger granted = new AtomicInteger();
        final AtomicInteger denied = new AtomicInteger();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();

        request.start(granted::incrementAndGet, denied::incrementAndGet);
        final Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !screen.getName().equals(started.getComponent().getClassName())) {
            return "not started";
        }

        final Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        final int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        return "granted " + granted.get() + ", denied " + denied.get();
    }

    @Test
    public void eachScreenAsksAndReturnsOnGrantAndRefusal() {
        for (Object[] screen : SCREENS) {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            final Request request = (Request) screen[1];
            assertEquals(type.getSimpleName(), "granted 1, denied 0", answer(type, request, PackageManager.PERMISSION_GRANTED));
            assertEquals(type.getSimpleName(), "granted 0, denied 1", answer(type, request, PackageManager.PERMISSION_DENIED));
        }
    }
}
