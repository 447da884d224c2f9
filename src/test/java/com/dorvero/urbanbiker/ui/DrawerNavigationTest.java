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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's Navigation row: with a licence it turns the ride screen's map navigation on (RideScreenJobTest reads the offer an unpaid user gets). */
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {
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
}
