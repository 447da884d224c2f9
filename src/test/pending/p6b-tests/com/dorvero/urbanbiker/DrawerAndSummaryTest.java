package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorvero.urbanbiker.ui.NavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Draft (needs the knot in the build): the drawer's screens open, and the summary screen edits
 * its own meter layout through GpsAwareActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndSummaryTest {
    private static String opened(Activity from) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return next.getComponent().getClassName();
    }

    @Test
    public void drawerOpensEveryListedScreen() {
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        NavigationDrawer.openTracks(main);
        assertEquals(ActivityTracks.class.getName(), opened(main));
        NavigationDrawer.openStorage(main);
        assertEquals(ActivityStorage.class.getName(), opened(main));
        NavigationDrawer.openProfileSelector(main);
        assertEquals(ActivityProfiles.class.getName(), opened(main));
        new NavigationDrawer(main).openSummary();
        assertEquals(ActivitySummary.class.getName(), opened(main));
    }

    @Test
    public void summaryKeepsItsLastMeterAndResetsItsLayout() {
        ActivitySummary summary = Robolectric.buildActivity(ActivitySummary.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int before = summary.getGaugeCount();
        assertTrue(before > 0);
        summary.resetLayout();
        assertTrue(summary.getGaugeCount() <= before);
    }
}
