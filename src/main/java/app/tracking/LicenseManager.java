/*
 * Tracks which paid licenses the app holds and drives the Google Play Billing client that reports
 * them. The static check methods answer from in-memory state once billing is ready (or, for
 * checkLicense, once a purchase query has answered), and from AppPrefs before that. Each check
 * lazily starts billing through ensureInit. init builds a BillingClient, and queryOwnedPurchases
 * feeds every owned purchase through handlePurchase and applySkus, which raise licenseType and the
 * map flags; work that needs the connection waits in pendingActions until onBillingSetupFinished.
 * queryAllPurchases gathers product details into sorted purchaseEntries for the purchase screen,
 * and periodicCheckTask tears the connection down once it has been idle.
 */
package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.ui.ActivityLicenses;
import com.dorvero.urbanbiker.ui.AdManager;
import com.dorvero.urbanbiker.ui.NavigationDrawer;

import com.google.android.gms.ads.rewarded.RewardItem;
import app.collect.CollectionUtils;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.map2.MapLayers;
import app.prefs.AppSettings;
import app.ui.ViewUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.MyUtils;

/**
 * All members are static; the private constructor and the single instance exist only so
 * getInstance has something to return.
 */
public class LicenseManager
{
    //
    // Handler thread
    //
    
    private final static ThreadUtils.LooperThread handlerThread    = new ThreadUtils.LooperThread("UrbanLicenseHandlerThread");
    /**
     * Passed to handlerThread.postOn and cancelOn as the slot for that thread's Handler;
     * clearHandler cancels through it during resetState.
     */
    private final static AtomicReference<Handler> handlerRef            = new AtomicReference<Handler>(null);
    
    
    //
    // Variables
    //
    
    private volatile static  boolean                busy = false;
    
    /**
     * In-memory license rank: 1 is Pro, 11 is ProPlus and 2 is Total, in the upgrade order that
     * canSetLicenseType enforces. A value of 0 means the rank is not yet known, which makes the
     * check methods start billing and request a context check.
     */
    private volatile static  int                    licenseType = 0;  // Can be set to: 0 -> invalid value, 1, 2, or 11
    /**
     * Set to 2 by onRewardedAd and back to 0 by resetRewarded. It lives only in memory, so the
     * grant is lost when the process ends.
     */
    private volatile static  int                    rewardedLicense = 0;  // Can be set to: 0 -> invalid value, 2
    
    /**
     * Monitor held by applyPendingLicenses and resetFailures so their preference writes do not
     * interleave; it is separate from stateLock, which guards billing-client work.
     */
    private final static     Object                 lock = new Object();
    
    /**
     * These provider flags are set to 1 only by applySkus when the matching map SKU is owned, and
     * nothing in this class sets them back to 0. The checkXxx methods read them only while billing
     * is ready.
     */
    private volatile static  int                    mapboxEnabled = 0;    // Can be set to: 0, 1
    private volatile static  int                    thunderforestEnabled = 0;    // Can be set to: 0, 1
    private volatile static  int                    hereEnabled = 0;    // Can be set to: 0, 1
    private volatile static  int                    maptilerEnabled = 0;    // Can be set to: 0, 1
    
    /**
     * Created in connectBilling and set to null by disconnectClient. Code that calls into it takes
     * stateLock and checks for null first, because periodicCheckTask may disconnect it between
     * calls.
     */
    private volatile static  BillingClient          billingClient = null;
    /**
     * Holds work waiting for the billing connection: queuePending adds to it and
     * onBillingSetupFinished drains it. Being a set, it holds the same Runnable instance only
     * once. While it is non-empty, periodicCheckTask will not disconnect.
     */
    private final static     Set<Runnable>          pendingActions = ConcurrentHashMap.newKeySet();
    /**
     * Counts consecutive checkLicense calls that found no license while busy; at 5, resetFailures
     * clears the stored license.
     */
    private final static     AtomicInteger          failedChecks = new AtomicInteger(0);
    /**
     * Product details offered for purchase, filled and sorted by refreshTask and read by the
     * findXxx lookups; all access goes through this list's own monitor.
     */
    private final static     List<PurchaseEntry>    purchaseEntries = new ArrayList<>();
    /**
     * Set to true after refreshTask receives a non-null product list; read through isRestoreDone.
     */
    private volatile static  boolean                restoreDone = false;
    /**
     * Known SKUs seen in purchases in the PURCHASED state; ownsSku reads it.
     */
    private final static     Set<String>            ownedSkus = ConcurrentHashMap.newKeySet();
    /**
     * Idle window of 10 s in nanoseconds. periodicCheckTask disconnects once this long has passed
     * since lastCheckTime, and scheduleRefresh waits this plus 2 s.
     */
    private final static     long                   retryDelay = UnitConverter.secondsToNanos(10.0);
    /**
     * MyUtils.nanoTime() of the latest runWhenConnected call, which is the reference time for the
     * idle check.
     */
    private volatile static  long                   lastCheckTime = 0L;
    /**
     * Per-month price of the last P1M subscription that getPriceLabels handled. It is the base for
     * discount labels, so products formatted before any monthly one get no discount.
     */
    private volatile static  double                 monthlyPrice = 0D;
    /**
     * Guarded by stateLock in init and clearStarted; while true, ensureInit does nothing.
     */
    private volatile static  boolean                started = false;
    
    /**
     * Ties each license kind to its Play product id. applySkus and the product queries repeat
     * these strings as literals, so a change here must be made there as well.
     */
    public enum LicenseType {
        Pro("license"),
        ProPlus("license1"),
        Total1w("license.total.1w"),
        TotalM("license.total"),
        Total3m("license.total.3m"),
        Total6m("license.total.6m"),
        TotalY("license.total.yr"),        
        Thunderforest("maps.thunderforest"),
        Mapbox("maps.mapbox"),
        HERE("maps.here"),
        Maptiler("maps.maptiler"),
        ;
        
        private final String sku;
        
        LicenseType(String sku)
        {
            this.sku = sku;
        }
        
        public String getSku()
        {
            return sku;
        }
    };
    
    
    //
    // Functions
    //
    
    private LicenseManager()
    {
    }

    
    /**
     * Posts run to the license handler thread. When postOn reports false, the runnable runs at
     * once on the calling thread instead, so a non-null runnable is never dropped; false is
     * returned only for null.
     */
    private static boolean runOrQueue(Runnable run)
    {
        boolean ret = false;
        
        if (run != null)
        {
            //
            // Try handler thread
            //
            ret = handlerThread.postOn(run, handlerRef);
        }
        
        
        if (!ret)
        {
            if (run != null)
            {
                //
                // Run in the caller thread
                //
                run.run();
                ret = true;
            }
        }
        
        return ret;
    }

    
    public static LicenseManager getInstance()
    {
        return instance;
    }

        
    /**
     * Both the in-memory rank and the stored AppPrefs type change only when canSetLicenseType
     * allows the step. A refused or repeated type leaves both untouched.
     */
    private static void setLicenseType(int type)
    {
        if (canSetLicenseType(type))
        {
            licenseType = type;
            AppPrefs.setAppLicenseType(licenseType);
        }
    }
    
    
    /**
     * Allows only upgrades along 0 → 1 (Pro) → 11 (ProPlus) → 2 (Total), and steps may be skipped.
     * For example, with licenseType 11 a later "license" purchase (type 1) is refused but a Total
     * purchase (2) is accepted. Requesting the type already held is refused.
     */
    private static boolean canSetLicenseType(int type)
    {
        boolean ret = false;
        
        switch(licenseType)
        {

        case 0:
        {
            switch(type)
            {
            case 1:
            case 2:
            case 11: ret = true; break;
            }
            
            break;
        }
        
        case 1:
        {
            switch(type)
            {
            case 2:
            case 11: ret = true; break;
            }
            
            break;
        }

        // Total is the top rank, so every request is refused and the rank stays 2.
        case 2:
            break;

        case 11:
        {
            switch(type)
            {
            case 2: ret = true; break;
            }
            
            break;
        }

        
        }
        
        return ret;
    }
    

