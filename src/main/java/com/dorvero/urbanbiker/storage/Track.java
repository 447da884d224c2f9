package com.dorvero.urbanbiker.storage;

import android.location.Location;

/**
 * The points of a track, as the geofence simulation makes them: recording's own TrackPoint.
 */
public class Track
{
	public static class TrackPoint extends ChartStorage.TrackPoint
	{
		public TrackPoint(long elapsedNanos, Location location)
		{
			super(elapsedNanos, location);
		}

		public TrackPoint(long elapsedNanos, Location location, PointFlag flag)
		{
			super(elapsedNanos, location, flag);
		}

		/** The simulated point's elevation, as ChartStorage's altitude value. */
		public TrackPoint withElevation(double elevation)
		{
			altitude = elevation;
			return this;
		}
	}
}
