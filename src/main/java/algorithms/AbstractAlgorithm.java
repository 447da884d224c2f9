package algorithms;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.concurrent.locks.ReentrantLock;

import clustering.ClusterItem;

/** What every algorithm shares: its lock, and no interest in where the camera looks. */
public abstract class AbstractAlgorithm<T extends ClusterItem> implements ClusterAlgorithm<T> {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }

    @Override
    public boolean shouldReclusterOnMapMovement() {
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }
}
