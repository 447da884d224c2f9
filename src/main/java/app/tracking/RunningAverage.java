/*
 * Turns three-axis samples into periodic activity readings: it sums the absolute change in vector
 * magnitude between consecutive samples and, once a window spans at least two seconds, passes the
 * mean change and the window's midpoint time to RideTracker.feedStepCount. Every sample also goes
 * to the DropCounter, and to the FallDetector only in test mode.
 */
package app.tracking;

import com.dorvero.urbanbiker.Constants;

import app.collect.UnitConverter;
import lib.sublimis.utils.MyUtils;

public class RunningAverage {
    protected static final long MIN_INTERVAL_MS = UnitConverter.millisecondsToNanoseconds(2000L);

    protected boolean hasLast;
    protected double lastValue;
    protected long lastTime;

    protected double sum;
    protected int count;

    protected final DropCounter windowStats;
    protected final FallDetector traceLog;

    public RunningAverage() {
        hasLast = false;
        lastValue = 0.0;
        lastTime = 0L;
        sum = 0.0;
        count = 0;

        windowStats = new DropCounter();
        traceLog = new FallDetector();
    }

    public synchronized void addSample(double x, double y, double z, long timeNanos) {
        final double currentValue = MyUtils.magnitude(x, y, z);

        if (hasLast) {
            double delta = Math.abs(currentValue - lastValue);
            sum += delta;
            count++;

            if (timeNanos - lastTime >= MIN_INTERVAL_MS) {
                double avgDelta = sum / count;
                // Halving each time before adding avoids long overflow; e.g. 1,000,000,000 and
                // 3,000,000,000 give 2,000,000,000.
                long midPointTime = lastTime / 2 + timeNanos / 2;

                // resetState clears hasLast, so the block below restarts the window at this
                // sample's time while lastValue still seeds the next delta.
                resetState();
                RideTracker.feedStepCount(avgDelta, midPointTime);
            }
        }

        if (!hasLast) {
            lastTime = timeNanos;
            hasLast = true;
        }

        lastValue = currentValue;

        windowStats.onFrame(currentValue, timeNanos);

        if(Constants.isTestMode()) {
            traceLog.update(currentValue, timeNanos);
        }
    }

    public synchronized void reset() {
        resetState();

        windowStats.reset();
        traceLog.reset();
    }

    protected synchronized void resetState() {
        hasLast = false;
        sum = 0.0;
        count = 0;
    }
}
