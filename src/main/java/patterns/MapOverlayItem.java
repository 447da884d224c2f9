package patterns;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/** A Polyline kept on the app's map (see maps.MapLayerState). */
public class MapOverlayItem extends Polyline {
    public MapOverlayItem(PolylineOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
