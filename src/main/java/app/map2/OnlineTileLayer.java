/*
 * Produces tiles from an online source: URLs come from the source's templates and are fetched by
 * an embedded UrlTileProvider, and zooms above the source's range are served by enlarging part of
 * a parent tile. renderTileBytes holds readLock and checks isEnabled() after each slow step,
 * returning null whenever it is true. The name derives from the URL template, so it changes with
 * quality and DPI.
 */
package app.map2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import app.collect.PacketBuffer;
import app.ui.BitmapUtils;
import lib.sublimis.utils.MyUtils;
import patterns.BaseLayer;

public class OnlineTileLayer extends BitmapTileProvider implements TileLayer {		
	protected volatile Paint paint = null;
	
	protected final MapLayers.BaseLayer source;
	
	protected final Object syncLock = new Object();
	
	
	public OnlineTileLayer(MapLayers.BaseLayer source, boolean routing) {			
		super(routing);
		
		this.source = source;
	}
		
		

	/**
	 * Forwards URL building and isEnabled() to the outer layer.
	 */
	protected final UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
																							
		@Override
		public URL buildUrl(int x, int y, int zoom) {							
			return buildTileUrl(x, y, zoom);
		}
		
		
		@Override
		public boolean isEnabled() {
			return OnlineTileLayer.this.isEnabled();
		}
	};
	
	
	@Override
	protected byte[]	renderTileBytes(int x, int y, byte z) {									
		byte[] bytes = null;
		
		readLock.lock();
		try {										
			//Cancel my job if this layer is closed
			if (isEnabled()) {
				return bytes;
			}
			
			final int lowLimit = getMinZoom();
			final int highLimit = getMaxZoom();
			// deltaZoom is how far z lies above the fetched zoom; a negative delta gives scale 1,
			// and more than 3 yields no tile.
			final int realZoom = MyUtils.clampInt(highLimit, z, lowLimit);
			final int deltaZoom = z - realZoom;
			
			if (deltaZoom <= 3) {
				// Example: z 18 over realZoom 16 gives scale 4, so x 1001 reads parent x 250 and
				// takes segment column 1001 % 4 = 1.
				final int scale = 1 << Math.max(0, deltaZoom);
				final int realX = (scale <= 1) ? x : x / scale;
				final int realY = (scale <= 1) ? y : y / scale;
				
				final Tile tile = tileProvider.getTile(realX, realY, realZoom);
				
				//Cancel my job if this layer is closed
				if ((tile != null) && (tile != BaseLayer.BLANK_TILE) && !isEnabled()) {
					//Up-scaling
					if (scale <= 1) {
						bytes = tile.data;
					}
					else {						
						final Bitmap rawBitmap = decodeBitmap(tile.data);
						
						if (BitmapUtils.isValidBitmap(rawBitmap) && !isEnabled()) {
							// The output is getZIndex() pixels square; at 256 with scale 4 a
							// segment is 64 pixels, and column 1 spans 64 to 128, stretched over
							// the whole bitmap.
							final Bitmap bigBitmap = Bitmap.createBitmap(getZIndex(), getZIndex(), Bitmap.Config.ARGB_8888);					
							final Canvas can = new Canvas(bigBitmap);
				
							final int segmentSize = getZIndex() / scale;
							final int xShift = x % scale;
							final int yShift = y % scale;
							
							Rect src = new Rect(segmentSize * xShift, segmentSize * yShift, segmentSize * xShift + segmentSize, segmentSize * yShift + segmentSize);
							Rect dst = new Rect(0, 0, getZIndex(), getZIndex());
							
							can.drawBitmap(rawBitmap, src, dst, null);
							
							//Cancel my job if this layer is closed
							if (!isEnabled()) {
								ByteArrayOutputStream ostream = new PacketBuffer();
								bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
								bytes = ostream.toByteArray();
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			readLock.unlock();
		}

		return bytes;
	}	


	@Override
	public boolean hasSubTiles() {
		return source.supportsHighDpi();
	}
	
	
	/**
	 * Quality is read only for composite sources: 2 picks the contour URL, 4 the alternate URL,
	 * and anything else the night URL when ready and retainable, otherwise the plain one.
	 */
	protected String buildUrlTemplate() {
		final boolean highDpi = isDoubleSize();
		int quality = -1;
		
		if (source.isComposite()) {
			quality = getQuality();
		}
		
		switch (quality) {
		case 2:							
			return source.getContourUrl(highDpi);					

		case 4:
			return source.getAltUrl(highDpi);

		default:
			if (isReady() && isRetainable()) {
				return source.getNightUrl(highDpi);				
			}
			else {
				return source.getTileUrl(highDpi);
			}
		}				
	}
	
	
	/**
	 * Fills {z}, {y} and {x}, appends the API key if any, and maps the result through
	 * MapLayers.toMapServer; a malformed URL gives null. Example: .../{z}/{x}/{y} with z 3, x 5, y
	 * 2 gives .../3/5/2.
	 */
	public URL buildTileUrl(int x, int y, int zoom) {
		String newUrl = buildUrlTemplate();
		
		newUrl = newUrl.replace("{z}", Integer.toString(zoom));
		newUrl = newUrl.replace("{y}", Integer.toString(y));
		newUrl = newUrl.replace("{x}", Integer.toString(x));

		final String key = source.getApiKey();			
		newUrl = (key == null) ? newUrl : source.appendKey(newUrl, key); 
		
		MapLayers.refresh();
		newUrl = MapLayers.toMapServer(newUrl);
		
		URL url = null;
		
		try {
			url = new URL(newUrl);
		} catch (MalformedURLException e) {
			url = null;
		}
		
		return url;
	}	

	
	@Override
	public float getOpacity() {
		return source.getOpacity();
	}
	
	
	@Override
	public boolean isReady() {
		return source.isReady();
	}
	
	
	@Override
	public int getMinZoom() {					
		return source.getMinZoom();
	}


	@Override
	public String getName() {
		return MyUtils.toKey(buildUrlTemplate() + isDoubleSize());
	}
	
	
	@Override
	public int getMaxZoom() {					
		return source.getMaxZoom();
	}
}
