package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.Prefs;

import com.dorvero.urbanbiker.ui.NumberInputDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules the settings rest on: typed numbers that do not parse change nothing, and values out of
 * range are clamped (the energy parameters as the settings open them from the ride screen).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest
{
    @After
    public void closeWindows()
    {
        FromStart.closeWindows();
    }

    private static AlertDialog latestDialog()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    /** Opens Settings > Tracking > Power from the ride screen's drawer and taps its energy parameters row. */
    private static ActivityController<ActivitySettings> energyParams(ActivityMain main) throws Exception
    {
        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_key);
        PreferenceFragmentCompat power = SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_power_key);
        FromStart.tapPreference(power, Prefs.getKey(R.string.pref_energy_params_dummy_key));
        return settings;
    }

    private static String field(AlertDialog dialog, int id)
    {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** Typed in the energy parameters' dialog: a number that does not parse changes nothing, a negative BMR is 0, an efficiency over 100 % is 100 %. */
    @Test
    public void energyParamsIgnoreBadNumbersAndClampTheRest() throws Exception
    {
        ActivityMain main = FromStart.start();
        ActivityController<ActivitySettings> settings = energyParams(main);
        AlertDialog dialog = latestDialog();
        String efficiency = field(dialog, R.id.value1);
        FromStart.seen((EditText) dialog.findViewById(R.id.value1)).setText("abc");
        FromStart.seen((EditText) dialog.findViewById(R.id.value2)).setText("-5");
        SettingsScreensTest.ok(dialog);
        SettingsScreensTest.leave(settings);

        settings = energyParams(main);
        dialog = latestDialog();
        assertEquals(efficiency, field(dialog, R.id.value1));
        assertEquals("0", field(dialog, R.id.value2));
        FromStart.seen((EditText) dialog.findViewById(R.id.value1)).setText("150");
        SettingsScreensTest.ok(dialog);
        SettingsScreensTest.leave(settings);

        energyParams(main);
        assertEquals("100", field(latestDialog(), R.id.value1));
    }

    @Test
    public void numberDialogPassesOnlyParsableNumbers() throws Exception
    {
        // On the settings screen as the ride screen's drawer opens it.
        Activity activity = SettingsScreensTest.openSettings(FromStart.start()).get();
        final List<Double> numbers = new ArrayList<Double>();
        NumberInputDialog.NumberCallback callback = new NumberInputDialog.NumberCallback()
        {
            @Override
            public void onNumberChanged(double newNumber)
            {
                numbers.add(newNumber);
            }
        };

        NumberInputDialog bad = new NumberInputDialog(activity, callback);
        bad.setNumberValue(2.0);
        bad.build();
        AlertDialog dialog = latestDialog();
        FromStart.seen((EditText) dialog.findViewById(R.id.value)).setText("1,2.x");
        SettingsScreensTest.ok(dialog);
        assertEquals(0, numbers.size());
    }
}
