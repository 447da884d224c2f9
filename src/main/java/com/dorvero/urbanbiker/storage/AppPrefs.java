/*
 * Keeps the app's settings in one in-memory map that is read lazily from a JSON file and written
 * back to two config folders. Every typed getter and setter first calls ensureLoaded, which reads
 * the file at most once under storageLock, and then works on prefValues under the shared read lock
 * or the exclusive write lock. Setters raise the changed flag only when a value actually differs;
 * saveIfChanged later copies the map under the write lock and writes the JSON under storageLock
 * alone. init must run before anything that needs appContext, such as the allowed-key list,
 * directory lookups and resource-backed defaults. Sensor and fence lists sit in the same two
 * folders but skip the map and read and write their own files under storageLock.
 */
package com.dorvero.urbanbiker.storage;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

import app.prefs.Prefs;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import app.util.AppUtils;
import app.util.DocumentOps;

import org.json.JSONArray;
import org.json.JSONObject;

import app.collect.CacheDocumentFile;
import app.collect.ChangeTrackingMap;
import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import app.collect.ThreadUtils;

import app.log.DebugLog;

import app.tracking.TrackingManager;

import app.map2.MapCache;

/**
 * All members are static, so the whole process shares one settings store and one set of locks;
 * there is no instance state to create or pass around.
 */
public class AppPrefs {
	/**
	 * Set by init and read by loadAllowedKeys, the directory getters and the resource-backed
	 * defaults. Before init runs it is null, and loadAllowedKeys then throws inside its try, logs,
	 * and leaves allowedKeys null, so every key stays allowed.
	 */
	private static volatile Context appContext;

	/**
	 * Serialises file access: loading, the config save, and reading or writing the sensors and
	 * fences files. It lets a save do its disk writes after giving back the write lock without
	 * overlapping another save or a load.
	 */
	private static final ReentrantLock storageLock = new ReentrantLock();

	/**
	 * Guards prefValues and loaded. Getters and containsPref share the read lock; setters,
	 * removals, the load's map swap and the save's snapshot take the write lock.
	 */
	private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private static final Lock readLock = rwLock.readLock();
	private static final Lock writeLock = rwLock.writeLock();

	/**
	 * Keys are the key strings returned by keyFor. Values are whatever JsonHelper.toMap built on
	 * load or what the setters put in; ints arrive as longs because setIntPref goes through
	 * setLongPref.
	 */
	private static final ChangeTrackingMap<String, Object> prefValues = new ChangeTrackingMap<>();
	/**
	 * Becomes true after the first load attempt, even when no file existed or its text did not
	 * parse, so later accessors do not read the disk again and fall back to their defaults
	 * instead.
	 */
	private static volatile boolean loaded = false;
	/**
	 * Set by setters when a value actually changes, cleared when a save takes its snapshot, and set
	 * again if that save reaches no file.
	 */
	private static volatile boolean changed = false;

	/**
	 * Sorted key strings from R.string fields accepted by isPrefKey. It stays null until
	 * loadAllowedKeys finds at least one key, and while it is null or empty isAllowedKey accepts
	 * every key.
	 */
	private static volatile List<String> allowedKeys = null;

	/**
	 * Resolved lazily once. If FileUtils.getCacheDir returns null, the reference stays null and
	 * the lookup is tried again on the next call.
	 */
	private static final AtomicReference<File> cacheDirRef = new AtomicReference<>(null);

	// Init

	public static synchronized void init(final Context appContext2) {
		// Prefer globally captured Application context
		appContext = App.getAppContext();

		// Fall back to the given context
		if (appContext == null && appContext2 != null) {
			// Each call first overwrites appContext with App.getAppContext(), so this fallback
			// only runs when that is null. The application context is preferred over the passed
			// one; an exception or a null result here leaves appContext null for the next step.
			try {
				Context acc = appContext2.getApplicationContext();
				if (acc != null) {
					appContext = acc;
				}
			} catch (Exception ignored) {
			}

			// Last resort: the passed context itself, kept as is when no application context could
			// be obtained from it.
			if (appContext == null) {
				appContext = appContext2;
			}
		}
	}

	// Core methods

