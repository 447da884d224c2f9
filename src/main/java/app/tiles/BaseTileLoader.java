/*
 * Loads tiles for the area between two tile keys in a single pass. It builds a request from the
 * first key, the source, filter and zoom, asks the image context for the grid that spans both
 * keys, and lets the provider fill a collector whose tiles are returned. A missing grid or any
 * exception gives a new empty list, so callers never receive null.
 */
package app.tiles;

import app.source.TileSource;

import java.util.ArrayList;
import java.util.List;

import app.config.TileConfig;

import app.model.Tile2;

import app.keys.TileKey;

import app.render.ImageContext;
import app.render.TileGrid;

import app.provider.TileProvider;
import app.provider.TileRequest;

import app.collect.TileCollector;

import app.filter.TileFilter;

public class BaseTileLoader implements TileLoader {

    final float zoom;
    final TileSource source;
    final TileProvider loader;
    final TileFilter filter;

    public BaseTileLoader(ImageContext imageContext, TileSource source, float zoom, TileFilter filter, TileConfig config) {
        this.zoom = zoom;
        this.source = source;
        this.loader = new TileProvider(imageContext, config, true);
        this.filter = filter;
    }

    /**
     * Throwing null raises a NullPointerException, so only subclasses that hold state, such as the
     * caching loader, can be cleared.
     */
    public void clear() {
        // Clearing is not supported by this loader.
        throw null;
    }

    @Override
    public List<Tile2> loadTiles(TileKey t1, TileKey t2) {
        try {
            // Only t1 goes into the request; the full range reaches the provider through the grid
            // built below.
            TileRequest request = new TileRequest(t1, loader.imageContext, source, filter, zoom, true, true);
            TileCollector collector = new TileCollector(request,  loader.config);
            TileGrid grid = loader.imageContext.gridFor(t1, t2);
            if (grid == null) {
                return new ArrayList<>();
            }
            loader.fill(collector, grid);
            return collector.collect();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

}
