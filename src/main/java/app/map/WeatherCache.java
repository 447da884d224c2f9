/*
 * Reference-counted, process-wide holder of a disk cache for weather map tiles. acquire creates
 * the single instance if needed and counts one user. release uncounts one, and the last release
 * closes the disk cache and drops the instance. wrapWithCache opens the disk cache lazily and
 * wraps a tile layer around it. Each of these steps holds the write lock of one static read-write
 * lock.
 */
package app.map;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map2.DiskCachedTileProvider;
import app.map2.TileLayer;
import app.tracking.ElevationDiskCache;

import com.dorvero.urbanbiker.storage.AppPrefs;

public class WeatherCache {
    private static volatile WeatherCache instance;
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock writeLock = rwLock.writeLock();
    /**
     * Number of acquire calls not yet released; release at 0 does nothing. Two acquires followed
     * by two releases close the cache only on the second release.
     */
    private static volatile int refCount = 0;
    private volatile ElevationDiskCache cache = null;

    private WeatherCache() {
    }

    private void releaseCache() {
        writeLock.lock();
        try {
            closeDiskCache();
            refCount = 0;
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        writeLock.unlock();
    }

    private void closeDiskCache() {
        try {
            ElevationDiskCache cache = this.cache;
            // The field is cleared before closing, so a later wrapWithCache opens a fresh cache
            // instead of reusing the closed one.
            this.cache = null;
            if (cache != null) {
                cache.close2();
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    private ElevationDiskCache openDiskCache() {
        try {
            long toMicroseconds = UnitConverter.secondsToMicroseconds(5L);
            long sizeMiB = (long) UnitConverter.hoursToSeconds(5.0d);
            File appCacheDir = AppPrefs.getAppDataDir();
            // Returns null when there is no app data directory or opening throws; callers then get
            // the layer unwrapped.
            if (appCacheDir != null) {
                return ElevationDiskCache.open(new File(appCacheDir, "map-cache-weather"), 166, 1, toMicroseconds, sizeMiB);
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        return null;
    }

    public static WeatherCache acquire() {
        writeLock.lock();
        WeatherCache weatherCache = null;
        try {
            if (instance == null) {
                instance = new WeatherCache();
            }
            weatherCache = instance;
            if (weatherCache != null) {
                refCount++;
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        writeLock.unlock();
        return weatherCache;
    }

    public static void release() {
        writeLock.lock();
        try {
            if (refCount > 0) {
                refCount--;
                if (refCount <= 0) {
                    if (instance != null) {
                        instance.releaseCache();
                    }
                    instance = null;
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
        writeLock.unlock();
    }

    public TileLayer wrapWithCache(TileLayer tileLayer, int version) {
        TileLayer tileLayer2;
        writeLock.lock();
        try {
            ElevationDiskCache cache = this.cache;
            if (cache == null) {
                cache = openDiskCache();
                this.cache = cache;
            }
            // A null layer or an unavailable cache returns the given layer unchanged; a failed
            // open is retried on the next call because the field stays null.
            if (tileLayer == null || cache == null) {
                tileLayer2 = tileLayer;
            } else {
                tileLayer2 = new DiskCachedTileProvider(null, tileLayer, cache, version, false);
            }
        } catch (Exception e) {
            tileLayer2 = tileLayer;
            DebugLog.logThrowable(e);
        }
        writeLock.unlock();
        return tileLayer2;
    }
}
