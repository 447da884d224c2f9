package app.tracking;

/**
 * Class that contains information about point on Earth
 */
class GeoPoint
{
	/**
	 * Latitude, degrees
	 */
	volatile double latitude;
	
	/**
	 * Longitude, degrees
	 */
	volatile double longitude;
	
	/**
	 * Altitude, meters
	 */
	volatile double altitude;

	/**
	 * All three fields stay 0 until the caller sets them.
	 */
	public GeoPoint()
	{
	}
}
