/*
 * Wraps a Journal so that it is opened and closed on the cacheLock thread pool while callers on
 * other threads look up entries. A read-write lock guards the journal: open and close2 hold the
 * write lock, and getCachedValue and getRecord hold the read lock. open returns only once its
 * background task holds the write lock, so a read made after open waits until opening ends instead
 * of seeing a journal that is still null. If opening fails, journal stays null and both lookups
 * return null.
 */
package app.tracking;

import app.collect.Journal;
import app.collect.ThreadUtils;
import app.log.DebugLog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ElevationDiskCache
{
    /**
     * Receives a found snapshot while the read lock is still held.
     */
    public static interface ValueCallback
    {
        void onValue(Journal.Snapshot rec);
    }
    
    private final ThreadUtils.ThreadPool cacheLock;
    private final ReentrantReadWriteLock lock;
    private final Lock readLock;
    private final Lock writeLock;
    /**
     * Volatile because it is written on the pool thread and read by callers; it is null until
     * Journal.open succeeds.
     */
    private volatile Journal journal;

	
	private ElevationDiskCache()
	{
        cacheLock = new ThreadUtils.ThreadPool(1, 1, 1, 100, "UrbanDiskLruCache");
        lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        journal = null;
    }
	
	public static ElevationDiskCache open(final File file, final int appVersion, final int valueCount, final long maxSize, final long maxFileCount)
	{
        final ElevationDiskCache cache = new ElevationDiskCache();
        
        try
        {
            // started and waitLock form a handshake: the caller blocks below until the task has
            // acquired the write lock.
            final AtomicBoolean started = new AtomicBoolean(false);
            final ThreadUtils.WaitLock waitLock = new ThreadUtils.WaitLock(false);
            
            cache.cacheLock.submitOrRun(new Runnable() 
            {
                // Runs on thread
                @Override
                public void run()
                {
                    ThreadUtils.lockSafe(getWriteLock(cache));
                    
                    try
                    {
                        // Set only after the write lock is held, so by the time the caller wakes,
                        // no read can reach the journal before opening finishes.
                        started.set(true);
                        waitLock.wakeUp();
                        // A failure here is swallowed and leaves journal null; finally still
                        // releases the write lock.
                        setJournal(cache, Journal.open(file, appVersion, valueCount, maxSize, maxFileCount));
                    } 
                    catch (Exception e1) 
                    {
                        // Ignored
                    }
                    finally
                    {
                        ThreadUtils.unlockSafe(getWriteLock(cache));
                    }
                }
            });
            
            waitLock.waitUntil(new Callable<Boolean>() 
            {
                @Override
                public Boolean call() throws Exception 
                {
                    return started.get();
                }
            });
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
        
        return cache;
	}
	 
    public void close2()
    {
        try
        {
            cacheLock.submitOrRun(new Runnable() 
            {
                // Runs on thread
                @Override
                public void run()
                {
                    ThreadUtils.lockSafe(writeLock);
                    
                    try
                    {
                        // Both reads of the journal happen under the write lock, so setJournal
                        // cannot change it between them.
                        if (getJournal(ElevationDiskCache.this) != null)
                        {
                            getJournal(ElevationDiskCache.this).close();
                        }
                    } 
                    catch (Exception e1) 
                    {
                        // Ignored
                    }
                    finally
                    {
                        ThreadUtils.unlockSafe(writeLock);
                    }
                }
            });
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }
    
    public Journal.Snapshot getCachedValue(String key, ValueCallback callback)
    {
        Journal.Snapshot cache = null;
        
        ThreadUtils.lockSafe(readLock);
        
        try
        {
            // A journal that is not yet opened or failed to open yields null rather than an
            // exception.
            cache = (null != journal ? journal.getValue(key) : null);
            
            // The callback runs only for a found entry and before the read lock is released, so
            // close2 cannot close the journal while it runs; if the callback throws, the snapshot
            // is still returned.
            if ((null != callback) && (null != cache))
            {
                callback.onValue(cache);
            }
        } 
        catch (Exception e) 
        {
            // Ignored
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }
        
        return cache;
    }
    
    public Journal.Record getRecord(String key)
    {
        Journal.Record cache = null;
        
        ThreadUtils.lockSafe(readLock);
        
        try
        {
            cache = (null != journal ? journal.getEntry(key) : null);
        }
        catch (Exception e) 
        {
            // Ignored
        }
        finally
        {
            ThreadUtils.unlockSafe(readLock);
        }
        
        return cache;
    }

    /**
     * These static accessors let the anonymous task created in the static open reach the
     * instance's fields.
     */
    static Journal getJournal(ElevationDiskCache cache)
    {
        return cache.journal;
    }

    static Lock getWriteLock(ElevationDiskCache cache)
    {
        return cache.writeLock;
    }

    static void setJournal(ElevationDiskCache cache, Journal journal)
    {
        cache.journal = journal;
    }
}
