/*
 * Stream tile provider that reports as its name a random UUID fixed when the instance is created,
 * so any two instances report different names.
 */
package app.map2;

import java.io.InputStream;
import java.util.UUID;

import tiles.Tile2;

public class UuidTileProvider extends StreamTileProvider
{
	protected final String	uniqueId	=	UUID.randomUUID().toString();

	@Override
	protected byte[] readBytes(final InputStream i, final int cX, final int cY, final int tileSize, final int maxTiles, double scaleX, double scaleY, Tile2 tile)
	{
		return	super.readBytes(i, cX, cY, tileSize, maxTiles, scaleX, scaleY, tile);
	}

	@Override
	public String getName()
	{
		return uniqueId;
	}
}
