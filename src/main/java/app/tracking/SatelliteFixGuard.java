package app.tracking;

import lib.sublimis.utils.MyUtils;

/**
 * Times how long tracking has been paused with no ride recording and, once 7 s have passed, calls
 * start and stop on TrackingManager a single time (the fix pipeline sleeps until the ride resumes).
 */
class SatelliteFixGuard {
    private static final long FIX_TIMEOUT_NANOS = 7_000_000_000L;
    private volatile long fixStartNanos = 0;
    private final Object lock = new Object();

    /**
     * Stays inactive until the ride resumes, as after start and stop. It takes no lock: a caller
     * may hold what the start and stop wait for.
     */
    public void holdUntilResume() {
        fixStartNanos = -1;
    }

    /**
     * Starts timing on the first call while paused; if 7 s have elapsed, calls start and stop
     * once and stays inactive until the timer is cleared again.
     */
    public void checkFix() {
        // Nothing is timed or reset unless eco mode is off.
        if (!TrackingManager.isEcoModeOff()) return;

        // A paused ride keeps its fixes (the alarm for moving while paused) and its saves.
        if (!TrackingManager.isPaused() || TrackingManager.isRecording()) {
            synchronized (lock) {
                fixStartNanos = 0;
            }
            return;
        }

        synchronized (lock) {
            // 0 means idle. The -1 set after start and stop blocks a restart until the pause ends
            // and the timer goes back to 0.
            if (fixStartNanos == 0) {
                fixStartNanos = MyUtils.nanoTime();
            }

            if (fixStartNanos > 0 && !MyUtils.isWithinDuration(fixStartNanos, FIX_TIMEOUT_NANOS)) {
                TrackingManager.startService();
                TrackingManager.stopService();
                fixStartNanos = -1;
            }
        }
    }
}
