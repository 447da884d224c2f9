package com.dorvero.urbanbiker.storage;

import java.util.ArrayList;
import java.util.List;

import app.prefs.LocationFix;

/**
 * Watches the points that GpxTrackLoader reads and tells it where a new chunk starts.
 */
public interface TrackAccumulator<T>
{
	/**
	 * What the collector found for the last point: the chunk's offset and label and any extras.
	 */
	public static class PointState
	{
		public volatile double offset = 0;
		public volatile CharSequence label = null;
		public final List<Extras.Item> extras = new ArrayList<Extras.Item>();
	}

	/**
	 * Returns true when the point starts a new chunk.
	 */
	public boolean accept(LocationFix fix, PointState state, boolean honorFirstPoint);

	public void reset();

	public void finish();
}
