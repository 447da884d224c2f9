package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvero.urbanbiker.ui.NavigationDrawer;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

/** About, Help and the screensaver, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @Test
    public void aboutShowsVersionAndOpensOpenSourceLicences() throws Exception {
        Robolectric.buildActivity(ActivityLauncher.class).setup();
        assertTrue(TracksJobTest.await(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded()));
        final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationDrawer.showAboutOf(main);
        final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.aboutText1)).getText().toString().startsWith("v"));

        final TextView links = about.findViewById(R.id.aboutText2);
        final Spanned text = (Spanned) links.getText();
        final int start = text.toString().indexOf(about.getString(R.string.openSourceLicensesTitle));
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(links);

        final Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void helpOpensTheSupportPageOrTheChangelog() {
        final ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        assertEquals(help.getString(R.string.webSupport), shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());

        final Intent changelog = new Intent("com.dorvero.intent.action.helpChangelog");
        final ActivityHelp news = Robolectric.buildActivity(ActivityHelp.class, changelog).setup().get();
        assertEquals(help.getString(R.string.webHelpChangelog), shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void screensaverOpensAndClosesOnUserActivity() {
        final ActivityScreensaver saver = Robolectric.buildActivity(ActivityScreensaver.class).setup().get();
        assertFalse(saver.isFinishing());
        TrackingManager.closeScreensavers();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(saver.isFinishing());

        final ActivityScreensaver touched = Robolectric.buildActivity(ActivityScreensaver.class).setup().get();
        touched.onUserInteraction();
        assertTrue(touched.isFinishing());
    }
}
