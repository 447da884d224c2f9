/*
 * Gives the purchase screen one static front to LicenseManager and AdManager, with each method
 * forwarding a single call. The Product enum turns a licence type into a store product id. Product
 * details come back as ProductDetails, or null while the store has not supplied them.
 */
package utils;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.dorvero.urbanbiker.ui.AdManager;

import app.tracking.LicenseManager;

/**
 * The purchase screen's view of billing: products by id, their store details and owned state, all
 * answered by LicenseManager.
 */
public class Billing
{
    /**
     * Each constant wraps one licence type. getId asks that type for its SKU, so the ids live only
     * in LicenseManager.
     */
    public enum Product
    {
        Pro(LicenseManager.LicenseType.Pro),
        ProPlus(LicenseManager.LicenseType.ProPlus),
        Total1w(LicenseManager.LicenseType.Total1w),
        TotalM(LicenseManager.LicenseType.TotalM),
        Total3m(LicenseManager.LicenseType.Total3m),
        Total6m(LicenseManager.LicenseType.Total6m),
        TotalY(LicenseManager.LicenseType.TotalY),
        Thunderforest(LicenseManager.LicenseType.Thunderforest),
        Mapbox(LicenseManager.LicenseType.Mapbox),
        HERE(LicenseManager.LicenseType.HERE),
        Maptiler(LicenseManager.LicenseType.Maptiler),
        ;

        private final LicenseManager.LicenseType type;

        Product(LicenseManager.LicenseType type)
        {
            this.type = type;
        }

        public String getId()
        {
            return type.getSku();
        }
    }

    /**
     * The store's details of one product.
     */
    public static class PriceInfo
    {
        public final ProductDetails details;

        /**
         * Package-private, so outside this package instances come only from getPriceInfo.
         */
        PriceInfo(ProductDetails details)
        {
            this.details = details;
        }
    }

    /**
     * Static members only; never instantiated.
     */
    private Billing()
    {
    }

    public static boolean isReady()
    {
        // Ready once LicenseManager reports its purchase restore done.
        return LicenseManager.isRestoreDone();
    }

    /**
     * Null while the store has not given details of the product.
     */
    public static PriceInfo getPriceInfo(String productId)
    {
        final ProductDetails details = getProductDetails(productId);

        return (details != null) ? new PriceInfo(details) : null;
    }

    public static ProductDetails getProductDetails(String productId)
    {
        // Looks the id up in LicenseManager as a SKU. getPriceInfo turns a null result here into a
        // null PriceInfo.
        return LicenseManager.findPurchaseBySku(productId);
    }

    public static String formatPrice(ProductDetails details)
    {
        // Takes the first of the pair of price labels that LicenseManager builds.
        return LicenseManager.getPriceLabels(details).first;
    }

    public static String formatPriceDescription(ProductDetails details)
    {
        // Gives the billing period text, not a price.
        return LicenseManager.getPeriodText(details);
    }

    public static boolean isPurchased(String productId)
    {
        return LicenseManager.ownsSku(productId);
    }

    public static boolean isRewardActive()
    {
        return LicenseManager.isRewarded();
    }

    public static void purchase(Activity activity, ProductDetails details, Runnable onSuccess)
    {
        LicenseManager.launchPurchaseFlow(activity, details, onSuccess);
    }

    public static void refreshPurchases()
    {
        // Starts LicenseManager's periodic check rather than a single query.
        LicenseManager.startPeriodicCheck();
    }

    /**
     * After a purchase the licence state is read again on the next start.
     */
    public static void onPurchased()
    {
        LicenseManager.clearStarted();
    }

    public static void onActivityStart(Activity activity)
    {
        // Applies the licences that LicenseManager holds as pending, using this activity.
        LicenseManager.applyPendingLicenses(activity);
    }

    public static void showRewardedAd(Activity activity, Runnable onReward, Runnable onFailure)
    {
        // Passes null as AdManager.showRewardedAd's second argument.
        AdManager.showRewardedAd(activity, null, onReward, onFailure);
    }
}
