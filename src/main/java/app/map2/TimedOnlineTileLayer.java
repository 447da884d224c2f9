/*
 * An OnlineTileLayer that forwards expiry and cacheability to its source when the source is a
 * TileOverlay, and otherwise reports -1 and not cacheable.
 */
package app.map2;

public class TimedOnlineTileLayer extends OnlineTileLayer implements TileOverlay {

	public TimedOnlineTileLayer(MapLayers.BaseLayer source, boolean routing) {
		super(source, routing);
	}
	

	@Override
	public long getExpiry() {
		if (source instanceof TileOverlay) {
			return ((TileOverlay) source).getExpiry();
		}
		else {
			return -1;
		}
	}
	

	@Override
	public boolean isCacheable() {
		if (source instanceof TileOverlay) {
			return ((TileOverlay) source).isCacheable();
		}
		else {
			return false;
		}
	}

}
