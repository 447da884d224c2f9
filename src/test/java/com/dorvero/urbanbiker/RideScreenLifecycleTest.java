package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ride screen's life while it still loads: its startup steps run in the background, in turn. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenLifecycleTest {
    @After
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * The History shortcut's action through the launcher: the ride screen opens the tracks screen once
     * loaded. The user closes it while its background steps still wait their turn (a busy device):
     * when they run, the closed screen binds no service and opens no screen.
     */
    @Test
    public void aScreenClosedWhileItLoadsBindsNothingAndOpensNothing() throws Exception {
        FromStart.grantLocation();
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, an unbind calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, new Intent(ActivityTracks.class.getName())
                .setClassName(app, ActivityLauncher.class.getName())).setup().get();
        Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        main.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        int bound = shadowOf(app).getBoundServiceConnections().size();
        assertFalse(waiting.isEmpty());
        waiting.forEach(Runnable::run);
        FromStart.settle(() -> false);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
