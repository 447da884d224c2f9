/*
 * Contract for drawing clusters: each new set of clusters arrives through onClustersChanged, and
 * listeners for taps on clusters, items and their info windows arrive through the setters.
 */
package renderers;

import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;
import clustering.ClusterManager;

/** Shows clusters on the map. */
public interface ClusterRenderer<T extends ClusterItem> {
    /**
     * Gets the full current set each time; DefaultClusterRenderer redraws from scratch on every
     * call.
     */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.ClusterListener<T> listener);

    void setOnClusterInfoWindowClickListener(ClusterManager.InfoWindowListener<T> listener);

    void setOnClusterInfoWindowLongClickListener(ClusterManager.InfoWindowListener<T> listener);

    void setOnClusterItemClickListener(ClusterManager.ItemListener<T> listener);

    void setOnClusterItemInfoWindowClickListener(ClusterManager.InfoWindowListener<T> listener);

    void setOnClusterItemInfoWindowLongClickListener(ClusterManager.InfoWindowListener<T> listener);

    void onAdd();

    void onRemove();
}
