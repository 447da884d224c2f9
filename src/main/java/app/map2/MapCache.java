/*
 * Keeps one shared MapCache whose tile layers are built from MapParams, with each layer wrapped by
 * a lazily opened on-disk tile cache when one is available. initialize creates the instance,
 * rebuilds it when the requested params differ from the last applied copy, or only marks the
 * request dirty, and then queues a listener run on the TrackingManager handler. reset undoes all
 * of this: it drops listeners, layers and the instance and closes the disk cache. Static helpers
 * resolve map and route folders across storage roots, copy the bundled world map, and map each
 * MapStyle to its render theme, color, icon and menu item.
 */
package app.map2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import app.collect.CollectionUtils;
import app.collect.JsonHelper;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.tracking.ElevationDiskCache;
import app.tracking.TrackingManager;
import app.util.DocumentOps;

import assets.AssetMapSource;

import bootstrap.Initializer;

import builtinthemes.MapThemes;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.CardSelectDialog;
import com.dorvero.urbanbiker.Constants;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import rendertheme.RenderTheme;

/**
 * Holds the one shared set of map tile layers. Static state and the instance are guarded by the
 * static read/write lock; only getLayersCopy and the listener snapshot take the read side.
 */
public class MapCache {

	/* Private */

	private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private static final Lock readLock = rwLock.readLock();
	private static final Lock writeLock = rwLock.writeLock();

	/**
	 * Null until a first successful loadLayers, and null again after reset.
	 */
	private static volatile MapCache instance = null;
	/**
	 * Set only when initialize gets a non-null activity, so Initializer.init runs once per
	 * process, even across reset.
	 */
	private static volatile boolean initialized = false;
	/**
	 * The last params that loadLayers applied; initialize compares each new request against it,
	 * and reset leaves it as it is.
	 */
	private static final MapParams defaultParams = new MapParams();

	/**
	 * Insertion order decides the order in which listeners run, and the set drops repeated
	 * registrations of the same listener.
	 */
	private static final Set<MapListener> listeners = new java.util.LinkedHashSet<>();

	/**
	 * Second guard for creating tileCache, taken inside the write lock in ensureTileCache.
	 */
	private static final Object syncLock = new Object();
	/**
	 * Stays null while the size setting is 0 or opening fails; wrapLayerWith then returns layers
	 * unwrapped.
	 */
	private static volatile ElevationDiskCache tileCache = null;

	/**
	 * Used only by runAsync, which runs the task on the calling thread when the pool does not
	 * accept it.
	 */
	private static final ThreadUtils.ThreadPool threadPool = new ThreadUtils.ThreadPool(
			1, 17, 17,
			4000, "UrbanCustomMaps");

	/**
	 * Filled by loadLayers and emptied by releaseLayers under the write lock; readers outside the
	 * lock must use getLayersCopy.
	 */
	private final List<TileLayer> layers = new SimpleList<>();
	/**
	 * Set only in the online branch of loadLayers, when layerId is negative.
	 */
	private volatile OnlineSource onlineSource = null;

	/* Private - end */

	public static class MapParams {
		public volatile String path;

		/**
		 * A value of 0 or more selects a built-in provider in loadLayers; -1 selects the online
		 * source plus an optional sqlite store at path.
		 */
		public volatile int layerId = -1;
		/**
		 * Passed to setQuality when the built-in provider is a BitmapTileProvider.
		 */
		public volatile int styleId = -1;

		public volatile boolean transparent;
		public volatile boolean offline;
		public volatile int flags = 0;

		public volatile boolean routing;
		public volatile boolean cached;

		public volatile MapStyle style;

		/**
		 * Output flag: initialize sets it when the request matched the applied params, so nothing
		 * was reloaded. It is neither copied nor compared.
		 */
		public volatile boolean dirty;
		/**
		 * Registered into the shared listener set by initialize; copyFrom does not carry it.
		 */
		public volatile MapListener listener;


