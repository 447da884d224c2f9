package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

import lib.sublimis.utils.MyUtils;

import com.dorvero.urbanbiker.storage.AppPrefs;

public class ClampedOffset {
    // Adds the stored altitude offset, clamped to [-100, 100], to the given values.
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private volatile double offset = 0;

    private synchronized void initOffset() {
        // compareAndSet lets only the first call after construction or clear read the preference.
        if (initialized.compareAndSet(false, true)) {
            offset = MyUtils.clamp(-100.0, AppPrefs.getAltitudeOffsetGnss(), 100.0);
        }
    }

    /** Returns the value plus the offset, loading the offset on first use. */
    public synchronized double applyOffset(double altitude) {
        initOffset();

        return altitude + offset;
    }

    /** Makes the next applyOffset call reload the offset. */
    public synchronized void clear() {
        // The old offset stays in the field until the next applyOffset reloads it.
        initialized.set(false);
    }
}
