/*
 * Provides heights from an offline elevation grid in two ways: a synchronous lookup for any
 * coordinates, and a small asynchronous request state machine for the latest location.
 * onLocationChanged initializes lazily, moves the state from idle to pending and calls
 * requestElevation. That call interpolates the location and posts either the result callback or
 * the error handler, which then set the state to done or failed. getElevation returns the value
 * only while the state is done and resets everything once the start timestamp passes the overdue
 * limit. shouldRequest tells callers whether waiting for a value is still worthwhile. Shared state
 * changes under one reentrant lock, so helpers can lock again while their caller holds it.
 */
package app.tracking;

import android.location.Location;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.prefs.Prefs;
import app.raster.GridInterpolator;
import lib.sublimis.utils.MyUtils;
import tiles.DirectoryLocation;

public class OfflineElevationSource {
    /**
     * Nanosecond limits measured from elevationStartTimestamp: 10 s applies while pending, 30 s
     * while idle (both in shouldRequest), and 45 s before a done value expires in getElevation.
     */
    public static final long PENDING_TIMEOUT = UnitConverter.secondsToNanos(10.0);
    public static final long IDLE_TIMEOUT = UnitConverter.secondsToNanos(30.0);
    public static final long OVERDUE_TIMEOUT = UnitConverter.secondsToNanos(45.0);

    /**
     * Reentrant, because locked methods call initialize, markStarted and isTimedOut, which take
     * this same lock again.
     */
    private final Lock locker = new ReentrantLock();

    /**
     * Cleared by reset; the callbacks check it, so a result posted before a reset and arriving
     * before the next initialization is dropped.
     */
    private volatile boolean isInitialized = false;

    // -1: idle, 1: request pending, 0: done, 2: failed with a null result
    private final AtomicInteger elevationRequestState = new AtomicInteger(-1);
    /**
     * Long.MIN_VALUE means the clock is not running; markStarted sets it only from that value, and
     * only reset clears it.
     */
    private final AtomicLong elevationStartTimestamp = new AtomicLong(Long.MIN_VALUE);

    private volatile File file = null;
    private volatile GridInterpolator dem = null;
    private volatile Double elevation = null;
    /**
     * Copy of the offline elevation preference, refreshed on each initialization.
     */
    private final AtomicBoolean available = new AtomicBoolean(false);

    /**
     * With a null file no grid is built, and requestElevation then refuses every request until
     * setFile supplies one.
     */
    public OfflineElevationSource(@Nullable File file) {
        if (file != null) {
            dem = new GridInterpolator(new DirectoryLocation(file));
            this.file = file;
        }
    }

    public OfflineElevationSource() {
        this(null);
    }

    protected final void updateAvailable() {
        available.set(Prefs.getOfflineElevationEnable());
    }

    /**
     * Called by reset while the lock is held, before any field is cleared.
     */
    protected void onReset() {
    }

    /**
     * Double-checked on the volatile flag, so callers skip the lock once initialized. The first
     * location after a reset clears the stored last altitude if it is far from the last known
     * location.
     */
    private void initialize(@Nullable Location location) {
        if (!isInitialized) {
            ThreadUtils.lockSafe(locker);

            try {
                if (!isInitialized) {
                    if (location != null) {
                        // If location has big difference from the last known one
                        if (TrackingManager.isFarFromLastLocation(location)) {
                            Prefs.clearAltitudeLast();
                        }
                    }

                    updateAvailable();
                    isInitialized = true;
                }
            } finally {
                ThreadUtils.unlockSafe(locker);
            }
        }
    }

