/*
 * Shows a two-page licence screen. Each pager position maps through tabTypes to a tab type (1 or
 * 2), and the adapter builds one fragment per position on demand, keeping it in fragments.
 * onCreate sets up the toolbar, system-bar padding and pager, opens tab 1, starts LicenseManager's
 * periodic check and takes a service connection that onDestroy hands back. The visible flag is set
 * on creation and onStart and cleared on onStop and destruction. Static helpers fill TextViews and
 * ImageViews from LicenseManager data and start a purchase whose completion clears the started
 * state and finishes the activity.
 */
package com.dorvero.urbanbiker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.ProductDetails;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;
import app.util.UiUtils;

import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.ActivitySettings;
import com.dorvero.urbanbiker.BaseActivity;
import com.dorvero.urbanbiker.LicensesFragment;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ServiceMain;
import com.dorvero.urbanbiker.UltimateSubsFragment;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

public class ActivityLicenses extends BaseActivity
{
    /**
     * Tab type codes in page order: a pager position indexes this array, and getPageTitle and
     * getItem switch on the value found there.
     */
    private static final int[] tabTypes = { 1, 2 };
    /**
     * Page count for the adapter and length of the fragment cache, derived from tabTypes so the
     * two always agree.
     */
    public static final int tabCount = tabTypes.length;
    private static final BitmapCache uiHelper = BitmapCache.getInstance();

    /**
     * Fragment cache filled by LicensesPagerAdapter.getItem, indexed by pager position rather than
     * by tab type.
     */
    private final Fragment[] fragments = new Fragment[ tabCount ];

    /**
     * Written from lifecycle callbacks and read through isActivityVisible; volatile so a read on
     * another thread sees the latest write.
     */
    private volatile boolean visible;
    /**
     * Connection obtained from ServiceMain.getNoConnection in onCreate and passed to
     * ServiceMain.unbindNoop in onDestroy, after which it is cleared.
     */
    private volatile ServiceConnection licenseConnection;
    private ViewPager pager;
    /**
     * Set to this in onCreate before anything reads it; used there for system-bar setup and to
     * reach the support fragment manager.
     */
    private volatile FragmentActivity activity;

    public ActivityLicenses()
    {
        super();

        this.pager = null;
        this.activity = null;
        this.licenseConnection = null;
        this.visible = false;
    }

    /**
     * Looks up the product details for the licence type's SKU and starts the purchase flow with
     * them; the callback runs restartApp on the same activity.
     */
    public static void showPurchaseDialog(final Activity activity, LicenseManager.LicenseType type)
    {
        final ProductDetails purchase = LicenseManager.findPurchaseBySku(type.getSku());

        final Runnable callback = new Runnable()
        {
            @Override
            public void run()
            {
                restartApp(activity);
            }
        };

        LicenseManager.launchPurchaseFlow(activity, purchase, callback);
    }

    /**
     * Sets title to the first price label, or to the na string when that label is empty. The
     * summary view is filled and shown only when the second label is non-empty; otherwise it is
     * hidden. A null purchase leaves both views untouched.
     */
    public static void bindLicenseTexts(TextView title, TextView summary, LicenseManager.PurchaseEntry purchase)
    {
        if (purchase != null)
        {
            Pair<String, String> priceLabels = LicenseManager.getPriceLabels(purchase.purchase);

            if (MyUtils.isNotEmpty(priceLabels.first))
            {
                ViewUtils.setText(title, priceLabels.first);
            }
            else
            {
                ViewUtils.setText(title, R.string.na);
            }

            if (MyUtils.isNotEmpty(priceLabels.second))
            {
                ViewUtils.setText(summary, priceLabels.second);

                ViewUtils.setVisible(summary, true);
            }
            else
            {
                ViewUtils.setVisible(summary, false);
            }
        }
    }

    /**
     * Reuses bindLicenseTexts with a null summary view, so only the price title is bound.
     */
    public static void bindLicenseTitle(TextView tv, LicenseManager.PurchaseEntry purchase)
    {
        bindLicenseTexts(tv, null, purchase);
    }

    /**
     * Shows the purchase's period text, or the na string when that text is empty; a null purchase
     * leaves tv as it is.
     */
    public static void bindLicenseSummary(TextView tv, LicenseManager.PurchaseEntry purchase)
    {
        if (purchase != null)
        {
            String summary = LicenseManager.getPeriodText(purchase.purchase);

            if (MyUtils.isNotEmpty(summary))
            {
                ViewUtils.setText(tv, summary);
            }
            else
            {
                ViewUtils.setText(tv, R.string.na);
            }
        }
    }

    /**
     * Clamps the position into 0..tabCount-1 before indexing, so an out-of-range position reads
     * the nearest end. With two tabs, -1 gives tab 1 and 5 gives tab 2.
     */
    private int tabForPosition(int position)
    {
        position = MyUtils.clamp(0, position, ActivityLicenses.tabCount - 1);
        return tabTypes[position];
    }

    /**
     * Inverse of tabForPosition: a linear search for the first matching entry. An unknown tab type
     * falls back to position 0, so selectTab(99) shows the first page.
     */
    private int positionOf(int requestedTab)
    {
        int pos = 0;
        for (int tab : tabTypes)
        {
            if (tab == requestedTab)
            {
                return pos;
            }

            ++pos;
        }

        return 0;
    }

    /**
     * Clears LicenseManager's started state first, then finishes the activity; this is the
     * completion callback that showPurchaseDialog passes on.
     */
    public static void restartApp(Activity activity)
    {
        LicenseManager.clearStarted();

        ViewUtils.finish(activity);
    }

