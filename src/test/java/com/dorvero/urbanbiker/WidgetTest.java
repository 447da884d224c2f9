package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.prefs.Prefs;
import app.tracking.TrackingManager;

/** The app-control widget during a ride: its roaring and auto-bell buttons toggle those sounds, and the ride goes on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static int icon(ShadowAppWidgetManager widgets, int id, int button) {
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    /** Presses a widget button as the launcher does, runs WidgetService on what it sends, and the ride service on what that sends. */
    private static void press(ShadowAppWidgetManager widgets, int id, int button, ServiceController<ServiceMain> ride) throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        widgets.getViewFor(id).findViewById(button).performClick();
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(WidgetService.class.getName(), sent.getComponent().getClassName());
        Robolectric.buildIntentService(WidgetService.class, sent).create().startCommand(0, 1);

        final Intent[] command = new Intent[1];
        assertTrue(FromStart.settlePatiently(() -> (command[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(ServiceMain.class.getName(), command[0].getComponent().getClassName());
        ride.withIntent(command[0]).startCommand(0, 2);
        FromStart.settle(() -> false);
    }

    @Test
    public void roaringAndAutoBellButtonsToggleDuringARideThatGoesOn() throws Exception {
        FromStart.grantLocation();
        final ActivityMain main = FromStart.start();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        final int id = widgets.createWidget(Widget3Provider.class, R.layout.widget_layout);
        assertEquals(R.drawable.btn_widget_app_launch_off, icon(widgets, id, R.id.widgetAppControlButtonAppLaunch));

        final ServiceController<ServiceMain> ride = FromStart.startRide(main);
        double latitude = FromStart.ride(46.0, 10, 0.00005);
        // The app's own threads take the ten fixes (44 m) in their time.
        assertTrue(FromStart.settlePatiently(() -> TrackingManager.getTotalDistance() > 40.0));
        assertTrue(FromStart.settlePatiently(() -> widgets.getViewFor(id).findViewById(R.id.widgetAppControlButtonRoaring).getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.btn_widget_app_launch, icon(widgets, id, R.id.widgetAppControlButtonAppLaunch));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widgetAppControlButtonAutoBell).getVisibility());

        final int roar = Prefs.getRoaringState();
        final boolean bell = Prefs.getBellAutomatic();
        final double distance = TrackingManager.getTotalDistance();

        press(widgets, id, R.id.widgetAppControlButtonRoaring, ride);
        press(widgets, id, R.id.widgetAppControlButtonAutoBell, ride);
        FromStart.settlePatiently(() -> Prefs.getRoaringState() != roar && Prefs.getBellAutomatic() != bell);
        assertNotEquals(roar, Prefs.getRoaringState());
        assertEquals(!bell, Prefs.getBellAutomatic());

        FromStart.ride(latitude, 10, 0.00005);
        assertTrue(TrackingManager.isTrackingActive());
        assertTrue(FromStart.settlePatiently(() -> TrackingManager.getTotalDistance() > distance + 30.0));
        assertTrue(FromStart.settlePatiently(() -> icon(widgets, id, R.id.widgetAppControlButtonRoaring) == (roar == 0 ? R.drawable.btn_notification_sound_roar : R.drawable.btn_notification_sound_roar_off)
                && icon(widgets, id, R.id.widgetAppControlButtonAutoBell) == (bell ? R.drawable.btn_notification_autoring_off : R.drawable.btn_notification_autoring_on)));
        assertEquals(bell ? R.drawable.btn_notification_autoring_off : R.drawable.btn_notification_autoring_on, icon(widgets, id, R.id.widgetAppControlButtonAutoBell));
    }
}