		/**
		 * Copies every setting except dirty and listener, and ignores a null source.
		 */
		public void copyFrom(MapParams other) {
			if (other != null) {
				layerId = other.layerId;
				styleId = other.styleId;
				path = other.path;
				transparent = other.transparent;
				offline = other.offline;
				flags = other.flags;
				routing = other.routing;
				cached = other.cached;
				style = other.style;
			}
		}

		/**
		 * Returns false for a null argument. routing counts only when this side is cached, and
		 * style only when this side has one, so a null style never forces a reload.
		 */
		public boolean differsFrom(MapParams other) {
			boolean ret = false;

			if (other != null) {
				if (layerId != other.layerId) {
					ret = true;
				}
				else if (styleId != other.styleId) {
					ret = true;
				}
				else if (!MyUtils.stringsEqual(path, other.path)) {
					ret = true;
				}
				else if (transparent != other.transparent) {
					ret = true;
				}
				else if (offline != other.offline) {
					ret = true;
				}
				else if (flags != other.flags) {
					ret = true;
				}
				else if (cached && ((cached != other.cached) || (routing != other.routing))) {
					ret = true;
				}
				else if ((style != null) && !style.equals(other.style)) {
					ret = true;
				}
			}

			return ret;
		}
	}

	public interface Named {
		String getName();
	}

	public interface MapListener {
		boolean execute();
	}

	/**
	 * Ids do not follow declaration order, so fromId looks a style up by id, not by ordinal.
	 */
	public enum MapStyle {
		Biker(13),
		MotoRider(6),
		Mapsforge(2),
		Osmarender(1),
		Elevate(3),
		Elements(12),
		Tiramisu(4),
		Outdoor(8),
		Voluntary(9),
		Velocity(10),
		ActiveRT(11),
		Black(5),
		BlackEnhanced(7),
		;

		public final static MapStyle DEFAULT_STYLE = Biker;
		public final static RenderTheme DEFAULT_THEME = MapThemes.BIKER;
		public final static RenderTheme INDIGO_THEME = MapThemes.INDIGO;


		private final int id;


		MapStyle(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}


		static public boolean isBiker(MapStyle s) {
			return Biker.equals(s);
		}

		static public boolean isBikerOrDefault(MapStyle s) {
			return isBiker(s);
		}

		/**
		 * Starts from the night or day base theme. Only Biker and null keep that base; every other
		 * style replaces it, whatever nightMode says, and each asset style builds a new
		 * AssetMapSource on every call.
		 */
		static public RenderTheme themeOf(MapStyle s, boolean nightMode, boolean grayMap) {
			RenderTheme rt = null;

			if (nightMode) {
				rt = INDIGO_THEME;
			}
			else {
				rt = DEFAULT_THEME;
			}

			if (s != null) {
				switch (s) {
					case Mapsforge:
						rt = MapThemes.DEFAULT;
						break;

					case MotoRider:
						rt = MapThemes.MOTORIDER;
						break;

					case Osmarender:
						rt = MapThemes.OSMARENDER;
						break;

					case Elevate: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/elevate/",
										"Elevate.xml"
						);
						break;
					}

					case Elements: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/elevate/",
										"Elements.xml"
						);
						break;
					}

