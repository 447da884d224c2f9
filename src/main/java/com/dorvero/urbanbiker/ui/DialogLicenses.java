/*
 * Shows the store products (subscription durations, Pro and ProPlus licences, four map-provider
 * licences and a rewarded ad) and lets the user buy or unlock them. onCreate sets up the layout,
 * asks Billing to refresh purchases, binds to ServiceMain and then calls the three setup methods.
 * Each setup method attaches click listeners and starts a self-rescheduling task that fills in
 * prices, price descriptions and tick-or-store icons once Billing reports ready. Purchase
 * completions go through returnToMain. The started flag is set on create and start and cleared on
 * stop and destroy, and it gates the rewarded-ad callbacks so they touch the views only while the
 * screen is started.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.BaseActivity;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;

import app.tracking.TrackingManager;

import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import lib.sublimis.utils.MyUtils;

import utils.AppInitializer;
import utils.Billing;
import utils.Billing.Product;

/**
 * Activity hosting the licence screen; its lifecycle methods keep the started flag and the
 * ServiceMain binding in step with the screen's visibility.
 */
public class DialogLicenses extends BaseActivity {
    private static final int[] sampleLevels = {1, 2, 3};

    /**
     * Set to this in onCreate before setupLicenses runs, so every listener and Billing call below
     * that reads it finds a non-null activity.
     */
    private volatile Activity activity = null;
    /**
     * Connection returned by ServiceMain.bindToService in onCreate; onDestroy passes it back to
     * unbindFromService and then clears it.
     */
    private volatile ServiceConnection serviceConnection = null;
    /**
     * True from onCreate or onStart until onStop or onDestroy; the rewarded-ad callbacks check it
     * through isStarted and skip all their work when it is false.
     */
    private volatile boolean started = false;

    static {
        // Runs once when the class is loaded, before any instance's onCreate, so AppInitializer's
        // setup is done even if this screen is launched first.
        AppInitializer.initialize();
    }




    /**
     * Shared completion path for the purchase flows: it tells Billing a purchase finished and then
     * opens ActivityMain with this screen as the context. It is static and takes the instance
     * explicitly, so anonymous Runnables call it with DialogLicenses.this.
     */
    public static void returnToMain(DialogLicenses dl) {
        Billing.onPurchased();
        UiUtils.startActivityWithAction(dl, ActivityMain.class, null);
    }







    /**
     * Chooses the green tick when the product's id is recorded as purchased, and the store icon
     * otherwise; a null product counts as not purchased.
     */
    private void setStoreIcon(ImageView iv, Product product) {
        boolean purchased = product != null && Billing.isPurchased(product.getId());

        if(purchased) {
            ViewUtils.setImageResource(iv, R.drawable.ic_yes_green);
        }
        else {
            ViewUtils.setImageResource(iv, R.drawable.play_store);
        }
    }

    /**
     * Same tick-or-default choice as setStoreIcon, but it is keyed on whether a rewarded-ad reward
     * is active rather than on a product id.
     */
    private void setRewardedIcon(ImageView iv) {
        boolean purchased = Billing.isRewardActive();

        if(purchased) {
            ViewUtils.setImageResource(iv, R.drawable.ic_yes_green);
        }
        else {
            ViewUtils.setImageResource(iv, R.drawable.ic_ad_view);
        }
    }









    /**
     * Entry point for other screens: starts this activity from any Context with no action.
     */
    public static void launch(final Context context) {
        UiUtils.startActivityWithAction(context, DialogLicenses.class, null);
    }



    /**
     * Called from onCreate before setupLicenses, so Billing is asked for current purchase state
     * before the ready checks set the icons.
     */
    private void refreshPurchases() {
        Billing.refreshPurchases();
    }




    /**
     * Looks up the product's details by id and starts the Billing purchase flow from the stored
     * activity; the Runnable handed to Billing calls returnToMain. Only the subscription rows use
     * this helper, while the map and Pro rows write out the same call inline.
     */
    private void purchase(final Product product) {
        Billing.purchase(
            activity,
            Billing.getProductDetails(product.getId()),
            new Runnable() {
                @Override
                public void run() {
                    returnToMain(DialogLicenses.this);
                }
            }
        );
    }










