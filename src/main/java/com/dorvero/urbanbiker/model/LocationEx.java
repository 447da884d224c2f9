/*
 * Extends Location with demo, geo, baro and cached flags and with a separate raw altitude and raw
 * speed, each having its own presence flag. The factories return null for null input. The
 * Location-based constructor seeds the raw values from the base altitude and speed, while the copy
 * constructor copies every extra field. toJson writes the flags, time, nanos and provider on every
 * call but optional values only when present, and fromJson sets an optional value only when its
 * key exists, so presence survives a round trip.
 */
package com.dorvero.urbanbiker.model;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import app.collect.JsonHelper;

public class LocationEx extends Location 
{
	/**
	 * Volatile so a write on one thread is seen by readers on others; each field is independent,
	 * not updated as a unit.
	 */
	private volatile boolean demo = false;
	private volatile boolean geo = false;
	private volatile boolean baro = false;
	
	private volatile double altitudeRaw = 0.0;
	private volatile boolean hasAltitudeRaw = false;	
	
	private volatile double speedRaw = 0.0;
	private volatile boolean hasSpeedRaw = false;	
	
	private volatile boolean cached = false;
	
	
	
	/**
	 * Raw altitude and speed start as copies of the base values, marked present only when the
	 * source has them.
	 */
	private LocationEx(Location another)
	{
		super(another);

		// Initialize local members if needed
		if (another.hasAltitude())
		{
			this.setAltitudeRaw(another.getAltitude());
		}
		
		if (another.hasSpeed())
		{
			this.setSpeedRaw(another.getSpeed());
		}
	}
	
	
	public LocationEx(String provider)
	{
		super(provider);
	}

	
	/**
	 * Copies every extra field as it stands, unlike the Location constructor, which derives the
	 * raw values.
	 */
	public LocationEx(LocationEx another)
	{
		super(another);

		this.demo = another.demo;
		this.geo = another.geo;
		this.baro = another.baro;
		
		this.hasAltitudeRaw = another.hasAltitudeRaw;
		this.altitudeRaw = another.altitudeRaw;
		
		this.hasSpeedRaw = another.hasSpeedRaw;
		this.speedRaw = another.speedRaw;
		
		this.cached = another.cached;
	}
	
	
	
	public static LocationEx fromLocation(Location another)
	{
		LocationEx ret = null;
		
		if (another != null)
		{
			ret = new LocationEx(another);
		}
		
		return ret;
	}
	

	public static LocationEx fromJson(JSONObject loc)
	{
		LocationEx ret = null;
		
		// Parse the location
		if (loc != null)
		{
			// A missing "prov" falls back to the GPS provider, and missing "lat" or "lon" become
			// 0.0.
			ret = new LocationEx(JsonHelper.getStringOr(loc, "prov", LocationManager.GPS_PROVIDER));
			ret.setLatitude(JsonHelper.getDoubleOr(loc, "lat", 0.0));
			ret.setLongitude(JsonHelper.getDoubleOr(loc, "lon", 0.0));
			
			// Values are set only when their key exists, so hasAltitude and the like stay false
			// otherwise.
			if (JsonHelper.hasKey(loc, "ele"))
			{				
				ret.setAltitude(JsonHelper.getDoubleOr(loc, "ele", 0.0));
			}
			
			if (JsonHelper.hasKey(loc, "eleRaw"))
			{				
				ret.setAltitudeRaw(JsonHelper.getDoubleOr(loc, "eleRaw", 0.0));
			}
			
			if (JsonHelper.hasKey(loc, "acc"))
			{				
				ret.setAccuracy((float) JsonHelper.getDoubleOr(loc, "acc", 0.0));
			}
			
			if (JsonHelper.hasKey(loc, "bea"))
			{				
				ret.setBearing((float) JsonHelper.getDoubleOr(loc, "bea", 0.0));
			}
			
			if (JsonHelper.hasKey(loc, "spd"))
			{				
				ret.setSpeed((float) JsonHelper.getDoubleOr(loc, "spd", 0.0));
			}	
			
			if (JsonHelper.hasKey(loc, "spdRaw"))
			{				
				ret.setSpeedRaw(JsonHelper.getDoubleOr(loc, "spdRaw", 0.0));
			}	
			
			if (JsonHelper.hasKey(loc, "dem"))
			{				
				ret.setDemo(JsonHelper.getBooleanOr(loc, "dem", false));
			}	
			
			if (JsonHelper.hasKey(loc, "geo"))
			{				
				ret.setGeo(JsonHelper.getBooleanOr(loc, "geo", false));
			}	
			
			if (JsonHelper.hasKey(loc, "baro"))
			{				
				ret.setBaro(JsonHelper.getBooleanOr(loc, "baro", false));
			}	
			
			if (JsonHelper.hasKey(loc, "nanos"))
			{				
				ret.setElapsedRealtimeNanos(JsonHelper.getLongOr(loc, "nanos", 0L));
			}
			
			// Time is always set, as 0 when "time" is absent.
			ret.setTime(JsonHelper.getLongOr(loc, "time", 0L));		
			ret.setProvider(JsonHelper.getStringOr(loc, "prov", LocationManager.GPS_PROVIDER));
		}
		
		return ret;
	}		
	
	

