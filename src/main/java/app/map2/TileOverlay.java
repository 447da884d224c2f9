/*
 * Tile layer with an expiry, -1 by default, and non-cacheable by default.
 */
package app.map2;

public interface TileOverlay extends TileLayer {
	default long getExpiry() {
		return -1;
	}

	default boolean isCacheable() {
		return false;
	}
}
