package com.dorvero.urbanbiker.storage;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.dorvero.urbanbiker.App;
import com.google.android.gms.maps.model.LatLng;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.chart.DistanceAccuracyChart;
import app.chart.DistanceAltitudeChart;
import app.chart.DistanceCadenceChart;
import app.chart.DistanceClimbPowerChart;
import app.chart.DistanceEfficiencyChart;
import app.chart.DistanceHeartRateSeries;
import app.chart.DistancePowerAvgSeries;
import app.chart.DistancePowerSeries;
import app.chart.DistancePressureSeries;
import app.chart.DistanceSlopeSeries;
import app.chart.DistanceSpeedAvgSeries;
import app.chart.DistanceSpeedSeries;
import app.chart.DistanceVertSpeedSeries;
import app.chart.DurationAccuracyChart;
import app.chart.DurationAltitudeChart;
import app.chart.DurationCadenceChart;
import app.chart.DurationClimbPowerChart;
import app.chart.DurationEfficiencyChart;
import app.chart.DurationHeartRateChart;
import app.chart.DurationPowerAvgChart;
import app.chart.DurationPowerChart;
import app.chart.DurationPressureChart;
import app.chart.DurationSlopeSeries;
import app.chart.DurationSpeedAvgSeries;
import app.chart.DurationSpeedSeries;
import app.chart.DurationVertSpeedSeries;
import app.chart.ChartVisibilitySettings;
import app.chart.SvgChart;
import app.collect.CacheDocumentFile;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.meter.RideTotals;
import app.prefs.LocationFix;
import app.prefs.Prefs;
import app.tracking.Profile;
import app.tracking.ProfileManager;
import app.tracking.RideTracker;
import app.tracking.TrackingManager;
import app.collect.UnitConverter;
import org.json.JSONObject;
import java.lang.reflect.Field;
import app.util.AppUtils;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import lib.sublimis.utils.ProgressCallback;
import lib.sublimis.utils.ProgressTask;

/**
 * Storage of rides: the current ride's files (track.gpx, its summary and the SVG charts) in the
 * current profile's directory, and the saved rides, one ".track.zip" archive each, in the tracks
 * directory. The one instance records the current ride (getInstance()).
 */
public class ChartStorage
{
	public static final ReentrantLock lock = new ReentrantLock();
	public static final ReentrantLock parseLock = new ReentrantLock();
	public static final ReentrantLock fileLock = new ReentrantLock();
	public static final ReentrantLock storageLock = new ReentrantLock();

	static final String TRACK_NAME = "track.gpx";
	static final String SUMMARY_SUFFIX = ".summary.xml";
	static final String PREVIEW_SUFFIX = ".preview";
	static final String ARCHIVE_SUFFIX = ".track.zip";

	/**
	 * One recorded point: the fix, its monotonic time and the sensor values that the parsers fill.
	 */
	public static class TrackPoint
	{
		public enum PointFlag
		{
			None, Before
		}

		public final long elapsedNanos;
		public final long source;
		public final Location location;
		public volatile double altitude = Double.NaN;
		public volatile double cadence = Double.NaN;
		public volatile double heartrate = Double.NaN;
		public volatile double activeType = Double.NaN;
		public volatile double flushed = Double.NaN;
		public volatile double named = Double.NaN;
		private volatile PointFlag flag;

		public TrackPoint(long elapsedNanos, Location location)
		{
			this(elapsedNanos, location, PointFlag.None);
		}

		public TrackPoint(long elapsedNanos, Location location, PointFlag flag)
		{
			this.elapsedNanos = elapsedNanos;
			this.source = elapsedNanos;
			this.location = location;
			this.flag = flag;
		}

		public TrackPoint(TrackPoint other)
		{
			this(other.elapsedNanos, other.location != null ? new Location(other.location) : null, other.flag);
			altitude = other.altitude;
			cadence = other.cadence;
			heartrate = other.heartrate;
			activeType = other.activeType;
			flushed = other.flushed;
			named = other.named;
		}

		public boolean isValid()
		{
			return location != null && elapsedNanos > Long.MIN_VALUE;
		}

		public PointFlag getFlag()
		{
			return flag;
		}

		public void setFlag(PointFlag flag)
		{
			this.flag = flag;
		}

		public void setSpeed(double speed)
		{
			if (location != null)
			{
				location.setSpeed((float) speed);
			}
		}
	}

	/**
	 * Fills one value of a point from the sensors when the point lacks it.
	 */
	public abstract class ValueParser
	{
		protected abstract boolean isMissing(TrackPoint p);

		public abstract boolean fill(TrackPoint p);
	}

	/**
	 * A tag "mode:flag" of a saved ride's chart series, for example "7:true".
	 */
	public static class Parser
	{
		public static TagValue parse(String tag)
		{
			TagValue value = null;

			if (tag != null)
			{
				Matcher m = Pattern.compile("^(\\d+)(?::(true|false))?$").matcher(tag.trim());
				if (m.matches())
				{
					value = new TagValue();
					value.mode = Integer.valueOf(m.group(1));
					value.flag = m.group(2) != null ? Boolean.valueOf(m.group(2)) : null;
				}
			}

			return value;
		}
	}

