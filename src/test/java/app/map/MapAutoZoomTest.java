package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The map's auto zoom, switched on in the maps settings, from the start (a JVM of its own: the map state is static). */
@RunWith(RobolectricTestRunner.class)
public class MapAutoZoomTest {
    /** Plays fixes one a second heading north at the given speed (m/s); returns the last latitude. */
    private static double ride(double latitude, int seconds, float speed) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            Location l = FromStart.fix(latitude += speed / 111_000.0, 14.5, 300, speed);
            l.setBearing(0f);
            FromStart.play(l);
        }
        return latitude;
    }

    /**
     * Settings > Maps > General > auto zoom: riding fast the map zooms out (14 at 14 m/s), slowing down it zooms in (17 at
     * 2 m/s). The provider picked there (OpenTopoMap, the ride screen's map showing Google's) gives the map its tiles.
     */
    @Test
    public void autoZoomFollowsTheSpeed() throws Exception {
        ActivityMain main = MapControllerTest.start();
        ActivityController<ActivitySettings> settings = MapControllerTest.mapSettings(main);
        MapControllerTest.tapSetting(settings, R.string.pref_group_general_key);
        MapControllerTest.tapSetting(settings, R.string.pref_map_autoZoom_key);
        MapControllerTest.tapSetting(settings, R.string.pref_mapOnlineProvider_key);
        MapControllerTest.pickProvider("OpenTopoMap");
        MapControllerTest.leaveSettings(main, settings);
        MapController map = MapControllerTest.showMap(main);
        assertNotNull(MapControllerTest.top(map));
        FromStart.back(main);
        FromStart.startRide(main);

        double latitude = ride(46.0, 10, 14f);
        FromStart.settle(() -> map.getMap().getCameraPosition().zoom == 14f);
        assertEquals(14f, map.getMap().getCameraPosition().zoom, 0.01f);

        ride(latitude, 10, 2f);
        FromStart.settle(() -> map.getMap().getCameraPosition().zoom == 17f);
        assertEquals(17f, map.getMap().getCameraPosition().zoom, 0.01f);
    }
}
