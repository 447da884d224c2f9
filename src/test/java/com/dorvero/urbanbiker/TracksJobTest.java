package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import app.prefs.Prefs;
import lib.sublimis.utils.FileUtils;
import app.tracking.TrackingManager;

/**
 * Saved rides, from the start: two rides recorded with the ride button and GPS fixes, each stopped
 * while paused and saved by the next ride's New, then the tracks screen from the drawer: edit a ride's
 * name and its note, open its sheet and chart, view it with another app, share both as GPX and delete
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksJobTest
{
	/**
	 * Starts the app and records {@code rides} rides of 20 fixes, 5.6 m a second, each saved as a user
	 * does: the ride button held to pause, the Stop button it then shows, and the ride button again,
	 * whose prompt offers to resume the stopped ride or start anew: "New" (tapped twice: a first tap
	 * only selects it) saves it and starts the next ride, which records on.
	 */
	static ActivityMain recordRides(int rides) throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		FromStart.startRide(main);
		double latitude = 46.0;
		for (int n = 0; n < rides; n++)
		{
			assertTrue("ride " + (n + 1) + " records", FromStart.settle(TrackingManager::isTrackingActive));
			latitude = FromStart.ride(latitude, 20, 0.00005);
			final int saved = ChartStorage.getTrackFiles().size();
			FromStart.saveRide(main);
			FromStart.startService();
			assertTrue("ride " + (n + 1) + " is saved", FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() > saved));
		}
		return main;
	}

	/** Opens the tracks screen with the drawer's "Tracks history" and waits for its {@code rows} rows. */
	static ActivityTracks openTracks(ActivityMain main, int rows) throws Exception
	{
		assertTrue(FromStart.drawerRow(main, 3));
		final ActivityTracks tracks = (ActivityTracks) FromStart.next(main);
		// The list is read in the background: it settles on one row a ride, each with its summary (and
		// a last row that asks for storage access).
		final ListView list = tracks.findViewById(R.id.tracksList);
		assertTrue(FromStart.settleWithin(30, () -> list.getAdapter() != null && list.getAdapter().getCount() >= rows
			&& IntStream.range(0, rows).allMatch(i -> ((ActivityTracks.TrackEntry) list.getAdapter().getItem(i)).trackFile != null)));
		return tracks;
	}

	/** A row of the tracks list as the screen shows it, once its ride's summary is read. */
	static View row(ActivityTracks tracks, int position) throws Exception
	{
		final ListView list = tracks.findViewById(R.id.tracksList);
		final View[] row = new View[1];
		assertTrue(FromStart.settleWithin(30, () -> text(row[0] = FromStart.row(list, position), R.id.title).length() > 0));
		return row[0];
	}

	/** Records one ride, opens the tracks screen and selects the ride by a long press on its row. */
	static ActivityTracks selectRecordedRide() throws Exception
	{
		final ActivityTracks tracks = openTracks(recordRides(1), 1);
		FromStart.longPress(row(tracks, 0));
		return tracks;
	}

	/** The edit dialog of the selected ride, from the button bar: types a name and a note (null leaves the field as shown) and saves. */
	private static void edit(ActivityTracks tracks, String name, String note)
	{
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		FromStart.tap(tracks.findViewById(R.id.buttonEdit));
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(before, dialog);
		if (name != null)
		{
			((EditText) FromStart.seen(dialog.findViewById(R.id.title))).setText(name);
		}
		if (note != null)
		{
			((EditText) FromStart.seen(dialog.findViewById(R.id.notes))).setText(note);
		}
		FromStart.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	interface Press
	{
		void run() throws Exception;
	}

	/** The share dialog: picks a choice of its list and presses OK; returns the Intent the app sent. */
	private static Intent share(ActivityTracks tracks, Press press, int choice, int choices) throws Exception
	{
		shadowOf(tracks).clearNextStartedActivities();
		press.run();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView list = dialog.findViewById(R.id.listChoices);
		assertEquals(choices, list.getAdapter().getCount());
		// A tap on the choice already checked confirms at once.
		if (list.getCheckedItemPosition() != choice)
		{
			FromStart.tapRow(list, choice);
		}
		FromStart.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		final Intent[] chooser = new Intent[1];
		assertTrue(FromStart.settleWithin(30, () -> (chooser[0] = shadowOf(tracks).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The latitudes of the points of the GPX file behind a URI the app shared from its files. */
	private static List<Double> gpx(Activity activity, Uri uri) throws Exception
	{
		assertEquals("com.dorvero.urbanbiker.fileprovider", uri.getAuthority());
		final String text = new String(java.nio.file.Files.readAllBytes(new File(TrackingManager.getDataDir(activity), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
		final List<Double> latitudes = new ArrayList<>();
		for (final Matcher m = Pattern.compile("<trkpt lat=\"(-?[0-9.]+)\"").matcher(text); m.find(); )
		{
			latitudes.add(Double.parseDouble(m.group(1)));
		}
		return latitudes;
	}

	/** The values of a chart saved in a ride's archive (the y of each point its SVG draws). */
	private static List<Double> chart(File archive, String name) throws Exception
	{
		final List<Double> values = new ArrayList<>();
		try (ZipFile zip = new ZipFile(archive))
		{
			if (zip.getEntry(name) == null)
			{
				return values;
			}
			final String svg = new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
			final Matcher m = Pattern.compile("(-?[0-9.]+),(-?[0-9.]+)\\s").matcher(svg.substring(0, Math.max(0, svg.indexOf("<!--")) > 0 ? svg.indexOf("<!--") : svg.length()));
			while (m.find())
			{
				values.add(Double.parseDouble(m.group(2)));
			}
		}
		return values;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	@Config(instrumentedPackages = "tracks.speed") // its own sandbox: a new process, not the other test's app
	public void speedChartIsLabelledInKmh() throws Exception
	{
		recordRides(1);
		// The ride's steady 5.55 m/s is 20 km/h: the speed chart's value labels reach about that.
		try (ZipFile zip = new ZipFile(ChartStorage.getTrackFiles().get(0)))
		{
			final String svg = new String(zip.getInputStream(zip.getEntry("distance-speed.svg")).readAllBytes(), StandardCharsets.UTF_8);
			final Matcher m = Pattern.compile("\"markerVal\"[^>]*>(-?[0-9.]+)").matcher(svg);
			double top = 0;
			while (m.find())
			{
				top = Math.max(top, Double.parseDouble(m.group(1)));
			}
			assertTrue("top label " + top, top > 15 && top < 40);
		}
	}

	@Test
	@Config(instrumentedPackages = "tracks.start") // its own sandbox: a new process, not the other tests' app
	public void aSavedRideIsFiledAndNamedByItsStart() throws Exception
	{
		final ActivityTracks tracks = openTracks(recordRides(1), 1);
		final File archive = ChartStorage.getTrackFiles().get(0);
		// The ride began at its first fix (its summary's start, the sheet's "started" row), not at the
		// last write of its track some seconds later.
		final long start = ChartStorage.loadInfo(new FileUtils.FileSet(new File[]{archive})).bounds.firstActivityDate;
		assertEquals(String.format(Locale.US, "%1$tY%1$tm%1$td-%1$tH%1$tM%1$tS.track.zip", start), archive.getName());
		assertEquals(String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM", start), text(row(tracks, 0), R.id.title));
	}

	@Test
	public void twoRidesAreEditedChartedSharedAsGpxAndViewed() throws Exception
	{
		final ActivityTracks tracks = openTracks(recordRides(2), 2);
		// The newest ride comes first.
		final File second = ((ActivityTracks.TrackEntry) ((ListView) tracks.findViewById(R.id.tracksList)).getAdapter().getItem(0)).source.getFile();

		// Its name only, then its note only: each edit keeps the other field.
		FromStart.longPress(row(tracks, 0));
		edit(tracks, "Lake loop", null);
		// The list shows the new name once it is read again.
		assertTrue(FromStart.settleWithin(30, () -> "Lake loop".equals(text(FromStart.row(tracks.findViewById(R.id.tracksList), 0), R.id.title))));
		// The list read again holds the ride unselected: a long press selects it again.
		FromStart.longPress(row(tracks, 0));
		edit(tracks, null, "Windy");
		assertTrue(FromStart.settleWithin(30, () -> "Windy".equals(text(FromStart.row(tracks.findViewById(R.id.tracksList), 0), R.id.notes))));
		assertEquals("Lake loop", text(row(tracks, 0), R.id.title));

		// Its charts: the speed chart holds the ride's speed (5.55 m/s), and the altitude (300 m) is
		// charted as altitude, not as power.
		final List<Double> speeds = chart(second, "distance-speed.svg");
		assertTrue(speeds.toString(), !speeds.isEmpty() && speeds.stream().allMatch(v -> v > 4 && v < 25));
		assertTrue(chart(second, "distance-power.svg").stream().noneMatch(v -> v > 250));

		// Its sheet opens with its chart, and the ride is "viewed with" another app: its GPX is handed
		// to a viewer (the second of the two choices offered for one ride).
		FromStart.tap(row(tracks, 0));
		final LineChart chart = tracks.findViewById(R.id.dataChart);
		assertTrue(FromStart.settleWithin(30, () -> !chart.isEmpty()));
		// The sheet shows the ride's name, note and top speed (5.55 m/s).
		final String sheet = FromStart.drawnText(tracks.findViewById(R.id.bottomSheet)).replace('\u00a0', ' ');
		assertTrue(sheet, sheet.contains("Lake loop") && sheet.contains("Windy") && sheet.contains("20.0 km/h"));
		// Its efficacy row reads the ride's efficiency in per cent, about the value its efficiency chart
		// ends at (100 % on this steady ride, 98.6 % seen once), and the energy model's efficiency row the
		// default 25 %.
		final String efficacy = text(tracks.findViewById(R.id.efficacyRow), R.id.valueColumn).replace('\u00a0', ' ');
		final List<Double> efficiencies = chart(second, "distance-effic.svg");
		assertTrue(efficacy + " " + efficiencies, efficacy.matches("[\\d.]+ %") && !efficiencies.isEmpty());
		final double percent = Double.parseDouble(efficacy.substring(0, efficacy.indexOf(' ')));
		assertEquals(efficacy + " " + efficiencies, efficiencies.get(efficiencies.size() - 1), percent, 5);
		assertEquals("25 %", text(tracks.findViewById(R.id.efficiencyRow), R.id.valueColumn).replace('\u00a0', ' '));
		final Intent view = share(tracks, () -> FromStart.menuItem(tracks, 2), 1, 2);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/gpx", view.getType());
		// The second ride's points: north of where the first ended.
		final List<Double> viewed = gpx(tracks, view.getData());
		assertTrue(viewed.toString(), viewed.size() >= 5 && viewed.stream().allMatch(latitude -> latitude > 46.001));
		// Back on the expanded sheet collapses it, and Back again closes the ride: the list shows
		// without the map, and the rider scrolls it to open the first ride.
		final MapView map = tracks.findViewById(R.id.mapView);
		tracks.onBackPressed();
		FromStart.settle(() -> false);
		tracks.onBackPressed();
		assertTrue(FromStart.settle(() -> !map.isShown()));
		((ListView) tracks.findViewById(R.id.tracksList)).setSelection(1);
		FromStart.tap(row(tracks, 1));

		// "Center on map" collapses the sheet over the screen's map (the rows here show none of their
		// own), which shows that ride alone, drawn once, its line and its outline, in the app's track colour.
		FromStart.menuItem(tracks, 7);
		FromStart.seen(map);
		assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
		final GoogleMap[] shown = new GoogleMap[1];
		map.getMapAsync(m -> shown[0] = m);
		// The ride is loaded in the background; a second load in the next 5 s would draw it again.
		assertTrue(FromStart.settleWithin(30, () -> shown[0] != null && !shown[0].getPolylines().isEmpty()));
		FromStart.settle(() -> false);
		final List<Polyline> lines = shown[0].getPolylines();
		assertEquals(2, lines.size());
		assertTrue(lines.stream().allMatch(line -> line.getColor() == Prefs.getMapTrackColor() && line.getPoints().size() >= 5
			&& line.getPoints().stream().allMatch(p -> p.latitude < 46.00102)));
		// Back on the collapsed sheet closes the ride.
		tracks.onBackPressed();
		assertTrue(FromStart.settle(() -> !map.isShown()));

		// Both rides shared as GPX (the first of the two choices offered for several rides): one
		// file each. The list is put in select mode and all its rides selected.
		FromStart.menuItem(tracks, 3);
		FromStart.menuItem(tracks, 4);
		final Intent send = share(tracks, () -> FromStart.tap(tracks.findViewById(R.id.buttonShare)), 0, 2);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		final ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		final List<Double> a = gpx(tracks, uris.get(0)), b = gpx(tracks, uris.get(1));
		assertTrue(a.size() >= 5 && b.size() >= 5);
		assertNotEquals(a.get(0), b.get(0), 1e-6);

		// Both rides deleted: several rides are deleted once the rider types the code the dialog shows.
		FromStart.menuItem(tracks, 5);
		final AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) FromStart.seen(delete.findViewById(R.id.value))).setText(((TextView) FromStart.seen(delete.findViewById(R.id.pinCode))).getText());
		FromStart.tap(delete.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().isEmpty()));
	}
}
