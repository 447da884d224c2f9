package tiles;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractTileCodec implements TileCodec {

    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Combines the tile hash, the level and extraHash with factor 31. The long arithmetic wraps
     * silently on overflow. Subclasses distinguish rendering variants through extraHash.
     */
    @Override
    public long cacheKey(Tile2 t, int level, int z, double zoom, double angle) {
        long result = t.hashCode();
        result = result * 31 + level;
        result = result * 31 + extraHash(t, z, zoom, angle);
        return result;
    }

    @Override
    public EncodedTile loadTile(Tile2 t, int level, int z, double zoom, double angle) {
        int targetSize = sizeFor(t, z, zoom, angle);
        try (InputStream stream = null) {
            byte[] data = readBytes(stream, targetSize, targetSize + 1, level, z, zoom, angle, t);
            if (data != null) {
                return new EncodedTile(data, targetSize, targetSize, level);
            } else {
                return null;
            }

        } catch (IOException x) {
            log.log(Level.SEVERE, x.toString(), x);
        }
        return null;

    }

    /**
     * Estimates the resulting size of the requested tile based on supplied
     * rendering parameters and the runtime settings of this instance.
     *
     * @param t the tile being sized
     * @param level the level index of the tile
     * @param z the zoom level
     * @param angle the rotation angle of tile
     * @return the estimated size of the tile as it would appear onscreen with
     * the given rendering parameters and runtime configuration of this codec
     */
    @Override
    public long estimateSize(Tile2 t, int level, int z, double zoom, double angle) {
        // Multiplies in long so large sides cannot overflow int. Level 3 and size 256 give 262 *
        // 262 = 68644.
        final int testWidth = scaledWidth(t, level, z, zoom, angle);
        final int testHeight = scaledHeight(t, level, z, zoom, angle);
        return (long) testWidth * (long) testHeight;
    }

    protected abstract byte[] readBytes(InputStream stream,
            int minsize,
            int maxSize,
            int level,
            int z,
            double zoom,
            double angle,
            Tile2 t
    );

    /**
     * Generates a value to distinguish this tile from others in the cache that
     * has different rendering properties.
     *
     * @return a hashCode appropriate to the rendered attributes
     */
    public long extraHash(Tile2 t, int z, double zoom, double angle) {
        // By default the cache key depends only on the tile and the level.
        return 0L;
    }

    /**
     * Gets the base size of the given tile.
     *
     * @param t a tile
     * @return the size of the tile (in pixels)
     */
    public int baseSize(Tile2 t) {
        return t.getSize();
    }

    /**
     * Passes whole turns as degrees; 2 turns become 720.
     */
    public double angle(double angle, long turnUnits) {
        return geometry.AngleMath.shift(angle, turnUnits * 360L);
    }

    /**
     * Gets the size of the tile as it would look given the rendering parameters
     * and the runtime configuration of this codec.
     *
     * @param t the tile being sized
     * @param zoom the zoom factor
     * @param angle the rotation angle
     * @return the output size of the tile as described
     */
    public int sizeFor(Tile2 t, int level, double zoom, double angle) {
        return baseSize(t);
    }

    public int scaledHeight(Tile2 t, int level, int z, double zoom, double angle) {
        return level * 2 + sizeFor(t, z, zoom, angle);
    }

    public int scaledWidth(Tile2 t, int level, int z, double zoom, double angle) {
        return level * 2 + sizeFor(t, z, zoom, angle);
    }

    /**
     * By default neither bound limits the tile size.
     */
    public int maxSize(Tile2 t) {
        return Integer.MAX_VALUE;
    }

    public int minSize(Tile2 t) {
        return 0;
    }

    /**
     * Reads big-endian: bytes 0x01, 0x02 give 258. End of stream on either read returns -32768,
     * which bytes 0x80, 0x00 also produce.
     */
    public short readShort(InputStream in) throws IOException {
        int byte1 = in.read();
        int byte2 = in.read();
        return (byte1 < 0 || byte2 < 0) ? -32768 : (short) ((byte1 << 8) | byte2);
    }
}
