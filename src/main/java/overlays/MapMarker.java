package overlays;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

/** A Polygon kept on the app's map (see maps.MapLayerState). */
public class MapMarker extends Polygon {
    public MapMarker(PolygonOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
