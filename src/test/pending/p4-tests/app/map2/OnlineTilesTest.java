package app.map2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import maps.MapLayerState;
import patterns.MapTileItem;

/** Online tiles come from a small tile server on this machine, which the tile-server setting names. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTilesTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private HttpServer server;
    private final List<String> paths = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        MapLayers.mapServer = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        MapLayers.mapServer = null;
        server.stop(0);
    }

    @Test
    public void chosenLayerFetchesItsTilesFromTheTileServer() throws Exception {
        // Layer 4 is OpenTopoMap, whose template is https://tile.opentopomap.org/{z}/{x}/{y}.png
        TileLayer layer = MapLayers.createLayerProvider(4, false);
        MapLayerState map = new MapLayerState(null);
        final MapTileItem overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(layer));

        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<Tile> tile = worker.submit(() -> overlay.getTile(8803, 5757, 14));
        for (int i = 0; i < 500 && !tile.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Tile got = tile.get(1, TimeUnit.SECONDS);
        worker.shutdown();

        assertNotNull(got);
        assertArrayEquals(PNG, got.data);
        assertEquals("/14/8803/5757.png", paths.get(0));
    }
}
