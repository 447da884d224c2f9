/*
 * Fetches tiles over HTTP through Volley and blocks the calling thread until a response, an error
 * or cancellation arrives. A subclass builds the URL: a null URL gives the blank tile, an ignored
 * URL gives null, and otherwise the body bytes are wrapped in a Tile of the configured size.
 * isEnabled serves as the cancel signal here: while it is true no request is made and waiting
 * stops.
 */
package app.map2;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.Tile;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.MyUtils;

import app.collect.ThreadUtils;
import app.tracking.OneShotListener;
import app.tracking.TrackingManager;
import patterns.BaseLayer;

public abstract class UrlTileProvider implements BaseLayer
{
	private final int	tileSizeX;
	private final int	tileSizeY;

	public UrlTileProvider(int tileSizeX, int tileSizeY)
	{
		this.tileSizeX = tileSizeX;
		this.tileSizeY = tileSizeY;
	}

	public abstract URL	buildUrl(int x, int y, int zoom);

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		final URL url = buildUrl(x, y, zoom);

		Tile out;

		if (null == url)
		{
			out = BLANK_TILE;
		}
		else if (MyUtils.isIgnoredUrl(url.toString()))
		{
			out	=	null;
		}
		else
		{
			// Written by the response listener on another thread and read after waiting ends; it
			// stays null on error, cancellation or exception.
			final AtomicReference<Tile> mapTile = new AtomicReference<>(null);

			try
			{
				if	( isEnabled() )
				{
					// ignore this tile
				}
				else
				{
					final ThreadUtils.WaitLock
						lock = new ThreadUtils.WaitLock();

					final AtomicBoolean	done = new AtomicBoolean(false);

					final RequestQueue
						requestQueue = TrackingManager.getRequestQueue2();

					if	( null != requestQueue )
					{
						final TileRequest tileRequest = new TileRequest
							(
								url.toString(),

								new OneShotListener<byte[]>()
								{
									@Override
									public void onResponse(byte[] bytes)
									{
										super.onResponse(bytes);

										if	( null != bytes && isEnabled() == false )
										{
											mapTile
												.set(
													new Tile
														(
															tileSizeX, tileSizeY, bytes
														)
												);
										}

										done.set(true);
										lock.wakeUp();
									}
								},

								new Response.ErrorListener()
								{
									@Override
									public void onErrorResponse(VolleyError error)
									{
										done.set(true);
										lock.wakeUp();
									}
								}
							);

							requestQueue.add(tileRequest);
					}
					else
					{
						// With no queue, done is set at once so waitUntil returns immediately and
						// the tile is null.
						done.set(true);
					}

					// Waiting also ends on cancellation without the request finishing; a late
					// response stores nothing while isEnabled stays true.
					final Callable<Boolean>	condition =
						new Callable<Boolean>()
						{
							@Override
							public Boolean call() throws Exception
							{
								return isEnabled() || done.get();
							}
						};

					lock.waitUntil(condition);
				}
			}
			catch (Exception e)
			{
				mapTile.set(null);
			}

			out	=	mapTile.get();
		}

		return out;
	}

	public abstract boolean	isEnabled();
}
