/*
 * Returns the tiles for the key range from topLeft to bottomRight.
 */
package app.tiles;

import java.util.List;

import app.model.Tile2;

import app.keys.TileKey;

public interface TileLoader {

    List<Tile2> loadTiles(TileKey topLeft, TileKey bottomRight);

}
