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

/** The tracks screen renders the selected ride's map with its summary into a PNG that it shares. */
@RunWith(RobolectricTestRunner.class)
public class TrackMapImageTest {
    @Test
    public void rideMapIsRenderedToAnImageAndShared() throws Exception {
        ActivityTracks tracks = TracksJobTest.selectRecordedRide();
        shadowOf(tracks).clickMenuItem(13);
        File dir = TrackingManager.getDataDir(tracks);
        assertTrue(TracksJobTest.await(() -> {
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
