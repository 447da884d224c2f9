/*
 * Produces map tiles as encoded image bytes from a subclass renderer, under the shared read lock.
 * When double size is set and the renderer has no sub-tiles, loadTileBytes builds the tile from
 * the four child tiles of the next zoom level. It renders them on worker tasks, draws them into
 * one canvas twice the child size and encodes it as PNG; otherwise it renders the tile directly.
 * getTile wraps those bytes in a Tile, drops the result once the layer is cancelled, and chooses
 * between null and a blank tile when nothing was rendered.
 */
package app.map2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import lib.sublimis.utils.MyUtils;

import app.collect.PacketBuffer;
import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.ui.BitmapUtils;
import patterns.BaseLayer;

abstract public class BitmapTileProvider extends AbstractTileProvider implements MapCache.Named
{
	protected volatile int	quality;
	protected volatile boolean doubleSize;

	protected BitmapTileProvider(boolean retainable)
	{
		super(retainable);
	}

	protected abstract byte[] renderTileBytes(int x, int y, byte zoom);
	public abstract boolean hasSubTiles();

	public int getQuality()
	{
		return quality;
	}

	/**
	 * Returns null for null input or when decoding throws; BitmapFactory itself also returns null
	 * for data it cannot decode.
	 */
	protected static Bitmap decodeBitmap(final byte[] data)
	{
		Bitmap out	=	null;

		try
		{
			out	=	data == null
				? null
				: BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch	( final Exception e )
		{
			out	=	null;
		}

		return out;
	}

	// Renders one quadrant of the tile at the next zoom level into the shared canvas
	protected FutureTask<Boolean> createSubTileTask(final TileCanvas canvas, final int quadrant, final int x, final int y, final int zoom)
	{
		return new ThreadUtils.SafeFuture<	>(
			new Callable<Boolean>()
			{
				@Override
				public Boolean	call()
				{
					// Quadrant q maps to child (2x + q%2, 2y + q/2): for tile (3,5), quadrant 0
					// renders (6,10) and quadrant 3 renders (7,11), both at zoom+1.
					final Bitmap bm =	decodeBitmap(
																renderTileBytes(x * 2 + quadrant % 2, y * 2 + quadrant / 2, (byte) (zoom + 1))
															);

					final boolean	out	=	BitmapUtils.isValidBitmap(bm);

					if	( out )
					{
						final Canvas subCanvas;
						final int subTileSize;

						// The first task with a valid bitmap sizes the shared canvas from that
						// bitmap's larger side and allocates a bitmap twice that in each
						// dimension. Later tasks reuse it, so every quadrant is scaled to the
						// first tile's size.
						synchronized ( canvas )
						{
							if	( canvas.hasCanvas() == false )
							{
								final int srcWidth = bm.getWidth();
								final int srcHeight = bm.getHeight();

								canvas.size = srcWidth > srcHeight ? srcWidth : srcHeight;
								canvas.bitmap =
									Bitmap
										.createBitmap(
											canvas.size * 2
											,
											canvas.size * 2
											,
											Bitmap.Config.ARGB_8888
										);

								canvas.canvas =
									new Canvas(canvas.bitmap);
							}

							subCanvas = canvas.canvas;
							subTileSize = canvas.size;
						}

						// With a size of 256, quadrant 1 lands at (256,0), quadrant 2 at (0,256)
						// and quadrant 3 at (256,256); each bitmap is scaled into a size-by-size
						// square.
						final int offX	=	quadrant % 2 * subTileSize;
						final int offY	=	quadrant / 2 * subTileSize;

						subCanvas
							.drawBitmap(
								bm, null, new Rect(offX, offY, offX + subTileSize, offY + subTileSize), null
							);
					}

					return	out;
				}
			}
		);
	}

	public boolean isDoubleSize()
	{
		return doubleSize;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	public void setDoubleSize(boolean doubleSize)
	{
		this.doubleSize = doubleSize;
	}

	@Override
	public int getZIndex()
	{
		// Double-size tiles report 512 as the width and height passed to Tile in getTile,
		// otherwise the base 256.
		return	isDoubleSize() ? 512 : super.getZIndex();
	}

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		readLock.lock();

		byte	zoomByte	=	(byte) zoom;
		Tile out	=	null;

		try
		{
			// Bytes are loaded before the cancellation check, so a cancel that happens during
			// rendering still drops the result.
			final byte[] bytes =  loadTileBytes(x, y, zoomByte);

			if	( isEnabled() )
			{
				// ignore this tile
			}
			else
			{
				if	( null != bytes )
				{
					out	=	new Tile(getZIndex(), getZIndex(), bytes);
				}
				else
				{
					// For SQLite layers a missing tile is always blank. Other layers return null
					// when MyUtils.isInRange accepts the zoom against the layer's max and min
					// zoom, and a blank tile otherwise.
					if	( this instanceof SqliteTileStore.SqliteTileLayer )
					{
						out = BaseLayer.BLANK_TILE;
					}
					else
					{
						final boolean		inZoomRange		=	MyUtils.isInRange(zoom, this.getMaxZoom(), this.getMinZoom());

						// no map here
						out =	inZoomRange ? null : BaseLayer.BLANK_TILE;
					}
				}
			}
		}
		catch	( Exception e )
		{
		}
		finally
		{
			readLock.unlock();
		}

		return	out;
	}

	protected byte[]	loadTileBytes(final int x, final int y, final byte zoomByte)
	{
		byte[] out = null;

		try
		{
			final boolean STITCH	=
				isDoubleSize()
				&&
				hasSubTiles() == false;

			if	( STITCH )
			{
				final TileCanvas canvas = new TileCanvas();

				final FutureTask<Boolean>
					t00 = createSubTileTask(canvas, 0, x, y, zoomByte),
					t01 = createSubTileTask(canvas, 1, x, y, zoomByte),
					t10 =
						createSubTileTask(canvas, 2, x, y, zoomByte),
					t11 =
						createSubTileTask(canvas, 3, x, y, zoomByte);

				// Three quadrants go to MapCache.runAsync and the fourth runs on the calling
				// thread. The && stops at the first submission that returns false, and in that
				// case nothing is waited on and the tile stays null.
				if	(
					MapCache.runAsync(t01)
					&&
					MapCache.runAsync(t10)
					&&
					MapCache.runAsync(t11)
				)
				{
					t00.run();

					// wait for all quadrants before using the canvas
					final boolean r00 = t00.get();
					final boolean r01 = t01.get();
					final boolean r10 = t10.get();
					final boolean r11 = t11.get();

					// One valid quadrant is enough to encode; quadrants that failed leave their
					// part of the canvas undrawn.
					if	( r00 || r01 || r10 || r11 )
					{
						if	( isEnabled() )
						{
							out = null;	// ignore this tile, cancelled
						}
						else
						{
							final ByteArrayOutputStream	o	=	new PacketBuffer();

							canvas
								.bitmap
								.compress(
									Bitmap.CompressFormat.PNG, 100, o
								);

							out =	o.toByteArray();
						}
					}
				}
			}
			else
			{
				out =	renderTileBytes(x, y, zoomByte);
			}
		}
		catch	( final Exception e )
		{
			// Any failure, including one while waiting on a future, is logged and yields null
			// rather than propagating.
			out	=	null;

			DebugLog.logThrowable(e);
		}

		return	out;
	}

	/**
	 * Holds the lazily created stitch bitmap, its canvas and the child tile size. Fields are
	 * written under synchronized(canvas) in createSubTileTask and read in loadTileBytes only after
	 * all four futures have completed.
	 */
	private static class TileCanvas
	{
		volatile Bitmap	bitmap;
		volatile Canvas	canvas;
		volatile int		size;

		public boolean	hasCanvas()
		{
			return null != canvas;
		}
	}
}
