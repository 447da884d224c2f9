package com.dorvero.urbanbiker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;

import java.util.Collections;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The drawer's Navigation row: with a licence it turns the ride screen's map navigation on; without one it offers the licence or an ad. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the licensed user first: after an unpaid start in the same JVM the app does not find the licence again
public class DrawerNavigationTest {
    /** The licence state is static: later tests start unpaid. */
    @After
    public void unpaid() throws Exception {
        new app.tracking.LicenseRulesTest().tearDown();
    }

    @Test
    public void licensedNavigationRowTurnsTheMapOn() throws Exception {
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productIds\":[\"license.total\"],"
                + "\"purchaseToken\":\"t\",\"purchaseState\":1,\"productType\":\"subs\"}", "")));
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        // The licence bought is confirmed.
        assertTrue(FromStart.settle(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog licensed = (AlertDialog) ShadowDialog.getLatestDialog();
        FromStart.tap(licensed.getButton(AlertDialog.BUTTON_POSITIVE));
        FromStart.settle(() -> !licensed.isShowing());

        assertTrue(FromStart.drawerRow(main, 53));
        FromStart.settle(() -> false);
        assertEquals(licensed, ShadowDialog.getLatestDialog());
        // The status bar's divider goes as the map takes the screen, and the control panel's map button offers to hide it.
        assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.statusbarDivider).getVisibility());
        String mapButton = FromStart.drawnText(FromStart.seen(FromStart.panelRow(main, R.id.mapToggleButton)));
        assertTrue(mapButton, mapButton.startsWith(main.getString(R.string.controlPanelMapHideButtonTitle)));
    }

    @Test
    public void unlicensedNavigationRowOffersTheLicenceOrAnAd() throws Exception {
        FromStart.grantLocation();
        ActivityMain main = FromStart.start();
        assertTrue(FromStart.drawerRow(main, 53));
        assertTrue(FromStart.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();

        // The ad stand-in has no ad to show: the button comes back with an error and the offer stays.
        FromStart.tap(offer.getButton(AlertDialog.BUTTON_NEUTRAL));
        FromStart.settle(() -> false);
        assertEquals(main.getString(R.string.generalError), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.dialogLicenseUpgradeButton2), offer.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertTrue(offer.isShowing());
    }
}
