package app.integral;

/**
 * Tracks three independent axes (e.g. accelerometer X/Y/Z) using separate underlying {@link WindowedRate} instances, exposing a snapshot
 * of the current values, the windowed values, or the windowed values together with per-axis deviation sums.
 */
public class TripleRateTracker
{
    /**
     * These buffers are shared across calls. Every returned snapshot aliases them, so a later call
     * overwrites the arrays of an earlier snapshot.
     */
    protected final double[] valuesBuf = new double[3];
    /**
     * The sums buffer is shared the same way, but only snapshotWithSums fills it.
     */
    protected final double[] resultBuf = new double[3];

    protected final WindowedRate axisA;
    protected final WindowedRate axisB;
    protected final WindowedRate axisC;

    /**
     * Creates a tracker that delegates each axis to its own {@link WindowedRate}.
     * @param taps size passed to each axis's {@link WindowedRate}
     * @param envelopeWindow envelope window passed to each axis's {@link WindowedRate}
     */
    public TripleRateTracker(final int taps, final long envelopeWindow)
    {
        axisA = new WindowedRate(taps, envelopeWindow);
        axisB = new WindowedRate(taps, envelopeWindow);
        axisC = new WindowedRate(taps, envelopeWindow);
    }

    /**
     * Creates a tracker that delegates each axis to its own {@link WindowedRate}.
     * @param taps size passed to each axis's {@link WindowedRate}
     */
    public TripleRateTracker(final int taps)
    {
        this(taps, 0);
    }

    /**
     * Snapshot of the current per-axis values and the shared timestamp.
     * @return a populated {@link RateSnapshot} referencing internal buffers (valid only until the next call)
     */
    public synchronized RateSnapshot snapshot()
    {
        // A new snapshot object is created each time, but its arrays are the shared buffers.
        final RateSnapshot result = new RateSnapshot();

        valuesBuf[0] = axisA.getAcceleration();
        valuesBuf[1] = axisB.getAcceleration();
        valuesBuf[2] = axisC.getAcceleration();
        result.values = valuesBuf;
        // Axis A's time stands for all axes, because addSamples feeds the same time to every axis.
        result.time = axisA.getLagTime();

        return result;
    }

    /**
     * Snapshot of the per-axis windowed values over the newest samples within {@code windowTime}.
     * @param windowTime maximum age (same units as timestamps) to include
     * @return a populated {@link RateSnapshot} referencing internal buffers (valid only until the next call)
     */
    public synchronized RateSnapshot snapshotSince(final long windowTime)
    {
        final RateSnapshot result = new RateSnapshot();

        valuesBuf[0] = axisA.valueOver(windowTime);
        valuesBuf[1] = axisB.valueOver(windowTime);
        valuesBuf[2] = axisC.valueOver(windowTime);
        result.values = valuesBuf;
        // Long.MIN_VALUE when axis A's history does not cover windowTime.
        result.time = axisA.timeSpan(windowTime);

        return result;
    }

    /**
     * @return timestamp of the first axis
     */
    public synchronized long latestTime()
    {
        return axisA.getLagTime();
    }

    /**
     * Snapshot like {@link #snapshotSince(long)} but with each axis's {@link WindowedRate#sumOf(double, long)} about its windowed value
     * filled in.
     * @param windowTime maximum age (same units as timestamps) to include
     * @return a populated {@link RateSnapshot} referencing internal buffers (valid only until the next call)
     */
    public synchronized RateSnapshot snapshotWithSums(final long windowTime)
    {
        // Each sum is taken about that axis's own windowed value. With too little history
        // valueOver gives the marker, but sumOf returns 0 for the same windowTime.
        final RateSnapshot result = snapshotSince(windowTime);

        resultBuf[0] = axisA.sumOf(result.values[0], windowTime);
        resultBuf[1] = axisB.sumOf(result.values[1], windowTime);
        resultBuf[2] = axisC.sumOf(result.values[2], windowTime);
        result.sums = resultBuf;

        return result;
    }

    /**
     * Feeds a triple of axis samples that share a timestamp.
     * @param valueA X-axis sample
     * @param valueB Y-axis sample
     * @param valueC Z-axis sample
     * @param time timestamp shared by all samples
     * @return {@code true} because the call always succeeds
     */
    public synchronized boolean addSamples(final double valueA, final double valueB, final double valueC, final long time)
    {
        // All three axes receive the same time, which keeps their histories aligned for the
        // snapshots.
        axisA.updateTime(valueA, time);
        axisB.updateTime(valueB, time);
        axisC.updateTime(valueC, time);
        return true;
    }

    /**
     * Resets each axis filter to its initial state.
     */
    public synchronized void clear()
    {
        // Resetting each axis also empties its rolling value window.
        axisA.reset();
        axisB.reset();
        axisC.reset();
    }

    /**
     * Per-axis snapshot returned by {@link #snapshot()}/{@link #snapshotSince(long)}/{@link #snapshotWithSums(long)}.
     * 
     * {@link #values} are the per-axis values; {@link #sums} (filled only by {@link #snapshotWithSums(long)}) hold the deviation sums about
     * the corresponding {@link #values} entry; {@link #time} is the shared timestamp.
     */
    public static class RateSnapshot
    {
        /** Per-axis values. */
        public double[] values;

        /** Per-axis sums within the requested window, or {@code null} when not computed. */
        public double[] sums;

        /** Timestamp associated with {@link #values}, or {@link Long#MIN_VALUE} if not enough data. */
        public long time;
    }
}