    //
    // UI
    //
    
    public static void showSuccessDialog(Activity activity)
    {
        // Builds a one-button dialog with a checkmark icon tinted from the standardGoodGreen
        // resource, with Color.GREEN as the default argument to AppUtils.getInteger.
        AlertDialog.Builder b = ViewUtils.createDialogBuilder(activity);
        ActivityMain.applyDialogStyle(b);
        b.setIcon(TrackingManager.createIconDrawable2(activity, R.drawable.ic_checkmark, AppUtils.getInteger(activity, R.color.standardGoodGreen, Color.GREEN)))
         .setTitle(R.string.licenseSuccessDialogTitle)
         .setMessage(R.string.licenseSuccessDialogMessage)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which)
             {
                 dialog.cancel();
             }
         });

        AlertDialog licensedDialog = b.show();

        // Registers the shown dialog with DisplayController together with the activity that owns
        // it.
        DisplayController.trackDialog(activity, licensedDialog);
    }

    
    public static boolean maybePrompt(Activity activity)
    {
        return maybePromptWithOption(activity, false);
    }
    
    
    public static boolean maybePromptWithOption(Activity activity, boolean intercept)
    {
        // Prompts only users with no license, and only when the day counter is a multiple of 7
        // (days 0, 7, 14 and so on). A rewarded-ad grant counts as a license here because
        // hasAnyLicense passes true into checkLicense.
        if ((!hasAnyLicense()) && (AppSettings.getDayCounter() % 7 == 0))
        {
            boolean canShowAd = AdManager.canShowInterstitial(false);
            
            if (canShowAd)
            {
                // With intercept true, the caller only learns that a prompt is due. The licenses
                // screen is not opened and no ad is marked as shown, but true is still returned.
                if (!intercept)
                {
                    NavigationDrawer.openLicenses(activity);
                    AdManager.setAdShown(true);
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    
    public static void maybeShowRatingDialog(Activity activity)
    {
        // Nudges only users who have not rated the app, and only when the track-finish counter is
        // a multiple of 5, including 0.
        if ( !AppPrefs.isAppRatedByUser() && (AppPrefs.getTrackFinishCounter() % 5 == 0) )
        {
            NavigationDrawer.showReviewNudge(activity);
        }
    }
    
    
    //
    // Format
    //
    
    
    public static Pair<String, String> getPriceLabels(ProductDetails pd)  //  Price label <--> Discount label
    {
        String mainLabel = null;
        String discountLabel = null;
        
        if (pd != null)
        {
            // The price comes from the highest-priced pricing phase. In-app products have no
            // subscription phases, so their value is 0 and only the INAPP branch below produces a
            // label for them.
            long assignedPrice = getPriceMicros(pd);
            double realPrice = assignedPrice / 1e6;

            // Subscriptions are normalised to a per-month price so that offers of different
            // lengths can be compared. For example, a 36.00 yearly plan becomes 3.00 and a 2.00
            // weekly plan becomes 8.00. Any other period keeps the raw price.
            if (MyUtils.stringEquals(BillingClient.ProductType.SUBS, pd.getProductType()))
            {
                String period = getBillingPeriod(pd);
                if (MyUtils.stringEquals("P1W", period))  // Week period in ISO 8601 (Weekly)
                {
                    realPrice *= 4.0;
                }
                else if (MyUtils.stringEquals("P1M", period))  // Month period in ISO 8601 (Monthly)
                {
                    // As a side effect, the monthly product sets the comparison base; later calls
                    // compute their discounts against it.
                    monthlyPrice = realPrice;
                }
                else if (MyUtils.stringEquals("P3M", period))  // Month period in ISO 8601 (Quarterly)
                {
                    realPrice /= 3.0;
                }
                else if (MyUtils.stringEquals("P6M", period))  // Month period in ISO 8601 (Half-yearly)
                {
                    realPrice /= 6.0;
                }
                else if (MyUtils.stringEquals("P1Y", period))  // Year period in ISO 8601 (Yearly)
                {
                    realPrice /= 12.0;
                }
                
                double discount = 0.0;
                // A discount is computed only when a monthly price is known and this plan is
                // cheaper. With monthlyPrice 5.00 and a yearly plan at 3.00 per month, toPercent
                // receives 3.00 / 5.00 − 1 = −0.4, so the value is negative. The weekly 8.00 gets
                // no discount.
                if ( (monthlyPrice > 0.0) && (realPrice < monthlyPrice) )
                {
                    discount = UnitConverter.toPercent((realPrice / monthlyPrice) - 1.0);
                }

                mainLabel = String.format(AppUtils.getCachedString(R.string.subscriptionPerMonth), formatPrice(pd, realPrice));
                // A zero discount, which includes the case where no monthly price is known yet,
                // leaves discountLabel null.
                if (discount != 0.0)
                {
                    discountLabel = MyUtils.formatNumber(discount, 0) + "%";
                }
            }
            else if (MyUtils.stringEquals(BillingClient.ProductType.INAPP, pd.getProductType()))
            {
                // For one-time products, the main label is the formatted price from getOfferId and
                // the discount label stays null.
                mainLabel = LicenseManager.getOfferId(pd);
            }
        }
        
        // Either half may be null: for a null pd, for a product type that is neither SUBS nor
        // INAPP, or when there is no discount.
        return new Pair<String, String>(mainLabel, discountLabel);
    }
    
    
    public static String formatPrice(ProductDetails pd, double realPrice)
    {
        // The computed price with two decimals, prefixed by the formatted price of the highest
        // phase and a space. Without a pricing phase, as for in-app products, only the bare number
        // is returned.
        String priceString = MyUtils.formatNumber(realPrice, 2);
        
        ProductDetails.PricingPhase offer = getPricingPhase(pd);
        
        if (offer != null)
        {
            priceString = offer.getFormattedPrice() + " " + priceString;
        }
        
        return priceString;
    }

    
    public static String getPeriodText(ProductDetails pd)
    {
        String periodText = null;
        
        if (pd != null)
        {
            if (MyUtils.stringEquals(BillingClient.ProductType.SUBS, pd.getProductType()))
            {
                String period = getBillingPeriod(pd);
                // Chooses a per-period format string by ISO 8601 period and fills in the currency
                // code passed through MyUtils.safeString. An unrecognised period uses an empty
                // format string, so the result is empty.
                periodText = String.format(MyUtils.stringEquals("P1W", period)
                                            ? AppUtils.getCachedString(R.string.subscriptionPer1w)
                                            : MyUtils.stringEquals("P1M", period)
                                            ? AppUtils.getCachedString(R.string.subscriptionPer1m)
                                            : MyUtils.stringEquals("P3M", period)
                                            ? AppUtils.getCachedString(R.string.subscriptionPer3m)
                                            : MyUtils.stringEquals("P6M", period)
                                            ? AppUtils.getCachedString(R.string.subscriptionPer6m)
                                            : MyUtils.stringEquals("P1Y", period)
                                            ? AppUtils.getCachedString(R.string.subscriptionPer1y)
                                            : ""
                                        , MyUtils.safeString(getCurrencyCode(pd)));
            }
            else if (MyUtils.stringEquals(BillingClient.ProductType.INAPP, pd.getProductType()))
            {
                // One-time products get the fixed pay-once text and no currency.
                periodText = AppUtils.getCachedString(R.string.paymentOnce);
            }
        }
        
        return periodText;
    }
    
    
    public static void showLicenseLabel(TextView licenseLabel)
    {
        updateLicenseLabel(licenseLabel, false);
    }
    
    
    /**
     * Shows the highest license held, checking Total, then ProPlus, then Pro. A rewarded grant
     * makes hasTotal true, so it shows the Total label. Map licenses alone are not shown; the
     * label is hidden in that case.
     */
    public static void updateLicenseLabel(TextView licenseLabel, boolean hideInvisible)
    {
        if (licenseLabel != null)
        {
            if (hasTotal())
            {
                showLicenseType(licenseLabel, 2);
            }
            else if (hasProPlus())
            {
                showLicenseType(licenseLabel, 11);
            }
            else if (hasLicense())
            {
                showLicenseType(licenseLabel, 1);
            }
            else
            {
                // With hideInvisible true the label becomes INVISIBLE and keeps its layout space;
                // otherwise it becomes GONE.
                applyLicenseLabel(licenseLabel, 0, hideInvisible);
            }
        }        
    }
    
    
    public static void showLicenseType(TextView licenseLabel, int licenseType)
    {
        applyLicenseLabel(licenseLabel, licenseType, false);
    }
    
    
    /**
     * Codes 1, 2 and 11 match the licenseType ranks, and 101 to 104 select a map provider label.
     * Every other value, including 0, hides the label.
     */
    public static void applyLicenseLabel(TextView licenseLabel, int licenseType, boolean hideInvisible)
    {
        if (licenseLabel != null)
        {
            switch (licenseType)
            {
            
            case 1:
    
                ViewUtils.setText(licenseLabel, R.string.proLicenseLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_pro_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);

                break;
    
                
            case 2:
    
    
                // Only the Total label text goes through ActivityLicenses.decorateTitle; the other
                // labels use plain string resources.
                ViewUtils.setText(licenseLabel, ActivityLicenses.decorateTitle(
                        AppUtils.getCachedString(R.string.ultimateLicenseLabel)));
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_ultimate_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);
                    
                break;
                
                
            case 11:

                ViewUtils.setText(licenseLabel, R.string.proPlusLicenseLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_pro_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);
    
                break;
                
                
            //
            // Map
            //
                
            case 101:   // Thunderforest
    
                ViewUtils.setText(licenseLabel, R.string.thunderforestMapsLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_maps_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);

                break;
                
            case 102:   // Mapbox
    
                ViewUtils.setText(licenseLabel, R.string.mapboxMapsLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_maps_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);

                break;
                
                
            case 103:   // HERE Maps
                 
                ViewUtils.setText(licenseLabel, R.string.hereMapsLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_maps_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);

                break;
                
                
            case 104:   // Maptiler
                 
                ViewUtils.setText(licenseLabel, R.string.maptilerMapsLabel);
                ViewUtils.setBackgroundResource(licenseLabel, R.drawable.about_maps_license_bg);
                ViewUtils.setVisibility(licenseLabel, View.VISIBLE);

                break;
                
               
            default:
                ViewUtils.setVisibility(licenseLabel,
                        (hideInvisible) 
                        ? View.INVISIBLE
                        : View.GONE);

                break;
                
            }
        }
    }
    
    
    //
    // Billing
    //  
    
    public static void applyPendingLicenses(Activity activity)
    {
        // The whole pass holds lock, so two calls cannot both see the success dialog as not yet
        // shown.
        synchronized(lock)
        {
            if (activity != null)
            {
                // Passing false leaves the rewarded grant out, so only a purchased license
                // triggers the dialog and the stored licensed state.
                boolean enable = checkLicense(false);
                
                if (enable && !AppPrefs.isLicenseDialogShown())
                {
                    //
                    // Show dialog
                    //
                    
                    try
                    {
                        LicenseManager.showSuccessDialog(activity);
                        
                        AppPrefs.setLicenseDialogShown();
                        AppPrefs.setAppLicensed(true);
                        AppPrefs.setAppLicenseType(licenseType);
                        // Ads mode 0 is stored on each first-time grant, here and for each map
                        // license below.
                        AppPrefs.setAdsMode(0);
                    }
                    catch(Exception e)
                    {
                        DebugLog.logThrowable(e);
                    }
                }
                
                
                // Each map license is stored once, when its pref is not yet set. A check that
                // returns true because of a Total license (licenseType 2) also stores the map
                // flag.
                enable = checkMapbox(false);
                
                if (enable && !AppPrefs.isLicenseMapbox())
                {
                    AppPrefs.setLicenseMapbox(true);
                    AppPrefs.setAdsMode(0);
                }
                

                enable = checkThunderforest(false);
                
                if (enable && !AppPrefs.isLicenseThunderforest())
                {
                    AppPrefs.setLicenseThunderforest(true);
                    AppPrefs.setAdsMode(0);
                }
                

                enable = checkHereMaps(false);
                
                if (enable && !AppPrefs.isLicenseHere())
                {
                    AppPrefs.setLicenseHere(true);
                    AppPrefs.setAdsMode(0);
                }
                

                enable = checkMaptiler(false);
                
                if (enable && !AppPrefs.isLicenseMaptiler())
                {
                    AppPrefs.setLicenseMaptiler(true);
                    AppPrefs.setAdsMode(0);
                }
            }
        }
    }
    
    
    /**
     * Wraps one product's details for the purchase list. The field is final and may be null; the
     * lookups and the sort comparator skip such entries.
     */
    public static class PurchaseEntry
    {
        public PurchaseEntry(ProductDetails purchase)
        {
            this.purchase = purchase;
        }
        
        public final   ProductDetails  purchase;
    }
    
    
    //
    // Billing
    //
    
    
    private static boolean isIgnored(Purchase purchase)
    {
        boolean ret = false;
        
        return ret;
    }
    
    
    public static void showRatingPage(Activity activity)
    {
        NavigationDrawer.openLicenses(activity);
    }

    
    /**
     * Posts refreshTask once to the urban handler; that task loads product details and fills
     * purchaseEntries.
     */
    public static void startPeriodicCheck()
    {
        TrackingManager.postToUrbanHandler(refreshTask);
    }
    
    
    /**
     * True once any owned-purchase query has answered; checkLicense then trusts licenseType rather
     * than AppPrefs. resetFailures sets it back to false.
     */
    public static boolean isBusy()
    {
        return busy;
    }
    
    
    public static void setBusy(boolean value)
    {
        busy = value;
    }
    
    
    /**
     * Returns the one-time offer's formatted price, or an empty string for subscriptions and for
     * null input.
     */
    public static String getOfferId(ProductDetails pd)
    {
        String priceString = "";
        
        ProductDetails.OneTimePurchaseOfferDetails offer = getFirstOffer(pd);
        
        if (offer != null)
        {
            priceString = offer.getFormattedPrice();
        }
        
        return priceString;
    }
    
    
    /**
     * Subscriptions must be launched with an offer token. This takes the first offer's token, or
     * null when the product has no subscription offers.
     */
    public static String getOfferToken(ProductDetails pd)
    {
        String ret = null;
        
        if (pd != null)
        {
            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (CollectionUtils.isNotEmpty(offers))
            {
                ret = offers.get(0).getOfferToken();
            }
        }
        
        return ret;
    }

    
    /**
     * Gives the ISO 8601 period of the highest-priced phase, for example "P1M", or an empty string
     * when there is no paid phase.
     */
    public static String getBillingPeriod(ProductDetails pd)
    {
        String ret = "";
        ProductDetails.PricingPhase offer = getPricingPhase(pd);
        
        if (offer != null)
        {
            ret = offer.getBillingPeriod();
        }
        
        return ret;
    }

    
    public static String getCurrencyCode(ProductDetails pd)
    {
        String ret = "";
        ProductDetails.PricingPhase offer = getPricingPhase(pd);
        
        if (offer != null)
        {
            ret = offer.getPriceCurrencyCode();
        }
        
        return ret;
    }

    
    /**
     * Price in micros of the highest-priced phase: 4 990 000 means 4.99. Returns 0 when there is
     * no phase, which covers every in-app product.
     */
    public static long getPriceMicros(ProductDetails pd)
    {
        long ret = 0;
        ProductDetails.PricingPhase offer = getPricingPhase(pd);
        
        if (offer != null)
        {
            ret = offer.getPriceAmountMicros();
        }
        
        return ret;
    }
    
    
    /**
     * Scans every phase of every subscription offer and keeps the one with the highest price in
     * micros. A free trial phase (0 micros) is never chosen, because a phase must exceed the
     * running maximum, which starts at 0; on equal prices the first one found stays. For example,
     * phases at 0 and 4 990 000 yield the second.
     */
    public static ProductDetails.PricingPhase getPricingPhase(ProductDetails pd)
    {
        ProductDetails.PricingPhase ret = null;
        
        long maxPrice = 0;
        if (pd != null)
        {
            List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
            if (CollectionUtils.isNotEmpty(offers))
            {
                for (ProductDetails.SubscriptionOfferDetails offerDetails : offers)
                {
                    List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                    for(ProductDetails.PricingPhase pp : pricingPhases)
                    {
                        long price = pp.getPriceAmountMicros();
                        if (price > maxPrice)
                        {
                            ret = pp;
                            maxPrice = price;
                        }
                    }
                }
            }
        }
        
        // Null for null input, for products without subscription offers, and when every phase is
        // free.
        return ret;
    }
    
    
    public static ProductDetails.OneTimePurchaseOfferDetails getFirstOffer(ProductDetails pd)
    {
        ProductDetails.OneTimePurchaseOfferDetails ret = null;
        
        if (pd != null)
        {
            ret = pd.getOneTimePurchaseOfferDetails();
        }
        
        return ret;
    }

    
    /**
     * True for Pro, ProPlus or Total, and also for a rewarded grant.
     */
    public static boolean hasLicense()
    {
        return checkLicense(true);
    }
    
    
    /**
     * Any app license, any map license, or a rewarded grant.
     */
    public static boolean hasAnyLicense()
    {
        return (checkLicense(true) || checkAnyMapLicense(true));
    }
    
    
    /**
     * Drops the stored license after repeated empty checks. It clears the licensed flag and type
     * in AppPrefs, clears busy so that checkLicense reads the prefs again, and restarts the
     * failure count. The in-memory licenseType is left as it is.
     */
    private static void resetFailures()
    {
        synchronized(lock)
        {
            AppPrefs.setAppLicensed(false);
            AppPrefs.setAppLicenseType(0);
            
            setBusy(false);
            failedChecks.set(0);
        }
    }
    
    
    public static boolean hasTotal()
    {
        return checkTotal(true);
    }
    
    
    /**
     * Unlike checkLicense, this adds no rewarded grant, so a rewarded user is not ProPlus. It
     * reads licenseType while billing is ready and the stored type otherwise.
     */
    public static boolean hasProPlus()
    {
        if (licenseType == 0)
        {
            ensureInit();
            scheduleContextCheck();
        }
        
        boolean current = (isBillingReady())
                          ? (licenseType == 11)
                          : (AppPrefs.getAppLicenseType() == 11);
        
        return identity(current);
    }
    
    
    public static boolean hasHereMaps()
    {
        return checkHereMaps(true);
    }
    
    
    /**
     * True for Total (which includes a rewarded grant) or any map license; Pro and ProPlus alone
     * do not count.
     */
    public static boolean hasProOrAbove()
    {
        return (hasTotal()
                || checkAnyMapLicense(true));
    }
    
    
    public static boolean hasMapbox()
    {
        return checkMapbox(true);
    }
    
    
    public static boolean hasThunderforest()
    {
        return checkThunderforest(true);
    }
    
    
    public static boolean hasMaptiler()
    {
        return checkMaptiler(true);
    }
    
    
    /**
     * Which source decides depends on busy. After a purchase query has answered, the in-memory
     * rank decides; before that, the stored licensed flag decides. While licenseType is 0, the
     * method also starts billing and asks contextCheckJob for a restore.
     */
    public static boolean checkLicense(boolean doCountFailures)
    {
        boolean ret = false;

        if (licenseType == 0)
        {
            ensureInit();
            scheduleContextCheck();
        }

        boolean current;
        
        if (isBusy())
        {
            current = (licenseType != 0);
            
            if (!current && !identity(false))
            {
                // Each unlicensed check while busy counts as a failure, and any licensed one
                // resets the count. On the 5th failure in a row, resetFailures clears the stored
                // license and busy, so later checks read the now-false prefs until another query
                // answers.
                int failures = failedChecks.incrementAndGet();
                
                if (failures >= 5)
                {
                    resetFailures();
                }
            }
            else
            {
                failedChecks.set(0);
            }
        }
        else
        {
            // Before any query has answered, the flag stored by an earlier run decides, so a
            // licensed user stays licensed while billing is still connecting.
            current = AppPrefs.isAppLicensed();
        }
        
        ret = identity(current);
            
        if (doCountFailures)
        {
            // When doCountFailures is true, a rewarded-ad grant is added to the result; it has no
            // effect on the failure counting above.
            ret |= isRewarded();
        }
        
        return ret;
    }
    
    
    public static boolean checkTotal(boolean doCountFailures)
    {
        boolean ret = false;
        
        if (licenseType == 0)
        {
            ensureInit();
            scheduleContextCheck();
        }
        
        // Total is decided by the in-memory rank while billing is ready and by the stored type
        // otherwise; no failure counting applies here.
        boolean current = (isBillingReady())
                          ? (licenseType == 2)
                          : (AppPrefs.getAppLicenseType() == 2);
        
    
        ret = identity(current);
            
        if (doCountFailures)
        {
            ret |= isRewarded();
        }
        
        return ret;
    }
    
    
    /**
     * Each map provider follows the same scheme. While billing is ready, the provider flag or a
     * Total license grants access, and when neither does the stored pref is cleared so later
     * offline reads agree. While billing is not ready, the stored pref decides.
     */
    public static boolean checkHereMaps(boolean doCountFailures)
    {
        boolean ret = false;
        
        // A sync is requested only when both the provider flag and licenseType are 0, so a known
        // license avoids extra queries.
        if ( (hereEnabled == 0) && (licenseType == 0) )
        {
            ensureInit();
            scheduleSync();
        }

        boolean currentH;
        
        if (isBillingReady())
        {
            currentH = (hereEnabled != 0);
            
            if (!currentH)
            {
                currentH = (licenseType == 2);
                
                if (!currentH)
                {
                    AppPrefs.setLicenseHere(false);
                }
            }
        }
        else
        {
            currentH = AppPrefs.isLicenseHere();
        }
            
        ret = identity(currentH);
            
        if (doCountFailures)
        {
            ret |= isRewarded();
        }
        
        return ret;
    }
    
    
    /**
     * Same scheme as checkHereMaps, using the Mapbox flag and pref.
     */
    public static boolean checkMapbox(boolean doCountFailures)
    {
        boolean ret = false;
        
        if ( (mapboxEnabled == 0) && (licenseType == 0) )
        {
            ensureInit();
            scheduleSync();
        }

        boolean currentMapbox;
        
        if (isBillingReady())
        {
            currentMapbox = (mapboxEnabled != 0);
            
            if (!currentMapbox)
            {
                currentMapbox = (licenseType == 2);
                
                if (!currentMapbox)
                {
                    AppPrefs.setLicenseMapbox(false);
                }
            }
        }
        else
        {
            currentMapbox = AppPrefs.isLicenseMapbox();
        }
            
        ret = identity(currentMapbox);
        
        if (doCountFailures)
        {
            ret |= isRewarded();
        }
        
        return ret;
    }
    
    
    /**
     * Same scheme as checkHereMaps, using the Thunderforest flag and pref.
     */
    public static boolean checkThunderforest(boolean doCountFailures)
    {
        boolean ret = false;

        if ( (thunderforestEnabled == 0) && (licenseType == 0) )
        {
            ensureInit();
            scheduleSync();
        }
        
        boolean currentF;
        
        if (isBillingReady())
        {
            currentF = (thunderforestEnabled != 0);
            
            if (!currentF)
            {
                currentF = (licenseType == 2);
                
                if (!currentF)
                {
                    AppPrefs.setLicenseThunderforest(false);
                }
            }
        }
        else
        {
            currentF = AppPrefs.isLicenseThunderforest();
        }
            
        ret = identity(currentF);
        
        if (doCountFailures)
        {
            ret |= isRewarded();
        }
        
        return ret;
    }
    
    
    /**
     * Same scheme as checkHereMaps, using the Maptiler flag and pref.
     */
    public static boolean checkMaptiler(boolean doCountFailures)
    {
        boolean ret = false;
        
        if ((maptilerEnabled == 0) && (licenseType == 0))
        {
            ensureInit();
            scheduleSync();
        }

        boolean currentV;
        
        if (isBillingReady())
        {
            currentV = (maptilerEnabled != 0);
            
            if (!currentV)
            {
                currentV = (licenseType == 2);
                
                if (!currentV)
                {
                    AppPrefs.setLicenseMaptiler(false);
                }
            }
        }
        else
        {
            currentV = AppPrefs.isLicenseMaptiler();
        }
        
        ret = identity(currentV);
        
        if (doCountFailures)
        {
            ret |= isRewarded();
        }
        
        return ret;
    }
    

    /**
     * Stops at the first provider that returns true, so the remaining providers' checks, including
     * any pref clearing they would do, do not run in that case.
     */
    public static boolean checkAnyMapLicense(boolean doCountFailures)
    {
        return (checkMapbox(doCountFailures)
                || checkHereMaps(doCountFailures)
                || checkThunderforest(doCountFailures)
                || checkMaptiler(doCountFailures)
                );
    }
    
    
    public static boolean isRewarded()
    {
        return (rewardedLicense == 2);
    }
    
    
    /**
     * Grants the rewarded rank in memory only, hands the reward to MapLayers and shows a toast. A
     * later init with isFromAd true clears the grant again.
     */
    public static void onRewardedAd(RewardItem reward)
    {
        rewardedLicense = 2;
        
        MapLayers.applyPurchase(null, reward);
        
        TrackingManager.showToastText(R.string.rewardedLicenseSuccess);
    }

    
    public static void showPurchaseDialog(Activity activity,
            Runnable onPurchase,
            Runnable onCancel,
            Runnable onFinish  )
    {
        // Hands the three callbacks to AdManager.showRewardedAd; no billing flow is started here.
        AdManager.showRewardedAd(activity, onPurchase, onCancel, onFinish);
    }
    
    
    /**
     * Returns at once; the flow starts when billing is connected, possibly later from
     * pendingActions. A null pd does nothing.
     */
    public static void launchPurchaseFlow(Activity activity, ProductDetails pd, Runnable onSuccess)
    {
        if (pd != null)
        {
            //
            // Billing should be connected to call the next command
            //
            runWhenConnected(new Runnable()
            {
                @Override
                public void run()
                {
                    ThreadUtils.lockSafe(stateLock);
                    
                    try
                    {
                        BillingFlowParams.ProductDetailsParams params;
                        // Subscriptions need the offer token from getOfferToken; one-time products
                        // are built without one.
                        if (MyUtils.textEquals(pd.getProductType(), BillingClient.ProductType.SUBS))
                        {
                            String offerToken = getOfferToken(pd);
                            params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(pd)
                                    .setOfferToken(offerToken)
                                    .build();
                        }
                        else
                        {
                            params = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(pd)
                                    .build();
                        }
                        List<BillingFlowParams.ProductDetailsParams> flowList =
                                new ArrayList<BillingFlowParams.ProductDetailsParams>();
                        flowList.add(params);
                        
                        
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                               .setProductDetailsParamsList(flowList)
                                                               .build();
            
                        if (billingClient != null)
                        {
                            // An OK response only means the billing screen opened. The purchase
                            // itself arrives through the PurchasesUpdatedListener set in
                            // connectBilling.
                            BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                            
                            int responseCode = (result != null)
                                               ? result.getResponseCode()
                                               : BillingClient.BillingResponseCode.ERROR;
                            
                            switch (responseCode)
                            {
                               
                            // onSuccess runs on the billing thread that reached this point. When
                            // billingClient is null, the whole switch is skipped and no toast is
                            // shown.
                            case BillingClient.BillingResponseCode.OK: ThreadUtils.runSafe(onSuccess); break;
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: TrackingManager.showToastText(R.string.licenseItemAlreadyOwned); break;
                            default: TrackingManager.showToastText(R.string.generalError); break;
                            
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        DebugLog.logThrowable(e);
                    }
                    finally
                    {
                        ThreadUtils.unlockIfHeld(stateLock);
                    }
                }
            });
        }
    }
    
    
    /**
     * Ends the connection and drops the client, so isBillingReady reports false until a new client
     * is built. Exceptions from endConnection are ignored.
     */
    private static void disconnectClient()
    {
        ThreadUtils.lockSafe(stateLock);
        
        try
        {
            if (billingClient != null)
            {
                billingClient.endConnection();
                
                billingClient = null;
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            ThreadUtils.unlockIfHeld(stateLock);
        }
    }
    
    
    /**
     * Moves purchase handling onto the license handler thread, or runs it in place when posting
     * fails.
     */
    private static void handlePurchase(Purchase purchase)
    {
        runOrQueue(() -> applySkus(purchase));
    }
    

    /**
     * Only purchases in the PURCHASED state pass acknowledgeIfNeeded; pending ones change nothing.
     * Each known SKU is first recorded in ownedSkus and then applied, while unknown SKUs match
     * neither switch and are ignored.
     */
    private static void applySkus(Purchase purchase)
    {
        if (!isIgnored(purchase))
        {
            if (acknowledgeIfNeeded(purchase))
            {
                List<String> skus = purchase.getProducts();
                
                if (skus != null)
                {
                    for (String sku : skus)
                    {
                        switch(sku)
                        {
                        
                        // Prepare
                        case "license":
                        case "license1":
                        case "license.total.1w":
                        case "license.total":
                        case "license.total.3m":
                        case "license.total.6m":
                        case "license.total.yr":
                        case "maps.thunderforest":
                        case "maps.mapbox":
                        case "maps.here":
                        case "maps.maptiler":
                        case "license.friends":
                        case "license.friends.00":
                        case "license.translators":
                        {
                            // ownedSkus is a concurrent set, but ownsSku iterates it under this
                            // same monitor, so adds take the monitor too.
                            synchronized (ownedSkus)
                            {
                                ownedSkus.add(sku);
                            }

                            break;
                        }
                        }
                        
                        // Apply
                        switch(sku)
                        {

                        // Update licenses
                        case "license": setLicenseType(1); break; // Pro
                        // setLicenseType only upgrades, so owning both "license" and "license1"
                        // ends at 11 whichever SKU is processed first.
                        case "license1": setLicenseType(11); break; //  ProPlus
                        // Total subscriptions also store all four map flags in AppPrefs through
                        // grantAll. The in-memory map flags stay 0; the map checks grant access
                        // through licenseType 2 instead.
                        case "license.total.1w": setLicenseType(2); grantAll(); break; //  Total
                        case "license.total": setLicenseType(2); grantAll(); break; //  Total
                        case "license.total.3m": setLicenseType(2); grantAll(); break; //  Total
                        case "license.total.6m": setLicenseType(2); grantAll(); break; //  Total
                        case "license.total.yr": setLicenseType(2); grantAll(); break; //  Total
                        case "maps.mapbox": mapboxEnabled = 1; break; // Mapbox
                        case "maps.thunderforest": thunderforestEnabled = 1; break; // Thunderforest
                        case "maps.here": hereEnabled = 1; break; // HERE Maps
                        case "maps.maptiler": maptilerEnabled = 1; break; // Maptiler

                        // Special
                        case "license.friends.00":
                        case "license.friends":
                        case "license.translators": setLicenseType(2); grantAll(); break; //  Total

                        }
                    }
                }
            }
        }
    }
    
    
    private static void grantAll()
    {
        AppPrefs.setLicenseMapbox(true);
        AppPrefs.setLicenseThunderforest(true);
        AppPrefs.setLicenseHere(true);
        AppPrefs.setLicenseMaptiler(true);
    }

    
    /**
     * Lets the next ensureInit or init start billing again.
     */
    public static void clearStarted()
    {
        ThreadUtils.lockSafe(stateLock);
        
        try
        {
            started = false;
        }
        catch(Exception e)
        {
        }
        finally
        {
            ThreadUtils.unlockIfHeld(stateLock);
        }
    }
    
    
    private static void clearHandler()
    {
        handlerThread.cancelOn(handlerRef);
    }
    
    
    /**
     * Called by periodicCheckTask when idle. It marks billing as not started, ends and drops the
     * client, and cancels the handler, so the next license check runs init again. stateLock is
     * reentrant, so the nested locks taken by clearStarted and disconnectClient succeed.
     */
    public static void resetState()
    {
        ThreadUtils.lockSafe(stateLock);
        
        try
        {
            clearStarted();
            
            disconnectClient();
            clearHandler();
        }
        catch(Exception e)
        {
        }
        finally
        {
            ThreadUtils.unlockIfHeld(stateLock);
        }
    }

    
    /**
     * stateLock makes concurrent callers wait, so only the first one sets started and builds a
     * client. With isFromAd true, the rewarded grant is cleared even when billing is already
     * running.
     */
    public static void init(Context context, boolean isFromAd)
    {
        ThreadUtils.lockSafe(stateLock);
        
        try
        {
            if (isFromAd)
            {
                resetRewarded();
            }
            
            if (!isStarted() && !isStarted())
            {
                started = true;
                // connectBilling must come first: restoreState then queues its owned-purchase
                // query for the new client, and that query runs once setup finishes.
                connectBilling(context);
                restoreState(context);
            }
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        finally
        {
            ThreadUtils.unlockIfHeld(stateLock);
        }
    }
    
    
    /**
     * Actions queued for an earlier client are discarded before a new client is built.
     */
    private static void connectBilling(Context context)
    {
        synchronized (pendingActions)
        {
            pendingActions.clear();
        }
        
        billingClient = BillingClient.newBuilder(context)
                                     .setListener(new PurchasesUpdatedListener()
                                     {
                                         @Override
                                         public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList)
                                         {
                                             // Purchases made through launchPurchaseFlow arrive
                                             // here and each goes through handlePurchase;
                                             // cancellation and other errors get no action.
                                             if ( (result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchaseList != null))
                                             {
                                                 for (Purchase purchase : purchaseList)
                                                 {
                                                     handlePurchase(purchase);
                                                 }
                                             }
                                             else
                                             {
                                                 if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                                                 {
                                                     //
                                                     // Canceled, no error
                                                     //
                                                 }
                                                 else
                                                 {
                                                     //
                                                     // Unknown error
                                                     //
                                                 }
                                             }
                                         }
                                     })
                                     .enablePendingPurchases()
                                     .build();

        if (billingClient != null)
        {
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // Only a successful setup syncs purchases and drains the queue; after a failed
                    // setup, queued actions stay in pendingActions.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    {
                        //
                        // All requests can be made after this point
                        //
                        
                        
                        //
                        // Sync licenses
                        //
                        
                        runSync();
                        
                        
                        //
                        // Run pending actions
                        //
                        
                        Set<Runnable> runSet = ConcurrentHashMap.newKeySet();
                        
                        // The queue is copied and cleared under its monitor, then run outside it.
                        // Actions that call runWhenConnected now find billing ready and run at
                        // once instead of touching the set.
                        synchronized (pendingActions)
                        {
                            runSet.addAll(pendingActions);
                            pendingActions.clear();
                        }
                        
                        for (Runnable run : runSet)
                        {
                            run.run();
                        }
                    }
                }

                // No reconnect is attempted here; while the client is not ready, runWhenConnected
                // keeps queueing.
                @Override
                public void onBillingServiceDisconnected()
                {
                }
            });
       }
    }

    
    /**
     * Uses the application context, so any check can start billing without an Activity.
     */
    private static void ensureInit()
    {
        if (!isStarted())
        {
            init(App.getAppContext(), false);
        }
    }

    
    /**
     * Requests an owned-purchase sync and, while the rank is still unknown, falls back to the key
     * packages installed on the device.
     */
    private static void restoreState(Context context)
    {
        runSync();

        if (licenseType == 0)
        {
            loadLicenseType(context);
        }
    }

    
    private static boolean identity(boolean ret)
    {
        return ret;
    }
    
    
    /**
     * False when no client exists or when isReady throws.
     */
    private static boolean isBillingReady()
    {
        boolean ret = false;
        
        try
        {
            if (billingClient != null)
            {
                ret = billingClient.isReady();
            }
        }
        catch(Exception e)
        {
        }
        
        return ret;
    }
    
    
    private static void runSync()
    {
        queryOwnedPurchases();
    }
    
    
    /**
     * Hands the current time to syncJob, which was built with a 5-second interval.
     */
    private static void scheduleSync()
    {
        syncJob.tryRun(MyUtils.nanoTime());
    }
    
    
    /**
     * Hands the current time to contextCheckJob, which was built with a 5-second interval.
     */
    private static void scheduleContextCheck()
    {
        contextCheckJob.tryRun(MyUtils.nanoTime());
    }


    private static boolean isStarted()
    {
        return started;
    }

    
    public static boolean isRestoreDone()
    {
        return restoreDone;
    }
    
    
    /**
     * Performs a linear scan with MyUtils.textEquals rather than a set lookup, under the ownedSkus
     * monitor that applySkus also takes.
     */
    public static boolean ownsSku(String sku)
    {
        boolean ret = false;
        
        synchronized (ownedSkus)
        {
            for (String obj : ownedSkus)
            {
                if (MyUtils.textEquals(obj, sku))
                {
                    ret = true;
                    break;
                }
            }
        }
        
        return ret;
    }
    
    
    /**
     * Posts periodicCheckTask once right away and once after retryDelay plus 2 s (12 s), so the
     * idle test runs again after the window has passed.
     */
    private static void scheduleRefresh()
    {
        final Runnable run = periodicCheckTask;
        
        TrackingManager.postToHandlerThread(run);
        
        TrackingManager.postDelayedUrban(run, UnitConverter.nanosToMillisLong(retryDelay + UnitConverter.secondsToNanos(2.0)));
    }
    
    
    /**
     * Asks for owned subscriptions and owned one-time purchases in two independent async calls,
     * each queued until billing is connected.
     */
    private static void queryOwnedPurchases()
    {
        LicenseManager.runWhenConnected(new Runnable()
        {
            @Override
            public void run()
            {
                ThreadUtils.lockSafe(stateLock);
                
                try
                {
                    if (billingClient != null)
                    {
                        //
                        // Subscriptions
                        //
                        
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build(),
                                    new PurchasesResponseListener()
                                    {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                                        {
                                            if ((billingResult != null) && (purchases != null))
                                            {
                                                for(Purchase purchase : purchases)
                                                {
                                                    handlePurchase(purchase);
                                                }
                                            }
                                            
                                            // busy is set even when the answer carries an error
                                            // code or no purchases, marking that billing has
                                            // answered at least once.
                                            setBusy(true);
                                        }
                                    }
                                );

                        
                        //
                        // One-time purchases
                        //
                        
                        billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build(),
                                    new PurchasesResponseListener()
                                    {
                                        @Override
                                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                                        {
                                            if ((billingResult != null) && (purchases != null))
                                            {
                                                for(Purchase purchase : purchases)
                                                {
                                                    handlePurchase(purchase);
                                                }
                                            }
                                            
                                            setBusy(true);
                                        }
                                    }
                                );
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
                finally
                {
                    ThreadUtils.unlockIfHeld(stateLock);
                }
            }  
        });
    }
    
    
    /**
     * Returns true for any PURCHASED purchase, whether or not it was acknowledged before; null or
     * pending purchases return false. A purchase that is not yet acknowledged is acknowledged
     * asynchronously once connected, and the result of that call is not checked. The purchase is
     * also passed to MapLayers.
     */
    private static boolean acknowledgeIfNeeded(final Purchase purchase)
    {
        boolean ret = false;
        
        if (purchase != null)
        {
        
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                if (!purchase.isAcknowledged())
                {
                    LicenseManager.runWhenConnected(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ThreadUtils.lockSafe(stateLock);
                            
                            try
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                                
                                if (billingClient != null)
                                {
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                            new AcknowledgePurchaseResponseListener()
                                            {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                                                {
                                                }
                                            }
                                            );
                                }
                            }
                            catch(Exception e)
                            {
                                DebugLog.logThrowable(e);
                            }
                            finally
                            {
                                ThreadUtils.unlockIfHeld(stateLock);
                            }
                        }  
                    });
                    
                }
                
                ret = true;
                MapLayers.applyPurchase(purchase, null);
            }
        }

        return ret;
    }
    
    
    private static void setRestoreDone(boolean value)
    {
        restoreDone = value;
    }
    
    
    //
    // Preferences
    //
    
    private static void loadLicenseType(Context context)
    {
        // Sets licenseType straight from the key packages, without the upgrade rule, and stores
        // it. A result of 0 stores nothing.
        int type = readLicenseFlag(context);
        
        if (type != 0)
        {
            licenseType = type;
            AppPrefs.setAppLicenseType(licenseType);
        }
        else
        {
            licenseType = 0;
        }
    }
    

    /**
     * Checks the packages named <package>.key and <package>.key1. The ".key" package alone gives
     * 1, while ".key1" gives 11 and overrides it; with both installed the result is 11. Failures
     * are logged and give 0.
     */
    private static int readLicenseFlag(Context context)
    {
        int ret = 0;

        if (context != null)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                
                //
                // Find key packages: <package>.key and <package>.key1
                //

                for (int i = 0; i <= 1; ++i)
                {
                    // For i = 0 the suffix is ".key"; for i = 1 it is ".key1".
                    boolean result = isKeyEnabled(pm, packageName + ".key" + (i < 1 ? "" : i));
                    if (result)
                    {
                        if (i > 0)
                        {
                            ret = 11;
                            break;
                        }
                        else
                        {
                            ret = 1;
                        }
                    }
                }
                
            }
            catch(Exception e)
            {
                DebugLog.logThrowable(e);
            }
        }
        
        return ret;
    }
    
    
    private static void resetRewarded()
    {
        rewardedLicense = 0;
    }
    
    
    /**
     * Any enabled setting other than DISABLED counts, including the default state.
     * getApplicationEnabledSetting throws IllegalArgumentException for a package that is not
     * installed, and that reads as false.
     */
    private static boolean isKeyEnabled(PackageManager pm, String componentName)
    {
        boolean ret = false;
        
        try
        {
            ret = (pm.getApplicationEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
        catch(IllegalArgumentException e)
        {
            ret = false;
        }
        catch(Exception e)
        {
            DebugLog.logThrowable(e);
        }
        
        return ret;
    }
    
    
    //
    // Entry accumulator
    //
    
    private static class PurchaseAccumulator implements ProductDetailsResponseListener
    {
        /**
         * First stage of queryAllPurchases: it collects in-app product details into purchases,
         * then asks for subscription details through a PurchaseRefreshCallback that completes the
         * chain.
         */
        PurchaseAccumulator(List purchases, ProductDetailsResponseListener listener)
        {
            this.purchases = purchases;
            this.listener = listener;
        }
        
        @Override
        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list)
        {
            // On an in-app failure the chain stops here. The caller's listener gets this result
            // and list, which may be null, and subscriptions are not queried.
            if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null))
            {
                purchases.addAll(list);
                
                //
                // Query subscriptions next
                //
                
                querySubscriptionDetails(new PurchaseRefreshCallback(this));
            }
            else
            {
                //
                // Error
                //

                listener.onProductDetailsResponse(result, list);
            }
        }

        final List purchases;
        final ProductDetailsResponseListener listener;
    }
    
    
    private static class PurchaseRefreshCallback implements ProductDetailsResponseListener
    {
        /**
         * Second stage: it shares the accumulator's list and listener, so the final call reports
         * both stages together.
         */
        PurchaseRefreshCallback(PurchaseAccumulator accumulator)
        {
            this.accumulator = accumulator;
        }
        
        @Override
        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list)
        {
            // A subscription failure keeps the in-app details already collected; the listener gets
            // the combined list along with this stage's result code.
            if ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null))
            {
                accumulator.purchases.addAll(list);
            }
            
            accumulator.listener.onProductDetailsResponse(result, accumulator.purchases);
        }

        final PurchaseAccumulator accumulator;
    }
    
    
    //
    // Handler thread
    //
    
    
    private static void queuePending(Runnable run)
    {
        // A runnable that is already queued is skipped. Callers here create a new Runnable on
        // every call, so identical requests are not merged.
        if (run != null)
        {
            //
            // Run later
            //
            
            synchronized (pendingActions)
            {
                if (!pendingActions.contains(run))
                {
                    pendingActions.add(run);
                }
            }
        }
    }
    

    /**
     * Runs the task at once on the calling thread when billing is ready; otherwise it queues the
     * task until onBillingSetupFinished. Either way it stamps lastCheckTime and schedules the idle
     * check, which keeps the connection for retryDelay after its last use.
     */
    private static void runWhenConnected(Runnable run)
    {
        if (run != null)
        {
            // ensureInit runs before stateLock is taken here, and init then takes stateLock
            // itself.
            ensureInit();
            
            ThreadUtils.lockSafe(stateLock);
            
            try
            {
                // We need to wait for onBillingSetupFinished callback
                
                if (isBillingReady())
                {
                    //
                    // Already connected
                    //
                    
                    run.run();
                }
                else
                {
                    //
                    // Run later
                    //
                    
                    queuePending(run);
                }
                
                
                lastCheckTime = MyUtils.nanoTime();
                scheduleRefresh();
            }
            catch(Exception e)
            {
                DebugLog.logThrowable(e);
            }
            finally
            {
                ThreadUtils.unlockIfHeld(stateLock);
            }
        }
    }
    
    
    /**
     * Chains the in-app product query and then the subscription product query, and reports the
     * combined list once to listener.
     */
    public static void queryAllPurchases(ProductDetailsResponseListener listener)
    {
        List list = new ArrayList();
        
        queryInAppPurchases(new PurchaseAccumulator(list, listener));
    }
    
    
    /**
     * Requests the five Total subscriptions and the four map subscriptions. The request is built
     * outside stateLock, and only the client call is guarded.
     */
    private static void querySubscriptionDetails(ProductDetailsResponseListener listener)
    {
        runWhenConnected(new Runnable()
        {
            @Override
            public void run()
            {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("license.total")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("license.total.1w")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("license.total.3m")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("license.total.6m")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("license.total.yr")
                        .build());

                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("maps.mapbox")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("maps.thunderforest")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("maps.here")
                        .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .setProductId("maps.maptiler")
                        .build());
                
                QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                paramsBuilder.setProductList(productList);
                
                ThreadUtils.lockSafe(stateLock);
                
                try
                {
                    if (billingClient != null)
                    {
                        billingClient.queryProductDetailsAsync(paramsBuilder.build(), listener);
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
                finally
                {
                    ThreadUtils.unlockIfHeld(stateLock);
                }
            }
        });
    }
    

    /**
     * Requests the two one-time license products, Pro and ProPlus.
     */
    private static void queryInAppPurchases(ProductDetailsResponseListener listener)
    {
        runWhenConnected(new Runnable()
        {
            @Override
            public void run()
            {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .setProductId("license")
                                .build());
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .setProductId("license1")
                                .build());
                
                QueryProductDetailsParams.Builder paramsBuilder =
                        QueryProductDetailsParams.newBuilder();
                paramsBuilder.setProductList(productList);
                
                ThreadUtils.lockSafe(stateLock);
                
                try
                {
                    if (billingClient != null)
                    {
                        billingClient.queryProductDetailsAsync(paramsBuilder.build(), listener);
                    }
                }
                catch(Exception e)
                {
                    DebugLog.logThrowable(e);
                }
                finally
                {
                    ThreadUtils.unlockIfHeld(stateLock);
                }
            }
        });
    }
    
    
    //
    // Entries
    //

    
    public static PurchaseEntry findEntryBySku(String sku)
    {
        PurchaseEntry entry = null;
        
        synchronized(LicenseManager.purchaseEntries)
        {
            for (PurchaseEntry e : LicenseManager.purchaseEntries)
            {
                if ( (e.purchase != null)
                        && MyUtils.textEquals(e.purchase.getProductId(), sku) )
                {
                    entry = e;
                    break;
                }
            }
        }
        
        return entry;
    }
    
    
    /**
     * Same search as findEntryBySku, returning the product details instead of the wrapper.
     */
    public static ProductDetails findPurchaseBySku(String sku)
    {
        ProductDetails entry = null;
        
        synchronized(LicenseManager.purchaseEntries)
        {
            for (PurchaseEntry e : LicenseManager.purchaseEntries)
            {
                if ( (e.purchase != null)
                        && MyUtils.textEquals(e.purchase.getProductId(), sku) )
                {
                    entry = e.purchase;
                    break;
                }
            }
        }
        
        return entry;
    }
    

    /**
     * Does not lock; the caller must hold the purchaseEntries monitor, as refreshTask does.
     */
    private static PurchaseEntry createEntry(ProductDetails purchase)
    {
        PurchaseEntry entry = new PurchaseEntry(purchase);
        purchaseEntries.add(entry);
        
        return entry;
    }
    
    
    //
    // Variables
    //
    
    static final ReentrantLock stateLock = new ReentrantLock();

    
    //
    // Periodic checker
    //
    
    private final static Runnable periodicCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            // restart stays true unless the connection is torn down, so the task keeps
            // rescheduling itself while billing is in use.
            boolean restart = true;
            
            if (!MyUtils.isRecent(lastCheckTime, retryDelay))
            {
                //
                // Stop the billing connection when idle
                //

                ThreadUtils.lockSafe(stateLock);
                
                try
                {
                    synchronized (pendingActions)
                    {
                        // The idle test is repeated under stateLock and the pendingActions
                        // monitor, so a runWhenConnected call that lands in between keeps the
                        // connection.
                        if (!MyUtils.isRecent(lastCheckTime, retryDelay)
                                && pendingActions.isEmpty())
                        {
                            // resetState ends the connection and cancels the handler. The task
                            // then stops rescheduling until the next runWhenConnected call.
                            resetState();
                            restart = false;
                        }
                    }
                }
                catch(Exception e)
                {
                }
                finally
                {
                    ThreadUtils.unlockIfHeld(stateLock);
                }
            }
            
            if (restart)
            {
                scheduleRefresh();
            }
        }
    };

    
    //
    // Background
    //
    
    private final static LicenseManager instance = new LicenseManager();
    
    /**
     * A runner built with a 5-second interval that re-runs restoreState with the application
     * context; scheduleContextCheck feeds it.
     */
    private final static ThreadUtils.ThrottledRunner contextCheckJob = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(5.0), new Runnable()
    {

        @Override
        public void run()
        {
            Context context = App.getAppContext();
            
            restoreState(context);
        }
        
    });

    /**
     * A runner built with a 5-second interval that runs an owned-purchase sync; scheduleSync feeds
     * it.
     */
    private final static ThreadUtils.ThrottledRunner syncJob = new ThreadUtils.ThrottledRunner(UnitConverter.secondsToNanos(5.0), new Runnable()
    {

        @Override
        public void run()
        {
            runSync();
        }
        
    });
    
    /**
     * Loads product details for the purchase screen into purchaseEntries, sorts them, and then
     * marks restoreDone.
     */
    private final static Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            //
            // Refresh
            //

            queryAllPurchases(new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list)
                {
                    // Error answers still arrive here with whatever list was collected; a null
                    // list leaves both the entries and restoreDone unchanged.
                    if (list != null)
                    {
                        synchronized(purchaseEntries)
                        {
                            for (ProductDetails d : list)
                            {
                                LicenseManager.createEntry(d);
                            }
                            
                            //
                            // Sort by product type, then by price (highest first)
                            //
                            
                            MyUtils.sortList(purchaseEntries, new Comparator<PurchaseEntry>()
                            {
                                @Override
                                public int compare(PurchaseEntry e1, PurchaseEntry e2)
                                {
                                    int ret = 0;
                                    
                                    ProductDetails pd1 = e1.purchase;
                                    ProductDetails pd2 = e2.purchase;
                                    
                                    if ((pd1 != null) && (pd2 != null))
                                    {
                                        // Within one product type, the higher price comes first;
                                        // for example, a yearly 36.00 plan sorts before a monthly
                                        // 5.00 one. In-app products have no subscription phase, so
                                        // they all compare as equal.
                                        if (MyUtils.stringEquals(pd1.getProductType(), pd2.getProductType()))
                                        {
                                            long price1 = LicenseManager.getPriceMicros(pd1);
                                            long price2 = LicenseManager.getPriceMicros(pd2);
                                            
                                            if (price1 < price2)
                                            {
                                                ret = 1;
                                            }
                                            else if (price1 > price2)
                                            {
                                                ret = -1;
                                            }
                                        }
                                        else
                                        {
                                            // Across types, the reversed string order of the type
                                            // puts "subs" entries before "inapp" ones.
                                            ret = -MyUtils.compareStrings(pd1.getProductType(), pd2.getProductType());
                                        }
                                    }
                                    
                                    return ret;
                                }
                                
                            });
                        }
                        
                        setRestoreDone(true);
                    }
                }
            });
        }
    };
}