    /**
     * Shows the green check mark only when type is non-null and its SKU is owned; otherwise,
     * including for a null type, it shows the store icon.
     */
    public static void bindLicenseIcon(ImageView iv, LicenseManager.LicenseType type)
    {
        if (type != null && LicenseManager.ownsSku(type.getSku()))
        {
            ViewUtils.setImageResource(iv, R.drawable.ic_yes_green);
        }
        else
        {
            ViewUtils.setImageResource(iv, R.drawable.play_store);
        }
    }

    /**
     * Shows the check mark when LicenseManager reports a reward; otherwise resource id 0 is passed
     * in place of an image.
     */
    public static void bindProIcon(ImageView iv)
    {
        if (LicenseManager.isRewarded())
        {
            ViewUtils.setImageResource(iv, R.drawable.ic_yes_green);
        }
        else
        {
            ViewUtils.setImageResource(iv, 0);
        }
    }

    public static void launch(Context context)
    {
        UiUtils.startActivityWithAction(context, ActivityLicenses.class, null);
    }

    /**
     * Called once per onCreate to start LicenseManager's periodic licence check.
     */
    private void refreshLicenses()
    {
        LicenseManager.startPeriodicCheck();
    }

    /**
     * Appends a space and a fixed symbol, written as one UTF-16 surrogate pair, to a non-null
     * title; null is returned unchanged. Used for the tab-1 page title.
     */
    public static CharSequence decorateTitle(CharSequence title)
    {
        return ((title != null) ? (title + " \uD83D\uDD25") : title);
    }

    public boolean isActivityVisible()
    {
        return visible;
    }

    public void setActivityVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Moves the pager to the page that holds the given tab type; does nothing until onCreate has
     * assigned pager.
     */
    public void selectTab(final int tab)
    {
        final ViewPager pager = this.pager;

        if (pager != null)
        {
            pager.setCurrentItem(positionOf(tab));
        }
    }

    /**
     * Called as the last step of onCreate, once the pager and its adapter are in place; it has no
     * body here.
     */
    public void onPagesReady()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before configureSystemBars and before the adapter is built, because both read
        // activity.
        activity = this;
        TrackingManager.registerActivity(this);
        ActivitySettings.initAppState(this);
        ActivityMain.configureSystemBars(activity);
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_licenses);

        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                // Shows the up arrow; pressing it arrives as android.R.id.home in
                // onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // WindowInsets.Type needs API level 30; on older versions no padding listener is
        // installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            View topLayout = findViewById(R.id.topLayout);

            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    // Lets the view apply its default inset handling first, then pads it by the
                    // system-bar insets so content stays clear of the status and navigation bars.
                    // The insets are returned unconsumed.
                    v.onApplyWindowInsets(insets);

                    Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);

                    return insets;
                }
            });

            // Asks for a fresh inset pass so the new listener runs even if insets were already
            // dispatched.
            topLayout.requestApplyInsets();
        }

        pager = findViewById(R.id.pager);
        pager.setAdapter(new LicensesPagerAdapter(activity.getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                int tab = tabForPosition(position);
            }
        });

        // Opens on the tab-1 page, which is position 0 with the current tabTypes.
        selectTab(1);

        refreshLicenses();

        setActivityVisible(true);
        // Taken after the pager is set up and given back in onDestroy.
        licenseConnection = ServiceMain.getNoConnection(this);

        onPagesReady();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        setActivityVisible(false);

        TrackingManager.removeActivity(this);

        // Unbinds the connection taken in onCreate, then clears the field.
        ServiceMain.unbindNoop(this, licenseConnection);
        licenseConnection = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setActivityVisible(true);

        // Runs on every start, not just the first, so LicenseManager's pending licences are
        // applied whenever the screen comes back to the foreground.
        LicenseManager.applyPendingLicenses(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        setActivityVisible(false);
    }

    private class LicensesPagerAdapter extends FragmentPagerAdapter
    {
        public LicensesPagerAdapter(FragmentManager fm)
        {
            // Behaviour 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only
            // the page on screen is resumed.
            super(fm, 1);
        }

        @Override
        public int getCount()
        {
            return ActivityLicenses.tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Tab 1 gets the decorated ultimate-licence label and tab 2 the other-licences label;
            // any other type leaves the title null.
            CharSequence result = null;

            int tab = tabForPosition(position);

            switch (tab)
            {
                case 1:
                    result = decorateTitle(AppUtils.getCachedString(R.string.ultimateLicenseLabel));
                    break;

                case 2:
                    result = AppUtils.getCachedString(R.string.otherLicenses);
                    break;
            }

            return result;
        }

        @Override
        public Fragment getItem(int tabNum)
        {
            // Returns the cached fragment for this position or creates one. Tab 1 gets
            // UltimateSubsFragment; tab 2 and any unknown type get LicensesFragment. The type
            // lookup clamps tabNum, but the cache is indexed by tabNum as given.
            Fragment fragment = fragments[tabNum];

            if (fragment == null)
            {
                int tab = tabForPosition(tabNum);

                switch (tab)
                {
                    case 1:
                        fragment = new UltimateSubsFragment();
                        break;

                    case 2:
                        fragment = new LicensesFragment();
                        break;

                    default:
                        fragment = new LicensesFragment();
                }

                fragments[tabNum] = fragment;
            }

            return fragment;
        }
    }
}
