package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import org.robolectric.shadows.ShadowDialog;

import androidx.preference.PreferenceFragmentCompat;
import androidx.test.platform.app.InstrumentationRegistry;


import strava.server.StravaServer;

/**
 * The cloud accounts screen, from the drawer's settings: Strava connects through its authorization
 * page's redirect back to the open screen, and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    private StravaServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    /** A Strava server on this machine, which the setting points the app at. */
    static StravaServer startServer() throws Exception {
        final StravaServer server = new StravaServer();
        AppPrefs.setStringPref(R.string.prefStravaServerKey, server.getBaseUrl());
        return server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The browser's side of Strava's authorization page that {@code screen} opened: the rider allows
     * access, and the page sends the browser to the app's redirect URI with a code. Android hands the
     * redirect to the open screen (a pause, onNewIntent, a resume) when the manifest gives it a
     * single-task or single-top launch mode, and to a new instance of it otherwise; returns the
     * screen that got it.
     */
    static Activity authorize(Activity screen, String code) throws Exception {
        Intent page;
        do {
            page = shadowOf(screen).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(page.getAction()) || page.getData().getQueryParameter("redirect_uri") == null);
        lastRedirect = Uri.parse(page.getData().getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", code).appendQueryParameter("state", page.getData().getQueryParameter("state")).build();
        return redirect(screen, lastRedirect);
    }

    /** The redirect that {@link #authorize} last sent the browser to. */
    static Uri lastRedirect;

    /** The browser opens {@code redirect}; returns the screen that got it, as {@link #authorize} does. */
    static Activity redirect(Activity screen, Uri redirect) throws Exception {
        final Intent intent = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        final ActivityInfo info = screen.getPackageManager().getActivityInfo(screen.getComponentName(), 0);
        assertEquals(screen.getComponentName(), intent.resolveActivity(screen.getPackageManager()));
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            final Instrumentation android = InstrumentationRegistry.getInstrumentation();
            android.callActivityOnPause(screen);
            android.callActivityOnNewIntent(screen, intent);
            android.callActivityOnResume(screen);
            return screen;
        }
        return Robolectric.buildActivity(screen.getClass(), intent).setup().get();
    }

    @Test
    public void stravaConnectsThroughItsRedirectToTheOpenScreenAndDisconnects() throws Exception {
        final ActivityMain main = FromStart.start();
        assertTrue(FromStart.drawerRow(main, 1));
        final ActivitySettings settings = (ActivitySettings) FromStart.next(main);
        FromStart.tapPreference((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefContainer),
                settings.getString(R.string.pref_group_cloudAccounts_key));
        final ActivityCloudAccounts screen = (ActivityCloudAccounts) FromStart.next(settings);

        final View login = screen.findViewById(R.id.stravaLoginButton);
        final View disconnect = screen.findViewById(R.id.stravaDisconnectButton);
        final TextView userName = screen.findViewById(R.id.stravaUserName);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, disconnect.getVisibility());

        FromStart.tap(login);
        assertTrue(authorize(screen, "4711") == screen);
        assertTrue(FromStart.settleWithin(30, () -> disconnect.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, login.getVisibility());
        assertTrue(userName.getText().toString().contains("4711"));
        assertTrue(!screen.isFinishing());

        FromStart.tap(disconnect);
        FromStart.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(FromStart.settleWithin(30, () -> login.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, disconnect.getVisibility());

        // The browser's tab of that redirect, opened again a little later, connects no account: its
        // state was used
        FromStart.settle(() -> false);
        assertTrue(redirect(screen, lastRedirect) == screen);
        FromStart.settleWithin(5, () -> disconnect.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, disconnect.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
