package algorithms;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;

/**
 * Distance-based clustering in Web Mercator: each item, in the order added, that is not yet taken
 * starts a cluster at its own position and takes every free item within the max distance (a
 * square of that many 256-px screen points at the zoom). An item that lies in reach of a later
 * cluster centre moves there only when that centre is nearer.
 */
public class NonHierarchicalAlgorithm<T extends ClusterItem> extends AbstractAlgorithm<T> {
    public static final int DEFAULT_MAX_DISTANCE_AT_ZOOM = 100;

    private final Set<T> items = new LinkedHashSet<>();
    private int maxDistance = DEFAULT_MAX_DISTANCE_AT_ZOOM;

    @Override
    public boolean addItems(Collection<T> collection) {
        synchronized (items) {
            return items.addAll(collection);
        }
    }

    @Override
    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    @Override
    public Collection<T> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return maxDistance;
    }

    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    static double worldX(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    static double worldY(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        final double span = maxDistance / Math.pow(2, (int) zoom) / 256.0;
        final List<T> all = new ArrayList<>(getItems());
        final Map<T, Double> distanceTo = new HashMap<>();
        final Map<T, StaticCluster<T>> clusterOf = new HashMap<>();
        final Set<StaticCluster<T>> clusters = new HashSet<>();

        for (T candidate : all) {
            if (clusterOf.containsKey(candidate)) {
                continue;
            }
            double cx = worldX(candidate.getPosition()), cy = worldY(candidate.getPosition());
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            clusters.add(cluster);
            for (T item : all) {
                double dx = worldX(item.getPosition()) - cx, dy = worldY(item.getPosition()) - cy;
                if (Math.abs(dx) > span || Math.abs(dy) > span) {
                    continue;
                }
                double distance = dx * dx + dy * dy;
                StaticCluster<T> previous = clusterOf.get(item);
                if (previous != null) {
                    if (distanceTo.get(item) <= distance) {
                        continue;
                    }
                    previous.getItems().remove(item);
                }
                distanceTo.put(item, distance);
                cluster.add(item);
                clusterOf.put(item, cluster);
            }
        }
        clusters.removeIf(c -> c.getSize() == 0);
        return clusters;
    }
}
