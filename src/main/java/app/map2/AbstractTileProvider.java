/*
 * Base tile layer holding a read/write lock pair for subclasses and a volatile cancellation flag.
 * Both refresh and close set the flag, and isEnabled reports it, so after either call subclasses
 * treat the layer as cancelled.
 */
package app.map2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract public class AbstractTileProvider implements TileLayer
{
	private final ReentrantReadWriteLock rwLock	=	new ReentrantReadWriteLock();

	public final Lock readLock	=	rwLock.readLock();
	public final Lock writeLock = rwLock.writeLock();
	private final boolean retainable;

	/**
	 * Set only by refresh and never cleared here; volatile so worker threads see the change
	 * without taking a lock.
	 */
	protected volatile boolean cancelled = false;

	public AbstractTileProvider()
	{
		this(false);
	}

	protected AbstractTileProvider(boolean retainable)
	{
		this.retainable = retainable;
	}

	@Override
	public void close()
	{
		refresh();
	}

	@Override
	public int getZIndex()
	{
		return 256;
	}

	@Override
	public boolean isReady()
	{
		return false;
	}

	@Override
	public void refresh()
	{
		cancelled = true;
	}

	@Override
	public boolean isEnabled()
	{
		return cancelled;
	}

	public boolean isRetainable()
	{
		return retainable;
	}
}
