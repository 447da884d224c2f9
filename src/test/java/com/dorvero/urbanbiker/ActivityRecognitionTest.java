package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.tracking.RideTracker;

/** With GNSS noise-off switched on, the ride screen asks Play services for activity transitions, and those it sends reach the ride. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {
    @Test
    public void rideScreenAsksForTransitionsAndTheirResultsReachTheRide() throws Exception {
        // A user who granted the permission turns GNSS noise-off on in the control panel and confirms its note, leaves
        // with the drawer's Exit and comes back: the ride screen, set up again, asks for transitions.
        final Application app = RuntimeEnvironment.getApplication();
        FromStart.grantLocation();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        final ActivityMain main = FromStart.start();
        FromStart.tap(FromStart.panelRow(main, R.id.gnssNoiseOffSwitch));
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        FromStart.back(main);
        final Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(FromStart.drawerRow(main, 99));
        // Shortly after the start the Exit is confirmed.
        if (ShadowDialog.getLatestDialog() != note && ShadowDialog.getLatestDialog().isShowing()) {
            FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        assertTrue(FromStart.settle(main::isFinishing));
        while (shadowOf(app).getNextStartedActivity() != null) {
            // The screens started before are gone.
        }
        FromStart.start();

        // Play services answers through the PendingIntent the app handed it (it makes none when not asked).
        final Intent asked = new Intent(Receiver.ACTION_TRANSITION).setPackage(app.getPackageName());
        FromStart.settlePatiently(() -> PendingIntent.getBroadcast(app, 2, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        final PendingIntent transitions = PendingIntent.getBroadcast(app, 2, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(transitions);
        final Intent result = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))),
                result, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        transitions.send(app, 0, result);
        FromStart.settlePatiently(() -> RideTracker.activeTypes(0) == DetectedActivity.ON_BICYCLE);
        assertEquals(DetectedActivity.ON_BICYCLE, (int) RideTracker.activeTypes(0));
    }
}
