package app.integral;

import app.collect.LongRingBuffer;

import lib.sublimis.utils.MyUtils;

/**
 * Base for filters that keep a history of output values or sample times and
 * fill large gaps with interpolated samples.
 */
public abstract class AbstractFilter {

    protected final double alpha;
    protected volatile boolean hasNewValue = false;

    protected boolean started = false;

    /**
     * These starting values match the ones reset() restores; keep both in step.
     */
    protected double lastInput = -8.900295434028806e-308;
    protected double lastValue = -8.900295434028806e-308;
    protected double lastOutput = -8.900295434028806e-308;
    protected double lastPrediction = -8.900295434028806e-308;
    protected double lastSlope = -8.900295434028806e-308;
    protected long lastTime = Long.MIN_VALUE;
    protected long lastOutputTime = Long.MIN_VALUE;
    protected long lastInterval = Long.MIN_VALUE;

    protected final int order;
    protected final LongRingBuffer valueHistory;
    protected final app.collect.SampleWindow slopeHistory;

    protected final double deltaGain;
    protected final long timeGain;
    protected final double maxStep;
    protected final long maxTimeStep;
    protected final int windowSize;
    protected final int steps;

    /**
     * @param alpha      Rate or number of points to average
     * @param order      Requested order of the filter
     * @param deltaGain  Expected step between two outputs
     * @param timeGain   Expected step between two sample times
     * @param windowSize Multiplier of the gains giving the largest step before gaps are filled
     */
    public AbstractFilter(double alpha, int order, double deltaGain, long timeGain, int windowSize) {
        this.alpha = alpha;

        this.deltaGain = deltaGain;
        // Gap filling starts beyond these limits. With windowSize 2 and deltaGain 10, maxStep is
        // 20.
        this.maxStep = deltaGain * windowSize;
        this.timeGain = timeGain;
        this.maxTimeStep = timeGain * windowSize;

        // The bounded order sizes both history buffers, so "ready" means that many samples are
        // held.
        this.order = MyUtils.limit(2, order, (int) alpha + 1);
        this.valueHistory = new LongRingBuffer(this.order);
        this.slopeHistory = new app.collect.SampleWindow(this.order);
        this.windowSize = windowSize;

        // Math.max keeps a zero or negative windowSize from dividing by zero. Order 10 with
        // windowSize 2 gives 5 steps.
        this.steps = MyUtils.clamp(2, this.order / Math.max(1, windowSize), 100);
    }


    /**
     * The time gain is the delta gain truncated, so 2.9 becomes 2.
     */
    public AbstractFilter(double alpha, int order, double deltaGain, int windowSize) {
        this(alpha, order, deltaGain, (long) deltaGain, windowSize);
    }

    /**
     * A call with an int gain picks this long overload over the double one. The gain then serves
     * as both delta gain and time gain.
     */
    public AbstractFilter(double alpha, int order, long timeGain, int windowSize) {
        this(alpha, order, timeGain, timeGain, windowSize);
    }

    public AbstractFilter(double alpha, int order, double deltaGain) {
        this(alpha, order, deltaGain, 2);
    }

    public AbstractFilter(double alpha, int order, long timeGain) {
        this(alpha, order, timeGain, 2);
    }


    /**
     * Get the lag of the filter.
     *
     * @return Lag of the filter, or 0 before the first update
     */
    public synchronized long getLag() {
        // Before the first update lastTime is Long.MIN_VALUE, so 0 is returned instead of a
        // difference.
        return started ? lastTime - getCurrentStep() : 0;
    }

    /**
     * Get the lag of the filter, in time units.
     *
     * @return Lag of the filter, or 0 when no time was recorded
     */
    public synchronized long getTimeLag() {
        return valueHistory.size() > 0 ? valueHistory.getNewestRaw() - valueHistory.getOldest() : 0;
    }

    /**
     * Interpolates between the two newest slope samples by the fractional part of alpha.
     *
     * @return The latest filtered slope
     */
    public synchronized double getFilteredValue() {
        // Only the fractional part of alpha weights the two newest entries. Alpha 2.5 gives a
        // weight of 0.5, and a whole alpha gives a weight of 0.
        final int capacity = slopeHistory.capacityOf();
        final double delta = getInputValue();
        final long intDelta = (int) delta;
        final double fractionalDelta = delta - intDelta;
        return MyUtils.interpolate(
                slopeHistory.get(capacity - 2),
                slopeHistory.get(capacity - 1),
                fractionalDelta, 0.0, 1.0);
    }

    /**
     * Interpolates between the two newest sample times by the fractional part of alpha.
     *
     * @return Current step in the time buffer
     */
    protected synchronized long getCurrentStep() {

        // Same blend as getFilteredValue, applied to the raw time buffer.
        final int capacity = valueHistory.getCapacity();

        final double delta = getInputValue();
        final long intDelta = (int) delta;
        final double fractionalDelta = delta - intDelta;

        return MyUtils.interpolateLong(
                valueHistory.getRaw(capacity - 2),
                valueHistory.getRaw(capacity - 1),
                fractionalDelta, 0.0, 1.0);
    }

    abstract public double getSlope();

    abstract public long getLagTime();

    abstract public double getAcceleration();

    public synchronized long getLastTime() {
        return lastTime;
    }

    /**
     * Returns the bounded order, not windowSize.
     */
    public int getWindowSize() {
        return order;
    }

    public double getInputValue() {
        return alpha;
    }

    public synchronized boolean isFilterReady() {
        return slopeHistory.isFull();
    }

    public synchronized boolean isTimeReady() {
        return valueHistory.isFull();
    }

