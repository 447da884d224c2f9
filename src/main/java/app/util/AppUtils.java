/*
 * Static helpers for reading zip archives from either a file or a content Uri, extracting and
 * rewriting archives, parsing and formatting timestamps, cached lookups of string, integer and
 * float resources, Uri stream and permission handling, and small numeric choices. Zip readers go
 * through openZipFromSource. It hands plain files to MyUtils and Uris to openZipStream, which is
 * built on openInputStream2. The three resource caches are shared static SparseArrays, each
 * guarded by synchronizing on itself, and clearCaches empties all of them. Most methods catch and
 * log failures and return null, an empty list, false, zero or the given default instead of
 * throwing.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.DimenRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.DebugLog;
import app.meter.RideTotals;

import com.dorvero.urbanbiker.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class AppUtils
{
	/**
	 * Keyed by string resource id, filled by getCachedString and emptied by clearStringCache.
	 * SparseArray is not thread-safe, so every access here locks on the array.
	 */
	private static final SparseArray<MyUtils.KeyedValue<String>> stringCache           = new SparseArray<>();
	/**
	 * Filled by getFloat and emptied by clearFloatCache; in this class it is touched only while
	 * holding its own lock.
	 */
	final static         SparseArray<MyUtils.KeyedValue<Float>>  floatCache            = new SparseArray<>();
	/**
	 * Filled by getCachedInteger and emptied by clearIntegerCache, under the same locking rule as
	 * the other caches.
	 */
	final static         SparseArray<MyUtils.KeyedValue<Integer>> integerCache         = new SparseArray<>();

	/**
	 * Output of formatIsoTimestamp matches the first pattern in ZONED_DATE_TIME_FORMATTERS, so
	 * parseDateTime can read it back.
	 */
	private static final DateTimeFormatter ISO_DATE_TIME_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
				.withZone(ZoneId.of("UTC"));

	/**
	 * Patterns tried in order by parseDateTime, from 'T'-separated with a literal Z to
	 * space-separated with a numeric offset. Every pattern carries the UTC zone, so text without
	 * an offset is read as UTC. A null slot ends the search.
	 */
	private static final AtomicReferenceArray<DateTimeFormatter> ZONED_DATE_TIME_FORMATTERS = new AtomicReferenceArray<>(
			new DateTimeFormatter[] {
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
							.withZone(ZoneId.of("UTC")),
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
							.withZone(ZoneId.of("UTC"))
			});



	/**
	 * Returns a stream positioned before the first entry, or null when the set is null or is
	 * neither a file nor a Uri; the caller must close it.
	 */
	@Nullable
	public static ZipInputStream openZipFromSource(@Nullable FileUtils.FileSet fileSet, @Nullable String prefix)
	{
		if (fileSet != null)
		{
			if (fileSet.isFile())
			{
				return MyUtils.openZipFile(fileSet.getFile(), prefix);
			}
			else if (fileSet.isUri())
			{
				return openZipStream(fileSet.getUri(), prefix);
			}
		}

		return null;
	}



	/**
	 * A null or empty suffix lists every entry. If reading fails partway, the error is logged and
	 * the names read so far are still returned.
	 */
	public static List<String> listZipEntryNames(Uri zipFile, String suffix)
	{
		List<String> ret = new ArrayList<>();

		if (zipFile != null)
		{
			try (ZipInputStream zis = openZipStream(zipFile, null))
			{
				if (zis != null)
				{
					ZipEntry ze;

					while ((ze = zis.getNextEntry()) != null)
					{
						final String entryName = ze.getName();
						if (entryName != null)
						{
							if (!MyUtils.isNotEmpty(suffix) || entryName.endsWith(suffix))
							{
								ret.add(entryName);
							}
						}
					}

					zis.close();
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return ret;
	}



	/**
	 * Lists entries for either source kind; a null set gives an empty list.
	 */
	public static List<String> listEntryNames(FileUtils.FileSet fileSet, String suffix)
	{
		List<String> ret = new ArrayList<>();

		if (fileSet != null)
		{
			if (fileSet.isFile())
			{
				ret.addAll(MyUtils.listZipFileEntries(fileSet.getFile(), suffix));
			}
			else if (fileSet.isUri())
			{
				ret.addAll(listZipEntryNames(fileSet.getUri(), suffix));
			}
		}

		return ret;
	}



	/**
	 * Extracts every entry, since the null filter matches all names.
	 */
	public static ArrayList<File> unzip(File zipFile, File targetDir, lib.sublimis.utils.Cancellable cb)
	{
		return extractZipEntries(new FileUtils.FileSet(zipFile), null, targetDir, cb);
	}



	/**
	 * An entry passes when the filter is empty or the entry name ends with it, and only if its
	 * resolved path stays inside targetDir. A File is added for each entry that
	 * MyUtils.extractZipEntry reports as written, and one doneCounter is shared by all entries.
	 * Returns an empty list when targetDir is not an existing directory.
	 */
	public static ArrayList<File> extractZipEntries(FileUtils.FileSet f, String prefix, File targetDir, lib.sublimis.utils.Cancellable cb)
	{
		ArrayList<File> ret = new ArrayList<>();

		if ((f != null) && (targetDir != null) && targetDir.isDirectory())
		{
			try (ZipInputStream zis = openZipFromSource(f, null))
			{
				if ( zis != null )
				{
					ZipEntry ze;
					MyUtils.LongHolder doneCounter = new MyUtils.LongHolder();
					doneCounter.value = 0L;

					while ( (ze = zis.getNextEntry()) != null )
					{
						final String entryName = ze.getName();

						if ( !MyUtils.isNotEmpty(prefix) || entryName.endsWith(prefix) )
						{
							if (isWithinDir(targetDir, entryName) && MyUtils.extractZipEntry(zis, ze, targetDir, cb, doneCounter))
							{
								// Add entry file to the output
								final File entryFile = new File(targetDir, entryName);
								ret.add(entryFile);
							}
						}

						// Cancellation is checked after each entry, so the entry in progress
						// finishes before the loop stops.
						if ( cb != null )
						{
							if ( cb.isCancelled() )
							{
								break;
							}
						}
					}

					zis.close();
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return ret;
	}



	/**
	 * Compares canonical paths. Example: dir /data/out with entry ../x resolves to /data/x, which
	 * lacks the /data/out/ prefix, so the result is false. Appending the separator keeps
	 * /data/outside from matching /data/out. An IOException counts as outside.
	 */
	private static boolean isWithinDir(File dir, String entryName)
	{
		try
		{
			final String base = dir.getCanonicalPath();
			final String path = new File(dir, entryName).getCanonicalPath();
			return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}



	/**
	 * The threshold test is left to MyUtils.isWithinDistance; distanceBetween uses this to report
	 * 0 for close points.
	 */
	public static boolean isNearby(Location x, Location y)
	{
		return MyUtils.isWithinDistance(x, y, 2.);
	}



	/**
	 * After this, the next lookup of each resource reads Resources again.
	 */
	public static void clearCaches()
	{
		clearStringCache();
		clearFloatCache();
		clearIntegerCache();
	}



	public static void clearFloatCache()
	{
		synchronized (floatCache)
		{
			floatCache.clear();
		}
	}



	public static void clearIntegerCache()
	{
		synchronized (integerCache)
		{
			integerCache.clear();
		}
	}



	public static void clearStringCache()
	{
		synchronized (stringCache)
		{
			stringCache.clear();
		}
	}



	/**
	 * Computed as 1 minus excess over energy, then clamped. Example: energy 10 and excess 3 give
	 * 0.7, while excess 12 gives -0.2, clamped to 0. Null totals, or energy of zero or less, give
	 * 1.
	 */
	public static double getRemainingFraction(RideTotals x)
	{
		double ret = 1.0;

		if (x != null)
		{
			final double total = x.getEnergy();
			final double spent = x.getEnergyExcess();

			if (total > 0.0)
			{
				ret = 1.0 - spent / total;
				// Clamp it to the interval from 0 to 1
				ret = MyUtils.clamp(0.0, ret, 1.0);
			}
		}

		return ret;
	}



	/**
	 * Returns the first successful parse, or null when the input is null or no pattern matches.
	 * Each pattern must match the whole string, so text with a space separator and no fraction or
	 * offset matches only the last pattern.
	 */
	public static ZonedDateTime parseDateTime(String sZonedDateTime)
	{
		ZonedDateTime zonedDateTime = null;
		if (sZonedDateTime != null)
		{
			int i = 0;

			while (i < ZONED_DATE_TIME_FORMATTERS.length())
			{
				DateTimeFormatter formatter = ZONED_DATE_TIME_FORMATTERS.get(i);
				if (formatter != null)
				{
					try
					{
						zonedDateTime = ZonedDateTime.parse(sZonedDateTime, formatter);
						break;
					}
					catch (DateTimeParseException e)
					{
						// Skip, try for other formats
					}
					catch (Exception e)
					{
						// Any other failure is logged, and the loop still moves on to the next
						// pattern.
						DebugLog.logThrowable(e);
					}
				}
				else
				{
					break;
				}

				++i;
			}
		}
		return zonedDateTime;
	}



	/**
	 * Null or unparsable text returns 0, the same value as the epoch itself.
	 */
	public static long parseEpochMillis(String sZonedDateTime)
	{
		ZonedDateTime zonedDateTime = parseDateTime(sZonedDateTime);

		if (zonedDateTime != null)
		{
			final Instant instant = zonedDateTime.toInstant();
			return instant.toEpochMilli();
		}

		return 0;
	}



	public static int getInteger(Context ctx, @IntegerRes int key, int def)
	{
		return getCachedInteger(ctx, key, def);
	}



	/**
	 * A null ctx returns def without caching, and a cached value wins over def. Otherwise the
	 * value is read once, with references resolved. The result is stored whatever it is: the
	 * resource, or def if the read fails. Later calls with another def therefore still get the
	 * first stored value. The do/while(false) lets each case break to the single return.
	 */
	public static float getFloat(Context ctx, @DimenRes int key, float def)
	{
		do
		{
			if (ctx == null)
			{
				break;
			}

			try
			{
				MyUtils.KeyedValue<Float> x;

				synchronized (floatCache)
				{
					x = floatCache.get(key);
				}

				if (x != null)
				{
					def = x.value;
					break;
				}

				final Resources r = ctx.getResources();
				TypedValue v = new TypedValue();

				if (r != null)
				{
					try
					{
						r.getValue(key, v, true);
						def = v.getFloat();
					}
					catch (Exception e)
					{
						// Keep the default
					}

					// The lookup above runs without the lock, so two threads may both read; only
					// the first value stored for a key is kept.
					synchronized (floatCache)
					{
						if (floatCache.get(key) == null)
						{
							floatCache.put(key, new MyUtils.KeyedValue<>(key, def));
						}
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
		while (false);

		return def;
	}



	/**
	 * Wraps the ContentResolver stream in a buffer. Returns null for a null uri or any failure,
	 * logging all failures except FileNotFoundException; the caller closes the stream.
	 */
	public static InputStream openInputStream2(Uri uri)
	{
		InputStream fis = null;

		if (uri != null)
		{
			try
			{
				InputStream is = App.getAppContext().getContentResolver().openInputStream(uri);
				if (is != null)
				{
					fis = new BufferedInputStream(is);
				}
			}
			catch (Exception e)
			{
				if (!(e instanceof FileNotFoundException))
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		return fis;
	}



	/**
	 * Follows the same flow as getFloat but uses Resources.getInteger. A failed read caches def,
	 * and a null ctx skips caching.
	 */
	public static int getCachedInteger(Context ctx, @IntegerRes int key, int def)
	{
		do
		{
			if (ctx == null)
			{
				break;
			}

			try
			{
				MyUtils.KeyedValue<Integer> x;

				synchronized (integerCache)
				{
					x = integerCache.get(key);
				}

				if (x != null)
				{
					def = x.value;
					break;
				}

				final Resources r = ctx.getResources();

				if (r != null)
				{
					try
					{
						def = r.getInteger(key);
					}
					catch (Exception e)
					{
						// Keep the default
					}

					synchronized (integerCache)
					{
						if (integerCache.get(key) == null)
						{
							integerCache.put(key, new MyUtils.KeyedValue<>(key, def));
						}
					}
				}
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
		while (false);

		return def;
	}



	/**
	 * Mode "wt" opens for writing and truncates existing content, so shorter new data leaves no
	 * old tail behind.
	 */
	public static OutputStream openWritableStream(Uri uri)
	{
		final String mode = "wt";
		return openOutputStream2(uri, mode);
	}



	/**
	 * mode is a ContentResolver open mode. Returns null when uri is null or opening fails; the
	 * caller closes the stream.
	 */
	public static OutputStream openOutputStream2(Uri uri, String mode)
	{
		OutputStream ret = null;

		if (uri != null)
		{
			try
			{
				final OutputStream output = App.getAppContext().getContentResolver().openOutputStream(uri, mode);
				if (output != null)
				{
					ret = new BufferedOutputStream(output);
				}
			}
			catch (Exception e)
			{
				if (!(e instanceof FileNotFoundException))
				{
					DebugLog.logThrowable(e);
				}
			}
		}

		return ret;
	}



	/**
	 * Picks by absolute value: exactly 0 gives levelZero, (0,2) gives level2, [2,3) level3, [3,4)
	 * level4, [4,5) level5, else level6Plus. Example: -2.5 gives level3 and 0.5 gives level2. NaN
	 * fails every comparison and yields level6Plus.
	 */
	public static int chooseByMagnitude(double x, int levelZero, int level2, int level3, int level4, int level5, int level6Plus)
	{
		final double absVal = Math.abs(x);
		return  (absVal == 0) ? levelZero :
				(absVal <  2) ? level2    :
				(absVal <  3) ? level3    :
				(absVal <  4) ? level4    :
				(absVal <  5) ? level5    :
				                level6Plus;
	}



	/**
	 * Maps through chooseByIntMagnitude: level 0 and magnitude 1 give 0, 2 gives level1, 3 gives
	 * level2, 4 gives level3, and 5 or more gives level4.
	 */
	public static int chooseLevel(int level, int level1, int level2, int level3, int level4)
	{
		return chooseByIntMagnitude(level, 0, 0, level1, level2, level3, level4);
	}



	public static int chooseByIntMagnitude(int x, int levelZero, int level2, int level3, int level4, int level5, int level6Plus)
	{
		return chooseByMagnitude(x, levelZero, level2, level3, level4, level5, level6Plus);
	}



	/**
	 * Reads through the application context and returns "" when that context or its resources are
	 * missing. If getString throws, "" is kept and cached as well, so the id is not looked up
	 * again until clearStringCache.
	 */
	public static String getCachedString(@StringRes int key)
	{
		String ret = "";

		try
		{
			MyUtils.KeyedValue<String> entry;

			synchronized (stringCache)
			{
				entry = stringCache.get(key);
			}

			if (entry != null)
			{
				ret = entry.value;
			}
			else
			{
				final Context c = App.getAppContext();

				if (c != null)
				{
					final Resources r = c.getResources();

					if (r != null)
					{
						try
						{
							ret = r.getString(key);
						}
						catch (Exception e)
						{
							// Keep the default
						}

						if (ret != null)
						{
							synchronized (stringCache)
							{
								if (stringCache.get(key) == null)
								{
									stringCache.put(key, new MyUtils.KeyedValue<>(key, ret));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}

		return ret;
	}



	/**
	 * Returns 0 when either location fails MyUtils.areValid or the points count as nearby;
	 * otherwise it uses Location.distanceTo.
	 */
	public static double distanceBetween(Location x, Location y)
	{
		double ret = 0;

		if (MyUtils.areValid(x, y))
		{
			if (isNearby(x, y))
			{
				ret = 0D;
			}
			else
			{
				ret = x.distanceTo(y);
			}
		}

		return ret;
	}



	/**
	 * Always UTC, with millisecond precision and a literal Z suffix.
	 */
	public static String formatIsoTimestamp(long epochMillis)
	{
		return ISO_DATE_TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
	}



	/**
	 * The formatter is built on each call with the device's default locale and time zone, so the
	 * text follows the current device settings.
	 */
	public static String formatMediumDate(long epochMillis)
	{
		return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
				.withZone(ZoneId.systemDefault())
				.format(Instant.ofEpochMilli(epochMillis));
	}



	/**
	 * Releases the read and write grants together; any failure, such as no persisted grant, is
	 * ignored without logging.
	 */
	public static void releaseUriPermission(Uri uri)
	{
		if (uri != null)
		{
			try
			{
				App.getAppContext().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			}
			catch (Exception e)
			{
			}
		}
	}



	public static void takeReadUriPermission(Uri uri)
	{
		takeUriPermission(uri, false);
	}



	/**
	 * Read access is always requested, and write is added only when writable is true. A
	 * SecurityException, thrown when the Uri has no persistable grant, is ignored without logging;
	 * other errors are logged.
	 */
	public static void takeUriPermission(Uri uri, boolean writable)
	{
		if (uri != null)
		{
			int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

			if (writable)
			{
				flags = (flags | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			try
			{
				App.getAppContext().getContentResolver().takePersistableUriPermission(uri, flags);
			}
			catch (SecurityException e)
			{
				// Skip it
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}
	}



	/**
	 * Rewrites zipFile through a sibling archive named with a .temp suffix. Entries whose name
	 * equals the base name of any given file are dropped, and all others are copied. The given
	 * files are then written into the new archive by MyUtils.addFilesToZip. Example: file
	 * a/track.gpx matches entry track.gpx but not entry a/track.gpx. The temp archive replaces the
	 * original only when addFilesToZip succeeds; otherwise it is deleted and the original stays.
	 */
	public static boolean removeZipEntries(List<File> filesToRemove, File zipFile, MyUtils.ProgressCallback progressProvider)
	{
		boolean ret = false;
		File tempArchive = null;
		ZipInputStream zin = null;
		ZipOutputStream zout = null;

		try
		{
			final byte[] buf = new byte[65535];
			List<String> removeList = new ArrayList<>();

			for (File f : filesToRemove)
			{
				removeList.add(f.getName());
			}

			tempArchive = new File(zipFile.getPath() + ".temp");
			zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 65535));
			zout = new ZipOutputStream(new FileOutputStream(tempArchive));

			ZipEntry entryInfo;

			while ((entryInfo = zin.getNextEntry()) != null)
			{
				if (MyUtils.indexOf(entryInfo.getName(), removeList) < 0)
				{
					// Copy the entry and its data to the new zip file
					try
					{
						zout.putNextEntry(new ZipEntry(entryInfo.getName()));

						int len;

						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies exactly one entry's data.
						while ((len = zin.read(buf, 0, buf.length)) != -1)
						{
							zout.write(buf, 0, len);
						}
					}
					catch (Exception e)
					{
						throw e;
					}

					try
					{
						zout.closeEntry();
					}
					catch (Exception e)
					{
						// Skip
					}
				}
			}

			ret = MyUtils.addFilesToZip(filesToRemove, zout, progressProvider);

			// Both streams are closed before the move; closing ZipOutputStream writes the
			// archive's central directory.
			try
			{
				zin.close();
			}
			catch (Exception e)
			{
				// Skip
			}

			try
			{
				zout.close();
			}
			catch (Exception e)
			{
				// Skip
			}

			if (ret)
			{
				ret = FileUtils.moveFile(tempArchive, zipFile);
			}
			else
			{
				FileUtils.deleteFile(tempArchive);
			}
		}
		catch (Exception e)
		{
			// On any exception, both streams are closed and the partial temp archive is removed;
			// zipFile itself is only ever read here.
			DebugLog.logThrowable(e);

			if (zin != null)
			{
				try
				{
					zin.close();
				}
				catch (Exception ex)
				{
					// Skip
				}
			}

			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Exception ex)
				{
					// Skip
				}
			}

			if (tempArchive != null)
			{
				FileUtils.deleteFile(tempArchive);
			}
		}

		return ret;
	}



	/**
	 * It is responsibility of the caller to close the {@code ZipInputStream} properly
	 * (after the end of work with its entries)!
	 */
	public static ZipInputStream openZipStream(Uri uri, String prefix)
	{
		ZipInputStream zin = null;

		if (uri != null)
		{
			try
			{
				zin = MyUtils.openZipInputStream(openInputStream2(uri), prefix);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
		}

		return zin;
	}

}
