package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    private static void ok(AlertDialog dialog)
    {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings > Tracking > Power > energy parameters from the ride screen's drawer. */
    private static AlertDialog energyParams(ActivityMain main) throws Exception
    {
        ActivitySettings settings = SettingsScreensTest.openSettings(main).get();
        SettingsScreensTest.click(settings, R.string.pref_group_tracking_key);
        PreferenceFragmentCompat power = SettingsScreensTest.click(settings, R.string.pref_group_tracking_power_key);
        SettingsScreensTest.find(power, R.string.pref_energy_params_dummy_key).performClick();
        return latestDialog();
    }

    @Test
    public void energyParamsIgnoreBadNumbersAndClampTheRest() throws Exception
    {
        ActivityMain main = FromStart.start();
        double efficiency = Prefs.getEnergyCoefEfficiency();

        AlertDialog dialog = energyParams(main);
        ((EditText) dialog.findViewById(R.id.value1)).setText("abc");
        ((EditText) dialog.findViewById(R.id.value2)).setText("-5");
        ok(dialog);
        assertEquals(efficiency, Prefs.getEnergyCoefEfficiency(), 1e-12);
        assertEquals(0.0, Prefs.getEnergyCoefBmr(), 1e-12);

        dialog = energyParams(main);
        ((EditText) dialog.findViewById(R.id.value1)).setText("150");
        ok(dialog);
        assertEquals(1.0, Prefs.getEnergyCoefEfficiency(), 1e-12);
    }

    @Test
    public void numberDialogPassesOnlyParsableNumbers()
    {
        Activity activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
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
        ((EditText) dialog.findViewById(R.id.value)).setText("1,2.x");
        ok(dialog);
        assertEquals(0, numbers.size());

        NumberInputDialog good = new NumberInputDialog(activity, callback);
        good.setNumberValue(2.0);
        good.setPrecision(1);
        good.build();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("12.5");
        ok(dialog);
        assertEquals(1, numbers.size());
        assertEquals(12.5, numbers.get(0), 1e-12);
    }
}