    /**
     * True when the filter is not started, or when value is at least 90% of deltaGain above the
     * last output. With lastOutput 100 and deltaGain 10 that means 109 or more. Only such values
     * are recorded.
     */
    public synchronized boolean isOutlier(final double value) {
        return !started || value >= lastOutput + deltaGain - deltaGain / 10.0;
    }

    /**
     * Whether a sample time is far enough past the last one, based on the
     * time gain, to be accepted.
     */
    public synchronized boolean isTimeOutlier(final long nextTime) {
        // Integer division: timeGain 25 lowers the threshold by 2, so lastTime + 23 or later is
        // accepted.
        return !started || nextTime >= lastTime + timeGain - timeGain / 10;
    }

    public boolean hasRecentRequest() {
        return hasNewValue;
    }

    /**
     * Update the Filter with a new value.
     *
     * @param xValue The new input value for the filter.
     * @param yValue The new output value for the filter
     */
    public synchronized boolean update(final double xValue, final double yValue) {
        return updateWithTag(xValue, yValue, null);
    }

    /**
     * Update the Filter with a new value, filling a large gap with interpolated samples.
     *
     * @param xValue The new input value for the filter.
     * @param yValue The new output value for the filter
     * @param tag    Debug tag
     */
    public synchronized boolean updateWithTag(final double xValue, final double yValue, final MatrixFilter.Tag tag) {
        // The first sample clears any history and seeds every last-value field from itself. It is
        // always accepted.
        if (!started) {
            // Dispatches to subclass overrides, so subclass state is cleared before seeding.
            reset();
            started = true;
            lastInput = xValue;
            lastValue = xValue;
            lastOutput = yValue;
            lastPrediction = yValue;
            lastSlope = yValue;
            {
                predict(xValue);
                slopeHistory.add(yValue);
            }
            return true;

        } else if (isOutlier(yValue)) {
            // Gaps are filled only while auto flush is on or the slope history is still filling,
            // and only upward.
            if (hasRecentRequest() || !isFilterReady()) {
                if (maxStep > 0 && yValue > lastOutput + 1.25 * maxStep) {
                    // Uses maxStep until the gap exceeds steps times maxStep, then splits the gap
                    // into steps parts. With lastOutput 0, maxStep 10 and steps 5, y 35 fills 10,
                    // 20, 30, and y 100 fills 20, 40, 60, 80.
                    final double step = yValue > lastOutput + steps * maxStep
                            ? (yValue - lastOutput) / steps
                            : maxStep;

                    // Stops a tenth of maxStep short of yValue, so no filler lands right next to
                    // the real sample.
                    for (double i = lastOutput + step; i < yValue - maxStep / 10; i += step) {
                        final double xValueInt = MyUtils.interpolateAt(lastValue, xValue, i, lastPrediction, yValue);

                        predict(xValueInt);
                        slopeHistory.add(i);
                    }
                }
            }

            predict(xValue);
            slopeHistory.add(yValue);

            lastInput = xValue;
            lastOutput = yValue;
            lastValue = xValue;
            lastPrediction = yValue;

            return true;
        }

        return false;
    }

    public synchronized boolean updateTime(final double xValue, final long yTime) {
        return updateTimeWithTag(xValue, yTime, null);
    }

    /**
     * Shares started with update(), so whichever runs first seeds the state. The other update
     * family then compares against fields still at their reset values.
     */
    public synchronized boolean updateTimeWithTag(final double xValue, final long yTime, final MatrixFilter.Tag tag) {
        if (!started) {
            reset();
            started = true;
            lastInput = xValue;
            lastValue = xValue;
            lastTime = yTime;
            lastOutputTime = yTime;
            lastInterval = yTime;
            predict(xValue);
            valueHistory.add(yTime);
            return true;

        } else if (isTimeOutlier(yTime)) {
            if (hasRecentRequest() || !isTimeReady()) {
                // Integer arithmetic: the gap must exceed 1.25 times maxTimeStep, rounded down.
                if (maxTimeStep > 0 && yTime > lastTime + 5 * maxTimeStep / 4) {
                    final long step = yTime > lastTime + steps * maxTimeStep
                            ? (yTime - lastTime) / steps
                            : maxTimeStep;

                    // Filler times follow the same rule as in updateWithTag, each fed through
                    // predict with an interpolated input.
                    for (long i = lastTime + step; i < yTime - maxTimeStep / 10; i += step) {
                        final double xValueInt = MyUtils.interpolateAtTime(lastValue, xValue, i, lastOutputTime, yTime);

                        predict(xValueInt);
                        valueHistory.add(i);
                    }
                }
            }

            predict(xValue);
            valueHistory.add(yTime);

            lastInput = xValue;
            lastTime = yTime;
            lastValue = xValue;
            lastOutputTime = yTime;

            return true;
        }

        return false;
    }

    /**
     * Feeds the latest value of the data stream to the filter.
     *
     * @param value A new value for the filter
     * @return The new filtered value
     */
    protected abstract double predict(double value);

    /**
     * Reset the filter.
     */
    public synchronized void reset() {
        // hasNewValue is left as setAutoFlush set it.
        started = false;
        lastInput = -8.900295434028806e-308;
        lastValue = -8.900295434028806e-308;
        lastOutput = -8.900295434028806e-308;
        lastPrediction = -8.900295434028806e-308;
        lastSlope = -8.900295434028806e-308;
        lastTime = Long.MIN_VALUE;
        lastOutputTime = Long.MIN_VALUE;
        lastInterval = Long.MIN_VALUE;

        valueHistory.reset();
        slopeHistory.clear();
    }

    /**
     * Auto flush survives reset(). While it is on, gaps are filled even after the history is full.
     */
    public AbstractFilter setAutoFlush(boolean autoflush) {
        this.hasNewValue = autoflush;
        return this;
    }


}