    /**
     * Binds the Thunderforest, Mapbox, HERE and Maptiler rows to their purchase flows, then polls
     * Billing until it is ready to fill each row's price, description and icon.
     */
    public void setupMapLicenses() {
        ViewUtils.setClickListener(findViewById(R.id.thunderforestLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.Thunderforest.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.mapboxLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.Mapbox.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.hereLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.HERE.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.maptilerLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.Maptiler.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });


        // Retries every second until billing is ready
        new Runnable() {
            @Override
            public void run() {
                // The first check runs right away on the calling thread; while Billing is not
                // ready, this same Runnable instance is posted again, and the number of attempts
                // has no cap.
                if(Billing.isReady()) {
                    // getPriceInfo is called again for each description line below; when it
                    // returns null for a product, setPriceText and setPriceDescription leave that
                    // view's layout text unchanged.
                    setPriceText((TextView) findViewById(R.id.priceThunderforest), Billing.getPriceInfo(Product.Thunderforest.getId()));
                    setPriceText((TextView) findViewById(R.id.priceMapbox), Billing.getPriceInfo(Product.Mapbox.getId()));
                    setPriceText((TextView) findViewById(R.id.priceHere), Billing.getPriceInfo(Product.HERE.getId()));
                    setPriceText((TextView) findViewById(R.id.priceMaptiler), Billing.getPriceInfo(Product.Maptiler.getId()));

                    setPriceDescription((TextView) findViewById(R.id.priceDescThunderforest), Billing.getPriceInfo(Product.Thunderforest.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescMapbox), Billing.getPriceInfo(Product.Mapbox.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescHere), Billing.getPriceInfo(Product.HERE.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescMaptiler), Billing.getPriceInfo(Product.Maptiler.getId()));

                    // Icons are set only inside the ready branch, so before Billing is ready each
                    // row keeps the image from the layout.
                    setStoreIcon((ImageView) findViewById(R.id.thunderforestIcon), Product.Thunderforest);
                    setStoreIcon((ImageView) findViewById(R.id.mapboxIcon), Product.Mapbox);
                    setStoreIcon((ImageView) findViewById(R.id.hereIcon), Product.HERE);
                    setStoreIcon((ImageView) findViewById(R.id.maptilerIcon), Product.Maptiler);
                }
                else {
                    TrackingManager.postDelayedToUi(this, 1000L);
                }
            }
        }.run();
    }






    /**
     * Runs the three group setups in order. onCreate calls it after setContentView and after
     * activity is assigned, which findViewById and the listeners need.
     */
    public void setupLicenses() {
        setupUltimateLicenses();

        setupProLicenses();

        setupMapLicenses();
    }




    /**
     * Read by the rewarded-ad callbacks, which can run after the screen has stopped.
     */
    public boolean isStarted() {
        return started;
    }



    /**
     * Writes the formatted price from priceInfo.details, or the na string when formatting gives an
     * empty result; a null priceInfo leaves the view untouched.
     */
    public void setPriceText(TextView priceView, Billing.PriceInfo priceInfo) {
        if(priceInfo != null) {
            String price = Billing.formatPrice(priceInfo.details);

            if(MyUtils.isNotEmpty(price)) {
                ViewUtils.setText(priceView, price);
            }
            else {
                ViewUtils.setText(priceView, R.string.na);
            }
        }
    }

    /**
     * Same rules as setPriceText, using the formatted price description instead of the price.
     */
    public void setPriceDescription(TextView priceDescView, Billing.PriceInfo priceInfo) {
        if(priceInfo != null) {
            String priceDesc = Billing.formatPriceDescription(priceInfo.details);

            if(MyUtils.isNotEmpty(priceDesc)) {
                ViewUtils.setText(priceDescView, priceDesc);
            }
            else {
                ViewUtils.setText(priceDescView, R.string.na);
            }
        }
    }

