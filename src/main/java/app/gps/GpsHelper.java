package app.gps;

import android.content.Context;

import app.location.FusedLocationSource;

/**
 * Makes the fused location source when the location service starts.
 */
public final class GpsHelper
{
	private GpsHelper()
	{
	}

	public static FusedLocationSource create(Context context)
	{
		return new FusedLocationSource(context);
	}
}
