package com.dorvero.urbanbiker.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.prefs.Prefs;

/** Fences hide where the rider is inside them: the points recorded there walk a loop near the gate. */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    private static Location at(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(14.5);
        return l;
    }

    @Test
    public void theRealTrackResumesOnceTheRiderLeavesAFence() {
        Prefs.setFenceGuard(true);
        GeoFenceManager fences = new GeoFenceManager();
        fences.load();
        Location home = at(46.0);
        assertNotNull(fences.addFence(home, 300, 300, "home"));

        assertNull(fences.computeEvents(1_000L, at(45.99), 0, 5));
        fences.computeEvents(2_000_000_000L, at(46.0), 10, 5);
        assertTrue(fences.isInside());
        // Inside, the recorded points walk the guard's loop (the fence guard's job test); leaving the
        // fence hands the track back to the rider's real place.
        ArrayList<Track.TrackPoint> out = fences.computeEvents(60_000_000_000L, at(46.01), 30, 5);
        assertFalse(fences.isInside());
        assertEquals(46.01, out.get(out.size() - 1).location.getLatitude(), 1e-9);
    }
}