	public static class TagValue
	{
		public volatile Object mode;
		public volatile Object flag;
	}

	/**
	 * The chart series of a saved ride are its SVG charts, "distance-SUBTYPE.svg" (x in metres)
	 * and "duration-SUBTYPE.svg" (x in seconds); a meter mode names the subtype.
	 */
	public static class SeriesKeys
	{
		static final int[] MODES = {1, 2, 8, 10, 14, 15, 16, 17, 18, 19, 20, 21, 24, 26, 32, 100, 101, 102, 104};
		static final String[] SUBTYPES = {"speed", "speedavg", "accel", "altitude", "power", "climbpower", "vertspeed", "effic",
			"slope", "poweravg", "temperature", "pressure", "humidity", "vibrations", "powerbalance", "cadence", "heartrate", "gearratio", "stepcadence"};
		static final Pattern KEY = Pattern.compile("^(distance|duration)-(\\w+)\\.svg$");

		/**
		 * The archive entry of a mode's chart by duration (or by distance); null for a mode
		 * without a chart. Modes 7 and 23 read the speed chart and mode 25 the power chart, as
		 * the chart menu offers them with modes 1 and 14.
		 */
		public static String keyFor(int mode, boolean byDuration)
		{
			final int chart = (mode == 7 || mode == 23) ? 1 : (mode == 25 ? 14 : mode);
			for (int i = 0; i < MODES.length; i++)
			{
				if (MODES[i] == chart)
				{
					return (byDuration ? "duration-" : "distance-") + SUBTYPES[i] + ".svg";
				}
			}
			return null;
		}

		/**
		 * The tags "mode:true" (chart by distance) and "mode:false" (by duration) of the charts
		 * that the archive holds; empty for none.
		 */
		public static List<String> listAvailable(FileUtils.FileSet source)
		{
			List<String> tags = new ArrayList<String>();

			for (String name : listEntries(source))
			{
				Matcher m = KEY.matcher(name);
				for (int i = 0; m.matches() && i < SUBTYPES.length; i++)
				{
					if (SUBTYPES[i].equals(m.group(2)))
					{
						tags.add(MODES[i] + ":" + "distance".equals(m.group(1)));
					}
				}
			}

			return tags;
		}
	}

	/**
	 * One stored trip of the current recording.
	 */
	public static class Entry
	{
		public final UUID id;
		public volatile String name;

		public Entry(UUID id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}

	private static volatile ChartStorage instance = null;

	/**
	 * Which charts are shown and recorded: the "svg" setting, read again on refresh().
	 */
	public final ChartVisibilitySettings settings = new ChartVisibilitySettings();

	private final TrackWriter writer = new TrackWriter(this);
	private final List<ValueParser> parsers = new ArrayList<ValueParser>();
	private final ArrayList<Entry> trips = new ArrayList<Entry>();
	private volatile boolean recordingEnabled = true;
	private volatile double lastAscent = 0;
	private volatile double totalDistance = 0;
	/**
	 * The current ride's charts, each pair by distance (x in metres) and by duration (x in
	 * seconds).
	 */
	private final SvgChart[] speedCharts = {new DistanceSpeedSeries(this), new DurationSpeedSeries(this)};
	private final SvgChart[] altitudeCharts = {new DistanceAltitudeChart(this), new DurationAltitudeChart(this)};
	private final SvgChart[] cadenceCharts = {new DistanceCadenceChart(this), new DurationCadenceChart(this)};
	private final SvgChart[] powerCharts = {new DistancePowerSeries(this), new DurationPowerChart(this)};
	private final SvgChart[] accuracyCharts = {new DistanceAccuracyChart(this), new DurationAccuracyChart(this)};
	private final SvgChart[] heartRateCharts = {new DistanceHeartRateSeries(this), new DurationHeartRateChart(this)};
	private final SvgChart[] slopeCharts = {new DistanceSlopeSeries(this), new DurationSlopeSeries(this)};
	private final SvgChart[] vertSpeedCharts = {new DistanceVertSpeedSeries(this), new DurationVertSpeedSeries(this)};
	private final SvgChart[] climbPowerCharts = {new DistanceClimbPowerChart(this), new DurationClimbPowerChart(this)};
	private final SvgChart[] speedAvgCharts = {new DistanceSpeedAvgSeries(this), new DurationSpeedAvgSeries(this)};
	private final SvgChart[] powerAvgCharts = {new DistancePowerAvgSeries(this), new DurationPowerAvgChart(this)};
	private final SvgChart[] efficiencyCharts = {new DistanceEfficiencyChart(this), new DurationEfficiencyChart(this)};
	private final SvgChart[] pressureCharts = {new DistancePressureSeries(this), new DurationPressureChart(this)};
	private final SvgChart[][] charts = {speedCharts, altitudeCharts, cadenceCharts, powerCharts, accuracyCharts, heartRateCharts,
		slopeCharts, vertSpeedCharts, climbPowerCharts, speedAvgCharts, powerAvgCharts, efficiencyCharts, pressureCharts};