	public static void saveIfChanged() {
		// Reads the flag under the read lock and releases it before saving. Any exception from the
		// check or the save is logged here, so callers never see a failed save.
		try {
			boolean changed = false;
			ThreadUtils.lockSafe(readLock);

			try {
				// Reads the volatile field into a local; the field can change again once the lock
				// is released, and a change made after the check is caught by the next call.
				changed = AppPrefs.isChanged();
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
			// saveAllPrefs takes the write lock, which a holder of the read lock would wait for forever.
			if (changed) {
				saveAllPrefs();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Loads first, so the snapshot holds what was on disk and not only values set since start. The
	 * write lock and storageLock are taken together; only the write lock is given back after the
	 * copy, so setters can go on while the JSON is built and written. A concurrent save or load
	 * waits on storageLock.
	 */
	private static void saveAllPrefs() {
		ensureLoaded();

		ThreadUtils.lockBoth(writeLock, storageLock);

		try {
			Map<String, Object> snapshot;

			try {
				// A TreeMap with natural ordering throws NullPointerException on a null key, so
				// any null key is dropped before copying. The sorted copy also makes keys come out
				// in alphabetical order in the written JSON.
				prefValues.remove(null);
				snapshot = new TreeMap<>(prefValues);
				// Cleared together with the snapshot, so a later change sets it again.
				setChanged(false);
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}

			// Serialisation runs on the private snapshot, outside the write lock, so a slow
			// conversion does not block getters or setters.
			String json = JsonHelper.toPrettyString(JsonHelper.mapToJson(snapshot));

			// An empty string from serialisation counts as a failed save: nothing is written and
			// the else branch raises the flag again.
			if (MyUtils.isNotEmpty(json)) {
				// Both targets receive the same text: the config-dir copy first, then the primary
				// copy. A null target, meaning its folder could not be made or the name was
				// rejected, is skipped without error.
				File configDirFile = configFileConfigDir();

				if (configDirFile != null) {
					FileUtils.writeString(configDirFile, json);
				}

				File primaryFile = getPrimaryConfigFile();

				if (primaryFile != null) {
					FileUtils.writeString(primaryFile, json);
				}

				// The flag is set again when neither target path was available. Empty JSON and
				// errors set it again too, so a later save tries again.
				if (primaryFile == null && configDirFile == null) {
					setChanged(true);
				}
			} else {
				setChanged(true);
			}
		} catch (Exception e) {
			setChanged(true);
			DebugLog.logThrowable(e);
		} finally {
			// Only storageLock is still held here, because the write lock was given back right
			// after the snapshot.
			ThreadUtils.unlockIfHeld(storageLock);
		}
	}

	/**
	 * Writes the volatile flag without any lock of its own. Setters call it under the write lock;
	 * the failure paths of saveAllPrefs call it holding only storageLock.
	 */
	private static void setChanged(final boolean changed0) {
		changed = changed0;
	}

	private static boolean isChanged() {
		return changed;
	}

	/**
	 * Every typed accessor turns its resource id into a key here, so all reads, writes, removals
	 * and contains checks for one id share one map entry.
	 */
	private static String keyFor(int resId) {
		return Prefs.getKey(resId);
	}

	// Without a loaded key list every key is allowed.
	public static boolean isAllowedKey(String keyString) {
		// Reads the volatile field once into a local, so the empty check and the search work on
		// the same list even if loadAllowedKeys publishes a new one meanwhile.
		List<String> allowed = allowedKeys;

		if (!CollectionUtils.isNotEmpty(allowed)) {
			return true;
		}

		// The search depends on the list being sorted; loadAllowedKeys sorts before it publishes.
		// Only a non-negative index counts as found, and any key missing from the list is
		// rejected.
		int index = MyUtils.binarySearch(keyString, allowed);
		return index >= 0;
	}

	/**
	 * Checks loaded under the read lock but loads outside it. A ReentrantReadWriteLock reader
	 * cannot upgrade, and loadFromDisk takes the write lock, so calling it while holding the read
	 * lock would block for good.
	 */
	private static void ensureLoaded() {
		boolean isLoaded;

		ThreadUtils.lockSafe(readLock);
		try {
			isLoaded = loaded;
		} catch (Exception e) {
			isLoaded = false;
		} finally {
			ThreadUtils.unlockSafe(readLock);
		}

		// Two threads can both see false here; loadFromDisk checks the flag again under
		// storageLock, so only the first one reads the file.
		if (!isLoaded) {
			loadFromDisk();
		}
	}

	/**
	 * Removes, in place, every key that isAllowedKey rejects. It uses the iterator's own remove so
	 * the key-set iteration is not broken by the change. It returns true once any key was removed;
	 * a null map returns false. An exception is logged and the result reflects removals made
	 * before it. The listener receives each key after removal.
	 */
	public static boolean removeUnknownKeys(final Map<String, Object> map, final MyUtils.ValueListener<String> onRemovedListener) {
		boolean changed = false;

		try {
			if (null != map) {
				Iterator<String> it = map.keySet().iterator();

				while (it.hasNext()) {
					String key = it.next();

					if (!isAllowedKey(key)) {
						it.remove();

						if (null != onRemovedListener) {
							onRemovedListener.onValue(key);
						}

						changed = true;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return changed;
	}

	public static void cleanupPrefKeys() {
		// The whole cleanup, including the nested save, runs under the write lock. saveIfChanged
		// can still take the read lock and saveAllPrefs can take the write lock again, because a
		// writer of a ReentrantReadWriteLock may also acquire the read lock and re-enter the write
		// lock. Getters wait until the file writes finish.
		ThreadUtils.lockSafe(writeLock);

		try {
			boolean changed = removeUnknownKeys(
					prefValues
					, new MyUtils.ValueListener<String>() {
						@Override
						public void onValue(final String keyString) {
							DebugLog.logToFileIfDebug("PrefKeysCleanup: Removed config key: " + keyString);
						}
					}
			);

			if (changed) {
				// The flag is raised explicitly because removals done through the iterator bypass
				// the setters, which are the only other place that raises it.
				setChanged(true);
				saveIfChanged();
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockSafe(writeLock);
		}
	}

	public static File getPrimaryConfigDir() {
		// Builds a "config" folder inside ChartStorage's storage dir and creates it when missing.
		// It returns null when the storage dir is unknown, the folder cannot be made, or anything
		// throws.
		try {
			// Config folder location
			final File x = ChartStorage.getStorageDir();

			if (x != null) {
				File configDir = new File(x, "config");

				if (FileUtils.ensureDirectory(configDir)) {
					return configDir;
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	private static File getConfigDirectory() {
		// Same shape as getPrimaryConfigDir but rooted at TrackingManager.getCacheFile(). This
		// root's copy is the one loadFromDisk and the sensor and fence readers pass first.
		try {
			// Config folder location
			final File x = TrackingManager.getCacheFile();

			if (x != null) {
				File configDir = new File(x, "config");

				if (FileUtils.ensureDirectory(configDir)) {
					return configDir;
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	private static File findInConfigDir(final String filename) {
		// Null when the folder is null or MyUtils.canCreateFile rejects the name, which makes
		// callers skip that location.
		final File configDir = getConfigDirectory();
		return MyUtils.canCreateFile(configDir, filename) ? new File(configDir, filename) : null;
	}

	private static File findInPrimaryConfigDir(final String filename) {
		final File configDir = getPrimaryConfigDir();
		return MyUtils.canCreateFile(configDir, filename) ? new File(configDir, filename) : null;
	}

	private static File getPrimaryConfigFile() {
		// Each of the three stored files (config, sensors, fences) has the same name under both
		// roots. The primary helpers use the storage-dir root, the config-dir helpers the
		// TrackingManager root.
		return findInPrimaryConfigDir("config.json");
	}

	private static File configFileConfigDir() {
		return findInConfigDir("config.json");
	}

	private static File sensorsFilePrimary() {
		return findInPrimaryConfigDir("sensors.json");
	}

	private static File sensorsFileConfigDir() {
		return findInConfigDir("sensors.json");
	}

	private static File fencesFilePrimary() {
		return findInPrimaryConfigDir("fences.json");
	}

	private static File fencesFileConfigDir() {
		return findInConfigDir("fences.json");
	}

	public static File[] getExternalFiles() {
		return FileUtils.getExternalFilesDirs(appContext);
	}

	public static File getCacheDirectory() {
		// Double-checked lazy init: the unlocked check skips the monitor once a directory is
		// known, and the check inside the monitor keeps two racing callers from both resolving it.
		if (cacheDirRef.get() == null) {
			synchronized (cacheDirRef) {
				if (cacheDirRef.get() == null) {
					cacheDirRef.set(FileUtils.getCacheDir(appContext));
				}
			}
		}

		return cacheDirRef.get();
	}

	public static File getAppDataDir() {
		return FileUtils.getFilesDir(appContext);
	}

	private static void loadFromDisk() {
		// storageLock keeps a concurrent save or sensor or fence write away while the config file
		// is read, and the recheck of loaded under it lets only the first caller do the work.
		ThreadUtils.lockSafe(storageLock);

		try {
			if (!loaded) {
				// The allowed-key list is built before the map is filled; removeUnknownKeys and
				// isAllowedKey use it afterwards, and the loaded values themselves are not
				// filtered here.
				loadAllowedKeys();

				// The config-dir file is passed first and the primary file second. existingOrNull
				// turns a missing file into null, so readEither only gets files that exist.
				String json1 = FileUtils.readEither(FileUtils.existingOrNull(configFileConfigDir()), FileUtils.existingOrNull(getPrimaryConfigFile()));

				if (MyUtils.isNotEmpty(json1)) {
					JSONObject jsonObject = JsonHelper.parseJsonSafe(json1, true);

					// A null parse result skips the map swap and leaves prefValues as it was; the
					// warning below is then logged.
					if (null != jsonObject) {
						final Map<String, Object> map = JsonHelper.toMap(jsonObject);

						// The whole map is replaced under the write lock, so a getter never sees a
						// half-filled map.
						ThreadUtils.lockSafe(writeLock);

						try {
							prefValues.clear();
							prefValues.putAll(map);
							loaded = true;
						} catch (Exception e) {
							DebugLog.logThrowable(e);
						} finally {
							ThreadUtils.unlockSafe(writeLock);
						}
					}

					// Logged only when the file gave text that did not become a map; a missing or
					// empty file is silent.
					if (!loaded) {
						DebugLog.logMessage("WARNING: PREFS COULD NOT BE LOADED! PROCEEDING WITH DEFAULTS.");
					}
				}

				// Marks loaded even when nothing was read (no file, empty text or unparseable
				// JSON), so the app goes on with defaults. The next successful save then writes
				// the current map to every available target, replacing what was there.
				ThreadUtils.lockSafe(writeLock);
				try {
					loaded = true;
				} catch (Exception e) {
				} finally {
					ThreadUtils.unlockSafe(writeLock);
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockIfHeld(storageLock);
		}
	}

	// Typed getters & setters

	public static String getStringPref(int resId, String defaultValue) {
		// An explicit null is told apart from a missing key: after setStringPref(id, null) this
		// returns null, not defaultValue, while an absent key returns defaultValue. Non-null
		// values that are not strings are converted by JsonHelper.asString.
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				Object addrStr = prefValues.get(key);

				if (addrStr == null) {
					if (prefValues.containsKey(key)) {
						return null;
					}

					return defaultValue;
				}

				return JsonHelper.asString(addrStr, defaultValue);
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static void setStringPref(int resId, String value) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				// putIfChanged reports whether the stored value differed. Only then is the changed
				// flag raised, so storing the same value again does not cause a save.
				if (prefValues.putIfChanged(key, value)) {
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	public static int getAppLicenseType() {
		return getInt(R.string.prefAppLicenseTypeKey, 0);
	}

	public static void setAppLicenseType(final int value) {
		setIntPref(R.string.prefAppLicenseTypeKey, value);
	}

	public static void setIntPref(int resId, int value) {
		// Ints are stored as longs, so int and long accessors for the same key share one stored
		// value; getInt narrows it back.
		setLongPref(resId, value);
	}

	public static int getInt(int resId, int defaultValue) {
		// The cast keeps only the low 32 bits: a stored 4294967297 (2^32 + 1) reads back as 1, and
		// a stored 2147483648 reads back as -2147483648.
		return (int) getLongPref(resId, defaultValue);
	}

	public static long getLongPref(int resId, long defaultValue) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				// A missing key gives null here; JsonHelper.asLong receives it together with
				// defaultValue, and any exception it throws also ends in defaultValue.
				Object val = prefValues.get(key);
				return JsonHelper.asLong(val, defaultValue);
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static void setLongPref(int resId, long value) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				// The cast boxes the value as a Long before the comparison, so an int stored
				// through setIntPref and a long with the same number count as equal.
				if (prefValues.putIfChanged(key, (Object) value)) {
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isTransferActive() {
		// The status is kept as an int and read through MyUtils.intToBoolean; an unset key passes
		// MyUtils.getFalseInt() as the default.
		return MyUtils.intToBoolean(getInt(R.string.prefStorageTransferStatusKey, MyUtils.getFalseInt()));
	}

	public static void setStorageTransferStatus(int status) {
		setIntPref(R.string.prefStorageTransferStatusKey, status);
	}

	public static void setStorageTransferInfo(final TracksArchiveTransferWorker.TransferStats stats) {
		// The stats travel as one JSONObject under a single key; setJsonPref raises the changed
		// flag only when putIfChanged sees a difference.
		setJsonPref(R.string.prefStorageTransferInfoKey, TracksArchiveTransferWorker.TransferStats.toJson(stats));
	}

	public static TracksArchiveTransferWorker.TransferStats getStorageTransferInfo() {
		// fromJson receives null when nothing is stored, when the stored value is not a
		// JSONObject, or when the lookup throws.
		return TracksArchiveTransferWorker.TransferStats.fromJson(getJsonPref(R.string.prefStorageTransferInfoKey));
	}

	public static double getMapBearing() {
		return getDoublePref(R.string.pref_map_bearing_key, 0.0);
	}

	public static void setMapBearing(double value) {
		setDoublePref(R.string.pref_map_bearing_key, value);
	}

	public static int getMapUiMode() {
		return getInt(R.string.pref_map_uimode_key, 3);
	}

	public static void setMapUiMode(int value) {
		setIntPref(R.string.pref_map_uimode_key, value);
	}

	public static int getMapShown() {
		return getInt(R.string.pref_map_shown_key, 0);
	}

	public static void setMapShown(int value) {
		setIntPref(R.string.pref_map_shown_key, value);
	}

	public static int getMapAnimate() {
		return getInt(R.string.pref_map_animate_key, 1);
	}

	public static void setMapAnimate(int value) {
		setIntPref(R.string.pref_map_animate_key, value);
	}

	public static void setMapPosition(double lat, double lon) {
		// The two coordinates are stored by separate setters, so a save that runs between the two
		// calls can write the new latitude with the old longitude.
		setDoublePref(R.string.pref_map_position_lat_key, lat);
		setDoublePref(R.string.pref_map_position_lon_key, lon);
	}

	public static boolean getMapPosition(double[] latLong) {
		// The caller's array must have at least two slots; a null array returns false without
		// reading any setting.
		if (latLong != null) {
			// -1000.0 is a sentinel outside every valid latitude (±90) and longitude (±180). If
			// either coordinate is missing, the array is left untouched and false is returned;
			// with only the latitude stored, lon stays -1000.0 and the result is false.
			double lat = getDoublePref(R.string.pref_map_position_lat_key, -1000.0);
			double lon = getDoublePref(R.string.pref_map_position_lon_key, -1000.0);

			if (lat != -1000.0 && lon != -1000.0) {
				latLong[0] = lat;
				latLong[1] = lon;
				return true;
			}
		}

		return false;
	}

	public static double getMapTilt() {
		return getDoublePref(R.string.pref_map_tilt_key, 0.0);
	}

	public static void setMapTilt(double value) {
		setDoublePref(R.string.pref_map_tilt_key, value);
	}

	public static double getMapZoomLevel() {
		return getDoublePref(R.string.pref_map_zoom_level_key, 5.0);
	}

	public static void setMapZoomLevel(double value) {
		setDoublePref(R.string.pref_map_zoom_level_key, value);
	}

	public static int getMapFollowRotate() {
		return getInt(R.string.pref_map_followRotate_key, 0);
	}

	public static void setMapFollowRotate(int value) {
		setIntPref(R.string.pref_map_followRotate_key, value);
	}

	public static int getMapFollowMe() {
		return getInt(R.string.pref_map_follow_me_key, 1);
	}

	public static void setMapFollowMe(int value) {
		setIntPref(R.string.pref_map_follow_me_key, value);
	}

	public static boolean isMapQuickZoom() {
		return getBoolPref(R.string.pref_map_quickZoom_key, true);
	}

	public static void setMapQuickZoom(boolean value) {
		setBoolPref(R.string.pref_map_quickZoom_key, value);
	}

	public static boolean isMapQuickZoomInvert() {
		return getBoolPref(R.string.pref_map_quickZoomInvert_key, false);
	}

	public static void setMapQuickZoomInvert(boolean value) {
		setBoolPref(R.string.pref_map_quickZoomInvert_key, value);
	}

	public static int getMapOnlineMode() {
		return getInt(R.string.pref_map_online_mode_key, 1);
	}

	public static void setMapOnlineMode(int value) {
		setIntPref(R.string.pref_map_online_mode_key, value);
	}

	public static int getMapOnlineProvider() {
		return getInt(R.string.pref_mapOnlineProvider_key, 0);
	}

	public static void setMapOnlineProvider(int value) {
		setIntPref(R.string.pref_mapOnlineProvider_key, value);
	}

	public static boolean isMapsDisabled() {
		return getBoolPref(R.string.pref_maps_disable_key, false);
	}

	public static boolean isMapsHighResolution() {
		// The default follows the device class: high resolution unless TrackingManager.settings
		// marks the device as low-end. A stored value always wins over that default.
		return getBoolPref(R.string.prefMapsHighResolutionKey, !TrackingManager.settings.isLowEndDevice);
	}

	public static void setMapsHighResolution(boolean value) {
		setBoolPref(R.string.prefMapsHighResolutionKey, value);
	}

	public static boolean isMapAutoZoom() {
		return getBoolPref(R.string.pref_map_autoZoom_key, false);
	}

	public static void setMapAutoZoom(boolean value) {
		setBoolPref(R.string.pref_map_autoZoom_key, value);
	}

	public static double getMapAutoZoomSensitivity() {
		return getDoublePref(R.string.pref_map_autoZoomSensitivity_key, 0.0);
	}

	public static void setMapAutoZoomSensitivity(double value) {
		setDoublePref(R.string.pref_map_autoZoomSensitivity_key, value);
	}

	public static boolean isMapHeatmap() {
		return getBoolPref(R.string.pref_mapIsHeatmap_key, false);
	}

	public static void setMapHeatmap(boolean value) {
		setBoolPref(R.string.pref_mapIsHeatmap_key, value);
	}

	public static boolean isMapWeather() {
		return getBoolPref(R.string.pref_mapIsWeather_key, false);
	}

	public static void setMapWeather(boolean value) {
		setBoolPref(R.string.pref_mapIsWeather_key, value);
	}

	public static boolean isMapWeatherAnimate() {
		return getBoolPref(R.string.pref_mapIsWeatherAnimate_key, true);
	}

	public static void setMapWeatherAnimate(boolean value) {
		setBoolPref(R.string.pref_mapIsWeatherAnimate_key, value);
	}

	public static boolean isMapWeatherAnimateForecast() {
		return getBoolPref(R.string.pref_mapIsWeatherAnimateForecast_key, false);
	}

	public static void setMapWeatherAnimateForecast(boolean value) {
		setBoolPref(R.string.pref_mapIsWeatherAnimateForecast_key, value);
	}

	public static boolean isMapWeatherCoverage() {
		return getBoolPref(R.string.pref_mapIsWeatherCoverage_key, true);
	}

	public static void setMapWeatherCoverage(boolean value) {
		setBoolPref(R.string.pref_mapIsWeatherCoverage_key, value);
	}

	public static int getMapOfflineLayerButtonMode() {
		// The default is the code of the SwitchMode.None enum value, so an unset key reads as that
		// mode's stored code.
		return getInt(R.string.pref_mapOfflineLayerButtonMode_key, MapCache.SwitchMode.None.getCode());
	}

	public static void setMapOfflineLayerButtonMode(int value) {
		setIntPref(R.string.pref_mapOfflineLayerButtonMode_key, value);
	}

	public static boolean isMapOfflineTerrain() {
		return getBoolPref(R.string.pref_map_offline_terrain_key, true);
	}

	public static void setMapOfflineTerrain(boolean value) {
		setBoolPref(R.string.pref_map_offline_terrain_key, value);
	}

	public static int getMapOfflineRenderTheme() {
		// The default is the id of MapCache.MapStyle.DEFAULT_STYLE, read each time the setting is
		// missing.
		return getInt(R.string.pref_mapOfflineRenderTheme_key, MapCache.MapStyle.DEFAULT_STYLE.getId());
	}

	public static void setMapOfflineRenderTheme(int value) {
		setIntPref(R.string.pref_mapOfflineRenderTheme_key, value);
	}

	public static String getMapOfflineFilePath() {
		return getStringPref(R.string.pref_map_offline_filepath_key, null);
	}

	public static void setMapOfflineFilePath(String value) {
		setStringPref(R.string.pref_map_offline_filepath_key, value);
	}

	public static Uri getMapOfflineFileUri() {
		// If the lookup throws, uriString stays null and that null is passed to MyUtils.parseUri
		// as is.
		String uriString = null;

		try {
			uriString = AppPrefs.getStringPref(R.string.pref_mapOfflineFileUri_key, null);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return MyUtils.parseUri(uriString);
	}

	public static void setMapOfflineFileUri(Uri value) {
		// A null URI is ignored, so the previously stored URI stays; this setter cannot clear the
		// value.
		if (value != null) {
			setStringPref(R.string.pref_mapOfflineFileUri_key, value.toString());
		}
	}

	public static Uri getMapOfflineFolderUri() {
		String uriString = null;

		try {
			uriString = AppPrefs.getStringPref(R.string.pref_mapOfflineFolderUri_key, null);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return MyUtils.parseUri(uriString);
	}

	public static void setMapOfflineFolderUri(Uri value) {
		if (value != null) {
			setStringPref(R.string.pref_mapOfflineFolderUri_key, value.toString());
		}
	}

	public static int getMapTrackColorMode() {
		return getInt(R.string.pref_mapTrackColorMode_key, 0);
	}

	public static void setMapTrackColorMode(int value) {
		setIntPref(R.string.pref_mapTrackColorMode_key, value);
	}

	public static int getMapTrackColorParameter() {
		// The default is the code of the Altitude metric type.
		return getInt(R.string.pref_mapTrackColorParameter_key, MetricTracker.MetricType.Altitude.getCode());
	}

	public static void setMapTrackColorParameter(int value) {
		setIntPref(R.string.pref_mapTrackColorParameter_key, value);
	}

	public static boolean isMapShowAttribution() {
		return getBoolPref(R.string.pref_mapShowAttribution_key, true);
	}

	public static void setMapShowAttribution(boolean value) {
		setBoolPref(R.string.pref_mapShowAttribution_key, value);
	}

	public static boolean isMapShowBuildings() {
		return getBoolPref(R.string.prefMapShowBuildingsKey, false);
	}

	public static void setMapShowBuildings(boolean value) {
		setBoolPref(R.string.prefMapShowBuildingsKey, value);
	}

	public static long getMapDiskCacheAge() {
		// The default comes from an integer resource through AppUtils.getCachedInteger, with 10
		// given as its fallback; the int is widened to long before it reaches getLongPref.
		return getLongPref(R.string.prefMapDiskCacheAgeKey, AppUtils.getCachedInteger(appContext, R.integer.prefMapDiskCacheAgeDefault, 10));
	}

	public static void setMapDiskCacheAge(long value) {
		setLongPref(R.string.prefMapDiskCacheAgeKey, value);
	}

	public static long getMapDiskCacheSize() {
		// Same pattern as the cache age, with 100 as the fallback passed to the resource lookup.
		return getLongPref(R.string.prefMapDiskCacheSizeKey, AppUtils.getCachedInteger(appContext, R.integer.prefMapDiskCacheSizeDefault, 100));
	}

	public static void setMapDiskCacheSize(long value) {
		setLongPref(R.string.prefMapDiskCacheSizeKey, value);
	}

	public static boolean isMapHillShadingColorOverride() {
		return getBoolPref(R.string.prefMapHillShadingColorOverrideKey, false);
	}

	public static void setMapHillShadingColorOverride(boolean value) {
		setBoolPref(R.string.prefMapHillShadingColorOverrideKey, value);
	}

	public static int getMapHillShadingColor() {
		return getInt(R.string.prefMapHillShadingColorKey, 0);
	}

	public static void setMapHillShadingColor(int value) {
		setIntPref(R.string.prefMapHillShadingColorKey, value);
	}

	public static String getStravaAccessToken() {
		return getStringPref(R.string.prefStravaAccessTokenKey, null);
	}

	public static void setStravaAccessToken(String value) {
		setStringPref(R.string.prefStravaAccessTokenKey, value);
	}

	public static long getStravaAccessTokenExpire() {
		// Stored as a plain long with 0 when unset; the unit is whatever the caller stored, since
		// nothing here converts it.
		return getLongPref(R.string.prefStravaAccessTokenExpireKey, 0);
	}

	public static void setStravaAccessTokenExpire(long value) {
		setLongPref(R.string.prefStravaAccessTokenExpireKey, value);
	}

	public static String getStravaRefreshToken() {
		return getStringPref(R.string.prefStravaRefreshTokenKey, null);
	}

	public static void setStravaRefreshToken(String value) {
		setStringPref(R.string.prefStravaRefreshTokenKey, value);
	}

	public static String getStravaAthleteSummary() {
		return getStringPref(R.string.prefStravaAthleteSummaryKey, null);
	}

	public static void setStravaAthleteSummary(String value) {
		setStringPref(R.string.prefStravaAthleteSummaryKey, value);
	}

	public static boolean isLicenseHere() {
		return getBoolPref(R.string.prefIsLicenseHereKey, false);
	}

	public static void setLicenseHere(boolean value) {
		setBoolPref(R.string.prefIsLicenseHereKey, value);
	}

	public static boolean isLicenseMapbox() {
		return getBoolPref(R.string.prefIsLicenseMapboxKey, false);
	}

	public static void setLicenseMapbox(boolean value) {
		setBoolPref(R.string.prefIsLicenseMapboxKey, value);
	}

	public static boolean isLicenseMaptiler() {
		return getBoolPref(R.string.prefIsLicenseMaptilerKey, false);
	}

	public static void setLicenseMaptiler(boolean value) {
		setBoolPref(R.string.prefIsLicenseMaptilerKey, value);
	}

	public static boolean isLicenseThunderforest() {
		return getBoolPref(R.string.prefIsLicenseThunderforestKey, false);
	}

	public static void setLicenseThunderforest(boolean value) {
		setBoolPref(R.string.prefIsLicenseThunderforestKey, value);
	}

	public static double getPressureSensorOffset() {
		return getDoublePref(R.string.prefPressureSensorOffsetKey, 0.0);
	}

	public static void setPressureSensorOffset(double value) {
		setDoublePref(R.string.prefPressureSensorOffsetKey, value);
	}

	public static int getSteadyScreenMode() {
		return getInt(R.string.prefSteadyScreenImplementationModeKey, 0);
	}

	public static void setSteadyScreenMode(int mode) {
		setIntPref(R.string.prefSteadyScreenImplementationModeKey, mode);
	}

	public static double getAltitudeOffsetGnss() {
		return getDoublePref(R.string.prefAltitudeOffsetGnssKey, 0.0);
	}

	public static void setAltitudeOffsetGnss(double value) {
		setDoublePref(R.string.prefAltitudeOffsetGnssKey, value);
	}

	public static double getGeoidUndulation() {
		return getDoublePref(R.string.prefGeoidUndulationKey, 0.0);
	}

	public static void setGeoidUndulation(double value) {
		setDoublePref(R.string.prefGeoidUndulationKey, value);
	}

	public static double getMasterVolumeBeforeMute() {
		return getDoublePref(R.string.prefMasterVolumeBeforeMuteKey, 0.5);
	}

	public static void setMasterVolumeBeforeMute(double value) {
		setDoublePref(R.string.prefMasterVolumeBeforeMuteKey, value);
	}

	public static double getScreenBrightnessBeforeMute() {
		return getDoublePref(R.string.prefScreenBrightnessBeforeMuteKey, 0.5);
	}

	public static void setScreenBrightnessBeforeMute(double value) {
		setDoublePref(R.string.prefScreenBrightnessBeforeMuteKey, value);
	}

	public static boolean isTemperatureSensorDerived() {
		return getBoolPref(R.string.prefTemperatureSensorDerivedKey, false);
	}

	public static void setTemperatureSensorDerived(boolean value) {
		setBoolPref(R.string.prefTemperatureSensorDerivedKey, value);
	}

	public static double getScreenBrightness() {
		return getDoublePref(R.string.pref_screen_brightness_key, 0.5);
	}

	public static void setScreenBrightness(double value) {
		setDoublePref(R.string.pref_screen_brightness_key, value);
	}

	public static int getScreenBrightnessMode() {
		return getInt(R.string.pref_screen_brightness_mode_key, 0);
	}

	public static void setScreenBrightnessMode(int mode) {
		setIntPref(R.string.pref_screen_brightness_mode_key, mode);
	}

	public static boolean isHiddenFeatures() {
		return getBoolPref(R.string.prefHiddenFeaturesKey, false);
	}

	public static void setHiddenFeatures(boolean value) {
		setBoolPref(R.string.prefHiddenFeaturesKey, value);
	}

	public static int getTrackPreviewDetailsSize() {
		return getInt(R.string.pref_trackPreviewDetailsSize_key, 2);
	}

	public static void setTrackPreviewDetailsSize(int value) {
		setIntPref(R.string.pref_trackPreviewDetailsSize_key, value);
	}

	public static int[] getTracksHistoryChartModes() {
		// The array starts as {1, 10}; the second slot's default is read back from modes[1], which
		// is 10. Each slot is then replaced by its stored value if one exists: with only mode 2
		// stored as 4, the result is {1, 4}.
		int[] modes = new int[]{1, 10};

		modes[0] = getInt(R.string.pref_tracksHistoryChartMode1_key, 1);
		modes[1] = getInt(R.string.pref_tracksHistoryChartMode2_key, modes[1]);
		return modes;
	}

	public static void setTracksHistoryChartMode1(int value) {
		setIntPref(R.string.pref_tracksHistoryChartMode1_key, value);
	}

	public static void setTracksHistoryChartMode2(int value) {
		setIntPref(R.string.pref_tracksHistoryChartMode2_key, value);
	}

	public static int getTracksHistoryExpandedMode() {
		return getInt(R.string.pref_tracksHistoryExpandedMode_key, 2);
	}

	public static void setTracksHistoryExpandedMode(int value) {
		setIntPref(R.string.pref_tracksHistoryExpandedMode_key, value);
	}

	public static long getTrackFinishCounter() {
		return getLongPref(R.string.prefTrackFinishCounterKey, 0L);
	}

	public static void incrementTrackFinishCounter() {
		// An unset counter reads as 0, so the first call stores 1. The read and the store take the
		// lock separately.
		setLongPref(R.string.prefTrackFinishCounterKey, getTrackFinishCounter() + 1L);
	}

	public static boolean isInitializationDone() {
		// -2 stands for "never stored". markInitializationDone stores 1, but any stored value
		// other than -2 counts as done.
		return getInt(R.string.pref_initialization_done_key, -2) != -2;
	}

	public static void markInitializationDone() {
		int i0 = 1;
		setIntPref(R.string.pref_initialization_done_key, i0);
	}

	public static boolean isTrackingPaused() {
		return getBoolPref(R.string.pref_tracking_paused_key, false);
	}

	public static void setTrackingPaused(boolean value) {
		setBoolPref(R.string.pref_tracking_paused_key, value);
	}

	public static boolean isSpeechProfileEnabled() {
		return getBoolPref(R.string.pref_speechProfileName_key, false);
	}

	public static void setSpeechProfileEnabled(boolean value) {
		setBoolPref(R.string.pref_speechProfileName_key, value);
	}

	public static boolean wasEndedForcefully() {
		return getBoolPref(R.string.pref_wasEndedForcefully_key, false);
	}

	public static void setWasEndedForcefully(boolean value) {
		setBoolPref(R.string.pref_wasEndedForcefully_key, value);
	}

	/**
	 * 1 when fine location is granted, 2 when it still has to be requested (see
	 * TrackingManager.mapPermissionState).
	 */
	public static int getLocationPermissionState() {
		return TrackingManager.hasLocationPermission() ? 1 : 2;
	}

	/** True while the system's battery saver is on. */
	public static boolean isBatterySaver() {
		final Context context = appContext;
		// With no appContext yet, or no PowerManager from the system, the result is false rather
		// than an exception.
		final android.os.PowerManager pm = (context != null) ? (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE) : null;
		return (pm != null) && pm.isPowerSaveMode();
	}

	/** Wheel circumference in metres; 0 while none is stored. */
	public static double getWheelCircumference() {
		return getDoublePref(R.string.prefWheelCircumferenceKey, 0.0);
	}

	/** Factor applied to sensor readings; 1 while none is stored. */
	public static double getSensorCalibration() {
		return getDoublePref(R.string.prefSensorCalibrationKey, 1.0);
	}

	public static boolean isAutoSaveEnabled() {
		return getBoolPref(R.string.prefAutoSaveKey, true);
	}

	/** Drops the stored active profile id when it names this profile. */
	public static void invalidateProfile(final UUID uuid) {
		// Compares against the stored id. A null uuid, no stored id, or a different stored id
		// leaves the setting alone. The removal raises the changed flag but does not save.
		if ((uuid != null) && uuid.equals(getActiveProfileId())) {
			removePref(R.string.pref_active_profile_id_key);
		}
	}

	public static UUID getActiveProfileId() {
		try {
			String s = getStringPref(R.string.pref_active_profile_id_key, null);
			// An exception from the lookup or from MyUtils.parseUuid is logged and gives null, the
			// same result as no stored id.
			return (s != null) ? MyUtils.parseUuid(s) : null;
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return null;
	}

	public static void setActiveProfileId(final UUID value) {
		// A null id is ignored; invalidateProfile or removePref is the way to clear the stored id.
		if (value != null) {
			try {
				setStringPref(R.string.pref_active_profile_id_key, value.toString());
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}
	}

	public static String getUnitLabel(int type) {
		try {
			// 2 gives the degree label and 3 the per-mille label; every other value, including 1
			// (the slope default below), gives the percent label. The empty string is returned
			// only when the resource lookup throws.
			switch (type) {
				case 2:
					return AppUtils.getCachedString(R.string.unitDegree);

				case 3:
					return AppUtils.getCachedString(R.string.unitPerMille);

				default:
					return AppUtils.getCachedString(R.string.unitPercent);
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return "";
	}

	public static int getAltitudeUnits() {
		// All unit getters except slope fall back to TrackingManager.settings.defaultUnits, read
		// each time the key is missing.
		return getInt(R.string.pref_units_altitude_key, TrackingManager.settings.defaultUnits);
	}

	public static void setAltitudeUnits(int units) {
		setIntPref(R.string.pref_units_altitude_key, units);
	}

	public static int getDistanceUnits() {
		return getInt(R.string.pref_units_distance_key, TrackingManager.settings.defaultUnits);
	}

	public static void setDistanceUnits(int units) {
		setIntPref(R.string.pref_units_distance_key, units);
	}

	public static int getWeightUnits() {
		return getInt(R.string.pref_units_weight_key, TrackingManager.settings.defaultUnits);
	}

	public static void setWeightUnits(int units) {
		setIntPref(R.string.pref_units_weight_key, units);
	}

	public static int getSpeedUnits() {
		return getInt(R.string.pref_units_speed_key, TrackingManager.settings.defaultUnits);
	}

	public static void setSpeedUnits(int units) {
		setIntPref(R.string.pref_units_speed_key, units);
	}

	public static int getOtherUnits() {
		return getInt(R.string.pref_units_other_key, TrackingManager.settings.defaultUnits);
	}

	public static void setOtherUnits(int units) {
		setIntPref(R.string.pref_units_other_key, units);
	}

	public static int getSlopeUnits() {
		return getInt(R.string.pref_units_slope_key, 1);
	}

	public static void setSlopeUnits(int units) {
		setIntPref(R.string.pref_units_slope_key, units);
	}

	public static int getAdsMode() {
		return getInt(R.string.pref_ads_mode_key, 3);
	}

	public static void setAdsMode(int mode) {
		setIntPref(R.string.pref_ads_mode_key, mode);
	}

	public static void setLicenseDialogShown() {
		setBoolPref(R.string.pref_licensedDialogShown_key, true);
	}

	public static boolean isLicenseDialogShown() {
		return getBoolPref(R.string.pref_licensedDialogShown_key, false);
	}

	public static boolean isAutoLaunched() {
		return getBoolPref(R.string.pref_auto_launched_key, false);
	}

	public static void setAutoLaunched(boolean value) {
		setBoolPref(R.string.pref_auto_launched_key, value);
	}

	public static boolean isAutoLaunchRepressed() {
		return getBoolPref(R.string.pref_auto_launch_repressed_key, false);
	}

	public static void setAutoLaunchRepressed(boolean value) {
		setBoolPref(R.string.pref_auto_launch_repressed_key, value);
	}

	public static boolean isScreenAutoPocketMode() {
		return getBoolPref(R.string.pref_screenAutoPocketMode_key, false);
	}

	public static void setScreenAutoPocketMode(boolean value) {
		setBoolPref(R.string.pref_screenAutoPocketMode_key, value);
	}

	public static long getScreenAutoPocketModeDelay() {
		// The default comes from an integer resource through AppUtils.getCachedInteger, with 0
		// given as its fallback.
		return getLongPref(R.string.pref_screenAutoPocketModeDelay_key, AppUtils.getCachedInteger(appContext, R.integer.prefScreenPocketModeDelayDefault, 0));
	}

	public static void setScreenAutoPocketModeDelay(final long value) {
		setLongPref(R.string.pref_screenAutoPocketModeDelay_key, value);
	}

	public static int getTrackUploadPowerDataMode() {
		return getInt(R.string.pref_trackUploadPowerDataMode_key, 0);
	}

	public static void setTrackUploadPowerDataMode(int samplingMode) {
		setIntPref(R.string.pref_trackUploadPowerDataMode_key, samplingMode);
	}

	public static boolean isSoundsMasterSwitch() {
		return getBoolPref(R.string.pref_soundsMasterSwitch_key, true);
	}

	public static void setSoundsMasterSwitch(boolean value) {
		setBoolPref(R.string.pref_soundsMasterSwitch_key, value);
	}

	public static boolean isTrackingButtonAlterMode() {
		return getBoolPref(R.string.prefTrackingButtonAlterModeKey, false);
	}

	public static void setTrackingButtonAlterMode(final boolean value) {
		setBoolPref(R.string.prefTrackingButtonAlterModeKey, value);
	}

	public static boolean isTrackingButtonFreePlacement() {
		return getBoolPref(R.string.prefTrackingButtonFreePlacementKey, true);
	}

	public static void setTrackingButtonFreePlacement(boolean value) {
		setBoolPref(R.string.prefTrackingButtonFreePlacementKey, value);
	}

	public static int getBackKeyMode() {
		return getInt(R.string.pref_back_key_mode_key, 1);
	}

	public static void setBackKeyMode(int value) {
		setIntPref(R.string.pref_back_key_mode_key, value);
	}

	public static int getLocationProviderMode() {
		// The resource default is looked up on every call, even when a stored value will override
		// it.
		int mode = AppUtils.getCachedInteger(appContext, R.integer.prefLocationProviderModeDefault, 0);
		return getInt(R.string.pref_locationProviderMode_key, mode);
	}

	public static void setLocationProviderMode(int value) {
		setIntPref(R.string.pref_locationProviderMode_key, value);
	}

	public static int getGpsMode() {
		return getInt(R.string.pref_gps_mode_key, 2);
	}

	public static void setGpsMode(int value) {
		setIntPref(R.string.pref_gps_mode_key, value);
	}

	public static boolean isSpeedRecalculate() {
		return getBoolPref(R.string.prefSpeedRecalculateKey, false);
	}

	public static void setSpeedRecalculate(boolean value) {
		setBoolPref(R.string.prefSpeedRecalculateKey, value);
	}

	public static double getGpsAltitudeDelay() {
		return getDoublePref(R.string.pref_gps_altitude_delay_key, 6.0);
	}

	public static long getGpsAltitudeDelayTimestamp() {
		return getLongPref(R.string.pref_gps_altitude_delay_timestamp_key, 0);
	}

	public static boolean isAppLicensed() {
		return getBoolPref(R.string.prefIsAppLicensedKey, false);
	}

	public static void setAppLicensed(boolean value) {
		setBoolPref(R.string.prefIsAppLicensedKey, value);
	}

	public static boolean isAppRatedByUser() {
		return getBoolPref(R.string.prefIsAppRatedByUserKey, false);
	}

	public static void setAppRatedByUser(boolean value) {
		setBoolPref(R.string.prefIsAppRatedByUserKey, value);
	}

	public static boolean isNotificationAlways() {
		return getBoolPref(R.string.prefNotificationAlwaysKey, false);
	}

	public static void setNotificationAlways(boolean value) {
		setBoolPref(R.string.prefNotificationAlwaysKey, value);
	}

	public static boolean isTracksTopLink() {
		return getBoolPref(R.string.prefIsTracksTopLinkKey, true);
	}

	public static void setTracksTopLink(boolean value) {
		setBoolPref(R.string.prefIsTracksTopLinkKey, value);
	}

	public static Uri getTracksFolderUri() {
		// Every read also passes the parsed URI to AppUtils.takeReadUriPermission, including when
		// nothing is stored and parseUri is given null.
		@SuppressWarnings("UnnecessaryLocalVariable")
		Uri uri = MyUtils.parseUri(getStringPref(R.string.pref_tracksCustomFolderUri_key, null));

		AppUtils.takeReadUriPermission(uri);
		return uri;
	}

	public static void setTracksFolderUri(Uri newUri) {
		// The permission for the currently stored URI is released before the key is overwritten;
		// after the store, the old URI can no longer be found here. A null newUri stores ""
		// instead of removing the key, so containsPref still reports the key as present.
		persistTracksFolderUri();

		if (newUri == null) {
			setStringPref(R.string.pref_tracksCustomFolderUri_key, "");
		} else {
			setStringPref(R.string.pref_tracksCustomFolderUri_key, newUri.toString());
		}
	}

	// Releases the permission held on the currently stored tracks folder.
	public static void persistTracksFolderUri() {
		Uri k1 = getTracksFolderUri();
		AppUtils.releaseUriPermission(k1);
	}

	public static Uri getStorageUri() {
		// Each read passes the URI to AppUtils.takeUriPermission before returning it, so every
		// caller of getStorageFolder and getStorageTracksUri triggers that call.
		Uri uri = MyUtils.parseUri(getStringPref(R.string.prefStorageUriKey, null));
		AppUtils.takeUriPermission(uri, true);
		return uri;
	}

	public static void setStorageUri(Uri newUri) {
		if (newUri == null) {
			setStringPref(R.string.prefStorageUriKey, "");
		} else {
			setStringPref(R.string.prefStorageUriKey, newUri.toString());
		}
	}

	public static CacheDocumentFile getStorageFolder() {
		// The app folder is a fixed-name child of the chosen storage root, looked up through
		// DocumentOps.getChild.
		return DocumentOps.getChild(getStorageUri(), "UrbanBiker");
	}

	public static Uri getStorageTracksUri() {
		// Walks the fixed app folder and then its "tracks" child under the storage root; a null
		// result from findPath gives null.
		CacheDocumentFile tracksFolder = DocumentOps.findPath(getStorageUri(), "UrbanBiker", "tracks");

		if (tracksFolder != null) {
			return tracksFolder.getUri();
		}

		return null;
	}

	// ------------------ //
	// --- "previous" --- //
	// ------------------ //

	public static Uri getStorageUriPrevious() {
		// Unlike getStorageUri, this read takes no permission; getStorageFolderPrevious does that
		// before it looks up the folder.
		return MyUtils.parseUri(getStringPref(R.string.prefStorageUriPreviousKey, null));
	}

	public static void setStorageUriPrevious(Uri newUri) {
		// Same order as setTracksFolderUri: release the permission for the stored URI first, then
		// store the new value, with "" for null.
		persistStorageUriPrevious();

		if (newUri == null) {
			setStringPref(R.string.prefStorageUriPreviousKey, "");
		} else {
			setStringPref(R.string.prefStorageUriPreviousKey, newUri.toString());
		}
	}

	public static void persistStorageUriPrevious() {
		Uri k1 = getStorageUriPrevious();
		AppUtils.releaseUriPermission(k1);
	}

	public static CacheDocumentFile getStorageFolderPrevious() {
		Uri uri = getStorageUriPrevious();
		AppUtils.takeUriPermission(uri, true);
		return DocumentOps.getChildOrCreate(uri, "UrbanBiker", false);
	}

	private static boolean isPrefKey(final String resourceKey) {
		// Only names that start with "pref" and end with "key", in any case, qualify:
		// "prefAutoSaveKey" and "pref_map_bearing_key" pass, "unitDegree" fails. The clamped
		// substring bounds keep short names from throwing: "key" ends in "key", but its first
		// three characters are not "pref", so it fails.
		if (MyUtils.isNotEmpty(resourceKey)) {
			if (MyUtils.equalsIgnoreCase(resourceKey.substring(Math.max(0, resourceKey.length() - 3)), "key")) {
				if (MyUtils.equalsIgnoreCase(resourceKey.substring(0, Math.min(resourceKey.length(), 4)), "pref")) {
					return true;
				}
			}
		}

		return false;
	}

	private static void loadAllowedKeys() {
		try {
			// Before init, appContext is null and this throws NullPointerException, which the
			// catch logs.
			Resources r = appContext.getResources();

			if (null != r) {
				List<String> keys = new ArrayList<>();
				// Reflects over every public field of R.string. Only names that isPrefKey accepts
				// are turned into their string values through Resources.getString, so the list
				// holds key text, not field names.
				for (Field f : R.string.class.getFields()) {
					if (isPrefKey(f.getName())) {
						// Field.get ignores its argument for a static field; the boxed Integer it
						// returns is the resource id.
						final Integer id = (Integer) f.get(R.string.class);

						if (id != null) {
							String keyString = r.getString(id);
							if (MyUtils.isNotEmpty(keyString)) {
								keys.add(keyString);
							}
						}
					}
				}

				// An empty result leaves allowedKeys as it was (null on the first load), which
				// keeps every key allowed.
				if (CollectionUtils.isNotEmpty(keys)) {
					final List<String> sortedKeys = keys;
					MyUtils.sort(sortedKeys, null);
					allowedKeys = sortedKeys; // Published only once sorted
				}
			}
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	public static boolean containsPref(final int resId) {
		boolean result = false;

		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				// True also for a key stored with a null value, the same case getStringPref
				// returns as null. Any exception leaves the result false.
				result = prefValues.containsKey(key);
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static void removePref(final int resId) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				// The flag is raised only when the key was present, so removing a missing key
				// causes no save. Nothing is written to disk here.
				if (prefValues.containsKey(key)) {
					prefValues.remove(key);
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	// JSON prefs

	public static JSONObject getJsonPref(int resId) {
		JSONObject result = null;

		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				// A stored value of another type makes this cast throw ClassCastException inside
				// the try; it is swallowed and null is returned, as for a missing key.
				JSONObject src = (JSONObject) prefValues.get(key);

				if (src != null) {
					// Return a copy so that callers cannot modify the stored object
					result = new JSONObject();
					JsonHelper.copyInto(src, result);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return result;
	}

	public static void setJsonPref(int resId, JSONObject value) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				// The comparison and the flag work as in the other setters; a null value stores an
				// explicit null under the key.
				if (prefValues.putIfChanged(key, value)) {
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	public static boolean getBoolPref(int resId, boolean defaultValue) {
		try {
			ensureLoaded();
			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				Object val = prefValues.get(key);
				// A missing key gives null, which JsonHelper.asBoolean receives together with
				// defaultValue; an exception also ends in defaultValue.
				return JsonHelper.asBoolean(val, defaultValue);
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static void setBoolPref(int resId, boolean value) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				if (prefValues.putIfChanged(key, (Object) value)) {
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	public static double getDoublePref(int resId, double defaultValue) {
		try {
			ensureLoaded();
			String key = keyFor(resId);

			ThreadUtils.lockSafe(readLock);

			try {
				Object val = prefValues.get(key);
				// Conversion is left to JsonHelper.asDouble, so a value stored as a Long by
				// setLongPref is read through the same call.
				return JsonHelper.asDouble(val, defaultValue);
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(readLock);
			}
		} catch (Exception e) {
		}

		return defaultValue;
	}

	public static void setDoublePref(int resId, double value) {
		try {
			ensureLoaded();

			String key = keyFor(resId);

			ThreadUtils.lockSafe(writeLock);
			try {
				// The cast boxes to Double; compared with the value already stored, equal doubles
				// raise no flag and cause no save.
				if (prefValues.putIfChanged(key, (Object) value)) {
					setChanged(true);
				}
			} catch (Exception e) {
			} finally {
				ThreadUtils.unlockSafe(writeLock);
			}
		} catch (Exception e) {
		}
	}

	// Sensor storage

	public static JSONArray readSensorsJson() {
		JSONArray out = null;

		// storageLock keeps saveSensors from writing while this reads. The config-dir copy is
		// passed first, as in loadFromDisk. An exception is logged and gives null; otherwise the
		// result is whatever parseJsonArray returns.
		ThreadUtils.lockSafe(storageLock);
		try {
			File p = sensorsFilePrimary();
			File c = sensorsFileConfigDir();
			String json = FileUtils.readEither(FileUtils.existingOrNull(c), FileUtils.existingOrNull(p));

			out = JsonHelper.parseJsonArray(json);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockIfHeld(storageLock);
		}

		return out;
	}

	public static void saveSensors(JSONArray arr) {
		ThreadUtils.lockSafe(storageLock);
		try {
			// A null array writes nothing; the early return still goes through the finally, so
			// storageLock is released.
			if (null == arr) {
				return;
			}

			String json = null;
			try {
				// The text is indented by three spaces per level. A JSONException leaves json
				// null, and then neither file is written.
				json = arr.toString(3);
			} catch (Exception ignored) {
			}

			if (json != null) {
				try {
					// The primary copy is written first, then the config-dir copy, the reverse of
					// the order the reader passes them in. An exception in the first write skips
					// the second and is logged.
					File p = sensorsFilePrimary();
					if (p != null) {
						FileUtils.writeString(p, json);
					}

					File c = sensorsFileConfigDir();
					if (c != null) {
						FileUtils.writeString(c, json);
					}
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
			}
		} finally {
			ThreadUtils.unlockIfHeld(storageLock);
		}
	}

	// Geofence storage

	public static JSONArray readFences() {
		JSONArray out = null;

		// Same locking and read order as readSensorsJson, using the fences files.
		ThreadUtils.lockSafe(storageLock);
		try {
			File p = fencesFilePrimary();
			File c = fencesFileConfigDir();
			String json = FileUtils.readEither(FileUtils.existingOrNull(c), FileUtils.existingOrNull(p));

			out = JsonHelper.parseJsonArray(json);
		} catch (Exception e) {
			DebugLog.logThrowable(e);
		} finally {
			ThreadUtils.unlockIfHeld(storageLock);
		}

		return out;
	}

	public static void saveFences(JSONArray arr) {
		ThreadUtils.lockSafe(storageLock);
		try {
			// Same flow as saveSensors: null input writes nothing, serialisation uses three-space
			// indentation, and the primary copy is written before the config-dir copy.
			if (null == arr) {
				return;
			}

			String json = null;
			try {
				json = arr.toString(3);
			} catch (Exception ignored) {
			}

			if (json != null) {
				try {
					File p = fencesFilePrimary();
					if (p != null) {
						FileUtils.writeString(p, json);
					}

					File c = fencesFileConfigDir();
					if (c != null) {
						FileUtils.writeString(c, json);
					}
				} catch (Exception e) {
					DebugLog.logThrowable(e);
				}
			}
		} finally {
			ThreadUtils.unlockIfHeld(storageLock);
		}
	}

	public static void reloadPrefs() {
		// Runs the same lazy first load as every accessor; once loaded is true it returns without
		// reading any file.
		ensureLoaded();
	}
}
