package com.dorvero.urbanbiker.mediacontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracking.MediaSessionHandler;

/**
 * The media-control listener: once the user enables it, the ride screen's media handler may read
 * the active media sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControlTest {
    @Test
    public void enabledListenerOpensMediaSessionsToTheRideScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        assertFalse(NotificationListener.isListenerEnabled());

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        assertTrue(NotificationListener.isListenerEnabled());

        MediaSessionHandler.shouldUpdate(System.nanoTime() + 10_000_000_000L);
        assertTrue(MediaSessionHandler.isEnabled());
    }
}
