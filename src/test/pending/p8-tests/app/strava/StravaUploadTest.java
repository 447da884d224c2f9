package app.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.TrackInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.sublimis.utils.FileUtils;
import strava.server.StravaServer;

/**
 * Strava: connect an account, upload a recorded ride through the upload dialog and see its
 * status, disconnect; and the upload's error paths, against the Strava server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaUploadTest {
    private static final String TRACK = "<?xml version=\"1.0\"?><gpx><trk><trkseg>"
            + "<trkpt lat=\"45.80\" lon=\"15.97\"><time>2024-05-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"45.81\" lon=\"15.98\"><time>2024-05-01T08:05:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    private StravaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new StravaServer();
        AppPrefs.setStringPref(R.string.prefStravaServerKey, server.getBaseUrl());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static File rideFile(String gpx) throws Exception {
        final File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ride.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ride.gpx"));
            out.write(gpx.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    /** Connects a fresh account; the exchange of codes is rate-limited to one each half second. */
    private void connect() throws InterruptedException {
        AppPrefs.setStravaRefreshToken(null);
        AppPrefs.setStravaAccessToken(null);
        Thread.sleep(600);
        StravaAuth.exchangeCodeForToken(activity, "code-from-redirect", null, null, null);
        waitFor(StravaAuth::hasStravaToken);
    }

    /** Opens the upload dialog for the ride, picks Strava and presses share. */
    private TrackInfo share(File ride) throws InterruptedException {
        final TrackInfo track = new TrackInfo();
        final TrackUploader uploader = new TrackUploader(activity);
        uploader.setTrack(track);
        uploader.setCallback(new FileUtils.FileSet(ride));
        uploader.showDialog();

        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.service)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.shareButton).performClick();
        return track;
    }

    @Test
    public void connectUploadRideSeeStatusAndDisconnect() throws Exception {
        connect();
        final String token = AppPrefs.getStravaAccessToken();
        assertTrue(server.isTokenValid(token));

        final TrackInfo track = share(rideFile(TRACK));

        // The answer gives no activity id yet; the task polls the upload until it has one and
        // tags the track with it.
        waitFor(() -> TrackInfo.getTag(track, 2) != null);
        assertEquals(1, server.getUploads().size());
        final StravaServer.Upload upload = server.getUploads().get(0);
        assertEquals("gpx", upload.fields.get("data_type"));
        assertTrue(new String(upload.file, StandardCharsets.UTF_8).contains("<trkpt"));
        assertEquals(String.valueOf(upload.activityId), TrackInfo.getTag(track, 2));

        StravaAuth.deauthorizeStrava();
        assertFalse(StravaAuth.hasStravaToken());
        waitFor(() -> !server.isTokenValid(token));
    }

    @Test
    public void uploadErrorsLeaveTheRideUntagged() throws Exception {
        connect();
        final String refused = activity.getString(R.string.toastSharingPermissionsError);

        // The server refuses a file with no track points: its error text comes back in the body.
        final TrackInfo empty = share(rideFile("<gpx><trk><trkseg></trkseg></trk></gpx>"));
        waitFor(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotNull(server.getUploads().get(0).error);
        assertNull(TrackInfo.getTag(empty, 2));

        // No network: the server is gone.
        ShadowToast.reset();
        server.stop();
        final TrackInfo offline = share(rideFile(TRACK));
        waitFor(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(TrackInfo.getTag(offline, 2));
    }
}
