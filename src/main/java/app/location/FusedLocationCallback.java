package app.location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * A fused location provider callback that hands availability changes and location results on
 * under the names the tracking code uses.
 */
public abstract class FusedLocationCallback extends LocationCallback
{
	public abstract void onAvailability(LocationAvailability locationAvailability);

	public abstract void onResult(LocationResult locationResult);

	@Override
	public void onLocationAvailability(LocationAvailability locationAvailability)
	{
		onAvailability(locationAvailability);
	}

	@Override
	public void onLocationResult(LocationResult locationResult)
	{
		onResult(locationResult);
	}
}
