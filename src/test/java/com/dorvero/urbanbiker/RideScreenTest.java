package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvero.urbanbiker.ui.MeterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

import java.time.Duration;

/** Jobs of the start and the ride screen, from ActivityLauncher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    @After
    public void closeWindows() {
        FromStart.closeWindows();
    }

    /**
     * Lets the main looper run for this much app time, the app's threads alongside, and draws the
     * screen's frames meanwhile (the drawers slide as they are drawn).
     */
    static void idle(Activity screen, long millis) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(frame);
        }
    }

    /** Leaves a screen as a user does: back until it finishes. */
    static void leave(Activity screen) throws InterruptedException {
        for (int i = 0; i < 5 && !screen.isFinishing(); i++) {
            screen.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        FromStart.settle(() -> false);
    }

    /** Long-presses a meter and taps an entry of the menu it opens. */
    private static void meterMenu(ActivityMain main, MeterView meter, long id) throws InterruptedException {
        FromStart.longPress(meter);
        idle(main, 500);
        ListView items = (ListView) FromStart.find(FromStart.frontWindow(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                FromStart.tapRow(items, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no meter menu entry " + id);
    }

    /** The settings screen shown, and its row with the given key tapped (a group opens its screen). */
    static PreferenceFragmentCompat open(ActivitySettings settings, int key) {
        FromStart.tapPreference(shown(settings), settings.getString(key));
        shadowOf(Looper.getMainLooper()).idle();
        return shown(settings);
    }

    private static PreferenceFragmentCompat shown(ActivitySettings settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    /** What the row of a settings screen shows. */
    private static String row(PreferenceFragmentCompat screen, int key) {
        RecyclerView list = screen.getListView();
        int position = ((androidx.preference.PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(screen.getString(key));
        return FromStart.drawnText(FromStart.item(list, position));
    }

    @Test
    public void layoutChoiceReplacesTheMeters() throws Exception {
        ActivityMain main = FromStart.start();
        View cells = main.findViewById(R.id.elementsLayout);
        int before = FromStart.count(cells, MeterView.class);
        FromStart.drawerRow(main, 56);
        FromStart.tapItem(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), 2); // the dense preset
        FromStart.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        FromStart.settlePatiently(() -> FromStart.count(cells, MeterView.class) != before);
        assertEquals(6, FromStart.count(cells, MeterView.class));
    }

    @Test
    public void meterPropertiesToggleWhatTheMeterShows() throws Exception {
        ActivityMain main = FromStart.start();
        MeterView meter = (MeterView) FromStart.find(main.findViewById(R.id.elementsLayout), MeterView.class);
        int before = images(meter);
        meterMenu(main, meter, 80); // Properties
        FromStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.showIcon));
        ShadowDialog.getLatestDialog().onBackPressed();
        idle(main, 500);
        assertTrue(before + " images, then " + images(meter), images(meter) < before);
    }

    /** How many images a view draws. */
    private static int images(View v) {
        int[] drawn = new int[1];
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, float l, float t, android.graphics.Paint p) { drawn[0]++; }
            @Override public void drawBitmap(Bitmap b, android.graphics.Rect s, android.graphics.RectF d, android.graphics.Paint p) { drawn[0]++; }
            @Override public void drawBitmap(Bitmap b, android.graphics.Rect s, android.graphics.Rect d, android.graphics.Paint p) { drawn[0]++; }
            @Override public void drawBitmap(Bitmap b, android.graphics.Matrix m, android.graphics.Paint p) { drawn[0]++; }
        });
        return drawn[0];
    }

    @Test
    public void lockedMeterKeepsItsModeOnATapUnlockedItChangesIt() throws Exception {
        ActivityMain main = FromStart.start();
        MeterView meter = (MeterView) FromStart.find(main.findViewById(R.id.elementsLayout), MeterView.class);
        for (int round = 0; round < 2; round++) {
            meterMenu(main, meter, 80); // Properties
            View lock = ShadowDialog.getLatestDialog().findViewById(R.id.isLocked);
            FromStart.tap(lock); // the lock switch
            boolean locked = ((android.widget.Checkable) lock).isChecked();
            ShadowDialog.getLatestDialog().onBackPressed();
            idle(main, 500);
            // Two taps: two modes in a row may read alike (two times of a ride not yet started). A mode's
            // values come with the ride screen's refresh (a 200 ms timer in real time, once the clock has
            // moved on a second): each tap waits for a change as settle does (5 s of app time).
            String shown = FromStart.drawnText(meter);
            boolean same = true;
            for (int tap = 0; tap < 2; tap++) {
                FromStart.tap(meter);
                same &= !FromStart.settle(() -> !shown.equals(FromStart.drawnText(meter)));
            }
            assertEquals(locked, same);
        }
    }

    /**
     * An outside app's Start through the launcher opens the ride screen; the user goes home and comes
     * back while it still loads, and the screen takes the Start once loaded.
     */
    @Test
    @Config(instrumentedPackages = "return.while.loading") // its own sandbox: a new process
    public void aReturnWhileLoadingKeepsTheStartAction() throws Exception {
        FromStart.grantLocation();
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class, new Intent("com.dorvero.intent.AppAction.Start")
                .setClassName(RuntimeEnvironment.getApplication(), ActivityLauncher.class.getName())).setup().get();
        Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup();
        main.pause().stop();
        main.restart().resume();
        FromStart.startService();
        assertTrue(FromStart.settle(TrackingManager::isTrackingActive));
    }

    @Test
    public void settingsListsShowTheStoredChoices() throws Exception {
        ActivityMain main = FromStart.start();
        FromStart.drawerRow(main, 1);
        ActivitySettings settings = (ActivitySettings) FromStart.next(main);
        // Display: the background theme and the meters font rows are titled by their stored
        // choice (the defaults, the first entries).
        open(settings, R.string.pref_group_display_key);
        PreferenceFragmentCompat general = open(settings, R.string.pref_group_display_general_key);
        assertEquals(main.getResources().getStringArray(R.array.prefMainScreenThemeEntries)[0], row(general, R.string.pref_background_theme_key));
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat meters = open(settings, R.string.pref_group_display_meters_key);
        assertEquals(main.getResources().getStringArray(R.array.prefMetersFontEntries)[0], row(meters, R.string.prefMetersFontKey));
    }
}
