package com.dorvero.urbanbiker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking.LicenseManager;

/**
 * The licences screen as the drawer's licence row opens it: the "Other licenses" tab names each
 * product row, and a purchase finds no store, so nothing is licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {
    @Test
    public void otherLicencesTabNamesItsRowsAndAPurchaseGrantsNothing() throws Exception {
        final ActivityMain main = FromStart.start();
        FromStart.drawerRow(main, 666);

        final ActivityLicenses licences = (ActivityLicenses) FromStart.next(main);
        final ViewPager pager = licences.findViewById(R.id.pager);
        assertEquals(licences.getString(R.string.otherLicenses), pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        assertTrue(FromStart.settlePatiently(() -> licences.findViewById(R.id.maptilerLayout) != null && licences.findViewById(R.id.maptilerLayout).getWidth() > 0));

        final int[][] rows = {
            {R.id.proPlusLayout, R.string.proPlusLicenseLabel}, {R.id.proLayout, R.string.proLicenseLabel},
            {R.id.thunderforestLayout, R.string.thunderforestMapsLabel}, {R.id.mapboxLayout, R.string.mapboxMapsLabel},
            {R.id.hereLayout, R.string.hereMapsLabel}, {R.id.maptilerLayout, R.string.maptilerMapsLabel},
        };
        for (int[] r : rows) {
            final String text = FromStart.drawnText(licences.findViewById(r[0]));
            assertTrue(text, text.startsWith(licences.getString(r[1])));
        }

        licences.findViewById(R.id.proLayout).performClick();
        FromStart.settle(() -> false);
        assertFalse(LicenseManager.hasAnyLicense());
    }
}
