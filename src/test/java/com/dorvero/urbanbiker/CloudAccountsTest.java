package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.collect.ThreadUtils;
import app.strava.StravaAuth;

import strava.server.StravaServer;

/** The cloud accounts screen shows each account's state; Strava connects by its redirect and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    private StravaServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    /** A Strava server on this machine that the setting points the app at, and no Strava account yet. */
    static StravaServer startServer() throws Exception {
        final StravaServer server = new StravaServer();
        AppPrefs.setStringPref(R.string.prefStravaServerKey, server.getBaseUrl());
        // The settings outlive a test: start with no Strava account.
        AppPrefs.setStravaRefreshToken(null);
        AppPrefs.setStravaAthleteSummary(null);
        // Codes are exchanged at most once each half second of the clock, which starts anew in each test.
        final Field gate = StravaAuth.class.getDeclaredField("rateLimiter");
        gate.setAccessible(true);
        ((ThreadUtils.TimeGate) gate.get(null)).reset();
        return server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void accountsShowTheirStateAndStravaConnectsAndDisconnects() throws Exception {
        final ActivityController<ActivityCloudAccounts> controller = Robolectric.buildActivity(ActivityCloudAccounts.class).setup();
        final ActivityCloudAccounts screen = controller.get();
        final View login = screen.findViewById(R.id.stravaLoginButton);
        final View disconnect = screen.findViewById(R.id.stravaDisconnectButton);
        final TextView userName = screen.findViewById(R.id.stravaUserName);
        final TextView fit = screen.findViewById(R.id.fitButton);

        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, disconnect.getVisibility());
        assertEquals(screen.getString(R.string.googleFitConnectButton), fit.getText().toString());

        // Strava's authorization page sends the browser back to the app with a code.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(screen.getString(R.string.stravaRedirectUri) + "?code=4711&state=10")));
        waitFor(() -> disconnect.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.getVisibility());
        assertTrue(userName.getText().toString().contains("4711"));

        disconnect.performClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, disconnect.getVisibility());
    }
}
