/*
 * Holds a fixed centre and a mutable list of items. getItems returns that live list, so removing
 * from it, as NonHierarchicalAlgorithm does when an item moves to a nearer cluster, lowers
 * getSize.
 */
package algorithms;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import clustering.Cluster;
import clustering.ClusterItem;

/** A cluster at a fixed position with the items added to it. */
public class StaticCluster<T extends ClusterItem> implements Cluster<T> {
    private final LatLng center;
    private final List<T> items = new ArrayList<>();

    public StaticCluster(LatLng center) {
        this.center = center;
    }

    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public LatLng getPosition() {
        return center;
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }
}
