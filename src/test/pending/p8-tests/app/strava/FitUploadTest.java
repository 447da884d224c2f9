package app.strava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.fitness.SessionsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import lib.sublimis.utils.FileUtils;

/** A Google Fit upload of a ride goes through the Fit stand-in, for a signed-in account only. */
@RunWith(RobolectricTestRunner.class)
public class FitUploadTest {
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static TrackInfo upload(Activity activity) {
        final TrackInfo track = new TrackInfo();
        final TrackUploader uploader = new TrackUploader(activity);
        uploader.setTrack(track);
        uploader.setCallback(new FileUtils.FileSet(new File(activity.getCacheDir(), "ride.zip")));
        uploader.uploadWithProgress(activity);
        return track;
    }

    @Test
    public void fitUploadInsertsASessionForTheSignedInAccount() throws Exception {
        final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // Not signed in: nothing is sent.
        final TrackInfo unsent = upload(activity);
        final String error = activity.getString(R.string.generalError);
        waitFor(() -> error.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, SessionsClient.getInsertedSessions().size());
        assertNull(TrackInfo.getTag(unsent, 1));

        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(
                GoogleSignInAccount.fromAccount(new Account("rider@example.com", "com.google")),
                GoogleSignInOptions.DEFAULT_SIGN_IN);
        final TrackInfo track = upload(activity);
        waitFor(() -> TrackInfo.getTag(track, 1) != null);
        assertEquals(1, SessionsClient.getInsertedSessions().size());
        assertEquals(SessionsClient.getInsertedSessions().get(0).getSession().getIdentifier(), TrackInfo.getTag(track, 1));
    }
}
