package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvero.urbanbiker.ui.MeterView;
import com.dorvero.urbanbiker.ui.SpeedometerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs of the start and the ride screen, from ActivityLauncher as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    /** The app's own threads are real: lets them and the main looper run for up to 5 s. */
    static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static int count(View v, Class<?> type) {
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        }
        return n;
    }

    /** The text a view draws. */
    static String drawnText(View v) {
        StringBuilder sb = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { sb.append(t); }
            @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { sb.append(t, i, n); }
            @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { sb.append(t, s, e); }
            @Override public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) { sb.append(t, i, n); }
            @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) { sb.append(t, s, e); }
        });
        return sb.toString();
    }

    /** Starts the app from its launcher and opens the screen it leads to, with its content built. */
    static ActivityMain startRideScreen() throws Exception {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        ActivityMain main = (ActivityMain) Robolectric.buildActivity(ActivityMain.class, next[0]).setup().get();
        settle(() -> count(main.getWindow().getDecorView(), MeterView.class) > 0);
        return main;
    }

    @Test
    public void launcherOpensRideScreenWithMeters() throws Exception {
        ActivityMain main = startRideScreen();
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        assertTrue(count(cells, MeterView.class) > 0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            // The panel mode decides which rows show; a shown meter gets its share of the height.
            if (cells.getChildAt(i) instanceof MeterView) assertTrue(cells.getChildAt(i).getHeight() > cells.getHeight() / 10);
        }
        // The meters draw their values (digits), not only their units; their own thread formats them.
        settle(() -> drawnText(cells).matches("(?s).*\\d.*"));
        assertTrue(drawnText(cells), drawnText(cells).matches("(?s).*\\d.*"));
        // The speedometer draws its dial across the cell (the layout's paddings do not replace its size).
        View speedo = null;
        for (int i = 0; speedo == null; i++) if (cells.getChildAt(i) instanceof SpeedometerView) speedo = cells.getChildAt(i);
        float[] dial = new float[1];
        speedo.draw(new Canvas(Bitmap.createBitmap(speedo.getWidth(), speedo.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawArc(android.graphics.RectF r, float start, float sweep, boolean center, Paint p) { dial[0] = r.width(); }
        });
        assertTrue(dial[0] > speedo.getWidth() / 2f);
    }

    @Test
    public void statusBarShowsTheGpsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityMain main = startRideScreen();
        View gps = main.findViewById(R.id.gpsIcon);
        gps.layout(0, 0, 40, 40);
        main.findViewById(R.id.gpsButtonLayout).performClick();
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(ServiceMain.class, started[0]).create().startCommand(0, 1);
        int[] lit = new int[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(android.graphics.RectF r, float rx, float ry, Paint p) { lit[0] = p.getColor(); }
        };
        settle(() -> { gps.draw(canvas); return lit[0] != 0; });
        // Recording without a fix yet: the GPS light is lit red.
        assertTrue(Integer.toHexString(lit[0]), android.graphics.Color.red(lit[0]) > 0xc0 && android.graphics.Color.green(lit[0]) < 0x80);
        main.findViewById(R.id.stopButton).performClick();
        settle(() -> !TrackingManager.isTrackingActive());
    }

    @Test
    public void drawerOpensEveryScreenItLists() throws Exception {
        ActivityMain main = startRideScreen();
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
        ActivityMain main = startRideScreen();
        int before = main.getGaugeCount();
        ListView list = main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == 56) list.performItemClick(null, i, 56);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
    public void waitDialogOpensAndHideWaitClosesIt() throws Exception {
        ActivityMain main = startRideScreen();
        DialogWait.showWait(main);
        Intent wait = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogWait.class.getName(), wait.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(DialogWait.class, wait).setup().get();
        DialogWait.hideWait();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void meterPropertiesToggleWhatTheMeterShows() throws Exception {
        ActivityMain main = startRideScreen();
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        MeterView meter = null;
        for (int i = 0; meter == null; i++) {
            if (cells.getChildAt(i) instanceof MeterView) meter = (MeterView) cells.getChildAt(i);
        }
        boolean value = meter.isDrawValue();
        MeterView.showInfoDialog(main, meter);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.showValue).performClick();
        assertEquals(!value, meter.isDrawValue());
        assertEquals(!value, meter.toJson().optLong("ValueShow") == 1);
    }

    @Test
    public void lockedMeterKeepsItsModeOnATapUnlockedItChangesIt() throws Exception {
        ActivityMain main = startRideScreen();
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        MeterView meter = null;
        for (int i = 0; meter == null; i++) {
            if (cells.getChildAt(i) instanceof MeterView) meter = (MeterView) cells.getChildAt(i);
        }
        for (int round = 0; round < 2; round++) {
            MeterView.showInfoDialog(main, meter);
            shadowOf(Looper.getMainLooper()).idle();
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
        ActivityMain main = startRideScreen();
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
        ActivityMain main = startRideScreen();
        boolean pocket = AppPrefs.isScreenAutoPocketMode();
        main.findViewById(R.id.pocketMode).performClick();
        settle(() -> TrackingManager.settings.accurate != pocket);
        assertEquals(!pocket, AppPrefs.isScreenAutoPocketMode());
        // The display controller's pocket gate reads the mode from here.
        assertEquals(!pocket, TrackingManager.settings.accurate);
    }

    @Test
    public void alertAndResumePromptDialogs() throws Exception {
        ActivityMain main = startRideScreen();
        DialogActivityAlert.startDialog(main, "com.dorvero.intent.action.dialogGpsSettings");
        Intent alertIntent = shadowOf(main).getNextStartedActivity();
        Activity alert = Robolectric.buildActivity(DialogActivityAlert.class, alertIntent).setup().get();
        alert.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(alert).getNextStartedActivity().getAction());

        boolean[] resumed = new boolean[1];
        DialogResumePrompt.show(main, () -> resumed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        Intent promptIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogResumePrompt.class.getName(), promptIntent.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(DialogResumePrompt.class, promptIntent).setup().get();
        prompt.findViewById(R.id.buttonResume).performClick();
        prompt.findViewById(R.id.buttonResume).performClick(); // a second press confirms the choice
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resumed[0]);
        assertTrue(prompt.isFinishing());
    }
}
