package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;

import com.dorvero.urbanbiker.storage.AppPrefs;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.strava.StravaAuth;
import lib.sublimis.utils.FileUtils;
import strava.server.StravaServer;

/**
 * A saved ride is uploaded from the tracks screen's upload dialog to Strava (the server
 * replacement on this machine) or Google Fit (its stand-in), and tagged with the answer's id.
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
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TrackInfo savedInfo() {
        return ChartStorage.loadInfo(new FileUtils.FileSet(ChartStorage.getTrackFiles().get(0)));
    }

    /** Opens the upload dialog of the selected ride, picks the service and presses share. */
    private static Dialog upload(ActivityTracks tracks, int service) {
        shadowOf(tracks).clickMenuItem(11);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.service)).setSelection(service);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.shareButton).performClick();
        return dialog;
    }

    @Test
    public void stravaUploadOfASavedRideIsTaggedWithItsActivity() throws Exception {
        final ActivityTracks tracks = TracksJobTest.selectRecordedRide();
        StravaAuth.exchangeCodeForToken(tracks, "4711", null, null, null);
        waitFor(StravaAuth::hasStravaToken);
        upload(tracks, 1);

        final String sent = tracks.getString(R.string.toastSharingSuccess);
        waitFor(() -> sent.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The answer has no activity id yet: the task polls the upload's status for it.
        waitFor(() -> savedInfo().tag2 != null);
        final StravaServer.Upload upload = server.getUploads().get(0);
        assertTrue(new String(upload.file, "UTF-8").contains("<trkpt"));
        assertEquals(String.valueOf(upload.activityId), savedInfo().tag2);
    }

    @Test
    public void stravaRefusalAndNoNetworkLeaveTheRideUntagged() throws Exception {
        final ActivityTracks tracks = TracksJobTest.selectRecordedRide();
        final String refused = tracks.getString(R.string.toastSharingPermissionsError);

        // Connected with a token that the server does not know: it refuses the upload.
        AppPrefs.setStravaRefreshToken("revoked");
        AppPrefs.setStravaAccessToken("revoked");
        AppPrefs.setStravaAccessTokenExpire(System.currentTimeMillis() / 1000 + 3600);
        final Dialog dialog = upload(tracks, 1);
        waitFor(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ShadowToast.reset();
        server.stop();
        dialog.findViewById(R.id.shareButton).performClick();
        waitFor(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.getUploads().isEmpty());
        assertNull(savedInfo().tag2);
    }

    @Test
    public void fitUploadAfterSignInInsertsASession() throws Exception {
        final ActivityTracks tracks = TracksJobTest.selectRecordedRide();
        // Signed in: what Google's sign-in screen (not run here) does on success, store the account
        // and the copy that the sign-in library keeps in memory from its first read.
        zbn.zbc(tracks).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN,
                GoogleSignInAccount.fromAccount(new Account("rider@example.com", "com.google")));
        upload(tracks, 0);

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