					case Tiramisu: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/tiramisu/",
										"Tiramisu.xml"
						);
						break;
					}

					case Outdoor: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/outdoor/",
										"Outdoor.xml"
						);
						break;
					}

					case Voluntary: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/voluntary/",
										"Voluntary.xml"
						);
						break;
					}

					case Velocity: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/voluntary/",
										"Velocity.xml"
						);
						break;
					}

					case ActiveRT: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/activert/",
										"ActiveRT.xml"
						);
						break;
					}

					case Black: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/black/",
										"Black.xml"
						);
						break;
					}

					case BlackEnhanced: {
						rt = new AssetMapSource(App.getAppContext().getAssets(),
										"maps/black/",
										"Black-enhanced.xml"
						);
						break;
					}
				}
			}

			return rt;
		}

		/**
		 * Linear scan over the constants; an unknown id falls back to Biker. Example: fromId(6)
		 * gives MotoRider, fromId(99) gives Biker.
		 */
		static public MapStyle fromId(int id) {
			MapStyle ret = DEFAULT_STYLE;

			for (MapStyle s : values()) {
				if (id == s.getId2()) {
					ret = s;
					break;
				}
			}

			return ret;
		}

		/**
		 * Null gives gray. Biker shares its branch with default, so any constant without its own
		 * case gets the Biker blue.
		 */
		static public int colorOf(MapStyle m) {
			int color = Color.GRAY;

			if (m != null) {
				switch (m) {
					case Biker:
					default:
						color = Color.rgb(0, 0x55, 0xcc);
						break;

					case MotoRider:
						color = Color.rgb(0xee, 0x66, 0x44);
						break;

					case Mapsforge:
						color = Color.rgb(0x55, 0xaa, 0x11);
						break;

					case Osmarender:
						color = Color.rgb(0xaa, 0xaa, 0x22);
						break;

					case Elevate:
						color = Color.rgb(0x22, 0x99, 0xee);
						break;

					case Elements:
						color = Color.rgb(0x22, 0xbb, 0xdd);
						break;

					case Tiramisu:
						color = Color.rgb(0xee, 0x99, 0x44);
						break;

					case Outdoor:
						color = Color.rgb(0x66, 0x77, 0xee);
						break;

					case Voluntary:
						color = Color.rgb(0xee, 0x77, 0x99);
						break;

					case Velocity:
						color = Color.rgb(0xee, 0x66, 0xaa);
						break;

					case ActiveRT:
						color = Color.rgb(0x11, 0x77, 0x66);
						break;

					case Black:
						color = Color.rgb(0x66, 0x66, 0x66);
						break;

					case BlackEnhanced:
						color = Color.rgb(0x88, 0x88, 0x88);
						break;
				}
			}
			else {
				color = Color.GRAY;
			}

			return color;
		}

		/**
		 * Null gives 0, which is not a drawable id; every constant has an icon through the default
		 * branch.
		 */
		static public int iconOf(MapStyle m) {
			int icon = 0;

			if (m != null) {
				switch (m) {
					case Biker:
					default: {
						icon = R.drawable.map_tile_offline_biker;
						break;
					}

					case Mapsforge: {
						icon = R.drawable.map_tile_offline_mapsforge;
						break;
					}

					case MotoRider: {
						icon = R.drawable.map_tile_offline_motorider;
						break;
					}

					case Osmarender: {
						icon = R.drawable.map_tile_offline_osmarender;
						break;
					}

					case Elevate: {
						icon = R.drawable.map_tile_offline_elevate;
						break;
					}

					case Elements: {
						icon = R.drawable.map_tile_offline_elements;
						break;
					}

					case Tiramisu: {
						icon = R.drawable.map_tile_offline_tiramisu;
						break;
					}

					case Outdoor: {
						icon = R.drawable.map_tile_offline_outdoor;
						break;
					}

					case Voluntary: {
						icon = R.drawable.map_tile_offline_voluntary;
						break;
					}

					case Velocity: {
						icon = R.drawable.map_tile_offline_velocity;
						break;
					}

					case ActiveRT: {
						icon = R.drawable.map_tile_offline_activert;
						break;
					}

					case Black: {
						icon = R.drawable.map_tile_offline_black;
						break;
					}

					case BlackEnhanced: {
						icon = R.drawable.map_tile_offline_blackenhanced;
						break;
					}
				}
			}

			return icon;
		}

		public int getColor() {
			return colorOf(this);
		}

		public int getIcon2() {
			return iconOf(this);
		}

		public int getId2() {
			return id;
		}
	}

	public enum SwitchMode {
		SwitchTheme(1),
		SwitchFile(2),
		None(0),
		;

		private final int code;


		SwitchMode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Orders by file name, then by length. equals agrees with compareTo and hashCode with equals,
	 * so a TreeSet treats two files with the same name and size as one entry. The constructor
	 * needs a non-null file.
	 */
	public static class CacheEntry implements Comparable<CacheEntry> {
		public final File file;
		public final String fileName;
		public final long length;


		public CacheEntry(File f, long sz) {
			this.file = f;
			this.fileName = f.getName();
			this.length = sz;
		}

		@Override
		public int compareTo(CacheEntry other) {
			int ret = MyUtils.compareStrings(fileName, other.fileName);

			if (ret == 0) {
				ret = Long.compare(length, other.length);
			}

			return ret;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if ((obj == null) || (getClass() != obj.getClass())) {
				return false;
			}

			CacheEntry other = (CacheEntry) obj;
			return compareTo(other) == 0;
		}

		@Override
		public int hashCode() {
			return (fileName.hashCode() * 31) + Long.hashCode(length);
		}
	}

	/**
	 * Pairs a candidate map folder with the usable space measured on its storage root.
	 */
	private static class CacheLocation {
		volatile File dir = null;
		volatile long usableSpace = 0;


		public CacheLocation(File dir, long usableSpace) {
			this.dir = dir;
			this.usableSpace = usableSpace;
		}
	}

	/**
	 * Private, so instances come only from initialize.
	 */
	private MapCache() {

	}

	public static boolean hasStorage() {
		int id = AppPrefs.getMapOnlineProvider();

		return MapLayers.isComposite(id);
	}

	/**
	 * Null or empty gives false; otherwise the result depends only on the .sqlitedb extension of
	 * the path.
	 */
	public static boolean isSqliteDbPath(String path) {
		boolean nRet = false;

		if (MyUtils.isNotEmpty(path)) {
			File f = new File(path);
			nRet = FileUtils.hasExtension(f, ".sqlitedb");
		}

		return nRet;
	}

	public static boolean hasRouteStorage() {
		int id = AppPrefs.getMapOnlineProvider();

		return MapLayers.isGoogleLayer(id);
	}

	/**
	 * Keeps the name-sorted order of listMapFiles and skips entries with an empty path; on error
	 * it returns whatever was gathered so far.
	 */
	public static List<String> getMapPaths() {
		List<String> nRet = new ArrayList<>();

		try {
			List<CacheEntry> l = listMapFiles();

			if (CollectionUtils.isNotEmpty(l)) {
				for (CacheEntry c : l) {
					String path = c.file.getPath();

					if (MyUtils.isNotEmpty(path)) {
						nRet.add(path);
					}
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Scans every folder from listMapDirs. The TreeSet sorts by name and merges copies that have
	 * the same name and size in several folders, while same-named files of different sizes are all
	 * kept.
	 */
	public static List<CacheEntry> listMapFiles() {
		Set<CacheEntry> set = new TreeSet<>();

		try {
			List<File> l = listMapDirs();

			if (CollectionUtils.isNotEmpty(l)) {
				for (File mapDir : l) {
					File[] aMaps = FileUtils.listFiles(mapDir, Constants.FileTypes.mapExtensions);

					if (aMaps != null) {
						for (File f : aMaps) {
							CacheEntry c = new CacheEntry(f, FileUtils.fileSize(f));
							set.add(c);
						}
					}
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		List<CacheEntry> nRet = new ArrayList<>(set);

		return nRet;
	}

	/**
	 * Falls back to running the task synchronously through runSafe, so the result is always true.
	 */
	static boolean runAsync(Runnable r) {
		boolean nRet = false;

		if (threadPool != null) {
			nRet = threadPool.submitOrRun(r);
		}

		if (!nRet) {
			nRet = true;

			ThreadUtils.runSafe(r);
		}

		return nRet;
	}

	/**
	 * The write lock is reentrant, so releaseLayers can take it again here. The disk cache is
	 * closed last, after no layer refers to the instance.
	 */
	public static void reset() {
		writeLock.lock();

		try {
			listeners.clear();

			if (instance != null) {
				instance.releaseLayers();
			}

			instance = null;

			closeCache();
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		writeLock.unlock();
	}

	/**
	 * Runs later on the TrackingManager handler. Callers such as initialize still hold the write
	 * lock, and the read lock below waits until they release it. The listeners are snapshotted, so
	 * a listener that adds or removes listeners does not disturb the loop. Return values of
	 * execute are ignored.
	 */
	private static void notifyListeners() {
		TrackingManager.runOnHandler(new Runnable() {
			@Override
			public void run() {
				List<MapListener> copy;

				readLock.lock();

				try {
					copy = new ArrayList<>(getListeners());
				}
				finally {
					readLock.unlock();
				}

				for (MapListener l : copy) {
					l.execute();
				}
			}
		});
	}

	/**
	 * Records into the static defaultParams, the baseline that initialize compares against.
	 */
	private void applyParams(MapParams params) {
		defaultParams.copyFrom(params);
	}

	static Set<MapListener> getListeners() {
		return listeners;
	}

	/**
	 * Clears the field before closing, so a later ensureTileCache opens a fresh cache and does not
	 * reuse the closed one.
	 */
	private static void closeCache() {
		try {
			ElevationDiskCache c = tileCache;

			tileCache = null;

			if (c != null) {
				c.close2();
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * Runs off the caller's thread through runAsync. Errors are only logged, so callers cannot
	 * tell whether the copy happened.
	 */
	public static void copyWorldMap(final Context context) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				try {
					File out = getWorldMapFile();

					if (out != null) {
						String inPath = FileUtils.combinePath(
										"maps",
										"world.map"
						);

						// Copy the bundled asset again when the target is missing or its size differs
						if ((!FileUtils.isValidFile(out))
						|| (FileUtils.fileSize(out) != MyUtils.getAssetSize(context, inPath))
						) {
							FileUtils.deleteFile(out);
							MyUtils.copyAsset(context, inPath, out);
						}
					}
				}
				catch (Exception e) {
					DebugLog.logThrowable(e);
				}
			}
		});
	}

	public static TileLayer wrapLayer(TileLayer p, int minZ) {
		TileLayer nRet = wrapLayerWith(p, minZ, false);

		return nRet;
	}

	/**
	 * Opens the disk cache on first use. A null layer gives null; with no disk cache the layer
	 * comes back unwrapped.
	 */
	public static TileLayer wrapLayerWith(TileLayer p, int minZ, boolean routing) {
		TileLayer nRet = null;

		ensureTileCache();

		if ((p != null) && (tileCache != null)) {
			nRet = new DiskCachedTileProvider(null, p, tileCache, minZ, routing);
		}
		else {
			nRet = p;
		}

		return nRet;
	}

	/**
	 * The setting is in days, clamped to 1..100, then turned into seconds. Example: 0 becomes 1,
	 * giving 86400; 7 gives 604800.
	 */
	private static long getCacheMaxAge() {
		long nRet = AppPrefs.getMapDiskCacheAge();
		nRet = MyUtils.clamp(1L, nRet, 100L);
		nRet *= 86400L;

		return nRet;
	}

	/**
	 * A size setting of 0 turns the disk cache off and returns null, as does a missing app data
	 * folder. The size is scaled through UnitConverter before it is passed to
	 * ElevationDiskCache.open.
	 */
	private static ElevationDiskCache createTileCache() {
		ElevationDiskCache nRet = null;

		try {
			long size = getCacheMaxSize();

			if (size > 0) {
				size = UnitConverter.secondsToMicroseconds(size);
				long maxAge = getCacheMaxAge();

				File parent = AppPrefs.getAppDataDir();

				if (parent != null) {
					nRet = ElevationDiskCache.open(
									new File(parent, "map-cache"),
									166,
									1,
									size,
									maxAge
					);
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Clamped to 0..10000, so a negative setting also disables the cache.
	 */
	private static long getCacheMaxSize() {
		long nRet = AppPrefs.getMapDiskCacheSize();
		nRet = MyUtils.clamp(0L, nRet, 10000L);

		return nRet;
	}

	/**
	 * The default map folder comes first (getMapDir creates it if needed), then an existing maps
	 * subfolder of each storage root. Errors are logged and the partial list is returned.
	 */
	public static List<File> listMapDirs() {
		List<File> nRet = new ArrayList<>();

		try {
			File mapDir = getMapDir();

			if ((mapDir != null) && mapDir.isDirectory()) {
				nRet.add(mapDir);
			}

			List<File> l = DocumentOps.findStorageFiles(TrackingManager.getAppName());

			if (CollectionUtils.isNotEmpty(l)) {
				for (File part : l) {
					File f = new File(part, "maps");

					if (f.isDirectory()) {
						nRet.add(f);
					}
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Holds the write lock for the whole call. Null params only return the current instance, which
	 * may be null. A failed first load releases the partial layers and leaves instance null. A
	 * changed request reloads the existing instance in place, and an unchanged one only sets
	 * params.dirty. Exceptions return null.
	 */
	public static MapCache initialize(Activity act, MapParams params) {
		MapCache nRet = null;

		writeLock.lock();

		try {
			if (!initialized) {
				if (act != null) {
					Initializer.init(act.getApplication());
					initialized = true;
				}
			}

			if (params != null) {
				if (instance == null) {
					nRet = new MapCache();

					boolean ok = nRet.loadLayers(params);

					if (ok) {
						instance = nRet;
						notifyListeners();
					}
					else {
						nRet.releaseLayers();
					}
				}
				else {
					// The comparison runs from the request's side, so the request's cached and
					// style fields decide whether routing and style count.
					boolean differs = params.differsFrom(defaultParams);

					if (differs) {
						nRet = instance;

						nRet.releaseLayers();

						boolean ok = nRet.loadLayers(params);

						if (ok) {
							instance = nRet;
							notifyListeners();
						}
					}
					else {
						params.dirty = true;
					}
				}

				// Registered after any load, so the listener also runs when the notification
				// queued above fires.
				if (params.listener != null) {
					Set<MapListener> set = getListeners();

					if (!set.contains(params.listener)) {
						set.add(params.listener);
					}
				}
			}

			nRet = instance;
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
			nRet = null;
		}

		writeLock.unlock();

		return nRet;
	}

	/**
	 * Builds the path only and does not create the maps folder.
	 */
	public static File getWorldMapFile() {
		File nRet = null;

		try {
			File parent = TrackingManager.getCacheFile();

			if (parent != null) {
				parent = new File(parent, "maps");
				nRet = new File(parent, "world.map");
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Switches to the roomiest storage root only when the default folder is below the threshold,
	 * has less room than that root, and the root's maps folder is usable. Example: default below
	 * threshold with less space than a usable external folder gives the external folder; otherwise
	 * the default is kept, which can be null.
	 */
	public static File getBestMapDir() {
		File nRet = null;

		long minSpace = UnitConverter.secondsToMicroseconds(10000L);
		File internal = getMapDir();
		CacheLocation external = findLargestMapDir();

		if (external != null) {
			long freeSpace = FileUtils.getUsableSpace(internal);

			// Use the storage with the most space only when the default location runs low
			if ((freeSpace < minSpace)
			&& (freeSpace < external.usableSpace)
			&& (FileUtils.isUsableDir(external.dir))) {
				nRet = external.dir;
			}
			else {
				nRet = internal;
			}
		}

		if (nRet == null) {
			nRet = internal;
		}

		return nRet;
	}

	/**
	 * Creates the maps folder if it is missing, and returns null when it cannot be created or
	 * used.
	 */
	public static File getMapDir() {
		File nRet = null;

		try {
			File dir = getInternalMapDir();

			if (FileUtils.ensureDirectory(dir) && FileUtils.isUsableDir(dir)) {
				nRet = dir;
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	public static File getInternalMapDir() {
		File nRet = null;

		try {
			File tempRet = DocumentOps.getStorageFile(TrackingManager.getAppName());

			if (tempRet != null) {
				nRet = new File(tempRet, "maps");
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Picks the storage root with the most usable space. A strict comparison keeps the first of
	 * equal roots, and roots with no space never win. The winner must reach minSpace, and its maps
	 * subfolder is returned without checking that it exists.
	 */
	public static CacheLocation findLargestMapDir() {
		CacheLocation nRet = null;

		long minSpace = UnitConverter.secondsToMicroseconds(100L);
		File largest = null;
		long largestSize = 0;

		try {
			List<File> l = DocumentOps.findStorageFiles(TrackingManager.getAppName());

			if (l != null) {
				for (File dir : l) {
					long usableSpace = FileUtils.getUsableSpace(dir);

					if (usableSpace > largestSize) {
						largest = dir;
						largestSize = usableSpace;
					}
				}

				if ((largest != null) && (largestSize >= minSpace)) {
					largest = new File(largest, "maps");
					nRet = new CacheLocation(largest, largestSize);
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Unlike getMapDir, this does not create the folder; it is null unless the folder is already
	 * usable.
	 */
	public static File getRouteDir() {
		File nRet = null;

		try {
			File dir = getInternalRouteDir();

			if (FileUtils.isUsableDir(dir)) {
				nRet = dir;
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	public static File getInternalRouteDir() {
		File nRet = null;

		try {
			File tempRet = DocumentOps.getStorageFile(TrackingManager.getAppName());

			if (tempRet != null) {
				nRet = new File(tempRet, "routes");
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	public static RenderTheme getRenderTheme(MapStyle m, boolean nightMode, boolean grayMap) {
		return MapStyle.themeOf(m, nightMode, grayMap);
	}

	/**
	 * Null gives null. The label is the enum constant name, and the id is the style id that fromId
	 * maps back.
	 */
	public static CardSelectDialog.SelectableItem toMenuItem(final MapStyle s) {
		CardSelectDialog.SelectableItem nRet = null;

		if (s != null) {
			nRet = new CardSelectDialog.BaseSelectableItem() {
				@Override
				public int getColor() {
					return s.getColor();
				}

				@Override
				public int getIcon() {
					return s.getIcon2();
				}

				@Override
				public int getId() {
					return s.getId2();
				}

				@Override
				public String getText() {
					return s.name();
				}
			};
		}

		return nRet;
	}

	/**
	 * One item per style, in declaration order.
	 */
	public static List<CardSelectDialog.SelectableItem> getMenuItems() {
		List<CardSelectDialog.SelectableItem> nRet = new ArrayList<>();
		CardSelectDialog.SelectableItem mi = null;

		for (MapStyle c : MapStyle.values()) {
			mi = toMenuItem(c);

			if (mi != null) {
				nRet.add(mi);
			}
		}

		return nRet;
	}

	/**
	 * A one-element array holding the route folder path, built whether or not the folder exists;
	 * null when no storage root is found.
	 */
	public static JSONArray getRoutesJson() {
		JSONArray nRet = null;

		try {
			File routes = getInternalRouteDir();

			if (routes != null) {
				String routePath = routes.toString();

				if (MyUtils.isNotEmpty(routePath)) {
					nRet = new JSONArray();

					JSONObject jo = new JSONObject();
					JsonHelper.putString(jo, "path", routePath);

					JsonHelper.appendObject(nRet, jo);
				}
			}
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Builds either one built-in layer or the online layer plus an optional sqlite store, each
	 * wrapped with its own z index. Null params add nothing and still return true. An exception
	 * returns false and leaves any layers already added in place for the caller to release.
	 */
	private boolean loadLayers(MapParams params) {
		boolean nRet = false;

		try {
			if (params != null) {
				ensureTileCache();

				if (params.layerId >= 0) {
					TileLayer p = MapLayers.createLayerProvider(params.layerId, params.routing);

					if (p != null) {
						// transparent drives double-size tiles and styleId drives quality, for
						// built-in bitmap providers only.
						if (p instanceof BitmapTileProvider) {
							((BitmapTileProvider) p).setDoubleSize(params.transparent);
							((BitmapTileProvider) p).setQuality(params.styleId);
						}

						int z = p.getZIndex();
						layers.add(wrapLayerWith(p, z, params.routing));
					}
				}
				else {
					onlineSource = OnlineSource.create(params);

					if (onlineSource != null) {
						LockedTileLayer tiles = onlineSource.createLayer(params.routing);
						int z = onlineSource.getZIndex();
						layers.add(wrapLayerWith(tiles, z, params.routing));
					}

					// The sqlite store is added after the online layer, so both can be present
					// together.
					boolean isSqlite = isSqliteDbPath(params.path);
					if (isSqlite) {
						BitmapTileProvider store = SqliteTileStore.openStore(params);
						if (store != null) {
							store.setDoubleSize(params.transparent);
							int z = store.getZIndex();
							layers.add(wrapLayerWith(store, z, params.routing));
						}
					}
				}
			}

			// Runs only after the layers are built, so a failed load does not change the baseline.
			applyParams(params);

			nRet = true;
			onLoaded();
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		return nRet;
	}

	/**
	 * Double-checked creation: the unlocked null check avoids locking once the cache exists. While
	 * the cache stays disabled, each call takes the lock and tries again. The lock is reentrant,
	 * so loadLayers can call this inside initialize.
	 */
	private static void ensureTileCache() {
		if (tileCache == null) {
			writeLock.lock();

			try {
				synchronized (syncLock) {
					if (tileCache == null) {
						tileCache = createTileCache();
					}
				}
			}
			catch (Exception e) {
				DebugLog.logThrowable(e);
			}

			writeLock.unlock();
		}
	}

	/**
	 * Works on the shared static set, so it removes the listener no matter which instance is used.
	 */
	public void removeListener(MapListener l) {
		if (l != null) {
			writeLock.lock();

			try {
				listeners.remove(l);
			}
			catch (Exception e) {
				DebugLog.logThrowable(e);
			}

			writeLock.unlock();
		}
	}

	/**
	 * Runs the listeners again, as after a reload, so they pick up changed settings.
	 */
	public void refresh() {
		// Returns at once; the listeners run later on the handler.
		notifyListeners();
	}

	/**
	 * Empty hook, called after a successful loadLayers while the write lock is still held.
	 */
	public void onLoaded() {

	}

	/**
	 * Releases the online source before closing the layers built from it, then clears the list.
	 */
	public void releaseLayers() {
		writeLock.lock();

		try {
			if (onlineSource != null) {
				onlineSource.release();
			}

			for (TileLayer l : layers) {
				l.close();
			}

			layers.clear();
			onlineSource = null;
		}
		catch (Exception e) {
			DebugLog.logThrowable(e);
		}

		writeLock.unlock();
	}

	/**
	 * Copies only the list; the layers are shared and may be closed later by releaseLayers.
	 */
	public List<TileLayer> getLayersCopy() {
		List<TileLayer> nRet = null;

		readLock.lock();

		try {
			nRet = new ArrayList<>(layers);
		}
		finally {
			readLock.unlock();
		}

		return nRet;
	}
}
