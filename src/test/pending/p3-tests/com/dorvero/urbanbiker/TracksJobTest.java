package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import com.dorvero.urbanbiker.storage.ChartStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.UUID;

import app.tracking.ProfileManager;

/** A recorded ride is saved and appears in the tracks list. (Kept out of src/test until ActivityTracks compiles.) */
@RunWith(RobolectricTestRunner.class)
public class TracksJobTest
{
	@Test
	public void savedRideAppearsInTheTracksList()
	{
		ChartStorage storage = ChartStorage.getInstance();
		storage.setRecordingEnabled(true);
		for (int i = 0; i < 3; i++)
		{
			Location fix = new Location("gps");
			fix.setLatitude(46.05 + i * 0.001);
			fix.setLongitude(14.5);
			fix.setTime(1767261600000L + i * 1000L);
			storage.addTrackPoint(i * 1_000_000_000L, fix, 0, 100, ChartStorage.TrackPoint.PointFlag.None);
		}
		UUID profile = ProfileManager.getCurrentUuid();
		assertTrue(storage.export(profile, null));

		ActivityTracks tracks = Robolectric.buildActivity(ActivityTracks.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = tracks.findViewById(R.id.tracksList);
		assertEquals(1, list.getAdapter().getCount());
	}
}
