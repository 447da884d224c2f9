/*
 * Serves tiles from a TileSource, rendering each one under the source's write lock so this layer's
 * renders and name reads run one at a time. A tile sized by the source's tileSize is returned only
 * when bytes come back and the source is not cancelled; any exception gives null.
 */
package app.map2;

import com.google.android.gms.maps.model.Tile;

public class LockedTileLayer extends AbstractTileProvider implements MapCache.Named {

	private final TileSource source;
	
	public LockedTileLayer(TileSource source, boolean routing) {
		super(routing);
		
		this.source = source;
	}
	

	@Override
	public Tile	getTile(int x, int y, int z) {
		byte[] pngBytes = null;
		Tile result = null;
		
		source.writeLock.lock();
		try {				
			pngBytes = source.renderTileBytes(x, y, (byte) z);
			
			if ((pngBytes != null) && !source.isCancelled()) {
				result = new Tile(source.tileSize, source.tileSize, pngBytes);
			}
		}
		catch(Exception e) {
		}
		finally {
			source.writeLock.unlock();
		}
		
		return result;
	}


	@Override
	public boolean isReady() {
		return source.isReady();
	}


	@Override
	public String getName() {
		source.writeLock.lock();
		
		try {		
			return source.getName();
		}
		catch(Exception e) {
			return null;
		}
		finally {
			source.writeLock.unlock();
		}
	}

}
