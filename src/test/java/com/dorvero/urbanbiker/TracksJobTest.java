package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.GpxTrackLoader;
import com.dorvero.urbanbiker.storage.TrackInfo;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import app.prefs.LocationFix;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import lib.sublimis.utils.FileUtils;

/**
 * Saved rides, from the start: two rides recorded with the ride button and GPS fixes and ended with
 * the finish button, then the tracks screen from the drawer: edit a ride's name and its note, open its
 * sheet and chart, view it with another app, share both as GPX and delete them.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksJobTest
{
	/** The app's own threads are real: waits up to 30 s of real time for the condition. */
	static boolean await(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Starts the app and records {@code rides} rides of 20 fixes, 5.6 m a second, each ended with the
	 * finish button. A ride after the first starts with the ride button; when the app asks whether to
	 * resume, the rider picks "New" (tapped twice: a first tap only selects it).
	 */
	static ActivityMain recordRides(int rides) throws Exception
	{
		FromStart.grantLocation();
		final ActivityMain main = FromStart.start();
		double latitude = 46.0;
		for (int n = 0; n < rides; n++)
		{
			final int saved = ChartStorage.getTrackFiles().size();
			if (n == 0)
			{
				FromStart.startRide(main);
			}
			else
			{
				shadowOf(main).clearNextStartedActivities();
				main.findViewById(R.id.gpsButtonLayout).performClick();
				final Intent[] prompt = new Intent[1];
				FromStart.settle(() -> (prompt[0] = shadowOf(main).getNextStartedActivity()) != null);
				if (prompt[0] != null && DialogResumePrompt.class.getName().equals(prompt[0].getComponent().getClassName()))
				{
					final View fresh = Robolectric.buildActivity(DialogResumePrompt.class, prompt[0]).setup().get().findViewById(R.id.buttonNew);
					fresh.performClick();
					fresh.performClick();
				}
				FromStart.startService();
			}
			assertTrue("ride " + (n + 1) + " records", FromStart.settle(TrackingManager::isTrackingActive));
			latitude = FromStart.ride(latitude, 20, 0.00005);
			main.findViewById(R.id.finishButton).performClick();
			assertTrue("ride " + (n + 1) + " is saved (a ride after a finished one records only once the resume prompt's New restarts recording: issue 16)", FromStart.settleWithin(30, () -> ChartStorage.getTrackFiles().size() > saved));
		}
		return main;
	}

	/** Opens the tracks screen with the drawer's "Tracks history" and waits for its {@code rows} rows. */
	static ActivityTracks openTracks(ActivityMain main, int rows) throws Exception
	{
		final ListView drawer = main.findViewById(R.id.main_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			if (drawer.getAdapter().getItemId(i) == 3)
			{
				drawer.performItemClick(null, i, 3);
			}
		}
		final ActivityTracks tracks = (ActivityTracks) FromStart.next(main);
		// The list is read in the background: it settles on one row a ride, each with its summary (and
		// a last row that asks for storage access).
		final android.widget.ArrayAdapter<ActivityTracks.TrackEntry> list = ActivityTracks.getAdapter(tracks);
		assertTrue(FromStart.settleWithin(30, () -> list.getCount() >= rows && ChartStorage.getTrackFiles().size() == rows
			&& IntStream.range(0, rows).allMatch(i -> list.getItem(i).trackFile != null)));
		return tracks;
	}

	/** A row of the list, once its ride's summary is read. */
	static View row(ActivityTracks tracks, int position) throws Exception
	{
		final ListView list = tracks.findViewById(R.id.tracksList);
		final View row = list.getAdapter().getView(position, null, list);
		assertTrue(await(() -> ((TextView) row.findViewById(R.id.title)).getText().length() > 0));
		return row;
	}

	/** Records one ride, opens the tracks screen and selects the ride by a long press on its row. */
	static ActivityTracks selectRecordedRide() throws Exception
	{
		final ActivityTracks tracks = openTracks(recordRides(1), 1);
		row(tracks, 0).performLongClick();
		return tracks;
	}

	private static TrackInfo info(File archive)
	{
		return ChartStorage.loadInfo(new FileUtils.FileSet(archive));
	}

	/** The edit dialog of the selected ride: types a name and a note (null leaves the field as shown) and saves. */
	private static void edit(ActivityTracks tracks, String name, String note)
	{
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(tracks).clickMenuItem(12);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(before, dialog);
		if (name != null)
		{
			((EditText) dialog.findViewById(R.id.title)).setText(name);
		}
		if (note != null)
		{
			((EditText) dialog.findViewById(R.id.notes)).setText(note);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The share dialog: picks a choice of its list and presses OK; returns the Intent the app sent. */
	private static Intent share(ActivityTracks tracks, int choice, int choices) throws Exception
	{
		shadowOf(tracks).clearNextStartedActivities();
		shadowOf(tracks).clickMenuItem(2);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView list = dialog.findViewById(R.id.listChoices);
		assertEquals(choices, list.getAdapter().getCount());
		// A tap on the choice already checked confirms at once.
		if (list.getCheckedItemPosition() != choice)
		{
			list.performItemClick(null, choice, choice);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] chooser = new Intent[1];
		assertTrue(FromStart.settleWithin(30, () -> (chooser[0] = shadowOf(tracks).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The points of the GPX file behind a URI the app shared from its files. */
	private static List<LocationFix> gpx(Activity activity, Uri uri)
	{
		assertEquals("com.dorvero.urbanbiker.fileprovider", uri.getAuthority());
		final ChunkStore<LocationFix> store = new ChunkStore<>();
		ChartStorage.loadTrack(new GpxTrackLoader.LoadTask(), store, new File(TrackingManager.getDataDir(activity), uri.getLastPathSegment()));
		store.promotePending();
		final List<LocationFix> points = new ArrayList<>();
		store.chunks.forEach(chunk -> points.addAll(chunk.items));
		return points;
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

	@Test
	public void twoRidesAreEditedChartedSharedAsGpxAndViewed() throws Exception
	{
		final ActivityTracks tracks = openTracks(recordRides(2), 2);
		// The newest ride comes first.
		final android.widget.ArrayAdapter<ActivityTracks.TrackEntry> list = ActivityTracks.getAdapter(tracks);
		final File second = list.getItem(0).source.getFile();

		// Its name only, then its note only: each edit keeps the other field.
		row(tracks, 0).performLongClick();
		edit(tracks, "Lake loop", null);
		assertTrue(await(() -> "Lake loop".equals(info(second).name)));
		// The list shows the new name once it is read again; the ride is selected for the next edit.
		assertTrue(FromStart.settleWithin(30, () -> list.getCount() >= 2 && list.getItem(0).trackFile != null && "Lake loop".equals(list.getItem(0).trackFile.name)));
		if (!list.getItem(0).selected)
		{
			row(tracks, 0).performLongClick();
		}
		edit(tracks, null, "Windy");
		assertTrue(await(() -> "Windy".equals(info(second).comment)));
		assertEquals("Lake loop", info(second).name);

		// The saved ride keeps its own figures: its speed, and its profile's rider.
		final TrackInfo saved = info(second);
		assertTrue(saved.stats.averageSpeed > 5);
		assertEquals(saved.bounds.getAverageSpeed(), saved.stats.averageSpeed, 1e-9);
		assertEquals(Prefs.getWeightRider(ProfileManager.getCurrentUuid(), Prefs.getWeightRider()), saved.stats.riderMass, 1e-9);
		assertTrue(saved.stats.riderMass > 0);
		// Its charts: the speed chart holds the ride's speed (5.55 m/s), and the altitude (300 m) is
		// charted as altitude, not as power.
		final List<Double> speeds = chart(second, "distance-speed.svg");
		assertTrue(speeds.toString(), !speeds.isEmpty() && speeds.stream().allMatch(v -> v > 4 && v < 25));
		assertTrue(chart(second, "distance-power.svg").stream().noneMatch(v -> v > 250));

		// Its sheet opens with its chart, and the ride is "viewed with" another app: its GPX is handed
		// to a viewer (the second of the two choices offered for one ride).
		row(tracks, 0).performClick();
		final LineChart chart = tracks.findViewById(R.id.dataChart);
		assertTrue(await(() -> !chart.isEmpty()));
		final Intent view = share(tracks, 1, 2);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/gpx", view.getType());
		final List<LocationFix> viewed = gpx(tracks, view.getData());
		assertTrue(viewed.toString(), viewed.size() >= 5);

		// Both rides shared as GPX (the first of the two choices offered for several rides): one
		// file each.
		shadowOf(tracks).clickMenuItem(20);
		shadowOf(tracks).clickMenuItem(4);
		final Intent send = share(tracks, 0, 2);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		final ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertNotEquals(uris.get(0), uris.get(1));
		final List<LocationFix> a = gpx(tracks, uris.get(0)), b = gpx(tracks, uris.get(1));
		assertTrue(a.size() >= 5 && b.size() >= 5);
		assertNotEquals(a.get(0).getLatitude(), b.get(0).getLatitude(), 1e-6);

		// Both rides deleted.
		shadowOf(tracks).clickMenuItem(4);
		shadowOf(tracks).clickMenuItem(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> ChartStorage.getTrackFiles().isEmpty()));
	}
}
