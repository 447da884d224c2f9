/*
 * Fills a track point's flushed field from RideTracker.flushTask for its source, storing the value
 * only if Smoothing.isValid accepts it.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class FlushedParser extends ChartStorage.ValueParser
{
	FlushedParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		// A null point reports missing, so callers need no separate null check.
		return p == null || !Smoothing.isValid(p.flushed);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double flushed = RideTracker.flushTask(p.source);
			
			if ( Smoothing.isValid(flushed) )
			{
				p.flushed = flushed;
				return true;
			}
		}
		
		return false;
	}
}
