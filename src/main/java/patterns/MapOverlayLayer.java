package patterns;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** A Marker kept on the app's map (see maps.MapLayerState). */
public class MapOverlayLayer extends Marker {
    public MapOverlayLayer(MarkerOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
