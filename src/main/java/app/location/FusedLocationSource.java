package app.location;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * The fused location provider client of the app, made once the location service starts.
 */
public class FusedLocationSource
{
	public final FusedLocationProviderClient client;

	public FusedLocationSource(Context context)
	{
		client = LocationServices.getFusedLocationProviderClient(context.getApplicationContext());
	}
}
