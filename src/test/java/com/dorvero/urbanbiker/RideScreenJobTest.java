package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dorvero.urbanbiker.ui.ControlButton;
import com.dorvero.urbanbiker.ui.MeterView;
import com.dorvero.urbanbiker.ui.SpeedometerView;
import com.dorvero.urbanbiker.ui.StatusLightView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

import java.util.List;

/**
 * The ride screen's job from the start, alone in its class (its ride and its screens live in the
 * app's statics, which a test before it in the same JVM leaves behind): bars, lights, dial,
 * drawer and control panel through their buttons, a ride's meters (the power and altitude meters' chart labels, a speed
 * meter's max and average), the summary, the upgrade title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RideScreenJobTest {
    private static String shownMeters(ViewGroup cells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.getChildCount(); i++) sb.append(FromStart.drawnText(cells.getChildAt(i))).append('|');
        return sb.toString();
    }

    /** A user's scroll that brings v into its scrolling parent's view. */
    static void reveal(Activity screen, View v) throws InterruptedException {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        RideScreenTest.idle(screen, 300);
    }

    /** The row list of the chooser dialog shown on top. */
    static ListView chooser() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The deepest shown view that takes a tap at the centre of v (a touch goes to the front child that takes it). */
    static View tappedAt(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return takerAt(v.getRootView(), at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
    }

    private static View takerAt(View v, int x, int y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() < 0.1f || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View taker = takerAt(((ViewGroup) v).getChildAt(i), x, y);
                if (taker != null) return taker;
            }
        }
        return (v.isClickable() || v.isLongClickable()) ? v : null;
    }

    /** The colour the screen shows at (x, y) of v. */
    static int pixel(Bitmap screenShot, View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return screenShot.getPixel(at[0] + x, at[1] + y);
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

        // The drawer opens with its button and stays open; its rows read as titles, with no
        // placeholder left in them (the rate and feedback rows among them).
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        FromStart.tap(main.findViewById(R.id.menuButton));
        RideScreenTest.idle(main, 3000);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        ListView list = main.findViewById(R.id.main_drawer_list);
        int panelRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = FromStart.drawnText(FromStart.row(list, i));
            assertFalse(row, row.contains("%"));
            if (list.getAdapter().getItemId(i) == 9) panelRow = i;
        }
        assertTrue(FromStart.drawnText(list).contains(main.getString(R.string.menuRateAndComment)));
        // Its "Control panel" row opens the panel.
        FromStart.tapRow(list, panelRow);
        RideScreenTest.idle(main, 1000);
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));

        // The panel's rows show their labels and images.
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

        // The orientation chooser turns the screen: landscape, then portrait.
        View orientation = main.findViewById(R.id.orientationButton);
        reveal(main, orientation);
        FromStart.tap(orientation);
        FromStart.tapRow(chooser(), 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(main.getString(R.string.dialogScreenOrientationLandscape), ((TextView) main.findViewById(R.id.orientationValue)).getText().toString());
        FromStart.tap(orientation);
        FromStart.tapRow(chooser(), 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, main.getRequestedOrientation());

        // The auto-pause chooser: the row shows the pick (5 minutes) and the reopened list checks
        // it; picking "off" again leaves the ride below unpaused.
        View autoPause = main.findViewById(R.id.autoPauseModeButton);
        reveal(main, autoPause);
        FromStart.tap(autoPause);
        FromStart.tapRow(chooser(), 1);
        assertEquals(main.getString(R.string.pref_autopause_modes_1), ((TextView) main.findViewById(R.id.autoPauseMode)).getText().toString());
        FromStart.tap(autoPause);
        assertEquals(1, chooser().getCheckedItemPosition());
        FromStart.tapRow(chooser(), 0);
        assertEquals(main.getString(R.string.pref_autopause_modes_0), ((TextView) main.findViewById(R.id.autoPauseMode)).getText().toString());

        // Left alone, the panel stays open until its auto-hide delay has passed. The app's own
        // threads move the clock too: the panel's times are read from it.
        final long left = android.os.SystemClock.uptimeMillis();
        while (android.os.SystemClock.uptimeMillis() - left < 10500) RideScreenTest.idle(main, 100);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        while (android.os.SystemClock.uptimeMillis() - left < 14000) RideScreenTest.idle(main, 100);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));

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
        double latitude = FromStart.ride(46.0, 20, 0.00005);
        FromStart.settlePatiently(() -> shownMeters(cells).matches("(?s).*km0\\.1\\d\\d\\|.*"));
        String shown = shownMeters(cells);
        assertTrue(shown, shown.matches("(?s).*km0\\.1\\d\\d\\|.*") && shown.matches("(?s).*km/h(19|20)\\.\\d\\|.*"));
        assertTrue(shown, shown.matches("(?s).*5020\\|.*"));
        assertTrue(shown, shown.matches("(?s).*h:min:s0:00:[12]\\d\\|.*"));

        // Each meter's icons (the mode icon at its top left, the sub-icons at its foot) and its
        // texts (its value, unit and sub-texts) stand out from the meter's background.
        View window = main.getWindow().getDecorView();
        Bitmap ride = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(ride));
        for (View meter : FromStart.findAll(cells, MeterView.class)) {
            List<Rect> icons = new java.util.ArrayList<>();
            List<Integer> texts = new java.util.ArrayList<>();
            meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawBitmap(Bitmap b, Rect s, Rect d, Paint p) { icons.add(new Rect(d)); }
                @Override public void drawText(String t, float x, float y, Paint p) { texts.add(p.getColor()); }
                @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { texts.add(p.getColor()); }
                @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { texts.add(p.getColor()); }
                @Override public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) { texts.add(p.getColor()); }
                @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) { texts.add(p.getColor()); }
            });
            int background = pixel(ride, meter, meter.getWidth() / 2, 2);
            assertTrue(icons.size() >= 3);
            for (Rect icon : icons) assertNotEquals(Integer.toHexString(background), background, pixel(ride, meter, icon.centerX(), icon.centerY()));
            for (int color : texts) assertTrue(Integer.toHexString(color), Color.alpha(color) > 0x80 && color != background);
        }

        // The ride button takes a tap at its centre (Finish is hidden during the ride) and shows
        // the recording background.
        View rideButton = main.findViewById(R.id.gpsButtonLayout);
        assertEquals(rideButton, tappedAt(rideButton));
        View gpsImage = main.findViewById(R.id.gpsImage);
        Bitmap active = android.graphics.BitmapFactory.decodeResource(main.getResources(), R.drawable.btn_gps_active_bg);
        assertEquals(active.getPixel(1, 1), pixel(ride, gpsImage, 1, 1));

        // The drawer's "Summary" shows the ride on meters of a readable height.
        FromStart.drawerRow(main, 4);
        Activity summary = FromStart.next(main);
        RideScreenTest.idle(summary, 1000);
        List<View> meters = FromStart.findAll(summary.getWindow().getDecorView(), MeterView.class);
        assertFalse(meters.isEmpty());
        for (View meter : meters) assertTrue(meter.getWidth() + "x" + meter.getHeight(), meter.getWidth() > 100 && meter.getHeight() >= 40);
        assertTrue(FromStart.drawnText(summary.findViewById(R.id.elementsLayout)).matches("(?s).*0\\.1\\d\\d.*"));
        summary.onBackPressed();
        RideScreenTest.idle(main, 500);

        // Back on the ride screen, the drawer's "Navigation" asks an unlicensed user to upgrade,
        // under a plain title.
        FromStart.drawerRow(main, 53);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.licenseUpgradeTitle), title.getText().toString());
        assertFalse(title.getText().toString().contains("%"));

        // Two meters set to power and to altitude by their long press; the ride climbs from 300 to 330 m at 8 m/s, then
        // rides on at 330 m. The power meter's chart label (its lowest value and its span) holds the watts its number
        // shows, the altitude meter's the ride's altitudes.
        ShadowDialog.getLatestDialog().onBackPressed();
        List<View> shownMeters = FromStart.findAll(cells, MeterView.class);
        MeterView power = (MeterView) shownMeters.get(0), altitude = (MeterView) shownMeters.get(1);
        ServiceMainSensorTest.meterMode(power, "14");
        ServiceMainSensorTest.meterMode(altitude, "10");
        for (int i = 1; i <= 40; i++) FromStart.play(FromStart.fix(latitude += 8 / 111_000.0, 14.5, Math.min(330, 300 + i), 8f));
        RideScreenTest.idle(main, 500);
        java.util.regex.Pattern label = java.util.regex.Pattern.compile("([\\d.]+) ?\\|?\ud835\udeab\\|?([\\d.]+)\\|.*\\|([\\d.]+)\\|$");
        String powerShown = FromStart.drawnText(power, "|"), altitudeShown = FromStart.drawnText(altitude, "|");
        java.util.regex.Matcher watts = label.matcher(powerShown), metres = label.matcher(altitudeShown);
        assertTrue(powerShown + " | " + altitudeShown, watts.find() && metres.find());
        double low = Double.parseDouble(watts.group(1)), shownPower = Double.parseDouble(watts.group(3));
        assertTrue(watts.group(), low > 0 && low <= shownPower && shownPower <= low + Double.parseDouble(watts.group(2)) + 1);
        double lowest = Double.parseDouble(metres.group(1)), top = lowest + Double.parseDouble(metres.group(2));
        assertTrue(metres.group(), lowest >= 299 && lowest <= 301 && top >= 328 && top <= 331);

        // The second meter set to speed, its Properties show its sub values on; after 5 s at 4 m/s it draws the
        // ride's max (28.8 km/h) and average beside its unit, then the speed (14.4).
        ServiceMainSensorTest.meterMode(altitude, "1");
        FromStart.longPress(altitude);
        ListView items = (ListView) FromStart.find(FromStart.frontWindow(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(R.string.menuProperties).contentEquals(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()) && FromStart.tapRow(items, i)) break;
        }
        RideScreenTest.idle(main, 500);
        assertTrue(((android.widget.Checkable) FromStart.seen(ShadowDialog.getLatestDialog().findViewById(R.id.showSubs))).isChecked());
        ShadowDialog.getLatestDialog().onBackPressed();
        for (int i = 0; i < 5; i++) FromStart.play(FromStart.fix(latitude += 4 / 111_000.0, 14.5, 330, 4f));
        RideScreenTest.idle(main, 500);
        String speedShown = FromStart.drawnText(altitude, "|");
        java.util.regex.Matcher speeds = java.util.regex.Pattern.compile("\\|28\\.8\\|([\\d.]+)\\|km/h\\|14\\.4\\|$").matcher(speedShown);
        assertTrue(speedShown, speeds.find() && Double.parseDouble(speeds.group(1)) > 5 && Double.parseDouble(speeds.group(1)) < 28.8);
    }

    /** During a ride, a long press on the layer button (shown while riding) turns the map's traffic layer on. */
    @Test
    @Config(instrumentedPackages = "layer.button") // its own sandbox: a new process, not the other test's ride
    public void layerButtonTurnsTrafficOn() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        assertTrue(FromStart.startRide(main) != null && FromStart.settlePatiently(TrackingManager::isTrackingActive));
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        assertTrue(FromStart.settle(() -> map[0] != null) && !map[0].isTrafficEnabled());
        FromStart.longPress(main.findViewById(R.id.layerButton));
        assertTrue(FromStart.settle(() -> map[0].isTrafficEnabled()));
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
