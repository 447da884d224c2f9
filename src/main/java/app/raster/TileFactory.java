/*
 * Supplies the TileConfig that TileSource hands to its FileFilters base. Only createTile builds
 * anything: it wraps a byte array in a RasterTile, using the first two int arguments as width and
 * height. Every other method returns null or zero, so callers get no streams, images, cursors,
 * layers or sizes from it.
 */
package app.raster;

import java.io.InputStream;

import layers.Layer;
import layers.LayerContext;
import model.LayerSpec;
import model.TileFormat;
import tiling.DecodedImage;
import tiling.DialogHost;
import tiling.GpsController;
import tiling.LayerOptions;
import tiling.Tile;
import tiling.TileConfig;
import tiling.TileCursor;
import tiling.TileEntry;
import tiling.TileHeader;
import tiling.TileInfo;
import tiling.TileUtils;

public class TileFactory implements TileConfig
{
    @Override
    public Tile createTile(final int p0, final int p1, final byte[] src, final int p3, final TileFormat p4, final int p5)
    {
        // The array is stored by reference, not copied, so the tile shares it with the caller; p3,
        // p4 and p5 are ignored. A 100 by 100 tile needs 100 * 100 * 2 = 20,000 bytes for valueAt
        // to reach its last pixel.
        final RasterTile tile = new RasterTile();
        tile.pixels = src;
        tile.width = p0;
        tile.height = p1;
        return tile;
    }

    @Override
    public int sizeOf(final TileEntry o)
    {
        return 0;
    }

    @Override
    public InputStream openResource(final String resourceId, final String unk)
    {
        return null;
    }

    @Override
    public DecodedImage parseScaled(final InputStream stream, final float scalex, final int min, final int max, final int scaley, int unk)
    {
        return null;
    }

    @Override
    public DialogHost newIndex(final int value, final boolean flag)
    {
        return null;
    }

    @Override
    public DecodedImage parse(final InputStream stream, final float scalex, final int min, final int max, final int scaley, int unk)
    {
        return null;
    }

    @Override
    public TileCursor wrap(final TileCursor conn)
    {
        return null;
    }

    @Override
    public TileHeader createHeader()
    {
        return null;
    }

    @Override
    public TileCursor createCursor()
    {
        return null;
    }

    @Override
    public TileInfo createInfo()
    {
        return null;
    }

    @Override
    public Layer createLayer(final LayerSpec nc, final double s0, final double s1, final TileUtils unk, final int minZoom, final String type, final TileCursor s2, final TileCursor name, final LayerContext o0, final LayerOptions o, final int kind)
    {
        return null;
    }

    @Override
    public GpsController createReader()
    {
        return null;
    }

    @Override
    public int getMinZoom(final int p0, final int p1, final int p2, final int p3)
    {
        return 0;
    }
}
