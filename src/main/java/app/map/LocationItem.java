/*
 * Pairs a map position with a changeable text label; PlaceHistory matches items by position only.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem {
    final LatLng latLng;
    String label;

    public LocationItem(LatLng latLng, String str) {
        this.latLng = latLng;
        this.label = str;
    }
}
