package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.preference.PreferenceFragmentCompat;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.TrackInfo;
import com.dorvero.urbanbiker.ui.MeterView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.meter.RideTotals;
import lib.sublimis.utils.FileUtils;

/**
 * The values two rides in a row show and keep, from the start: the notification shows each ride's
 * distance, the voice tallies (set in the settings' tallies screen) count each ride's distance and
 * its radius from its own start, and each saved ride keeps its own distance, slopes, altitudes,
 * energy and power (the masses set in the settings' power weights), a third and a fourth, the same climb and flat in
 * the other order, the same energy (the third's power chart, opened on the tracks screen, its climb above its flat), a fifth,
 * short ride its energy and power from its start, a sixth, stopped for 40 s and resumed, the time and energy of its riding (per
 * second ridden as the fifth's), one that stands 40 s at a light, its riding's energy and the stand's at the basal rate, and a seventh, on the flat, its efficiency on a meter: near 100 % at a steady speed, below it at an uneven one.
 * Each ride is saved as a user does after a long pause: the ride button held, the Stop button, then
 * the ride button's prompt -> New; the third to the fifth by the prompt's New right after the hold. The second and the sixth are
 * stopped once on the way and resumed from the prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the resume prompt's window fits its buttons
public class RideValuesTest
{
    private static String texts(View v)
    {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        final StringBuilder b = new StringBuilder();
        for (int i = 0; (v instanceof ViewGroup) && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The texts of the ride service's foreground notification. */
    private static String notification(int id)
    {
        final NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return texts(shadowOf(manager).getNotification(id).contentView.apply(RuntimeEnvironment.getApplication(), null));
    }

    /** What the speech engine said since the given count of utterances. */
    private static String spokenSince(int said)
    {
        final List<String> all = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        return String.join("|", all.subList(said, all.size()));
    }

    private static int said()
    {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size();
    }

    private static PreferenceFragmentCompat shown(Activity settings)
    {
        return (PreferenceFragmentCompat) ((ActivitySettings) settings).getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    /** Taps the row of the settings' shown screen with the given key, once the screen shows it. */
    private static void row(Activity settings, int key) throws InterruptedException
    {
        FromStart.settle(() -> shown(settings).findPreference(settings.getString(key)) != null);
        FromStart.tapPreference(shown(settings), settings.getString(key));
    }

    /**
     * Drawer -> Settings: Sounds -> Tallies, the distance and the radius tally each set to its 1 km entry; Tracking ->
     * Physical -> the power weights' dialog, the rider's 75 kg and a 15 kg bike ticked. The back button leaves, and
     * Android stops the screen.
     */
    private static void settings(ActivityMain main) throws Exception
    {
        assertTrue(FromStart.drawerRow(main, 1));
        final Intent[] started = new Intent[1];
        assertTrue(FromStart.settle(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null));
        final ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class, started[0]).setup();
        final Activity settings = controller.get();
        row(settings, R.string.pref_group_sounds_key);
        row(settings, R.string.pref_group_sounds_tallies_key);
        // The list's entries read "auto", "off", then the intervals.
        final String oneKm = settings.getString(R.string.pref_soundeffects_tally_value_summary, "1", settings.getString(R.string.unitKm));
        for (int key : new int[] {R.string.pref_dummy_tally_distance_key, R.string.pref_dummy_tally_radius_key})
        {
            row(settings, key);
            FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            final android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int entry = 0;
            while (!oneKm.equals(String.valueOf(list.getAdapter().getItem(entry)))) entry++;
            FromStart.tapRow(list, entry);
            FromStart.settle(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        settings.onBackPressed();
        settings.onBackPressed();
        row(settings, R.string.pref_group_tracking_key);
        row(settings, R.string.pref_group_tracking_physical_key);
        row(settings, R.string.pref_power_weights_dummy_key);
        FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog weights = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int box : new int[] {R.id.enabled1, R.id.enabled2})
        {
            if (!((CheckBox) weights.findViewById(box)).isChecked()) FromStart.tap(weights.findViewById(box));
        }
        FromStart.seen((EditText) weights.findViewById(R.id.value2)).setText("15");
        FromStart.tap(weights.getButton(DialogInterface.BUTTON_POSITIVE));
        for (int i = 0; i < 5 && !settings.isFinishing(); i++)
        {
            settings.onBackPressed();
            FromStart.settle(() -> false);
        }
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        FromStart.settle(() -> false);
    }

    /** One fix a second along the meridian 14.5, from latitude a to b in the given steps, its altitude from h0 to h1. */
    private static void ride(double a, double b, double h0, double h1, int steps) throws InterruptedException
    {
        for (int i = 1; i <= steps; i++)
        {
            FromStart.play(FromStart.fix(a + (b - a) * i / steps, 14.5, h0 + (h1 - h0) * i / steps, (float) (Math.abs(b - a) / steps * 111_000)));
        }
    }

    /** The texts the ride screen's meters draw, each ended by "|". */
    private static String meters(ActivityMain main)
    {
        final StringBuilder b = new StringBuilder();
        for (View meter : FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class)) b.append(FromStart.drawnText(meter)).append('|');
        return b.toString();
    }

    /**
     * Stops the ride as a user does (the ride button held, then the Stop button), stands for the given seconds at the
     * given spot, the GPS still fixing it, and resumes the ride from the ride button's prompt.
     */
    private static void stopAndResume(ActivityMain main, double latitude, double altitude, int seconds) throws InterruptedException
    {
        FromStart.stopRide(main);
        ride(latitude, latitude, altitude, altitude, seconds);
        FromStart.answerPrompt(main, R.id.buttonResume);
    }

    /**
     * Saves the ride as a user does (FromStart.saveRide: held paused, Stop, then the ride button's prompt -> New; without
     * the Stop, the prompt's New right after the hold); returns its saved summary.
     */
    private static RideTotals save(ActivityMain main, boolean stop) throws InterruptedException
    {
        final int saved = ChartStorage.getTrackFiles().size();
        if (stop) FromStart.saveRide(main);
        else
        {
            FromStart.holdRideButton(main);
            FromStart.answerPrompt(main, R.id.buttonNew);
        }
        FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() > saved);
        final List<File> files = new ArrayList<>(ChartStorage.getTrackFiles());
        assertEquals(saved + 1, files.size());
        files.sort(ChartStorage.getTrackComparator());
        // The archive shows before the app has finished writing it.
        final TrackInfo[] info = new TrackInfo[1];
        FromStart.settle(() -> (info[0] = ChartStorage.loadInfo(new FileUtils.FileSet(new File[] {files.get(0)}))) != null);
        assertNotNull(info[0]);
        return info[0].bounds;
    }

    @Test
    public void twoRidesShowSpeakAndKeepTheirOwnValues() throws Exception
    {
        FromStart.grantLocation();
        final ActivityMain main = FromStart.start();
        // A returning user's sound settings: the control panel's speech switch (the device's engine reports ready), a
        // distance tally and a radius tally every kilometre.
        FromStart.tap(FromStart.panelRow(main, R.id.speechSwitch));
        FromStart.back(main);
        assertTrue(FromStart.settle(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settings(main);
        final String km = main.getString(R.string.speechUnitOneKilometer);
        final String radius = String.format(main.getString(R.string.speechRadius), "");

        // Ride 1 from 46.0 at 300 m: 1.1 km north climbing 40 m, back down 40 m within 0.55 km (-7 %), then flat home.
        final int id = shadowOf(FromStart.startRide(main).get()).getLastForegroundNotificationId();
        final int said1 = said();
        ride(46.0, 46.01, 300, 340, 100);
        ride(46.01, 46.005, 340, 300, 50);
        ride(46.005, 46.0, 300, 300, 50);
        FromStart.settle(() -> spokenSince(said1).contains(main.getString(R.string.speechUnitTwoKilometers)));
        // The tallies: the ride's kilometres, and its radius increasing past 1 km.
        final String ride1 = spokenSince(said1);
        assertTrue(ride1, ride1.contains(km) && ride1.contains(radius) && ride1.contains(main.getString(R.string.speechIncreasing)));
        FromStart.settle(() -> notification(id).matches("(?s).*\\b2\\.2\\d*[\\s\\u00a0]km\\b.*"));
        assertTrue(notification(id), notification(id).matches("(?s).*\\b2\\.2\\d*[\\s\\u00a0]km\\b.*"));
        final RideTotals saved1 = save(main, true);
        assertEquals(2220.0, saved1.getDistance(), 60.0);
        assertEquals(3.6, saved1.getSlopeAverage(), 1.5);
        assertEquals(-7.2, saved1.getSlopeMin(), 2.0);
        // 75 + 15 kg at 40 km/h: the ride's energy (J) and its average and top power (W), from its own work.
        assertTrue(saved1.getEnergy() + " J", saved1.getEnergy() > 100_000 && saved1.getEnergy() < 1_000_000);
        assertTrue(saved1.powerRealAvg + " W", saved1.powerRealAvg > 200 && saved1.powerRealAvg < 800);
        assertTrue(saved1.getPowerMax() + " W", saved1.getPowerMax() > saved1.powerRealAvg);

        // Ride 2, right after New, from 0.94 km north at 500 m: 0.67 km on (1.6 km from ride 1's start), gently down 18 m
        // (-2.7 %), stopped half-way for 10 s (the rider stands, the GPS still fixes the spot) and resumed from the ride
        // button's prompt. Its notification, its tallies (it never gets 1 km from its own start), its slopes and its
        // altitudes are its own; after the Resume the altitude meter follows the fixes down to 482 m.
        final int said2 = said();
        ride(46.0085, 46.0115, 500, 491, 30);
        stopAndResume(main, 46.0115, 491, 10);
        ride(46.0115, 46.0145, 491, 482, 30);
        FromStart.settle(() -> meters(main).matches("(?s).*\\dm48[0-4]\\.\\d\\|.*"));
        assertTrue(meters(main), meters(main).matches("(?s).*\\dm48[0-4]\\.\\d\\|.*"));
        FromStart.settle(() -> notification(id).matches("(?s).*\\b0\\.6\\d*[\\s\\u00a0]km\\b.*"));
        assertTrue(notification(id), notification(id).matches("(?s).*\\b0\\.6\\d*[\\s\\u00a0]km\\b.*"));
        final String ride2 = spokenSince(said2);
        assertFalse(ride2, ride2.contains(radius) || ride2.contains(km));
        final RideTotals saved2 = save(main, true);
        assertEquals(666.0, saved2.getDistance(), 40.0);
        assertEquals(-2.7, saved2.getSlopeMin(), 1.5);
        assertEquals(0.0, saved2.altitudeAscent, 1.0);
        assertEquals(18.0, saved2.altitudeDescent, 4.0);
        assertTrue(saved2.altitudeMin + " .. " + saved2.altitudeMax, saved2.altitudeMin > 478 && saved2.altitudeMax < 502);
        assertTrue(saved2.getEnergy() + " J", saved2.getEnergy() > 10_000 && saved2.getEnergy() < saved1.getEnergy() / 3);
        assertTrue(saved2.powerRealAvg + " W", saved2.powerRealAvg > 0 && saved2.powerRealAvg < saved1.powerRealAvg);

        // Right after New, 40 s at 8 m/s on the flat, a 40 s stand at a light (auto-pause off, as the app ships: the GPS still
        // fixes the spot), and 40 s back.
        ride(46.0145, 46.01738, 482, 482, 40);
        ride(46.01738, 46.01738, 482, 482, 40);
        ride(46.01738, 46.0145, 482, 482, 40);
        final RideTotals stand = save(main, false);

        // Rides 3 and 4 at 8 m/s, each right after New: 30 s climbing 30 m then 60 s on the flat, and the same the other way
        // round. Each output of the power model counts the ride time of its own samples, so the climb gives the same energy
        // wherever it is.
        ride(46.0145, 46.01666, 482, 512, 30);
        ride(46.01666, 46.02098, 512, 512, 60);
        final RideTotals saved3 = save(main, false);
        ride(46.02098, 46.0253, 512, 512, 60);
        ride(46.0253, 46.02746, 512, 542, 30);
        final RideTotals saved4 = save(main, false);
        assertEquals(saved3.getEnergy(), saved4.getEnergy(), saved3.getEnergy() / 20);

        // Ride 5, right after New: a short one, 25 s at 8 m/s on the flat, saved by the prompt's New right after the hold.
        // Its energy and power cover it from its start to its end, though the power model's window settles only some 30 s
        // into a ride.
        ride(46.02746, 46.02926, 542, 542, 25);
        final RideTotals saved5 = save(main, false);

        // Ride 6, right after New: ride 5's again, 40 s, stopped for 40 s and resumed, then 40 s more.
        ride(46.02926, 46.03214, 542, 542, 40);
        stopAndResume(main, 46.03214, 542, 40);
        ride(46.03214, 46.03502, 542, 542, 40);
        final RideTotals saved6 = save(main, true);

        // Ride 7, right after New, on the flat, its efficiency on the first meter, set to it (mode 17) from its long-press
        // menu: near 100 % at a steady 7 m/s (98.5 % when an animation's frames stretch one second of the test's clock to
        // 1.4 s, the ride slower there), below it once the rider speeds up to 9 and slows to 5 m/s in turn.
        final MeterView efficacy = (MeterView) FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class).get(0);
        ServiceMainSensorTest.meterMode(efficacy, "17");
        ride(46.03502, 46.0388, 542, 542, 60);
        assertTrue(FromStart.drawnText(efficacy), Double.parseDouble(FromStart.drawnText(efficacy).replace("%", "")) > 98);
        for (int i = 0; i < 4; i++)
        {
            ride(46.0388 + i * 0.00126, 46.03961 + i * 0.00126, 542, 542, 10);
            ride(46.03961 + i * 0.00126, 46.04006 + i * 0.00126, 542, 542, 10);
        }
        assertTrue(FromStart.drawnText(efficacy), Double.parseDouble(FromStart.drawnText(efficacy).replace("%", "")) < 95);

        final ActivityTracks tracks = TracksJobTest.openTracks(main, 2);
        // The tracks screen: ride 3's sheet (the fourth row, scrolled up), its chart's first series set to power from the menu
        // of its button. The chart draws the ride's power by distance (km), higher on its climb (its first 240 m) than on its
        // flat (past 480 m).
        ((android.widget.ListView) tracks.findViewById(R.id.tracksList)).setSelection(3);
        FromStart.tap(TracksJobTest.row(tracks, 3));
        final LineChart chart = tracks.findViewById(R.id.dataChart);
        assertTrue(FromStart.settleWithin(30, () -> !chart.isEmpty()));
        final String power = chartMode(tracks, R.id.chartData1, 14);
        assertTrue(FromStart.settleWithin(30, () -> chart.getData() != null && chart.getData().getDataSets().stream().anyMatch(set -> String.valueOf(set.getLabel()).startsWith(power))));
        final List<Entry> drawn = new ArrayList<>();
        for (ILineDataSet set : chart.getData().getDataSets())
        {
            if (set.getAxisDependency() == YAxis.AxisDependency.LEFT) drawn.addAll(set.getEntries());
        }
        final double climb = drawn.stream().filter(e -> e.getX() < 0.24).mapToDouble(Entry::getY).average().orElse(0);
        final double flat = drawn.stream().filter(e -> e.getX() > 0.48).mapToDouble(Entry::getY).average().orElse(0);
        assertTrue(climb + " W on the climb, " + flat + " W on the flat", flat > 0 && climb > flat * 1.5);
        // The menu's "Summary active power" draws the ride's power floored at 0, and its pace (mode 7) the ride's 8 m/s on
        // an axis of paces (2:05 min/km).
        final String active = chartMode(tracks, R.id.chartData1, 25);
        assertTrue(FromStart.settleWithin(30, () -> !points(chart, YAxis.AxisDependency.LEFT, active).isEmpty()));
        assertTrue(points(chart, YAxis.AxisDependency.LEFT, active).stream().allMatch(e -> e.getY() >= 0));
        final String pace = chartMode(tracks, R.id.chartData1, 7);
        assertTrue(FromStart.settleWithin(30, () -> !points(chart, YAxis.AxisDependency.LEFT, pace).isEmpty()));
        final List<Entry> paces = points(chart, YAxis.AxisDependency.LEFT, pace);
        assertEquals("2:05", chart.getAxisLeft().getValueFormatter().getFormattedValue(paces.get(paces.size() / 2).getY()));
        // The second button's menu sets the right axis: speed, the ride's 8 m/s (28.8 km/h) under its own name, which the
        // button then shows.
        final String speed = chartMode(tracks, R.id.chartData2, 1);
        assertTrue(FromStart.settleWithin(30, () -> !points(chart, YAxis.AxisDependency.RIGHT, speed).isEmpty()));
        final List<Entry> speeds = points(chart, YAxis.AxisDependency.RIGHT, speed);
        assertEquals(28.8, speeds.get(speeds.size() / 2).getY(), 1.0);
        assertEquals(speed, ((TextView) tracks.findViewById(R.id.chartData2)).getText().toString());
        // The back button hides the sheet.
        tracks.onBackPressed();
        FromStart.settle(() -> BottomSheetBehavior.from(tracks.findViewById(R.id.bottomSheet)).getState() == BottomSheetBehavior.STATE_HIDDEN);

        // The tracks screen's summary of ride 5 (the row below ride 6's): its own energy (kcal), not the rides' running
        // total, and at its steady speed an average power (W, the power row's second line) within a tenth of its top power
        // (the first line).
        FromStart.tap(TracksJobTest.row(tracks, 1));
        assertEquals(saved5.getEnergy() / 4184, shown(tracks, R.id.energyRow, 0, "kcal"), Math.max(1, saved5.getEnergy() / 41840));
        final double top = shown(tracks, R.id.powerRow, 0, "W");
        assertEquals(top, shown(tracks, R.id.powerRow, 1, "W"), top / 10);
        // Ride 6's duration is its 80 s ridden, the 40 s stop left out, and its energy covers its riding on both sides of the
        // Stop and not the stop: per second ridden within a few per cent of ride 5's, the same speed unbroken, and at its
        // steady speed an average power (from its energy over its duration) within a tenth of its top.
        assertEquals(80, saved6.getDuration(), 2);
        final double perSecond5 = saved5.getEnergy() / saved5.getDuration(), perSecond6 = saved6.getEnergy() / saved6.getDuration();
        assertEquals(saved6.getEnergy() + " J in " + saved6.getDuration() + " s after the Stop, " + saved5.getEnergy() + " J in " + saved5.getDuration() + " s unbroken",
                perSecond5, perSecond6, perSecond5 / 20);
        assertEquals(saved6.getPowerMax(), saved6.powerRealAvg, saved6.getPowerMax() / 10);
        // The ride with a stand: the energy of its 80 s ridden (ride 5's per second) and of its 40 s stand at the basal rate
        // (the app's 93 W), within a few per cent.
        final double due = perSecond5 * (stand.getDuration() - 40) + 93 * 40;
        assertEquals(stand.getEnergy() + " J in " + stand.getDuration() + " s with a 40 s stand", due, stand.getEnergy(), due / 20);
    }

    /** Opens the menu of a button of the tracks screen's chart and picks a mode in it; returns the mode's title. */
    static String chartMode(ActivityTracks tracks, int button, int mode) throws InterruptedException
    {
        // The rider swipes the sheet up (unless it is open) and scrolls it to the chart's button.
        final View sheet = tracks.findViewById(R.id.bottomSheet);
        final ViewGroup parent = (ViewGroup) sheet.getParent();
        final float x = sheet.getWidth() / 2f, y = sheet.getTop() + 20;
        final long t = SystemClock.uptimeMillis();
        if (BottomSheetBehavior.from(sheet).getState() != BottomSheetBehavior.STATE_EXPANDED)
        {
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 8; i++)
            {
                parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - (y - 20) * i / 8, 0));
            }
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x, 20, 0));
        }
        assertTrue(FromStart.settle(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED));
        final View anchor = tracks.findViewById(button);
        anchor.requestRectangleOnScreen(new android.graphics.Rect(0, 0, anchor.getWidth(), anchor.getHeight()), true);
        final View decor = FromStart.frontWindow();
        FromStart.tap(anchor);
        FromStart.settle(() -> FromStart.frontWindow() != decor);
        // The menu lists the charts the ride holds, more than it shows at once: the rider scrolls it to the mode's row.
        final android.widget.ListView menu = (android.widget.ListView) FromStart.find(FromStart.frontWindow(), android.widget.ListView.class);
        for (int i = 0; i < menu.getCount(); i++) if (((android.view.MenuItem) menu.getItemAtPosition(i)).getItemId() == mode) menu.setSelection(i);
        FromStart.settle(() -> FromStart.findAll(menu, ListMenuItemView.class).stream().anyMatch(v -> ((ListMenuItemView) v).getItemData().getItemId() == mode));
        for (View v : FromStart.findAll(FromStart.frontWindow(), ListMenuItemView.class))
        {
            if (((ListMenuItemView) v).getItemData().getItemId() == mode)
            {
                final AdapterView<?> list = (AdapterView<?>) v.getParent();
                FromStart.tapRow(list, list.getPositionForView(v));
                FromStart.settle(() -> FromStart.frontWindow() == decor);
                return ((ListMenuItemView) v).getItemData().getTitle().toString();
            }
        }
        throw new AssertionError("the chart menu offers no mode " + mode);
    }

    /** The points of the chart's series on the given axis whose label starts with the given title. */
    static List<Entry> points(LineChart chart, YAxis.AxisDependency axis, String title)
    {
        final List<Entry> drawn = new ArrayList<>();
        for (ILineDataSet set : chart.getData() != null ? chart.getData().getDataSets() : new ArrayList<ILineDataSet>())
        {
            if (set.getAxisDependency() == axis && String.valueOf(set.getLabel()).startsWith(title)) drawn.addAll(set.getEntries());
        }
        return drawn;
    }

    /** The number a line of a row of the tracks screen's summary shows in the given unit. */
    private static double shown(ActivityTracks tracks, int row, int line, String unit) throws InterruptedException
    {
        final TextView value = tracks.findViewById(row).findViewById(R.id.valueColumn);
        FromStart.settleWithin(30, () -> value.getText().length() > 0);
        final String text = value.getText().toString().replace('\u00a0', ' ').split("\n")[line];
        assertTrue(text, text.matches("[\\d.]+ " + unit));
        return Double.parseDouble(text.substring(0, text.indexOf(' ')));
    }
}
