package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.ChartStorage;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.storage.GpxTrackLoader;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.map.MapController;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.prefs.LocationFix;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;
import lib.sublimis.utils.FileUtils;

/** Saved rides: a finished ride is saved and listed, opened with its summary and chart, renamed, deleted and shared. */
@RunWith(RobolectricTestRunner.class)
public class TracksJobTest
{
	/** The app's own threads are real: waits up to 5 s for the condition. */
	static boolean await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** Starts the app from its launcher and records a ride of 20 fixes 11 m apart, as TrackingManager hands them to its storage. */
	static void recordRide() throws Exception
	{
		Robolectric.buildActivity(ActivityLauncher.class).setup();
		assertTrue(await(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded()));
		final ChartStorage storage = ChartStorage.getInstance();
		storage.setRecordingEnabled(true);
		for (int i = 0; i < 20; i++)
		{
			final Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(46.0 + i * 0.0001);
			l.setLongitude(14.5);
			l.setTime(1_700_000_000_000L + i * 1000L);
			storage.addTrackPoint(i * 1_000_000_000L, l, 0, 11, ChartStorage.TrackPoint.PointFlag.None);
			TrackingManager.recordSpeed(i * 1_000_000_000L, 5 + i % 3);
		}
	}

	/** Saves the recorded ride as the app's finish-ride action does and opens the tracks list. */
	static ActivityTracks saveRideAndOpenTracks() throws Exception
	{
		recordRide();
		// Saved with no screen (the app's finish path with no activity): no review nudge may open.
		AppPrefs.setAppRatedByUser(true);
		TrackingManager.confirmTrackSave(ProfileManager.getCurrentUuid(), TrackingManager.getCurrentTrack(), null, null);
		assertTrue(await(() -> ChartStorage.getTrackFiles().size() == 1));
		return Robolectric.buildActivity(ActivityTracks.class).setup().get();
	}

	/** The first row of the list, once its ride's summary is read. */
	static View firstRow(ActivityTracks tracks) throws Exception
	{
		final ListView list = tracks.findViewById(R.id.tracksList);
		assertTrue(await(() -> list.getAdapter().getCount() > 0));
		final View row = list.getAdapter().getView(0, null, list);
		assertTrue(await(() -> ((TextView) row.findViewById(R.id.title)).getText().length() > 0));
		return row;
	}

	/** Saves a ride, opens the tracks list and selects the ride by a long press on its row. */
	static ActivityTracks selectSavedRide() throws Exception
	{
		final ActivityTracks tracks = saveRideAndOpenTracks();
		firstRow(tracks).performLongClick();
		return tracks;
	}

