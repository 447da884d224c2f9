/*
 * Fills a track point's heartrate from RideTracker.getHeartrateAt for its source, storing the
 * value only when Smoothing.isValid accepts it.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class HeartrateParser extends ChartStorage.ValueParser
{
	HeartrateParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		return p == null || !Smoothing.isValid(p.heartrate);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double heartrate = RideTracker.getHeartrateAt(p.source);
			
			if ( Smoothing.isValid(heartrate) )
			{
				p.heartrate = heartrate;
				return true;
			}
		}
		
		// Returned for a null point or a rejected value, and in both cases the heartrate field
		// keeps its previous contents.
		return false;
	}
}
