/*
 * Mutable holder for one location sample in which each optional reading is a nullable Double, so
 * unset is distinct from zero. The hasX methods test for null. Latitude, longitude, altitude and
 * accuracy getters return 0 when unset, while the other getters hand back the null. The timestamp
 * is a primitive long, so 0 doubles as no timestamp. copyFrom and clear copy or reset all thirteen
 * fields; each volatile field is seen across threads on its own, but a whole copy is not one
 * atomic step.
 */
package app.prefs;

public class LocationFix
{
	private volatile Double latitude;
	private volatile Double longitude;
	private volatile Double altitude;
	private volatile Double accuracy;
	private volatile Double speed;
	private volatile Double heading;
	private volatile Double pitch;
	private volatile Double roll;
	// Values from a GPX track's extensions.
	private volatile Double heartRate;
	private volatile Double cadence;
	private volatile Double temperature;
	private volatile Double distance;
	private volatile long timestamp;

	public LocationFix()
	{
	}

	public LocationFix(LocationFix source)
	{
		// A null source leaves the new instance fully cleared through copyFrom's else branch.
		copyFrom(source);
	}

	public void setRoll(double inRoll)
	{
		roll = inRoll;
	}

	public void setTimestamp(long inTimestamp)
	{
		timestamp = inTimestamp;
	}

	public final void copyFrom(LocationFix source)
	{
		// A null source resets this object instead of throwing, so copyFrom(null) acts like
		// clear().
		if (source != null)
		{
			latitude = source.latitude;
			longitude = source.longitude;
			altitude = source.altitude;
			accuracy = source.accuracy;
			speed = source.speed;
			heading = source.heading;
			pitch = source.pitch;
			roll = source.roll;
			heartRate = source.heartRate;
			cadence = source.cadence;
			temperature = source.temperature;
			distance = source.distance;
			timestamp = source.timestamp;
		}
		else
		{
			clear();
		}
	}

	public Double getPitch()
	{
		return pitch;
	}

	public Double getSpeed()
	{
		return speed;
	}

	public double getAltitude()
	{
		if (altitude != null)
		{
			return altitude;
		}

		return 0;
	}

	public Double getHeading()
	{
		return heading;
	}

	public double getLatitude()
	{
		if (latitude != null)
		{
			return latitude;
		}

		return 0;
	}

	public double getLongitude()
	{
		if (longitude != null)
		{
			return longitude;
		}

		return 0;
	}

	public double getAccuracy()
	{
		if (accuracy != null)
		{
			return accuracy;
		}

		return 0;
	}

	public Double getRoll()
	{
		return roll;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean hasPitch()
	{
		return pitch != null;
	}

	public boolean hasSpeed()
	{
		return speed != null;
	}

	public boolean hasAltitude()
	{
		return altitude != null;
	}

	public boolean hasHeading()
	{
		return heading != null;
	}

	public boolean hasAccuracy()
	{
		return accuracy != null;
	}

	public boolean hasRoll()
	{
		return roll != null;
	}

	public boolean hasTimestamp()
	{
		// A stored timestamp of exactly 0 reads as absent.
		return timestamp != 0;
	}

	public boolean hasPosition()
	{
		// Needs both coordinates; with only one set this reports false even though getLatitude or
		// getLongitude returns it.
		return latitude != null && longitude != null;
	}

	public void clear()
	{
		latitude = null;
		longitude = null;
		altitude = null;
		accuracy = null;
		speed = null;
		heading = null;
		pitch = null;
		roll = null;
		heartRate = null;
		cadence = null;
		temperature = null;
		distance = null;

		timestamp = 0;
	}

	/**
	 * Takes a Double so null can unset the value, unlike the double-taking setters, which can only
	 * set one.
	 */
	public void setHeartRate(Double inHeartRate)
	{
		heartRate = inHeartRate;
	}

	public void setCadence(Double inCadence)
	{
		cadence = inCadence;
	}

	public void setTemperature(Double inTemperature)
	{
		temperature = inTemperature;
	}

	public void setDistance(Double inDistance)
	{
		distance = inDistance;
	}

	public void setPitch(double inPitch)
	{
		pitch = inPitch;
	}

	public void setSpeed(double inSpeed)
	{
		speed = inSpeed;
	}

	public void setAltitude(double inAltitude)
	{
		altitude = inAltitude;
	}

	public void setHeading(double inHeading)
	{
		heading = inHeading;
	}

	public void setLatitude(double inLatitude)
	{
		latitude = inLatitude;
	}

	public void setLongitude(double inLongitude)
	{
		longitude = inLongitude;
	}

	public void setAccuracy(double inAccuracy)
	{
		accuracy = inAccuracy;
	}
}
