package com.dorvero.urbanbiker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import app.tracking.LicenseManager;

/**
 * The licence screens show the products unpaid; a purchase attempt and a rewarded ad find no
 * store and no ad, so locked features stay locked; the ad gate goes on without an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreensTest {
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void licencesScreenShowsTheProductsUnpaid() throws Exception {
        final ActivityLicenses activity = Robolectric.buildActivity(ActivityLicenses.class).setup().get();
        idle();

        final ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        final ImageView yearly = activity.findViewById(R.id.ultimateYrIcon);
        assertEquals(R.drawable.play_store, shadowOf(yearly.getDrawable()).getCreatedFromResId());

        pager.setCurrentItem(1);
        idle();
        final ImageView pro = activity.findViewById(R.id.proIcon);
        assertEquals(R.drawable.play_store, shadowOf(pro.getDrawable()).getCreatedFromResId());
        assertFalse(LicenseManager.hasAnyLicense());
    }

    @Test
    public void purchaseAndRewardedAdAnswerUnpaid() throws Exception {
        final DialogLicenses dialog = Robolectric.buildActivity(DialogLicenses.class).setup().get();
        idle();

        dialog.findViewById(R.id.ultimateYrLayout).performClick();
        dialog.findViewById(R.id.proLayout).performClick();
        dialog.findViewById(R.id.mapboxLayout).performClick();
        idle();
        assertFalse(LicenseManager.hasAnyLicense());
        assertFalse(LicenseManager.hasMapbox());

        dialog.findViewById(R.id.rewardedAdLayout).performClick();
        idle();
        assertFalse(LicenseManager.isRewarded());
        assertEquals(dialog.getString(R.string.generalError), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.adLoading).getVisibility());
    }

    @Test
    public void adGateGoesOnWithoutAnAd() {
        final AtomicBoolean went = new AtomicBoolean(false);
        AdManager.showAdOrRun(Robolectric.buildActivity(ActivityLicenses.class).get(), () -> went.set(true));
        assertTrue(went.get());
    }
}
