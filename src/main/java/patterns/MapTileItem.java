package patterns;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

/** A TileOverlay kept on the app's map (see maps.MapLayerState). */
public class MapTileItem extends TileOverlay {
    public MapTileItem(TileOverlayOptions options, Runnable onRemove) {
        super(options, onRemove);
    }

    public void setOpacity(float opacity) {
        setTransparency(1.0f - opacity);
    }
}
