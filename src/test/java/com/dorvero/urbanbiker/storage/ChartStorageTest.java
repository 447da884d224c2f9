/*
 * Exercises ChartStorage's saved-ride handling on small handwritten files. A temporary ride
 * directory holding a three-point GPX and a distance-altitude SVG is archived, then read back as a
 * time-thinned map preview and as chart series. The readers are also fed truncated, empty and
 * non-zip inputs; each gives null, zero or the points read before the break.
 */
package com.dorvero.urbanbiker.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvero.urbanbiker.storage.history.SeriesLoader;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.LocationFix;
import lib.sublimis.utils.FileUtils;

/** Saved rides: archives, their summary and charts, and the readers' rules on broken input. */
@RunWith(RobolectricTestRunner.class)
public class ChartStorageTest
{
	/**
	 * Three points at elevations 300, 310 and 320; the second comes 10 s after the first and the
	 * third 50 s after the second.
	 */
	static final String GPX = "<?xml version=\"1.0\"?><gpx><trk><name>Ride</name><trkseg>"
		+ "<trkpt lat=\"46.05\" lon=\"14.50\"><ele>300</ele><time>2026-01-01T10:00:00Z</time></trkpt>"
		+ "<trkpt lat=\"46.06\" lon=\"14.51\"><ele>310</ele><time>2026-01-01T10:00:10Z</time></trkpt>"
		+ "<trkpt lat=\"46.07\" lon=\"14.52\"><ele>320</ele><time>2026-01-01T10:01:00Z</time></trkpt>"
		+ "</trkseg></trk></gpx>";
	/**
	 * Two data polylines, the first with two points and the second with one, plus a CUT marker;
	 * the altitude reader returns 7.5, the y of the last point.
	 */
	static final String SVG = "<svg>\n<polyline class=\"data\" points=\"\n0.0,10.00\n5.0,12.00\n\" /><polyline class=\"data\" points=\"\n9.0,7.50\n\" />\n<!-- CUT -->\n</svg>\n";

	/**
	 * Returns the file so a write can be nested directly inside a reader call.
	 */
	private static File write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static File savedRide() throws Exception
	{
		File dir = Files.createTempDirectory("ride").toFile();
		write(new File(dir, "track.gpx"), GPX);
		write(new File(dir, "distance-altitude.svg"), SVG);
		TrackInfo info = new TrackInfo();
		info.startTime = 1767261600000L;
		// The archive file produced from the directory is the ride's single source for the preview
		// and series reads.
		return ChartStorage.archiveRide(dir, info);
	}

	@Test
	public void previewLeavesOutPointsCloserThanTheGapAndEachChartLineIsASeries() throws Exception
	{
		FileUtils.FileSet source = new FileUtils.FileSet(new File[]{savedRide()});
		ChunkStore<LatLng> preview = ChartStorage.createPreview(source, ".gpx", new GpxTrackLoader.LoadTask(), null, 0, new LatLng(0, 0));
		// A gap of 0 keeps all three points.
		assertEquals(3, preview.chunks.get(0).items.size());
		// Points closer in time than the gap are left out: 10 s apart with a 30 s gap.
		ChunkStore<LatLng> thinned = ChartStorage.createPreview(source, ".gpx", new GpxTrackLoader.LoadTask(), null, 30000, new LatLng(0, 0));
		// With a 30000 ms gap, the point at 10 s is dropped and the one at 60 s is kept: 2 points.
		assertEquals(2, thinned.chunks.get(0).items.size());

		assertEquals(Collections.singletonList("10:true"), ChartStorage.SeriesKeys.listAvailable(source));
		List<List<Double>> series = new ArrayList<>();
		// The mapper keeps only y, and each polyline in the SVG becomes one list.
		SeriesLoader.load(source, ChartStorage.SeriesKeys.keyFor(10, false), series, null, new SeriesLoader.ValueMapper<Double>()
		{
			@Override
			public Double map(double x, double y)
			{
				return y;
			}
		});
		assertEquals(2, series.size());
		// The first series' second value comes from the "5.0,12.00" point.
		assertEquals(Double.valueOf(12.0), series.get(0).get(1));
	}

	@Test
	public void copiesOfOneRideCompareEqual()
	{
		// Only the file name decides the order, so the same ride in two directories compares as 0.
		assertEquals(0, ChartStorage.getTrackComparator().compare(new File("/a/20260101-100000.track.zip"), new File("/b/20260101-100000.track.zip")));
	}

	@Test
	public void brokenAndEmptyFilesGiveNothing() throws Exception
	{
		File dir = Files.createTempDirectory("broken").toFile();
		assertNull(ChartStorage.readSummary(write(new File(dir, "a.summary.xml"), "<summary><name>x</na")));
		assertNull(ChartStorage.readSummary(write(new File(dir, "b.summary.xml"), "")));
		assertNull(ChartStorage.readAltitudeFromSvg(write(new File(dir, "c.svg"), "")));
		assertEquals(Double.valueOf(7.5), ChartStorage.readAltitudeFromSvg(write(new File(dir, "d.svg"), SVG)));
		assertNull(ChartStorage.readAltitudeFromGpx(write(new File(dir, "e.gpx"), "")));
		// Cutting before the third point leaves 310 as the last elevation read.
		assertEquals(Double.valueOf(310.0), ChartStorage.readAltitudeFromGpx(write(new File(dir, "f.gpx"), GPX.substring(0, GPX.indexOf("<trkpt lat=\"46.07\"")))));
		// A ride directory without a track is not archived.
		assertNull(ChartStorage.archiveRide(dir, new TrackInfo()));
		assertNull(ChartStorage.loadInfo(new FileUtils.FileSet(new File[]{write(new File(dir, "g.track.zip"), "not a zip")})));
		// Resuming a broken archive unpacks nothing, so the saved ride is kept.
		assertEquals(0, ChartStorage.copyTrackFiles(new File(dir, "g.track.zip"), new File(dir, "into"), null));
		// A GPX cut off mid-way keeps the points read before the break.
		ChunkStore<LocationFix> cut = new ChunkStore<>();
		// The cut falls 12 characters into the third point's tag, so only the first two points are
		// complete.
		ChartStorage.loadTrack(new GpxTrackLoader.LoadTask(), cut, write(new File(dir, "h.gpx"), GPX.substring(0, GPX.indexOf("<trkpt lat=\"46.07\"") + 12)));
		// Loaded points are read from chunks only after promotePending moves them there.
		cut.promotePending();
		assertEquals(2, cut.chunks.get(0).items.size());
	}
}
