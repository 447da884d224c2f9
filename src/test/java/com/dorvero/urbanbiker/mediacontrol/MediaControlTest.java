package com.dorvero.urbanbiker.mediacontrol;

import static com.dorvero.urbanbiker.FromStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ui.MeterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.tracking.MediaSessionHandler;

/**
 * A meter put into media mode from its properties asks for notification access on a tap of its
 * buttons and opens the listener settings; once the device grants it, the buttons stop asking.
 * Robolectric's ShadowMediaController keeps metadata and playback state per controller object, and
 * the app builds its own controller from each active session's token, so a session played through
 * ShadowMediaSessionManager reaches the app with no state: its title cannot be shown here.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    @Test
    public void mediaMeterAsksForNotificationAccessUntilTheDeviceGrantsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMain main = FromStart.start();
        MeterView meter = firstMeter(main.getWindow().getDecorView());

        // Long-press the meter -> Properties -> Meter mode -> the media entry.
        assertTrue(meter.performLongClick());
        settle(() -> false);
        pick(main.getString(R.string.menuProperties));
        DialogFragment properties = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) properties = (DialogFragment) f;
        assertNotNull(properties);
        properties.getDialog().findViewById(R.id.meterModeButton).performClick();
        settle(() -> false);
        String[] values = main.getResources().getStringArray(R.array.meterModesValues);
        pick(main.getResources().getStringArray(R.array.meterModes)[Arrays.asList(values).indexOf("110")]);
        assertEquals(110, meter.getMeterMode());

        // No notification access yet: play/pause asks for it, and Proceed opens the listener settings.
        tapPlayPause(meter);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.getAction());

        // The user switches the app's listener on there; the meter rechecks at most every 3 s.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        // The recheck runs as the meter updates, which the app's threads do in app time: the clock goes on, for up to a
        // minute of real time on a loaded machine.
        FromStart.settleWithin(60, MediaSessionHandler::isEnabled);
        int shown = ShadowDialog.getShownDialogs().size();
        tapPlayPause(meter);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static MeterView firstMeter(View v) {
        if (v instanceof MeterView) return (MeterView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            MeterView m = firstMeter(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the entry with the given title in the popup menu open on screen. */
    private static void pick(String title) throws InterruptedException {
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                list.performItemClick(null, i, item.getItemId());
                settle(() -> false);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Taps the middle one (play/pause) of the three media buttons where the meter lays them out. */
    private static void tapPlayPause(MeterView meter) throws Exception {
        Field f = MeterView.class.getDeclaredField("layoutState");
        f.setAccessible(true);
        Object layout = f.get(meter);
        float size = floatOf(layout, "buttonSize");
        float x = floatOf(layout, "buttonsLeft") + floatOf(layout, "buttonGap") + size * 1.5f, y = floatOf(layout, "buttonsTop") + size / 2;
        long t = SystemClock.uptimeMillis();
        meter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        meter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> false);
    }

    private static float floatOf(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(o);
    }
}
