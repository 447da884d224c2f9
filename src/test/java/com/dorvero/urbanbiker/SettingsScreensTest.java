package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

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
 * The settings screens as the drawer opens them (ActivitySettings with the settingsNew action),
 * and settings changed there, read back where the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<ActivitySettings> controller;

    private static ActivitySettings openSettings()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)
                .setAction("com.dorvero.intent.action.settingsNew");
        controller = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
        idle();
        return controller.get();
    }

    private static PreferenceFragmentCompat shown(ActivitySettings activity)
    {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
    }

    private static Preference find(PreferenceFragmentCompat fragment, int keyResId)
    {
        Preference pref = fragment.findPreference(Prefs.getKey(keyResId));
        assertNotNull(fragment.getString(keyResId), pref);
        return pref;
    }

    /** Clicks a group entry of the root list and returns the sub-screen it opened. */
    private static PreferenceFragmentCompat openGroup(ActivitySettings activity, int groupKeyResId)
    {
        find(shown(activity), groupKeyResId).performClick();
        idle();
        return shown(activity);
    }

    private static void change(PreferenceFragmentCompat fragment, int keyResId, Object newValue)
    {
        assertTrue(find(fragment, keyResId).callChangeListener(newValue));
        idle();
    }

    private static AlertDialog latestDialog()
    {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    /** The app's settings are process-wide: the units, language and theme go back for later tests. */
    @After
    public void restoreDefaults()
    {
        AppPrefs.setDistanceUnits(0);
        AppSettings.setAppLanguage("");
        LocaleUtils.updateContext(RuntimeEnvironment.getApplication(), "", true);
        AppSettings.setAppVisualThemeMode(0);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TrackingManager.forceSync();
    }

    @Test
    public void eachSettingsScreenOpensFromTheRootListAndBackReturnsToIt()
    {
        ActivitySettings activity = openSettings();
        assertTrue(shown(activity) instanceof SettingsFragment);

        int[] groups = {R.string.pref_group_display_key, R.string.pref_group_display_map_key, R.string.pref_group_sounds_key,
                R.string.pref_group_tracking_key, R.string.pref_group_advanced_key};
        Class<?>[] screens = {SettingsDisplayFragment.class, MapsSettingsFragment.class, SoundSettingsFragment.class,
                GpsSettingsFragment.class, AdvancedSettingsFragment.class};

        for (int i = 0; i < groups.length; i++)
        {
            PreferenceFragmentCompat screen = openGroup(activity, groups[i]);
            assertSame(screens[i], screen.getClass());
            assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);

            activity.onBackPressed();
            idle();
            assertTrue(shown(activity) instanceof SettingsFragment);
        }
    }

    @Test
    public void aNestedScreenIsLeftByBackBeforeTheSubScreenItself()
    {
        ActivitySettings activity = openSettings();
        PreferenceFragmentCompat display = openGroup(activity, R.string.pref_group_display_key);
        String root = display.getPreferenceScreen().getKey();

        find(display, R.string.pref_group_display_units_key).performClick();
        idle();
        assertEquals(Prefs.getKey(R.string.pref_group_display_units_key), display.getPreferenceScreen().getKey());

        activity.onBackPressed();
        idle();
        assertSame(display, shown(activity));
        assertEquals(root, display.getPreferenceScreen().getKey());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
    }

    @Test
    public void unitsLanguageAndThemeAreStoredAndApplied() throws InterruptedException
    {
        PreferenceFragmentCompat display = openGroup(openSettings(), R.string.pref_group_display_key);

        change(display, R.string.pref_units_distance_key, "1");
        assertEquals(1, AppPrefs.getDistanceUnits());

        // Leaving the settings applies them to the ride's units (on the app's own thread).
        controller.pause().stop();
        for (int i = 0; i < 100 && ActivitySettings.isMetricDistance(); i++)
        {
            Thread.sleep(20);
        }
        assertFalse(ActivitySettings.isMetricDistance());

        display = openGroup(openSettings(), R.string.pref_group_display_key);
        change(display, R.string.pref_app_language_key, "de");
        assertEquals("de", AppSettings.getAppLanguage());

        // A new language or night mode recreates the screens.
        display = openGroup(openSettings(), R.string.pref_group_display_key);
        change(display, R.string.prefAppVisualThemeKey, "2");
        assertEquals(2, AppSettings.getAppVisualThemeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void gpsIntervalSliderStoresTheNextFrequency()
    {
        PreferenceFragmentCompat gps = openGroup(openSettings(), R.string.pref_group_tracking_key);
        Prefs.setGpsUpdateFreq(0.75);

        find(gps, R.string.pref_gps_update_freq_key).performClick();
        latestDialog().findViewById(R.id.slideButtonMore).performClick();
        idle();

        // 0.75 Hz is followed by 1 Hz in pref_gps_update_freq_values.
        assertEquals(1.0, Prefs.getGpsUpdateFreq(), 1e-9);
    }

    @Test
    public void mapDiskCacheSizeIsStoredOnlyOnOk()
    {
        PreferenceFragmentCompat maps = openGroup(openSettings(), R.string.pref_group_display_map_key);
        AppPrefs.setMapDiskCacheSize(100);

        find(maps, R.string.prefMapDiskCacheSizeKey).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.slideButtonMore).performClick();
        idle();
        assertEquals(100, AppPrefs.getMapDiskCacheSize());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(200, AppPrefs.getMapDiskCacheSize());
    }

    @Test
    public void soundVoiceAndVolumeSettings()
    {
        PreferenceFragmentCompat sound = openGroup(openSettings(), R.string.pref_group_sounds_key);

        change(sound, R.string.pref_speechMasterSwitch_key, Boolean.FALSE);
        assertEquals(false, Prefs.getSpeechMasterSwitch());
        change(sound, R.string.pref_speechMasterSwitch_key, Boolean.TRUE);
        assertEquals(true, Prefs.getSpeechMasterSwitch());

        find(sound, R.string.pref_dummy_volume_key).performClick();
        ((android.widget.SeekBar) latestDialog().findViewById(R.id.seekBar6)).setProgress(7);
        assertEquals(7, Prefs.getSoundEffectsSpeechVolume());
    }

    @Test
    public void backKeyModeAndAdvancedSwitchesAreStored()
    {
        PreferenceFragmentCompat advanced = openGroup(openSettings(), R.string.pref_group_advanced_key);

        change(advanced, R.string.pref_back_key_mode_key, "2");
        assertEquals(2, AppPrefs.getBackKeyMode());

        change(advanced, R.string.prefNotificationAlwaysKey, Boolean.TRUE);
        assertEquals(true, AppPrefs.isNotificationAlways());
    }
}
