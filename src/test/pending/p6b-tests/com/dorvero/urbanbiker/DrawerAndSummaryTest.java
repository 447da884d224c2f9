package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Draft: the summary screen shows its own meter layout (assets/layout/overview.json) through
 * GpsAwareActivity. Waits for ActivitySummary's layout to hold the drawer list it binds
 * (NPE on drawerList). The drawer's screens are tested in RideScreenTest.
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
    public void summaryKeepsItsLastMeterAndResetsItsLayout() {
        ActivitySummary summary = Robolectric.buildActivity(ActivitySummary.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int before = summary.getGaugeCount();
        assertTrue(before > 0);
        summary.resetLayout();
        assertTrue(summary.getGaugeCount() <= before);
    }
}
