package clustering;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import algorithms.CachingClusterAlgorithm;
import algorithms.ClusterAlgorithm;
import algorithms.ClusterAlgorithmDelegate;
import algorithms.NonHierarchicalAlgorithm;
import algorithms.PreCachingAlgorithm;
import markers.MarkerManager;
import renderers.ClusterRenderer;
import renderers.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Groups many items on a map based on zoom level.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final MarkerManager markerManager;
    private final MarkerManager.MarkerCollection markerCollection;
    private final MarkerManager.MarkerCollection polygonCollection;
    /**
     * The write lock serialises cancelling the running ClusterTask and starting its replacement in
     * recluster().
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private ClusterRenderer<T> renderer;
    private CachingClusterAlgorithm<T> algorithm;
    private GoogleMap map;
    private CameraPosition lastCameraPosition;
    private ClusterTask clusterTask;

    /**
     * Creates a new ClusterManager with a new MarkerManager for the given map.
     */
    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    /**
     * Creates a new ClusterManager using the provided markerManager to build Markers.
     */
    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markerManager = markerManager;
        markerCollection = markerManager.newCollection();
        polygonCollection = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        // The default stack is NonHierarchicalAlgorithm inside ClusterAlgorithmDelegate, wrapped
        // in PreCachingAlgorithm so the field always holds a CachingClusterAlgorithm.
        algorithm = new PreCachingAlgorithm<>(new ClusterAlgorithmDelegate<>(new NonHierarchicalAlgorithm<T>()));
        clusterTask = new ClusterTask();
        // Called last, once the map, both collections and this manager are fully set up.
        renderer.onAdd();
    }

    /**
     * Adds a collection of items to the algorithm without reclustering.
     */
    public boolean addItems(Collection<T> collection) {
        // Only updates the algorithm; markers change after the next recluster(). The result is
        // whatever the algorithm's addItems reports.
        ClusterAlgorithm<T> algorithm = getAlgorithm();
        algorithm.lock();
        boolean added;
        try {
            added = algorithm.addItems(collection);
        } finally {
            algorithm.unlock();
        }
        return added;
    }

    /**
     * Clears all the items from ClusterManager.
     */
    public void clearItems() {
        ClusterAlgorithm<T> algorithm = getAlgorithm();
        algorithm.lock();
        try {
            algorithm.clearItems();
        } finally {
            algorithm.unlock();
        }
    }

    /**
     * Runs clustering again in the background for the current zoom level.
     */
    public void recluster() {
        lock.writeLock().lock();
        try {
            // A cancelled AsyncTask does not run onPostExecute, so the previous task's result is
            // not delivered after this.
            clusterTask.cancel(true);
            clusterTask = new ClusterTask();
            // Zoom is read here on the calling thread; the background task only gets the value.
            clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map.getCameraPosition().zoom);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Gets the current algorithm used to build clusters.
     *
     * @return The current algorithm used to build clusters.
     */
    public ClusterAlgorithm<T> getAlgorithm() {
        return algorithm;
    }

    /**
     * Gets the marker collection for markers in clusters.
     *
     * @return the marker collection.
     */
    public MarkerManager.MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    /**
     * Gets the polygon collection for items in clusters.
     *
     * @return the polygon collection.
     */
    public MarkerManager.MarkerCollection getPolygonCollection() {
        return polygonCollection;
    }

    /**
     * @return markermanager
     */
    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /**
     * Sets the algorithm used to determine what to put in a cluster. This algorithm runs on a
     * background task.
     *
     * @param algorithm The algorithm to use for clustering.
     */
    public void setAlgorithm(ClusterAlgorithm<T> algorithm) {
        // Algorithms without caching are wrapped so the stored field keeps its
        // CachingClusterAlgorithm type.
        if (algorithm instanceof CachingClusterAlgorithm) {
            replaceAlgorithm((CachingClusterAlgorithm<T>) algorithm);
        } else {
            replaceAlgorithm(new PreCachingAlgorithm<>(algorithm));
        }

    }

    /**
     * Replaces the algorithm, moving the items of the old one over, and reclusters.
     */
    public void replaceAlgorithm(CachingClusterAlgorithm<T> algorithm) {
        // The new algorithm is locked first, then the old one, and the field is swapped before
        // copying. A ClusterTask that reads getAlgorithm() in between blocks on the new lock until
        // the items are in.
        algorithm.lock();
        try {
            ClusterAlgorithm<T> oldAlgorithm = getAlgorithm();
            this.algorithm = algorithm;
            if (oldAlgorithm != null) {
                oldAlgorithm.lock();
                try {
                    algorithm.addItems(oldAlgorithm.getItems());
                } finally {
                    oldAlgorithm.unlock();
                }
            }
        } finally {
            algorithm.unlock();
        }
        // An algorithm that depends on the visible area needs the current camera before its first
        // clustering.
        if (this.algorithm.shouldReclusterOnMapMovement()) {
            this.algorithm.onCameraChange(map.getCameraPosition());
        }
        recluster();
    }


    /**
     * Sets the clusters renderer.
     *
     * @param view The new renderer
     */
    public void setRenderer(ClusterRenderer<T> view) {
        // Listeners and both collections are cleared and onRemove runs before the swap, so the old
        // renderer's markers are gone first.
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterItemClickListener(null);
        markerCollection.clear();
        polygonCollection.clear();
        renderer.onRemove();
        renderer = view;
        renderer.onAdd();
        // The new renderer starts with every click and info-window listener unset.
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterInfoWindowClickListener(null);
        renderer.setOnClusterInfoWindowLongClickListener(null);
        renderer.setOnClusterItemClickListener(null);
        renderer.setOnClusterItemInfoWindowClickListener(null);
        renderer.setOnClusterItemInfoWindowLongClickListener(null);

        recluster();
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        getMarkerManager().onInfoWindowClick(marker);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return getMarkerManager().onMarkerClick(marker);
    }

    @Override
    public void onCameraIdle() {
        // The renderer hears about the idle camera before the algorithm and before any recluster.
        if (renderer instanceof GoogleMap.OnCameraIdleListener) {
            ((GoogleMap.OnCameraIdleListener) renderer).onCameraIdle();
        }

        // The algorithm gets every camera change, even when no recluster follows.
        algorithm.onCameraChange(map.getCameraPosition());
        if (algorithm.shouldReclusterOnMapMovement()) {
            // The algorithm depends on the visible area, so recluster on every camera change.
            recluster();
            return;
        }

        // lastCameraPosition is only updated here, so it holds the last zoom that triggered a
        // recluster.
        CameraPosition cameraPosition = lastCameraPosition;
        // Recluster only when the zoom level changed.
        if (cameraPosition == null || cameraPosition.zoom != map.getCameraPosition().zoom) {
            lastCameraPosition = map.getCameraPosition();
            recluster();
        }
    }

    private class ClusterTask extends AsyncTask<Float, Void, Set<? extends Cluster<T>>> {
        @Override
        protected Set<? extends Cluster<T>> doInBackground(Float... zoom) {
            // Reads the current algorithm when the task runs. The lock keeps addItems, clearItems
            // and replaceAlgorithm waiting until clustering finishes.
            ClusterAlgorithm<T> algorithm = getAlgorithm();
            algorithm.lock();
            try {
                return algorithm.getClusters(zoom[0]);
            } finally {
                algorithm.unlock();
            }
        }

        @Override
        protected void onPostExecute(Set<? extends Cluster<T>> clusters) {
            // Runs on the main thread and hands the result to whichever renderer is set at
            // delivery time. That may differ from the one active when the task started.
            rendererOf(ClusterManager.this).onClustersChanged(clusters);
        }
    }


    private static ClusterRenderer rendererOf(ClusterManager clusterManager) {
        return clusterManager.renderer;
    }

    public interface ClusterListener<T extends ClusterItem> {
    }


    public interface CameraIdleListener<T extends ClusterItem> {
    }


    public interface ItemListener<T extends ClusterItem> {
    }


    public interface InfoWindowListener<T extends ClusterItem> {
    }


    public interface MarkerListener<T extends ClusterItem> {
    }


    public interface RendererListener<T extends ClusterItem> {
    }
}
