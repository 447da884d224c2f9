/*
 * Supplies a track point's altitude from RideTracker.getAltitudeAt for its source, and both
 * isMissing and fill use Smoothing.isValid as the test.
 */
package com.dorvero.urbanbiker.storage;

import app.integral.Smoothing;
import app.tracking.RideTracker;

class AltitudeParser extends ChartStorage.ValueParser
{
	AltitudeParser(ChartStorage storage)
	{
		storage.super();
	}
	
	@Override
	protected boolean isMissing(ChartStorage.TrackPoint p)
	{
		// A null point counts as missing, just like a stored altitude that fails
		// Smoothing.isValid.
		return p == null || !Smoothing.isValid(p.altitude);
	}
	
	@Override
	public boolean fill(ChartStorage.TrackPoint p)
	{
		if (p != null)
		{
			final double altitude = RideTracker.getAltitudeAt(p.source);
			
			if ( Smoothing.isValid(altitude) )
			{
				p.altitude = altitude;
				return true;
			}
		}
		
		return false;
	}
}
