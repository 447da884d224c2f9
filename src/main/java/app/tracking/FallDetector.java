/*
 * Detects a fall from acceleration samples: a reading at or below 1.0 starts timing, and the next
 * higher reading ends it. A fall lasting at least minFallTime (derived from a height of 0.3) is
 * reported only in test mode.
 */
package app.tracking;

import app.collect.UnitConverter;
import app.log.DebugLog;

import com.dorvero.urbanbiker.Constants;

/**
 * Detects a fall
 */
public class FallDetector
{
	protected static final double minFallTime = UnitConverter.fallTimeFromHeight(0.3); // >30cm

	protected boolean falling = false;
	protected long fallStart = 0;

	public synchronized void update(double accel, long timestampNanos)
	{
        if (accel <= 1.0)
		{
			// Only the first low sample records fallStart, so later low samples keep the original
			// start time.
			if (!falling)
			{
				// fall starts
                fallStart = timestampNanos;
                falling = true;
            }
        }
		else
		{
			if (falling)
			{
				long fallTimeNanos = timestampNanos - fallStart;
				// fall ended
				if (UnitConverter.nanosToSeconds(fallTimeNanos) >= minFallTime)
				{
                    if (Constants.isTestMode())
					{
                        DebugLog.logToFileIfDebug("  FALLEN DOWN !!");
						TrackingManager.showToastText("  FALLEN DOWN !!");
					}
				}
			}

			// Runs on every reading above 1.0, so a fall shorter than minFallTime is dropped
			// without a report.
			reset();
		}
	}

	public synchronized void reset()
	{
		falling = false;
	}
}
