/*
 * Builds the display settings screen. It inflates a preference hierarchy, then initPreferences
 * loads each stored value into its widget, sets titles or summaries from resource arrays, and
 * attaches listeners that write changes back to Prefs, AppPrefs or AppSettings and relabel the
 * widget. initPreferences runs from onCreatePreferences and again on every onStart, so each of its
 * steps has to be repeatable. Pocket delay, screensaver timeout and haptic intensity are edited in
 * slider dialogs; the first two keep a working value in fields until OK is pressed. Static helpers
 * forward from anonymous listeners to private methods, and others open document pickers or build a
 * copy-progress dialog.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.collect.ThreadUtils;
import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.FlashController;
import app.tracking.LocaleUtils;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.UiUtils;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;

import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ControlPanel;
import com.dorvero.urbanbiker.ui.ListChoiceDialog;
import com.dorvero.urbanbiker.ui.ProgressDialogBuilder;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

/**
 * Relies on the activity and context fields it inherits, and casts activity to ActivitySettings
 * for the action bar and the back-press listener. It therefore only works when hosted by that
 * activity; any other host throws ClassCastException in onResume, onStart or onStop.
 */
public class SettingsDisplayFragment extends BasePreferenceFragment {
    /**
     * Created in onCreate and null before that. It is used for the delayed deep-link navigation,
     * is handed to the AutoDismisser of the haptic dialog, and is checked in that dialog's dismiss
     * listener before the feedback vibration.
     */
    private Handler handler = null;

    /**
     * Working pocket-mode delay while its slider dialog is open. It is reloaded from AppPrefs when
     * the dialog opens, changed by the slider and the step buttons through setPocketDelay, which
     * clamps it to 0..5000, and written back only when OK is pressed. volatile makes each write
     * visible to a thread that reads it later.
     */
    private volatile long pocketDelay = 0;
    /**
     * Working screensaver timeout for its slider dialog, with the same life cycle as pocketDelay.
     * The initial 20 is replaced from Prefs each time the dialog opens, and setScreensaverTimeout
     * clamps the field to 0..600 (10*60).
     */
    private volatile long screensaverTimeout = 20;

    /**
     * One shared BitmapCache instance, passed to every setPreferenceIcon call so that tinted icons
     * are built through the same cache.
     */
    private final BitmapCache themeStyle = BitmapCache.getInstance();
    /**
     * Starts as fully transparent black, which is the int 0. initPreferences replaces it with the
     * resolved primaryColor before any icon is tinted, and uses the current value as the fallback.
     */
    private volatile int iconTint = Color.argb(0, 0, 0, 0);

    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate, so every runnable posted through it runs on the UI thread.
        handler = new Handler();

        // Deep-link navigation happens only on a fresh creation. When the fragment is rebuilt from
        // saved state, such as after a configuration change, the jump is skipped.
        if (savedInstanceState == null) {
            // Posting with a 100 ms delay runs the check on the main thread after onCreate has
            // returned, rather than inside it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The action of the intent that started the host activity decides which
                    // subgroup to open. A null intent or an action matching none of the four
                    // strings leaves the screen at its top level.
                    final Intent intent = activity.getIntent();
                    if(intent != null) {
                        final String action = intent.getAction();
                        PreferenceScreen ps = getPreferenceScreen();

                        // In each branch the action is overwritten with an empty string before the
                        // group is opened. The same intent object, read again later, then matches
                        // no branch and does not reopen the group.
                        if (MyUtils.stringsEqual("com.dorvero.intent.action.settingsDisplayGeneral", action)) {
                            intent.setAction("");
                            ActivitySettings.openPreference(ps, R.string.pref_group_display_general_key);
                        }
                        else if (MyUtils.stringsEqual("com.dorvero.intent.action.settingsDisplayScreenSaver", action)) {
                            intent.setAction("");
                            ActivitySettings.openPreference(ps, R.string.pref_group_display_screensaver_key);
                        }
                        else if (MyUtils.stringsEqual("com.dorvero.intent.action.settingsDisplaySteadyScreen", action)) {
                            intent.setAction("");
                            ActivitySettings.openPreference(ps, R.string.pref_group_display_steadyscreen_key);
                        }
                        else if (MyUtils.stringsEqual("com.dorvero.intent.action.settingsUnits", action)) {
                            intent.setAction("");
                            ActivitySettings.openPreference(ps, R.string.pref_group_display_units_key);
                        }
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unchecked cast of the inherited activity; a host other than ActivitySettings throws
        // ClassCastException here.
        ActionBar supportActionBar = ((ActivitySettings) activity).getSupportActionBar();
        if (supportActionBar != null) {
            // The title is set on every resume rather than once, so it is restored whenever this
            // fragment returns to the foreground.
            supportActionBar.setTitle(R.string.pref_category2_title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is the second call after onCreatePreferences. Each start rereads every stored value
        // and sets the listeners again, so values changed elsewhere while the fragment was stopped
        // appear on screen.
        initPreferences();

        ((ActivitySettings) activity).addBackPressListener(this);
    }

    @Override
    public void onStop() {
        // Pairs with onStart: the back-press listener is added on every start and removed on every
        // stop, so the activity does not hold it while this fragment is stopped.
        super.onStop();

        ((ActivitySettings) activity).removeBackPressListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the display preference resource under rootKey. initPreferences must follow,
        // because it finds preferences by key and quietly skips any key that this hierarchy does
        // not contain.
        setPreferencesFromResource(R.layout.activity_settings_fragment_display, rootKey);

        initPreferences();
    }

    /**
     * Brings every widget in line with stored values and attaches listeners. Each block finds its
     * preference by key and does nothing when it is absent, so one method serves whichever
     * sub-screen rootKey inflated. Because the method runs on creation and on every start, it only
     * sets values, titles, summaries and listeners; nothing it does accumulates across calls.
     */
    private void initPreferences() {
        // The color is read from getContext(). iconTint is its own fallback, so on the first call
        // the fallback is 0 and on later calls it is the previous tint.
        iconTint = AppUtils.getInteger(getContext(), R.color.primaryColor, iconTint);

        // Icons
        {
            {
                // Each block in this group pairs one preference key with one drawable and tints
                // the drawable with iconTint, using the shared themeStyle cache.
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_general_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_general, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_meters_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_meters, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_colors_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_colors, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_background_theme_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_appearance, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_buttons_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_buttons, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_flashlight_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_flashlight, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_units_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_units, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_screenAutoPocketMode_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_pocket, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_screen_orientation_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_screen_rotation, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_screenSaverEnable_key));
                // The screensaver switch and the screensaver group share one drawable.
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_screensaver, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_screensaver_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_screensaver, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_screenWaveOnOffMode_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_waving, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_app_language_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_language, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.pref_group_display_steadyscreen_key));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_steadyscreen, iconTint);
            }

