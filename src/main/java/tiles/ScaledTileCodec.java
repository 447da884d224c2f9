package tiles;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScaledTileCodec extends ScalingBase implements ScalingPolicy {

    /**
     * Scale factor applied to the zoom when computing the relative size.
     */
    protected volatile double scale = 1.0;

    /**
     * Whether this codec is enabled.
     */
    protected volatile boolean enabled = true;

    /**
     * Override for the finest size acceptable (in pixels).
     */
    protected volatile int minOverride = -1;

    /**
     * Override for the largest size acceptable (in pixels).
     */
    protected volatile int maxOverride = -1;
    /**
     * Computed divisors, keyed by base size and then by relative size.
     */
    protected final Map<Integer, Map<Long, Integer>> cache = new ConcurrentHashMap<>();

    /**
     * Whether we will be using halving.
     */
    protected final boolean downsample;

    /**
     * Creates a new instance of ScaledTileCodec
     *
     * @param downscale whether downscaling is allowed
     */
    public ScaledTileCodec(boolean downscale) {

        downsample = downscale;
    }

    /**
     * A negative scale divides with truncation and a positive one multiplies: (256, -4) gives 64,
     * (100, -3) gives 33, (256, 2) gives 512.
     */
    public static int scaleBy(int size, int scale) {
        if (scale < 0) {
            return size / -scale;
        } else {
            return size * scale;
        }
    }
    /**
     * Scale from absolute size to relative.
     */
    public double getScale() {
        return scale;
    }

    /**
     * Returns -n to shrink by n, 1 to leave the size unchanged, or 2 to double it (only when
     * downsample is set and the ratio is at most 0.8). The target is at least 4 pixels. Size 256
     * with target 60 gives ratio 4.27, intermediate 60, 256 / 60 = 4, which divides evenly, so the
     * result is -4.
     */
    public int computeFactor(Tile2 t, int level, double z, double angle) {
        final int delta = 4;
        int computed = 1;
        final int actualSize = baseSize(t);
        final double relativeSize = Math.max(delta, z * getScale());
        final double ratio = (double) actualSize / relativeSize;
        if (ratio >= 2) {
            // relativeSize is at least 4, so intermediate is never 0.
            int intermediate = (int) (actualSize / ratio + 0.5);
            int scale = actualSize / intermediate;
            int whole = actualSize / scale * scale;
            if (whole != actualSize) {
                // the scale does not divide the size evenly; find one that does
                Map<Long, Integer> sizes = cache.get(actualSize);
                if (sizes == null) {
                    sizes = new ConcurrentHashMap<>();
                    cache.put(actualSize, sizes);
                }
                // The key truncates the relative size: 60.7 is stored under 60.
                final long sizeForCurrentLevel = (long) relativeSize;
                Integer cachedScale = sizes.get(sizeForCurrentLevel);
                if (cachedScale != null) {
                    scale = cachedScale;
                } else {
                    scale = findDivisor(scale, actualSize);
                    sizes.put(sizeForCurrentLevel, scale);
                }
            }
            // A divisor of 1, as with a prime size, leaves the factor at 1.
            if (scale > 1) {
                computed = -scale;
            }
        } else if (ratio > 0.8 || !isDownsample()) {
            computed = 1;
        } else {
            computed = 2;
        }
        return computed;
    }

    /**
     * Finds the largest scale up to the given one that divides the given
     * size evenly.
     *
     * @param from the scale to search from
     * @param actualSize the size to divide
     * @return the best scale
     */
    protected int findDivisor(int from, int actualSize) {

        int computed = actualSize / from;
        while (computed * from != actualSize && from > 1) {
            from = from - 1;
            computed = actualSize / from;
        }
        return from;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets whether the computed factor is greater than 1.
     *
     * @return true if the factor computed for the given parameters is greater
     * than 1; false otherwise
     */
    protected boolean needsScaling(Tile2 t, int level, double z, double angle) {

        // Divisors are returned as negatives, so this is true only when the factor is 2
        // (doubling).
        if (computeFactor(t, level, z, angle) > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets whether downscaling is allowed.
     *
     * @return true if downscaling; false otherwise
     */
    public boolean isDownsample() {
        return downsample;
    }

    @Override
    protected byte[] readBytes(InputStream stream,
            int minsize,
            int maxsize,
            int level,
            int z,
            double zoom,
            double angle,
            Tile2 t) {
        final boolean scale = needsScaling(t, z, zoom, angle);
        return produce(t, scale, level, z, zoom, angle);

    }

    /**
     * The factor separates cache entries for one tile rendered at different scales.
     */
    @Override
    public long extraHash(Tile2 t, int level, double z, double angle) {

        return computeFactor(t, level, z, angle);
    }

    /**
     * The base size after the factor: 256 with -4 gives 64.
     */
    @Override
    public int sizeFor(Tile2 t, int level, double z, double angle) {

        return scaleBy(baseSize(t), computeFactor(t, level, z, angle));
    }

    /**
     * A negative override (default -1) falls back to the inherited bound; 0 is a valid override.
     */
    @Override
    public int maxSize(Tile2 t) {
        return maxOverride >= 0 ? maxOverride : super.maxSize(t);
    }

    @Override
    public int minSize(Tile2 t) {
        return minOverride >= 0 ? minOverride : super.minSize(t);
    }
}
