package algorithms;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Collection;
import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;

/**
 * Groups items into clusters for a zoom level. Callers hold lock() around every use, so the
 * clustering on a background task never sees items change under it.
 */
public interface ClusterAlgorithm<T extends ClusterItem> {
    boolean addItems(Collection<T> items);

    void clearItems();

    Collection<T> getItems();

    Set<? extends Cluster<T>> getClusters(float zoom);

    /** Items closer than this many screen points at a zoom fall into one cluster. */
    int getMaxDistanceBetweenClusteredItems();

    void lock();

    void unlock();

    /** True when the clusters depend on the visible area, not only on the zoom. */
    boolean shouldReclusterOnMapMovement();

    void onCameraChange(CameraPosition position);
}
