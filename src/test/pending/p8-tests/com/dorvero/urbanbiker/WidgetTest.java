package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.dorvero.urbanbiker.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A home-screen widget shows its buttons, and its GPS button switches the ride's location mode. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void widgetButtonsReachTheRide() {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(Widget3Provider.class, R.layout.widget_layout);
        final View view = widgets.getViewFor(id);

        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetAppControlButtons).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.widgetAppControlButtonGps).getVisibility());

        view.findViewById(R.id.widgetAppControlButtonGps).performClick();
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.dorvero.urbanbiker.WidgetService.ACTION_GPS", sent.getAction());

        final int modeBefore = AppPrefs.getGpsMode();
        final WidgetService service = Robolectric.buildIntentService(WidgetService.class, sent).create().get();
        service.onStart(sent, 1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotEquals(modeBefore, AppPrefs.getGpsMode());
    }
}
