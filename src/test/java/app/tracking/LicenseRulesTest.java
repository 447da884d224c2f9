package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorvero.urbanbiker.storage.AppPrefs;

import app.prefs.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * The licence rules: a stored licensed flag does not outlive the store's answer, a pending
 * purchase grants nothing, a completed one grants its licence and is acknowledged; the unlicensed
 * nag comes every seventh day the app is started on, however often it is started that day.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    private static void sync() throws InterruptedException {
        LicenseManager.init(RuntimeEnvironment.getApplication(), false);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        return new Purchase("{\"productIds\":[\"" + sku + "\"],\"purchaseToken\":\"token-" + sku
                + "\",\"purchaseState\":" + state + ",\"productType\":\"subs\"}", "");
    }

    /** The licence state is static: it is put back so that other tests start unpaid. */
    @After
    public void tearDown() throws Exception {
        BillingClient.setTestPurchases(null);
        LicenseManager.resetState();
        final Field type = LicenseManager.class.getDeclaredField("licenseType");
        type.setAccessible(true);
        type.setInt(null, 0);
        final Field owned = LicenseManager.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<?>) owned.get(null)).clear();
        AppPrefs.setAppLicensed(false);
        AppPrefs.setAppLicenseType(0);
        AppPrefs.setLicenseMapbox(false);
        AppPrefs.setLicenseThunderforest(false);
        AppPrefs.setLicenseHere(false);
        AppPrefs.setLicenseMaptiler(false);
    }

    @Test
    public void storedFlagAndPendingPurchaseGrantNothing() throws Exception {
        AppPrefs.setAppLicensed(true);
        AppPrefs.setAppLicenseType(2);
        BillingClient.setTestPurchases(Collections.singletonList(purchase("license.total", Purchase.PurchaseState.PENDING)));
        sync();

        for (int i = 0; i < 5; i++) {
            LicenseManager.checkLicense(false);
        }
        assertFalse(LicenseManager.checkLicense(false));
        assertFalse(AppPrefs.isAppLicensed());
        assertFalse(LicenseManager.hasTotal());
        assertFalse(LicenseManager.ownsSku("license.total"));
    }

    @Test
    public void completedPurchaseGrantsItsLicence() throws Exception {
        final Purchase total = purchase("license.total", Purchase.PurchaseState.PURCHASED);
        BillingClient.setTestPurchases(Arrays.asList(total));
        sync();

        assertTrue(LicenseManager.ownsSku("license.total"));
        assertTrue(LicenseManager.hasTotal());
        assertTrue(LicenseManager.hasMapbox());
        assertTrue(total.isAcknowledged());
    }

    @Test
    public void nagCountsDaysNotLaunches() {
        assertTrue(LicenseManager.maybePromptWithOption(null, true));
        // Seven launches on one day: the day counter moves once, the launch count reaches a multiple of 7.
        do {
            AppSettings.checkStartup();
            AppSettings.incrementAppLaunchCount();
        } while (AppSettings.getAppLaunchCount() % 7 != 0);
        assertEquals(1, AppSettings.getDayCounter());
        assertFalse(LicenseManager.maybePromptWithOption(null, true));
    }
}
