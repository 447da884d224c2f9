/*
 * Estimates a value at fractional (y, x) coordinates from 16-bit raster tiles, one tile per
 * whole-number cell, loaded through a TileSource. sample floors the coordinates to pick the cell
 * and converts the fraction into a pixel position counted from the cell's north edge. It reads
 * four surrounding pixels, plus twelve more for bicubic, and sampleAt steps into adjacent cells at
 * tile edges. -32768 marks missing data: bicubic falls back to bilinear when an outer pixel is
 * missing, and the result stays -32768 when an inner pixel or the tile is missing. A one-slot tile
 * array carries the loaded tile between reads.
 */
package app.raster;

import tiles.ImageLocation;
import tiles.ScalingBase;

/**
 * Interpolator that samples coordinates from a grid tile source.
 */
public class GridInterpolator
{
    // -32768 marks a missing value
    public static boolean isValid(final double z)
    {
        // The comparison is exact, so only the marker itself fails; NaN and any other value count
        // as valid.
        return z != -32768.0;
    }

    /**
     * True only when none of the four raw samples equals the marker. sample uses it to gate both
     * the bilinear and bicubic paths.
     */
    public static boolean allValid(final short z0, final short z1, final short z2, final short z3)
    {
        return z0 != -32768
                && z1 != -32768
                && z2 != -32768
                && z3 != -32768;
    }

    public enum InterpolationMode
    {
        BICUBIC,
        BILINEAR
    }

    protected final ImageLocation source;

    /**
     * Both counts are passed unchanged to the TileSource constructor.
     */
    protected final int tileCols;
    protected final int tileRows;
    protected final TileSource reader;

    /**
     * The 1000000L factor makes this long arithmetic: an interval of 60 gives 60 * 1,000,000 / 10
     * = 6,000,000. Field initializers run before the constructor body, so reader receives the
     * computed value.
     */
    protected final long cacheTtl = settings.CacheSettings.interval * 1000000L / 10;

    public GridInterpolator(final ImageLocation source)
    {
        this.tileCols = 1;
        this.tileRows = 360*180;

        this.source = source;
        this.reader = new TileSource(source, this.tileCols, this.tileRows, this.cacheTtl);
    }

    public double interpolate(final double y, final double x)
    {
        return interpolate(y, x, InterpolationMode.BICUBIC);
    }

    public double interpolate(final double y, final double x, final InterpolationMode mode)
    {
        // A null cache makes sample allocate its own one-slot array, so each single call loads its
        // tile afresh.
        return sample(y, x, null, mode);
    }

