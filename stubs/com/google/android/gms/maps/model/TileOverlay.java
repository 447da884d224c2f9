/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A tile layer kept on the map. It asks its provider for the tiles the map shows (see
 * GoogleMap.loadVisibleTiles) and keeps what it got until clearTileCache().
 */
public class TileOverlay extends MapObject {
    private final TileOverlayOptions options;
    private final Map<String, Tile> tiles = new HashMap<>();

    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        super(onRemove, options.zIndex, options.visible);
        this.options = options;
    }

    public TileProvider getTileProvider() { return options.tileProvider; }
    public float getTransparency() { return options.transparency; }
    public void setTransparency(float transparency) { options.transparency = transparency; }
    public boolean getFadeIn() { return options.fadeIn; }
    public void setFadeIn(boolean fadeIn) { options.fadeIn = fadeIn; }

    public synchronized void clearTileCache() {
        tiles.clear();
    }

    /** The tile at x, y, zoom, asked of the provider once and then kept; null while it has none. */
    public Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        synchronized (this) {
            Tile tile = tiles.get(key);
            if (tile != null) return tile;
        }
        Tile tile = options.tileProvider == null ? null : options.tileProvider.getTile(x, y, zoom);
        if (tile != null) {
            synchronized (this) {
                tiles.put(key, tile);
            }
        }
        return tile;
    }

    public synchronized int getCachedTileCount() {
        return tiles.size();
    }
}
