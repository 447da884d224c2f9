/*
 * Checks that the app-control widget's roaring and auto-bell buttons flip their icons while a ride
 * keeps tracking, and that a screen orientation picked in Settings survives the round trip through
 * the home screen. The test reads the orientation summary before and after picking landscape,
 * places a widget, starts a ride and feeds it fixes, then presses both buttons from a plain home
 * activity. Each press is carried by hand along the chain the app uses: the tap starts
 * WidgetService, and WidgetService starts ServiceMain with a command. That command is delivered to
 * the same ServiceController the ride already runs in. Widget state is read from the
 * ShadowAppWidgetManager view and ride state from TrackingManager's statics.
 */
package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.prefs.Prefs;
import app.tracking.TrackingManager;

/**
 * The app-control widget during a ride: its roaring and auto-bell buttons toggle those sounds, the ride goes on, and
 * the app's settings (the screen orientation picked in Settings) stay.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Compares icons by the drawable resource id the ImageView was created from, not by pixels, so
     * each result can be matched against R.drawable constants.
     */
    private static int icon(ShadowAppWidgetManager widgets, int id, int button) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a widget button on the home screen, runs WidgetService on what it sends, and the ride service on what that sends. */
    private static void press(ShadowAppWidgetManager widgets, int id, int button, ServiceController<ServiceMain> ride) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        // Clears earlier started services, such as the ride's own start, so the next one taken is
        // the one this tap sends.
        shadowOf(app).clearStartedServices();
        FromStart.tap(widgets.getViewFor(id).findViewById(button));
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), sent.getComponent().getClassName());
        // Runs WidgetService with flags 0 and start id 1 on the tap's intent; nothing runs it
        // otherwise, so its follow-up command would never be sent.
        Robolectric.buildIntentService(WidgetService.class, sent).create().startCommand(0, 1);

        // A one-slot array lets the polling lambda store the intent it finds.
        final Intent[] command = new Intent[1];
        assertTrue(FromStart.settlePatiently(() -> (command[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(ServiceMain.class.getName(), command[0].getComponent().getClassName());
        // Hands the command to the running ride's controller, so the ServiceMain instance that is
        // tracking handles it instead of a fresh one.
        ride.withIntent(command[0]).startCommand(0, 2);
        // The condition never holds, so nothing ends the wait early and queued work gets time to
        // run before the next press.
        FromStart.settle(() -> false);
    }

    /** The summary of the screen orientation row in Settings > Display > General (opened from the drawer and left). */
    private static String orientation(ActivityMain main, String pick) throws Exception {
        // Each call opens Settings anew and leaves it before returning, so calls can be repeated
        // against the same main screen.
        final ActivityController<ActivitySettings> settings = SettingsScreensTest.openSettings(main);
        SettingsScreensTest.click(settings.get(), R.string.pref_group_display_key);
        final PreferenceFragmentCompat general = SettingsScreensTest.click(settings.get(), R.string.pref_group_display_general_key);
        if (pick != null) {
            FromStart.tapPreference(general, Prefs.getKey(R.string.pref_screen_orientation_key));
            final ListView choices = SettingsScreensTest.latestDialog().getListView();
            for (int i = 0; i < choices.getCount(); i++) {
                // Taps every row whose text equals pick; with no match nothing is tapped and the
                // summary stays as it was.
                if (pick.contentEquals(String.valueOf(choices.getItemAtPosition(i)))) FromStart.tapRow(choices, i);
            }
            FromStart.settle(() -> false);
        }
        // The summary is read before leave, while the fragment is still showing.
        final String summary = String.valueOf(SettingsScreensTest.find(general, R.string.pref_screen_orientation_key).getSummary());
        SettingsScreensTest.leave(settings);
        return summary;
    }

    @Test
    public void roaringAndAutoBellButtonsToggleDuringARideThatGoesOn() throws Exception {
        FromStart.grantLocation();
        final ActivityMain main = FromStart.start();
        // A null pick only reads the current summary, the value before any choice.
        final String auto = orientation(main, null);
        final String landscape = orientation(main, main.getString(R.string.dialogScreenOrientationLandscape));
        // The two summaries must differ; otherwise the equality check at the end could pass on the
        // default alone.
        assertNotEquals(auto, landscape);

        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        final int id = widgets.createWidget(Widget3Provider.class, R.layout.widget_layout);
        // Before a ride, the app-launch button shows its off icon.
        assertEquals(R.drawable.btn_widget_app_launch_off, icon(widgets, id, R.id.widgetAppControlButtonAppLaunch));

        final ServiceController<ServiceMain> ride = FromStart.startRide(main);
        // ride returns the latitude it stopped at, so the second leg can continue from there.
        double latitude = FromStart.ride(46.0, 10, 0.00005);
        // The app's own threads take the ten fixes (44 m) in their time.
        assertTrue(FromStart.settlePatiently(() -> TrackingManager.getTotalDistance() > 40.0));
        // The roaring button only becomes visible once the widget reflects the running ride, so
        // the test waits for it before reading icons.
        assertTrue(FromStart.settlePatiently(() -> widgets.getViewFor(id).findViewById(R.id.widgetAppControlButtonRoaring).getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.btn_widget_app_launch, icon(widgets, id, R.id.widgetAppControlButtonAppLaunch));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widgetAppControlButtonAutoBell).getVisibility());

        // Icons and distance are captured before the presses, as the baseline the later waits
        // compare against.
        final int roar = icon(widgets, id, R.id.widgetAppControlButtonRoaring);
        final int bell = icon(widgets, id, R.id.widgetAppControlButtonAutoBell);
        final double distance = TrackingManager.getTotalDistance();

        // Home: the launcher's screen (a plain one here) shows the widget.
        final ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        // The widget's view goes into a real activity window so FromStart.tap acts on an attached
        // view.
        home.get().setContentView(widgets.getViewFor(id));
        press(widgets, id, R.id.widgetAppControlButtonRoaring, ride);
        press(widgets, id, R.id.widgetAppControlButtonAutoBell, ride);

        // Continues north from the last fix, so the track grows instead of jumping back.
        latitude = FromStart.ride(latitude, 10, 0.00005);
        assertTrue(TrackingManager.isTrackingActive());
        // The 30 m threshold sits below what ten more fixes add, leaving margin for how the app
        // sums them.
        assertTrue(FromStart.settlePatiently(() -> TrackingManager.getTotalDistance() > distance + 30.0));
        // Both icons must change; waiting on only one could pass while the other press was still
        // being handled.
        assertTrue(FromStart.settlePatiently(() -> icon(widgets, id, R.id.widgetAppControlButtonRoaring) != roar
                && icon(widgets, id, R.id.widgetAppControlButtonAutoBell) != bell));
        // The bell must have flipped rather than simply changed: if it was autoring_on it must now
        // be autoring_off, and from any other icon it must be autoring_on.
        assertEquals(bell == R.drawable.btn_notification_autoring_on ? R.drawable.btn_notification_autoring_off : R.drawable.btn_notification_autoring_on,
                icon(widgets, id, R.id.widgetAppControlButtonAutoBell));

        // Back to the app: the orientation picked stays.
        home.pause().stop().destroy();
        // With the home activity destroyed, the summary must still be the landscape one picked at
        // the start.
        assertEquals(landscape, orientation(main, null));
    }
}
