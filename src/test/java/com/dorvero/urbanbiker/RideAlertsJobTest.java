package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import com.dorvero.urbanbiker.ui.MeterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sound.SoundManager;
import app.tracking.TrackingManager;

/**
 * A returning user's ride from the start (ride button, location-shadow fixes): the ride screen shows
 * its meter cells, the automatic bell rings on a sharp slowdown and moving while the ride is paused
 * sounds the alarm (what the app's sound pools played, Robolectric's SoundPool shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class RideAlertsJobTest {
    /** The sound pool of one of the app's players (SoundManager's effect or bell player). */
    private static SoundPool pool(String player) throws Exception {
        java.lang.reflect.Field f = SoundManager.class.getDeclaredField(player);
        f.setAccessible(true);
        Object p = f.get(SoundManager.getInstance(App.getAppContext()));
        Class<?> c = p.getClass();
        while (c.getSuperclass() != Object.class) c = c.getSuperclass();
        java.lang.reflect.Field g = c.getDeclaredField("soundPool");
        g.setAccessible(true);
        return (SoundPool) g.get(p);
    }

    private static boolean played(String player, int... sounds) throws Exception {
        SoundPool pool = pool(player);
        for (int sound : sounds) if (pool != null && shadowOf(pool).wasResourcePlayed(sound)) return true;
        return false;
    }

    @Test
    public void theRideShowsItsMeterCellsRingsOnASharpSlowdownAndAlarmsWhenMovingWhilePaused() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        // Holding the control panel's auto-bell button switches the automatic bell on.
        main.findViewById(R.id.autoBellSwitch).performLongClick();
        FromStart.startRide(main);
        double latitude = FromStart.ride(46.0, 10, 0.00005);

        // The four meter cells under the speedometer are on screen, with the ride's values.
        ViewGroup cells = main.findViewById(R.id.elementsLayout);
        int shown = 0;
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (cell instanceof MeterView && cell.isShown() && !FromStart.drawnText(cell).isEmpty()) shown++;
        }
        assertTrue("meter cells shown: " + shown, shown == 4);

        // From 5.5 m/s to 1.1 m/s: the automatic bell rings.
        latitude = FromStart.ride(latitude, 3, 0.00001);
        FromStart.settle(() -> { try { return played("bellPlayer", R.raw.bell, R.raw.spurcycle, R.raw.horn, R.raw.yoohoo); } catch (Exception e) { return false; } });
        assertTrue(played("bellPlayer", R.raw.bell, R.raw.spurcycle, R.raw.horn, R.raw.yoohoo));

        // Holding the ride button pauses the ride; moving on at 5.5 m/s sounds the alarm.
        FromStart.holdRideButton(main);
        FromStart.settle(TrackingManager::isPaused);
        assertTrue(TrackingManager.isPaused());
        FromStart.ride(latitude, 10, 0.00005);
        FromStart.settle(() -> { try { return played("effectPlayer", R.raw.effect_alert_pause); } catch (Exception e) { return false; } });
        assertTrue(played("effectPlayer", R.raw.effect_alert_pause));
    }
}