    protected double sample(final double y, final double x, final RasterTile[] tiles, final InterpolationMode mode)
    {
        // Starts as the marker so that every early exit, such as a failed tile load or a null
        // pixel array, returns -32768.
        double z = -32768.0;

        final var cache = tiles != null
                ? tiles
                : new RasterTile[1];

        // Math.floor rather than a cast keeps negative coordinates in the right cell: y = -0.5
        // gives ty = -1, where (int) -0.5 would give 0.
        final int ty = (int) Math.floor(y);
        final int tx = (int) Math.floor(x);

        var current = cache[0];

        // The slot is filled only after a successful load. Any exception from getTile or the cast
        // is swallowed, which leaves tile null and the result at the marker.
        if(current == null)
        {
            RasterTile tile = null;
            try
            {
                final var pt = reader.getTile(ty, tx, 0, 0, 0, 0);
                tile = (RasterTile) pt;
            }
            catch(final Exception e) {}
            if(tile != null)
            {
                cache[0] = tile;
            }
            current = tile;
        }

        final var image = current;
        if(image != null)
        {
            final int width = image.width;
            final int height = image.height;
            final byte[] values = image.pixels;
            if(values != null)
            {
                // Rows count from the north edge, so cy flips the fraction. For a 100 by 100 tile,
                // y = 10.25 and x = 20.5 give ty = 10, cy = 75, tx = 20 and cx = 50, so mx = 50
                // and my = 75.
                final double cx = (x - tx) * width / 1;
                final double cy = (1 - (y - ty)) * height / 1;
                final int mx = (int) cx;
                final int my = (int) cy;

                // Names give the column offset and then the row offset from (mx, my): z01 is one
                // row south, z10 one column east and z11 diagonal. All four must be present before
                // anything is computed.
                final short z00 = sample00(mx, my, width, height, ty, tx, cache);
                final short z01 = sample01(mx, my, width, height, ty, tx, cache);
                final short z11 = sample11(mx, my, width, height, ty, tx, cache);
                final short z10 = sample10(mx, my, width, height, ty, tx, cache);

                if(allValid(z00, z01, z11, z10))
                {
                    // u is the eastward fraction within the pixel. v is inverted so it grows
                    // northward like y; for example, cy = 75.3 gives my = 75 and v about 0.7.
                    final double u = cx - mx;
                    final double v = 1 - (cy - my);

                    if(mode == InterpolationMode.BICUBIC)
                    {
                        // The twelve outer pixels widen the 2 by 2 block to 4 by 4: one column
                        // west or row north (m1) and up to two columns east or rows south (2). Any
                        // of them may come from an adjacent tile through sampleAt.
                        final short zm1m1 = samplem1m1(mx, my, width, height, ty, tx, cache);
                        final short z0m1 = sample0m1(mx, my, width, height, ty, tx, cache);
                        final short z1m1 = sample1m1(mx, my, width, height, ty, tx, cache);
                        final short z2m1 = sample2m1(mx, my, width, height, ty, tx, cache);
                        final short zm10 = samplem10(mx, my, width, height, ty, tx, cache);
                        final short z20 = sample20(mx, my, width, height, ty, tx, cache);
                        final short zm11 = samplem11(mx, my, width, height, ty, tx, cache);
                        final short z21 = sample21(mx, my, width, height, ty, tx, cache);
                        final short zm12 = samplem12(mx, my, width, height, ty, tx, cache);
                        final short z02 = sample02(mx, my, width, height, ty, tx, cache);
                        final short z12 = sample12(mx, my, width, height, ty, tx, cache);
                        final short z22 = sample22(mx, my, width, height, ty, tx, cache);

                        if(allValid(zm1m1, zm10, zm11, zm12)
                           && allValid(z02, z12, z22, z21)
                           && allValid(z20, z2m1, z1m1, z0m1))
                        {
                            z = ScalingBase.interpolateBicubic(u, v, z00, z01, z11, z10,
                                    zm1m1, zm10, zm11, zm12, z02,
                                    z12, z22, z21, z20, z2m1,
                                    z1m1, z0m1);
                        }
                        else
                        {
                            // Forcing the marker lets the bilinear block below take over when any
                            // outer pixel is missing.
                            z = -32768.0;
                        }
                    }

                    // Fall back to bilinear interpolation
                    if(!isValid(z))
                    {
                        // This block also serves BILINEAR mode, where z is still the marker at
                        // this point. Weights: at u = 0, v = 1 only z00 counts; at u = 1, v = 0
                        // only z11 counts.
                        final double _u = 1 - u, _v = 1 - v;
                        z = z01 * _u * _v + z00 * _u * v + z11 * u * _v + z10 * u * v;
                    }
                }
            }
        }
        return z;
    }

    public int interpolateAll(final double[] points, final double[] depths)
    {
        return interpolateAll(points, depths, InterpolationMode.BICUBIC);
    }

    /**
     * Points are read as consecutive pairs, with the first of each pair going to sample's y
     * argument and the second to x. A trailing odd element is ignored, and depths needs at least
     * points.length / 2 entries. The method returns the number of non-marker results, and a null
     * points array returns 0 without touching depths.
     */
    public int interpolateAll(final double[] points, final double[] depths, final InterpolationMode mode)
    {
        int count = 0;
        if(points != null)
        {
            // One shared slot lets consecutive points in the same cell reuse its tile.
            final RasterTile[] cache = new RasterTile[1];
            int lastRow = Integer.MIN_VALUE, lastCol = Integer.MIN_VALUE;
            double z;
            for(int i = 0; i < points.length / 2; i++)
            {
                final int id = i * 2;
                final double x = points[id];
                final double y = points[id + 1];
                final int row = (int) Math.floor(x);
                final int col = (int) Math.floor(y);
                if(row != lastRow || col != lastCol)
                {
                    // sample reuses whatever tile the slot holds without checking its cell, so a
                    // tile left from the previous cell would supply its pixels for the new point.
                    cache[0] = null;
                    lastRow = row;
                    lastCol = col;
                }
                z = sample(x, y, cache, mode);

                depths[i] = z;
                if(isValid(z))
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Each fixed-offset helper shifts (mx, my) by the column and row offsets in its name, where m
     * means minus one, and delegates to sampleAt.
     */
    protected short sample00(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 0, my + 0, width, height, ty, tx, cache);
    }

    protected short sample01(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 0, my + 1, width, height, ty, tx, cache);
    }

    protected short sample11(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 1, my + 1, width, height, ty, tx, cache);
    }

