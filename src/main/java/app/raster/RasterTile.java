/*
 * Carries decoded tile data in the public fields width, height and pixels, which GridInterpolator
 * reads directly. The Tile methods do nothing or return zero, so getWidth and getHeight do not
 * report the fields.
 */
package app.raster;

import tiling.Tile;
import tiling.TileBase;

public class RasterTile extends TileBase implements Tile
{
    public int width;
    public int height;

    public byte[] pixels;

    public RasterTile()
    {
    }

    @Override
    public void release() {

    }

    @Override
    public void flush() {

    }

    @Override
    public long lastUsed() {
        return 0;
    }

    @Override
    public int getBands() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }
}
