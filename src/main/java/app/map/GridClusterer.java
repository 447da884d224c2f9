/*
 * Groups distance markers into clusters along the single distance axis rather than by map
 * position. Items live in a set guarded by its own monitor. getClusters copies the set, sorts the
 * copy by distance and cuts a new cluster whenever a marker lies more than a zoom-dependent gap
 * past the previous cut. Each cluster is placed at the position of its last marker.
 */
package app.map;

import com.dorvero.urbanbiker.storage.MetricTracker.DistanceMarker;

import algorithms.AbstractAlgorithm;
import algorithms.StaticCluster;
import clustering.Cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import lib.sublimis.utils.MyUtils;

public class GridClusterer extends AbstractAlgorithm<DistanceMarker> {
    /**
     * Base gap, used unchanged at zoom 13, and also reported as the maximum distance between
     * clustered items.
     */
    private int gridSize = 1000;
    private final Collection<DistanceMarker> items = new HashSet<>();

    @Override
    public Collection<DistanceMarker> getItems() {
        Collection<DistanceMarker> result;
        synchronized (items) {
            result = items;
        }
        return result;
    }

    @Override
    public Set<? extends Cluster<DistanceMarker>> getClusters(float f) {
        ArrayList<DistanceMarker> sorted;
        HashSet clusters = new HashSet();
        // Gap doubles per zoom level below 13 and halves per level above, using the integer part
        // of the zoom: zoom 10.8 gives 1000 * 2^3 = 8000, and zoom 15 gives 250.
        double maxGap = this.gridSize * Math.pow(2.0d, 13 - ((int) f));
        ArrayList<DistanceMarker> pending = new ArrayList<>();
        synchronized (this.items) {
            sorted = new ArrayList<>(this.items);
        }
        MyUtils.sort(sorted, new Comparator<DistanceMarker>() {
            @Override
            public int compare(DistanceMarker first, DistanceMarker second) {
                return first.getDistance() < second.getDistance() ? -1 : first.getDistance() > second.getDistance() ? 1 : 0;
            }
        });
        double lastDistance = 0.0d;
        for (DistanceMarker point : sorted) {
            pending.add(point);
            // The marker that crosses the gap is added first, so it closes its own cluster: with
            // gap 1000 and distances 300, 900, 1500, 2000, 2700 the clusters are {300, 900, 1500}
            // and {2000, 2700}.
            if (point.getDistance() - lastDistance > maxGap) {
                StaticCluster<DistanceMarker> cluster = new StaticCluster<>(point.getPosition());
                for (DistanceMarker member : pending) {
                    cluster.add(member);
                }
                clusters.add(cluster);
                pending.clear();
                lastDistance = point.getDistance();
            }
        }
        if (!pending.isEmpty()) {
            StaticCluster<DistanceMarker> cluster = new StaticCluster<>(pending.get(pending.size() - 1).getPosition());
            for (DistanceMarker member : pending) {
                cluster.add(member);
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    @Override
    public boolean addItems(Collection<DistanceMarker> collection) {
        boolean added;
        synchronized (items) {
            added = items.addAll(collection);
        }
        return added;
    }

    @Override
    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return this.gridSize;
    }
}
