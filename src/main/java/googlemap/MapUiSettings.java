package googlemap;

import com.google.android.gms.maps.UiSettings;

/** The map's switches, with one for all its on-screen controls at once. */
public class MapUiSettings extends UiSettings {
    public void setControlsEnabled(boolean enabled) {
        setZoomControlsEnabled(enabled);
        setCompassEnabled(enabled);
        setMapToolbarEnabled(enabled);
        setMyLocationButtonEnabled(enabled);
    }
}
