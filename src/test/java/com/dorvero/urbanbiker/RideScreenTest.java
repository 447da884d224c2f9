package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.MeterView;
import com.dorvero.urbanbiker.ui.SpeedometerView;
import com.dorvero.urbanbiker.ui.StatusLightView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs of the start and the ride screen, from ActivityLauncher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideScreenTest {
    /** Kept for the other job tests: the same as FromStart's. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        FromStart.settle(done);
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
    private static void idle(Activity screen, long millis) throws InterruptedException {
        View decor = screen.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(frame);
        }
    }

    /** Picks an entry of the drawer's list, by its id, as a tap on its row does. */
    private static void pickDrawerEntry(ActivityMain main, long id) {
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

    private static String shownMeters(ViewGroup cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) sb.append(drawnText(cells.getChildAt(i))).append('|');
        return sb.toString();
    }

    @Test
    public void rideScreenFromTheStart() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        idle(main, 1000);
        View screen = main.findViewById(R.id.mainLayout);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));

        // The bars span the portrait screen; each button and each shown light gets a usable share
        // of them and draws its image.
        ViewGroup bar = main.findViewById(R.id.buttonBar);
        ViewGroup status = main.findViewById(R.id.statusBarView);
        assertEquals(screen.getWidth(), bar.getWidth());
        assertEquals(screen.getWidth(), status.getWidth());
        for (int id : new int[] {R.id.menuButton, R.id.mapButton, R.id.contrastButton, R.id.gpsButtonLayout}) {
            assertTrue(main.findViewById(id).getWidth() > bar.getWidth() / 8);
        }
        int lights = 0;
        for (View light : FromStart.findAll(status, StatusLightView.class)) {
            if (light.getVisibility() != View.VISIBLE) continue;
            lights++;
            assertTrue(light.getWidth() >= light.getHeight() && light.getHeight() > status.getHeight() / 2);
            assertTrue(drawsBitmap(light));
        }
        assertTrue(lights >= 7);

        // The speedometer's dial lies across its cell and is drawn in a colour of its own.
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        SpeedometerView speedo = (SpeedometerView) FromStart.find(cells, SpeedometerView.class);
        RectF dial = new RectF();
        speedo.draw(new Canvas(Bitmap.createBitmap(speedo.getWidth(), speedo.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawArc(RectF r, float start, float sweep, boolean center, Paint p) { dial.set(r); }
        });
        assertTrue(dial.toString(), dial.width() > speedo.getWidth() / 2f && dial.left >= 0 && dial.right <= speedo.getWidth());
        int[] at = new int[2];
        speedo.getLocationInWindow(at);
        int[] screenAt = new int[2];
        screen.getLocationInWindow(screenAt);
        int x = at[0] - screenAt[0], y = at[1] - screenAt[1];
        assertNotEquals(shot.getPixel(x + 1, y + 1), shot.getPixel(x + (int) dial.centerX(), y + (int) (dial.top + 1)));

        // The drawer opens with its button and stays open; its "Control panel" entry opens the
        // panel, which stays open until it has been left alone for its auto-hide delay.
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.menuButton).performClick();
        idle(main, 3000);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        pickDrawerEntry(main, 9);
        idle(main, 10500);
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        idle(main, 3500);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));

        // The panel's rows show their labels and images; the auto-pause and orientation rows open
        // their choosers.
        ViewGroup panel = main.findViewById(R.id.controlDrawerLayout);
        List<View> rows = FromStart.findAll(panel, ControlButton.class);
        rows.removeAll(FromStart.findAll(panel.findViewById(R.id.mapDashboard), ControlButton.class));
        assertEquals(17, rows.size());
        for (View row : rows) {
            assertTrue(((TextView) row.findViewById(R.id.text)).getText().length() > 0);
            assertTrue(drawsBitmap(row.findViewById(R.id.icon)));
        }
        for (int id : new int[] {R.id.unitsButton, R.id.sensorsButton, R.id.screenshotButton}) {
            assertTrue(drawnText(main.findViewById(id)).length() > 0);
        }
        for (int id : new int[] {R.id.autoPauseModeButton, R.id.orientationButton}) {
            Dialog before = ShadowDialog.getLatestDialog();
            main.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }

        // A ride of 20 fixes 5.6 m apart, one a second (20 km/h): the meters show the distance and
        // the speed with their separators, the dial its speed.
        FromStart.startRide(main);
        FromStart.ride(46.0, 20, 0.00005);
        settle(() -> shownMeters(cells).matches("(?s).*km0\\.1\\d\\d\\|.*"));
        String shown = shownMeters(cells);
        assertTrue(shown, shown.matches("(?s).*km0\\.1\\d\\d\\|.*") && shown.matches("(?s).*km/h(19|20)\\.\\d\\|.*"));
        assertTrue(shown, shown.matches("(?s).*5020\\|.*"));
        assertTrue(shown, shown.matches("(?s).*h:min:s0:00:[12]\\d\\|.*"));

        // The drawer's "Summary" shows the ride on meters laid out on its screen.
        main.findViewById(R.id.menuButton).performClick();
        idle(main, 1000);
        pickDrawerEntry(main, 4);
        Activity summary = FromStart.next(main);
        idle(summary, 1000);
        List<View> meters = FromStart.findAll(summary.getWindow().getDecorView(), MeterView.class);
        assertFalse(meters.isEmpty());
        for (View meter : meters) assertTrue(meter.getWidth() > 0 && meter.getHeight() > 0);

        // The drawer's "Navigation" asks an unlicensed user to upgrade, under a plain title.
        main.findViewById(R.id.menuButton).performClick();
        idle(main, 1000);
        pickDrawerEntry(main, 53);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.licenseUpgradeTitle), title.getText().toString());
        assertFalse(title.getText().toString().contains("%"));
    }

    /** Whether the view draws a bitmap (its image). */
    private static boolean drawsBitmap(View v) {
        boolean[] drawn = new boolean[1];
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawBitmap(Bitmap b, float l, float t, Paint p) { drawn[0] = true; }
            @Override public void drawBitmap(Bitmap b, Rect s, RectF d, Paint p) { drawn[0] = true; }
            @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { drawn[0] = true; }
            @Override public void drawBitmap(Bitmap b, android.graphics.Matrix m, Paint p) { drawn[0] = true; }
        });
        return drawn[0];
    }

    @Test
    public void statusBarShowsTheGpsState() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        View gps = main.findViewById(R.id.gpsIcon);
        FromStart.startRide(main);
        int[] lit = new int[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(gps.getWidth(), gps.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { lit[0] = p.getColor(); }
        };
        settle(() -> { gps.draw(canvas); return lit[0] != 0; });
        // Recording without a fix yet: the GPS light is lit red.
        assertTrue(Integer.toHexString(lit[0]), android.graphics.Color.red(lit[0]) > 0xc0 && android.graphics.Color.green(lit[0]) < 0x80);
        main.findViewById(R.id.stopButton).performClick();
        settle(() -> !TrackingManager.isTrackingActive());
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
        settle(() -> main.getGaugeCount() != before);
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
        settle(() -> TrackingManager.settings.accurate != pocket);
        assertEquals(!pocket, AppPrefs.isScreenAutoPocketMode());
        // The display controller's pocket gate reads the mode from here.
        assertEquals(!pocket, TrackingManager.settings.accurate);
    }
}
