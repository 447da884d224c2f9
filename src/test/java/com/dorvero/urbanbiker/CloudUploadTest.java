package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import lib.sublimis.utils.FileUtils;
import strava.server.StravaServer;

/**
 * A ride recorded from the start is uploaded from the tracks screen's upload dialog to Strava (the
 * server stand-in on this machine), connected on the way through its authorization redirect; the
 * ride is tagged with Strava's id for it. Google Fit's sign-in needs Google Play services, which this
 * device lacks.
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

    /** Opens the upload dialog of the selected ride with the button bar's Upload and picks the service in its list (0 Google Fit, 1 Strava). */
    private static Dialog upload(ActivityTracks tracks, int service) throws Exception {
        FromStart.tap(tracks.findViewById(R.id.buttonUpload));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final Spinner services = dialog.findViewById(R.id.service);
        if (services.getSelectedItemPosition() != service) {
            FromStart.tap(services);
            FromStart.tapRow((ListView) FromStart.find(FromStart.frontWindow(), ListView.class), service);
        }
        FromStart.settle(() -> services.getSelectedItemPosition() == service);
        return dialog;
    }

    @Test
    public void aRecordedRideIsUploadedToStravaConnectedOnTheWayButGoogleFitCannotSignIn() throws Exception {
        final ActivityTracks tracks = TracksJobTest.selectRecordedRide();

        // Not connected yet: the dialog offers Strava's connect button, labelled as on the accounts
        // screen, and its share button waits for the connection. The connect button goes through
        // Strava's authorization page, whose redirect comes back to the open tracks screen.
        final Dialog strava = upload(tracks, 1);
        final TextView connect = strava.findViewById(R.id.stravaLoginButton);
        final View share = strava.findViewById(R.id.shareButton);
        assertEquals(tracks.getString(R.string.cloudAccountStrava), connect.getText().toString());
        assertFalse(share.isEnabled());
        FromStart.tap(connect);
        assertTrue(CloudAccountsTest.authorize(tracks, "4711") == tracks);
        waitFor(share::isEnabled);
        FromStart.tap(share);
        waitFor(() -> !server.getUploads().isEmpty());
        final StravaServer.Upload sent = server.getUploads().get(0);
        assertTrue(new String(sent.file, StandardCharsets.UTF_8).contains("<trkpt"));
        // The answer has no activity id yet: the task polls the upload's status for it.
        waitFor(() -> savedInfo().tag2 != null);
        assertEquals(String.valueOf(sent.activityId), savedInfo().tag2);

        // Google Fit: its connect button opens Google's sign-in screen for a result. This device has no
        // Google Play services, whose account picker and consent a sign-in needs: the sign-in library's
        // screen answers at once that it cannot sign in, and Fit's share button stays disabled. A Fit
        // upload is out of a user's reach here.
        final Dialog fit = upload(tracks, 0);
        shadowOf(tracks).clearNextStartedActivities();
        FromStart.tap(fit.findViewById(R.id.fitButton));
        final ShadowActivity.IntentForResult signIn = shadowOf(tracks).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);
        final Activity google = FromStart.next(tracks);
        assertEquals(signIn.intent.getComponent(), google.getComponentName());
        assertTrue(google.isFinishing());
        shadowOf(tracks).receiveResult(signIn.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        FromStart.settle(() -> false);
        assertFalse(fit.findViewById(R.id.shareButton).isEnabled());
    }
}
