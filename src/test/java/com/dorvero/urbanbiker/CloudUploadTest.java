package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.fitness.SessionsClient;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import lib.sublimis.utils.FileUtils;
import strava.server.StravaServer;

/**
 * A ride recorded from the start is uploaded from the tracks screen's upload dialog: to Strava (the
 * server stand-in on this machine), connected on the way through its authorization redirect, and to
 * Google Fit (its stand-in); the ride is tagged with each service's id for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    private StravaServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudAccountsTest.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's threads are real and Strava's status is polled after 4 s of app time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(FromStart.settleWithin(30, condition));
    }

    private static TrackInfo savedInfo() {
        return ChartStorage.loadInfo(new FileUtils.FileSet(ChartStorage.getTrackFiles().get(0)));
    }

    /** Opens the upload dialog of the selected ride and picks the service (0 Google Fit, 1 Strava). */
    private static Dialog upload(ActivityTracks tracks, int service) {
        shadowOf(tracks).clickMenuItem(11);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.service)).setSelection(service);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aRecordedRideIsUploadedToStravaConnectedOnTheWayAndToGoogleFit() throws Exception {
        final ActivityTracks tracks = TracksJobTest.selectRecordedRide();

        // Not connected yet: the dialog offers Strava's connect button, labelled as on the accounts
        // screen. Sharing goes through Strava's authorization page, whose redirect comes back to the
        // open tracks screen, which connects and then uploads the ride.
        final Dialog strava = upload(tracks, 1);
        final TextView connect = strava.findViewById(R.id.stravaLoginButton);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals(tracks.getString(R.string.cloudAccountStrava), connect.getText().toString());
        strava.findViewById(R.id.shareButton).performClick();
        assertTrue(CloudAccountsTest.authorize(tracks, "4711") == tracks);
        waitFor(() -> !server.getUploads().isEmpty());
        final StravaServer.Upload sent = server.getUploads().get(0);
        assertTrue(new String(sent.file, StandardCharsets.UTF_8).contains("<trkpt"));
        // The answer has no activity id yet: the task polls the upload's status for it.
        waitFor(() -> savedInfo().tag2 != null);
        assertEquals(String.valueOf(sent.activityId), savedInfo().tag2);

        // Google Fit: signed in (what Google's sign-in screen, not run here, does on success: store
        // the account and the copy that the sign-in library keeps in memory from its first read).
        zbn.zbc(tracks).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN,
                GoogleSignInAccount.fromAccount(new Account("rider@example.com", "com.google")));
        upload(tracks, 0).findViewById(R.id.shareButton).performClick();
        // Fit's permissions are asked of Google sign-in; the rider grants them.
        ShadowActivity.IntentForResult signIn;
        do {
            signIn = shadowOf(tracks).getNextStartedActivityForResult();
        } while (signIn.requestCode != 2);
        shadowOf(tracks).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitFor(() -> savedInfo().tag1 != null);
        final List<SessionInsertRequest> sessions = SessionsClient.getInsertedSessions();
        assertEquals(sessions.get(sessions.size() - 1).getSession().getIdentifier(), savedInfo().tag1);
    }
}
