/*
 * While eco mode is on, check arms a timer on its first call. Once 7 s have passed since then, it
 * calls startService and then stopService, updates the current track's filters and restarts
 * storage recording. lastCheckNanos is 0 when unarmed, positive when armed and -1 after firing. So
 * the watchdog fires once and stays off until eco mode is turned off, which resets it to 0.
 */
package app.tracking;

import lib.sublimis.utils.MyUtils;

/**
 * Watchdog to ensure the location is not dead.
 */

class LocationWatchdog {
    private static final long TIME_LOCATION_WATCHDOG_NS = 7000000000L;

    private volatile long lastCheckNanos = 0;
    private final Object lock = new Object();

    public void check() {
        if (TrackingManager.isEcoModeOff()) {
            synchronized (lock) {
                // Disable Location Watchdog
                lastCheckNanos = 0;
            }
        } else {
            synchronized (lock) {
                if (lastCheckNanos == 0) {
                    // Init Location Watchdog
                    lastCheckNanos = MyUtils.nowNanos();
                }

                if (lastCheckNanos > 0) {
                    if (!MyUtils.isWithinDuration(lastCheckNanos, TIME_LOCATION_WATCHDOG_NS)) {
                        // Timeout passed
                        TrackingManager.startService();
                        TrackingManager.stopService();

                        TrackingManager.currentTrack.updateFilters();
                        TrackingManager.startStorageRecording();

                        // Disable watchdog
                        lastCheckNanos = -1;
                    }
                }
            }
        }
    }
}