    /**
     * Written from the lifecycle methods on the main thread and read inside Billing callbacks,
     * which is why the field is volatile.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        TrackingManager.registerActivity(this);
        ActivitySettings.initAppState(this);
        ActivityMain.configureSystemBars(activity);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.dialog_licenses);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The home icon shown here is handled in onOptionsItemSelected as a Back press.
            actionBar.setDisplayShowHomeEnabled(true);
        }

        refreshPurchases();

        // Set here as well as in onStart, so the flag is already true when setupLicenses starts
        // any callbacks.
        setStarted(true);

        serviceConnection = ServiceMain.bindToService(this);

        // Runs last, after the binding and the purchase refresh have been requested.
        setupLicenses();
    }

    @Override
    public void onDestroy() {
        // Clears started so that late rewarded-ad callbacks skip their UI work, deregisters from
        // TrackingManager, and unbinds using the connection saved in onCreate.
        super.onDestroy();

        setStarted(false);

        TrackingManager.removeActivity(this);

        ServiceMain.unbindFromService(this, serviceConnection);
        serviceConnection = null;
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem menuItem ) {
        final int itemId = menuItem.getItemId();

        switch( itemId )
        {
            // The toolbar's home button acts like Back; every other item falls through to the
            // superclass.
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        setStarted(true);

        Billing.onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        setStarted(false);
    }



    /**
     * Wires the five subscription durations to purchase(), plus the rewarded-ad row and the
     * manage-subscriptions link. It then polls Billing until ready and fills the prices,
     * descriptions and icons, including the rewarded icon.
     */
    public void setupUltimateLicenses() {
        ViewUtils.setClickListener(findViewById(R.id.ultimateYrLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(Product.TotalY);
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.ultimate6mLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(Product.Total6m);
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.ultimate3mLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(Product.Total3m);
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.ultimateMoLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(Product.TotalM);
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.ultimate1wLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(Product.Total1w);
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.rewardedAdLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the row into its loading state before the ad is requested: loading text,
                // spinner shown, icon hidden.
                ViewUtils.setText((TextView)findViewById(R.id.rewardedAdDesc), R.string.rewardedAdLoading);
                ViewUtils.setVisibility(findViewById(R.id.adLoading), View.VISIBLE);
                ViewUtils.setVisibility(findViewById(R.id.rewardedIcon), View.INVISIBLE);

                // Refreshes the hidden icon's image now, so it is already correct if a callback
                // makes it visible again.
                setRewardedIcon((ImageView) findViewById(R.id.rewardedIcon));

                // Posting defers the ad request to a later UI-thread message, so the loading-state
                // changes above are applied before showRewardedAd runs.
                ViewUtils.post(view, new Runnable() {
                    @Override
                    public void run() {
                        // Two callbacks follow. The first restores the row with the icon visible
                        // and opens ActivityMain; the second restores it with the icon left
                        // invisible and shows a general error toast. Both do nothing if the screen
                        // has stopped.
                        Billing.showRewardedAd(
                            activity,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(isStarted()) {
                                        ViewUtils.setText((TextView)findViewById(R.id.rewardedAdDesc), R.string.rewardedAdDescription);
                                        ViewUtils.setVisibility(findViewById(R.id.adLoading), View.INVISIBLE);
                                        ViewUtils.setVisibility(findViewById(R.id.rewardedIcon), View.VISIBLE);

                                        setRewardedIcon((ImageView) findViewById(R.id.rewardedIcon));

                                        // Unlike the purchase paths, this one opens ActivityMain
                                        // directly and does not go through Billing.onPurchased.
                                        UiUtils.startActivityWithAction(DialogLicenses.this, ActivityMain.class, null);
                                    }
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    if(isStarted()) {
                                        ViewUtils.setText((TextView)findViewById(R.id.rewardedAdDesc), R.string.rewardedAdDescription);
                                        ViewUtils.setVisibility(findViewById(R.id.adLoading), View.INVISIBLE);
                                        // After a failed ad the icon stays invisible; the image is
                                        // still refreshed below, but it is not shown again until
                                        // another ad completes.
                                        ViewUtils.setVisibility(findViewById(R.id.rewardedIcon), View.INVISIBLE);

                                        setRewardedIcon((ImageView) findViewById(R.id.rewardedIcon));

                                        TrackingManager.showToastText(R.string.generalError);
                                    }
                                }
                            }
                        );
                    }
                });
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.manageSubsLink), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link stored in the manageSubsLink string resource, read through the
                // cached-string helper.
                MyUtils.openUrl(DialogLicenses.this, AppUtils.getCachedString(R.string.manageSubsLink));
            }
        });



        // Retries every second until billing is ready
        new Runnable() {
            @Override
            public void run() {
                if(Billing.isReady()) {
                    setPriceText((TextView) findViewById(R.id.priceUltimateYr), Billing.getPriceInfo(Product.TotalY.getId()));
                    setPriceText((TextView) findViewById(R.id.priceUltimate6m), Billing.getPriceInfo(Product.Total6m.getId()));
                    setPriceText((TextView) findViewById(R.id.priceUltimate3m), Billing.getPriceInfo(Product.Total3m.getId()));
                    setPriceText((TextView) findViewById(R.id.priceUltimateMo), Billing.getPriceInfo(Product.TotalM.getId()));
                    setPriceText((TextView) findViewById(R.id.priceUltimate1w), Billing.getPriceInfo(Product.Total1w.getId()));

                    setPriceDescription((TextView) findViewById(R.id.priceDescUltimateYr), Billing.getPriceInfo(Product.TotalY.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescUltimate6m), Billing.getPriceInfo(Product.Total6m.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescUltimate3m), Billing.getPriceInfo(Product.Total3m.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescUltimateMo), Billing.getPriceInfo(Product.TotalM.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescUltimate1w), Billing.getPriceInfo(Product.Total1w.getId()));

                    setStoreIcon((ImageView) findViewById(R.id.ultimateYrIcon), Product.TotalY);
                    setStoreIcon((ImageView) findViewById(R.id.ultimate6mIcon), Product.Total6m);
                    setStoreIcon((ImageView) findViewById(R.id.ultimate3mIcon), Product.Total3m);
                    setStoreIcon((ImageView) findViewById(R.id.ultimateMoIcon), Product.TotalM);
                    setStoreIcon((ImageView) findViewById(R.id.ultimate1wIcon), Product.Total1w);

                    // The rewarded icon is refreshed with the subscription icons, so a reward that
                    // is already active shows the tick as soon as Billing is ready.
                    setRewardedIcon((ImageView) findViewById(R.id.rewardedIcon));
                }
                else {
                    TrackingManager.postDelayedToUi(this, 1000L);
                }
            }
        }.run();
    }




    /**
     * Binds the Pro and ProPlus rows to purchase flows that end in returnToMain, then polls
     * Billing until it is ready and fills their prices, descriptions and icons.
     */
    public void setupProLicenses() {
        ViewUtils.setClickListener(findViewById(R.id.proPlusLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.ProPlus.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });

        ViewUtils.setClickListener(findViewById(R.id.proLayout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Billing.purchase(
                    activity,
                    Billing.getProductDetails(Product.Pro.getId()),
                    new Runnable() {
                        @Override
                        public void run() {
                            returnToMain(DialogLicenses.this);
                        }
                    }
                );
            }
        });


        // Retries every second until billing is ready
        new Runnable() {
            @Override
            public void run() {
                if(Billing.isReady()) {
                    setPriceText((TextView) findViewById(R.id.priceProPlus), Billing.getPriceInfo(Product.ProPlus.getId()));
                    setPriceText((TextView) findViewById(R.id.pricePro), Billing.getPriceInfo(Product.Pro.getId()));

                    setPriceDescription((TextView) findViewById(R.id.priceDescProPlus), Billing.getPriceInfo(Product.ProPlus.getId()));
                    setPriceDescription((TextView) findViewById(R.id.priceDescPro), Billing.getPriceInfo(Product.Pro.getId()));

                    // Pro's icon is set before ProPlus's, the reverse of the order used for their
                    // prices; each call stands on its own, so the order has no effect.
                    setStoreIcon((ImageView) findViewById(R.id.proIcon), Product.Pro);
                    setStoreIcon((ImageView) findViewById(R.id.proPlusIcon), Product.ProPlus);
                }
                else {
                    TrackingManager.postDelayedToUi(this, 1000L);
                }
            }
        }.run();
    }
}
