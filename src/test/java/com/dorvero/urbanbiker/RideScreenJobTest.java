package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.MeterView;
import com.dorvero.urbanbiker.ui.SpeedometerView;
import com.dorvero.urbanbiker.ui.StatusLightView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

import java.util.List;

/**
 * The ride screen's job from the start, alone in its class (its ride and its screens live in the
 * app's statics, which a test before it in the same JVM leaves behind): bars, lights, dial,
 * drawer and control panel through their buttons, a ride's meters, the summary, the upgrade title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideScreenJobTest {
    private static String shownMeters(ViewGroup cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) sb.append(FromStart.drawnText(cells.getChildAt(i))).append('|');
        return sb.toString();
    }

    @Test
    public void rideScreenFromTheStart() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        RideScreenTest.idle(main, 1000);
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
        RideScreenTest.idle(main, 3000);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        RideScreenTest.pickDrawerEntry(main, 9);
        // The app's own threads move the clock too: the panel's times are read from it.
        final long opened = android.os.SystemClock.uptimeMillis();
        while (android.os.SystemClock.uptimeMillis() - opened < 10500) RideScreenTest.idle(main, 100);
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        while (android.os.SystemClock.uptimeMillis() - opened < 14000) RideScreenTest.idle(main, 100);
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
            assertTrue(FromStart.drawnText(main.findViewById(id)).length() > 0);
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
        assertTrue(FromStart.startRide(main) != null && FromStart.settlePatiently(TrackingManager::isTrackingActive));
        // Recording without a fix yet: the GPS light is lit red.
        View gps = main.findViewById(R.id.gpsIcon);
        int[] lit = new int[1];
        Canvas light = new Canvas(Bitmap.createBitmap(gps.getWidth(), gps.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(RectF r, float rx, float ry, Paint p) { lit[0] = p.getColor(); }
        };
        FromStart.settlePatiently(() -> { gps.draw(light); return lit[0] != 0; });
        assertTrue(Integer.toHexString(lit[0]), Color.red(lit[0]) > 0xc0 && Color.green(lit[0]) < 0x80);
        FromStart.ride(46.0, 20, 0.00005);
        FromStart.settlePatiently(() -> shownMeters(cells).matches("(?s).*km0\\.1\\d\\d\\|.*"));
        String shown = shownMeters(cells);
        assertTrue(shown, shown.matches("(?s).*km0\\.1\\d\\d\\|.*") && shown.matches("(?s).*km/h(19|20)\\.\\d\\|.*"));
        assertTrue(shown, shown.matches("(?s).*5020\\|.*"));
        assertTrue(shown, shown.matches("(?s).*h:min:s0:00:[12]\\d\\|.*"));

        // The drawer's "Summary" shows the ride on meters laid out on its screen.
        main.findViewById(R.id.menuButton).performClick();
        RideScreenTest.idle(main, 1000);
        RideScreenTest.pickDrawerEntry(main, 4);
        Activity summary = FromStart.next(main);
        RideScreenTest.idle(summary, 1000);
        List<View> meters = FromStart.findAll(summary.getWindow().getDecorView(), MeterView.class);
        assertFalse(meters.isEmpty());
        for (View meter : meters) assertTrue(meter.getWidth() > 0 && meter.getHeight() > 0);

        // The drawer's "Navigation" asks an unlicensed user to upgrade, under a plain title.
        main.findViewById(R.id.menuButton).performClick();
        RideScreenTest.idle(main, 1000);
        RideScreenTest.pickDrawerEntry(main, 53);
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
}
