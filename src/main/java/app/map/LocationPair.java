/*
 * Holds two positions: getLocation prefers secondary and falls back to primary, and clear resets
 * both to null.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

public class LocationPair {
    public volatile LatLng primary;
    public volatile LatLng secondary;

    public LatLng getLocation() {
        return secondary != null ? secondary : primary;
    }

    public void clear() {
        this.primary = null;
        this.secondary = null;
    }
}
