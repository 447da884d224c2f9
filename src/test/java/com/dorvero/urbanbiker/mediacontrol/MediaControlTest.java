package com.dorvero.urbanbiker.mediacontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Color;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.MediaSessionHandler;
import app.tracking.TrackingManager;

/** Once the user enables the media-control listener, the ride screen's media meter follows the media sessions. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    @Test
    public void enabledListenerOpensMediaSessionsToTheRideScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        assertFalse(MediaSessionHandler.isEnabled());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        assertEquals(Color.LTGRAY, (int) TrackingManager.getMeterOutput().getColorValue());
    }
}
