/*
 * Contract for map tile layers stacked by z index; by default opacity is 0 and the zoom range is
 * empty.
 */
package app.map2;

import patterns.BaseLayer;

public interface TileLayer extends BaseLayer {
	void close();
	void refresh();

	int getZIndex();
	boolean isEnabled();
	boolean isReady();

	default float getOpacity() {
		return 0;
	}

	default int getMinZoom() {
		return Integer.MAX_VALUE;
	}

	default int getMaxZoom() {
		return Integer.MIN_VALUE;
	}
}
