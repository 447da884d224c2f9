package app.tracking;

import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;

import app.collect.CollectionUtils;

/**
 * Class for measuring and smoothing the slope
 */
public class SlopeEstimator
{
	private final Object lock = new Object();

	private final ArrayList<DistanceBucket> buckets = new ArrayList<DistanceBucket>();

	private volatile boolean dirty = false;
	private volatile double cachedResult;

	{
		cachedResult = 0;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Create any missing buckets and give every bucket without an end point the given one
	 */
	private void fillBuckets(final GeoPoint endPoint)
	{
		// Starting from an empty list this creates lengths 0, 5, 25, 125, 625, 3125, 15625 and
		// 78125 m. The next step, 390625, is past the 100 km limit. With existing buckets it only
		// appends lengths above the last one, so the list must already be sorted ascending.
		synchronized (lock)
		{
			// Ensure we have buckets for all reasonable distances
			double d = 0;

			while (d < 100 * 1000d)
			{
				if (!buckets.isEmpty())
				{
					final double last = CollectionUtils.lastOfList(buckets).length;

					if (last > 0)
					{
						d = 5 * last;
					}
					else
					{
						d = 5;
					}
				}

				if (d < 100 * 1000d)
				{
					final DistanceBucket bucket = new DistanceBucket();
					bucket.length = d;
					bucket.sum = 0;
					bucket.count = 0;
					bucket.endPoint = endPoint;

					buckets.add(bucket);
				}
			}

			// Fill all incomplete buckets
			for (DistanceBucket bucket : buckets)
			{
				// Buckets cleared by endSegment(), or loaded without an end point, restart from
				// this sample and add no distance for it.
				if ((null != bucket) && (bucket.endPoint == null))
				{
					bucket.endPoint = endPoint;
				}
			}
		}
	}

	/**
	 * Returns distance between points in meters
	 */
	private static double distanceBetween(final GeoPoint loc_1, final GeoPoint loc_2)
	{
		double dist = 0;

		if (null != loc_1 && null != loc_2)
		{
			final double lat_1 = loc_1.latitude;
			final double lon_1 = loc_1.longitude;
			final double alt_1 = loc_1.altitude;
			
			final double lat_2 = loc_2.latitude;
			final double lon_2 = loc_2.longitude;
			final double alt_2 = loc_2.altitude;
			
			final double lat = (lat_1 + lat_2) / 2;
			
			// Flat approximation. Degree differences are scaled at the mean latitude and combined
			// with the altitude difference into one 3D length. Returns 0 if either point is null.
			dist = MyUtils.hypot3((lat_2 * MyUtils.latitudeScale(lat)) - (lat_1 * MyUtils.latitudeScale(lat)), (lon_2 * MyUtils.longitudeScale(lat)) - (lon_1 * MyUtils.longitudeScale(lat)), alt_2 - alt_1);			
		}
		
		return dist;
	}

	/**
	 * Returns true if latitude, longitude, and altitude have sensible values
	 */
	public static boolean isValidCoordinate(double latitude, double longitude, double altitude)
	{
		return (altitude >= -5000 && altitude <= 20000) && (Math.abs(latitude) <= 90) && (Math.abs(longitude) <= 180);
	}

	/**
	 * Returns true if given point has sensible values
	 */
	private static boolean isValidPoint(final GeoPoint point)
	{
		return null != point && SlopeEstimator.isValidCoordinate(point.latitude, point.longitude, point.altitude);
	}

	/**
	 * Add new location to all buckets
	 */
	private void addSample(final GeoPoint loc)
	{
		if (null != loc)
		{
			synchronized (lock)
			{
				if (isValidPoint(loc))
				{
					fillBuckets(loc);

					for (DistanceBucket acc : buckets)
					{
						if (null != acc)
						{
							final double d = distanceBetween(loc, acc.endPoint);

							// A bucket only takes a step once the point has moved at least its
							// length. The count is weighted, so a 7 m step in the 5 m bucket adds
							// 1.4. The 0 m bucket takes every sample.
							if (d >= acc.length)
							{
								acc.sum += d;
								acc.count += (acc.length > 0 ? (d / acc.length) : 1);
								acc.endPoint = loc;
							}
						}
					}

					dirty = true;
				}
			}
		}
	}

	/**
	 * Copy all slope estimation info into a given estimator
	 */
	public void copyTo(SlopeEstimator ee)
	{
		synchronized (lock)
		{
			if (null != ee)
			{
				ee.clear();

				for (DistanceBucket acc : this.buckets)
				{
					if (null != acc)
					{
						// Copies of the buckets are added, so later samples in either estimator
						// leave the other alone. End points are replaced, never changed, so they
						// may be shared.
						final DistanceBucket copy = new DistanceBucket();
						copy.length = acc.length;
						copy.sum = acc.sum;
						copy.count = acc.count;
						copy.endPoint = acc.endPoint;
						ee.buckets.add(copy);
					}
				}

				ee.dirty = this.dirty;
				ee.cachedResult = this.cachedResult;
			}
		}
	}

	/**
	 * Load serialized slope estimation info from a given JSON
	 */
	public void loadFrom(final JSONArray jsonBuckets)
	{
		if (null != jsonBuckets)
		{
			synchronized (lock)
			{
				clear();

				for (int i = 0; i < jsonBuckets.length(); i++)
				{
					final DistanceBucket bucket = DistanceBucket.fromJson(jsonBuckets.optJSONObject(i));

					if (null != bucket)
					{
						buckets.add(bucket);
					}
				}

				// fillBuckets() and computeSlope() both rely on ascending length.
				MyUtils.sortList(buckets, lengthComparator);

				dirty = true;
			}
		}
	}

	/**
	 * Returns estimated slope value in "rise/run" 
	 */
	public double computeSlope()
	{
		double result;

		synchronized (lock)
		{
			result = cachedResult;

			if (dirty && !buckets.isEmpty())
			{
				final DistanceBucket first = CollectionUtils.firstOfList(buckets);

				if (null != first)
				{
					final GeoPoint pointEnd = first.endPoint;
					
					// The 0 m bucket takes every sample, so this is the mean distance between
					// consecutive samples.
					final double avg_step_dist = (first.count >= 1) ? (first.sum / first.count) : 0;

					DistanceBucket bucket_1 = null; 
					{
						// Picks the shortest populated bucket at least 25 times the mean step. The
						// next two passes relax this to 5 times the step, then to 5 times the
						// first bucket's length.
						for (DistanceBucket bucket : buckets)
						{
							if (bucket.length > avg_step_dist && bucket.count >= 1)
							{
								if (null != bucket_1)
								{
									break;
								}
								else if (bucket.length >= 25 * avg_step_dist)
								{
									bucket_1 = bucket;
								}
							}
						}
					}

					if (null == bucket_1)
					{
						for (DistanceBucket bucket : buckets)
						{
							if (bucket.length > avg_step_dist && bucket.count >= 1)
							{
								if (null == bucket_1)
								{
									if (bucket.length >= 5 * avg_step_dist)
									{
										bucket_1 = bucket;
									}
								}
								else
								{
									break;
								}
							}
						}
					}

					if (null == bucket_1)
					{
						for (DistanceBucket bucket : buckets)
						{
							if (bucket.length >= 5 * first.length && bucket.count >= 1)
							{
								bucket_1 = bucket;
								break;
							}
						}
					}
					
					if ((null != bucket_1) && (avg_step_dist > 0 && first.sum > 0 && bucket_1.length > 0 && bucket_1.sum > 0))
					{
						// Adds the unfinished stretch from the bucket's end point to the newest
						// sample, so both sums cover the same path.
						final double dist_to_bucket_1 = distanceBetween(pointEnd, bucket_1.endPoint);
						
						final double numerator = Math.log(first.sum / (bucket_1.sum + dist_to_bucket_1));
						final double denominator = Math.log(avg_step_dist / bucket_1.length);

						if (denominator != 0)
						{
							// Example: first.sum 1000, step 2 m, and a 125 m bucket whose sum plus
							// tail is 900 give 1 - ln(1000/900)/ln(2/125) ≈ 1.025. Equal sums give
							// exactly 1.
							result = 1.0d - (numerator / denominator);

							cachedResult = result;
							dirty = false;
						}
					}
				}
			}
		}

		// If no estimate could be made, the cached value is returned and dirty stays set, so the
		// next call retries.
		return result;
	}

	/**
	 * Make sure all further addSample() is compared against the next segment,
	 * not a last point of the last segment
	 */
	public void endSegment()
	{
		synchronized (lock)
		{
			GeoPoint firstPoint = null;
			
			if (!buckets.isEmpty())
			{
				final DistanceBucket first = CollectionUtils.firstOfList(buckets);
				firstPoint = first.endPoint;
			}
			
			for (DistanceBucket acc : buckets)
			{
				if (null != acc)
				{
					if (acc.length > 0)
					{
						// Closes each bucket's partial stretch up to the newest sample before the
						// end points are dropped. With no buckets, firstPoint is null and the
						// distance is 0.
						final double dist = distanceBetween(acc.endPoint, firstPoint);
	
						if (dist > 0)
						{
							acc.sum += dist;
							acc.count += (dist / acc.length);
						}
					}
					
					acc.endPoint = null;
				}
			}

			dirty = true;
		}
	}

	/**
	 * Compare all the buckets by length
	 */
	private final Comparator<DistanceBucket> lengthComparator = new Comparator<DistanceBucket>()
	{
		@Override
		public int compare(DistanceBucket lhs, DistanceBucket rhs)
		{
			if (null != lhs && null != rhs)
			{
				return Double.compare(lhs.length, rhs.length);
			}
			
			return 0;
		}
	};

	public void onLocation(final Location location)
	{
		if (null != location)
		{
			final GeoPoint loc = new GeoPoint();
			loc.latitude = location.getLatitude();
			loc.longitude = location.getLongitude();
			// Location.getAltitude() gives 0 for a fix without altitude, which still passes
			// isValidPoint().
			loc.altitude = location.getAltitude();

			addSample(loc);
		}
	}

	/**
	 * Clear all the buckets
	 */
	public void clear()
	{
		synchronized (lock)
		{
			buckets.clear();

			dirty = false;
			cachedResult = 0;
		}
	}

	/**
	 * Manually set estimated slope value
	 */
	public void setCachedResult(final double value)
	{
		synchronized (lock)
		{
			cachedResult = value;
		}
	}

	/**
	 * Serialize slope estimation buckets as JSON
	 */
	public JSONArray toJson()
	{
		final JSONArray json = new JSONArray();

		synchronized (lock)
		{
			for (DistanceBucket bucket : buckets)
			{
				// Buckets with no count are dropped. fillBuckets() only recreates lengths above
				// the last kept one.
				if ((null != bucket) && (bucket.count > 0))
				{
					json.put(bucket.toJson());
				}
			}
		}

		return json;
	}
}
