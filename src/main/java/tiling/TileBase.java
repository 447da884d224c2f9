package tiling;

/** The base of the tiles that a TileConfig makes. */
public abstract class TileBase {
}
