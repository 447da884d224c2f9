/*
 * A bounded least-recently-used map from tile key to tile list that also serves as a loader.
 * putTiles clips each list to TileConstants.LIMIT before storing it. loadTiles expands the range
 * into keys and concatenates the cached lists, silently skipping absent keys. An entry is evicted
 * once the size exceeds the inherited capacity.
 */
package app.tiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.TileUtils;

import app.model.Tile2;

import app.keys.TileConstants;
import app.keys.TileKey;

import app.cache.LruMap;

/**
 * A bounded least-recently used cache of tile lists, keyed by tile key.
 */
public class LruTileCache extends LruMap<TileKey, List<Tile2>> implements TileLoader {

    /**
     * Incremented on every put and never read here.
     */
    private int putCount = 0;
    private Set<TileKey> keys;

    private synchronized List<Tile2> collectValues(Set<TileKey> keys) {
        this.keys = keys;
        List<Tile2> tiles = new ArrayList<>();
        for (TileKey k : this.keys) {
            if (this.containsKey(k)) {
                tiles.addAll(this.get(k));
            }
        }
        return tiles;
    }

    @Override
    public synchronized List<Tile2> loadTiles(TileKey t1, TileKey t2) {
        return collectValues(TileUtils.keysBetween(t1, t2));
    }

    public synchronized void putTiles(TileKey key, List<Tile2> value) {
        put(key, TileUtils.clipTiles(value, TileConstants.LIMIT, false));
        putCount++;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<TileKey, List<Tile2>> eldest) {
        return this.size() > capacity;
    }

}
