/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

/** Marker options of the newer marker kind; kept like plain markers here. */
public class AdvancedMarkerOptions extends MarkerOptions {
}
