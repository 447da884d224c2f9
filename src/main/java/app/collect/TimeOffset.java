/*
 * Pairs a wall-clock reading with a monotonic reading taken at construction, and converts a time
 * on either clock by shifting it by its distance from that base.
 */
package app.collect;

import lib.sublimis.utils.MyUtils;

public class TimeOffset
{
    private final long wallBase;
    private final long monotonicBase;

    public TimeOffset()
    {
        long before = MyUtils.wallTime();
        this.monotonicBase = MyUtils.monotonicTime();
        long after = MyUtils.wallTime();

        // Halving each reading before adding keeps the midpoint from overflowing.
        this.wallBase = (before / 2) + (after / 2);
    }

    public long toWallTime(long monotonicTime)
    {
        return wallBase - UnitConverter.millisecondsToNanoseconds(monotonicBase - monotonicTime);
    }

    public long toMonotonicTime(long wallTime)
    {
        return monotonicBase - UnitConverter.nanosToMillisLong(wallBase - wallTime);
    }
}
