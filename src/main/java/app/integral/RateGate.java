package app.integral;

import static app.integral.Smoothing.isValid;
import static app.integral.Smoothing.isValidTime;

import app.collect.UnitConverter;
import lib.sublimis.utils.MyUtils;

/**
 * Thread-safe helper that accepts a sample only if the rate from the previously accepted sample lies within a given band. The first sample
 * is always accepted.
 */
public class RateGate
{
    /**
     * A private lock keeps outside code from synchronizing on this object and stalling accept.
     */
    protected final Object lock = new Object();

    protected volatile double lastValue = -8.900295434028806e-308;
    protected volatile long lastTime = Long.MIN_VALUE;

    protected boolean isSet()
    {
        // Monitors are reentrant, so calling this inside accept's block does not deadlock.
        synchronized (lock)
        {
            return isValid(lastValue) && isValidTime(lastTime);
        }
    }

    /**
     * Attempts to record a sample and reports whether it passed the rate check.
     * @param value current measured value
     * @param time HRT nanoseconds
     * @param minRate minimum acceptable rate (value-units per second)
     * @param maxRate maximum acceptable rate (value-units per second)
     * @return {@code true} if accepted; if accepted, internally updates {@link #lastValue} and {@link #lastTime}
     */
    public boolean accept(final double value, final long time, final double minRate, final double maxRate)
    {
        synchronized (lock)
        {
            boolean accepted = true;

            if (isSet())
            {
                final double elapsed = UnitConverter.nanosToSeconds(time - lastTime);

                // A zero or negative gap skips the band check. The sample is then accepted and
                // becomes the new reference.
                if (elapsed > 0)
                {
                    // Rate in value-units per second. Example: 2 units over 0.5 s gives 4.
                    final double rate = (value - lastValue) / elapsed;

                    accepted = MyUtils.isInRange(rate, minRate, maxRate);
                }
            }

            if (accepted)
            {
                // Only accepted samples move the reference, so a rejected spike does not shift
                // later checks.
                lastValue = value;
                lastTime = time;
            }

            return accepted;
        }
    }

    /**
     * Clears the gate so the next {@link #accept(double, long, double, double)} call is treated as the first sample.
     */
    public void reset()
    {
        synchronized (lock)
        {
            lastValue = -8.900295434028806e-308;
            lastTime = Long.MIN_VALUE;
        }
    }
}
