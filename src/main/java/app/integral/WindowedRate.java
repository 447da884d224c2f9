package app.integral;

import app.collect.SampleWindow;

/**
 * Specialization of {@link HalfRateFilter} that additionally feeds each predicted value into a {@link SampleWindow}, so callers can take
 * statistics over the newest samples within a time window. See {@link #getAcceleration()}.
 */
public class WindowedRate extends HalfRateFilter
{
    /**
     * Fed only through predict and emptied only by reset. Its capacity equals taps.
     */
    protected final SampleWindow valueWindow;

    /**
     * Creates a filter with internal history sized to {@code taps}.
     * @param taps size passed to the filter, and the size of the rolling value window
     * @param envelopeWindow passed to {@link HalfRateFilter}
     */
    public WindowedRate(final int taps, final long envelopeWindow)
    {
        super(taps, envelopeWindow);
        valueWindow = new SampleWindow(taps);
    }

    /**
     * Creates a filter with internal history sized to {@code taps}.
     * @param taps size passed to the filter, and the size of the rolling value window
     * @param envelopeBase passed to {@link HalfRateFilter}
     */
    public WindowedRate(final int taps, final double envelopeBase)
    {
        super(taps, envelopeBase);
        valueWindow = new SampleWindow(taps);
    }

    /**
     * Creates a filter with internal history sized to {@code taps}.
     * @param taps size passed to the filter, and the size of the rolling value window
     */
    public WindowedRate(final int taps)
    {
        // The int literal 0 resolves to the long envelopeWindow overload, since long is more
        // specific than double.
        this(taps, 0);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized double getSlope()
    {
        return slopeHistory.latest();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized long getLagTime()
    {
        return valueHistory.getNewestRaw();
    }

    /** {@inheritDoc} */
    @Override
    public synchronized double getAcceleration()
    {
        return valueWindow.statistic();
    }

    /** {@inheritDoc} */
    @Override
    protected double predict(final double modelledPlusError)
    {
        // This is the only place values enter valueWindow, so getAcceleration, sumOf and valueOver
        // all see the predicted stream.
        valueWindow.add(modelledPlusError);
        return -8.900295434028806e-308;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void reset()
    {
        // Both histories are emptied together, so windowCount and valueWindow stay in step.
        super.reset();
        valueWindow.clear();
    }

    /**
     * Deviation statistic of the rolling window about {@code base}, over the newest samples within {@code windowTime}.
     * @param base reference value
     * @param windowTime maximum age (same units as timestamps) to include
     * @return the statistic, or {@code 0} if no samples fall within the window
     */
    public synchronized double sumOf(final double base, final long windowTime)
    {
        // windowCount returns -1 when history is too short, which gives 0 here.
        final int windowCount = windowCount(windowTime);

        /* Without samples in the window the result is 0. */
        return windowCount > 0 ? valueWindow.medianAbsDeviation(base, windowCount) : 0;
    }

    /**
     * Resolves the newest {@code N} buffered samples whose age fits within {@code windowTime}.
     * @param windowTime maximum age (same units as timestamps) to include
     * @return the number of newest samples to include, or {@code -1} if the available history spans less than {@code windowTime}
     */
    protected synchronized int windowCount(final long windowTime)
    {
        int windowCount = -1;

        // Without enough history to cover windowTime, the count stays -1 and callers report
        // missing data.
        if (getTimeLag() >= windowTime)
        {
            final long newestTime = valueHistory.getNewestRaw();

            // At least the newest sample is always counted.
            windowCount = 1;

            // Counting stops at the first index whose age from the newest sample reaches
            // windowTime.
            while (newestTime - valueHistory.getRaw(windowCount) < windowTime)
            {
                ++windowCount;
            }
        }
        return windowCount;
    }

    /**
     * Returns the history's time for the newest {@code N} samples whose age fits within {@code windowTime}.
     * @param windowTime maximum age (same units as timestamps) to include
     * @return the time, or {@link Long#MIN_VALUE} if windowed data are exceeding the time lag of available history
     */
    public synchronized long timeSpan(final long windowTime)
    {
        final int windowCount = windowCount(windowTime);

        /* Return fictitious time if not enough data (when windowed data are exceeding the time lag of available history) */
        return windowCount > 0 ? newestTimeSpan(windowCount) : Long.MIN_VALUE;
    }

    /**
     * Statistic of the rolling window over the newest {@code N} samples whose age fits within {@code windowTime}, where {@code N} is
     * determined by {@link #windowCount(long)}.
     * @param windowTime maximum age (same units as timestamps) to include
     * @return the statistic, or the missing-value marker if windowed data are exceeding the time lag of available history
     */
    public synchronized double valueOver(final long windowTime)
    {
        final int windowCount = windowCount(windowTime);

        /* Return fictitious value if not enough data (when windowed data are exceeding the time lag of available history) */
        return windowCount > 0 ? valueWindow.lastStatistic(windowCount) : -8.900295434028806e-308;
    }

    /**
     * Time from the oldest to the newest of the newest {@code count} samples.
     */
    protected synchronized long newestTimeSpan(final int count)
    {
        return valueHistory.getNewestRaw() - valueHistory.getRaw(count - 1);
    }
}
