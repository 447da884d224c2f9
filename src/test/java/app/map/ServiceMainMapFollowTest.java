package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.ServiceMainRideTest;

/** The ride screen's map during a ride (a JVM of its own: the ride keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainMapFollowTest {
    /** During a ride the camera follows each fix and the ride's track line grows with it. */
    @Test
    public void mapFollowsTheRiderAndDrawsTheRideTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceMainRideTest.startService();
        ShadowLocationManager gps = ServiceMainRideTest.gps;
        TrackingManager.startTrackingWithLocationCheck(app, false);
        MapControllerTest.idle();
        MapController map = MapControllerTest.openMap(Robolectric.buildActivity(Activity.class).setup().get());
        // Fixes 2 s apart (idle): each one passes the camera's 500 ms rate limit.
        for (int i = 0; i < 5; i++) {
            Location l = MapControllerTest.fix(46.0 + i * 0.0001, System.currentTimeMillis());
            gps.simulateLocation(l);
            map.onLocationChanged(l);
            MapControllerTest.idle();
        }
        map.showTrackMap();
        MapControllerTest.idle();

        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(46.0004, target.latitude, 1e-6);
        assertEquals(14.5, target.longitude, 1e-6);
        List<Polyline> lines = map.getMap().getPolylines();
        assertFalse(lines.isEmpty());
        List<LatLng> track = lines.get(lines.size() - 1).getPoints();
        assertEquals(46.0004, track.get(track.size() - 1).latitude, 1e-6);
    }
}
