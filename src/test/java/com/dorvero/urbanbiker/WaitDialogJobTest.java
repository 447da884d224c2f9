package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The wait dialog a ride screen job opens closes when its work is done: the save of a stopped ride
 * (the ride button's prompt -> New), then a profile picked with the drawer's profile picker (own
 * JVM: the ride stays in statics).
 */
@RunWith(RobolectricTestRunner.class)
public class WaitDialogJobTest {
    /**
     * The wait dialog that {@code from} started (the screens it started before are passed over),
     * built as soon as it is started, as Android shows it: the main looper runs in 10 ms steps.
     */
    private static Activity waitDialog(Activity from) throws InterruptedException {
        // For up to 5 s of app time; then, with the clock held, as long as the app's threads lag behind (up to 30 s).
        final long end = SystemClock.uptimeMillis() + 5000;
        for (int i = 0; i < 6000; i++) {
            final Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null && DialogWait.class.getName().equals(started.getComponent().getClassName())) {
                return Robolectric.buildActivity(DialogWait.class, started).setup().get();
            }
            Thread.sleep(5);
            if (SystemClock.uptimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            else shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void aSaveAndAProfilePickCloseTheirWaitDialog() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.startRide(main);
        FromStart.ride(46.0, 10, 0.00005);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The screens the start opened (permission prompts) are passed over.
        }

        // The ride paused with a hold of the ride button, its Stop button stops it; the ride button's prompt -> New
        // saves it behind the wait dialog (a tap on New highlights it, a tap on the highlighted New applies it).
        FromStart.holdRideButton(main);
        assertTrue(FromStart.settlePatiently(app.tracking.TrackingManager::isPaused));
        FromStart.settle(() -> main.findViewById(R.id.stopButton).getAlpha() == 1f);
        FromStart.tap(main.findViewById(R.id.stopButton));
        assertTrue(FromStart.settlePatiently(() -> !app.tracking.TrackingManager.isTrackingActive()));
        FromStart.tap(main.findViewById(R.id.gpsButtonLayout));
        final Activity prompt = FromStart.next(main);
        final View newRide = prompt.findViewById(R.id.buttonNew);
        if (shadowOf(newRide.getBackground()).getCreatedFromResId() != R.drawable.dialog_resume_button_selected) FromStart.tap(newRide);
        FromStart.tap(newRide);
        final Activity finishWait = waitDialog(prompt);
        assertTrue("finish wait " + finishWait, finishWait instanceof DialogWait && FromStart.settlePatiently(finishWait::isFinishing));

        // The drawer's profile picker: a tap on the profile.
        assertTrue(FromStart.drawerRow(main, -10));
        assertTrue(FromStart.settlePatiently(() -> shadowOf(main).peekNextStartedActivity() != null));
        final Activity profiles = FromStart.next(main);
        RecyclerView list = profiles.findViewById(R.id.profilesList);
        assertTrue(FromStart.settlePatiently(() -> list.getChildCount() > 0));
        FromStart.tapItem(list, 0);
        final Activity pickWait = waitDialog(profiles);
        assertTrue("pick wait " + pickWait, pickWait instanceof DialogWait && FromStart.settlePatiently(pickWait::isFinishing));
    }
}