	public ChartStorage()
	{
		parsers.add(new AltitudeParser(this));
		parsers.add(new CadenceParser(this));
		parsers.add(new HeartrateParser(this));
		parsers.add(new ActiveTypeParser(this));
		parsers.add(new FlushedParser(this));
		parsers.add(new NamedParser(this));
	}

	public static synchronized ChartStorage getInstance()
	{
		if (instance == null)
		{
			instance = new ChartStorage();
		}

		return instance;
	}

	//region Directories and files

	public static File getDirectory()
	{
		Context context = App.getAppContext();
		File dir = null;

		if (context != null)
		{
			dir = context.getExternalFilesDir(null);
			if (dir == null)
			{
				dir = context.getFilesDir();
			}
		}

		return dir;
	}

	public static File getStorageDir()
	{
		return getDirectory();
	}

	private static File subDir(String name)
	{
		File root = getDirectory();
		if (root == null)
		{
			return null;
		}

		File dir = new File(root, name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The saved rides kept in the app's own storage.
	 */
	public static File getTracksDir()
	{
		return subDir("tracks");
	}

	/**
	 * The current ride's directory: the current profile's, where track.gpx and the charts are.
	 */
	public static File getChartDir()
	{
		File dir = ProfileManager.getCurrentProfileDir();
		if (dir != null)
		{
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Caches that may be removed: rides being shared, unpacked rides and imported files.
	 */
	public static File getFirstDir()
	{
		return subDir("share");
	}

	public static File getSecondDir()
	{
		return subDir("unpacked");
	}

	public static File getThirdDir()
	{
		return subDir("import");
	}

	public static File trackFile()
	{
		File dir = getChartDir();
		return dir != null ? new File(dir, TRACK_NAME) : null;
	}

	public static File trackFile(UUID id)
	{
		File dir = ProfileManager.getProfileDir(id);
		return dir != null ? new File(dir, TRACK_NAME) : null;
	}

	public static File defaultTrackFile()
	{
		return trackFile();
	}

	public static boolean isWritable()
	{
		File dir = getChartDir();
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * Whether the device has a barometer, which the GPX creator names.
	 */
	public static boolean hasBarometer()
	{
		Context context = App.getAppContext();
		if (context != null)
		{
			android.hardware.SensorManager sm = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			return sm != null && sm.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE) != null;
		}
		return false;
	}

	/**
	 * The current ride's name: its start date and time.
	 */
	public static String trackName()
	{
		File file = trackFile();
		long start = TrackingManager.getStats().firstActivityDate;
		long time = start > 0L ? start : (file != null && file.exists()) ? file.lastModified() : System.currentTimeMillis();
		return String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM", time);
	}

	public static String getTitle()
	{
		return trackName();
	}

	public static List<File> getTrackFiles()
	{
		List<File> list = new ArrayList<File>();
		File dir = getTracksDir();
		File[] files = dir != null ? dir.listFiles() : null;

		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile() && file.getName().endsWith(ARCHIVE_SUFFIX))
				{
					list.add(file);
				}
			}
		}

		return list;
	}

	static String nameOf(Object item)
	{
		if (item instanceof File)
		{
			return ((File) item).getName();
		}
		if (item instanceof CacheDocumentFile)
		{
			return ((CacheDocumentFile) item).getDisplayName();
		}
		return null;
	}

	/**
	 * Newest first: archives are named by their start time. Copies of one ride (same name) in
	 * different places compare equal.
	 */
	public static Comparator<Object> getTrackComparator()
	{
		return new Comparator<Object>()
		{
			@Override
			public int compare(Object a, Object b)
			{
				String n1 = nameOf(a);
				String n2 = nameOf(b);
				if (n1 == null || n2 == null)
				{
					return n1 == null ? (n2 == null ? 0 : 1) : -1;
				}
				return n2.compareTo(n1);
			}
		};
	}

	/**
	 * Copies the ride files of one directory into another, or unpacks a saved ride's archive there;
	 * returns how many files it wrote.
	 */
	public static int copyTrackFiles(File srcDir, File destDir, ProgressCallback callback)
	{
		int count = 0;
		if (srcDir != null && srcDir.isFile() && destDir != null && (destDir.isDirectory() || destDir.mkdirs()))
		{
			return AppUtils.unzip(srcDir, destDir, callback).size();
		}
		File[] files = srcDir != null ? srcDir.listFiles() : null;

		if (files != null && destDir != null && (destDir.isDirectory() || destDir.mkdirs()))
		{
			for (File file : files)
			{
				try
				{
					if (file.isFile())
					{
						Files.copy(file.toPath(), new File(destDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
						count++;
					}
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		return count;
	}

	/**
	 * Whether the profile has a recorded ride.
	 */
	public static boolean containsProfile(Profile profile)
	{
		File config = profile != null ? profile.getBackupFile() : null;
		File dir = config != null ? config.getParentFile() : null;
		return dir != null && new File(dir, TRACK_NAME).length() > 0;
	}

	//endregion

	//region Random access writes of the SVG charts

	/**
	 * Moves the pointer to the first occurrence of find within the last maxBytes of the file, so
	 * a write there replaces it. Returns false, with the pointer unchanged, when it is not there.
	 */
	public static boolean seekTo(RandomAccessFile file, String find, int maxBytes)
	{
		try
		{
			long pos = file.getFilePointer();
			long length = file.length();
			long start = Math.max(0, length - maxBytes);
			byte[] buf = new byte[(int) (length - start)];
			file.seek(start);
			file.readFully(buf);
			String text = new String(buf, StandardCharsets.ISO_8859_1);
			int idx = text.indexOf(find);
			if (idx >= 0)
			{
				file.seek(start + idx);
				return true;
			}
			file.seek(pos);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return false;
	}

	public static boolean writeAtPointer(RandomAccessFile file, StringBuilder text)
	{
		try
		{
			file.write(text.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return false;
	}

	public static void truncateAtPointer(RandomAccessFile file)
	{
		try
		{
			file.setLength(file.getFilePointer());
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
	}

	/**
	 * The last altitude that a distance-altitude chart holds, or null.
	 */
	public static Double readAltitudeFromSvg(File file)
	{
		String text = null;
		try
		{
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			// No chart: no altitude
		}
		Double value = null;

		if (text != null)
		{
			String marker = "<polyline class=\"data\" points=\"";
			int end = text.lastIndexOf("\" />\n<!-- CUT -->");
			int start = text.lastIndexOf(marker, end);
			if (start >= 0 && end > start)
			{
				String[] pairs = text.substring(start + marker.length(), end).trim().split("\\s+");
				for (int i = pairs.length - 1; i >= 0 && value == null; i--)
				{
					String[] xy = pairs[i].split(",");
					if (xy.length == 2)
					{
						value = MyUtils.parseDouble(xy[1]);
					}
				}
			}
		}

		return value;
	}

	/**
	 * The last elevation of a GPX file, or null.
	 */
	public static Double readAltitudeFromGpx(File file)
	{
		ChunkStore<LocationFix> store = new ChunkStore<LocationFix>();
		loadTrack(new GpxTrackLoader.LoadTask(), store, file);
		store.promotePending();

		Double value = null;
		for (ChunkStore.Chunk<LocationFix> chunk : store.chunks)
		{
			for (LocationFix fix : chunk.items)
			{
				if (fix.hasAltitude())
				{
					value = fix.getAltitude();
				}
			}
		}

		return value;
	}

	/**
	 * The last position of the current ride's track, or null.
	 */
	public static LocationFix loadLastPosition()
	{
		File file = trackFile();
		if (file == null || !file.isFile())
		{
			return null;
		}

		ChunkStore<LocationFix> store = new ChunkStore<LocationFix>();
		loadTrack(new GpxTrackLoader.LoadTask(), store, file);
		store.promotePending();

		LocationFix value = null;
		for (ChunkStore.Chunk<LocationFix> chunk : store.chunks)
		{
			for (LocationFix fix : chunk.items)
			{
				if (fix.hasPosition())
				{
					value = fix;
				}
			}
		}

		return value;
	}

	public static LatLng toLatLng(LocationFix fix)
	{
		return fix != null ? new LatLng(fix.getLatitude(), fix.getLongitude()) : null;
	}

	//endregion

	//region GPX

	public static void appendLocation(StringBuilder sb, Location location)
	{
		if (location != null)
		{
			sb.append("<trkpt lat=\"").append(String.format(Locale.US, "%.7f", location.getLatitude()))
				.append("\" lon=\"").append(String.format(Locale.US, "%.7f", location.getLongitude()))
				.append("\">");
		}
	}

	private static <T> GpxTrackLoader<T> newLoader(ProgressTask task, ChunkStore<T> store, T prototype)
	{
		GpxTrackLoader<T> loader = new GpxTrackLoader<T>();
		loader.task = task;
		loader.segments = store;
		loader.pointFactory = pointFactory(prototype);
		return loader;
	}

	@SuppressWarnings("unchecked")
	private static <T> GpxTrackLoader.PointFactory<T> pointFactory(T prototype)
	{
		if (prototype instanceof LatLng)
		{
			return new GpxTrackLoader.PointFactory<T>()
			{
				@Override
				public T createPoint(LocationFix fix)
				{
					return fix.hasPosition() ? (T) new LatLng(fix.getLatitude(), fix.getLongitude()) : null;
				}
			};
		}

		return new GpxTrackLoader.PointFactory<T>()
		{
			@Override
			public T createPoint(LocationFix fix)
			{
				return fix.hasPosition() ? (T) new LocationFix(fix) : null;
			}
		};
	}

	public static void loadTrack(ProgressTask task, ChunkStore<LocationFix> store, File file)
	{
		GpxTrackLoader<LocationFix> loader = newLoader(task, store, new LocationFix());
		loader.parseExtensions = true;
		loader.loadFile(file);
	}

	public static void loadTrackFile(ProgressTask task, ChunkStore<LatLng> store, File file)
	{
		GpxTrackLoader<LatLng> loader = newLoader(task, store, new LatLng(0, 0));
		loader.requireValidPoints = false;
		loader.loadFile(file);
	}

	public static void loadTrackDocument(ProgressTask task, ChunkStore<LatLng> store, CacheDocumentFile document)
	{
		GpxTrackLoader<LatLng> loader = newLoader(task, store, new LatLng(0, 0));
		loader.requireValidPoints = false;
		loader.loadFromResource(document);
	}

	/**
	 * The live track of the current ride.
	 */
	public static void loadCurrentTrack(ProgressTask task, ChunkStore<LatLng> store)
	{
		newLoader(task, store, new LatLng(0, 0)).loadDefaultFile();
	}

	/**
	 * Reads a saved ride's archive entry that ends with suffix into store. A collector, when
	 * given, splits the points into chunks and labels them.
	 */
	public static <T> void loadTrack(ProgressTask task, FileUtils.FileSet files, String suffix, ChunkStore<T> store, T prototype, TrackAccumulator<T> collector)
	{
		GpxTrackLoader<T> loader = newLoader(task, store, prototype);
		loader.pointCollector = collector;
		loadEntry(loader, files, suffix);
	}

	private static <T> void loadEntry(GpxTrackLoader<T> loader, FileUtils.FileSet files, String suffix)
	{
		InputStream in = openEntry(files, suffix);
		if (in != null)
		{
			try
			{
				loader.loadStream(in);
			}
			finally
			{
				FileUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * Reads the archive entry that ends with suffix from the first readable copy of a saved
	 * ride. With maxTimeGap above 0, points closer in time than that are left out. The track's
	 * name goes into trackName when one is given.
	 */
	public static <T> ChunkStore<T> buildChunks(FileUtils.FileSet files, String suffix, ProgressTask task, GpxTrackLoader.TrackName trackName, long maxTimeGap, T prototype)
	{
		ChunkStore<T> store = new ChunkStore<T>();
		GpxTrackLoader<T> loader = newLoader(task, store, prototype);
		loader.trackName = trackName;
		loader.maxTimeGap = maxTimeGap;

		loadEntry(loader, files, suffix);

		store.promotePending();
		return store;
	}

	public static <T> ChunkStore<T> createPreview(FileUtils.FileSet files, String suffix, ProgressTask task, GpxTrackLoader.TrackName trackName, long maxTimeGap, T prototype)
	{
		return buildChunks(files, suffix, task, trackName, maxTimeGap, prototype);
	}

	public static <T> ChunkStore<T> loadCachedPreview(ProgressTask task, FileUtils.FileSet files, String suffix, T prototype)
	{
		return buildChunks(files, suffix, task, null, 0, prototype);
	}

	//endregion

	//region Saved rides: archives and their summary

	private static List<String> listEntries(FileUtils.FileSet source)
	{
		List<String> names = new ArrayList<String>();
		ZipInputStream zip = null;

		try
		{
			InputStream in = openArchive(source);
			if (in != null)
			{
				zip = new ZipInputStream(in);
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				{
					names.add(e.getName());
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		finally
		{
			FileUtils.closeQuietly(zip);
		}

		return names;
	}

	private static InputStream openArchive(FileUtils.FileSet source) throws Exception
	{
		if (source == null)
		{
			return null;
		}

		if (source.hasFiles())
		{
			for (File file : source.getFiles())
			{
				if (file.isFile())
				{
					return new BufferedInputStream(new FileInputStream(file));
				}
			}
		}

		Uri uri = source.getUri();
		return uri != null ? AppUtils.openInputStream2(uri) : null;
	}

	/**
	 * A stream over the first archive entry whose name ends with suffix; the caller closes it.
	 */
	public static InputStream openEntry(FileUtils.FileSet source, String suffix)
	{
		ZipInputStream zip = null;

		try
		{
			InputStream in = openArchive(source);
			if (in != null)
			{
				zip = new ZipInputStream(in);
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				{
					if (e.getName().endsWith(suffix))
					{
						return zip;
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		FileUtils.closeQuietly(zip);
		return null;
	}

	public static TrackInfo loadInfo(FileUtils.FileSet source)
	{
		InputStream in = openEntry(source, SUMMARY_SUFFIX);
		try
		{
			return in != null ? parseSummary(in) : null;
		}
		finally
		{
			FileUtils.closeQuietly(in);
		}
	}

	public static TrackInfo loadTrackInfo(FileUtils.FileSet source)
	{
		return loadInfo(source);
	}

	public static TrackInfo readSummary(File file)
	{
		InputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			return parseSummary(in);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			FileUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads a summary: &lt;summary&gt; with name, author, type, comment, tag1..tag4, startTime
	 * and the ride's totals (bounds) and settings (stats) as JSON. Null when the stream holds no
	 * summary.
	 */
	static TrackInfo parseSummary(InputStream in)
	{
		TrackInfo info = null;

		try
		{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);

			for (int evt = parser.getEventType(); evt != XmlPullParser.END_DOCUMENT; evt = parser.next())
			{
				if (evt != XmlPullParser.START_TAG)
				{
					continue;
				}

				String tag = parser.getName();
				if ("summary".equals(tag))
				{
					info = new TrackInfo();
				}
				else if (info != null)
				{
					String text = parser.nextText();
					switch (tag)
					{
					case "name": info.name = text; break;
					case "author": info.author = text; break;
					case "type": info.type = text; break;
					case "comment": info.comment = text; break;
					case "tag1": info.tag1 = text; break;
					case "tag2": info.tag2 = text; break;
					case "tag3": info.tag3 = text; break;
					case "tag4": info.tag4 = text; break;
					case "startTime": info.startTime = Long.parseLong(text.trim()); break;
					case "profileName": info.profileName = text; break;
					case "title": info.title = text; break;
					case "device": info.device.name = text; break;
					case "stravaId": info.stravaId = text; break;
					case "googleFitId": info.googleFitId = text; break;
					case "facebookId": info.facebookId = text; break;
					case "veloHeroId": info.veloHeroId = text; break;
					case "bounds": info.bounds.fromJson(new JSONObject(text)); break;
					case "stats": readFields(new JSONObject(text), info.stats); break;
					default: break;
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
			info = null;
		}

		return info;
	}

	static String writeSummary(TrackInfo info) throws Exception
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<summary>\n");
		appendElement(sb, "name", info.name);
		appendElement(sb, "author", info.author);
		appendElement(sb, "type", info.type);
		appendElement(sb, "comment", info.comment);
		appendElement(sb, "tag1", info.tag1);
		appendElement(sb, "tag2", info.tag2);
		appendElement(sb, "tag3", info.tag3);
		appendElement(sb, "tag4", info.tag4);
		appendElement(sb, "startTime", String.valueOf(info.startTime));
		appendElement(sb, "profileName", info.profileName);
		appendElement(sb, "title", info.title);
		appendElement(sb, "device", info.device.name);
		appendElement(sb, "stravaId", info.stravaId);
		appendElement(sb, "googleFitId", info.googleFitId);
		appendElement(sb, "facebookId", info.facebookId);
		appendElement(sb, "veloHeroId", info.veloHeroId);
		appendElement(sb, "bounds", info.bounds.toJson().toString());
		appendElement(sb, "stats", writeFields(info.stats).toString());
		return sb.append("</summary>\n").toString();
	}

	/**
	 * The ride's snapshot of rider, bike and power settings, one JSON value a public field.
	 */
	private static JSONObject writeFields(UnitConverter.Snapshot stats) throws Exception
	{
		JSONObject json = new JSONObject();
		for (Field field : UnitConverter.Snapshot.class.getFields())
		{
			json.put(field.getName(), String.valueOf(field.get(stats)));
		}
		return json;
	}

	private static void readFields(JSONObject json, UnitConverter.Snapshot stats) throws Exception
	{
		for (Field field : UnitConverter.Snapshot.class.getFields())
		{
			if (json.has(field.getName()))
			{
				if (field.getType() == int.class)
				{
					field.setInt(stats, Integer.parseInt(json.getString(field.getName())));
				}
				else
				{
					field.setDouble(stats, Double.parseDouble(json.getString(field.getName())));
				}
			}
		}
	}

	private static void appendElement(StringBuilder sb, String tag, String value)
	{
		if (value != null)
		{
			sb.append('<').append(tag).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(tag).append(">\n");
		}
	}

	/**
	 * Rewrites the summary in a saved ride's archive with a new name and comment (a null one is
	 * kept as it was). Returns false when the archive cannot be read or written.
	 */
	public static boolean updateTrackInfo(File archive, String name, String comment, int flags)
	{
		lock.lock();
		try
		{
			TrackInfo info = loadInfo(new FileUtils.FileSet(new File[]{archive}));
			if (info == null)
			{
				info = new TrackInfo();
			}
			if (name != null)
			{
				info.name = name;
			}
			if (comment != null)
			{
				info.comment = comment;
			}

			return writeInfo(archive, info);
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Sets tag index (1 to 3) of a saved ride's summary, such as the id an upload service gave it.
	 */
	public static boolean applyTrackTag(File archive, int index, String value)
	{
		lock.lock();
		try
		{
			TrackInfo info = loadInfo(new FileUtils.FileSet(new File[]{archive}));
			if (info == null)
			{
				return false;
			}
			TrackInfo.setTag(info, index, value);

			return writeInfo(archive, info);
		}
		finally
		{
			lock.unlock();
		}
	}

	private static boolean writeInfo(File archive, TrackInfo info)
	{
		try
		{
			File tmp = new File(archive.getPath() + ".tmp");
			try (ZipFile in = new ZipFile(archive); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp)))
			{
				for (ZipEntry e : Collections.list(in.entries()))
				{
					if (e.getName().endsWith(SUMMARY_SUFFIX))
					{
						continue;
					}
					out.putNextEntry(new ZipEntry(e.getName()));
					try (InputStream is = in.getInputStream(e))
					{
						copy(is, out);
					}
					out.closeEntry();
				}
				out.putNextEntry(new ZipEntry(TRACK_NAME + SUMMARY_SUFFIX));
				out.write(writeSummary(info).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}

			return tmp.renameTo(archive);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		byte[] buf = new byte[8192];
		for (int n = in.read(buf); n > 0; n = in.read(buf))
		{
			out.write(buf, 0, n);
		}
	}

	/**
	 * Packs the files of a ride's directory, with its summary, into an archive in the tracks
	 * directory. Returns the archive, or null.
	 */
	static File archiveRide(File rideDir, TrackInfo info)
	{
		File tracksDir = getTracksDir();
		File gpx = rideDir != null ? new File(rideDir, TRACK_NAME) : null;
		if (tracksDir == null || gpx == null || gpx.length() <= 0)
		{
			return null;
		}

		File archive = new File(tracksDir, String.format(Locale.US, "%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS", info.startTime) + ARCHIVE_SUFFIX);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive)))
		{
			File[] files = rideDir.listFiles();
			for (File file : files != null ? files : new File[0])
			{
				// The ride's track and charts: the profiles' configs beside them stay out.
				String name = file.getName();
				if (file.isFile() && (name.startsWith(TRACK_NAME) || name.endsWith(".svg")) && !name.endsWith(SUMMARY_SUFFIX))
				{
					out.putNextEntry(new ZipEntry(file.getName()));
					try (InputStream is = new FileInputStream(file))
					{
						copy(is, out);
					}
					out.closeEntry();
				}
			}
			out.putNextEntry(new ZipEntry(TRACK_NAME + SUMMARY_SUFFIX));
			out.write(writeSummary(info).getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
			archive.delete();
			return null;
		}

		return archive;
	}

	/**
	 * Writes what the recorder holds, so the files on disk are whole. Returns false on failure.
	 */
	public static boolean commit()
	{
		ChartStorage storage = instance;
		return storage == null || storage.writer.isPersisted();
	}

	/**
	 * Nothing is cached about the saved rides: the list reads the folders again.
	 */
	public static void refreshIndex()
	{
		commit();
	}

	//endregion

	//region Recording

	public void addTrackPoint(long elapsedNanos, Location location, double ascent, double distance, TrackPoint.PointFlag flag)
	{
		if (!recordingEnabled || location == null)
		{
			return;
		}

		lastAscent = ascent;
		if (distance > 0)
		{
			totalDistance += distance;
		}

		TrackPoint point = new TrackPoint(elapsedNanos, new Location(location), flag);
		for (ValueParser parser : parsers)
		{
			if (parser.isMissing(point))
			{
				parser.fill(point);
			}
		}

		// Each chart takes its own value of the point: speed, cadence and heart rate (power comes from the power model:
		// recordSample); the others the ride's running values, as its meters show them (a chart skips a value not yet set).
		if (location.hasSpeed())
		{
			recordSpeed(elapsedNanos, location.getSpeed());
		}
		if (Smoothing.isValid(point.cadence))
		{
			recordCadence(elapsedNanos, point.cadence);
		}
		record(heartRateCharts, elapsedNanos, point.heartrate);
		final RideTotals totals = TrackingManager.getCurrentTrack();
		record(slopeCharts, elapsedNanos, totals.getSlopeCurrent());
		record(vertSpeedCharts, elapsedNanos, totals.getVerticalSpeed());
		record(climbPowerCharts, elapsedNanos, totals.getClimbPowerToWeight());
		record(speedAvgCharts, elapsedNanos, totals.getAverageSpeed());
		record(powerAvgCharts, elapsedNanos, totals.powerRealAvg);
		record(efficiencyCharts, elapsedNanos, 100 * AppUtils.getRemainingFraction(totals));
		final RideTracker.MetricWindow pressure = RideTracker.getSpeedAt(RideTracker.Metric.GalvoMexPressure);
		if (pressure != null)
		{
			record(pressureCharts, elapsedNanos, pressure.values[0]);
		}

		// Inside a privacy fence, the fence guard's simulated points are recorded instead.
		ArrayList<Track.TrackPoint> fenced = TrackingManager.geoFences.computeEvents(elapsedNanos, location, ascent, distance);
		if (fenced != null)
			writer.addPoints(new ArrayList<TrackPoint>(fenced));
		else
			writer.addPoint(point);
	}

	public void closeSegment()
	{
		writer.closeSegment();
	}

	public void setRecordingEnabled(boolean enabled)
	{
		recordingEnabled = enabled;
		if (enabled)
		{
			writer.start();
		}
		else
		{
			stopRecording(true, false);
		}
	}

	public boolean isRecording()
	{
		return recordingEnabled;
	}

	public boolean isReady()
	{
		return isWritable();
	}

	public void flush()
	{
		writer.flush();
	}

	/**
	 * Writes the recorded points and the charts' pending samples to their files.
	 */
	public void flushRecords()
	{
		writer.flush();
		writer.isPersisted();
		for (SvgChart[] pair : charts)
		{
			for (SvgChart chart : pair)
			{
				chart.flush();
			}
		}
	}

	/**
	 * Settings changed: the charts read their switches and units again.
	 */
	public void refresh()
	{
		settings.loadFromJson(Prefs.getSvg());
		for (SvgChart[] pair : charts)
		{
			for (SvgChart chart : pair)
			{
				chart.refreshLabels();
			}
		}
	}

	private void record(SvgChart[] pair, long timeNanos, double value)
	{
		double seconds = timeNanos / 1e9;
		pair[0].addValue(totalDistance, value, seconds);
		pair[1].addValue(seconds, value, seconds);
	}

	/** A power-model output at its own time: the distance chart takes the ride's distance then (now less what it went since). */
	public void recordSample(long timeNanos, double value)
	{
		powerCharts[0].addValue(totalDistance - TrackingManager.getTotalDistance() + RideTracker.getDistanceAt(timeNanos), value, timeNanos / 1e9);
		powerCharts[1].addValue(timeNanos / 1e9, value, timeNanos / 1e9);
	}

	public void recordSpeed(long timeNanos, double value)
	{
		record(speedCharts, timeNanos, value);
	}

	public void recordAltitude(long timeNanos, double value)
	{
		record(altitudeCharts, timeNanos, value);
	}

	public void recordElevation(long timeNanos, double value)
	{
		record(altitudeCharts, timeNanos, value);
	}

	public void recordCadence(long timeNanos, double value)
	{
		record(cadenceCharts, timeNanos, value);
	}

	/**
	 * Saves the ride of a profile as an archive among the saved rides. The metadata callback may
	 * name the ride: it is handed the TrackInfo before it is written.
	 */
	public boolean export(UUID uuid, MyUtils.Callback metadata)
	{
		storageLock.lock();
		try
		{
			flushRecords();

			File dir = ProfileManager.getProfileDir(uuid);
			File gpx = dir != null ? new File(dir, TRACK_NAME) : null;

			TrackInfo info = new TrackInfo();
			info.name = trackName();
			info.author = uuid != null ? uuid.toString() : null;
			info.profileName = uuid != null ? ProfileManager.getProfileName(uuid) : null;
			info.device.name = android.os.Build.MODEL;
			info.bounds.copyFrom(ProfileManager.getSettings(uuid));
			// The ride began at its first fix; the track file's time is that of its last write.
			info.startTime = info.bounds.firstActivityDate > 0L ? info.bounds.firstActivityDate : gpx != null && gpx.exists() ? gpx.lastModified() : System.currentTimeMillis();
			// The ride's own figures: its time and speeds, and its profile's rider and bike.
			info.stats.durationSeconds = info.bounds.getDuration();
			info.stats.averageSpeed = info.bounds.getAverageSpeed();
			info.stats.maxSpeed = info.bounds.speedMax;
			info.stats.riderMass = Prefs.getWeightRider(uuid, Prefs.getWeightRider());
			info.stats.bikeMass = Prefs.getWeightVehicle(uuid, Prefs.getWeightVehicle());
			info.stats.totalMass = info.stats.riderMass + info.stats.bikeMass;
			if (metadata != null)
			{
				metadata.onResult(info);
			}

			return archiveRide(dir, info) != null;
		}
		finally
		{
			storageLock.unlock();
		}
	}

	public void finishTrip(UUID tripId, boolean discardPending, boolean notifyInstantly)
	{
		if (!discardPending)
		{
			writer.flush();
		}
		writer.closeSegment();

		// The finished ride joins the saved rides, and the next ride starts a new track.
		if (!discardPending && export(tripId, null))
		{
			writer.clearState();
			FileUtils.deleteFile(trackFile(tripId));
			totalDistance = 0;
			for (SvgChart[] pair : charts)
			{
				for (SvgChart chart : pair)
				{
					chart.reset();
					FileUtils.deleteFile(chart.getChartFile());
				}
			}
		}

		synchronized (trips)
		{
			trips.add(new Entry(tripId, trackName()));
		}
	}

	public void stopRecording(boolean savePending, boolean notifyInstantly)
	{
		if (savePending)
		{
			flushRecords();
		}
		writer.stop();
	}

	public ArrayList<Entry> getTrips()
	{
		synchronized (trips)
		{
			return new ArrayList<Entry>(trips);
		}
	}

	public boolean hasTrips()
	{
		// A ride being recorded counts as well as the finished ones.
		return getSize() > 0 || TrackingManager.isTrackingActive();
	}

	public int getSize()
	{
		synchronized (trips)
		{
			return trips.size();
		}
	}

	public void showAccuracy(double distance, float accuracy, double seconds)
	{
		accuracyCharts[0].addValue(distance, accuracy, seconds);
		accuracyCharts[1].addValue(seconds, accuracy, seconds);
	}

	public void clearAccuracy()
	{
		for (SvgChart chart : accuracyCharts)
		{
			chart.startNewSegment();
		}
	}

	//endregion
}
