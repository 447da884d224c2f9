package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.dorvero.urbanbiker.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The app-control widget opens the ride screen, shows the ride's GPS state, and its GPS button reaches the ride through WidgetService. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static int gpsIcon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.widgetAppControlButtonGps)).getDrawable()).getCreatedFromResId();
    }

    /** Presses a button of the widget and runs the service intent it sends: returns what the service starts next. */
    private static Intent press(ShadowAppWidgetManager widgets, int id, int button, String action) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        widgets.getViewFor(id).findViewById(button).performClick();
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        Robolectric.buildIntentService(WidgetService.class, sent).create().get().onHandleIntent(sent);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void widgetOpensTheRideScreenAndSendsItsGpsButtonToTheRide() {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<ServiceMain> ride = Robolectric.buildService(ServiceMain.class).create();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(Widget3Provider.class, R.layout.widget_layout);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widgetAppControlButtonRoaring).getVisibility());

        press(widgets, id, R.id.widgetAppControlButtonAppLaunch, "com.dorvero.urbanbiker.WidgetService.ACTION_APP_LAUNCH");
        assertEquals(ActivityMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        final Intent command = press(widgets, id, R.id.widgetAppControlButtonGps, "com.dorvero.urbanbiker.WidgetService.ACTION_GPS");
        assertEquals(ServiceMain.class.getName(), command.getComponent().getClassName());
        assertEquals(11, command.getIntExtra("com.dorvero.urbanbiker.COMMAND", 0));
        ride.destroy();
    }

    @Test
    public void withoutTheRideServiceGpsButtonResetsTheLocationModeAndRedraws() {
        Robolectric.buildService(ServiceMain.class).create().destroy();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        AppPrefs.setGpsMode(2);
        final int id = widgets.createWidget(Widget3Provider.class, R.layout.widget_layout);
        assertEquals(R.drawable.btn_notification_gps_rec_icon, gpsIcon(widgets.getViewFor(id)));

        press(widgets, id, R.id.widgetAppControlButtonGps, "com.dorvero.urbanbiker.WidgetService.ACTION_GPS");
        assertEquals(1, AppPrefs.getGpsMode());
        assertEquals(R.drawable.btn_gps_stop_icon, gpsIcon(widgets.getViewFor(id)));
    }
}
