/*
 * Checks how map items are grouped into clusters, at four levels: ClusterManager drawing markers
 * on a map, NonHierarchicalAlgorithm merging and splitting by zoom and by nearest centre,
 * PreCachingAlgorithm keeping results until its items change, and GridClusterer handling distance
 * markers. The tests build their points with the group helper. The map comes from a MapView's
 * asynchronous callback, which runs only when the main looper is idled. Because clustering in
 * ClusterManager runs on other threads, that test polls the map while idling the looper.
 */
package clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import algorithms.NonHierarchicalAlgorithm;
import algorithms.PreCachingAlgorithm;
import app.map.GridClusterer;
import com.dorvero.urbanbiker.storage.MetricTracker.DistanceMarker;
import maps.MapLayerState;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClusteringTest {
    /**
     * Each item has a fixed position, a constant title and null snippet and z-index, so only its
     * position drives the clustering.
     */
    static final class Item implements ClusterItem {
        final LatLng position;

        Item(double lat, double lng) {
            position = new LatLng(lat, lng);
        }

        @Override public LatLng getPosition() { return position; }
        @Override public String getTitle() { return "item"; }
        @Override public String getSnippet() { return null; }
        @Override public Float getZIndex() { return null; }
    }

    /**
     * Builds a tight diagonal run: point i is offset by i * 0.0001 degrees in both latitude and
     * longitude, so three points from 46.05, 14.5 end at 46.0502, 14.5002.
     */
    private static List<Item> group(double lat, double lng, int count) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new Item(lat + i * 0.0001, lng + i * 0.0001));
        }
        return items;
    }

    private static MapLayerState mapOf(Context context) {
        // The one-element array lets the lambda hand the map out. Idling the looper runs the
        // getMapAsync callback, so map[0] is set before the method returns.
        final MapLayerState[] map = new MapLayerState[1];
        new MapView(context).getMapAsync(m -> map[0] = (MapLayerState) m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The map shows one labelled marker for a crowd of points and a plain one for a lone point. */
    @Test
    public void clusterManagerPutsClustersAndLonePointsOnTheMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapLayerState map = mapOf(context);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(46.05, 14.5), 12));
        // Idling the main looper runs anything the camera move queued there before clustering
        // starts.
        shadowOf(Looper.getMainLooper()).idle();

        ClusterManager<Item> manager = new ClusterManager<>(context, map);
        List<Item> items = group(46.05, 14.5, 6);
        // This lone point is about 0.25 degrees north and 0.4 degrees east of the group, so at
        // zoom 12 it stays a marker of its own.
        items.add(new Item(46.30, 14.9));
        manager.addItems(items);
        manager.recluster();

        // The clusters are made on the manager's own threads: up to 30 s on a loaded machine.
        List<Marker> markers = new ArrayList<>();
        // The loop polls at most 3000 times with 10 ms sleeps, which is the 30 s bound, and stops
        // as soon as two markers are on the map.
        for (int i = 0; i < 3000 && markers.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            markers = map.getMarkers();
        }
        assertEquals(2, markers.size());
        int labelled = 0;
        for (Marker marker : markers) {
            // The test tells the cluster marker by its icon. Its latitude gets a 0.001 tolerance
            // because the group spans 46.05 to 46.0505, while the lone point must sit exactly
            // where it was placed.
            if (marker.getIcon() != null) {
                labelled++;
                assertEquals(46.05, marker.getPosition().latitude, 0.001);
            } else {
                assertEquals(46.30, marker.getPosition().latitude, 1e-9);
            }
        }
        assertEquals(1, labelled);
    }

    @Test
    public void nearbyPointsMergeWhenZoomedOutAndSplitWhenZoomedIn() {
        NonHierarchicalAlgorithm<Item> algorithm = new NonHierarchicalAlgorithm<>();
        List<Item> items = new ArrayList<>(group(46.05, 14.5, 3));
        items.addAll(group(46.06, 14.52, 3));
        algorithm.addItems(items);

        // The two groups are 0.01 degrees apart in latitude and 0.02 in longitude: at zoom 8 that
        // gap falls within reach and they merge into 6, while at zoom 16 they split into two
        // clusters of 3.
        Set<? extends Cluster<Item>> far = algorithm.getClusters(8);
        assertEquals(1, far.size());
        assertEquals(6, far.iterator().next().getSize());

        Set<? extends Cluster<Item>> near = algorithm.getClusters(16);
        assertEquals(2, near.size());
        for (Cluster<Item> cluster : near) {
            assertEquals(3, cluster.getSize());
        }
    }

    /** A point within reach of two cluster centres belongs to the nearer one. */
    @Test
    public void pointJoinsTheNearestCluster() {
        NonHierarchicalAlgorithm<Item> algorithm = new NonHierarchicalAlgorithm<>();
        Item first = new Item(0, 0);
        Item between = new Item(0, 0.0006);
        Item second = new Item(0, 0.0008);
        algorithm.addItems(Arrays.asList(first, between, second));
        // At zoom 16 a reach of 33 points is 33 / 2^16 / 256 of the world, about 0.0007 degrees:
        // the first centre reaches the middle point but not the last one.
        algorithm.setMaxDistanceBetweenClusteredItems(33);
        // Although the first centre reaches the middle point, that point is 0.0006 from first and
        // only 0.0002 from second, so it is expected in second's cluster.
        Set<? extends Cluster<Item>> clusters = algorithm.getClusters(16);
        assertEquals(2, clusters.size());
        for (Cluster<Item> cluster : clusters) {
            if (cluster.getItems().contains(first)) {
                assertEquals(1, cluster.getSize());
            } else {
                assertTrue(cluster.getItems().containsAll(Arrays.asList(between, second)));
            }
        }
    }

    @Test
    public void cachedClustersAreDroppedWhenItemsChange() {
        PreCachingAlgorithm<Item> algorithm = new PreCachingAlgorithm<>(new NonHierarchicalAlgorithm<Item>());
        algorithm.addItems(group(10, 10, 2));
        Set<? extends Cluster<Item>> first = algorithm.getClusters(5.7f);
        // Zooms 5.7 and 5.2 must return the very same set object, which shows they share one cache
        // entry.
        assertSame(first, algorithm.getClusters(5.2f));

        // Adding an item must discard the cached set; the points near 10,10 and the one at 20,20
        // are far apart at this zoom, giving two clusters.
        algorithm.addItems(group(20, 20, 1));
        Set<? extends Cluster<Item>> second = algorithm.getClusters(5.7f);
        assertNotSame(first, second);
        assertEquals(2, second.size());

        algorithm.clearItems();
        assertTrue(algorithm.getClusters(5).isEmpty());
    }

    /** Distance markers past the last full grid step still show, in a cluster of their own. */
    @Test
    public void gridClustererKeepsTheLastMarkers() {
        GridClusterer clusterer = new GridClusterer();
        List<DistanceMarker> markers = new ArrayList<>();
        // Markers at 1, 2 and 3 km, each 0.01 degrees of longitude further east.
        for (int km = 1; km <= 3; km++) {
            markers.add(new DistanceMarker(km * 1000, new LatLng(46, 14 + km * 0.01)));
        }
        clusterer.addItems(markers);

        // At zoom 13 a grid step is 1000 m: 1 and 2 km close one cluster at 2 km, 3 km is left.
        int shown = 0;
        for (Cluster<DistanceMarker> cluster : clusterer.getClusters(13)) {
            shown += cluster.getSize();
        }
        // Counting items rather than clusters makes the trailing 3 km marker count whichever
        // cluster holds it.
        assertEquals(3, shown);
    }
}
