/*
 * Memoizes the base loader one tile at a time. loadTiles walks the inclusive rectangle from t1 to
 * t2, with x outer and y inner, using t1's zoom and variant. For each key it reuses or creates a
 * TileTask that loads that single key through the base loader, then runs the task on the calling
 * thread. The lock guards the cache field and the map, but tasks run outside it. The map and each
 * task are held softly, so the garbage collector may drop them and force a reload.
 */
package app.tiles;

import app.source.TileSource;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.config.TileConfig;

import app.model.Tile2;

import app.keys.TileKey;

import app.render.ImageContext;

import app.filter.TileFilter;

public class CachingTileLoader extends BaseTileLoader {

    protected final Object lock = new Object();
    protected SoftReference<Map<Integer, SoftReference<TileTask>>> cache = null;

    /**
     * Remembers its key so a hash-code collision in the map can be detected; get turns any failure
     * into an empty list.
     */
    protected static class TileTask extends FutureTask<List<Tile2>> {
        TileKey key;

        public TileTask(final Callable<List<Tile2>> callable) {
            super(callable);
        }

        @Override
        public List<Tile2> get() {
            try {
                return super.get();
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    public CachingTileLoader(ImageContext imageContext, TileSource source, float zoom, TileFilter filter, TileConfig config) {
        super(imageContext, source, zoom, filter, config);
    }

    @Override
    public void clear() {
        synchronized (lock) {
            Reference<Map<Integer, SoftReference<TileTask>>> reference = cache;
            if (reference != null) {
                reference.clear();
                // Nulling the field makes the next load build a fresh map; loads already running
                // keep using the old one.
                cache = null;
            }
        }
    }

    @Override
    public List<Tile2> loadTiles(TileKey t1, TileKey t2) {
        List<Tile2> result = new ArrayList<>();
        Map<Integer, SoftReference<TileTask>> map = null;
        synchronized (lock) {
            if (cache != null) {
                map = cache.get();
            }
            // The soft reference may already be cleared, so a new map is made in that case as
            // well.
            if (map == null) {
                map = new HashMap<>();
                cache = new SoftReference<>(map);
            }
        }
        for (int x = t1.x; x <= t2.x; x ++) {
            for (int y = t1.y; y <= t2.y; y ++) {
                final TileKey key = new TileKey(x, y, t1.zoom, t1.variant);
                // Entries are stored by hash code, so colliding keys share a slot and overwrite
                // each other; the equals check below treats a foreign entry as a miss.
                int i = key.hashCode();
                TileTask task;
                synchronized (lock) {
                    SoftReference<TileTask> reference = map.get(i);
                    task = reference != null ? reference.get() : null;
                    if (task != null && !key.equals(task.key)) {
                        task = null;
                    }
                    if (task == null) {
                        task = new TileTask(new Callable<List<Tile2>>() {
                            @Override
                            public List<Tile2> call() {
                                return CachingTileLoader.super.loadTiles(key, key);
                            }
                        });
                        task.key = key;
                        reference = new SoftReference<>(task);
                        map.put(i, reference);
                    }
                }
                // A FutureTask computes only once: a repeat or concurrent run returns at once, and
                // get then waits for the first result.
                task.run();
                result.addAll(task.get());
            }
        }
        return result;
    }

}
