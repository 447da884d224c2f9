package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screens as the ride screen's drawer opens them, and settings changed there, read
 * where the app reads them (the ride screen's window, the GPS requests, the stored values).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen that {@code from} started last, as FromStart.next does; its controller leaves it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Activity from) throws Exception
    {
        Intent[] next = new Intent[1];
        FromStart.settlePatiently(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no screen started", next[0]);
        Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
        idle();
        return controller;
    }

    /** Leaves a screen as a user does: back until it finishes; Android then stops and destroys it. */
    public static void leave(ActivityController<? extends Activity> controller) throws InterruptedException
    {
        for (int i = 0; i < 5 && !controller.get().isFinishing(); i++)
        {
            controller.get().onBackPressed();
            idle();
        }
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        FromStart.settle(() -> false);
    }

    /** Drawer "Settings" from the ride screen. */
    static ActivityController<ActivitySettings> openSettings(ActivityMain main) throws Exception
    {
        assertTrue(FromStart.drawerRow(main, 1));
        return open(main);
    }

    static PreferenceFragmentCompat shown(ActivitySettings activity)
    {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    static Preference find(PreferenceFragmentCompat fragment, int keyResId)
    {
        Preference pref = fragment.findPreference(Prefs.getKey(keyResId));
        assertNotNull(fragment.getString(keyResId), pref);
        return pref;
    }

    /** Taps an entry of the shown list (a group or a nested screen) and returns the screen then shown. */
    static PreferenceFragmentCompat click(ActivitySettings activity, int keyResId)
    {
        FromStart.tapPreference(shown(activity), Prefs.getKey(keyResId));
        idle();
        return shown(activity);
    }

    /** Taps a list preference's row and, in the list dialog it opens, the entry with the given value. */
    static void pick(PreferenceFragmentCompat fragment, int keyResId, String value)
    {
        ListPreference pref = (ListPreference) find(fragment, keyResId);
        FromStart.tapPreference(fragment, pref.getKey());
        FromStart.tapRow(latestDialog().getListView(), pref.findIndexOfValue(value));
        idle();
    }

    static AlertDialog latestDialog()
    {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    static void ok(AlertDialog dialog)
    {
        FromStart.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The app's threads lay out the screens still open within this test, not in the next one's start, where Robolectric has no application yet. */
    @After
    public void closeWindows() throws InterruptedException
    {
        FromStart.settle(() -> false);
        FromStart.closeWindows();
    }

    /** The preferences of a list, nested screens included, that show their bare key as their title. */
    private static String bareKeyTitles(androidx.preference.PreferenceGroup group)
    {
        StringBuilder bare = new StringBuilder();
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            Preference pref = group.getPreference(i);
            if (pref.getKey() != null && pref.getKey().equals(String.valueOf(pref.getTitle()))) bare.append(pref.getKey()).append(' ');
            if (pref instanceof androidx.preference.PreferenceGroup) bare.append(bareKeyTitles((androidx.preference.PreferenceGroup) pref));
        }
        return bare.toString();
    }

    /** Each group of the root list opens its screen, back returns to the list; no entry shows a bare key as its title. */
    @Test
    public void eachSettingsScreenOpensFromTheRootListAndBackReturnsToIt() throws Exception
    {
        ActivitySettings activity = openSettings(FromStart.start()).get();
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals("", bareKeyTitles(shown(activity).getPreferenceScreen()));

        int[] groups = {R.string.pref_group_display_key, R.string.pref_group_display_map_key, R.string.pref_group_sounds_key,
                R.string.pref_group_tracking_key, R.string.pref_group_advanced_key};
        Class<?>[] screens = {SettingsDisplayFragment.class, MapsSettingsFragment.class, SoundSettingsFragment.class,
                GpsSettingsFragment.class, AdvancedSettingsFragment.class};

        for (int i = 0; i < groups.length; i++)
        {
            PreferenceFragmentCompat screen = click(activity, groups[i]);
            assertSame(screens[i], screen.getClass());
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
            assertEquals("", bareKeyTitles(screen.getPreferenceScreen()));

            activity.onBackPressed();
            idle();
            assertTrue(shown(activity) instanceof SettingsFragment);
        }
    }

    @Test
    public void aNestedScreenIsLeftByBackBeforeTheSubScreenItself() throws Exception
    {
        ActivitySettings activity = openSettings(FromStart.start()).get();
        PreferenceFragmentCompat display = click(activity, R.string.pref_group_display_key);
        String root = display.getPreferenceScreen().getKey();

        click(activity, R.string.pref_group_display_units_key);
        assertEquals(Prefs.getKey(R.string.pref_group_display_units_key), display.getPreferenceScreen().getKey());

        activity.onBackPressed();
        idle();
        assertSame(display, shown(activity));
        assertEquals(root, display.getPreferenceScreen().getKey());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    /** Keep screen on, switched off in Display > General, clears the ride screen's window flag when the settings are left. */
    @Test
    public void keepScreenOnSwitchSetsTheRideScreensWindowFlag() throws Exception
    {
        ActivityMain main = FromStart.start();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ActivityController<ActivitySettings> settings = openSettings(main);
        click(settings.get(), R.string.pref_group_display_key);
        PreferenceFragmentCompat general = click(settings.get(), R.string.pref_group_display_general_key);
        FromStart.tapPreference(general, Prefs.getKey(R.string.pref_screen_keep_on_key));
        leave(settings);

        FromStart.settlePatiently(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Opens Settings > Tracking > Physical from the drawer and taps its power weights row, which opens their dialog. */
    private static ActivityController<ActivitySettings> weights(ActivityMain main) throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(main);
        click(settings.get(), R.string.pref_group_tracking_key);
        FromStart.tapPreference(click(settings.get(), R.string.pref_group_tracking_physical_key), Prefs.getKey(R.string.pref_power_weights_dummy_key));
        return settings;
    }

    /**
     * The power weights show and store kilograms with the weight units in kilograms (0), pounds
     * with them in pounds (1); a weight left as shown is stored unchanged.
     */
    @Test
    public void powerWeightsShowAndStoreTheWeightUnits() throws Exception
    {
        ActivityMain main = FromStart.start();
        ActivityController<ActivitySettings> settings = weights(main);
        AlertDialog dialog = latestDialog();
        assertEquals(main.getString(R.string.unitKg), ((TextView) dialog.findViewById(R.id.units1)).getText().toString());
        FromStart.seen((EditText) dialog.findViewById(R.id.value1)).setText("80");
        ok(dialog);
        leave(settings);

        settings = openSettings(main);
        click(settings.get(), R.string.pref_group_display_key);
        pick(click(settings.get(), R.string.pref_group_display_units_key), R.string.pref_units_weight_key, "1");
        leave(settings);

        settings = weights(main);
        dialog = latestDialog();
        assertEquals(main.getString(R.string.unitLb), ((TextView) dialog.findViewById(R.id.units1)).getText().toString());
        assertEquals("176.4", ((EditText) dialog.findViewById(R.id.value1)).getText().toString());
        ok(dialog);
        leave(settings);

        settings = weights(main);
        assertEquals("176.4", ((EditText) latestDialog().findViewById(R.id.value1)).getText().toString());
    }

    /** Long-pressing the control panel's speech button opens the sound settings on the speech group. */
    @Test
    public void speechButtonLongPressOpensTheSpeechSettings() throws Exception
    {
        ActivityMain main = FromStart.start();
        FromStart.longPress(FromStart.panelRow(main, R.id.speechSwitch));

        ActivitySettings settings = (ActivitySettings) open(main).get();
        FromStart.settlePatiently(() -> shown(settings) instanceof SoundSettingsFragment
                && Prefs.getKey(R.string.pref_group_sounds_speech_key).equals(shown(settings).getPreferenceScreen().getKey()));
        assertEquals(Prefs.getKey(R.string.pref_group_sounds_speech_key), shown(settings).getPreferenceScreen().getKey());
        find(shown(settings), R.string.pref_speechMasterSwitch_key);
    }

    /** The texts the ride screen's meters draw, each between bars. */
    private static String meters(ActivityMain main)
    {
        StringBuilder texts = new StringBuilder("|");
        for (android.view.View meter : FromStart.findAll(main.getWindow().getDecorView(), com.dorvero.urbanbiker.ui.MeterView.class))
        {
            if (meter.isShown()) texts.append(FromStart.drawnText(meter)).append('|');
        }
        return texts.toString();
    }

    /** Miles picked in Display > Units: the row shows them, and once the settings are left the ride screen's meters do. */
    @Test
    public void distanceUnitsAreStoredAndAppliedToTheRide() throws Exception
    {
        ActivityMain main = FromStart.start();
        String before = meters(main);
        ActivityController<ActivitySettings> settings = openSettings(main);
        click(settings.get(), R.string.pref_group_display_key);
        PreferenceFragmentCompat units = click(settings.get(), R.string.pref_group_display_units_key);
        pick(units, R.string.pref_units_distance_key, "1");
        assertEquals(main.getResources().getStringArray(R.array.pref_units_distance_entries)[1], String.valueOf(find(units, R.string.pref_units_distance_key).getSummary()));

        // Leaving the settings applies them to the ride's units (on the app's own thread).
        leave(settings);
        // The distance meter's unit: km before, mi after.
        String after = before.replace(main.getString(R.string.unitKm) + "0.", main.getString(R.string.unitMiles) + "0.");
        assertNotEquals(before, after);
        FromStart.settlePatiently(() -> after.equals(meters(main)));
        assertEquals(after, meters(main));
    }

    /** The map cache size chosen with the dialog's slider is shown on its row only once the dialog's OK stores it. */
    @Test
    public void mapDiskCacheSizeIsStoredOnlyOnOk() throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(FromStart.start());
        click(settings.get(), R.string.pref_group_display_map_key);
        PreferenceFragmentCompat maps = click(settings.get(), R.string.pref_group_advanced_key);
        String size = String.valueOf(find(maps, R.string.prefMapDiskCacheSizeKey).getSummary());

        FromStart.tapPreference(maps, Prefs.getKey(R.string.prefMapDiskCacheSizeKey));
        AlertDialog dialog = latestDialog();
        FromStart.tap(dialog.findViewById(R.id.slideButtonMore));
        assertEquals(size, String.valueOf(find(maps, R.string.prefMapDiskCacheSizeKey).getSummary()));

        ok(dialog);
        assertNotEquals(size, String.valueOf(find(maps, R.string.prefMapDiskCacheSizeKey).getSummary()));
    }

    /**
     * Settings > Profiles: the Add dialog offers a name made from the current profile's, Edit shows the profile's
     * name and renames it, Delete names it in its message and removes its row.
     */
    @Test
    @Config(qualifiers = "h4000dp") // a row's menu opens below it, on the screen
    public void createRenameAndDeleteProfiles() throws Exception
    {
        ActivityController<ActivityProfiles> profiles = ProfilesTest.openProfiles(openSettings(FromStart.start()));
        ActivityProfiles activity = profiles.get();

        FromStart.menuItem(activity, R.id.actionAdd);
        AlertDialog add = ProfilesTest.latestDialog();
        EditText name = add.findViewById(R.id.profileName);
        assertEquals(ProfilesTest.BIKE1 + " (1)", name.getText().toString());
        FromStart.seen(name).setText("Commute");
        FromStart.tap(add.getButton(DialogInterface.BUTTON_POSITIVE));
        ProfilesTest.row(activity, "Commute");

        ProfilesTest.menu(activity, "Commute", R.string.menuEdit);
        AlertDialog edit = ProfilesTest.latestDialog();
        assertEquals("Commute", ((EditText) edit.findViewById(R.id.profileName)).getText().toString());
        FromStart.seen((EditText) edit.findViewById(R.id.profileName)).setText("Work");
        FromStart.tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        ProfilesTest.row(activity, "Work");
        assertNull(ProfilesTest.findRow(activity, "Commute"));

        ProfilesTest.menu(activity, "Work", R.string.menuDelete);
        AlertDialog delete = ProfilesTest.latestDialog();
        String message = ((TextView) delete.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Work"));
        FromStart.tap(delete.getButton(DialogInterface.BUTTON_POSITIVE));
        FromStart.settlePatiently(() -> ProfilesTest.findRow(activity, "Work") == null);
        assertNull(ProfilesTest.findRow(activity, "Work"));
        leave(profiles);
    }
}
