/*
 * Keeps a five-second window of timestamped values and raises an automatic alert when a new value
 * drops sharply below the window's time-weighted average. addValueAt stores the value through
 * addSample, which filters timestamps, trims old samples and marks the cached average dirty.
 * updateAndAlert then compares the value with the previous one and with the cached average, and
 * may post a task to TrackingManager. Most methods synchronize on the instance, and the average is
 * recomputed lazily after new samples arrive.
 */
package app.sound;

import java.util.Iterator;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.NumberOps;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.integral.Smoothing;
import app.tracking.TrackingManager;
import app.prefs.Prefs;

public class SpeedTracker {
    private final SimpleList<Sample> samples = new SimpleList<>();
    private volatile double lastValue = 0.0d;
    private volatile double average = 0.0d;
    private volatile boolean dirty = true;
    private volatile long lastAlertTime = 0;
    private volatile double smoothing = 0.65d;
    private final NumberOps filter = new NumberOps();

    private static class Sample {
        volatile double value = 0.0d;
        volatile long timestamp = 0;
        public Sample() {}
        public Sample(double value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    // Time-weighted mean of the samples (trapezoidal integration over the covered time span).
    private synchronized double computeAverage() {
        double integral = 0.0d;
        if (this.samples.size() > 1) {
            long prevTimestamp = Long.MIN_VALUE;
            double prevValue = 0.0d;
            Iterator it = this.samples.iterator();
            while (it.hasNext()) {
                Sample sample = (Sample) it.next();
                if (prevTimestamp != Long.MIN_VALUE) {
                    // Example: samples (0 s, 2.0) and (2 s, 4.0) add a trapezoid of 3.0 times 2 s.
                    // Dividing by the 2 s span gives an average of 3.0. The times are in
                    // nanoseconds, but the units cancel in the division.
                    long dt = sample.timestamp - prevTimestamp;
                    integral += ((sample.value + prevValue) / 2.0d) * dt;
                }
                prevValue = sample.value;
                prevTimestamp = sample.timestamp;
            }
            long totalDuration = CollectionUtils.lastOfList(this.samples).timestamp - CollectionUtils.firstOfList(this.samples).timestamp;
            // Equal first and last timestamps give a zero span. The code then falls through and
            // returns 0.0 instead of dividing by zero.
            if (totalDuration > 0) {
                return integral / totalDuration;
            }
        } else if (!this.samples.isEmpty()) {
            return CollectionUtils.firstOfList(this.samples).value;
        }
        return 0.0d;
    }

    private synchronized void updateAndAlert(double currentValue) {
        boolean shouldAlert;
        long nanoTime;
        // A value that is not positive, NaN included, only counts toward an alert when the
        // ring-on-stop preference is set.
        if (!(currentValue > 0.0d)) {
            if (Prefs.getRingOnStop()) {
                shouldAlert = true;
            } else {
                shouldAlert = false;
            }
        } else {
            shouldAlert = true;
        }
        // Only a value no higher than the previous one can trigger an alert.
        if (shouldAlert && currentValue <= this.lastValue) {
            // Example: with smoothing 0.65 and an average of 10.0, any value below 6.5 passes the
            // drop test. nanoTime is assigned inside the condition, so it is read only after the
            // first two checks pass.
            double currentAverage = getCachedAverage();
            // Alert on a sudden drop below the average, at most once every 3 seconds.
            if (currentValue < this.smoothing * currentAverage && currentAverage >= 0.5555555555555556d && !MyUtils.isWithin(nanoTime = MyUtils.getNanoTime(), this.lastAlertTime, 3000000000L) && Prefs.getBellAutomatic()) {
                // The posted task calls flushRecorder twice, with a 750 ms pause between the
                // calls.
                TrackingManager.postDefault(new Runnable() {
                    @Override
                    public void run() {
                        TrackingManager.flushRecorder();
                        ThreadUtils.sleepMillis(750L);
                        TrackingManager.flushRecorder();
                    }
                });
                // Recording the alert time starts the 3-second quiet period checked by isWithin.
                this.lastAlertTime = nanoTime;
            }
        }
        // lastValue is updated whether or not an alert fired, so the next comparison is always
        // against the immediately preceding value.
        this.lastValue = currentValue;
    }

    // Keeps only the samples of the last 5 seconds.
    private synchronized void trimOldSamples() {
        try {
            if (!this.samples.isEmpty()) {
                long latestTimestamp = CollectionUtils.lastOfList(this.samples).timestamp;
                // Removes samples from the front until the oldest is within 5 s, in nanoseconds,
                // of the newest. The newest sample gives a difference of 0 against itself, so it
                // is never removed.
                while (latestTimestamp - CollectionUtils.firstOfList(this.samples).timestamp > 5000000000L) {
                    CollectionUtils.pollFirstOfList(this.samples);
                }
            }
        } catch (Exception e) {
        }
    }

    private synchronized double getCachedAverage() {
        if (!this.samples.isEmpty()) {
            // The cached average stays valid until addSample marks it dirty.
            if (this.dirty) {
                this.average = computeAverage();
                this.dirty = false;
            }
            return this.average;
        }
        return 0.0d;
    }

    private synchronized void addSample(double value, long timeNanos) {
        // A sample whose time fails Smoothing.isValidTime or the filter is dropped and leaves the
        // cache untouched.
        if (Smoothing.isValidTime(timeNanos) && this.filter.accept(timeNanos)) {
            Sample sample = new Sample(value, timeNanos);
            this.samples.add(sample);
            trimOldSamples();
            this.dirty = true;
        }
    }

    public synchronized void clear() {
        this.samples.clear();
    }

    public synchronized void addValue(double value) {
        addValueAt(value, MyUtils.getNanoTime());
    }

    /**
     * The sample is stored before the alert check, so the average in updateAndAlert already
     * includes an accepted new value.
     */
    public synchronized void addValueAt(double value, long timeNanos) {
        addSample(value, timeNanos);
        updateAndAlert(value);
    }

    /**
     * Not synchronized; the volatile field makes the new factor visible to the next alert check.
     */
    public void setSmoothing(double factor) {
        this.smoothing = factor;
    }
}
