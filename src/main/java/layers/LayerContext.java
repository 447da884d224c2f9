package layers;

/** A type in tiling.TileConfig's factory methods; the elevation grid uses none of them (see app.raster.TileFactory). */
public interface LayerContext {
}