            {
                // The steady-screen group and its mode list share one drawable, and the compass
                // group and the compass switch below do the same.
                Preference p = findPreference(Prefs.getKey(R.string.prefSteadyScreenModeKey));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_steadyscreen, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.prefGroupCompassKey));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_compass, iconTint);
            }

            {
                Preference p = findPreference(Prefs.getKey(R.string.prefCompassEnableKey));
                ActivitySettings.setPreferenceIcon(getContext(), themeStyle, p, R.drawable.icon_settings_compass, iconTint);
            }
        }

        // Initialize display of preference values
        updateLanguageSummary(AppSettings.getAppLanguage());
        // Labels are set here from the stored values. The unit blocks further down only sync the
        // list value and attach a listener, and rely on these calls for their first summary.
        updateDistanceSummary(AppPrefs.getDistanceUnits());
        updateSpeedSummary(AppPrefs.getSpeedUnits());
        updateAltitudeSummary(AppPrefs.getAltitudeUnits());
        updateWeightSummary(AppPrefs.getWeightUnits());
        updateOtherUnitsSummary(AppPrefs.getOtherUnits());
        updateEnergySummary(Prefs.getUnitsEnergy());
        updatePowerSummary(Prefs.getUnitsPower());
        updateBackgroundPatternSummary(Prefs.getBackgroundPattern());
        updateHudAxisSummary(Prefs.getScreenHudAxis());
        // tv is null because no dialog is open, so only the preference summary is set.
        updateHapticIntensitySummary(Prefs.getHapticFeedbackIntensity(), null);
        updateFlashlightBlinkSummary(Prefs.getFlashlightBlinkMode());
        // Both slider settings also pass a null text view. The Preference is passed in rather than
        // looked up inside, because the same helper serves this screen and the slider dialogs.
        updatePocketDelaySummary(AppPrefs.getScreenAutoPocketModeDelay(), findPreference(Prefs.getKey(R.string.pref_screenAutoPocketModeDelay_key)), null);
        updateScreensaverTimeoutSummary(Prefs.getScreenSaverTimeout(), findPreference(Prefs.getKey(R.string.pref_screenSaverTimeout_key)), null);
        updateScreenOrientationSummary(AppSettings.getScreenOrientation());
        // These are two different settings: the steady-screen mode is read from Prefs, and the
        // implementation from AppPrefs.getSteadyScreenMode. Each is labelled from its own pair of
        // arrays.
        updateSteadyScreenModeSummary(Prefs.getSteadyScreenMode());
        updateSteadyScreenImplSummary(AppPrefs.getSteadyScreenMode());
        updateMetersFontSummary(Prefs.getMetersFont());
        // Unlike the unit calls above, setSlopeUnits also sets the list's selected value before it
        // writes the summary.
        setSlopeUnits(AppPrefs.getSlopeUnits());

        {
            // Screen orientation has no list widget here. A click opens the shared chooser from
            // ControlPanel, and the chooser's callback rereads AppSettings instead of receiving a
            // value, so the summary shows whatever the chooser stored.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ControlPanel.showOrientationChooser(activity, new Runnable() {
                        @Override
                        public void run() {
                            refreshScreenOrientation(SettingsDisplayFragment.this, AppSettings.getScreenOrientation());
                        }
                    });

                    // Returning true marks the click as handled; every click listener in this
                    // method does the same.
                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_screen_orientation_key, clickListener);
        }

        // Preference flashlight blink mode
        {
            // List preferences hold strings, so the stored int goes in through String.valueOf and
            // comes back through Integer.parseInt in the listener. For example, a stored 2 becomes
            // "2" for setValue, and choosing "3" stores 3.
            Preference p = findPreference(Prefs.getKey(R.string.pref_flashlightBlinkMode_key));
            if (p != null) {
                final int currentValue = Prefs.getFlashlightBlinkMode();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateFlashlightBlinkSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // newValue is the value string of the chosen entry, taken from the
                            // list's resource array. Integer.parseInt turns it back into the int
                            // that the Prefs setter stores.
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setFlashlightBlinkMode(value);
                            // The value is stored first and the label refreshed after. Returning
                            // true lets the ListPreference adopt and persist the new value as
                            // well.
                            refreshFlashlightBlink(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Preference HUD axis
        {
            // Same pattern as the blink mode: the list is synced from Prefs, relabelled, and the
            // listener stores and relabels.
            Preference p = findPreference(Prefs.getKey(R.string.pref_screen_hud_axis_key));
            if (p != null) {
                final int currentValue = Prefs.getScreenHudAxis();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateHudAxisSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setScreenHudAxis(value);
                            refreshHudAxis(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Preference keep screen on
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_screen_keep_on_key));
            if (p != null) {
                // Two-state blocks are set from the store and cast newValue to Boolean, which is
                // what a TwoStatePreference passes to its change listener. No label is refreshed,
                // because the switch shows its own state.
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getScreenKeepOn());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setScreenKeepOn((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Preference allow separate time off
        {
            // Only stores the flag; nothing else on this screen changes with it.
            Preference p = findPreference(Prefs.getKey(R.string.pref_screen_allow_inactive_off_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getScreenAllowInactiveOff());

                ActivitySettings.setPreferenceChangeListener(p,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Prefs.setScreenAllowInactiveOff((Boolean) newValue);

                                return true;
                            }
                        });
            }
        }

        // Show Activity above lock screen
        {
            // Only stores the flag; the checked state is restored from Prefs on the next start.
            Preference p = findPreference(Prefs.getKey(R.string.pref_above_lockscreen_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getAboveLockscreen());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setAboveLockscreen((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button Alter mode
        {
            // This flag and the free-placement flag below live in AppPrefs rather than Prefs. The
            // listener casts with (boolean), which unboxes the Boolean that the preference
            // delivers.
            Preference p = findPreference(Prefs.getKey(R.string.prefTrackingButtonAlterModeKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference)p;
                tp.setChecked(AppPrefs.isTrackingButtonAlterMode());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppPrefs.setTrackingButtonAlterMode((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Button free placement
        {
            Preference p = findPreference(Prefs.getKey(R.string.prefTrackingButtonFreePlacementKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference)p;
                tp.setChecked(AppPrefs.isTrackingButtonFreePlacement());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            AppPrefs.setTrackingButtonFreePlacement((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Button: profile
        {
            // The button-visibility blocks from here through tracking pause share one shape: read
            // the getter, set the checked state, and write the setter from the listener.
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_profile_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonProfileShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonProfileShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button map
        {
            // Whether this switch can be used at all is decided at the end of initPreferences from
            // AppSettings.isMapsDisabled, after this block has set its checked state.
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_map_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonMapShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonMapShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button contrast
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_contrast_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonContrastShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonContrastShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button flashlight
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_flashlight_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonFlashlightShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonFlashlightShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button roar
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_roar_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonRoarShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonRoarShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button menu
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_button_menu_show_key));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonMenuShow());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonMenuShow((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button: tracking enabled
        {
            // This flag and the two prompt flags below are stored independently; no block here
            // makes one depend on another.
            Preference p = findPreference(Prefs.getKey(R.string.pref_buttonTrackingEnabledKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonTrackingEnabled());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonTrackingEnabled((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button: tracking start prompt
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_buttonTrackingStartPromptKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonTrackingStartPrompt());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonTrackingStartPrompt((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button: tracking stop prompt
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_buttonTrackingStopPromptKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonTrackingStopPrompt());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonTrackingStopPrompt((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Button: tracking pause enabled
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_buttonTrackingPauseEnabledKey));
            if (p != null) {
                TwoStatePreference tp = (TwoStatePreference) p;
                tp.setChecked(Prefs.getButtonTrackingPauseEnabled());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setButtonTrackingPauseEnabled((Boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        {
            // The intensity preference has no widget value of its own; a click opens the slider
            // dialog, which saves as the slider moves.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showHapticIntensityDialogAction(SettingsDisplayFragment.this);

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_haptic_feedback_intensity_key, clickListener);
        }

        {
            // Opens the translation link with the host activity as the context.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyUtils.openLink(activity, AppUtils.getCachedString(R.string.appLanguageTranslateLink));

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_dummy_app_language_translate_key, clickListener);
        }

        // App visual theme
        {
            // The theme mode is stored as an int in AppSettings and shown as the preference title
            // through updateAppVisualThemeSummary.
            Preference p = findPreference(Prefs.getKey(R.string.prefAppVisualThemeKey));
            if (p != null) {
                final int currentValue = AppSettings.getAppVisualThemeMode();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateAppVisualThemeSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            // The order is: store the mode, relabel, apply the theme to the
                            // context through MyUtils.applyVisualTheme with the test-mode flag,
                            // then clear the AppUtils caches, so lookups after the switch are made
                            // after the theme has changed.
                            AppSettings.setAppVisualThemeMode(value);

                            refreshAppVisualTheme(SettingsDisplayFragment.this, value);
                            MyUtils.applyVisualTheme(value, getContext(), Constants.isTestMode());
                            AppUtils.clearCaches();

                            return true;
                        }
                    });
            }
        }

        // Background theme
        {
            // The background theme is stored in Prefs, and its label goes to the title rather than
            // the summary.
            Preference p = findPreference(Prefs.getKey(R.string.pref_background_theme_key));
            if (p != null) {
                final int currentValue = Prefs.getBackgroundTheme();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateBackgroundThemeSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setBackgroundTheme(value);

                            refreshBackgroundTheme(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Preference visual theme auto
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_visualThemeAuto_key));
            if (p != null) {
                // Enabled state and summary follow whether TrackingManager reports the feature as
                // available. When it is, the summary is set back to its normal text, because an
                // earlier run may have replaced it with featureNotAvailable.
                if (TrackingManager.isVisualThemeAutoAvailable()) { //Available
                    p.setEnabled(true);

                    // restore original summary
                    p.setSummary(R.string.pref_visualThemeAutoSummary);
                }
                else { // Not available
                    p.setEnabled(false);

                    // Change summary
                    p.setSummary(R.string.featureNotAvailable);
                }

                // The checked state is restored from Prefs in both cases, so a stored true still
                // shows on a disabled switch. The cast requires the XML to declare this key as
                // SwitchPreferenceCompat.
                if (Prefs.getVisualThemeAuto()) {
                    ((SwitchPreferenceCompat) p).setChecked(true);
                }
                else {
                    ((SwitchPreferenceCompat) p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final Boolean value = (Boolean) newValue;

                            Prefs.setVisualThemeAuto(value);

                            return true;
                        }
                    });
            }
        }

        // Steady screen mode
        {
            // Steady-screen mode sets both title and summary through
            // updateSteadyScreenModeSummary, from the entry and info arrays indexed by the same
            // values.
            Preference p = findPreference(Prefs.getKey(R.string.prefSteadyScreenModeKey));
            if (p != null) {
                final int currentValue = Prefs.getSteadyScreenMode();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateSteadyScreenModeSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setSteadyScreenMode(value);

                            refreshSteadyScreenMode(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Steady screen implementation
        {
            // The key is for the implementation mode, but the value comes from
            // AppPrefs.getSteadyScreenMode, the same getter used for the implementation label at
            // the top of this method.
            Preference p = findPreference(Prefs.getKey(R.string.prefSteadyScreenImplementationModeKey));
            if (p != null) {
                final int currentValue = AppPrefs.getSteadyScreenMode();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateSteadyScreenImplSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setSteadyScreenMode(value);

                            refreshSteadyScreenImpl(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Preference auto pocket mode
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_screenAutoPocketMode_key));
            if (p != null) {
                // Pocket mode can only be used when TrackingManager reports a proximity sensor.
                // Otherwise it is disabled and its summary says the feature is not available,
                // while the stored checked state is still shown.
                if (TrackingManager.hasProximitySensor()) { //Available
                    p.setEnabled(true);

                    // restore original summary
                    p.setSummary(R.string.pref_screenAutoPocketMode_summary);
                }
                else { // Not available
                    p.setEnabled(false);

                    // Change summary
                    p.setSummary(R.string.featureNotAvailable);
                }

                if (AppPrefs.isScreenAutoPocketMode()) {
                    ((SwitchPreferenceCompat) p).setChecked(true);
                }
                else {
                    ((SwitchPreferenceCompat) p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final Boolean value = (Boolean) newValue;

                            AppPrefs.setScreenAutoPocketMode(value);

                            return true;
                        }
                    });
            }
        }

        // Preference screensaver enable (Panel)
        {
            // The screensaver switch stores its flag only; its timeout and dim level are separate
            // preferences handled below.
            Preference p = findPreference(Prefs.getKey(R.string.pref_screenSaverEnable_key));
            if (p != null) {
                ((SwitchPreferenceCompat)p).setChecked(Prefs.getScreenSaverEnable());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setScreenSaverEnable((boolean) newValue);

                            return true;
                        }
                    });
            }
        }

        // Preference screensaver timeout adaptive
        {
            // The getter and setter names differ in capitalisation, but both refer to the
            // adaptive-timeout flag that this switch stores.
            Preference p = findPreference(Prefs.getKey(R.string.prefScreensaverTimeoutAdaptiveKey));
            if (p != null) {
                ((SwitchPreferenceCompat)p).setChecked(Prefs.getScreenSaverTimeoutAdaptive());

                ActivitySettings.setPreferenceChangeListener(p,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Prefs.setScreensaverTimeoutAdaptive((boolean)newValue);

                                return true;
                            }
                        });
            }
        }

        // Preference screensaver dim (Panel)
        {
            // The dim level is a list stored as an int and refreshed into the summary from the dim
            // entry and value arrays.
            Preference p = findPreference(Prefs.getKey(R.string.pref_screenSaverDimBrightness_key));
            if (p != null) {
                final int currentValue = Prefs.getScreenSaverDimBrightness();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateScreensaverDimSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setScreenSaverDimBrightness(value);

                            refreshScreensaverDim(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Preference screen on/off waving
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_screenWaveOnOffMode_key));
            if (p != null) {
                // Equivalent to setting the checked state directly from
                // Prefs.getScreenWaveOnOffMode(); both branches require the key to be a
                // SwitchPreferenceCompat.
                if (Prefs.getScreenWaveOnOffMode()) {
                    ((SwitchPreferenceCompat)p).setChecked(true);
                }
                else {
                    ((SwitchPreferenceCompat)p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setScreenWaveOnOffMode((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Preference screen on/off dimming
        {
            // Stores the dimming flag for the wave on/off feature independently of the wave switch
            // above.
            Preference p = findPreference(Prefs.getKey(R.string.pref_screenWaveDim_key));
            if (p != null) {
                ((SwitchPreferenceCompat)p).setChecked(Prefs.getScreenWaveDim());

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setScreenWaveDim((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Preference slope inertial display
        {
            // Stores the slope inertial display flag; no label or other preference changes with
            // it.
            Preference p = findPreference(Prefs.getKey(R.string.prefSlopeInertialDisplayEnableKey));
            if (p != null) {
                ((SwitchPreferenceCompat)p).setChecked(Prefs.getSlopeInertialDisplayEnable());

                ActivitySettings.setPreferenceChangeListener(p,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Prefs.setSlopeInertialDisplayEnable((boolean)newValue);

                                return true;
                            }
                        });
            }
        }

        // Preference compass enable display
        {
            // Stores the compass flag; the compass group icon was already tinted in the icon
            // section.
            Preference p = findPreference(Prefs.getKey(R.string.prefCompassEnableKey));
            if (p != null) {
                ((SwitchPreferenceCompat)p).setChecked(Prefs.getCompassEnable());

                ActivitySettings.setPreferenceChangeListener(p,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Prefs.setCompassEnable((boolean)newValue);

                                return true;
                            }
                        });
            }
        }

        // Haptic feedback
        {
            // Here the flag is cast to TwoStatePreference, the common base of switches and check
            // boxes, so either widget type works for this key.
            Preference p = findPreference(Prefs.getKey(R.string.pref_haptic_feedback_key));
            if (p != null) {
                if (Prefs.getHapticFeedback()) {
                    ((TwoStatePreference)p).setChecked(true);
                }
                else {
                    ((TwoStatePreference)p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setHapticFeedback((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Flashlight group enabled depending on flash availability
        {
            // Flash availability is requested asynchronously, so the group keeps its enabled state
            // and summary from the XML until the answer arrives.
            Preference p = findPreference(Prefs.getKey(R.string.pref_group_flashlight_key));
            if (p != null) {
                bindFlashlightAvailability(p);
            }
        }

        // Preference flashlight auto pocket mode
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_flashlightAutoPocketMode_key));
            if (p != null) {
                // Uses the same proximity-sensor check as the screen pocket mode, with its own
                // summary text when the sensor is available.
                if (TrackingManager.hasProximitySensor()) { //Available
                    p.setEnabled(true);

                    // restore original summary
                    p.setSummary(R.string.pref_flashlightAutoPocketMode_summary);
                }
                else { // Not available
                    p.setEnabled(false);

                    // Change summary
                    p.setSummary(R.string.featureNotAvailable);
                }

                if (Prefs.getFlashlightAutoPocketMode()) {
                    ((TwoStatePreference)p).setChecked(true);
                }
                else {
                    ((TwoStatePreference)p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Prefs.setFlashlightAutoPocketMode((boolean)newValue);

                            return true;
                        }
                    });
            }
        }

        // Preference: blink toggle enable
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_flashlightBlinkModeToggleEnable_key));
            if (p != null) {
                // Stores whether the blink mode can be toggled, independently of the blink mode
                // list above.
                if (Prefs.getFlashlightBlinkModeToggleEnable()) {
                    ((TwoStatePreference)p).setChecked(true);
                }
                else {
                    ((TwoStatePreference)p).setChecked(false);
                }

                ActivitySettings.setPreferenceChangeListener(p,
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                Prefs.setFlashlightBlinkModeToggleEnable((boolean)newValue);

                                return true;
                            }
                        });
            }
        }

        // Default light color scheme
        {
            // Resets color scheme 1. The click compares the stored background and the effective
            // foreground with their resource defaults, falling back to white if a default cannot
            // be read.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Only when at least one color differs from its default is the confirmation
                    // dialog shown. For example, an unchanged background with a changed foreground
                    // makes the && false and shows the dialog; if both match, the click is
                    // consumed and nothing happens.
                    if (Prefs.getBgColor1() == AppUtils.getInteger(context, R.color.appBgColorCustom1Default, Color.WHITE)
                            && Prefs.getFgColor1Effective() == AppUtils.getInteger(context, R.color.appFgColorCustom1Default, Color.WHITE)) {
                        // Not needed, already set to default
                    }
                    else {
                        showDefaultColorLightDialogAction(SettingsDisplayFragment.this);
                    }

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_dummy_default_color_light_key, clickListener);
        }

        // Default dark color scheme
        {
            // Same check for color scheme 2, using the second pair of stored colors and defaults,
            // and opening the dark-scheme dialog.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (Prefs.getBgColor2() == AppUtils.getInteger(context, R.color.appBgColorCustom2Default, Color.WHITE)
                            && Prefs.getFgColor2Effective() == AppUtils.getInteger(context, R.color.appFgColorCustom2Default, Color.WHITE)) {
                        // Not needed, already set to default
                    }
                    else {
                        showDefaultColorDarkDialogAction(SettingsDisplayFragment.this);
                    }

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_dummy_default_color_dark_key, clickListener);
        }

        // Background color 1
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_bg_color_1_key));
            if (p != null) {
                // The listener is attached before the stored color is applied through
                // onColorSelected, the picker's own selection callback, so that step takes the
                // same path as a color the user picks.
                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                // String.valueOf followed by parseInt accepts newValue whether it
                                // arrives as an Integer or as a numeric String; for example,
                                // opaque black arrives as -16777216 and parses back to the same
                                // int. Anything else falls into the catch, and returning false
                                // keeps the old color.
                                int newColor = Integer.parseInt(String.valueOf(newValue));

                                Prefs.setBgColor1(newColor);
                                // The summary shows the new color in hex through colorToHex;
                                // opaque red, for example, shows as #ff0000.
                                preference.setSummary(colorToHex(newColor));
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });

                // Dialog id 0 is passed along with the stored color to push it into the picker
                // widget.
                final int currentValue = Prefs.getBgColor1();

                ((ColorPreferenceCompat) p).onColorSelected(0, currentValue);
            }
        }

        // Background color 2
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_bg_color_2_key));
            if (p != null) {
                // Background color 2 works like color 1 but stores through setBgColor2.
                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                int newColor = Integer.parseInt(String.valueOf(newValue));

                                Prefs.setBgColor2(newColor);
                                preference.setSummary(colorToHex(newColor));
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });

                final int currentValue = Prefs.getBgColor2();

                ((ColorPreferenceCompat) p).onColorSelected(0, currentValue);
            }
        }

        // Foreground color 1
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_fg_color_1_key));
            if (p != null) {
                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                int newColor = Integer.parseInt(String.valueOf(newValue));

                                Prefs.setFgColor1(newColor);
                                preference.setSummary(colorToHex(newColor));
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });

                // The foreground uses the effective getter, which is the same value that the
                // default-scheme check compares against the resource default.
                final int currentValue = Prefs.getFgColor1Effective();

                ((ColorPreferenceCompat) p).onColorSelected(0, currentValue);
            }
        }

        // Foreground color 2
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_fg_color_2_key));
            if (p != null) {
                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                int newColor = Integer.parseInt(String.valueOf(newValue));

                                Prefs.setFgColor2(newColor);
                                preference.setSummary(colorToHex(newColor));
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                    });

                // Uses the effective foreground for scheme 2, matching the check in the dark
                // default-scheme listener.
                final int currentValue = Prefs.getFgColor2Effective();

                ((ColorPreferenceCompat) p).onColorSelected(0, currentValue);
            }
        }

        // App language
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_app_language_key));
            if (p != null) {
                // Language values are strings, so they go into the list without conversion. The
                // title was already set by updateLanguageSummary at the top, and this block only
                // refreshes it when the language changes.
                final String currentValue = AppSettings.getAppLanguage();

                ((ListPreference) p).setValue(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final String value = (String) newValue;

                            // The order is: store the language, update the context locale with
                            // LocaleUtils (passing true as the third argument), relabel the
                            // preference, then notify TrackingManager of the change.
                            AppSettings.setAppLanguage(value);

                            LocaleUtils.updateContext(context, value, true);

                            refreshLanguage(SettingsDisplayFragment.this, value);

                            TrackingManager.onLanguageChanged();

                            return true;
                        }
                    });
            }
        }

        // Distance units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_distance_key));
            if (p != null) {
                // The unit blocks from here through slope share one pattern. Their first labels
                // come from the summary calls at the top, and each listener stores the new int and
                // refreshes only its own summary.
                final int currentValue = AppPrefs.getDistanceUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setDistanceUnits(value);
                            refreshDistance(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Speed units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_speed_key));
            if (p != null) {
                final int currentValue = AppPrefs.getSpeedUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setSpeedUnits(value);
                            refreshSpeed(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Altitude units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_altitude_key));
            if (p != null) {
                final int currentValue = AppPrefs.getAltitudeUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setAltitudeUnits(value);
                            refreshAltitude(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Weight units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_weight_key));
            if (p != null) {
                final int currentValue = AppPrefs.getWeightUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setWeightUnits(value);
                            refreshWeight(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Other units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_other_key));
            if (p != null) {
                final int currentValue = AppPrefs.getOtherUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setOtherUnits(value);
                            refreshOtherUnits(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Power units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_power_key));
            if (p != null) {
                final int currentValue = Prefs.getUnitsPower();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setUnitsPower(value);
                            refreshPower(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Energy units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_energy_key));
            if (p != null) {
                final int currentValue = Prefs.getUnitsEnergy();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setUnitsEnergy(value);
                            // Energy is the only unit here that is also copied straight into
                            // TrackingManager.settings.units after the Prefs write.
                            TrackingManager.settings.units.energyUnits = value;
                            refreshEnergy(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Slope units
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_units_slope_key));
            if (p != null) {
                // Repeats the setValue that setSlopeUnits already performed at the top; the
                // listener relabels through updateSlopeSummary alone.
                final int currentValue = AppPrefs.getSlopeUnits();

                ((ListPreference) p).setValue(String.valueOf(currentValue));

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            AppPrefs.setSlopeUnits(value);
                            refreshSlope(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Powermeter display mode
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_powermeter_display_mode_key));
            if (p != null) {
                // Unlike most lists, the powermeter display mode gets its first label in this
                // block rather than at the top, and the label is written to the title.
                final int currentValue = Prefs.getPowermeterDisplayMode();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updatePowermeterDisplayModeSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setPowermeterDisplayMode(value);

                            refreshPowermeterDisplayMode(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Background pattern
        {
            Preference p = findPreference(Prefs.getKey(R.string.pref_background_pattern_key));
            if (p != null) {
                // Background pattern was also labelled at the top; this call writes the same title
                // again after syncing the list value.
                final int currentValue = Prefs.getBackgroundPattern();

                ((ListPreference) p).setValue(String.valueOf(currentValue));
                updateBackgroundPatternSummary(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final int value = Integer.parseInt((String) newValue);

                            Prefs.setBackgroundPattern(value);

                            refreshBackgroundPattern(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        // Meters font
        {
            Preference p = findPreference(Prefs.getKey(R.string.prefMetersFontKey));
            if (p != null) {
                // The font is stored as a string value, so neither the sync nor the listener
                // converts it, and its label goes to the title.
                final String currentValue = Prefs.getMetersFont();

                ((ListPreference) p).setValue(currentValue);

                ActivitySettings.setPreferenceChangeListener(p,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            final String value = (String) newValue;

                            Prefs.setMetersFont(value);

                            refreshMetersFont(SettingsDisplayFragment.this, value);

                            return true;
                        }
                    });
            }
        }

        {
            // The pocket delay is edited in a slider dialog rather than a list; the click opens
            // that dialog.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showPocketDelayDialogAction(SettingsDisplayFragment.this);

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_screenAutoPocketModeDelay_key, clickListener);
        }

        {
            // The screensaver timeout uses the same kind of slider dialog as the pocket delay.
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showScreensaverTimeoutDialogAction(SettingsDisplayFragment.this);

                    return true;
                }
            };

            setPreferenceClickListener(R.string.pref_screenSaverTimeout_key, clickListener);
        }

        {
            Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This link is opened with the inherited context, while the translation link
                    // above uses activity.
                    MyUtils.openLink(context, AppUtils.getCachedString(R.string.steadyScreenServiceLink));

                    return true;
                }
            };

            setPreferenceClickListener(R.string.prefSteadyScreenExtImplLinkKey, clickListener);
        }

        // Runs last, so the map button is disabled whenever maps are turned off in AppSettings;
        // its stored checked state is not changed.
        setPreferenceEnabled(R.string.pref_button_map_show_key, !AppSettings.isMapsDisabled());
    }

    /**
     * Finds the preference by key and does nothing when it is missing, like every lookup in this
     * class.
     */
    private void setPreferenceEnabled(int keyResId, boolean enabled) {
        Preference p = findPreference(Prefs.getKey(keyResId));
        if (p != null) {
            p.setEnabled(enabled);
        }
    }

    /**
     * A Preference holds a single click listener, so calling this on every start replaces the
     * earlier listener instead of adding another.
     */
    private void setPreferenceClickListener(int keyResId, Preference.OnPreferenceClickListener clickListener) {
        Preference p = findPreference(Prefs.getKey(keyResId));
        if (p != null) {
            p.setOnPreferenceClickListener(clickListener);
        }
    }

    /**
     * Reads a color resource with a null theme. It returns 0 only when getResources() yields null.
     */
    private int resolveColor(int colorResId) {
        Resources resources = getResources();
        if (resources != null) {
            return resources.getColor(colorResId, null);
        }
        return 0;
    }

    /**
     * Returns #RRGGBB for opaque colors and #AARRGGBB otherwise, with each channel as two
     * lowercase hex digits. For 0xFF0A80FF, alpha 255 is dropped, red 10 becomes "a" padded to
     * "0a", green 128 becomes "80", and blue 255 becomes "ff", giving "#0a80ff". With alpha 0x80
     * the result is "#800a80ff".
     */
    public static String colorToHex(int color) {
        int a = Color.alpha(color);
        String sa = Integer.toHexString(a);

        int r = Color.red(color);
        String sr = Integer.toHexString(r);

        int g = Color.green(color);
        String sg = Integer.toHexString(g);

        int b = Color.blue(color);
        String sb = Integer.toHexString(b);

        // Color.alpha returns 0..255, so >= 255 means fully opaque, and the alpha pair is then
        // left out.
        if (a >= 255) {
            sa = "";
        }
        else if (sa.length() == 1) {
            sa = "0" + sa;
        }

        // Integer.toHexString gives one digit for values below 16, so a zero is put in front to
        // keep each pair two characters long; 5 becomes "05".
        if (sr.length() == 1) {
            sr = "0" + sr;
        }

        if (sg.length() == 1) {
            sg = "0" + sg;
        }

        if (sb.length() == 1) {
            sb = "0" + sb;
        }

        //AARRGGBB
        return "#" + sa + sr + sg + sb;
    }

    /**
     * The language label goes into the title, not the summary, and is looked up by string value
     * with getEntryForStringValue instead of by int.
     */
    private void updateLanguageSummary(String value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_app_language_key));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForStringValue(context, value, R.array.prefLanguagesEntries, R.array.prefLanguagesValues));
        }
    }

    private void resetBgColor1() {
        // The key is resolved with AppUtils.getCachedString here, while the rest of the class uses
        // Prefs.getKey. If the lookup returns null, nothing is reset.
        Preference p = findPreference(AppUtils.getCachedString(R.string.pref_bg_color_1_key));

        // The resource default is pushed through onColorSelected, the same callback
        // initPreferences uses to apply stored colors.
        if (p != null) {
            ((ColorPreferenceCompat) p).onColorSelected(0, resolveColor(R.color.appBgColorCustom1Default));
        }
    }

    private void resetBgColor2() {
        Preference p = findPreference(AppUtils.getCachedString(R.string.pref_bg_color_2_key));

        if (p != null) {
            ((ColorPreferenceCompat) p).onColorSelected(0, resolveColor(R.color.appBgColorCustom2Default));
        }
    }

    private void resetFgColor1() {
        Preference p = findPreference(AppUtils.getCachedString(R.string.pref_fg_color_1_key));

        if (p != null) {
            ((ColorPreferenceCompat) p).onColorSelected(0, resolveColor(R.color.appFgColorCustom1Default));
        }
    }

    private void resetFgColor2() {
        Preference p = findPreference(AppUtils.getCachedString(R.string.pref_fg_color_2_key));

        if (p != null) {
            ((ColorPreferenceCompat) p).onColorSelected(0, resolveColor(R.color.appFgColorCustom2Default));
        }
    }

    /**
     * Maps the stored int to its display entry through parallel arrays of entries and values.
     * Distance, speed, altitude, weight and other units all share pref_units_mode_values, each
     * with its own entries array.
     */
    private void updateDistanceSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_distance_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_units_distance_entries, R.array.pref_units_mode_values));
        }
    }

    private void updateSpeedSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_speed_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_units_speed_entries, R.array.pref_units_mode_values));
        }
    }

    private void updateAltitudeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_altitude_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_units_altitude_entries, R.array.pref_units_mode_values));
        }
    }

    private void updateWeightSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_weight_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_units_weight_entries, R.array.pref_units_mode_values));
        }
    }

    private void updateOtherUnitsSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_other_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_units_other_entries, R.array.pref_units_mode_values));
        }
    }

    /**
     * Power, energy and slope each have their own values array instead of the shared unit-mode
     * values.
     */
    private void updatePowerSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_power_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.prefUnitsPowerEntries, R.array.prefPowerUnitsModeValues));
        }
    }

    /**
     * Sets the slope list's selected value and then its summary. The summary is written even when
     * the list is missing, because updateSlopeSummary does its own lookup.
     */
    private void setSlopeUnits(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_slope_key));
        if (p != null) {
            ((ListPreference) p).setValue(String.valueOf(value));
        }
        
        updateSlopeSummary(value);
    }

    private void updateSlopeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_slope_key));
        if (p != null) {
            String entries = MyUtils.getEntryForValue(context, value, R.array.prefUnitsSlopeEntries, R.array.prefSlopeUnitsModeValues);
            p.setSummary(entries);
        }
    }

    private void updateEnergySummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_units_energy_key));

        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.prefUnitsEnergyEntries, R.array.prefEnergyUnitsModeValues));
        }
    }

    /**
     * Powermeter mode, background pattern, meters font, app visual theme and background theme all
     * write their label to the title, so the title itself changes with the chosen value.
     */
    private void updatePowermeterDisplayModeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_powermeter_display_mode_key));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.pref_powermeter_display_mode_entries, R.array.pref_powermeter_display_mode_values));
        }
    }

    private void updateBackgroundPatternSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_background_pattern_key));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.pref_background_pattern_entries, R.array.pref_background_pattern_values));
        }
    }

    private void updateFlashlightBlinkSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_flashlightBlinkMode_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_flashlightBlinkModes, R.array.pref_flashlightBlinkModes_values));
        }
    }

    /**
     * Builds the label from the number and the milliseconds unit through appendUnit; for a value
     * of 45 that is 45 joined with the unit text. The label goes to the preference summary and,
     * when a dialog is open, to the dialog's text view.
     */
    private void updateHapticIntensitySummary(int value, TextView tv) {
        final String mSecString = AppUtils.getCachedString(R.string.unitMilliseconds);
        String intensity = MyUtils.appendUnit(MyUtils.intToString(value), mSecString);

        Preference p = findPreference(Prefs.getKey(R.string.pref_haptic_feedback_intensity_key));
        if (p != null) {
            p.setSummary(intensity);
        }

        ViewUtils.setText(tv, intensity);
    }

    private void updateHudAxisSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_screen_hud_axis_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.pref_hud_axis_entries, R.array.pref_hud_axis_values));
        }
    }

    private void updateMetersFontSummary(String value) {
        Preference p = findPreference(Prefs.getKey(R.string.prefMetersFontKey));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForStringValue(context, value, R.array.prefMetersFontEntries, R.array.prefMetersFontValues));
        }
    }

    /**
     * The delay is a long and is labelled by its matching entry in the delay arrays. The same text
     * goes to the optional preference and to the optional dialog text view.
     */
    private void updatePocketDelaySummary(long value, Preference pref, TextView tv) {
        String summary = MyUtils.getEntryForValue(context, value, R.array.prefScreenPocketModeDelayEntries, R.array.prefScreenPocketModeDelayValues);

        if (pref != null) {
            pref.setSummary(summary);
        }

        ViewUtils.setText(tv, summary);
    }

    private void updateScreenOrientationSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_screen_orientation_key));
        if (p != null) {
            // ControlPanel.getOrientationLabel returns a string resource id, which is then
            // resolved through the AppUtils string cache.
            p.setSummary(AppUtils.getCachedString(ControlPanel.getOrientationLabel(value)));
        }
    }

    private void updateScreensaverDimSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_screenSaverDimBrightness_key));
        if (p != null) {
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.prefScreensaverDimBrightnessEntries, R.array.prefScreensaverDimBrightnessValues));
        }
    }

    /**
     * Same as the pocket-delay label but with the screensaver timeout arrays; the dialog calls it
     * with the live text view.
     */
    private void updateScreensaverTimeoutSummary(long value, Preference pref, TextView tv) {
        String summary = MyUtils.getEntryForValue(context, value, R.array.prefScreensaverTimeoutEntries, R.array.prefScreensaverTimeoutValues);

        if (pref != null) {
            pref.setSummary(summary);
        }

        ViewUtils.setText(tv, summary);
    }

    /**
     * Title and summary come from two parallel arrays, the short entry and a longer info text,
     * both keyed by prefSteadyScreenModeValues.
     */
    private void updateSteadyScreenModeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.prefSteadyScreenModeKey));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.prefSteadyScreenModeEntries, R.array.prefSteadyScreenModeValues));
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.prefSteadyScreenModeInfos, R.array.prefSteadyScreenModeValues));
        }
    }

    private void updateAppVisualThemeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.prefAppVisualThemeKey));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.prefAppVisualThemeEntries, R.array.prefAppVisualThemeValues));
        }
    }

    /**
     * Uses the same title-and-info pair of arrays as the mode label, but keyed by the
     * implementation values.
     */
    private void updateSteadyScreenImplSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.prefSteadyScreenImplementationModeKey));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.prefSteadyScreenImplEntries, R.array.prefSteadyScreenImplValues));
            p.setSummary(MyUtils.getEntryForValue(context, value, R.array.prefSteadyScreenImplInfos, R.array.prefSteadyScreenImplValues));
        }
    }

    private void updateBackgroundThemeSummary(int value) {
        Preference p = findPreference(Prefs.getKey(R.string.pref_background_theme_key));
        if (p != null) {
            p.setTitle(MyUtils.getEntryForValue(context, value, R.array.prefMainScreenThemeEntries, R.array.prefMainScreenThemeValues));
        }
    }

    private void bindFlashlightAvailability(Preference p) {
        // Asks FlashController for the flash state and updates the preference from the callback.
        FlashController.queryFlash(new FlashController.FlashCallback() {
            @Override
            public void onFlashResult(int result) {
                // The callback is not assumed to run on the main thread. If activity is null it
                // does nothing; otherwise the change is posted to the UI thread.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A positive result enables the group and clears its summary, and a
                            // negative result disables it with the not-available text. A result of
                            // 0 changes nothing, so the XML state stays.
                            if (result > 0) {
                                p.setEnabled(true);
                                p.setSummary(null);
                            }
                            else if (result < 0) {
                                p.setEnabled(false);
                                p.setSummary(R.string.featureNotAvailable);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * OK resets both the background and the foreground of scheme 2 through the static reset
     * actions; cancel only closes the dialog. The shown dialog is then registered with
     * DisplayController.
     */
    private void showDefaultColorDarkDialog() {
        final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
        ActivityMain.applyDialogStyle(dialogBuilder);

        dialogBuilder
            .setTitle(R.string.dialog_default_color_dark_title)
            .setMessage(R.string.dialog_default_color_text)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    resetBgColor2Action(SettingsDisplayFragment.this);
                    resetFgColor2Action(SettingsDisplayFragment.this);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        AlertDialog dialog = dialogBuilder.show();
        DisplayController.trackDialog(context, dialog);
    }

    /**
     * Same dialog for scheme 1, with the light title and the color-1 resets.
     */
    private void showDefaultColorLightDialog() {
        final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
        ActivityMain.applyDialogStyle(dialogBuilder);

        dialogBuilder
            .setTitle(R.string.dialog_default_color_light_title)
            .setMessage(R.string.dialog_default_color_text)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    resetBgColor1Action(SettingsDisplayFragment.this);
                    resetFgColor1Action(SettingsDisplayFragment.this);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        AlertDialog dialog = dialogBuilder.show();
        DisplayController.trackDialog(context, dialog);
    }

    /**
     * The slider moves through preset indexes of prefScreenPocketModeDelayValues. The slider and
     * the step buttons change only the working field and the live label, and the store is written
     * only on OK.
     */
    private void showPocketDelayDialog() {
        // max is the preset count, read once when the dialog opens and used as the upper bound for
        // the step buttons.
        final int max = MyUtils.getArrayLength(context, R.array.prefScreenPocketModeDelayValues);

        // The working value is reloaded each time, so a value left from an earlier, cancelled
        // dialog does not carry over.
        pocketDelay = AppPrefs.getScreenAutoPocketModeDelay();

        final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
        ActivityMain.applyDialogStyle(dialogBuilder);

        // Casts the inherited context to Activity in order to inflate the layout; this local
        // shadows the activity field inside the dialog code.
        final Activity activity = (Activity) context;
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_slider_setting, null);
        if (view != null) {
            final TextView tvMessage2 = view.findViewById(R.id.message2);
            // message2 holds the fixed explanation, while message, below, shows the live value as
            // it changes.
            tvMessage2.setText(R.string.pref_screenAutoPocketModeDelay_summary);

            final TextView tvMessage = view.findViewById(R.id.message);
            final Preference pref = findPreference(Prefs.getKey(R.string.pref_screenAutoPocketModeDelay_key));

            dialogBuilder
                    .setTitle(R.string.pref_screenAutoPocketModeDelay_title)
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK stores the working value held in pocketDelay, not the slider
                            // position, then refreshes both the preference summary and the dialog
                            // label. Cancel leaves the stored delay as it was.
                            AppPrefs.setScreenAutoPocketModeDelay(getPocketDelay(SettingsDisplayFragment.this));

                            refreshPocketDelay(SettingsDisplayFragment.this, getPocketDelay(SettingsDisplayFragment.this), pref, tvMessage);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // Shows the starting value in both the preference and the dialog before the dialog
            // appears.
            updatePocketDelaySummary(pocketDelay, pref, tvMessage);

            final Slider slider = view.findViewById(R.id.seekBar);

            if (slider != null) {
                slider.clearOnChangeListeners();

                // The slider counts indexes, not delays. With N presets it runs from 0 to N-1, and
                // it starts at the index of the current delay.
                slider.setValueTo(MyUtils.getArrayLength(context, R.array.prefScreenPocketModeDelayValues) - 1);
                slider.setValue(MyUtils.getIndexOfValue(context, R.array.prefScreenPocketModeDelayValues, pocketDelay));

                slider.addOnChangeListener(new Slider.OnChangeListener() {
                    @Override
                    public void onValueChange(Slider o, float f, boolean b) {
                        Slider s = o;
                        onSliderValue(s, f, b);
                    }

                    // Reads slider.getValue() instead of the value parameter; both hold the new
                    // position when the listener fires. The float position is cast to int to index
                    // the preset array.
                    protected void onSliderValue(Slider slider, float value, boolean fromUser) {
                        final long presetDelay = MyUtils
                                .getValueAtIndex(context,
                                        R.array.prefScreenPocketModeDelayValues,
                                        (int) slider.getValue());

                        // Stores the preset in the working field, clamped to 0..5000, and updates
                        // the dialog label.
                        setPocketDelayFromSlider(SettingsDisplayFragment.this, tvMessage, presetDelay);
                    }
                });
            }

            final View slideButtonsLayout = view.findViewById(R.id.slideButtonsLayout);
            if (slideButtonsLayout != null) {
                // The less and more buttons are hidden by default in the shared layout, so they
                // are made visible for this dialog.
                ViewUtils.setVisibility(slideButtonsLayout, View.VISIBLE);

                final View.OnClickListener slideButtonClickListener;
                {
                    final View slideButtonLess = view.findViewById(R.id.slideButtonLess);
                    final View slideButtonMore = view.findViewById(R.id.slideButtonMore);

                    // The buttons are wired only when both are found; otherwise neither gets a
                    // listener.
                    if (MyUtils.allNonNull(slideButtonLess, slideButtonMore)) {
                        slideButtonClickListener =
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // d stays 0 for any other view, which just applies the
                                        // current position again.
                                        int d = 0;

                                        final View b = v;

                                        if (b == slideButtonLess) {
                                            d = -1;
                                        } else if (b == slideButtonMore) {
                                            d = 1;
                                        }

                                        if (slider != null) {
                                            // The new index is kept within 0..max-1, so the ends
                                            // hold instead of wrapping. For example, with 6
                                            // presets at index 5, More gives clamp(0, 6, 5) = 5,
                                            // and at index 0 Less gives 0.
                                            int pos = MyUtils.clamp(0, d + (int) slider.getValue(), max - 1);

                                            final long presetDelay = MyUtils
                                                    .getValueAtIndex(context,
                                                            R.array.prefScreenPocketModeDelayValues,
                                                            pos);

                                            // The working value is set before the slider moves.
                                            // Moving the slider can also notify its change
                                            // listener, which then stores the same preset again.
                                            setPocketDelayFromSlider(SettingsDisplayFragment.this, tvMessage, presetDelay);

                                            slider.setValue(pos);
                                        }
                                    }
                                };

                        // Assign event handlers
                        slideButtonLess.setOnClickListener(slideButtonClickListener);
                        slideButtonMore.setOnClickListener(slideButtonClickListener);
                    }
                }
            }

            AlertDialog dialog = dialogBuilder.show();
            DisplayController.trackDialog(context, dialog);
        }
    }

    private void showScreensaverTimeoutDialog() {
        // Mirrors the pocket-delay dialog, using the screensaver timeout arrays, the
        // screensaverTimeout field with its 0..600 clamp, and Prefs instead of AppPrefs.
        final int max = MyUtils.getArrayLength(context, R.array.prefScreensaverTimeoutValues);

        // Reloaded from Prefs on each open, so the earlier field value is discarded.
        screensaverTimeout = Prefs.getScreenSaverTimeout();

        final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(context);
        ActivityMain.applyDialogStyle(dialogBuilder);

        final Activity activity = (Activity) context;
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_slider_setting, null);
        if (view != null) {
            final TextView tvMessage2 = view.findViewById(R.id.message2);
            tvMessage2.setText(R.string.pref_screensaverTimeout_summary);

            final TextView tvMessage = view.findViewById(R.id.message);
            final Preference pref = findPreference(Prefs.getKey(R.string.pref_screenSaverTimeout_key));

            dialogBuilder
                    .setTitle(R.string.pref_screensaverTimeout_title)
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK stores the working timeout, then refreshes the preference summary
                            // and the dialog label with that value.
                            Prefs.setScreenSaverTimeout(getScreensaverTimeout(SettingsDisplayFragment.this));

                            refreshScreensaverTimeout(SettingsDisplayFragment.this, getScreensaverTimeout(SettingsDisplayFragment.this), pref, tvMessage);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            updateScreensaverTimeoutSummary(screensaverTimeout, pref, tvMessage);

            final Slider slider = view.findViewById(R.id.seekBar);

            if (slider != null) {
                slider.clearOnChangeListeners();

                // Slider positions are indexes into prefScreensaverTimeoutValues, starting at the
                // index of the stored timeout.
                slider.setValueTo(MyUtils.getArrayLength(context, R.array.prefScreensaverTimeoutValues) - 1);
                slider.setValue(MyUtils.getIndexOfValue(context, R.array.prefScreensaverTimeoutValues, screensaverTimeout));

                slider.addOnChangeListener(new Slider.OnChangeListener() {
                    @Override
                    public void onValueChange(Slider o, float f, boolean b) {
                        Slider s = o;
                        onSliderValue(s, f, b);
                    }

                    protected void onSliderValue(Slider slider, float value, boolean fromUser) {
                        final long presetTimeout = MyUtils
                                .getValueAtIndex(context,
                                        R.array.prefScreensaverTimeoutValues,
                                        (int) slider.getValue());

                        setScreensaverTimeoutFromSlider(SettingsDisplayFragment.this, tvMessage, presetTimeout);
                    }
                });
            }

            final View slideButtonsLayout = view.findViewById(R.id.slideButtonsLayout);
            if (slideButtonsLayout != null) {
                ViewUtils.setVisibility(slideButtonsLayout, View.VISIBLE);

                final View.OnClickListener slideButtonClickListener;
                {
                    final View slideButtonLess = view.findViewById(R.id.slideButtonLess);
                    final View slideButtonMore = view.findViewById(R.id.slideButtonMore);

                    if (MyUtils.allNonNull(slideButtonLess, slideButtonMore)) {
                        slideButtonClickListener =
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int d = 0;

                                        final View b = v;

                                        if (b == slideButtonLess) {
                                            d = -1;
                                        } else if (b == slideButtonMore) {
                                            d = 1;
                                        }

                                        if (slider != null) {
                                            // Keeps the stepped index within 0..max-1, exactly as
                                            // in the pocket-delay dialog.
                                            int pos = MyUtils.clamp(0, d + (int) slider.getValue(), max - 1);

                                            final long presetTimeout = MyUtils
                                                    .getValueAtIndex(context,
                                                            R.array.prefScreensaverTimeoutValues,
                                                            pos);

                                            setScreensaverTimeoutFromSlider(SettingsDisplayFragment.this, tvMessage, presetTimeout);

                                            slider.setValue(pos);
                                        }
                                    }
                                };

                        // Assign event handlers
                        slideButtonLess.setOnClickListener(slideButtonClickListener);
                        slideButtonMore.setOnClickListener(slideButtonClickListener);
                    }
                }
            }

            AlertDialog dialog = dialogBuilder.show();
            DisplayController.trackDialog(context, dialog);
        }
    }

    private void showHapticIntensityDialog() {
        // The local copy of the activity field is captured by the listeners below.
        final Activity activity = this.activity;
        final AlertDialog.Builder dialogBuilder = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(dialogBuilder);

        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_slider_setting, null);
        final TextView tvMessage2 = view.findViewById(R.id.message2);
        tvMessage2.setText(R.string.pref_haptic_feedback_intensity_title);

        // The dialog has no OK or cancel buttons. Each slider move saves at once, and closing the
        // dialog ends the edit.
        dialogBuilder
                .setTitle(R.string.dialogHapticIntensityTitle)
                .setView(view);

        // On dismissal the device vibrates once at the stored intensity, so the final value can be
        // felt, but only when the handler exists.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getHandler(SettingsDisplayFragment.this) != null) {
                    TrackingManager.vibrateWithAmplitude(Prefs.getHapticFeedbackIntensity());
                }
            }
        };

        dialogBuilder
                .setOnDismissListener(dismissListener);

        // Created with the fragment's handler. The slider listener restarts it on every change,
        // and it receives the dialog after show().
        final AutoDismisser autoDismisser = new AutoDismisser(handler);

        final TextView tv = view.findViewById(R.id.message);
        // The label starts from the stored intensity, written both to the preference and to the
        // dialog text.
        updateHapticIntensitySummary(Prefs.getHapticFeedbackIntensity(), tv);

        final Slider slider = view.findViewById(R.id.seekBar);
        if (slider != null) {

            // Slider position maps to intensity in milliseconds: minValue + position * stepSize
            final int minValue = 10;
            // Slider position p maps to 10 + 5 * p milliseconds. With 38 as the top position the
            // range is 10..200.
            final int stepSize = 5;
            final int maxStep = 38;
            final int currentValue = Prefs.getHapticFeedbackIntensity();

            // Integer division floors the step. A stored 47 gives (47-10)/5 = 7, which is shown as
            // position 7, meaning 45 once saved.
            final int step = (currentValue - minValue) / stepSize;

            slider.setValueTo(maxStep);
            // Stored values outside 10..200 are brought into the slider's range by MyUtils.clamp;
            // a stored 0 gives step -2, and 300 gives step 58, before clamping to 0..38.
            slider.setValue(MyUtils.clamp(0, step, maxStep));

            slider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider o, float f, boolean b) {
                    Slider s = o;
                    onSliderValue(s, f, b);
                }

                protected void onSliderValue(Slider slider, float value, boolean fromUser) {
                    // Turns the position back into milliseconds; position 7 gives 7 * 5 + 10 = 45,
                    // and position 38 gives 200.
                    final int mill = ((int) value) * stepSize + minValue;

                    // Prefs.initialize(activity) runs before each write. The value is saved and
                    // relabelled on every move, not on close.
                    Prefs.initialize(activity);
                    Prefs.setHapticFeedbackIntensity(mill);
                    refreshHapticIntensity(SettingsDisplayFragment.this, mill, tv);

                    // Restarted on every change, so the AutoDismisser is tied to the most recent
                    // slider move.
                    autoDismisser.start();
                }
            });
        }

        AlertDialog dialog = dialogBuilder.show();

        // The AutoDismisser receives the dialog only after show(); the slider's initial setValue
        // ran before its listener was added, so no start() has happened before this point.
        autoDismisser.setDialog(dialog);
        // Registers the dialog together with the same dismiss listener, so DisplayController is
        // aware of that listener.
        DisplayController.trackDialogListener(activity, dialog, dismissListener);
    }

    /**
     * Builds an indeterminate progress dialog for a copy operation and returns the builder. onStop
     * runs through ThreadUtils.runSafe when the negative button is pressed.
     */
    public static ProgressDialogBuilder showCopyingDialog(Activity activity, final Runnable onStop) {
        ProgressDialogBuilder db = UiUtils.createSettingsDialog(activity);

        db.setTitleText(AppUtils.getCachedString(R.string.dialogWaitTitle));
        db.setMessageText(AppUtils.getCachedString(R.string.dialogCopyingMessage));
        db.setIndeterminate(true);
        // Cancelable by back, but touching outside does not close it, so an accidental tap does
        // not leave the copy running with no dialog.
        db.setCancelable(true);
        db.setCanceledOnTouchOutside(false);

        db.setOnNegative(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThreadUtils.runSafe(onStop);
            }
        });

        db.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // The builder is built here and returned, so the caller keeps the handle for the rest of
        // the operation.
        db.build();

        return db;
    }

    /**
     * Clamps and keeps the working delay, then updates only the dialog label, since pref is null.
     * A preset of 7000 would become 5000, and a negative value 0.
     */
    private long setPocketDelay(TextView tv, long value) {
        pocketDelay = MyUtils.clampLong(0, value, 5000);
        long r = pocketDelay;

        updatePocketDelaySummary(r, null, tv);

        return r;
    }

    /**
     * Same as setPocketDelay with an upper bound of 600; 900 becomes 600.
     */
    private long setScreensaverTimeout(TextView tv, long value) {
        screensaverTimeout = MyUtils.clampLong(0, value, 10*60);
        long r = screensaverTimeout;

        updateScreensaverTimeoutSummary(r, null, tv);

        return r;
    }

    /**
     * Static accessors and actions from here on take the fragment explicitly and call its private
     * members. The anonymous listeners above reach the fragment through them with
     * SettingsDisplayFragment.this.
     */
    static Handler getHandler(SettingsDisplayFragment frag) {
        return frag.handler;
    }

    static void showDefaultColorLightDialogAction(SettingsDisplayFragment frag) {
        frag.showDefaultColorLightDialog();
    }

    static void showDefaultColorDarkDialogAction(SettingsDisplayFragment frag) {
        frag.showDefaultColorDarkDialog();
    }

    /**
     * The four reset actions are called in pairs from the default-scheme dialogs: background then
     * foreground, for one scheme at a time.
     */
    static void resetBgColor1Action(SettingsDisplayFragment fragment) {
        fragment.resetBgColor1();
    }

    static void resetBgColor2Action(SettingsDisplayFragment fragment) {
        fragment.resetBgColor2();
    }

    static void resetFgColor1Action(SettingsDisplayFragment fragment) {
        fragment.resetFgColor1();
    }

    static void resetFgColor2Action(SettingsDisplayFragment fragment) {
        fragment.resetFgColor2();
    }

    /**
     * Called from the OK handler of the pocket-delay dialog with both the preference and the live
     * text view.
     */
    static void refreshPocketDelay(SettingsDisplayFragment frag, final long value, Preference pref, TextView tv) {
        frag.updatePocketDelaySummary(value, pref, tv);
    }

    static void refreshScreensaverTimeout(SettingsDisplayFragment frag, final long value, Preference pref, TextView tv) {
        frag.updateScreensaverTimeoutSummary(value, pref, tv);
    }

    static void refreshMetersFont(SettingsDisplayFragment frag, final String value) {
        frag.updateMetersFontSummary(value);
    }

    static void refreshScreenOrientation(SettingsDisplayFragment frag, final int value) {
        frag.updateScreenOrientationSummary(value);
    }

    /**
     * Each unit refresh forwards to the matching update method, which rereads the preference by
     * key.
     */
    static void refreshDistance(SettingsDisplayFragment frag, final int value) {
        frag.updateDistanceSummary(value);
    }

    static void refreshSpeed(SettingsDisplayFragment frag, final int value) {
        frag.updateSpeedSummary(value);
    }

    static void refreshAltitude(SettingsDisplayFragment frag, final int value) {
        frag.updateAltitudeSummary(value);
    }

    static void refreshWeight(SettingsDisplayFragment frag, final int value) {
        frag.updateWeightSummary(value);
    }

    static void refreshOtherUnits(SettingsDisplayFragment frag, final int value) {
        frag.updateOtherUnitsSummary(value);
    }

    static void refreshPower(SettingsDisplayFragment frag, final int value) {
        frag.updatePowerSummary(value);
    }

    static void refreshEnergy(SettingsDisplayFragment frag, final int value) {
        frag.updateEnergySummary(value);
    }

    static void refreshSlope(SettingsDisplayFragment frag, final int value) {
        frag.updateSlopeSummary(value);
    }

    static void refreshBackgroundPattern(SettingsDisplayFragment frag, final int value) {
        frag.updateBackgroundPatternSummary(value);
    }

    static void refreshBackgroundTheme(SettingsDisplayFragment frag, final int value) {
        frag.updateBackgroundThemeSummary(value);
    }

    static void refreshAppVisualTheme(SettingsDisplayFragment frag, final int value) {
        frag.updateAppVisualThemeSummary(value);
    }

    static void refreshHudAxis(SettingsDisplayFragment frag, final int value) {
        frag.updateHudAxisSummary(value);
    }

    static void refreshFlashlightBlink(SettingsDisplayFragment frag, final int value) {
        frag.updateFlashlightBlinkSummary(value);
    }

    /**
     * The haptic dialog passes its text view, so both the preference and the dialog label change.
     */
    static void refreshHapticIntensity(SettingsDisplayFragment frag, final int value, TextView textView) {
        frag.updateHapticIntensitySummary(value, textView);
    }

    static void refreshSteadyScreenMode(SettingsDisplayFragment frag, final int value) {
        frag.updateSteadyScreenModeSummary(value);
    }

    static void refreshSteadyScreenImpl(SettingsDisplayFragment frag, final int value) {
        frag.updateSteadyScreenImplSummary(value);
    }

    static void refreshLanguage(SettingsDisplayFragment frag, final String value) {
        frag.updateLanguageSummary(value);
    }

    static void refreshPowermeterDisplayMode(SettingsDisplayFragment fragment, final int value) {
        fragment.updatePowermeterDisplayModeSummary(value);
    }

    static void refreshScreensaverDim(SettingsDisplayFragment frag, final int value) {
        frag.updateScreensaverDimSummary(value);
    }

    static void showHapticIntensityDialogAction(SettingsDisplayFragment frag) {
        frag.showHapticIntensityDialog();
    }

    /**
     * Returns the clamped value that is now stored in the working field, which is not always the
     * preset that was passed in.
     */
    static long setPocketDelayFromSlider(SettingsDisplayFragment frag, TextView tv, long value) {
        return frag.setPocketDelay(tv, value);
    }

    static long setScreensaverTimeoutFromSlider(SettingsDisplayFragment frag, TextView tv, long value) {
        return frag.setScreensaverTimeout(tv, value);
    }

    static void showPocketDelayDialogAction(SettingsDisplayFragment frag) {
        frag.showPocketDelayDialog();
    }

    static void showScreensaverTimeoutDialogAction(SettingsDisplayFragment frag) {
        frag.showScreensaverTimeoutDialog();
    }

    /**
     * Read by the OK handler, which calls it once to store the value and once to relabel; both
     * calls return the same field value.
     */
    static long getPocketDelay(SettingsDisplayFragment frag) {
        return frag.pocketDelay;
    }

    static long getScreensaverTimeout(SettingsDisplayFragment frag) {
        return frag.screensaverTimeout;
    }

    /**
     * Offers a choice between one file and a whole folder; either choice opens the system document
     * picker with the same callback, initial location and request code.
     */
    public static void showFilePickerDialog(final Activity activity, final Uri initialUri, final int resultCode, final Runnable onDocumentPicked) {
        final ListChoiceDialog dialog = new ListChoiceDialog(activity);

        dialog.setTitle(R.string.pref_maps_routes_files_title);

        dialog.addItem(R.string.menuChooseFile,
                new Runnable() {
                    @Override
                    public void run() {
                        openFilePicker(activity, onDocumentPicked, false, initialUri, resultCode);
                    }
                });

        dialog.addItem(R.string.menuChooseFolder,
                new Runnable() {
                    @Override
                    public void run() {
                        openFilePicker(activity, onDocumentPicked, true, initialUri, resultCode);
                    }
                });

        // The first item, choose file, is pre-checked.
        dialog.setCheckedItem(0);

        dialog.build();
    }

    /**
     * Opens the picker for reading only, by passing false for isWriting.
     */
    public static void openFilePicker(Activity activity, Runnable onActivityResult, boolean isFolder, Uri initialUri, int resultCode) {
        openDocumentPicker(activity, onActivityResult, isFolder, false, initialUri, resultCode);
    }

    /**
     * Opens the document picker with the read, persistable and prefix grants, plus the write grant
     * when isWriting is true. resultCode is used as the request code, so the activity's result
     * callback can identify the reply.
     */
    public static void openDocumentPicker(Activity activity, Runnable onActivityResult, final boolean isFolder, boolean isWriting, Uri initialUri, int resultCode) {
        try {
            // A folder uses ACTION_OPEN_DOCUMENT_TREE and a single document uses
            // ACTION_OPEN_DOCUMENT.
            String action = isFolder ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT;

            Intent intent = new Intent(action);

            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

            if (isWriting) {
                flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            }

            intent.addFlags(flags);

            if (!isFolder) {
                intent.setType("*/*");
            }

            // EXTRA_INITIAL_URI asks the picker to start at that location; with a null initialUri
            // the picker opens at its default location.
            if (initialUri != null) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
            }

            // The request code passed here is what arrives later in the activity's result
            // callback.
            activity.startActivityForResult(intent, resultCode);
        } catch (Exception e) {
        }
    }
}
