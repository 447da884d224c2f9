/*
 * Wraps another tile layer with a disk cache keyed by zoom, coordinates, a cache version and a
 * name. getTile checks the cache first, falls back to the delegate on a miss and stores usable
 * results, all under the read lock. close takes the write lock before closing the delegate, so it
 * waits for in-flight getTile calls. Cancellation state, readiness and z-index come from the
 * delegate, and refresh is passed on to it.
 */
package app.map2;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.sublimis.utils.MyUtils;

import app.collect.PacketBuffer;
import app.collect.Journal;
import app.log.DebugLog;
import app.tracking.ElevationDiskCache;
import patterns.BaseLayer;

public class DiskCachedTileProvider
				extends AbstractTileProvider
{
	/**
	 * One reusable 8 KB copy buffer per thread, so concurrent readBytes calls on different threads
	 * never share it.
	 */
	private static final ThreadLocal<byte[]>	threadBuffer					=	new ThreadLocal<	>();

	private final ElevationDiskCache cache;
	private final int                cacheVersion;

	private final String	cacheName;
	private final TileLayer	delegate;

	public DiskCachedTileProvider(final String cacheName, final TileLayer tp, final ElevationDiskCache cache, final int cacheVersion, final boolean retainable)
	{
		super(retainable);

		this.cacheName				=		cacheName;
		this.delegate =	tp;

		this.cache                = cache;
		this.cacheVersion         = cacheVersion;
	}

	private void	storeTile(final String key, final Tile tile)
	{
		try
		{
			cache.getCachedValue
			(
				key,

				new ElevationDiskCache.ValueCallback()
			{
				@Override
				public void	onValue(final Journal.Snapshot editor)
				{
					try
					{
						final OutputStream o0 =	editor.openStream(0);

						writeAndClose(tile.data, o0);

						editor.commit();
					}
					catch	( final Exception e )
					{
						DebugLog.logThrowable(e);
					}
				}
			}
			);
		}
		catch	( final Exception e )
		{
			DebugLog.logThrowable(e);
		}
	}

	private String	buildCacheKey(final int x, final int y, final int zoom, final int tileSize, final String name)
	{
		// An explicit name wins, then a Named delegate's name, then null, which goes to
		// MyUtils.toKeyString. Zoom 12, x 2200, y 1400 and a fourth value of 3 give
		// "12_2200_1400_3_" followed by the key string.
		final String	realName	=	null != name ? name : delegate instanceof MapCache.Named ? ((MapCache.Named) delegate).getName() : null;

		return	zoom + "_" + x + "_" + y + "_" + tileSize + "_" + MyUtils.toKeyString(realName);
	}

	private Tile	loadCachedTile(final String key)
	{
		Tile	out	=	null;

		try
		{
			final Journal.Record r =
				cache.getRecord(key);

			if	( null != r )
			{
				final byte[] bytes =	readBytes(r.openStream(0));

				if	( null != bytes )
				{
					// Only the image bounds are decoded, to fill the Tile width and height; the
					// cached bytes are returned unchanged.
					final BitmapFactory.Options	opts	=	new BitmapFactory.Options();
					opts.inJustDecodeBounds	=	true;
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

					out	=	new Tile(opts.outWidth, opts.outHeight, bytes);
				}
			}
		}
		catch	( final Exception e )
		{
			DebugLog.logThrowable(e);
		}

		return out;
	}

	private static byte[]	getThreadBuffer()
	{
		byte[]	out	=	threadBuffer.get();

		if	( null == out )
		{
			out	=	new byte[1024 * 8];

			threadBuffer.set(out);
		}

		return out;
	}

	private static byte[]	readBytes(InputStream i) throws IOException
	{
		final ByteArrayOutputStream	o	=	new PacketBuffer();
		final byte[]								b	=	getThreadBuffer();

		try
		{
			for	( ; ; )
			{
				// Copies chunks until read returns -1; the finally block closes the stream even
				// when a read throws.
				final int c =
					i.read(b, 0, b.length);

				if	( c == -1 )
					break;
				else
					o.write(b, 0, c);
			}
		}
		finally
		{
			i.close();
		}

		return	o.toByteArray();
	}

	static private void	writeAndClose(byte[] bytes, OutputStream o) throws IOException
	{
		try
		{
			o.write(bytes);
		}
		finally
		{
			o.close();
		}
	}

	@Override
	public void close()
	{
		super.close();

		// super.close runs first, and through the overridden refresh it cancels both this layer
		// and the delegate. The delegate is closed only once the write lock is free, meaning no
		// getTile still holds the read lock.
		writeLock.lock();

		try
		{
			delegate.close();
		}
		catch	( Exception e )
		{
		}
		finally
		{
			writeLock.unlock();
		}
	}

	@Override
	public int getZIndex()
	{
		return delegate.getZIndex();
	}

	@Override
	public Tile getTile(final int x, final int y, final int zoom)
	{
		readLock.lock();

		Tile	out	=	null;

		try
		{
			final boolean	ok	=	!isEnabled();

			if	( ok )
			{
				// cacheVersion fills the tileSize slot of the key, so changing the version
				// produces new keys and older entries stop being hit.
				final String key = buildCacheKey(x, y, zoom, cacheVersion, cacheName);
				final Tile   cachedTile = loadCachedTile(key);

				if	( null != cachedTile )
				{
					out =	cachedTile;
				}
				else if	( isEnabled() == false )
				{
					Tile	maybeTile	=	delegate.getTile(x, y, zoom);

					// Null tiles, the shared blank tile and tiles fetched after cancellation are
					// not stored, so those positions are asked of the delegate again next time.
					if	( null != maybeTile && maybeTile != BaseLayer.BLANK_TILE && !isEnabled() )
					{
						storeTile(key, maybeTile);
					}

					out =	maybeTile;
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

		return out;
	}

	@Override
	public boolean isReady()
	{
		return delegate.isReady();
	}

	@Override
	public void refresh()
	{
		super.refresh();

		delegate.refresh();
	}

	@Override
	public boolean isEnabled()
	{
		return delegate.isEnabled();
	}
}
