package patterns;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/** A source of map tiles. BLANK_TILE says that a place has no tile at all. */
public interface BaseLayer extends TileProvider {
    Tile BLANK_TILE = TileProvider.NO_TILE;
}
