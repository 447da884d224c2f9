/*
 * Records track points as a list of segments while recording is on, and writes them as a GPX
 * document to the track file. addPoint holds back a point that arrives closer than minInterval to
 * the last kept one, keeping the newest as pendingPoint. appendPoint adds the other points to the
 * last segment and compacts once more than 110 points are stored: it raises minInterval, merges
 * close segments and thins dense ones. start sets recording and reloads points from the file
 * through the same addPoint path, and isPersisted writes the file. Three monitors are used: the
 * writer itself for the public entry points, segments for the segment list, and timeLock for the
 * time base used when writing.
 */
package com.dorvero.urbanbiker.storage;

import android.location.Location;
import android.location.LocationManager;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChartStorage.TrackPoint;
import com.dorvero.urbanbiker.storage.ChartStorage.TrackPoint.PointFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.AppUtils;
import app.collect.CollectionUtils;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.collect.TimeOffset;
import app.collect.UnitConverter;
import app.collect.XmlUtils;
import app.prefs.LocationFix;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;
import app.log.DebugLog;

class TrackWriter
{
	private final ChartStorage owner;
	private final TimeOffset clock;

	/**
	 * Each inner list is one track segment, written as a trkseg; new points go to the last one.
	 */
	private final List<List<TrackPoint>> segments;
	private volatile boolean recording;
	/**
	 * Minimum spacing in nanoseconds between kept points; starts at one second and is recalculated
	 * by compaction.
	 */
	private volatile long minInterval;
	/**
	 * The newest point that arrived too soon after the last kept one; it replaces any earlier held
	 * point and is appended by commitPendingPoint.
	 */
	private volatile TrackPoint pendingPoint;
	/**
	 * Elapsed time of the last appended point, or Long.MIN_VALUE when none has been appended in
	 * the current segment.
	 */
	private volatile long lastPointTime;
	private final Object timeLock;
	/**
	 * baseTime and baseElapsed pair a wall-clock millisecond time with an elapsed-nanosecond time;
	 * writePoint derives each point's time from them.
	 */
	private volatile long baseTime;
	private volatile long baseElapsed;
	private volatile long lastElapsed;

	public TrackWriter(ChartStorage storage)
	{
		super();

		this.owner = storage;
		this.clock = new TimeOffset();

		this.segments = new SimpleList<List<TrackPoint>>();
		this.recording = false;
		this.minInterval = UnitConverter.secondsToNanos(1.0);
		this.pendingPoint = null;
		this.lastPointTime = Long.MIN_VALUE;
		this.timeLock = new Object();
		this.baseTime = 0;
		this.baseElapsed = Long.MIN_VALUE;
		this.lastElapsed = Long.MIN_VALUE;
	}

