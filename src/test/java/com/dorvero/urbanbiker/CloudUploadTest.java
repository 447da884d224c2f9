package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.fitness.SessionsClient;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import lib.sublimis.utils.FileUtils;
import strava.server.StravaServer;

/**
 * A ride recorded from the start is uploaded from the tracks screen's upload dialog: to Strava (the
 * server stand-in on this machine), connected on the way through its authorization redirect, and to
 * Google Fit (its stand-in), connected through Google's sign-in, whose Play services screen the test
 * plays as the device; the ride is tagged with each service's id for it.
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

    private static final String PLAY_SERVICES = "com.google.android.gms";

    /**
     * The device gets Google Play services and the Play Store, signed with Google's certificate (as
     * on a phone; the sign-in library checks it) and of the version the library needs; Play services'
     * sign-in screen answers the sign-in Intent.
     */
    private static void installPlayServices() {
        final ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : new String[] {PLAY_SERVICES, "com.android.vending"}) {
            final PackageInfo app = new PackageInfo();
            app.packageName = name;
            app.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            app.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(GOOGLE_CERTIFICATE))};
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            app.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
            device.installPackage(app);
        }
        final ComponentName screen = new ComponentName(PLAY_SERVICES, PLAY_SERVICES + ".SignInActivity");
        device.addActivityIfNotPresent(screen);
        device.addIntentFilterForActivity(screen, new IntentFilter("com.google.android.gms.auth.GOOGLE_SIGN_IN"));
    }

    /**
     * What Play services' sign-in screen answers when the rider picks the account and allows what the
     * request's configuration (field 5: the options) asks: the signed-in account holding those scopes,
     * as Play services writes both parcels (version 3; id, email, name, obfuscated id, granted scopes).
     */
    private static SignInAccount consented(Intent request) {
        final Parcel config = Parcel.obtain();
        ((Parcelable) request.getParcelableExtra("config")).writeToParcel(config, 0);
        config.setDataPosition(0);
        GoogleSignInOptions asked = null;
        for (int end = SafeParcelReader.validateObjectHeader(config); config.dataPosition() < end; ) {
            final int field = SafeParcelReader.readHeader(config);
            if (SafeParcelReader.getFieldId(field) == 5) {
                asked = SafeParcelReader.createParcelable(config, field, GoogleSignInOptions.CREATOR);
            } else {
                SafeParcelReader.skipUnknownField(config, field);
            }
        }
        final Parcel account = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(account);
        SafeParcelWriter.writeInt(account, 1, 3);
        SafeParcelWriter.writeString(account, 2, "1047", false);
        SafeParcelWriter.writeString(account, 4, "rider@example.com", false);
        SafeParcelWriter.writeString(account, 5, "Rider", false);
        SafeParcelWriter.writeString(account, 9, "r1047", false);
        SafeParcelWriter.writeTypedList(account, 10, asked.getScopes(), false);
        SafeParcelWriter.finishObjectHeader(account, header);
        account.setDataPosition(0);
        final Parcel signIn = Parcel.obtain();
        header = SafeParcelWriter.beginObjectHeader(signIn);
        SafeParcelWriter.writeString(signIn, 4, "rider@example.com", false);
        SafeParcelWriter.writeParcelable(signIn, 7, GoogleSignInAccount.CREATOR.createFromParcel(account), 0, false);
        SafeParcelWriter.writeString(signIn, 8, "1047", false);
        SafeParcelWriter.finishObjectHeader(signIn, header);
        signIn.setDataPosition(0);
        return SignInAccount.CREATOR.createFromParcel(signIn);
    }

    /** Google's certificate that signs Play services and the Play Store (SHA-1 38:91:8A:45:...:57:88). */
    private static final String GOOGLE_CERTIFICATE =
            "MIIEQzCCAyugAwIBAgIJAMLgh0ZkSjCNMA0GCSqGSIb3DQEBBAUAMHQxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlh" +
            "MRYwFAYDVQQHEw1Nb3VudGFpbiBWaWV3MRQwEgYDVQQKEwtHb29nbGUgSW5jLjEQMA4GA1UECxMHQW5kcm9pZDEQMA4GA1UEAxMH" +
            "QW5kcm9pZDAeFw0wODA4MjEyMzEzMzRaFw0zNjAxMDcyMzEzMzRaMHQxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlh" +
            "MRYwFAYDVQQHEw1Nb3VudGFpbiBWaWV3MRQwEgYDVQQKEwtHb29nbGUgSW5jLjEQMA4GA1UECxMHQW5kcm9pZDEQMA4GA1UEAxMH" +
            "QW5kcm9pZDCCASAwDQYJKoZIhvcNAQEBBQADggENADCCAQgCggEBAKtWLgDYO6IIrgqWbxJOKdoR8qtW0I9Y4sypEwPpt1TTcvZA" +
            "pxsdyxMJZ2JORland2qSGT2y5b+3JKkedxiLDmpHpDsz2WCbdxgxRczfey5YZnTJ4VZbH0xqWVW/8lGmPav5xVwnIiJS6HXk+BVK" +
            "ZF+JcWjAsb/GEuq/eFdpuzSqeYTcfi6idkyugwfYwXFU1+5fZKUaRKYCwkkFQVfcAs1fXA5V+++FGfvjJ/CxURaSxaBvGdGDhfXE" +
            "28LWuT9ozCl5xw4Yq5OGazvV24mZVSoOO0yZ31j7kYvtwYK6NeADwbSxDdJEqO4k//0zOHKrUiGYXtqw/A0LFFtqoZKFjnkCAQOj" +
            "gdkwgdYwHQYDVR0OBBYEFMd9jMIhF1Ylmn/Tgt9r45jk14alMIGmBgNVHSMEgZ4wgZuAFMd9jMIhF1Ylmn/Tgt9r45jk14aloXik" +
            "djB0MQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2FsaWZvcm5pYTEWMBQGA1UEBxMNTW91bnRhaW4gVmlldzEUMBIGA1UEChMLR29v" +
            "Z2xlIEluYy4xEDAOBgNVBAsTB0FuZHJvaWQxEDAOBgNVBAMTB0FuZHJvaWSCCQDC4IdGZEowjTAMBgNVHRMEBTADAQH/MA0GCSqG" +
            "SIb3DQEBBAUAA4IBAQBt0lLO74UwLDYKqs6Tm8/yzKkEu116FmH4rkaymUIE0P9KaMftGlMexFlaYjzmB2OxZyl6euNXEsQH8gjw" +
            "yxCUKRJNexBiGcCEyj6z+a1fuHHvkiaai+KL8W1EyNmgjmyy8AW7P+LLlkR+ho5zEHatRbM/YAnqGcFh5iZBqpknHf1SKMXFh4dd" +
            "239FJ1jWYfbMDMy3NS5CTMQ2XFI1MvcyUTdZPErjQfTbQe3aDQsQcafEQPD+nqActifKZ0Np0IS9L9kR/wbNvyz6ENwPiTrjV2KR" +
            "kEjH78ZMcUQXg0L3BYHJ3lc69Vs5Ddf9uUGGMYldX3WfMBEmh/9iFBDAaTCK";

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
    public void aRecordedRideIsUploadedToStravaAndGoogleFitConnectedOnTheWay() throws Exception {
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

        // Google Fit needs Google Play services, installed now (the ride's fixes came from the GPS, not
        // from Play services' fused location). The dialog's connect button opens the sign-in library's
        // screen for a result, which asks Play services' sign-in screen for an account and Fit's scopes.
        installPlayServices();
        final Dialog fit = upload(tracks, 0);
        final View fitShare = fit.findViewById(R.id.shareButton);
        assertFalse(fitShare.isEnabled());
        shadowOf(tracks).clearNextStartedActivities();
        FromStart.tap(fit.findViewById(R.id.fitButton));
        final ShadowActivity.IntentForResult signIn = shadowOf(tracks).getNextStartedActivityForResult();
        final Activity hub = FromStart.next(tracks);
        assertEquals(signIn.intent.getComponent(), hub.getComponentName());
        final ShadowActivity.IntentForResult consent = shadowOf(hub).getNextStartedActivityForResult();
        assertNotNull("the sign-in library found no Play services", consent);
        assertEquals(PLAY_SERVICES, hub.getPackageManager().resolveActivity(consent.intent, 0).activityInfo.packageName);
        // The rider picks the account and allows the scopes asked: Play services answers with the account,
        // which the library stores before it answers the tracks screen; the dialog then shows the rider.
        shadowOf(hub).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra("signInAccount", consented(consent.intent)));
        assertTrue(FromStart.settle(hub::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        shadowOf(tracks).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        waitFor(fitShare::isEnabled);
        assertEquals("Rider", FromStart.drawnText(FromStart.seen(fit.findViewById(R.id.userName))));
        FromStart.tap(fitShare);
        waitFor(() -> savedInfo().tag1 != null);
        final List<SessionInsertRequest> sessions = SessionsClient.getInsertedSessions();
        assertEquals(1, sessions.size());
        assertEquals(sessions.get(0).getSession().getIdentifier(), savedInfo().tag1);
    }
}
