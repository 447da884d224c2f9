package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvero.urbanbiker.ServiceMain;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import android.view.View;
import android.widget.TextView;

import app.map2.MapLayers;
import patterns.MapTileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;

import app.tracking.TrackingManager;

/** The ride screen's map: MapController joined to a MapView the way ActivityMain joins it. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {
    public static Location fix(double latitude, long millis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(14.5);
        l.setAccuracy(5f);
        l.setSpeed(5f);
        l.setTime(millis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** ActivityMain's map: its show task turns following and the location layer on. */
    static MapController openMap(Activity activity) throws InterruptedException {
        MapView view = new MapView(activity);
        activity.setContentView(view);
        final MapController[] map = new MapController[1];
        map[0] = new MapController(activity, () -> {
            map[0].centerOnUser(0);
            MapController.setAutoFollow(map[0], true);
            map[0].enableMyLocation();
        }, null, true);
        map[0].setupMap(view, null, true);
        idle();
        assertTrue(map[0].isMapReady());
        return map[0];
    }

    /** Tiles come from the server that the map-server setting names, through the layer's own template. */
    @Test
    public void chosenLayerFetchesItsTilesFromTheTileServer() throws Exception {
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
        final byte[] png = image.toByteArray();
        final List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        MapLayers.mapServer = "http://localhost:" + server.getAddress().getPort();
        try {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            MapController map = openMap(activity);
            map.showMapDialogFull(null, null, true);
            idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
            RecyclerView list = dialog.getDialog().findViewById(com.dorvero.urbanbiker.R.id.recycler_view);
            // Tall enough for every card of the list; the cards fill in their titles a moment later.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 50000);
            View[] cards = new View[list.getChildCount()];
            for (int i = 0; i < cards.length; i++) cards[i] = list.getChildAt(i);
            idle();
            View topo = null;
            for (View card : cards) {
                TextView title = card.findViewById(com.dorvero.urbanbiker.R.id.text1);
                if ("OpenTopoMap".contentEquals(title.getText())) topo = card;
            }
            topo.performClick();
            idle();

            List<TileOverlay> overlays = map.getMap().getTileOverlays();
            final MapTileItem overlay = (MapTileItem) overlays.get(overlays.size() - 1);
            ExecutorService worker = Executors.newSingleThreadExecutor();
            Future<Tile> tile = worker.submit(() -> overlay.getTile(8803, 5757, 14));
            for (int i = 0; i < 300 && !tile.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Tile got = tile.get(1, TimeUnit.SECONDS);
            worker.shutdown();
            // A high-resolution map stitches the four tiles of the next zoom level into one.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("/15/17606/11514.png", "/15/17607/11514.png",
                    "/15/17606/11515.png", "/15/17607/11515.png")), new java.util.HashSet<>(paths));
            assertEquals(512, got.width);
            // A tile already fetched comes from the tile cache.
            assertEquals(512, overlay.getTile(8803, 5757, 14).width);
            assertEquals(4, paths.size());
        } finally {
            MapLayers.mapServer = null;
            server.stop(0);
        }
    }

    /** A place picked in the search screen gets a marker, and the next search starts from its name. */
    @Test
    public void pickedPlaceIsMarkedAndPrefillsTheNextSearch() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapController map = openMap(activity);
        PlaceSearchHelper search = new PlaceSearchHelper(activity);
        LatLng bled = new LatLng(46.3683, 14.1146);
        Intent result = com.google.android.libraries.places.widget.Autocomplete.putPlace(new Intent(),
                new com.google.android.libraries.places.api.model.Place("bled", "Bled", bled, null));

        map.onActivityResult(915, Activity.RESULT_OK, result, search.handleSearchResult(915, Activity.RESULT_OK, result));
        idle();

        com.google.android.gms.maps.model.Marker marker = map.getMap().getMarkers().get(map.getMap().getMarkers().size() - 1);
        assertEquals("Bled", marker.getTitle());
        assertEquals(bled, marker.getPosition());
        assertEquals("Bled", search.buildSearchIntent(activity).getStringExtra("query"));
    }

    /** Offline mode shows the tiles of the chosen offline map file (a tile store). */
    @Test
    public void offlineModeShowsTheTilesOfTheChosenMapFile() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "city.sqlitedb");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x,y,z,s))");
        // The store keeps zoom 14 as 17 - 14.
        db.execSQL("INSERT INTO tiles VALUES (8803, 5757, 3, 0, X'01020304')");
        db.close();
        com.dorvero.urbanbiker.storage.AppPrefs.setMapOnlineMode(2);
        com.dorvero.urbanbiker.storage.AppPrefs.setMapOfflineFilePath(file.getPath());
        com.dorvero.urbanbiker.storage.AppPrefs.setMapsHighResolution(false);

        try {
            MapController map = openMap(Robolectric.buildActivity(Activity.class).setup().get());
            map.showTrackMap();
            idle();

            List<TileOverlay> overlays = map.getMap().getTileOverlays();
            Tile tile = ((MapTileItem) overlays.get(overlays.size() - 1)).getTile(8803, 5757, 14);
            org.junit.Assert.assertArrayEquals(new byte[]{1, 2, 3, 4}, tile.data);
        } finally {
            com.dorvero.urbanbiker.storage.AppPrefs.setMapOnlineMode(1);
            com.dorvero.urbanbiker.storage.AppPrefs.setMapOfflineFilePath(null);
            com.dorvero.urbanbiker.storage.AppPrefs.setMapsHighResolution(true);
        }
    }

    /** The weather button of the ride screen's map drawer lays the newest radar frame over the map, from the tile server. */
    @Test
    public void weatherButtonShowsTheRadarLayer() throws Exception {
        final List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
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
        MapLayers.mapServer = "http://localhost:" + server.getAddress().getPort();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MapController map = openMap(activity);
            View drawer = activity.getLayoutInflater().inflate(com.dorvero.urbanbiker.R.layout.dialog_dashboard_map, null);
            activity.addContentView(drawer, new android.view.ViewGroup.LayoutParams(-1, -2));
            map.bindControls(null, null, drawer, null, true);
            // Radar shows below zoom 11: the rider zooms out.
            map.getMap().moveCameraByGesture(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(8));
            drawer.findViewById(com.dorvero.urbanbiker.R.id.weatherButton).performClick();
            for (int i = 0; i < 20 && map.getMap().getTileOverlays().size() < 2; i++) idle();

            // The newest frame lies on top, the radar coverage (on by default) at the bottom.
            TileOverlay top = null, bottom = null;
            for (TileOverlay overlay : map.getMap().getTileOverlays()) {
                if (top == null || overlay.getZIndex() > top.getZIndex()) top = overlay;
                if (bottom == null || overlay.getZIndex() < bottom.getZIndex()) bottom = overlay;
            }
            ExecutorService worker = Executors.newSingleThreadExecutor();
            for (final TileOverlay overlay : new TileOverlay[]{top, bottom}) {
                Future<Tile> tile = worker.submit(() -> overlay.getTile(138, 90, 8));
                for (int i = 0; i < 300 && !tile.isDone(); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                tile.get(1, TimeUnit.SECONDS);
            }
            worker.shutdown();
            assertEquals(java.util.Arrays.asList("/public/weather-maps.json", "/v2/radar/new/256/8/138/90/2/1_1.png",
                    "/v2/coverage/0/256/8/138/90/0/0_0.png"), paths);
        } finally {
            MapLayers.mapServer = null;
            server.stop(0);
        }
    }
}
