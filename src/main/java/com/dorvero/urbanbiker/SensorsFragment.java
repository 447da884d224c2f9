/*
 * Hosts a two-page pager of sensor lists and ties Bluetooth scanning to the page being shown.
 * TAB_IDS maps page indexes to tab ids, and indexOfTab and tabAt convert between the two.
 * Selecting the found-sensors page, or starting with it shown, calls requestScan; any other page,
 * onStop, or the absence of a pager calls stopScanning. setScanning keeps the host activity's
 * progress indicator and the menu's scan item in opposite states. The options menu offers an info
 * dialog and a scan action that switches to the found page.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.device.SensorHub;
import app.tracking.TrackingManager;
import app.util.AppUtils;

import lib.sublimis.ui.BitmapCache;
import lib.sublimis.utils.MyUtils;

public class SensorsFragment extends Fragment
{
    /**
     * Argument key under which getItem stores each page's tab id for SensorsFragment2.
     */
    public static final String ARG_TAB = "tab";

    private static final int TAB_ID_SENSORS_USED = 1;
    private static final int TAB_ID_SENSORS_FOUND = 2;

    /**
     * Page order: index 0 is the used-sensors tab (id 1), and index 1 is the found-sensors tab (id
     * 2).
     */
    private static final int[] TAB_IDS =
            {
                    TAB_ID_SENSORS_USED,
                    TAB_ID_SENSORS_FOUND
            };

    public static final int TAB_COUNT = TAB_IDS.length;

    private ActivitySensors activity = null;

    /**
     * Page fragments by index. They are created lazily in getItem and kept, so a later getItem
     * call for the same position returns the same instance.
     */
    private final Fragment[] tabFragments = new Fragment[SensorsFragment.TAB_COUNT];

    private ViewPager pager = null;
    private MenuItem scanItem = null;

    private final BitmapCache uiHelper = BitmapCache.getInstance();

    private class SensorsPagerAdapter extends FragmentPagerAdapter
    {
        @Override
        public int getCount()
        {
            return TAB_COUNT;
        }

        public SensorsPagerAdapter(FragmentManager fm)
        {
            super(fm, 1);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Position 1 is the found tab. Every other position, including out-of-range ones, gets
            // the used-tab title.
            if (position == 1)
            {
                return AppUtils.getCachedString(R.string.sensorsTabFound);
            }

            return AppUtils.getCachedString(R.string.sensorsTabUsed);
        }

        @Override
        public Fragment getItem(int position)
        {
            // See if a Fragment was created
            Fragment f = SensorsFragment.this.tabFragments[position];
            if (f == null)
            {
                f = new SensorsFragment2();

                SensorsFragment.this.tabFragments[position] = f;
            }

            // A new Bundle is set on every call, carrying the tab id that tabAt gives for this
            // position.
            final Bundle args = new Bundle();

            args.putInt(ARG_TAB, tabAt(position));

            f.setArguments(args);

            return f;
        }
    }

    /**
     * Linear search of TAB_IDS that falls back to index 0 for an unknown id. For example,
     * indexOfTab(2) gives 1 and indexOfTab(7) gives 0.
     */
    private int indexOfTab(int tabId)
    {
        int i = 0;

        for (int cur : TAB_IDS)
        {
            if (cur == tabId)
            {
                return i;
            }

            ++i;
        }

        return 0;
    }

    /**
     * Converts a page index to a tab id. MyUtils.clamp receives 0 and TAB_COUNT - 1 as bounds
     * before TAB_IDS is read, so with two tabs, index 1 yields TAB_ID_SENSORS_FOUND.
     */
    private int tabAt(int index)
    {
        // Fix the idx
        index = MyUtils.clamp(0, index, TAB_COUNT - 1);

        return TAB_IDS[index];
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        final View root = inflater.inflate(R.layout.activity_sensors_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Setup pager
        {
            final ViewPager pager = view.findViewById(R.id.pager);
            this.pager = pager;

            // Pages belong to this fragment's child manager, so they follow its lifecycle.
            final SensorsPagerAdapter pagerAdapter = new SensorsPagerAdapter(this.getChildFragmentManager());
            pager.setAdapter(pagerAdapter);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    // Each page change decides scanning: arriving on the found page starts a scan,
                    // and arriving on any other page stops it.
                    int tabId = tabAt(position);

                    if (tabId == TAB_ID_SENSORS_FOUND)
                    {
                        requestScan();
                    }
                    else
                    {
                        stopScanning();
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageScrollStateChanged(int state)
                {

                }
            });

            // Opens on the used-sensors page. onStart runs after this and sets the scanning state
            // for whichever page is current.
            selectTab(TAB_ID_SENSORS_USED);
        }
    }

    private void showSensorsInfo()
    {
        ActivitySummary.showIconDialog(activity, R.string.menuInfo, R.string.sensorsInfo, TrackingManager.getTintedDrawable(activity, R.drawable.ic_info));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.actionInfo)
        {
            showSensorsInfo();
            return true;
        }

        if (id == R.id.actionScan)
        {
            selectScanTab();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Drawable getTintedDrawable(final Context ctx,
                                       int resId,
                                       Integer tintColor)
    {
        return TrackingManager.createIconDrawable(ctx, resId, tintColor);
    }

    private void setInfoIcon(final Menu menu)
    {
        if (menu != null)
        {
            final int tintColor = AppUtils.getInteger(
                    this.activity,
                    R.color.profilesListMenuIconTintColor,
                    Color.WHITE);

            MenuItem item = menu.findItem(R.id.actionInfo);
            item.setIcon(getTintedDrawable(this.activity, R.drawable.ic_info, tintColor));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.activity = (ActivitySensors) this.getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_sensors, menu);

        setInfoIcon(menu);

        // Kept so that setScanItemVisible can show or hide the scan action later. Until the menu
        // exists this stays null, and visibility changes are dropped.
        scanItem = menu.findItem(R.id.actionScan);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final int currentTabIndex = this.currentTab();
        // currentTab returns -1 when there is no pager, and that case stops scanning rather than
        // starting it.
        if (currentTabIndex >= 0)
        {
            final int currentTab = tabAt(currentTabIndex);

            if (currentTab == TAB_ID_SENSORS_FOUND)
            {
                requestScan();
            }
            else
            {
                stopScanning();
            }
        }
        else
        {
            stopScanning();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Leaving the screen stops the scanners and clears the progress indicator.
        stopScanning();
    }

    public void requestScan()
    {
        // Runs whether or not the permission was granted
        final Runnable startScan = new Runnable()
        {
            @Override
            public void run()
            {
                setScanning(true);
                SensorHub.restartScannersStatic(true);
            }
        };

        // The same runnable is passed for both outcomes of the Bluetooth permission request. It
        // shows progress and hides the scan item before restarting the scanners.
        ActivityPermReqBluetooth.requestWithCallbacks(this.activity, startScan, startScan);
    }

    public int currentTab()
    {
        if (this.pager != null)
        {
            return this.pager.getCurrentItem();
        }

        return -1;
    }

    public void selectTab(int tab)
    {
        if (this.pager != null)
        {
            this.pager.setCurrentItem(indexOfTab(tab));
        }
    }

    public void selectScanTab()
    {
        this.selectTab(TAB_ID_SENSORS_FOUND);
    }

    public void setScanning(boolean yes)
    {
        // Show or hide the progress page
        this.activity.setProgressVisible(yes);

        // Show or hide the scan item
        setScanItemVisible(!yes);
    }

    public void stopScanning()
    {
        // The scanners are stopped before the UI leaves the scanning state.
        SensorHub.stopAllAsyncStatic();

        this.setScanning(false);
    }

    private void setScanItemVisible(boolean val)
    {
        final MenuItem scanItem = this.scanItem;

        if (scanItem != null)
        {
            scanItem.setVisible(val);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The host is read again here as well as in onCreate. The cast requires the host to be an
        // ActivitySensors.
        this.activity = (ActivitySensors) this.getActivity();
    }
}
