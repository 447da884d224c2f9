package app.gps;

/**
 * Watches the GNSS receiver's satellite status.
 */
public interface GpsMonitor
{
	/** Satellites used in the last fix, -1 before any status arrived. */
	int getSatellitesUsed();
}
