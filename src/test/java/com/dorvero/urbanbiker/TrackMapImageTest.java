package com.dorvero.urbanbiker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.tracking.TrackingManager;

/** The tracks screen renders the open ride's map with its summary into a PNG that it shares. */
@RunWith(RobolectricTestRunner.class)
public class TrackMapImageTest {
    @Test
    public void rideMapIsRenderedToAnImageAndShared() throws Exception {
        ActivityTracks tracks = TracksJobTest.openTracks(TracksJobTest.recordRides(1), 1);
        // A tap on the ride's row opens its sheet and map; the action bar then offers the screenshot.
        FromStart.tap(TracksJobTest.row(tracks, 0));
        FromStart.menuItem(tracks, 13);
        File dir = TrackingManager.getDataDir(tracks);
        assertTrue(FromStart.settleWithin(30, () -> {
            File[] files = dir.listFiles((d, name) -> name.endsWith("_ub_map_share.png"));
            try {
                return files != null && files.length == 1 && BitmapFactory.decodeFile(files[0].getPath()) != null;
            } catch (RuntimeException stillWriting) {
                return false;
            }
        }));
        Intent[] share = new Intent[1];
        assertTrue(FromStart.settleWithin(30, () -> (share[0] = shadowOf(tracks).getNextStartedActivity()) != null));
    }
}
