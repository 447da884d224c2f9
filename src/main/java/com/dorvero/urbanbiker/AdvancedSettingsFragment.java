/*
 * Binds the advanced settings screen to the stored app settings and writes changes back through
 * preference listeners. bindPreferences runs once after the XML preferences load and again on
 * every onStart, so each visible value is reloaded from AppPrefs or AppSettings. The pressure
 * offset entry opens a slider dialog with ±0.1 buttons. The slider, the buttons and the OK handler
 * share the static pressureOffset, and the result reaches AppPrefs only through the callback.
 * onStart and onStop register and remove this fragment as a back-press listener on the hosting
 * ActivitySettings.
 */
package com.dorvero.urbanbiker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.google.android.material.slider.Slider;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.InfoPreference;

import app.prefs.AppSettings;
import app.prefs.Prefs;
import app.tracking.DisplayController;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import lib.sublimis.utils.MyUtils;

public class AdvancedSettingsFragment extends BasePreferenceFragment {

    /**
     * Working value for the open pressure dialog, shared by the slider listener, the step buttons
     * and the OK handler. It is static, so all dialogs share one value, and each call of
     * showPressureOffsetDialog resets it.
     */
    private static volatile double pressureOffset = 0.0;

    /**
     * Shows a dialog for picking an offset between -10 and +30 hPa in 0.1 hPa steps. onSelected
     * receives the final rounded value only when OK is pressed; Cancel reports nothing.
     */
    public static void showPressureOffsetDialog(final Activity activity, double pressureOffsetHPa,
                        final MyUtils.Callback<Double> onSelected) {

        final double scaleHalfRange = 5.0;
        // 5.0 * 80 = 400 slider units over the 40 hPa span, so one unit is 0.1 hPa.
        final int scaleRange = (int) Math.round(scaleHalfRange * 80.0);

        // Seeded with the unrounded caller value, so OK without any change returns the input
        // unchanged.
        pressureOffset = pressureOffsetHPa;


        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(builder);

        @SuppressLint("InflateParams")
        View sliderSettingView = ViewUtils.getLayoutInflater(activity)
                .inflate(R.layout.dialog_slider_setting, null);

        // If inflation yields no view, no dialog is shown and onSelected is never called.
        if (sliderSettingView != null) {

            TextView legend2View = sliderSettingView.findViewById(R.id.message2);
            legend2View.setText(R.string.prefPressureSensorOffsetInfo);

            final TextView messageView = sliderSettingView.findViewById(R.id.message);


            builder.setTitle(R.string.prefPressureSensorOffsetTitle);
            builder.setView(sliderSettingView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onSelected != null) {
                        // Reports the shared value as last rounded by a slider move or button
                        // press, not the raw slider position.
                        onSelected.onResult(pressureOffset);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });


            // The label starts from the caller's value; no preference summary is touched here.
            updatePressureLabels(pressureOffsetHPa, null, messageView);


            // Slider covers offsets from -10 hPa to +30 hPa
            final Slider mSeekBar = sliderSettingView.findViewById(R.id.seekBar);
            if (mSeekBar != null) {
                // Removes listeners left on the slider before adding the one below.
                mSeekBar.clearOnChangeListeners();

                // Maps the offset to a slider position, (offset + 10) * 10. For example, 2.5 hPa
                // gives 125, and -15 hPa gives -50, which is clamped to 0.
                final int scaleMaxValue = (int) MyUtils
                        .clamp(0.0, (pressureOffsetHPa + 10.0) * scaleRange / 40.0, scaleRange);
                // The range is set before the value so the position falls inside it.
                mSeekBar.setValueTo(scaleRange);
                mSeekBar.setValue(scaleMaxValue);
                mSeekBar.addOnChangeListener(new Slider.OnChangeListener() {
                    @Override
                    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                        updateFromSlider(slider, value, fromUser);
                    }

                    public void updateFromSlider(@NonNull Slider slider, float fromValue, boolean fromUser) {
                        // Inverse of the mapping above. Position 125 gives 125 / 400 * 40 - 10 =
                        // 2.5 hPa.
                        double pressureHPa =
                                (double) fromValue / scaleRange * 40.0 - 10.0;

                        applyRoundedPressureOffset(messageView, pressureHPa);
                    }
                });
            }

