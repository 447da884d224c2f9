package clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * A group of clustered items.
 */
public interface Cluster<T extends ClusterItem> {
    /**
     * The position of this Cluster.
     */
    LatLng getPosition();

    /**
     * The collection of {@link ClusterItem} objects that are clustered together.
     */
    Collection<T> getItems();

    /**
     * The number of items in this cluster.
     */
    int getSize();
}
