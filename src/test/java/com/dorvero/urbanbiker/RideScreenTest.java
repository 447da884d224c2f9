package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import androidx.recyclerview.widget.RecyclerView;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.MeterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs of the start and the ride screen, from ActivityLauncher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    @After
    public void closeWindows() {
        FromStart.closeWindows();
    }

    static int count(View v, Class<?> type) {
        return FromStart.count(v, type);
    }

    static String drawnText(View v) {
        return FromStart.drawnText(v);
    }

    static ActivityMain startRideScreen() throws Exception {
        return FromStart.start();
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

    /** Picks an entry of the drawer's list, by its id, as a tap on its row does. */
    static void pickDrawerEntry(ActivityMain main, long id) {
        ListView list = main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + id);
    }

    /** Long-presses a meter and picks an entry of the menu it opens. */
    private static void pickMeterMenuEntry(ActivityMain main, MeterView meter, long id) throws InterruptedException {
        meter.performLongClick();
        idle(main, 500);
        ListView items = (ListView) FromStart.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == id) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no meter menu entry " + id);
    }

    @Test
    public void drawerOpensEveryScreenItLists() throws Exception {
        ActivityMain main = FromStart.start();
        main.findViewById(R.id.menuButton).performClick();
        idle(main, 1000);
        ListView list = main.findViewById(R.id.main_drawer_list);
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long id = list.getAdapter().getItemId(i);
            if (id == -10 || id == 1 || id == 3 || id == 4 || id == 26) {
                list.performItemClick(null, i, id);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null) opened.add(next.getComponent().getShortClassName());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(".ActivitySettings", ".ActivityTracks", ".ActivitySummary", ".ActivityProfiles", ".ActivityAbout")), opened);
    }

    @Test
    public void layoutChoiceReplacesTheMeters() throws Exception {
        ActivityMain main = FromStart.start();
        int before = main.getGaugeCount();
        main.findViewById(R.id.menuButton).performClick();
        idle(main, 1000);
        pickDrawerEntry(main, 56);
        RecyclerView cards = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        cards.measure(0, 0);
        cards.layout(0, 0, 600, 2000);
        cards.findViewHolderForAdapterPosition(2).itemView.performClick(); // the dense preset
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FromStart.settlePatiently(() -> main.getGaugeCount() != before);
        assertEquals(7, main.getGaugeCount());
    }

    @Test
    public void meterPropertiesToggleWhatTheMeterShows() throws Exception {
        ActivityMain main = FromStart.start();
        MeterView meter = (MeterView) FromStart.find(main.findViewById(R.id.elementsLayout), MeterView.class);
        boolean value = meter.isDrawValue();
        pickMeterMenuEntry(main, meter, 80); // Properties
        ShadowDialog.getLatestDialog().findViewById(R.id.showValue).performClick();
        assertEquals(!value, meter.isDrawValue());
        assertEquals(!value, meter.toJson().optLong("ValueShow") == 1);
    }

    @Test
    public void lockedMeterKeepsItsModeOnATapUnlockedItChangesIt() throws Exception {
        ActivityMain main = FromStart.start();
        MeterView meter = (MeterView) FromStart.find(main.findViewById(R.id.elementsLayout), MeterView.class);
        for (int round = 0; round < 2; round++) {
            pickMeterMenuEntry(main, meter, 80); // Properties
            ShadowDialog.getLatestDialog().findViewById(R.id.isLocked).performClick(); // the lock switch
            ShadowDialog.getLatestDialog().dismiss();
            int mode = meter.getMeterMode();
            meter.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(meter.isModeLocked(), mode == meter.getMeterMode());
        }
    }

    @Test
    public void pickingACardSetsTheOfflineMapTheme() throws Exception {
        AppPrefs.setMapOnlineMode(2);
        ActivityMain main = FromStart.start();
        int before = AppPrefs.getMapOfflineRenderTheme();
        main.findViewById(R.id.providerLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        cards.measure(0, 0);
        cards.layout(0, 0, 600, 2000);
        for (int i = 0; i < cards.getAdapter().getItemCount() && AppPrefs.getMapOfflineRenderTheme() == before; i++) {
            cards.findViewHolderForAdapterPosition(i).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(before, AppPrefs.getMapOfflineRenderTheme());
    }

    @Test
    public void pocketModeButtonSwitchesTheScreenMode() throws Exception {
        ActivityMain main = FromStart.start();
        boolean pocket = AppPrefs.isScreenAutoPocketMode();
        main.findViewById(R.id.pocketMode).performClick();
        FromStart.settlePatiently(() -> TrackingManager.settings.accurate != pocket);
        assertEquals(!pocket, AppPrefs.isScreenAutoPocketMode());
        // The display controller's pocket gate reads the mode from here.
        assertEquals(!pocket, TrackingManager.settings.accurate);
    }
}
