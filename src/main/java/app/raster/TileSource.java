/*
 * Wires a FileFilters source to TileFactory and ShortValueWriter, passing the location, grid size
 * and cache lifetime through.
 */
package app.raster;

import tiles.FileFilters;
import tiles.ImageLocation;

public class TileSource extends FileFilters
{
    public TileSource(final ImageLocation source, final int cols, final int rows, final long ttl)
    {
        super(source, new TileFactory(), 0, new ShortValueWriter(), cols, rows, ttl);
    }
}
