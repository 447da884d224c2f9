package tiling;

/** A type in TileConfig's factory methods; the elevation grid uses none of them (see app.raster.TileFactory). */
public interface LayerOptions {
}