            // Set up increase/decrease buttons
            final View sliderButtonsLayout = sliderSettingView.findViewById(R.id.slideButtonsLayout);
            if (sliderButtonsLayout != null) {
                ViewUtils.setVisibility(sliderButtonsLayout, View.VISIBLE);

                final View sliderButtonLess = sliderSettingView.findViewById(R.id.slideButtonLess);
                final View sliderButtonMore = sliderSettingView.findViewById(R.id.slideButtonMore);
                if (MyUtils.allNotNull(sliderButtonLess, sliderButtonMore)) {
                    View.OnClickListener sliderButtonsOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A click from any other view adds 0, which only re-rounds the current
                            // value.
                            double pressureOffsetHPaTemp = 0.0;
                            if (view == sliderButtonLess) {
                                pressureOffsetHPaTemp = -0.1;
                            }
                            else if (view == sliderButtonMore) {
                                pressureOffsetHPaTemp = 0.1;
                            }

                            // Steps from the shared value, not from the slider, so repeated clicks
                            // accumulate 0.1 each.
                            pressureOffsetHPaTemp += pressureOffset;
                            // Clamping keeps the value in range. At 30.0, a "more" click gives
                            // 30.1, which is stored back as 30.0.
                            pressureOffsetHPaTemp = applyRoundedPressureOffset(messageView, pressureOffsetHPaTemp);


                            if (mSeekBar != null) {
                                final int scaleValue = (int) MyUtils
                                        .clamp(0.0, (pressureOffsetHPaTemp + 10.0) * scaleRange / 40.0, scaleRange);
                                // Moves the slider to match. The value set here also runs the
                                // change listener above, which derives pressureOffset again from
                                // the slider position.
                                mSeekBar.setValue(scaleValue);
                            }
                        }
                    };
                    sliderButtonLess.setOnClickListener(sliderButtonsOnClickListener);
                    sliderButtonMore.setOnClickListener(sliderButtonsOnClickListener);
                }
            }


            // The dialog is shown and handed to DisplayController in one step.
            DisplayController.trackDialog(activity, builder.show());
        }
    }

    /**
     * Clamps to -10..30 hPa, rounds to one decimal, stores the result as the shared working value,
     * refreshes the dialog label and returns it. For example, 12.34 becomes 12.3, and -11.0
     * becomes -10.0.
     */
    private static double applyRoundedPressureOffset(TextView message, double pressureOffsetHPa) {
        // Round the value
        double result = MyUtils.clamp(-10.0, pressureOffsetHPa, 30.0);
        pressureOffset = MyUtils.round(result, 1);

        updatePressureLabels(pressureOffset, null, message);

        return pressureOffset;
    }

    /**
     * Pushes the ads mode into the list preference, if present, and refreshes its summary from the
     * entry arrays.
     */
    private void updateAdsMode(int val) {
        ListPreference adsModePref = (ListPreference) findPreference(Prefs.getKey(R.string.pref_ads_mode_key));
        if (adsModePref != null) {
            adsModePref.setValue(String.valueOf(val));
        }
        updateAdsModeSummary(val);
    }

    /**
     * Loads each preference from storage and installs listeners that write user changes back.
     * Blocks whose key is not found in the hierarchy are skipped.
     */
    private void bindPreferences() {
        updateBackKeyModeSummary(AppPrefs.getBackKeyMode());

        updateAdsMode(AppPrefs.getAdsMode());

        {
            // Only the preference summary is refreshed here; no dialog label is passed.
            updatePressureLabels(AppPrefs.getPressureSensorOffset(), findPreference(Prefs.getKey(R.string.prefPressureSensorOffsetKey)), null);
        }

        {
            final Preference hiddenFeaturesPref = findPreference(Prefs.getKey(R.string.prefHiddenFeaturesKey));

            // A long press toggles the hidden-features flag, shows its new true/false state as
            // text and vibrates for 300.
            if (hiddenFeaturesPref instanceof InfoPreference) {
                ((InfoPreference)hiddenFeaturesPref).setExternalLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AppPrefs.setHiddenFeatures(!AppPrefs.isHiddenFeatures());

                        TrackingManager.showErrorText(String.valueOf(AppPrefs.isHiddenFeatures()));
                        TrackingManager.vibrate(300);

                        // Returning true consumes the long press.
                        return true;
                    }
                });
            }
        }

        {
            final Preference notificationAlwaysPref = findPreference(Prefs.getKey(R.string.prefNotificationAlwaysKey));
            if (notificationAlwaysPref != null) {
                ((TwoStatePreference)notificationAlwaysPref).setChecked(AppPrefs.isNotificationAlways());

                // Returning true from these change listeners also lets the preference take the new
                // value itself.
                ActivitySettings.setPreferenceChangeListener(notificationAlwaysPref, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final Boolean val = (Boolean) newValue;
                        AppPrefs.setNotificationAlways(val);

                        return true;
                    }
                });
            }
        }

        {
            final Preference temperatureSensorDerivedPref = findPreference(Prefs.getKey(R.string.prefTemperatureSensorDerivedKey));
            if (temperatureSensorDerivedPref != null) {
                ((TwoStatePreference)temperatureSensorDerivedPref).setChecked(AppPrefs.isTemperatureSensorDerived());

                ActivitySettings.setPreferenceChangeListener(temperatureSensorDerivedPref, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final Boolean val = (Boolean) newValue;
                        AppPrefs.setTemperatureSensorDerived(val);

                        return true;
                    }
                });
            }
        }

        {
            final Preference mapsDisablePref = findPreference(Prefs.getKey(R.string.pref_maps_disable_key));
            if (mapsDisablePref != null) {
                ((TwoStatePreference)mapsDisablePref).setChecked(AppSettings.isMapsDisabled());

                ActivitySettings.setPreferenceChangeListener(mapsDisablePref, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        final Boolean val = (Boolean) newValue;
                        AppSettings.setMapsDisabled(val);
                        // Changing the maps setting also triggers TrackingManager.forceSync.
                        TrackingManager.forceSync();

                        return true;
                    }
                });
            }
        }


        {
            setPreferenceChangeListener(R.string.pref_ads_mode_key, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // ListPreference values arrive as strings, so the value arrays must hold
                    // integer text for this parse.
                    int val = Integer.parseInt((String) newValue);
                    AppPrefs.setAdsMode(val);

                    updateAdsModeSummary(val);

                    return true;
                }
            });
        }

        {
            final Preference prefBackKeyMode = findPreference(Prefs.getKey(R.string.pref_back_key_mode_key));
            if (prefBackKeyMode != null) {

                // The list selection and summary are both taken from the stored mode.
                int mode = AppPrefs.getBackKeyMode();
                ((ListPreference)prefBackKeyMode).setValue(String.valueOf(mode));
                updateBackKeyModeSummary(mode);


                ActivitySettings.setPreferenceChangeListener(prefBackKeyMode, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        int val = Integer.parseInt((String) newValue);
                        AppPrefs.setBackKeyMode(val);

                        updateBackKeyModeSummary(val);

                        return true;
                    }
                });
            }
        }


        {
            setPreferenceClickListener(R.string.prefPressureSensorOffsetKey, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Looked up once per click so the summary can be refreshed from the dialog
                    // callback.
                    final Preference pressureSensorOffsetPref = findPreference(Prefs.getKey(R.string.prefPressureSensorOffsetKey));
                    showPressureOffsetDialog(activity, AppPrefs.getPressureSensorOffset(), new MyUtils.Callback<Double>() {
                        @Override
                        public void onResult(Double obj) {
                            // Only a non-null result is stored.
                            if (obj != null) {
                                // Save value
                                AppPrefs.setPressureSensorOffset(obj);
                            }


                            // The summary is read back from AppPrefs, so it shows what was
                            // actually saved.
                            updatePressureLabels(AppPrefs.getPressureSensorOffset(), pressureSensorOffsetPref, null);
                        }
                    });


                    return true;
                }
            });
        }


        {
            setPreferenceClickListener(R.string.prefBatteryOptimizationKey, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Opens the system battery settings through TrackingManager.
                    TrackingManager.openBatterySettings(activity);
                    return true;
                }
            });
        }
    }

    /**
     * Helper that looks up a preference by resource key and attaches the listener; a missing key
     * is silently ignored.
     */
    private void setPreferenceChangeListener(int resId,
                                             Preference.OnPreferenceChangeListener preferenceChangeListener) {
        final Preference pref = findPreference(Prefs.getKey(resId));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(preferenceChangeListener);
        }
    }

    /**
     * Same lookup as above, for click listeners.
     */
    private void setPreferenceClickListener(int resId, Preference.OnPreferenceClickListener preferenceClickListener) {
        final Preference pref = findPreference(Prefs.getKey(resId));
        if (pref != null) {
            pref.setOnPreferenceClickListener(preferenceClickListener);
        }
    }


    /**
     * The summary is the entry in prefAdModes at the index where prefAdModesValues holds this
     * value.
     */
    private void updateAdsModeSummary(int adsModeValue) {
        final Preference modePref = findPreference(Prefs.getKey(R.string.pref_ads_mode_key));
        if (modePref != null) {
            modePref.setSummary(MyUtils.getArrayEntryForValue(context, adsModeValue,
                    R.array.prefAdModes,
                    R.array.prefAdModesValues));
        }
    }

    /**
     * Same lookup as the ads mode summary, using the back-key entry and value arrays.
     */
    private void updateBackKeyModeSummary(int backKeyMode) {
        final Preference prefBackKeyMode = findPreference(Prefs.getKey(R.string.pref_back_key_mode_key));
        if (prefBackKeyMode != null) {

            prefBackKeyMode.setSummary(MyUtils.getArrayEntryForValue(context, backKeyMode,
                    R.array.prefBackKeyModeEntries,
                    R.array.prefBackKeyModeValues));
        }
    }


    /**
     * Formats the offset with one decimal and the hPa unit, adding "+" only for positive values.
     * For example, 2.5 gives "+2.5" and 0 gives "0.0". Either target may be null, so one call can
     * update the preference summary, the dialog label, or both.
     */
    public static void updatePressureLabels(double pressureOffsetHPa, Preference pressureSensorOffsetPref, TextView messageView) {
        String labelHPa = AppUtils.getCachedString(R.string.unitHPa);
        String label1 = MyUtils.appendUnit((pressureOffsetHPa > 0) ? "+" + MyUtils.formatDecimal(pressureOffsetHPa, 1) : MyUtils.formatDecimal(pressureOffsetHPa, 1), labelHPa);

        if (pressureSensorOffsetPref != null) {
            pressureSensorOffsetPref.setSummary(label1);
        }

        ViewUtils.setText(messageView, label1);
    }


    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be ActivitySettings.
        final ActionBar actionBar = ((ActivitySettings)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_category_advanced_title);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Rebinding on each start reloads values that may have changed while the fragment was
        // stopped.
        bindPreferences();


        ((ActivitySettings)activity).addBackPressListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        ((ActivitySettings)activity).removeBackPressListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        // The preferences must be inflated before bindPreferences can find them.
        setPreferencesFromResource(R.layout.activity_settings_fragment_advanced, s);

        bindPreferences();
    }
}