	/**
	 * Builds the whole document and writes it to the track file under ChartStorage.lock. Returns
	 * true only when the write succeeds; an exception is logged and gives false.
	 */
	private boolean saveGpxFile()
	{
		boolean ok = false;

		ThreadUtils.lockSafe(ChartStorage.lock);
		try
		{
			File file = ChartStorage.trackFile();
			if (file != null)
			{
				ChartStorage.trackName();

				StringBuilder sb = buildGpxHeader();
				if (sb != null)
				{
					String content = sb.toString();
					if (MyUtils.isNotEmpty(content))
					{
						if (FileUtils.writeText(file, content))
						{
							ok = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		ThreadUtils.unlockIfHeld(ChartStorage.lock);

		return ok;
	}

	private void updateInterval(double distance)
	{
		// The argument is the total segment time in seconds from totalDistance, so for 890 s of
		// track the spacing becomes 10 s, about 89 intervals over the whole track.
		long value = UnitConverter.secondsToNanos(distance / 89.0);

		minInterval = value;
	}

	private StringBuilder buildGpxHeader()
	{
		StringBuilder sb = new StringBuilder();

		// Only the creator attribute differs between the two headers.
		if (ChartStorage.hasBarometer())
		{
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<gpx version=\"1.1\" creator=\"Urban Biker - with barometer\" " + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd http://www.garmin.com/xmlschemas/PowerExtension/v1 http://www8.garmin.com/xmlschemas/PowerExtensionv1.xsd http://www.cluetrust.com/XML/GPXDATA/1/0 http://www.cluetrust.com/Schemas/gpxdata10.xsd\" " + "xmlns=\"http://www.topografix.com/GPX/1/1\" " + "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\" " + "xmlns:gpxpx=\"http://www.garmin.com/xmlschemas/PowerExtension/v1\" " + "xmlns:gpxdata=\"http://www.cluetrust.com/XML/GPXDATA/1/0\" " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n\n");
		}
		else
		{
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<gpx version=\"1.1\" creator=\"Urban Biker\" " + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v2 http://www8.garmin.com/xmlschemas/TrackPointExtensionv2.xsd http://www.garmin.com/xmlschemas/PowerExtension/v1 http://www8.garmin.com/xmlschemas/PowerExtensionv1.xsd http://www.cluetrust.com/XML/GPXDATA/1/0 http://www.cluetrust.com/Schemas/gpxdata10.xsd\" " + "xmlns=\"http://www.topografix.com/GPX/1/1\" " + "xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v2\" " + "xmlns:gpxpx=\"http://www.garmin.com/xmlschemas/PowerExtension/v1\" " + "xmlns:gpxdata=\"http://www.cluetrust.com/XML/GPXDATA/1/0\" " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n\n");
		}

		long ts = MyUtils.nowMillis();

		// Metadata
		{
			String content = 
				"\n" +
				"<link href=\"" + AppUtils.getCachedString(R.string.website) + "\">\n" +
				XmlUtils.wrapEscaped("text", AppUtils.getCachedString(R.string.app_name)) + "\n" +
				"</link>\n" + 
				XmlUtils.wrapEscaped("time", AppUtils.formatIsoTimestamp(ts)) + "\n"
			;

			XmlUtils.appendTag(sb, "metadata", content, false);
			sb.append("\n\n");
		}

		// Tracks
		XmlUtils.appendOpenTag(sb, "trk");
		sb.append("\n");
		XmlUtils.appendEscapedTag(sb, "name", ChartStorage.trackName());
		sb.append("\n");
		// Segments are written inside one trk element, after its name.
		writeTrackSegments(sb);
		sb.append("\n");
		XmlUtils.appendCloseTag(sb, "trk");

		sb.append("\n");

		// Closing
		sb.append("</gpx>\n");

		return sb;
	}

	private synchronized void resetState()
	{
		clearState();
	}

	/**
	 * Counts points across all segments, with null segments counting as zero.
	 */
	private int countPoints()
	{
		int count = 0;

		synchronized (segments)
		{
			for (List<TrackPoint> seg : segments)
			{
				if (seg != null)
				{
					count += seg.size();
				}
			}
		}

		return count;
	}

	private double totalDistance()
	{
		double sum = 0;

		synchronized (segments)
		{
			for (List<TrackPoint> seg : segments)
			{
				sum += segmentDistance(seg);
			}
		}

		return sum;
	}

	/**
	 * Returns the seconds between the first and last points of the segment, clamped at zero. A
	 * null segment, or a missing or invalid end point, gives zero.
	 */
	private double segmentDistance(List<TrackPoint> seg)
	{
		double distance = 0;

		if (seg != null)
		{
			TrackPoint first = CollectionUtils.firstOfList(seg);
			long t1 = ((first != null) && first.isValid()) ? first.elapsedNanos : Long.MIN_VALUE;

			TrackPoint last = CollectionUtils.lastOfList(seg);
			long t2 = ((last != null) && last.isValid()) ? last.elapsedNanos : Long.MIN_VALUE;

			if ((t1 > Long.MIN_VALUE) && (t2 > Long.MIN_VALUE))
			{
				distance = Math.max(0, UnitConverter.nanosToSeconds(t2 - t1));
			}
		}

		return distance;
	}

	/**
	 * Relies on recording already being true, since addPoint and closeSegment ignore calls
	 * otherwise; start sets it before calling this.
	 */
	private void importPoints()
	{
		// Load geodata
		ChunkStore<LocationFix> store = readTrackFile(ChartStorage.trackFile());
		synchronized (segments)
		{
			// Clears existing segments and time state so the file's points are not added on top of
			// them.
			clearState();

			TimeOffset timeOffset = new TimeOffset();
			for (ChunkStore.Chunk<LocationFix> chunk : store.chunks)
			{
				for (LocationFix entry : chunk.items)
				{
					if (entry != null)
					{
						// A fresh TimeOffset maps each stored timestamp to the elapsed-time scale
						// that TrackPoint uses.
						long monotonicNanos = timeOffset.toWallTime(entry.getTimestamp());

						Location loc = null;

						if (entry.hasPosition())
						{
							loc = new Location(LocationManager.GPS_PROVIDER);

							loc.setLatitude(entry.getLatitude());
							loc.setLongitude(entry.getLongitude());
							loc.setTime(entry.getTimestamp());
							if (entry.hasAltitude())
							{
								loc.setAltitude(entry.getAltitude());
							}
							loc.setElapsedRealtimeNanos(monotonicNanos);
						}

						TrackPoint point = new TrackPoint(monotonicNanos, loc);
						if (entry.hasSpeed())
						{
							point.setSpeed(entry.getSpeed());
						}

						addPoint(point);
					}
				}

				// Each stored chunk ends a segment, so chunk boundaries in the file become segment
				// boundaries.
				closeSegment();
			}
		}
	}

	/**
	 * True only when a last segment exists and holds no points; with no segments at all it returns
	 * false.
	 */
	private boolean hasNoSegments()
	{
		synchronized (segments)
		{
			List<TrackPoint> current = CollectionUtils.lastOfList(segments);

			if ((current == null) || (current.size() > 0))
			{
				return false;
			}

			return true;
		}
	}

	/**
	 * Example with minInterval 10 s: a segment ending at 100 s and one starting at 108 s are
	 * joined, and the loop stays on the same index to test the merged segment against the next
	 * one. Empty segments are removed instead of merged.
	 */
	private void mergeSegments()
	{
		synchronized (segments)
		{
			int idx = 0;
			while (idx < segments.size() - 1)
			{
				List<TrackPoint> cur = segments.get(idx);
				List<TrackPoint> next = segments.get(idx + 1);

				TrackPoint last = CollectionUtils.lastOfList(cur);
				TrackPoint first = CollectionUtils.firstOfList(next);

				if (last == null)
				{
					segments.remove(idx);
					continue;
				}

				if (first == null)
				{
					segments.remove(idx + 1);
					continue;
				}

				long gap = first.elapsedNanos - last.elapsedNanos;
				if (gap <= minInterval)
				{
					if (cur.addAll(next))
					{
						segments.remove(idx + 1);
						continue;
					}
				}

				idx++;
			}
		}
	}

	/**
	 * Ignored when not recording. The held point is committed first so it stays in the segment
	 * being closed. A new segment is added only when the last one is non-empty, and lastPointTime
	 * is reset so the new segment's first point is not held back against the old segment.
	 */
	synchronized void closeSegment()
	{
		if (recording)
		{
			synchronized (segments)
			{
				commitPendingPoint();

				if (!hasNoSegments())
				{
					segments.add(new SimpleList<TrackPoint>());
					lastPointTime = Long.MIN_VALUE;
				}
			}
		}
	}

	private void compactSegments()
	{
		synchronized (segments)
		{
			int count = countPoints();
			// At or below this count no compaction happens; above it, the interval update, merging
			// and thinning run on every append.
			if (count > 110)
			{
				updateInterval(totalDistance());
				mergeSegments();

				int i = 0;
				while (i < segments.size())
				{
					List<TrackPoint> seg = segments.get(i);
					// Thinning uses the interval just recalculated, and segments left empty are
					// removed.
					thinSegment(seg, count);
					if (seg.size() <= 0)
					{
						segments.remove(i);
					}
					else
					{
						i++;
					}
				}
			}
		}
	}

	/**
	 * Writes from the list MyUtils.copyList returns under the lock, so the XML is built outside
	 * it. Invalid points are skipped, the first failed point ends its segment, and a segment with
	 * no written points gets no trkseg. Returns true when any point was written.
	 */
	private boolean writeTrackSegments(StringBuilder sb)
	{
		boolean wrote = false;

		if (sb != null)
		{
			List<List<TrackPoint>> safe;

			synchronized (segments)
			{
				safe = MyUtils.copyList(segments);
			}

			for (List<TrackPoint> seg : safe)
			{
				StringBuilder segBuilder = new StringBuilder();

				for (TrackPoint point : seg)
				{
					if (point == null)
					{
						continue;
					}
					if (!point.isValid())
					{
						continue;
					}

					if (writePoint(segBuilder, point))
					{
						wrote = true;
					}
					else
					{
						break;
					}
				}

				if (segBuilder.length() > 0)
				{
					XmlUtils.appendOpenTag(sb, "trkseg");
					sb.append("\n");
					sb.append(segBuilder);
					XmlUtils.appendCloseTag(sb, "trkseg");
					sb.append("\n");
				}
			}
		}

		return wrote;
	}

	private boolean writePoint(StringBuilder out, TrackPoint point)
	{
		// The loop runs at most once and serves as a block to break out of; every break leads to
		// false.
		while (true)
		{
			if (out == null)
			{
				break;
			}
			if (point == null)
			{
				break;
			}
			if (!point.isValid())
			{
				break;
			}

			StringBuilder seg = new StringBuilder();
			Location location = point.location;

			ChartStorage.appendLocation(seg, location);

			// Optional elements must be in strict order
			if (location != null)
			{
				if (location.hasAltitude())
				{
					double ele = location.getAltitude();
					// An altitude of exactly zero is left out of the output.
					if (ele != 0)
					{
						XmlUtils.appendTag(seg, "ele", MyUtils.formatDecimal(ele, 2), false);
					}
				}
			}

			long millis;
			synchronized (timeLock)
			{
				if (lastElapsed > Long.MIN_VALUE)
				{
					// If time goes backwards, such as after a reload, the base is dropped so it is
					// set again from this point.
					if (point.elapsedNanos < lastElapsed)
					{
						baseTime = 0;
						baseElapsed = Long.MIN_VALUE;
					}
				}

				if ((baseTime <= 0) || (baseElapsed <= Long.MIN_VALUE))
				{
					// The base comes from the point's own location time when it has one, otherwise
					// from the clock's conversion of its elapsed time.
					baseTime = (location != null)
						? location.getTime()
						: clock.toMonotonicTime(point.elapsedNanos);
					baseElapsed = point.elapsedNanos;
				}

				long deltaNanos = point.elapsedNanos - baseElapsed;
				long deltaMillis = UnitConverter.nanosToMillisLong(deltaNanos);
				// Example: base 1,000 ms at 5 s elapsed; a point at 7.5 s elapsed gets 1,000 +
				// 2,500 = 3,500 ms.
				millis = baseTime + deltaMillis;

				// Remember the last point to detect time going backwards
				lastElapsed = point.elapsedNanos;
			}

			XmlUtils.appendTag(seg, "time", AppUtils.formatIsoTimestamp(millis), false);
			XmlUtils.appendCloseTag(seg, "trkpt");
			seg.append("\n");

			if (seg.length() <= 0)
			{
				break;
			}

			out.append(seg);

			return true;
		}

		return false;
	}

	/**
	 * Creates the first segment on demand, then compacts after every append.
	 */
	private void appendPoint(TrackPoint point)
	{
		synchronized (segments)
		{
			if (segments.size() <= 0)
			{
				segments.add(new SimpleList<TrackPoint>());
			}

			List<TrackPoint> current = CollectionUtils.lastOfList(segments);
			if (current != null)
			{
				current.add(point);

				compactSegments();
			}
		}
	}

	/**
	 * Keeps a point only when it is at least minInterval after the previous kept point. The first
	 * point is kept, and so is the last, since the loop stops before it. Example with 10 s: points
	 * at 0, 4, 12, 15 and 30 s keep 0, 12 and 30.
	 */
	private void thinSegment(List<TrackPoint> seg, int total)
	{
		if (seg != null)
		{
			if (seg.size() > 1)
			{
				long threshold = minInterval;
				long last = Long.MIN_VALUE;

				int idx = 0;
				while (idx < seg.size() - 1)
				{
					TrackPoint point = seg.get(idx);

					if (idx <= 0)
					{
						last = point.elapsedNanos;
						idx++;
						continue;
					}

					long interval = point.elapsedNanos - last;
					if (interval < threshold)
					{
						seg.remove(idx);
						continue;
					}

					last = point.elapsedNanos;
					idx++;
				}
			}
		}
	}

	/**
	 * Appends the held point, if any, and makes it the reference for the spacing check.
	 */
	private void commitPendingPoint()
	{
		if (recording)
		{
			synchronized (segments)
			{
				if (pendingPoint != null)
				{
					appendPoint(pendingPoint);
					lastPointTime = pendingPoint.elapsedNanos;
					pendingPoint = null;
				}
			}
		}
	}

	/**
	 * Clears the in-memory state first, then scores the track file: one for existing and one more
	 * for being a regular file, giving 0, 1 or 2.
	 */
	public synchronized int countFiles()
	{
		int found = 0;

		ThreadUtils.lockSafe(ChartStorage.lock);
		try
		{
			resetState();

			File file = ChartStorage.trackFile();
			if (FileUtils.exists(file))
			{
				found++;
			}

			if (FileUtils.isFile(file))
			{
				found++;
			}
		}
		finally
		{
			ThreadUtils.unlockIfHeld(ChartStorage.lock);
		}

		return found;
	}

	/**
	 * Gives the same count as countFiles for the track file of the given id, without touching the
	 * writer's state.
	 */
	public int countFilesById(UUID id)
	{
		int found = 0;

		ThreadUtils.lockSafe(ChartStorage.lock);
		try
		{
			File file = ChartStorage.trackFile(id);
			if (FileUtils.exists(file))
			{
				found++;
			}

			if (FileUtils.isFile(file))
			{
				found++;
			}
		}
		finally
		{
			ThreadUtils.unlockIfHeld(ChartStorage.lock);
		}

		return found;
	}

	public synchronized void flush()
	{
		if (recording)
		{
			synchronized (segments)
			{
				commitPendingPoint();
			}
		}
	}

	/**
	 * When recording with at least one segment, returns whether the GPX write succeeded; otherwise
	 * returns true without writing. The for loop runs once.
	 */
	public synchronized boolean isPersisted()
	{
		if (recording)
		{
			for (;;)
			{
				boolean hasData = false;

				synchronized (segments)
				{
					if (segments.size() > 0)
					{
						hasData = true;
					}
				}

				if (hasData)
				{
					return saveGpxFile();
				}

				break;
			}
		}

		return true;
	}

	public ChunkStore<LocationFix> readTrackFile(File file)
	{
		ChunkStore<LocationFix> store = new ChunkStore<LocationFix>();

		if (file != null)
		{
			ThreadUtils.lockSafe(ChartStorage.lock);
			try
			{
				ChartStorage.loadTrack(new GpxTrackLoader.LoadTask(), store, file);
			}
			catch (Exception e)
			{
				DebugLog.logThrowable(e);
			}
			finally
			{
				ThreadUtils.unlockIfHeld(ChartStorage.lock);
			}
		}

		// Moves any chunks still pending after loading into store.chunks, which importPoints
		// reads.
		store.promotePending();

		return store;
	}

	public synchronized void start()
	{
		// A recording writer keeps its points; a stopped one takes them up again from the file.
		if (recording)
		{
			return;
		}

		recording = true;
		importPoints();
	}

	public synchronized void addPoint(TrackPoint point)
	{
		if (!recording)
		{
			return;
		}
		if (point == null)
		{
			return;
		}
		if (!point.isValid())
		{
			return;
		}

		// A point flagged Before starts a new segment before it is added.
		if (point.getFlag() == PointFlag.Before)
		{
			closeSegment();
		}

		// The copy with its flag cleared is what gets stored, so the caller's object is not kept.
		point = new TrackPoint(point);
		point.setFlag(PointFlag.None);

		if (lastPointTime > Long.MIN_VALUE)
		{
			long gap = point.elapsedNanos - lastPointTime;

			// Example: with a 1 s interval and the last kept point at 10.0 s, a point at 10.4 s is
			// held. A later point at 11.2 s is appended directly, and the held point is dropped.
			if (gap < minInterval)
			{
				pendingPoint = point;
				return;
			}
		}

		appendPoint(point);
		lastPointTime = point.elapsedNanos;
		pendingPoint = null;
	}

	public synchronized void addPoints(ArrayList<TrackPoint> points)
	{
		if (points != null)
		{
			for (TrackPoint point : points)
			{
				addPoint(point);
			}
		}
	}

	/**
	 * Points are discarded, not saved, so a write through isPersisted has to come before stop.
	 */
	public synchronized void stop()
	{
		clearState();

		recording = false;
	}

	/**
	 * Restores the initial interval and forgets segments, the held point, the last point time and
	 * the time base; recording itself is left unchanged.
	 */
	public synchronized void clearState()
	{
		// Reset time bookkeeping tied to segments
		synchronized (timeLock)
		{
			baseTime = 0;
			baseElapsed = Long.MIN_VALUE;
		}

		synchronized (segments)
		{
			segments.clear();
		}

		minInterval = UnitConverter.secondsToNanos(1.0);
		lastPointTime = Long.MIN_VALUE;
		pendingPoint = null;
	}
}
