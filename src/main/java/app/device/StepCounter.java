/*
 * Integrates integer rate samples from a host Device into a running step total and feeds them to a
 * SpeedCalculator whose estimate goes to SensorHub.updateCadence. The first valid sample after a
 * reset only records the baseline. Later samples go to the tracker, log their span while the
 * host's isUseForDuration is on, and are integrated pairwise into a StepAccumulator. While
 * isUseForHeartRate is on, estimates are sent on each sample and each onTick, and the total passes
 * through SensorHub.computeStepEstimate. Every valid sample posts stopTask again 75 seconds ahead.
 */
package app.device;

import app.collect.UnitConverter;
import lib.sublimis.utils.MyUtils;

public abstract class StepCounter extends StrideSensor implements TimeListener {
    protected final SpeedCalculator primaryTracker = new SpeedCalculator(this);

    protected final StepAccumulator accumulator = new StepAccumulator();
    /**
     * -1 marks that there was no previous sample. resetState puts it back to -1.
     */
    private volatile long lastSampleTime = -1;
    private volatile double lastValue = 0;

    public StepCounter(StrideSensor s, Device d) {
        super(s, d);
    }

    protected StepCounter(int purpose, Device host) {
        super(purpose, host);
    }

    public static int noValue() {
        return -1;
    }

    @Override
    public synchronized void resetState() {
        accumulator.clear();

        primaryTracker.reset();

        lastSampleTime = -1;
        lastValue = 0;

        setActive(false);
        super.resetState();
    }

    @Override
    public synchronized void onTick(long ts) {
        setActive(true);

        if (isPrimaryEnabled()) {
            dispatchEvent(getPrimaryEstimate(ts));
        }
    }

    protected MyUtils.EstimateResult computeEstimate(int code, double value, double samples, long oldSampleTime, long newSampleTime) {
        return SensorHub.computeStepEstimate(this, code, value, samples, oldSampleTime, newSampleTime);
    }

    /**
     * Locks the accumulator, the same monitor its own methods use, across the read, estimate and
     * write of the total. Null or negative results are ignored.
     */
    protected void applyEstimate(double result, long lastUpdate, long pollTime) {
        synchronized (accumulator) {
            final MyUtils.EstimateResult value = computeEstimate(1, accumulator.getTotal(), result, lastUpdate, pollTime);

            if (value != null && value.value >= 0) {
                accumulator.setTotal(value.value);
            }
        }
    }

    /**
     * Returns null while isInitialized() is true, and dispatchEvent drops null.
     */
    public MyUtils.TimedValue getPrimaryEstimate(long now) {
        MyUtils.TimedValue result;

        if (isInitialized()) {
            result = null;
        } else {
            result = primaryTracker.getResult();
        }

        return result;
    }

    public boolean isSecondaryEnabled() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForDuration();
        }

        return result;
    }

    public boolean isPrimaryEnabled() {
        boolean result = false;

        final Device h = getHost();

        if (h != null) {
            result = h.isUseForHeartRate();
        }

        return result;
    }

    protected void updateSample(final int value, final long timestamp) {
        // The time is stamped on every call, before the isReady() and validity checks.
        setLastTime(timestamp);

        if (isReady()) {
            final double v = value;

            if (SensorHub.isValidSpeed(v)) {
                // Only a sample with a predecessor is used, because the integration below needs
                // two points.
                if (lastSampleTime >= 0) {
                    accumulator.setLastInput(v);

                    primaryTracker.addSample(v, timestamp);

                    if (isSecondaryEnabled()) {
                        logRange(lastSampleTime, timestamp);
                    }

                    if (isPrimaryEnabled()) {
                        // The estimate is sent before this increment is added to the accumulator.
                        dispatchEvent(getPrimaryEstimate(timestamp));
                    }

                    final double delta = UnitConverter.nanosToSeconds(timestamp - lastSampleTime);
                    // The average of the two values times the gap in seconds, divided by 60, turns
                    // per-minute values into a count. For example, 80 then 100 over 30 s gives (80
                    // + 100) / 2 * 30 / 60 = 45.
                    final double steps = (lastValue + v) / 2 * delta / 60;

                    // A zero or negative count, such as from a zero gap, changes nothing and
                    // leaves the active flag as it was.
                    if (steps > 0) {
                        setActive(false);
                        SensorHub.runOnUi(stopTask);

                        accumulator.addTotal(steps);
                        accumulator.addElapsed(delta);

                        if (isPrimaryEnabled()) {
                            applyEstimate(steps, lastSampleTime, timestamp);
                        }
                    }
                }

                // Updated for every valid sample once isReady() holds, so the first such sample
                // becomes the baseline.
                lastSampleTime = timestamp;
                lastValue = v;

                SensorHub.postDelayed(stopTask, UnitConverter.nanosToMillisLong(getPollInterval()));
            }
        }
    }

    protected void dispatchEvent(MyUtils.TimedValue result) {
        if (result != null && result.isValid()) {
            SensorHub.updateCadence(this, 1, result.value, result.timestamp);
        }
    }

    @Override
    public long getPollInterval() {
        return UnitConverter.secondsToNanos(75.0);
    }

    /**
     * Holds the last input, the step total and the elapsed seconds. += is locked because volatile
     * alone does not make it atomic.
     */
    protected static class StepAccumulator extends Timestamps {
        private volatile double lastInput, total, elapsed;

        public StepAccumulator() {
            resetValues();
        }

        private void resetValues() {
            lastInput = total = elapsed = 0;
        }

        @Override
        public void clear() {
            synchronized (this) {
                resetValues();
            }

            super.clear();
        }

        public void addTotal(final double total) {
            if (total > 0) {
                synchronized (this) {
                    this.total += total;
                }
            }
        }

        public void addElapsed(final double time) {
            if (time > 0) {
                synchronized (this) {
                    this.elapsed += time;
                }
            }
        }

        public double getTotal() {
            final double result;

            synchronized (this) {
                result = total;
            }

            return result;
        }

        public void setTotal(final double total) {
            synchronized (this) {
                this.total = total;
            }
        }

        public void setLastInput(final double value) {
            lastInput = value;
        }
    }
}