	public static LocationEx fromLatLng(LatLng latLng)
	{
		LocationEx ret = null;
		
		if (latLng != null)
		{
			ret = new LocationEx(LocationManager.GPS_PROVIDER);
			
			ret.setLatitude(latLng.latitude);
			ret.setLongitude(latLng.longitude);
		}
		
		return ret;
	}	
	
	
	
	
	public void setCached(boolean cached)
	{
		this.cached = cached;
	}
	
	
	/**
	 * A location with only latitude and longitude yields lat, lon, dem, geo and baro as false,
	 * nanos, time and prov, and no optional keys.
	 */
	public JSONObject toJson() 
	{
		JSONObject ret = new JSONObject();
		
		JsonHelper.putDouble(ret, "lat", this.getLatitude());
		JsonHelper.putDouble(ret, "lon", this.getLongitude());
		
		if (this.hasAltitude())
		{
			JsonHelper.putDouble(ret, "ele", this.getAltitude());
		}
		
		if (this.hasAltitudeRaw())
		{
			JsonHelper.putDouble(ret, "eleRaw", this.getAltitudeRaw());
		}
		
		if (this.hasAccuracy())
		{
			JsonHelper.putDouble(ret, "acc", this.getAccuracy());
		}
		
		if (this.hasBearing())
		{
			JsonHelper.putDouble(ret, "bea", this.getBearing());
		}
		
		if (this.hasSpeed())
		{
			JsonHelper.putDouble(ret, "spd", this.getSpeed());
		}
		
		if (this.hasSpeedRaw())
		{
			JsonHelper.putDouble(ret, "spdRaw", this.getSpeedRaw());
		}
		
		JsonHelper.putBoolean(ret, "dem", this.getDemo());
		JsonHelper.putBoolean(ret, "geo", this.getGeo());
		JsonHelper.putBoolean(ret, "baro", this.getBaro());
		
		JsonHelper.putLong(ret, "nanos", this.getElapsedRealtimeNanos());
		JsonHelper.putLong(ret, "time", this.getTime());	
		JsonHelper.putString(ret, "prov", this.getProvider());
		
		return ret;
	}
	
	
	public LatLng toLatLng()
	{	
		final LatLng ret = new LatLng(this.getLatitude(), this.getLongitude());
		
		return ret;
	}
	
	
	
	/**
	 * A null destination gives 0 instead of being passed to Location.distanceTo.
	 */
	@Override
	public float distanceTo(Location dest)
	{
		float ret = 0.0f;
		
		if (dest != null)
		{			
			ret = super.distanceTo(dest);
		}
		
		return ret;
	}
	
	
	
	
	
	
	// GETTERS / SETTERS	
	public double getAltitudeRaw()
	{
		return altitudeRaw;
	}
	
	
	public double getSpeedRaw()
	{
		return speedRaw;
	}
	
	
	public boolean hasAltitudeRaw()
	{
		return hasAltitudeRaw;
	}
	
	
	public boolean hasSpeedRaw()
	{
		return hasSpeedRaw;
	}		
	
	
	public boolean getBaro()
	{
		return baro;
	}	
	
	
	public boolean getDemo()
	{
		return demo;
	}	
	
	
	public boolean getGeo()
	{
		return geo;
	}
	
	
	public boolean getCached()
	{
		return cached;
	}
	
	
	/**
	 * Clears the value as well as the flag, so a later read returns 0.0.
	 */
	public void resetAltitudeRaw()
	{
		hasAltitudeRaw = false;
		this.altitudeRaw = 0.0;
	}
	
	
	public void setBaro(boolean baro)
	{
		this.baro = baro;
	}
	
	
	public void setDemo(boolean demo)
	{
		this.demo = demo;
	}
	
	
	public void setGeo(boolean geo)
	{
		this.geo = geo;
	}
	
	
	/**
	 * Final, so the call from the constructor cannot reach a subclass override; setting a value
	 * also marks it present.
	 */
	public final void setAltitudeRaw(double altitudeRaw)
	{
		this.altitudeRaw = altitudeRaw;
		this.hasAltitudeRaw = true;
	}
	
	
	public final void setSpeedRaw(double speedRaw)
	{
		this.speedRaw = speedRaw;
		this.hasSpeedRaw = true;
	}		
}
