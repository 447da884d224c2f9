package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.tracking.LocaleUtils;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.storage.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /** Presses the ride screen's drawer row with the given id (1 Settings, -10 the current profile). */
    public static void drawer(ActivityMain main, long id)
    {
        ListView list = main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (list.getAdapter().getItemId(i) == id)
            {
                list.performItemClick(null, i, id);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + id);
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
        drawer(main, 1);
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

    /** Clicks an entry of the shown list (a group or a nested screen) and returns the screen then shown. */
    static PreferenceFragmentCompat click(ActivitySettings activity, int keyResId)
    {
        find(shown(activity), keyResId).performClick();
        idle();
        return shown(activity);
    }

    /** What a list preference's dialog does with the entry picked. */
    static void pick(PreferenceFragmentCompat fragment, int keyResId, Object newValue)
    {
        assertTrue(find(fragment, keyResId).callChangeListener(newValue));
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
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The profile's settings stay in the app's statics for the class's JVM: the ones changed here go back for later tests. */
    @After
    public void restoreDefaults() throws InterruptedException
    {
        AppPrefs.setDistanceUnits(0);
        AppPrefs.setWeightUnits(0);
        Prefs.setScreenKeepOn(true);
        AppSettings.setAppLanguage("");
        LocaleUtils.updateContext(RuntimeEnvironment.getApplication(), "", true);
        AppSettings.setAppVisualThemeMode(0);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TrackingManager.forceSync();
        // The app's threads apply them and lay out the screens still open: within this test, not in the next one's
        // start, where Robolectric has no application yet.
        FromStart.settlePatiently(ActivitySettings::isMetricDistance);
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
        find(general, R.string.pref_screen_keep_on_key).performClick();
        leave(settings);

        FromStart.settlePatiently(() -> (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The power weights show and store kilograms with the weight units in kilograms (0), pounds
     * with them in pounds (1); a weight left as shown is stored unchanged.
     */
    @Test
    public void powerWeightsShowAndStoreTheWeightUnits() throws Exception
    {
        ActivityMain main = FromStart.start();
        ActivityController<ActivitySettings> settings = openSettings(main);
        click(settings.get(), R.string.pref_group_tracking_key);
        PreferenceFragmentCompat physical = click(settings.get(), R.string.pref_group_tracking_physical_key);

        find(physical, R.string.pref_power_weights_dummy_key).performClick();
        AlertDialog weights = latestDialog();
        assertEquals(main.getString(R.string.unitKg), ((TextView) weights.findViewById(R.id.units1)).getText().toString());
        ((EditText) weights.findViewById(R.id.value1)).setText("80");
        ok(weights);
        assertEquals(80.0, Prefs.getWeightRider(), 1e-9);
        leave(settings);

        settings = openSettings(main);
        click(settings.get(), R.string.pref_group_display_key);
        pick(click(settings.get(), R.string.pref_group_display_units_key), R.string.pref_units_weight_key, "1");
        leave(settings);

        settings = openSettings(main);
        click(settings.get(), R.string.pref_group_tracking_key);
        physical = click(settings.get(), R.string.pref_group_tracking_physical_key);
        find(physical, R.string.pref_power_weights_dummy_key).performClick();
        weights = latestDialog();
        assertEquals(main.getString(R.string.unitLb), ((TextView) weights.findViewById(R.id.units1)).getText().toString());
        assertEquals("176.4", ((EditText) weights.findViewById(R.id.value1)).getText().toString());
        ok(weights);
        assertEquals(80.0, Prefs.getWeightRider(), 0.05);
        assertTrue(find(physical, R.string.pref_power_weights_dummy_key).getSummary().toString().contains("176.4"));
    }

    /** Long-pressing the control panel's speech button opens the sound settings on the speech group. */
    @Test
    public void speechButtonLongPressOpensTheSpeechSettings() throws Exception
    {
        ActivityMain main = FromStart.start();
        assertTrue(main.findViewById(R.id.speechSwitch).performLongClick());

        ActivitySettings settings = (ActivitySettings) open(main).get();
        FromStart.settlePatiently(() -> shown(settings) instanceof SoundSettingsFragment
                && Prefs.getKey(R.string.pref_group_sounds_speech_key).equals(shown(settings).getPreferenceScreen().getKey()));
        assertEquals(Prefs.getKey(R.string.pref_group_sounds_speech_key), shown(settings).getPreferenceScreen().getKey());
        find(shown(settings), R.string.pref_speechMasterSwitch_key);
    }

    @Test
    public void distanceUnitsAreStoredAndAppliedToTheRide() throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(FromStart.start());
        click(settings.get(), R.string.pref_group_display_key);
        pick(click(settings.get(), R.string.pref_group_display_units_key), R.string.pref_units_distance_key, "1");
        assertEquals(1, AppPrefs.getDistanceUnits());

        // Leaving the settings applies them to the ride's units (on the app's own thread).
        leave(settings);
        FromStart.settlePatiently(() -> !ActivitySettings.isMetricDistance());
        assertFalse(ActivitySettings.isMetricDistance());
    }

    @Test
    public void mapDiskCacheSizeIsStoredOnlyOnOk() throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(FromStart.start());
        PreferenceFragmentCompat maps = click(settings.get(), R.string.pref_group_display_map_key);
        long size = AppPrefs.getMapDiskCacheSize();

        find(maps, R.string.prefMapDiskCacheSizeKey).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.slideButtonMore).performClick();
        idle();
        assertEquals(size, AppPrefs.getMapDiskCacheSize());

        ok(dialog);
        assertTrue(AppPrefs.getMapDiskCacheSize() > size);
    }

    @Test
    public void soundVoiceAndVolumeSettings() throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(FromStart.start());
        PreferenceFragmentCompat sound = click(settings.get(), R.string.pref_group_sounds_key);

        pick(sound, R.string.pref_speechMasterSwitch_key, Boolean.FALSE);
        assertEquals(false, Prefs.getSpeechMasterSwitch());
        pick(sound, R.string.pref_speechMasterSwitch_key, Boolean.TRUE);
        assertEquals(true, Prefs.getSpeechMasterSwitch());

        find(sound, R.string.pref_dummy_volume_key).performClick();
        ((android.widget.SeekBar) latestDialog().findViewById(R.id.seekBar6)).setProgress(7);
        assertEquals(7, Prefs.getSoundEffectsSpeechVolume());
    }

    @Test
    public void backKeyModeAndAdvancedSwitchesAreStored() throws Exception
    {
        ActivityController<ActivitySettings> settings = openSettings(FromStart.start());
        PreferenceFragmentCompat advanced = click(settings.get(), R.string.pref_group_advanced_key);

        pick(advanced, R.string.pref_back_key_mode_key, "2");
        assertEquals(2, AppPrefs.getBackKeyMode());

        pick(advanced, R.string.prefNotificationAlwaysKey, Boolean.TRUE);
        assertEquals(true, AppPrefs.isNotificationAlways());
    }
}
