/*
 * Wraps another algorithm and stores its getClusters result per whole zoom level in a map guarded
 * by the map's own monitor, while items, locking and camera calls go straight through. Item
 * changes made through this wrapper empty the map, so the next getClusters call recomputes that
 * level.
 */
package algorithms;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;

/**
 * Keeps the clusters of each whole zoom level worked out by the wrapped algorithm, until the
 * items change.
 */
public class PreCachingAlgorithm<T extends ClusterItem> implements CachingClusterAlgorithm<T> {
    private final ClusterAlgorithm<T> algorithm;
    /**
     * The key is the truncated zoom. A stored set is handed out as is to every caller asking for
     * that level.
     */
    private final Map<Integer, Set<? extends Cluster<T>>> cache = new HashMap<>();

    public PreCachingAlgorithm(ClusterAlgorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public boolean addItems(Collection<T> items) {
        boolean added = algorithm.addItems(items);
        // False means nothing was added, so the stored clusters are still valid and are kept.
        if (added) {
            clearCache();
        }
        return added;
    }

    @Override
    public void clearItems() {
        algorithm.clearItems();
        clearCache();
    }

    private void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    @Override
    public Collection<T> getItems() {
        return algorithm.getItems();
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        // Zooms 11.2 and 11.9 both become level 11 and share one entry, and the wrapped algorithm
        // is asked for 11.0, not the fractional zoom.
        int level = (int) zoom;
        // The monitor is held during the computation, so two threads asking for the same missing
        // level do not both compute it.
        synchronized (cache) {
            Set<? extends Cluster<T>> clusters = cache.get(level);
            if (clusters == null) {
                clusters = algorithm.getClusters(level);
                cache.put(level, clusters);
            }
            return clusters;
        }
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return algorithm.getMaxDistanceBetweenClusteredItems();
    }

    @Override
    public void lock() {
        algorithm.lock();
    }

    @Override
    public void unlock() {
        algorithm.unlock();
    }

    @Override
    public boolean shouldReclusterOnMapMovement() {
        return algorithm.shouldReclusterOnMapMovement();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        algorithm.onCameraChange(position);
    }
}
