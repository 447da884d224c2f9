package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.ui.MeterView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import app.tracking.TrackingManager;

/**
 * The app's process ends and a new one starts from the launcher on the data the first wrote, as a phone runs the app on
 * two days. The first run (a) adds a profile and switches to it, deletes another, sets its GPS interval and a meter to energy, and
 * records a ride, whose process ends while it records (the screen off), then while paused by hand, then after the
 * drawer's Exit; the phone keeps the app's data at each. Each later method is a new process (its own sandbox: a new
 * class loader, fresh statics, a fresh clock) that puts one kept copy back and moves the clock since boot past the
 * first run's before the App starts: (b) the ride left recording goes on in the profile with its settings and meters
 * (the deleted profile gone),
 * (c) Resume on the start's prompt records the ride left paused, (d) after the Exit the ride button's prompt's New
 * saves the ride the Exit left and records, the profile's lifetime totals kept.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "h4000dp") // a profile row's menu opens below it, on the screen
public class RestartJobTest
{
    private static final File KEPT = new File("target/restart-job");
    /** Counts the runs in this sandbox: 0 in a new one. */
    private static int runs;
    /** The prompt the start opened in this process, null when it opened none. */
    private static Activity startPrompt;
    /** What the first run's ride screen showed when its data was kept (km, ride time in s, kcal), its clock since boot and profile folders. */
    private static double[] kept;

    /** The app's storage: the sandbox's folder of its data dirs and its external storage. */
    private static Path storage()
    {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("com.dorvero.urbanbiker-dataDir").getParent();
    }

    private static void copy(Path from, Path to) throws Exception
    {
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path f : (Iterable<Path>) files::iterator)
            {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The phone keeps the app's data as it stands and its clock; the test notes what the ride screen shows. */
    private static void keep(ActivityMain main, String name) throws Exception
    {
        FromStart.settle(() -> false);
        copy(storage(), new File(KEPT, name).toPath());
        Files.writeString(new File(KEPT, name + ".txt").toPath(), meter(main, "km") + " " + meter(main, "h:min:s") + " "
                + meter(main, "kcal") + " " + SystemClock.elapsedRealtime() + " " + new File(main.getCacheDir(), "profiles").list().length);
    }

    /** The number a meter of the ride screen shows after the unit (seconds for a time), NaN when none shows it. */
    private static double meter(ActivityMain main, String unit)
    {
        for (View v : FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class))
        {
            Matcher m = Pattern.compile(Pattern.quote(unit) + "([\\d.:]+)$").matcher(FromStart.drawnText(v));
            if (!m.find()) continue;
            double n = 0;
            for (String part : m.group(1).split(":")) n = n * 60 + Double.parseDouble(part);
            return n;
        }
        return Double.NaN;
    }

    private static String meters(ActivityMain main)
    {
        StringBuilder b = new StringBuilder();
        for (View meter : FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class)) b.append(FromStart.drawnText(meter)).append('|');
        return b.toString();
    }

    /**
     * Starts the app from the launcher, as FromStart.start does, and returns the ride screen's controller (Android's side
     * of its life). A prompt the start opens is shown over the ride screen.
     */
    private static ActivityController<ActivityMain> launch() throws Exception
    {
        Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Intent[] next = new Intent[1];
        Intent prompt = null;
        while (FromStart.settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null)
                && DialogResumePrompt.class.getName().equals(next[0].getComponent().getClassName())) prompt = next[0];
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup();
        FromStart.settle(() -> FromStart.count(main.get().getWindow().getDecorView(), MeterView.class) > 0);
        startPrompt = prompt == null ? null : Robolectric.buildActivity(DialogResumePrompt.class, prompt).setup().get();
        return main;
    }

    /** What the test noted when the first run's data was kept. */
    private static double[] noted(String name) throws Exception
    {
        return Stream.of(Files.readString(new File(KEPT, name + ".txt").toPath()).split(" ")).mapToDouble(Double::parseDouble).toArray();
    }

    /**
     * A new process on the kept data (put back, and the clock since boot moved a minute past the first run's, before the
     * App starts; the user's permissions stand): a returning user starts the app from the launcher.
     */
    private static ActivityMain restart(String name) throws Exception
    {
        assertEquals("a new sandbox", 0, runs++);
        copy(new File(KEPT, name).toPath(), storage());
        kept = noted(name);
        ShadowSystemClock.advanceBy(Duration.ofMillis((long) kept[3] + 60_000));
        shadowOf(new ContextWrapper(null) { @Override public int getDeviceId() { return 0; } }).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACTIVITY_RECOGNITION);
        FromStart.grantLocation();
        return launch().get();
    }

    /** The interval of the app's latest GPS request, -1 with none. */
    private static long gpsInterval()
    {
        List<LocationRequest> requests = FromStart.gps().getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.isEmpty() ? -1L : requests.get(requests.size() - 1).getIntervalMillis();
    }

    private static int profileFolders()
    {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "profiles").list().length;
    }

    /** What the ride screen's drawer draws on its profile row (the drawer opened with its button, shut with back). */
    private static String drawerProfile(ActivityMain main) throws InterruptedException
    {
        FromStart.tap(main.findViewById(R.id.menuButton));
        ListView list = main.findViewById(R.id.main_drawer_list);
        View decor = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        FromStart.settle(() -> {
            decor.draw(frame);
            return ((DrawerLayout) list.getParent()).isDrawerOpen(list);
        });
        String name = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == -10) name = FromStart.drawnText(FromStart.row(list, i));
        FromStart.back(main);
        return name;
    }

    @Test
    public void a_firstRunEndsRecordingPausedAndAfterAnExit() throws Exception
    {
        assertEquals("a new sandbox", 0, runs++);
        if (KEPT.exists()) try (Stream<Path> old = Files.walk(KEPT.toPath())) { old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        FromStart.grantLocation();
        ActivityController<ActivityMain> screen = launch();
        ActivityMain main = screen.get();
        // Settings > Profiles: Work added (the action bar's Add) and switched to; its GPS interval set from 0.75 s to 1 s in
        // Settings > Tracking > General; its speed meter set to energy (mode 13) by a long press.
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        ActivityController<ActivityProfiles> profiles = ProfilesTest.openProfiles(settings);
        FromStart.menuItem(profiles.get(), R.id.actionAdd);
        AlertDialog add = ProfilesTest.latestDialog();
        FromStart.seen((EditText) add.findViewById(R.id.profileName)).setText("Work");
        FromStart.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        ProfilesTest.menu(profiles.get(), "Work", R.string.menuSwitchProfile);
        // Walk deleted (its row's menu, the dialog's OK).
        ProfilesTest.menu(profiles.get(), ProfilesTest.WALK, R.string.menuDelete);
        FromStart.tap(ProfilesTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(FromStart.settlePatiently(() -> ProfilesTest.findRow(profiles.get(), ProfilesTest.WALK) == null));
        SettingsScreensTest.leave(profiles);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_key);
        FromStart.tapPreference(SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_general_key), app.prefs.Prefs.getKey(R.string.pref_gps_update_freq_key));
        AlertDialog slider = SettingsScreensTest.latestDialog();
        FromStart.tap(slider.findViewById(R.id.slideButtonMore));
        FromStart.settle(() -> !slider.isShowing());
        SettingsScreensTest.leave(settings);
        for (View v : FromStart.findAll(main.findViewById(R.id.elementsLayout), MeterView.class))
            if (FromStart.drawnText(v).contains("km/h")) ServiceMainSensorTest.meterMode((MeterView) v, "13");

        // A ride of 60 fixes at 8 m/s; the rider turns the screen off (Android pauses and stops the ride screen) and the
        // process ends while the ride records.
        ServiceController<ServiceMain> service = FromStart.startRide(main);
        FromStart.ride(46.0, 60, 0.000072);
        screen.pause().stop();
        keep(main, "recording");
        // Back on the ride screen, the ride paused by the ride button's hold and left so for 35 s (the app's save): the
        // process ends. Then the drawer's Exit, the GPS on, and Android closes the ride screen.
        screen.restart().resume();
        FromStart.holdRideButton(main);
        assertTrue(FromStart.settle(TrackingManager::isPaused));
        FromStart.ride(46.00432, 35, 0);
        keep(main, "paused");
        assertTrue(FromStart.drawerRow(main, 99));
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) FromStart.tap(((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(FromStart.settle(main::isFinishing));
        screen.pause().stop().destroy();
        service.destroy();
        keep(main, "exit");
    }

    /** The ride left recording goes on in the switched-to profile, with its settings and meters. */
    @Test
    @LazyApplication(LazyLoad.ON)
    @Config(instrumentedPackages = "restart.b")
    public void b_theRideLeftRecordingGoesOnInTheProfileWithItsSettings() throws Exception
    {
        ActivityMain main = restart("recording");
        Activity prompt = startPrompt;
        // (A prompt the start opened is left with Back.)
        if (prompt != null)
        {
            prompt.onBackPressed();
            FromStart.settle(prompt::isFinishing);
        }
        // Work is active and no profile is made anew.
        String profile = drawerProfile(main);
        assertTrue(profile, profile.endsWith("Work"));
        assertEquals((int) kept[4], profileFolders());
        // The profile deleted in the first run is not listed, nor restored, and its folders are gone: the 10 profiles
        // listed in the drawer's profile picker (10 made at the first start, Work added, walk deleted) have 10 folders
        // inside the app and 10 in its storage.
        assertTrue(FromStart.drawerRow(main, -10));
        ActivityProfiles picker = (ActivityProfiles) FromStart.next(main);
        ProfilesTest.row(picker, "Work");
        assertNull(ProfilesTest.findRow(picker, ProfilesTest.WALK));
        assertNull(ProfilesTest.findRow(picker, "(Restored profile)"));
        assertEquals(10, ((RecyclerView) picker.findViewById(R.id.profilesList)).getAdapter().getItemCount());
        assertEquals(10, profileFolders());
        assertEquals(10, new File(main.getCacheDir(), "UrbanBiker/profiles").list().length);
        picker.onBackPressed();
        assertTrue(FromStart.settle(picker::isFinishing));
        // The ride goes on without a prompt, from its stored distance and time (the app's last save, at most
        // 30 s before the process ended).
        assertNull("the start opened a prompt", prompt);
        FromStart.startService();
        double km = meter(main, "km"), s = meter(main, "h:min:s");
        assertTrue(meters(main) + " kept " + kept[0] + " km " + kept[1] + " s", km <= kept[0] && km > kept[0] - 0.25 && s <= kept[1] && s > kept[1] - 31);
        FromStart.ride(46.00432, 20, 0.000072);
        assertEquals(meters(main), km + 0.16, meter(main, "km"), 0.03);
        assertEquals(meters(main), s + 20, meter(main, "h:min:s"), 3);
        // Work's GPS interval is in force for the ride.
        assertEquals(1000L, gpsInterval());
        // Held, Stop, New: one ride saved, its row and its sheet read both parts' distance, time and energy, as the meters
        // show the stopped ride (the screen draws a fix in the next second: before the hold it may show the one before).
        FromStart.stopRide(main);
        km = meter(main, "km");
        s = meter(main, "h:min:s");
        FromStart.answerPrompt(main, R.id.buttonNew);
        assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() > 0));
        ActivityTracks tracks = TracksJobTest.openTracks(main, 1);
        assertEquals(1, ChartStorage.getTrackFiles().size());
        String row = FromStart.drawnText(TracksJobTest.row(tracks, 0), "|").replace('\u00a0', ' ');
        assertTrue(row, row.contains(String.format(java.util.Locale.US, "|%.3f|km|", km)) && Math.abs(seconds(row.split("\\|")[4]) - s) <= 1);
        FromStart.tap(TracksJobTest.row(tracks, 0));
        FromStart.settle(() -> false);
        assertEquals(String.format(java.util.Locale.US, "%.3f km", km), value(tracks, R.id.distanceRow));
        assertEquals(s, seconds(value(tracks, R.id.durationRow)), 1);
        String energy = value(tracks, R.id.energyRow);
        assertTrue(energy + ", " + kept[2] + " kcal before the first run ended", Double.parseDouble(energy.split(" ")[0]) > kept[2]);
    }

    /** The time a text shows in s: its numbers read as hours, minutes, seconds ("01′ 13″" is 73). */
    private static double seconds(String text)
    {
        double n = 0;
        for (Matcher m = Pattern.compile("\\d+").matcher(text); m.find(); ) n = n * 60 + Integer.parseInt(m.group());
        return n;
    }

    /** The value a row of the tracks screen's sheet shows. */
    private static String value(ActivityTracks tracks, int row)
    {
        return ((TextView) tracks.findViewById(row).findViewById(R.id.valueColumn)).getText().toString().replace('\u00a0', ' ');
    }

    /** Resume on the prompt the start opens records the ride left paused. */
    @Test
    @LazyApplication(LazyLoad.ON)
    @Config(instrumentedPackages = "restart.c")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the resume prompt's window fits its buttons
    public void c_resumeOnTheStartsPromptRecordsThePausedRide() throws Exception
    {
        ActivityMain main = restart("paused");
        Activity prompt = startPrompt != null ? startPrompt : FromStart.next(main);
        assertTrue(String.valueOf(prompt), prompt instanceof DialogResumePrompt);
        // A first tap highlights the button, a second applies it.
        FromStart.tap(prompt.findViewById(R.id.buttonResume));
        if (!prompt.isFinishing()) FromStart.tap(prompt.findViewById(R.id.buttonResume));
        assertTrue(FromStart.settleWithin(30, prompt::isFinishing));
        FromStart.startService();
        double km = meter(main, "km");
        FromStart.ride(46.00432, 10, 0.000072);
        assertEquals(meters(main), km + 0.08, meter(main, "km"), 0.02);
    }

    /** The lifetime distance in km that Work's row of Settings > Profiles shows (opened from the drawer, left with back). */
    private static double profileKm(ActivityMain main) throws Exception
    {
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        ActivityController<ActivityProfiles> profiles = ProfilesTest.openProfiles(settings);
        String row = FromStart.drawnText(ProfilesTest.row(profiles.get(), "Work"), "|").replace('\u00a0', ' ');
        SettingsScreensTest.leave(profiles);
        SettingsScreensTest.leave(settings);
        Matcher m = Pattern.compile("([\\d.]+)\\|? ?km\\|").matcher(row);
        assertTrue(row, m.find());
        return Double.parseDouble(m.group(1));
    }

    /**
     * After the Exit, the GPS on, New on the ride button's prompt records. Work's lifetime
     * distance (its Profiles row) keeps the ride the Exit left and adds the next ride, and New saves that ride with its
     * distance and time.
     */
    @Test
    @LazyApplication(LazyLoad.ON)
    @Config(instrumentedPackages = "restart.d")
    public void d_afterAnExitNewOnTheRideButtonsPromptRecords() throws Exception
    {
        ActivityMain main = restart("exit");
        // The start's prompt (the ride the Exit left paused) is left with Back.
        if (startPrompt != null)
        {
            startPrompt.onBackPressed();
            assertTrue(FromStart.settle(startPrompt::isFinishing));
        }
        // The ride the Exit left: its distance and ride time as the meters showed them while it recorded (the hold then
        // paused it, and no fix came after).
        double[] exit = noted("recording");
        assertEquals(exit[0], profileKm(main), 0.001);
        FromStart.answerPrompt(main, R.id.buttonNew);
        FromStart.startService();
        FromStart.ride(46.00432, 40, 0.000072);
        assertEquals(meters(main), 0.32, meter(main, "km"), 0.03);
        assertEquals(meters(main), 40, meter(main, "h:min:s"), 3);
        // (Work's energy meter, set on the first day, shows after the Exit.)
        assertTrue(meters(main), meter(main, "kcal") > 1);
        // Work's row adds the ride to the Exit's (the meters read after it, as the screen draws a fix in the next second).
        double total = profileKm(main);
        assertEquals(meters(main), exit[0] + meter(main, "km"), total, 0.002);
        // New saved the ride the Exit left with its distance and time.
        String row = FromStart.drawnText(TracksJobTest.row(TracksJobTest.openTracks(main, 1), 0), "|").replace('\u00a0', ' ');
        assertTrue(row, row.contains(String.format(java.util.Locale.US, "|%.3f|km|", exit[0])) && Math.abs(seconds(row.split("\\|")[4]) - exit[1]) <= 1);
    }
}
