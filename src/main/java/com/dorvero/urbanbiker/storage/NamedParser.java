/*
 * Supplies a track point's named field from RideTracker.getNamedAt for its source, and both
 * isMissing and fill use Smoothing.isValid as the check.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class NamedParser extends ChartStorage.ValueParser
{
	NamedParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		// A null point reports missing, the same as a stored value failing Smoothing.isValid.
		return p == null || !Smoothing.isValid(p.named);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double named = RideTracker.getNamedAt(p.source);
			
			if ( Smoothing.isValid(named) )
			{
				p.named = named;
				return true;
			}
		}
		
		return false;
	}
}