	@Test
	public void finishedRideIsListedAndOpensWithItsSummaryAndChart() throws Exception
	{
		final ActivityTracks tracks = saveRideAndOpenTracks();
		firstRow(tracks).performClick();
		final TextView device = tracks.findViewById(R.id.deviceNameRow).findViewById(R.id.valueColumn);
		assertTrue(await(() -> Build.MODEL.contentEquals(device.getText())));
		// Its chart is drawn from the series saved with it.
		final LineChart chart = tracks.findViewById(R.id.dataChart);
		assertTrue(await(() -> !chart.isEmpty()));
		chart.layout(0, 0, 400, 200);
		chart.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void renameThenDeleteARide() throws Exception
	{
		final ActivityTracks tracks = selectSavedRide();
		final File archive = ChartStorage.getTrackFiles().get(0);
		shadowOf(tracks).clickMenuItem(12);
		final AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.title)).setText("Lake loop");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> "Lake loop".equals(ChartStorage.loadInfo(new FileUtils.FileSet(new File[]{archive})).name)));

		firstRow(tracks).performLongClick();
		shadowOf(tracks).clickMenuItem(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> ChartStorage.getTrackFiles().isEmpty()));
	}

	@Test
	public void resumeASavedRideMakesItTheCurrentRideAgain() throws Exception
	{
		final ActivityTracks tracks = selectSavedRide();
		// Location off, as in a fresh app (with it on and no ride running, the app starts a ride first).
		AppPrefs.setGpsMode(2);
		shadowOf(tracks).clickMenuItem(6);
		// The ride's profile is the current one: the app asks once, then unpacks the ride into it.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(await(() -> ChartStorage.getTrackFiles().isEmpty()));
		final ChunkStore<LocationFix> store = new ChunkStore<>();
		ChartStorage.loadTrack(new GpxTrackLoader.LoadTask(), store, ChartStorage.trackFile());
		store.promotePending();
		assertEquals(20, store.chunks.get(0).items.size());
	}

	@Test
	public void aGpxFileChosenAsRouteInTheMapSettingsIsDrawnOnTheMap() throws Exception
	{
		final File gpx = File.createTempFile("route", ".gpx");
		final StringBuilder points = new StringBuilder();
		for (int i = 5; i <= 7; i++)
		{
			points.append("<trkpt lat=\"46.0").append(i).append("\" lon=\"14.5\"><time>2026-01-01T10:00:0").append(i).append("Z</time></trkpt>");
		}
		Files.write(gpx.toPath(), ("<gpx><trk><trkseg>" + points + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		Robolectric.buildActivity(ActivityLauncher.class).setup();
		assertTrue(await(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded()));
		final ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
			new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).setAction("com.dorvero.intent.action.settingsNew")).setup().get();
		for (int key : new int[]{R.string.pref_group_display_map_key, R.string.pref_map_routes_files_key})
		{
			((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefContainer)).findPreference(Prefs.getKey(key)).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Choose a file, then pick it.
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listChoices)).performItemClick(null, 0, 0);
		Intent picker;
		do
		{
			picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		}
		while (!Intent.ACTION_OPEN_DOCUMENT.equals(picker.getAction()));
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));

		// The ride screen's map, joined as ActivityMain joins it, draws the route.
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final MapView view = new MapView(host);
		host.setContentView(view);
		final MapController map = new MapController(host, null, null, true);
		map.setupMap(view, null, true);
		assertTrue(await(map::isMapReady));
		map.applyAllSettings2();
		assertTrue(await(() -> !map.getMap().getPolylines().isEmpty()));
		final List<LatLng> route = map.getMap().getPolylines().get(0).getPoints();
		assertEquals(3, route.size());
		assertEquals(46.07, route.get(2).latitude, 1e-9);
	}

	@Test
	public void summaryScreenShowsTheRideAndLeavesItsTotals() throws Exception
	{
		recordRide();
		final RideTotals ride = new RideTotals();
		ride.setDistance(12345);
		TrackingManager.setTrack(ride);
		final View screen = Robolectric.buildActivity(ActivitySummary.class).setup().get().getWindow().getDecorView();
		RideScreenTest.settle(() -> RideScreenTest.drawnText(screen).contains("12345"));
		// Its meters show the ride's distance, and its refreshes read the ride's totals: they leave them as they were.
		assertTrue(RideScreenTest.drawnText(screen), RideScreenTest.drawnText(screen).contains("12345"));
		assertEquals(12345, TrackingManager.getStats().getDistance(), 1e-9);
	}

	@Test
	public void shareARideAsGpx() throws Exception
	{
		final ActivityTracks tracks = selectSavedRide();
		shadowOf(tracks).clickMenuItem(2);
		// Share, then the GPX of the ride (each dialog's first choice).
		for (int i = 0; i < 2; i++)
		{
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The launcher opened ActivityMain before.
		Intent chooser;
		do
		{
			chooser = shadowOf(tracks).getNextStartedActivity();
		}
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());

		// The shared content URI names the GPX taken out of the ride's archive into the app's files.
		final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.dorvero.urbanbiker.fileprovider", uri.getAuthority());
		final File copy = new File(TrackingManager.getDataDir(tracks), uri.getLastPathSegment());
		final ChunkStore<LocationFix> store = new ChunkStore<>();
		ChartStorage.loadTrack(new GpxTrackLoader.LoadTask(), store, copy);
		store.promotePending();
		assertEquals(20, store.chunks.get(0).items.size());
	}
}
