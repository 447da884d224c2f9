/*
 * Shows the top-level settings menu from a preference resource and routes each entry to its
 * destination. onCreatePreferences loads the resource and binds click listeners. Some entries
 * replace this fragment in R.id.prefContainer with a sub-screen fragment on the back stack; others
 * open other screens through NavigationDrawer. onCreate initializes Prefs and, on a first creation
 * only, jumps straight to a sub-screen chosen by the launching intent's action. The licence-update
 * entry and its category are removed once LicenseManager reports any licence, and onResume
 * restores the action bar title.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.prefs.Prefs;
import app.tracking.LicenseManager;

import com.dorvero.urbanbiker.ui.NavigationDrawer;

import lib.sublimis.utils.MyUtils;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Host activity cached in onCreate. onResume casts it to ActivitySettings, and the
     * licence-update listener passes it to NavigationDrawer.
     */
    private Activity activity = null;
    private Context context = null;

    /**
     * Every listener returns true, so the click counts as handled. If a key has no preference in
     * the resource, findPreference returns null and that null is what reaches
     * ActivitySettings.setPreferenceClickListener.
     */
    private void bindPreferenceActions()
    {
        // Menu screen
        {
            bindClickListener(R.string.pref_group_display_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      showDisplayPrefs();
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_display_map_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      showMapPrefs();
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_sounds_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      showSoundPrefs();
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_tracking_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      showTrackingPrefs();
                                      return true;
                                  }
                              });

            {
                // The storage entry is bound inline instead of through bindClickListener, but the
                // lookup and the call are the same.
                final Preference pref = findPreference(
                        getString(R.string.pref_group_storage_key));

                ActivitySettings.setPreferenceClickListener(
                        pref,
                        new Preference.OnPreferenceClickListener()
                        {
                            @Override
                            public boolean onPreferenceClick(Preference preference)
                            {
                                NavigationDrawer.openStorage(getActivity());
                                return true;
                            }
                        });
            }

            bindClickListener(R.string.pref_group_advanced_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      showAdvancedPrefs();
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_sensors_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      NavigationDrawer.openSensors(getActivity());
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_profiles_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      NavigationDrawer.openProfiles(getActivity());
                                      return true;
                                  }
                              });

            bindClickListener(R.string.pref_group_cloudAccounts_key,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      NavigationDrawer.openCloudAccounts(getActivity());
                                      return true;
                                  }
                              });

            bindClickListener(R.string.prefLicenseUpdateKey,
                              new Preference.OnPreferenceClickListener()
                              {
                                  @Override
                                  public boolean onPreferenceClick(Preference preference)
                                  {
                                      // Uses the cached activity field rather than getActivity(),
                                      // unlike the other NavigationDrawer entries.
                                      NavigationDrawer.openLicenses(activity);
                                      return true;
                                  }
                              });

            // When any licence is held, the update entry is removed from its category first and
            // then the category itself is removed from the screen. Each removal swallows its own
            // failures, so a key that is not found leaves the menu unchanged.
            if(LicenseManager.hasAnyLicense())
            {
                removePrefFromGroup(R.string.prefCategoryLicenseUpdateKey, R.string.prefLicenseUpdateKey);
                removePref(getPreferenceScreen(), R.string.prefCategoryLicenseUpdateKey);
            }


        }
    }

    private void showAdvancedPrefs()
    {
        showPrefFragment(new AdvancedSettingsFragment());
    }

    private void showDisplayPrefs()
    {
        showPrefFragment(new SettingsDisplayFragment());
    }

    private void showTrackingPrefs()
    {
        showPrefFragment(new GpsSettingsFragment());
    }

    private void showMapPrefs()
    {
        showPrefFragment(new MapsSettingsFragment());
    }

    /**
     * Replaces whatever is in R.id.prefContainer and adds the transaction to the back stack with
     * no name, so Back returns to this menu.
     */
    private void showPrefFragment(PreferenceFragmentCompat f)
    {
        getFragmentManager().beginTransaction()
                            .replace(R.id.prefContainer, f)
                            .addToBackStack(null)
                            .commit();
    }

    private void showSoundPrefs()
    {
        showPrefFragment(new SoundSettingsFragment());
    }

    /**
     * Keys here come from Prefs.getKey, not from getString as in bindClickListener. Nothing is
     * removed unless both the category and the preference are found, and any exception is caught
     * and dropped.
     */
    private void removePrefFromGroup(int groupKeyResId, int prefKeyResId)
    {
        try
        {
            final String groupKey = Prefs.getKey(groupKeyResId);
            final PreferenceCategory group = findPreference(groupKey);

            final String prefKey = Prefs.getKey(prefKeyResId);
            final Preference pref = findPreference(prefKey);

            if (group != null && pref != null)
            {
                group.removePreference(pref);
            }
        }
        catch (Exception e)
        {
            // Ignored
        }
    }

    /**
     * Removes a preference that sits directly on the given screen. A null screen or a preference
     * that is not found does nothing.
     */
    private void removePref(PreferenceScreen s, int prefKeyResId)
    {
        try
        {
            final String prefKey = Prefs.getKey(prefKeyResId);
            final Preference pref = findPreference(prefKey);

            if (s != null && pref != null)
            {
                s.removePreference(pref);
            }
        }
        catch (Exception e)
        {
            // Ignored
        }
    }

    /**
     * Uses the string resource's text as the preference key.
     */
    private void bindClickListener(int prefKeyResId, Preference.OnPreferenceClickListener listener)
    {
        final Preference pref = findPreference(getString(prefKeyResId));

        ActivitySettings.setPreferenceClickListener(pref, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        context = activity;

        // Prefs is initialized with the host context before any intent routing that may open a
        // sub-screen.
        Prefs.initialize(context);

        // Routing happens only on a first creation. After recreation the fragment manager restores
        // the back stack itself, so routing again would push a second copy of the sub-screen.
        if (savedInstanceState == null)
        {
            final Intent intent = activity.getIntent();
            if (intent != null)
            {
                final String sourceAction = intent.getAction();

                // The power-parameters and tracking actions open the tracking screen. The general,
                // screen-saver, steady-screen and units actions open the display screen, the three
                // maps actions open the map screen, and the sound action opens the sound screen.
                // Any other action leaves the top menu showing.
                if (MyUtils.stringEquals("com.dorvero.intent.action.settingsPowerParams", sourceAction))
                {
                    showTrackingPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsDisplayGeneral", sourceAction))
                {
                    showDisplayPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsDisplayScreenSaver", sourceAction))
                {
                    showDisplayPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsDisplaySteadyScreen", sourceAction))
                {
                    showDisplayPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsUnits", sourceAction))
                {
                    showDisplayPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsMaps", sourceAction))
                {
                    showMapPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsMapsOffline", sourceAction))
                {
                    showMapPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsMapsWeather", sourceAction))
                {
                    showMapPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsTracking", sourceAction))
                {
                    showTrackingPrefs();
                }
                else if (MyUtils.stringEquals("com.dorvero.intent.action.settingsSound", sourceAction))
                {
                    showSoundPrefs();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The cast requires the host to be an ActivitySettings.
        ActivitySettings act = (ActivitySettings) this.activity;

        final ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null)
        {
            // The title is set on every resume, so it is written again whenever this menu comes
            // back, for example after Back from a sub-screen.
            actionBar.setTitle(R.string.settingsTitle);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Listeners are bound only after the resource is loaded, because each findPreference call
        // searches the loaded hierarchy.
        setPreferencesFromResource(R.layout.activity_settings_fragment, rootKey);

        bindPreferenceActions();
    }
}
