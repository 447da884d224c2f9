package app.tracking;

import org.json.JSONObject;

import app.collect.JsonHelper;

/**
 * Class that represents statistics of distance and slope between two specific points on Earth
 */
public class DistanceBucket
{
	/**
	 * How long the distance corresponding to this bucket is, meters
	 */
	volatile double length;
	
	/**
	 * Sum of all distances, meters
	 */
	volatile double sum;
	
	/**
	 * Number of individual distances, stored in this bucket with proper weights
	 */
	volatile double count;
	
	/**
	 * Last measured point that was used to fill this bucket
	 */
	volatile GeoPoint endPoint;

	/**
	 * Missing keys default to 0. A missing "LocEnd" leaves endPoint null, so the bucket restarts
	 * at the next sample. Never returns null.
	 */
	public static DistanceBucket fromJson(final JSONObject json)
	{
		DistanceBucket b = new DistanceBucket();
		
		b.length = JsonHelper.getDoubleOr(json, "Len", 0);
		b.sum = JsonHelper.getDoubleOr(json, "Sum", 0);
		b.count = JsonHelper.getDoubleOr(json, "Cnt", 0);
		
		final JSONObject jsonPoint = JsonHelper.getJsonObject(json, "LocEnd");
		if (null != jsonPoint)
		{
			b.endPoint = new GeoPoint();
			b.endPoint.latitude = JsonHelper.getDoubleOr(jsonPoint, "Lat", 0);
			b.endPoint.longitude = JsonHelper.getDoubleOr(jsonPoint, "Lon", 0);
			b.endPoint.altitude = JsonHelper.getDoubleOr(jsonPoint, "Ele", 0);
		}
		
		return b;
	}
	
	public JSONObject toJson()
	{
		final JSONObject json = new JSONObject();
		
		// Key names must match fromJson(). endPoint is null after endSegment() and is then
		// omitted.
		JsonHelper.putDouble(json, "Len", length);
		JsonHelper.putDouble(json, "Sum", sum);
		JsonHelper.putDouble(json, "Cnt", count);
		
		if (null != endPoint)
		{
			final JSONObject jsonPoint = new JSONObject();
			JsonHelper.putDouble(jsonPoint, "Lat", endPoint.latitude);
			JsonHelper.putDouble(jsonPoint, "Lon", endPoint.longitude);
			JsonHelper.putDouble(jsonPoint, "Ele", endPoint.altitude);
			
			JsonHelper.putJsonObject(json, "LocEnd", jsonPoint);
		}
		
		return json;
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (obj instanceof DistanceBucket)
		{
			final DistanceBucket that = (DistanceBucket) obj;
			
			// Only the length takes part in equality, matching hashCode(). Sum, count and end
			// point are ignored.
			return Double.compare(this.length, that.length) == 0;
		}
		
		return false;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(length);
	}
}
