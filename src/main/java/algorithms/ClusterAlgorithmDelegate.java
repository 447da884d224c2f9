/*
 * Forwards item, clustering, max-distance and locking calls to the wrapped algorithm, so this
 * object shares that algorithm's items and lock. The two camera methods are not forwarded: this
 * object reports no reclustering on map movement and drops camera positions, even when the wrapped
 * algorithm answers otherwise.
 */
package algorithms;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Collection;
import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;

/** Hands every call to the algorithm it wraps; the clusters depend on the zoom only. */
public class ClusterAlgorithmDelegate<T extends ClusterItem> implements ClusterAlgorithm<T> {
    private final ClusterAlgorithm<T> algorithm;

    public ClusterAlgorithmDelegate(ClusterAlgorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public boolean addItems(Collection<T> items) {
        return algorithm.addItems(items);
    }

    @Override
    public void clearItems() {
        algorithm.clearItems();
    }

    @Override
    public Collection<T> getItems() {
        return algorithm.getItems();
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        return algorithm.getClusters(zoom);
    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return algorithm.getMaxDistanceBetweenClusteredItems();
    }

    /**
     * This takes the wrapped algorithm's lock, so callers that hold the delegate and callers that
     * hold the wrapped algorithm block each other.
     */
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
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }
}
