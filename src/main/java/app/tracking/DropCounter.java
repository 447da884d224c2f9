package app.tracking;

import app.collect.UnitConverter;
import app.log.DebugLog;

import java.util.HashMap;

public class DropCounter
{
    // Minimum drop duration: at least 20 ms or the fall time from a height of 0.1 m
    protected static final double minDropMs = Math.max(
            20.0, 
            UnitConverter.toMillis(UnitConverter.fallTimeFromHeight(0.1)));

    // Timing
    protected boolean started = false;
    /**
     * Holds the raw frameTimeNanos value. Only the difference is converted to milliseconds.
     */
    protected long startTimeNanos = 0;

    // Drop count - drop time ms rounded mapped to number of drops
    protected final HashMap<Integer, Integer> dropCounts = new HashMap<>();
    
    private int unboxOrZero(Integer i)
    {
        return (null != i ? i : 0);
    }

    public synchronized void onFrame(double kxy, long frameTimeNanos)
    {
        // Drop start
        if (kxy <= 1.0)
        {
            if (!started)
            {
                startTimeNanos = frameTimeNanos;
                started = true;
            }
        }
        // Drop stop
        else if (started)
        {
            long dMs = UnitConverter.nanosToMillisLong(frameTimeNanos - startTimeNanos);

            if (dMs >= minDropMs)
            {
                // Rounds to the nearest 20 ms, with halves rounding up. For example, 49 ms becomes
                // 40 ms and 50 ms becomes 60 ms.
                int dMsR = Math.round((float)dMs / 20) * 20;
                
                int count = unboxOrZero(dropCounts.get(dMsR)) + 1;
                dropCounts.put(dMsR, count);
                
                DebugLog.logToFileIfDebug("DROP INFO: " + dMsR + " ms   CNT=" + count);
            }
            
            // Drops shorter than minDropMs are not counted but still end the drop.
            started = false;
        }
    }
    
    public synchronized void reset()
    {
        started = false;
        dropCounts.clear();
    }
}
