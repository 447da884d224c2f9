package app.location;

/**
 * Holder type of TrackingManager's location collector slot; nothing creates one yet.
 */
public class LocationCollector
{
}
