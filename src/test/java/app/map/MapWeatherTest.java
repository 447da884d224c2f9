package app.map;

import static org.junit.Assert.assertTrue;



import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import maps.server.MapServer;

/** The weather button on the ride screen's map card, from the start (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class MapWeatherTest {
    /** The weather button lays the newest radar frame over the map, from the tile server. */
    @Test
    public void weatherButtonShowsTheNewestRadarFrame() throws Exception {
        MapServer server = new MapServer();
        System.setProperty("urbanbiker.mapServer", server.getBaseUrl());
        try {
            ActivityMain main = MapControllerTest.start();
            MapController map = MapControllerTest.showMap(main);
            FromStart.back(main);
            // Radar shows below zoom 11: the rider pinches the map out.
            FromStart.seen(main.findViewById(R.id.mapView));
            map.getMap().moveCameraByGesture(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(8));
            MapControllerTest.openPanel(main);
            long before = System.currentTimeMillis() / 1000 / 600 * 600;
            FromStart.tap(main.findViewById(R.id.weatherButton));
            FromStart.settleWithin(30, () -> server.getAsked().contains("/public/weather-maps.json") && map.getMap().getTileOverlays().size() > 1);

            MapControllerTest.topTile(map, 138, 90, 8);
            // The newest frame of the list, the last whole ten minutes of the clock when it was asked.
            long after = System.currentTimeMillis() / 1000 / 600 * 600;
            assertTrue(server.getAsked().toString(), server.getAsked().stream().anyMatch(p -> p.matches("/v2/radar/(" + before + "|" + after + ")/256/8/138/90/2/1_1.png")));
        } finally {
            System.clearProperty("urbanbiker.mapServer");
            server.stop();
        }
    }
}