    protected short sample10(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 1, my + 0, width, height, ty, tx, cache);
    }

    protected short samplem1m1(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx - 1, my - 1, width, height, ty, tx, cache);
    }

    protected short samplem10(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx - 1, my + 0, width, height, ty, tx, cache);
    }

    protected short samplem11(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx - 1, my + 1, width, height, ty, tx, cache);
    }

    protected short samplem12(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx - 1, my + 2, width, height, ty, tx, cache);
    }

    protected short sample02(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 0, my + 2, width, height, ty, tx, cache);
    }

    protected short sample12(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 1, my + 2, width, height, ty, tx, cache);
    }

    protected short sample22(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 2, my + 2, width, height, ty, tx, cache);
    }

    protected short sample21(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 2, my + 1, width, height, ty, tx, cache);
    }

    protected short sample20(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 2, my + 0, width, height, ty, tx, cache);
    }

    protected short sample2m1(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 2, my - 1, width, height, ty, tx, cache);
    }

    protected short sample1m1(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx + 1, my - 1, width, height, ty, tx, cache);
    }

    protected short sample0m1(final int mx, final int my, final int width, final int height, final int ty, final int tx, final RasterTile[] cache)
    {
        return sampleAt(mx, my - 1, width, height, ty, tx, cache);
    }

    // Pixels outside the current tile are read from the neighbouring tile
    protected short sampleAt(int x, int y, final int width, final int height, int ty, int tx, final RasterTile[] cache)
    {
        // _c and _r record how far an offset overshoots the tile, and 0 means inside. Past the
        // east edge the +1 makes x = width give 1, so the value stays nonzero; a west overshoot
        // keeps x itself, which is -1 or lower.
        int _c = 0, _r = 0;
        if(x < 0)
        {
            tx--;
            _c = x;
        }
        else if(x >= width)
        {
            tx++;
            _c = x + 1 - width;
        }
        // Rows run from north to south, so a row above the tile is in the cell to the north.
        if(y < 0)
        {
            ty++;
            _r = y;
        }
        else if(y >= height)
        {
            ty--;
            _r = y + 1 - height;
        }

        RasterTile tile = null;
        // Only in-tile reads use the cached slot. A neighbour tile that loads only fills an empty slot.
        if(_c == 0 && _r == 0)
        {
            tile = cache[0];
        }
        else
        {
            // A load that fails or throws leaves tile null, and the method then returns the
            // marker.
            try
            {
                final var pt = reader.getTile(ty, tx, 0, 0, 0, 0);
                tile = (RasterTile) pt;
            }
            catch(final Exception e) {}
            if(tile != null && cache[0] == null)
            {
                cache[0] = tile;
            }
        }

        if(tile != null)
        {
            final int iw = tile.width;
            final int ih = tile.height;
            final byte[] values = tile.pixels;
            if(values != null)
            {
                // Overshoots map into the neighbour using its own size: _c = -1 on a 100-wide
                // neighbour gives x = 99, its last column, and _c = 2 gives x = 1. Rows work the
                // same way with ih.
                if(_c < 0)
                {
                    x = _c + iw;
                }
                else if(_c > 0)
                {
                    x = _c - 1;
                }
                if(_r < 0)
                {
                    y = _r + ih;
                }
                else if(_r > 0)
                {
                    y = _r - 1;
                }
                return valueAt(x, y, values, iw);
            }
        }
        return -32768;
    }

    protected short valueAt(final int x, final int y, final byte[] values, final int width)
    {
        // Each pixel takes two bytes in row-major order. Width 100, x = 50, y = 75 gives (7500 +
        // 50) * 2 = 15100, so bytes 15100 and 15101 are read. The bound check keeps the second
        // byte inside the array; otherwise the marker is returned.
        final int index = (width * y + x) * 2;
        if(index < values.length - 1)
        {
            return readShort(values, index);
        }
        return -32768;
    }

    // Big-endian 16-bit value
    protected short readShort(final byte[] values, final int i0)
    {
        // Masking with 0xFF stops sign extension of each byte, and the short cast restores the
        // sign, so 0x01, 0x2C gives 300 and 0x80, 0x00 gives -32768.
        final int a = (values[i0] & 0xFF) << 8 | (values[i0 + 1] & 0xFF);
        return (short) a;
    }
}
