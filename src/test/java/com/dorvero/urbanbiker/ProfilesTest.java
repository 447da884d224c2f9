package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.tracking.TrackingManager;

/**
 * The profiles: a switch from the ride screen's profile picker or from Settings > Profiles stays, with its settings in
 * force for the ride, and each profile keeps its own totals (own JVM: the ride stays in statics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp") // a row's menu opens below it, on the screen
public class ProfilesTest
{
    static final String BIKE1 = "Default profile name bike1", BIKE2 = "Default profile name bike2",
            WALK = "Default profile name walk";

    /** The dialog the screen opened last, once it shows. */
    static AlertDialog latestDialog() throws InterruptedException
    {
        FromStart.settlePatiently(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    /** The row that shows the name, the list scrolled to it as a user does (the list and its rows load in AsyncTasks), or null. */
    static View findRow(ActivityProfiles activity, String name)
    {
        RecyclerView list = activity.findViewById(R.id.profilesList);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
        {
            View row = FromStart.item(list, i);
            TextView text = row.findViewById(R.id.profileName);
            if (text != null && name.contentEquals(text.getText()))
            {
                return row;
            }
        }
        return null;
    }

    static View row(ActivityProfiles activity, String name) throws InterruptedException
    {
        FromStart.settlePatiently(() -> findRow(activity, name) != null);
        View row = findRow(activity, name);
        assertNotNull("no row for " + name, row);
        return row;
    }

    /** Opens a row's menu with a long press and taps the entry with the given title. */
    static void menu(ActivityProfiles activity, String name, int titleResId) throws InterruptedException
    {
        View decor = activity.getWindow().getDecorView();
        FromStart.longPress(row(activity, name));
        FromStart.settle(() -> FromStart.frontWindow() != decor);
        ListView list = (ListView) FromStart.find(FromStart.frontWindow(), ListView.class);
        String title = activity.getString(titleResId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle()))
            {
                FromStart.tapRow(list, i);
                FromStart.settle(() -> false);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The Profiles row of the settings (opened from the ride screen's drawer): the profiles screen. */
    static ActivityController<ActivityProfiles> openProfiles(ActivityController<ActivitySettings> settings) throws Exception
    {
        SettingsScreensTest.click(settings.get(), R.string.pref_group_profiles_key);
        return SettingsScreensTest.open(settings.get());
    }

    /** What the ride screen's drawer draws on its profile row (the drawer opened with its button, shut with back). */
    private static String drawerProfile(ActivityMain main) throws InterruptedException
    {
        FromStart.tap(main.findViewById(R.id.menuButton));
        ListView list = main.findViewById(R.id.main_drawer_list);
        DrawerLayout drawer = (DrawerLayout) list.getParent();
        View decor = main.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        FromStart.settle(() -> {
            decor.draw(frame);
            return drawer.isDrawerOpen(list);
        });
        String name = null;
        for (int i = 0; i < list.getAdapter().getCount() && name == null; i++)
        {
            if (list.getAdapter().getItemId(i) == -10) name = FromStart.drawnText(FromStart.row(list, i));
        }
        FromStart.back(main);
        return name;
    }

    private static void showsProfile(ActivityMain main, String name) throws InterruptedException
    {
        String shown = drawerProfile(main);
        assertTrue(shown, shown.endsWith(name));
    }

    /** The interval of the app's latest GPS request, -1 with none. */
    private static long gpsInterval()
    {
        List<LocationRequest> requests = FromStart.gps().getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.isEmpty() ? -1L : requests.get(requests.size() - 1).getIntervalMillis();
    }

    /**
     * bike2 picked in the drawer's profile picker stays; walk switched to in Settings > Profiles stays too, its GPS
     * setting (a fix every 2 s) in force for the ride, and after the ride is saved.
     */
    @Test
    public void aSwitchedProfileStaysWithItsSettings() throws Exception
    {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        showsProfile(main, BIKE1);

        // The picker: a tap on a row switches and closes it.
        assertTrue(FromStart.drawerRow(main, -10));
        ActivityProfiles picker = (ActivityProfiles) FromStart.next(main);
        FromStart.tap(row(picker, BIKE2));
        FromStart.settlePatiently(picker::isFinishing);
        FromStart.settle(() -> false);
        showsProfile(main, BIKE2);

        // Settings > Profiles: the row menu's switch (no ride: it asks no confirmation).
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        ActivityController<ActivityProfiles> profiles = openProfiles(settings);
        menu(profiles.get(), WALK, R.string.menuSwitchProfile);
        FromStart.settle(() -> false);
        SettingsScreensTest.leave(profiles);
        SettingsScreensTest.leave(settings);
        FromStart.settle(() -> false);
        showsProfile(main, WALK);

        // A ride asks the GPS for walk's fix every 2 s; saved (paused with a hold, then Stop), walk stays.
        FromStart.startRide(main);
        FromStart.ride(46.0, 10, 0.00005);
        FromStart.settle(() -> gpsInterval() > 0);
        assertEquals(2000L, gpsInterval());
        FromStart.saveRide(main);
        FromStart.settle(() -> false);
        showsProfile(main, WALK);
    }

    /**
     * A switch keeps each profile's totals. bike1's ride of 10 fixes (0.072 km) is kept, switched
     * away from while it records; Gravel, added and switched to, has ridden nothing: its first tap starts a ride, not a prompt, and its 20 fixes
     * (0.152 km) are saved. Switched back in the drawer's picker while Gravel's next ride records, bike1's kept ride,
     * saved by the prompt's New, keeps its figures, and each profile's row holds its own sum.
     */
    @Test
    @Config(instrumentedPackages = "profiles.totals") // its own sandbox: a new process, not the other test's app
    public void aSwitchKeepsEachProfilesTotals() throws Exception
    {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.startRide(main);
        FromStart.ride(46.0, 10, 0.000072);
        // Settings > Profiles while bike1's ride records: Gravel added (the action bar's Add) and switched to (Yes: bike1's ride is kept).
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        ActivityController<ActivityProfiles> profiles = openProfiles(settings);
        FromStart.menuItem(profiles.get(), R.id.actionAdd);
        AlertDialog add = latestDialog();
        FromStart.seen((EditText) add.findViewById(R.id.profileName)).setText("Gravel");
        FromStart.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        menu(profiles.get(), "Gravel", R.string.menuSwitchProfile);
        FromStart.tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        SettingsScreensTest.leave(profiles);
        SettingsScreensTest.leave(settings);

        // Gravel's first tap starts its ride; saved (held, Stop, New); bike1 picked while Gravel's next ride records, and
        // its kept ride saved by the prompt's New.
        FromStart.startRide(main);
        assertTrue("Gravel's first tap opened a prompt", TrackingManager.isLogging());
        FromStart.ride(46.001, 20, 0.000072);
        FromStart.saveRide(main);
        assertTrue(FromStart.drawerRow(main, -10));
        ActivityProfiles picker = (ActivityProfiles) FromStart.next(main);
        FromStart.tap(row(picker, BIKE1));
        FromStart.settlePatiently(picker::isFinishing);
        FromStart.answerPrompt(main, R.id.buttonNew);

        // Both rides saved with their figures (not "0.000 km 00″ 0 kcal"), and each row holds its own sum, not both.
        ActivityTracks tracks = TracksJobTest.openTracks(main, 2);
        String rides = FromStart.drawnText(TracksJobTest.row(tracks, 0), "|") + FromStart.drawnText(TracksJobTest.row(tracks, 1), "|");
        assertTrue(rides, rides.contains("|0.072|km|") && !rides.contains("|00\u2033|") && !rides.contains("|0|kcal|"));
        tracks.onBackPressed();
        FromStart.settle(tracks::isFinishing);
        profiles = openProfiles(SettingsScreensTest.openSettings(main));
        String bike1 = FromStart.drawnText(row(profiles.get(), BIKE1), "|").replace('\u00a0', ' ');
        String gravel = FromStart.drawnText(row(profiles.get(), "Gravel"), "|").replace('\u00a0', ' ');
        assertTrue(bike1 + "\n" + gravel, bike1.contains("|0.072 km|") && gravel.contains("|0.152 km|"));
    }
}
