package tiles;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiling.Tile;
import tiling.TileConfig;

/**
 * A grid of one-degree elevation cells read from the .hgt files of a location, its folders and
 * zip files included: the cell of row (latitude) 46 and column (longitude) 14 is the file
 * N46E014.hgt, a square of big-endian 16-bit samples listed from the north-west corner by rows.
 * At most rows x cols cells are known. A cell is decoded once, through the value writer and the
 * factory, and kept until it has not been used for ttl nanoseconds.
 */
public class FileFilters {
    private static final Pattern CELL_NAME = Pattern.compile("([NS])(\\d{1,2})([EW])(\\d{1,3})\\.hgt$", Pattern.CASE_INSENSITIVE);

    public static boolean isZipFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    public static boolean isImageFile(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".hgt");
    }

    private static final class Entry {
        final Tile tile;
        volatile long lastUsed;

        Entry(Tile tile, long now) {
            this.tile = tile;
            this.lastUsed = now;
        }
    }

    private final ImageLocation location;
    private final TileConfig factory;
    private final int bands;
    private final ValueWriter writer;
    private final int cols;
    private final int rows;
    private final long ttl;
    private Map<Long, ImageSource> index = null;
    private final Map<Long, Entry> cache = new HashMap<>();

    protected FileFilters(ImageLocation location, TileConfig factory, int bands, ValueWriter writer, int cols, int rows, long ttl) {
        this.location = location;
        this.factory = factory;
        this.bands = bands;
        this.writer = writer;
        this.cols = cols;
        this.rows = rows;
        this.ttl = ttl;
    }

    private static long key(int row, int col) {
        return ((long) row << 32) ^ (col & 0xffffffffL);
    }

    /** The key of the cell that a file's name gives, or null for other names. */
    static Long cellOf(String name) {
        Matcher m = CELL_NAME.matcher(name);
        if (!m.find()) {
            return null;
        }
        int lat = Integer.parseInt(m.group(2)) * (m.group(1).equalsIgnoreCase("S") ? -1 : 1);
        int lng = Integer.parseInt(m.group(4)) * (m.group(3).equalsIgnoreCase("W") ? -1 : 1);
        return key(lat, lng);
    }

    private void addFiles(ImageLocation at, Map<Long, ImageSource> to) {
        for (ImageSource source : at.getFiles()) {
            Long cell = cellOf(source.getName());
            if (cell != null && !to.containsKey(cell) && to.size() < (long) rows * cols) {
                to.put(cell, source);
            }
        }
        for (ImageLocation inner : at.getDirectories()) {
            addFiles(inner, to);
        }
    }

    /**
     * The tile of the cell (row, col), or null when no file holds it or it cannot be read. The
     * other arguments name a level and a part of the cell, which a grid of whole cells ignores.
     */
    public synchronized Tile getTile(int row, int col, int level, int x, int y, int flags) {
        if (row < -90 || row >= 90 || col < -180 || col >= 180) {
            return null;
        }
        final long now = System.nanoTime();
        for (Iterator<Entry> it = cache.values().iterator(); it.hasNext(); ) {
            if (now - it.next().lastUsed > ttl) {
                it.remove();
            }
        }
        final long cell = key(row, col);
        Entry entry = cache.get(cell);
        if (entry == null) {
            if (index == null) {
                index = new HashMap<>();
                addFiles(location, index);
            }
            ImageSource source = index.get(cell);
            if (source == null) {
                return null;
            }
            try {
                entry = new Entry(decode(source), now);
            } catch (IOException e) {
                ImageLocation.LOG.warning(source.getName() + ": " + e);
                return null;
            }
            cache.put(cell, entry);
        }
        entry.lastUsed = now;
        return entry.tile;
    }

    private Tile decode(ImageSource source) throws IOException {
        final long length = source.getLength();
        final int side = (int) Math.round(Math.sqrt(length / 2.0));
        if (length <= 0 || (long) side * side * 2 != length) {
            throw new IOException("not a square grid of 16-bit samples: " + length + " bytes");
        }
        final int perPixel = writer.bytesPerPixel(bands, side) * writer.bytesPerValue();
        final ValueWriter.Buffer buffer = new ValueWriter.Buffer(side * side * perPixel);
        try (InputStream in = source.openBuffered(1 << 16); DataInputStream data = new DataInputStream(in)) {
            int index = 0;
            for (int i = 0; i < side * side; i++) {
                index = writer.writeValue(data.readShort(), 1.0, 0.0, Short.MIN_VALUE, Short.MAX_VALUE, index, buffer);
            }
        }
        return factory.createTile(side, side, buffer.data, bands, null, 0);
    }
}
