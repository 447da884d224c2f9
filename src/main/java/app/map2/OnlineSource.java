package app.map2;

import java.io.File;

/** The offline vector map file that the map params name, opened for drawing into tiles. */
public class OnlineSource {
    private final TileSource source;

    private OnlineSource(TileSource source) {
        this.source = source;
    }

    /** The source of a .map file that exists, or null. */
    public static OnlineSource create(MapCache.MapParams params) {
        if (params == null || params.path == null || !params.path.toLowerCase().endsWith(".map")) {
            return null;
        }
        File file = new File(params.path);
        return file.isFile() ? new OnlineSource(new TileSource(file)) : null;
    }

    public LockedTileLayer createLayer(boolean routing) {
        return new LockedTileLayer(source, routing);
    }

    /** The tile size, which also versions the disk cache of the tiles. */
    public int getZIndex() {
        return source.tileSize;
    }

    public void release() {
        source.close();
    }
}
