package com.dorvero.urbanbiker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dorvero.urbanbiker.ActivityLauncher;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The licences screen: as the drawer's licence row opens it, its "Other licenses" tab names each product row; and
 * as the app opens it for an unlicensed user, on the days its day counter says.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {
    @Test
    public void otherLicencesTabNamesItsRows() throws Exception {
        final ActivityMain main = FromStart.start();
        assertTrue(FromStart.drawerRow(main, 666));

        final ActivityLicenses licences = (ActivityLicenses) FromStart.next(main);
        final ViewPager pager = FromStart.seen(licences.findViewById(R.id.pager));
        assertEquals(licences.getString(R.string.otherLicenses), pager.getAdapter().getPageTitle(1).toString());
        // The rider swipes the pager from right to left; the second page slides in as the screen draws its frames.
        final float y = pager.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - 0.1f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        final View decor = licences.getWindow().getDecorView();
        final Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(FromStart.settlePatiently(() -> {
            decor.draw(frame);
            return pager.getCurrentItem() == 1 && pager.getScrollX() == pager.getWidth() && licences.findViewById(R.id.maptilerLayout) != null;
        }));

        final int[][] rows = {
            {R.id.proPlusLayout, R.string.proPlusLicenseLabel}, {R.id.proLayout, R.string.proLicenseLabel},
            {R.id.thunderforestLayout, R.string.thunderforestMapsLabel}, {R.id.mapboxLayout, R.string.mapboxMapsLabel},
            {R.id.hereLayout, R.string.hereMapsLabel}, {R.id.maptilerLayout, R.string.maptilerMapsLabel},
        };
        for (int[] r : rows) {
            // The rider scrolls the page to the row.
            final View row = licences.findViewById(r[0]);
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
            final String text = FromStart.drawnText(FromStart.seen(row));
            assertTrue(text, text.startsWith(licences.getString(r[1])));
        }
    }

    /** Whether the ride screen opened the licences screen since last asked; a user who sees it goes back. */
    private static boolean licencesOpened(ActivityMain main) throws InterruptedException {
        boolean opened = false;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && ActivityLicenses.class.getName().equals(next.getComponent().getClassName())) {
                final ActivityController<ActivityLicenses> licences = Robolectric.buildActivity(ActivityLicenses.class, next).setup();
                assertEquals(licences.get().getWindow().getDecorView(), FromStart.frontWindow());
                licences.get().onBackPressed();
                licences.pause().stop().destroy();
                opened = true;
            }
        }
        return opened;
    }

    /**
     * A new user (no licence, the GPS not granted) comes back to the ride screen once a day for eight days, the app
     * staying on through each day (its tracking loop's periodic cleanup runs): the app opens the licences screen on
     * the first day and the eighth, when its day counter reads 0 and 7, and on no day in between.
     */
    @Test
    @Config(instrumentedPackages = "app.prefs") // the day counter reads the device's clock (Robolectric's) for the date
    public void theLicencePromptComesOnTheDaysTheDayCounterSays() throws Exception {
        // The device's date: noon on 1 January 2025, then on each next day.
        final Calendar date = Calendar.getInstance();
        date.clear();
        date.set(2025, Calendar.JANUARY, 1, 12, 0);
        assertTrue(SystemClock.setCurrentTimeMillis(date.getTimeInMillis()));

        // The start, as FromStart.start, keeping the ride screen's lifecycle to play the user's leaving and coming back.
        final ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        final Intent[] next = new Intent[1];
        FromStart.settle(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        final ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, next[0]).setup();
        FromStart.settle(() -> FromStart.count(main.get().getWindow().getDecorView(), MeterView.class) > 0);
        FromStart.settle(() -> false);

        final StringBuilder days = new StringBuilder();
        for (int day = 1; day <= 8; day++) {
            // Home, then back to the ride screen (the next day from the second on).
            main.pause().stop();
            if (day > 1) {
                date.add(Calendar.DAY_OF_MONTH, 1);
                assertTrue(SystemClock.setCurrentTimeMillis(date.getTimeInMillis()));
            }
            main.restart().resume(); // restart() starts it as Android does
            FromStart.settle(() -> false);
            days.append(licencesOpened(main.get()) ? 'P' : '-');
            // Half a minute on: the tracking loop's periodic cleanup runs.
            assertTrue(SystemClock.setCurrentTimeMillis(date.getTimeInMillis() + 31_000L));
            FromStart.settle(() -> false);
        }
        assertEquals("P------P", days.toString());
    }
}
