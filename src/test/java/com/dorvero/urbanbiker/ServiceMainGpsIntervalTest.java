package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.location.LocationRequest;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import app.prefs.Prefs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The GPS update setting is the interval a ride asks the GPS for (own JVM: the ride stays in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainGpsIntervalTest
{
    /** The interval of the app's latest GPS request, -1 with none. */
    private static long gpsInterval()
    {
        List<LocationRequest> requests = FromStart.gps().getLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.isEmpty() ? -1L : requests.get(requests.size() - 1).getIntervalMillis();
    }

    /** Set in Settings > Tracking > General during a ride: "1 s" is a fix every 1000 ms. */
    @Test
    public void gpsUpdateSettingIsTheIntervalOfTheGpsRequests() throws Exception
    {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        FromStart.startRide(main);
        FromStart.settle(() -> gpsInterval() > 0);
        // 0.75 s, the first setting: a fix every 750 ms.
        assertEquals(750L, gpsInterval());

        ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_key);
        PreferenceFragmentCompat general = SettingsScreensTest.click(settings.get(), R.string.pref_group_tracking_general_key);
        FromStart.tapPreference(general, Prefs.getKey(R.string.pref_gps_update_freq_key));
        AlertDialog slider = SettingsScreensTest.latestDialog();
        FromStart.tap(slider.findViewById(R.id.slideButtonMore)); // 0.75 s is followed by 1 s
        // The dialog has no buttons: it closes itself once left alone.
        FromStart.settle(() -> !slider.isShowing());
        // The preference's title shows the setting.
        String title = String.valueOf(SettingsScreensTest.find(general, R.string.pref_gps_update_freq_key).getTitle());
        assertTrue(title, title.endsWith(" 1 s"));
        SettingsScreensTest.leave(settings);

        FromStart.settle(() -> gpsInterval() == 1000L);
        assertEquals(1000L, gpsInterval());
    }
}
