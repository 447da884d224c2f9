/*
 * Adds up elapsed seconds from nanosecond timestamps under one lock, so the total and the last
 * counted timestamp always change together. advance continues from the stored timestamp and
 * accumulate can start from any earlier one. reset, setTotal and clearTimestamp drop the stored
 * timestamp, so the next advance only records the time and adds nothing.
 */
package app.collect;

import android.util.Pair;

public class Accumulator
{
    protected final Object lock = new Object();
    protected volatile double total = 0;
    protected volatile long lastTime = Long.MIN_VALUE;

    public Pair<Double, Double> advance(long nowNanos)
    {
        synchronized (lock)
        {
            return accumulate(lastTime, nowNanos);
        }
    }

    public Pair<Double, Double> accumulate(long oldTime, long nowNanos)
    {
        synchronized (lock)
        {
            // An unset oldTime gives a zero interval. A backwards interval, or a now before
            // lastTime, leaves everything unchanged and reports an increase of 0.
            long delta = (oldTime > Long.MIN_VALUE) ? (nowNanos - oldTime) : 0;
            double oldTotal = total;

            if ((delta >= 0) && (nowNanos >= lastTime))
            {
                // When oldTime lies before the last counted time, only the span after lastTime is
                // added: with last 10 s, old 5 s and now 12 s, 2 s is added, not 7.
                if (oldTime >= lastTime)
                {
                    total += UnitConverter.nanosToSeconds(delta);
                }
                else
                {
                    // Compensating time gap to reflect the real difference
                    total += UnitConverter.nanosToSeconds(nowNanos - lastTime);
                }

                lastTime = nowNanos;
            }

            return Pair.create(total, total - oldTotal);
        }
    }

    public double getTotal()
    {
        synchronized (lock)
        {
            return total;
        }
    }

    public void reset()
    {
        synchronized (lock)
        {
            total = 0;

            clearTimestamp();
        }
    }

    public void clearTimestamp()
    {
        synchronized (lock)
        {
            lastTime = Long.MIN_VALUE;
        }
    }

    public void setTotal(double value)
    {
        synchronized (lock)
        {
            total = value;

            clearTimestamp();
        }
    }
}
