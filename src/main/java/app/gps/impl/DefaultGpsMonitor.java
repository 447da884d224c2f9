/*
 * Counts the satellites used in the latest GNSS fix. The constructor registers this object as a
 * status callback on the main looper, each status update recounts, and getSatellitesUsed reads the
 * last count from any thread through the volatile field.
 */
package app.gps.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.gps.GpsMonitor;
import app.log.DebugLog;

/**
 * GpsMonitor on the platform LocationManager's GNSS status callback.
 */
public class DefaultGpsMonitor extends GnssStatus.Callback implements GpsMonitor
{
	private volatile int satellitesUsed = -1;

	@SuppressLint("MissingPermission")
	public DefaultGpsMonitor(Context context)
	{
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without location permission, registration throws SecurityException, which is only
		// logged; the count then stays -1.
		try
		{
			if (lm != null)
			{
				lm.registerGnssStatusCallback(this, new Handler(Looper.getMainLooper()));
			}
		}
		catch (SecurityException x)
		{
			DebugLog.logThrowable(x);
		}
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus status)
	{
		int used = 0;
		// Satellites that are seen but not used in the fix are left out of the count.
		for (int i = 0; i < status.getSatelliteCount(); i++)
		{
			if (status.usedInFix(i))
			{
				used++;
			}
		}
		satellitesUsed = used;
	}

	@Override
	public int getSatellitesUsed()
	{
		return satellitesUsed;
	}
}
