package tiling;

import java.io.InputStream;

import layers.Layer;
import layers.LayerContext;
import model.LayerSpec;
import model.TileFormat;

/** Makes the objects of a tile store; a grid store calls only createTile. */
public interface TileConfig {
    /** A tile of width x height whose samples are src, encoded by the store's value writer. */
    Tile createTile(int width, int height, byte[] src, int bands, TileFormat format, int flags);

    int sizeOf(TileEntry o);

    InputStream openResource(String resourceId, String unk);

    DecodedImage parseScaled(InputStream stream, float scalex, int min, int max, int scaley, int unk);

    DialogHost newIndex(int value, boolean flag);

    DecodedImage parse(InputStream stream, float scalex, int min, int max, int scaley, int unk);

    TileCursor wrap(TileCursor conn);

    TileHeader createHeader();

    TileCursor createCursor();

    TileInfo createInfo();

    Layer createLayer(LayerSpec nc, double s0, double s1, TileUtils unk, int minZoom, String type, TileCursor s2, TileCursor name, LayerContext o0, LayerOptions o, int kind);

    GpsController createReader();

    int getMinZoom(int p0, int p1, int p2, int p3);
}
