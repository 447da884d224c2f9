/*
 * Fills a track point's cadence from RideTracker.getCadenceAt for its source, writing the field
 * only when Smoothing.isValid accepts the result.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class CadenceParser extends ChartStorage.ValueParser
{
	CadenceParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		return p == null || !Smoothing.isValid(p.cadence);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double cadence = RideTracker.getCadenceAt(p.source);
			
			if ( Smoothing.isValid(cadence) )
			{
				p.cadence = cadence;
				return true;
			}
		}
		
		// False means nothing was written, either because the point was null or because the value
		// was rejected.
		return false;
	}
}
