package algorithms;

import clustering.ClusterItem;

/** An algorithm that keeps the clusters it worked out until its items change. */
public interface CachingClusterAlgorithm<T extends ClusterItem> extends ClusterAlgorithm<T> {
}
