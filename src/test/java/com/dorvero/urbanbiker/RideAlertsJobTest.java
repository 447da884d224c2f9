package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.tracking.TrackingManager;

/**
 * A returning user's ride from the start (ride button, location-shadow fixes): the automatic bell
 * rings on a sharp slowdown and moving after a long pause sounds the alarm (what the device's sound
 * pools played).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RideAlertsJobTest.HeardSoundPool.class)
public class RideAlertsJobTest {
    /** The device's sound pools as Robolectric plays them, each kept once the app loads a sound into it. */
    @Implements(SoundPool.class)
    public static class HeardSoundPool extends ShadowSoundPool {
        static final Set<ShadowSoundPool> pools = ConcurrentHashMap.newKeySet();

        @Override
        @Implementation
        protected int load(Context context, int resId, int priority) {
            pools.add(this);
            return super.load(context, resId, priority);
        }
    }

    private static boolean played(int... sounds) {
        for (ShadowSoundPool pool : HeardSoundPool.pools) {
            for (int sound : sounds) if (pool.wasResourcePlayed(sound)) return true;
        }
        return false;
    }

    @Test
    public void theRideRingsOnASharpSlowdownAndAlarmsWhenMovingAfterALongPause() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        // Holding the control panel's auto-bell button switches the automatic bell on; the back button closes the panel.
        FromStart.longPress(FromStart.panelRow(main, R.id.autoBellSwitch));
        FromStart.back(main);
        FromStart.startRide(main);
        double latitude = FromStart.ride(46.0, 10, 0.00005);

        // From 5.5 m/s to 1.1 m/s: the automatic bell rings.
        latitude = FromStart.ride(latitude, 3, 0.00001);
        FromStart.settle(() -> played(R.raw.bell, R.raw.spurcycle, R.raw.horn, R.raw.yoohoo));
        assertTrue(played(R.raw.bell, R.raw.spurcycle, R.raw.horn, R.raw.yoohoo));

        // Holding the ride button pauses the ride; after 12 s standing still, moving on at 5.5 m/s sounds the alarm.
        FromStart.holdRideButton(main);
        assertTrue(FromStart.settle(TrackingManager::isPaused));
        for (int i = 0; i < 12; i++) FromStart.play(FromStart.fix(latitude, 14.5, 300, 0f));
        assertTrue(!played(R.raw.effect_alert_pause));
        FromStart.ride(latitude, 10, 0.00005);
        FromStart.settle(() -> played(R.raw.effect_alert_pause));
        assertTrue(played(R.raw.effect_alert_pause));
    }
}