    public void onLocationChanged(final Location location) {
        ThreadUtils.lockSafe(locker);

        try {
            initialize(location);

            // Only the idle state starts a request; after done (0) or failed (2), no new request
            // starts until reset returns the state to -1.
            if (isAvailable() && elevationRequestState.compareAndSet(-1, 1)) {
                // Keeps an already running clock, so timeouts count from the first attempt, not
                // from the latest retry.
                markStarted();

                // Runs later from the posted task; a null result is recorded as failed (2), and
                // getElevation then returns null.
                MyUtils.ResultCallback<Double> callback = new MyUtils.ResultCallback<Double>() {
                    @Override
                    public void onResult(final Double result) {
                        ThreadUtils.lockSafe(locker);

                        try {
                            if (isInitialized) {
                                if (result != null) {
                                    elevation = result;
                                    elevationRequestState.set(0);
                                    DebugLog.logToFileIfDebug("ELE OFFL: " + MyUtils.formatDecimal(result) + " m");
                                } else {
                                    elevationRequestState.set(2);
                                    DebugLog.logToFile("ELE OFFL: Error NULL");
                                }
                            }
                        } finally {
                            ThreadUtils.unlockSafe(locker);
                        }
                    }
                };

                // Marks the state done without setting a value, so getElevation returns whatever
                // elevation already holds, which is null right after a reset.
                Runnable errorHandler = new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.lockSafe(locker);

                        try {
                            if (isInitialized) {
                                elevationRequestState.set(0);
                            }
                        } finally {
                            ThreadUtils.unlockSafe(locker);
                        }
                    }
                };

                // Starts as false, so an exception thrown by requestElevation also returns the
                // state to idle before the outer catch logs it.
                boolean accepted = false;
                try {
                    accepted = requestElevation(location, callback, errorHandler);
                } finally {
                    if (!accepted) {
                        // Not accepted (no grid, no location or an error), so go back to idle and
                        // let the next location retry.
                        elevationRequestState.set(-1);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockSafe(locker);
        }
    }

    /**
     * Synchronous lookup that ignores the request state; it returns the no-data value when offline
     * elevation is disabled or when interpolation throws.
     */
    public double getElevationAt(double latitude, double longitude) {
        ThreadUtils.lockSafe(locker);

        // -32768 is the no-data value
        double result = -32768.0;

        try {
            if (isAvailable()) {
                result = dem.interpolate(latitude, longitude);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockSafe(locker);
        }

        return result;
    }

    public Double getElevation() {
        // First check runs without the lock as a cheap path for the common not-done case; the
        // state is rechecked under the lock.
        if (elevationRequestState.get() == 0) {
            ThreadUtils.lockSafe(locker);

            try {
                // Example: a value read 50 s after the clock started is past the 45 s limit, so
                // state and value are cleared and the clock restarts. The read below then gives
                // null, and the next location fetches anew.
                if (elevationRequestState.get() == 0 && isTimedOut(OVERDUE_TIMEOUT)) {
                    reset();
                    markStarted();

                    DebugLog.logToFileIfDebug("ELE OFFL: Overdue reset");
                }
            } finally {
                ThreadUtils.unlockSafe(locker);
            }
        }

        // Read again under the lock, because a callback or reset may change the state between this
        // check and reading elevation.
        if (elevationRequestState.get() == 0) {
            ThreadUtils.lockSafe(locker);

            try {
                return (elevationRequestState.get() == 0 ? elevation : null);
            } finally {
                ThreadUtils.unlockSafe(locker);
            }
        } else {
            return null;
        }
    }

    /**
     * Double-checked, so the lock is taken only while the clock is not yet running.
     */
    private void markStarted() {
        if (elevationStartTimestamp.get() == Long.MIN_VALUE) {
            ThreadUtils.lockSafe(locker);

            try {
                if (elevationStartTimestamp.get() == Long.MIN_VALUE) {
                    elevationStartTimestamp.set(MyUtils.nanoTime());
                }
            } finally {
                ThreadUtils.unlockSafe(locker);
            }
        }
    }

    /**
     * Compares the time since elevationStartTimestamp with the given nanosecond timeout.
     */
    private boolean isTimedOut(long timeout) {
        boolean result = true;

        ThreadUtils.lockSafe(locker);

        try {
            result = (MyUtils.isTimeElapsed(elevationStartTimestamp.get(), timeout));
        } finally {
            ThreadUtils.unlockSafe(locker);
        }

        return result;
    }

    public boolean isAvailable() {
        return available.get();
    }

    /**
     * Returns to the uninitialized idle state with no value and no clock, so the next location
     * rereads availability and starts a freshly timed request.
     */
    public void reset() {
        ThreadUtils.lockSafe(locker);

        try {
            onReset();

            isInitialized = false;

            elevationRequestState.set(-1);
            elevation = null;
            elevationStartTimestamp.set(Long.MIN_VALUE);
        } finally {
            ThreadUtils.unlockSafe(locker);
        }
    }

    // Returns true if accepted
    protected boolean requestElevation(@Nullable final Location location, @Nullable final MyUtils.ResultCallback<Double> callback, @Nullable final Runnable errorHandler) {
        // Passing no location refreshes availability without checking the distance from the last
        // location or touching the stored altitude.
        initialize(null);

        // Accepts whenever a grid and a location exist, whatever the lookup finds; exactly one of
        // callback or error handler is then posted to TrackingManager. Returning false posts
        // nothing.
        if (dem != null && location != null) {
            final double[] out = new double[1];
            out[0] = 0;
            // Counts as found only when interpolateAll returns a positive number and the value is
            // not the -32768 no-data marker.
            if (dem.interpolateAll(new double[]{location.getLatitude(), location.getLongitude()}, out) > 0 && out[0] != -32768.0) {
                TrackingManager.postImmediate(new Runnable() {
                    @Override
                    public void run() {
                        Double result = out[0];
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
            } else {
                TrackingManager.postImmediate(new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.runSafe(errorHandler);
                    }
                });
            }

            return true;
        } else {
            return false;
        }
    }

    public void setFile(File file) {
        // The equals check runs before taking the lock, so passing the same file again does not
        // rebuild the grid; the request state is left as it is.
        if (file != null && !file.equals(this.file)) {
            ThreadUtils.lockSafe(locker);

            try {
                dem = new GridInterpolator(new DirectoryLocation(file));
                this.file = file;
            } finally {
                ThreadUtils.unlockSafe(locker);
            }
        }
    }

    /**
     * Starts the clock if needed, then answers while the feature is enabled. Idle is true within
     * 30 s unless recording is being resumed, and pending is true within 10 s. Done, failed or
     * disabled gives false; for example, pending 12 s after the start gives false.
     */
    public boolean shouldRequest() {
        markStarted();

        boolean result = false;

        ThreadUtils.lockSafe(locker);

        try {
            if (isAvailable()) {
                switch (elevationRequestState.get()) {
                    case -1: {
                        if (!TrackingManager.shouldResumeRecording()) {
                            result = !isTimedOut(IDLE_TIMEOUT);
                        }

                        break;
                    }
                    case 1: {
                        result = !isTimedOut(PENDING_TIMEOUT);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } finally {
            ThreadUtils.unlockSafe(locker);
        }

        return result;
    }
}
