/*
 * Fills a track point's activeType with the value RideTracker.activeTypes returns for the point's
 * source, keeping it only when Smoothing.isValid accepts it.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class ActiveTypeParser extends ChartStorage.ValueParser
{
	ActiveTypeParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		return p == null || !Smoothing.isValid(p.activeType);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double value = RideTracker.activeTypes(p.source);
			
			if ( Smoothing.isValid(value) )
			{
				p.activeType = value;
				return true;
			}
		}
		
		// Reached for a null point or a rejected value, and the point's field is left unchanged.
		return false;
	}
}
