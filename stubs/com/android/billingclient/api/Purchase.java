// Stand-in for the Play Billing Library's Purchase (not served). Made only by a test, from the
// purchase's JSON ("productIds", "purchaseToken", "purchaseState", "acknowledged", "productType").
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final JSONObject json;
    /**
     * Changed by the stub BillingClient's acknowledgePurchase, unlike a library Purchase, which is
     * fixed at creation.
     */
    volatile boolean acknowledged;

    /**
     * The signature argument is ignored.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        List<String> ret = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            ret.add(ids.optString(i));
        }
        return ret;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    String getProductType() {
        return json.optString("productType", BillingClient.ProductType.INAPP);
    }
}
