package app.map;

import static org.junit.Assert.assertTrue;



import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.map2.MapLayers;

/** The weather button on the ride screen's map card, from the start (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class MapWeatherTest {
    /** The weather button lays the newest radar frame over the map, from the tile server. */
    @Test
    public void weatherButtonShowsTheNewestRadarFrame() throws Exception {
        final List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            byte[] body = (path.endsWith(".json") ? "{\"host\":\"https://tilecache.rainviewer.com\",\"radar\":{\"past\":"
                    + "[{\"time\":1,\"path\":\"/v2/radar/old\"},{\"time\":2,\"path\":\"/v2/radar/new\"}]}}" : "tile").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MapLayers.mapServer = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ActivityMain main = MapControllerTest.start();
            MapController map = MapControllerTest.showMap(main);
            FromStart.back(main);
            // Radar shows below zoom 11: the rider pinches the map out.
            FromStart.seen(main.findViewById(R.id.mapView));
            map.getMap().moveCameraByGesture(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(8));
            MapControllerTest.openPanel(main);
            FromStart.tap(main.findViewById(R.id.weatherButton));
            FromStart.settleWithin(30, () -> paths.contains("/public/weather-maps.json") && map.getMap().getTileOverlays().size() > 1);

            MapControllerTest.topTile(map, 138, 90, 8);
            assertTrue(paths.toString(), paths.contains("/v2/radar/new/256/8/138/90/2/1_1.png"));
        } finally {
            MapLayers.mapServer = null;
            server.stop(0);
        }
    }
}
