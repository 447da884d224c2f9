package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.Prefs;

/** About, opened from the drawer, and the screensaver, opened by the app after the set idle time. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @After
    public void closeWindows() {
        FromStart.closeWindows();
    }

    @Test
    public void aboutShowsVersionAndOpensOpenSourceLicences() throws Exception {
        final ActivityMain main = FromStart.start();
        FromStart.drawerRow(main, 26);
        final ActivityAbout about = (ActivityAbout) FromStart.next(main);
        assertTrue(((TextView) about.findViewById(R.id.aboutText1)).getText().toString().startsWith("v"));

        final TextView links = about.findViewById(R.id.aboutText2);
        final Spanned text = (Spanned) links.getText();
        final int start = text.toString().indexOf(about.getString(R.string.openSourceLicensesTitle));
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(links);

        final Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void screensaverOpensWhenIdleAndClosesOnTouch() throws Exception {
        // A returning user who turned the screensaver on, after 5 s.
        Prefs.initialize(RuntimeEnvironment.getApplication());
        Prefs.setScreenSaverEnable(true);
        Prefs.setScreenSaverTimeout(5);
        FromStart.start();

        final Intent[] saver = new Intent[1];
        assertTrue(FromStart.settlePatiently(() -> {
            final Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && ActivityScreensaver.class.getName().equals(i.getComponent().getClassName())) saver[0] = i;
            return saver[0] != null;
        }));
        final ActivityScreensaver screensaver = Robolectric.buildActivity(ActivityScreensaver.class, saver[0]).setup().get();
        assertFalse(screensaver.isFinishing());

        final long now = SystemClock.uptimeMillis();
        screensaver.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        assertTrue(screensaver.isFinishing());
    }
}
