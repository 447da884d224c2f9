package tiling;

/** A decoded raster tile. */
public interface Tile {
    void release();

    void flush();

    long lastUsed();

    int getBands();

    int getHeight();

    int getWidth();
}
