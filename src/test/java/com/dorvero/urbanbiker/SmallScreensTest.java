package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.prefs.Prefs;

/** About and the tracks screen, opened from the drawer, and the screensaver, opened by the app after the set idle time. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @After
    public void closeWindows() {
        FromStart.closeWindows();
    }

    /** A tap (down, then up) on the screen at (x, y) of the view's own coordinates. */
    private static void touch(android.view.View v, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text laid out as the device does, for the tap on a link
    public void aboutShowsVersionAndOpensOpenSourceLicences() throws Exception {
        final ActivityMain main = FromStart.start();
        FromStart.drawerRow(main, 26);
        final ActivityAbout about = (ActivityAbout) FromStart.next(main);
        assertTrue(((TextView) about.findViewById(R.id.aboutText1)).getText().toString().startsWith("v"));
        // Its texts read whole, with no placeholder left in them; the links offer the debug feedback.
        for (int text : new int[] {R.id.aboutText2, R.id.aboutText3, R.id.aboutText4}) {
            final String shown = ((TextView) about.findViewById(text)).getText().toString();
            assertTrue(shown, shown.length() > 0 && !shown.contains("%"));
        }
        assertTrue(((TextView) about.findViewById(R.id.aboutText2)).getText().toString().contains(main.getString(R.string.menuSendDebugFeedback)));

        // A tap on the link's text.
        final TextView links = FromStart.seen(about.findViewById(R.id.aboutText2));
        final int start = links.getText().toString().indexOf(about.getString(R.string.openSourceLicensesTitle));
        final Layout layout = links.getLayout();
        final int line = layout.getLineForOffset(start + 1);
        touch(links, links.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + 1)) / 2,
                links.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f - links.getScrollY());
        final Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The screensaver, switched on with its shortest wait (10 s) in Settings > Display > Screensaver, opens once the
     * ride screen of the app started again is left idle, and closes on a touch.
     */
    @Test
    public void screensaverOpensWhenIdleAndClosesOnTouch() throws Exception {
        final ActivityMain main = FromStart.start();
        final ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_display_key);
        final PreferenceFragmentCompat screensaver = SettingsScreensTest.click(settings.get(), R.string.pref_group_display_screensaver_key);
        FromStart.tapPreference(screensaver, Prefs.getKey(R.string.pref_screenSaverEnable_key));
        FromStart.tapPreference(screensaver, Prefs.getKey(R.string.pref_screenSaverTimeout_key));
        final AlertDialog wait = SettingsScreensTest.latestDialog();
        for (int i = 0; i < 9; i++) FromStart.tap(wait.findViewById(R.id.slideButtonLess));
        FromStart.tap(wait.getButton(DialogInterface.BUTTON_POSITIVE));
        SettingsScreensTest.leave(settings);
        // Back leaves the ride screen; the app started again is left idle.
        main.onBackPressed();
        FromStart.start();

        final Intent[] saver = new Intent[1];
        assertTrue(FromStart.settleWithin(60, () -> {
            final Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && ActivityScreensaver.class.getName().equals(i.getComponent().getClassName())) saver[0] = i;
            return saver[0] != null;
        }));
        final ActivityScreensaver shown = Robolectric.buildActivity(ActivityScreensaver.class, saver[0]).setup().get();
        assertFalse(shown.isFinishing());

        final android.view.View screen = FromStart.seen(shown.getWindow().getDecorView());
        touch(screen, 10f, 10f);
        assertTrue(shown.isFinishing());
    }

    /** The tracks screen, opened from the drawer, stops its refresh spinner once its list is read. */
    @Test
    public void tracksScreenStopsItsRefreshSpinnerOnceTheListIsRead() throws Exception {
        final ActivityMain main = FromStart.start();
        FromStart.drawerRow(main, 3);
        final ActivityTracks tracks = (ActivityTracks) FromStart.next(main);
        final SwipeRefreshLayout refresh = tracks.findViewById(R.id.swipeRefresh);
        assertTrue(FromStart.settleWithin(30, () -> !refresh.isRefreshing()));
    }
}
