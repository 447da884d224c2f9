/* Stand-in for the Google Places SDK (not served): plain class, called members only. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A found place: its id, name, position and viewport. */
public final class Place {
    public enum Field { ID, NAME, LAT_LNG, VIEWPORT, ADDRESS }

    private final String id;
    private final String name;
    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(String id, String name, LatLng latLng, LatLngBounds viewport) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
        this.viewport = viewport;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public LatLng getLatLng() { return latLng; }
    public LatLngBounds getViewport() { return viewport; }
}
