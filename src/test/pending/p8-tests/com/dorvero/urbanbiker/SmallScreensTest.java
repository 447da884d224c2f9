package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About, Help and the screensaver, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @Test
    public void aboutShowsVersionAndOpensOpenSourceLicences() {
        final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.aboutText1)).getText().toString().startsWith("v"));

        final TextView links = about.findViewById(R.id.aboutText2);
        final Spanned text = (Spanned) links.getText();
        final String title = about.getString(R.string.openSourceLicensesTitle);
        final int start = text.toString().indexOf(title);
        text.getSpans(start, start + title.length(), ClickableSpan.class)[0].onClick(links);

        final Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(OssLicensesMenuActivity.class, next).setup();
    }

    @Test
    public void helpOpensTheSupportPage() {
        final ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        final WebView web = help.findViewById(R.id.webView);
        assertEquals(help.getString(R.string.webSupport), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void screensaverOpensAndClosesOnTouch() {
        final ActivityController<ActivityScreensaver> controller = Robolectric.buildActivity(ActivityScreensaver.class).setup();
        assertFalse(controller.get().isFinishing());
        controller.get().onUserInteraction();
        assertTrue(controller.get().isFinishing());
    }
}
