package com.dorvero.urbanbiker;

import lib.sublimis.ui.AutoSizeImageView;
import lib.sublimis.utils.MyUtils;

import app.meter.ComplicationSnapshot;
import app.meter.RideTotals;
import app.tracking.TrackingManager;

import com.dorvero.urbanbiker.storage.AppPrefs;

/**
 * Pushes tracking state into ActivityMain's panel, status bar, indicators, speed display, GPS
 * controller and button bar on each refresh.
 */
public class MainActivityUpdater
{
    private final ActivityMain values;
    /**
     * A reused buffer that copyRideTotals refills on every refresh, so no RideTotals is allocated
     * per call.
     */
    private final RideTotals values2 = new RideTotals();

    /**
     * Both start at Long.MIN_VALUE, so the first back-key stamp that differs forces a panel
     * refresh.
     */
    private volatile long currentStamp = Long.MIN_VALUE;
    private volatile long lastStamp = Long.MIN_VALUE;

    protected volatile boolean busy = false;

    public static void applyBitmap(AutoSizeImageView view,
                                   ComplicationSnapshot.Slot snap)
    {
        // A null view is ignored; a null slot clears the bitmap.
        if (view != null)
        {
            if (snap != null)
            {
                view.setBitmapResource(snap.index);
            }
            else
            {
                view.resetBitmap();
            }
        }
    }

    public MainActivityUpdater(ActivityMain values)
    {
        this.values = values;

        markIdle();
    }

    public synchronized void refresh(boolean forceRef)
    {
        // A busy updater skips the call unless the screen's refresh runner is on (it is shown,
        // as TrackingManager.anyActivityVisible reads it). The method is synchronized, so
        // concurrent calls run one at a time.
        if (this.isBusy() && !values.allowsDrag())
        {
            return;
        }
        this.markBusy();

        // Check move mode
        if (values.keepScreenOn && values.allowInactiveOff)
        {
            final long stampNow = MyUtils.nanoTime();
            final long stampLastFix = TrackingManager.getLastFixTime();
            final long mapPanelResetIntervalMs = TrackingManager.getUpdateInterval();
            final long trueResetIntervalSec = mapPanelResetIntervalMs / 1000L;
            // The reset interval plus 10%, at least 300 s, scaled by 10^9 to match nanoTime
            // stamps. For example, 600000 ms gives 600 s, then 660 s, then 660e9; 100000 ms gives
            // 110 s, which is raised to 300 s. The division by 1000 truncates first.
            final long interval = Math.max((long) (trueResetIntervalSec * 1.1), 300L) * 1000L * 1000L * 1000L;

            // A running recording always keeps the screen on. Otherwise it stays on
            // only while the last fix is within the interval. setKeepScreenOn is called only on a change.
            if (TrackingManager.isTaskRunning())
            {
                if (!values.screenKeptOn)
                {
                    values.setKeepScreenOn(true);
                }
            }
            else
            {
                if (MyUtils.isWithinInterval(stampNow, stampLastFix, interval))
                {
                    if (!values.screenKeptOn)
                    {
                        values.setKeepScreenOn(true);
                    }
                }
                else
                {
                    if (values.screenKeptOn)
                    {
                        values.setKeepScreenOn(false);
                    }
                }
            }
        }

        // The stamp moves with the layout and with each second, so the meters show the ride's
        // values once a second. forceRef bypasses the stamp comparison.
        currentStamp = values.getLayoutTimeStamp() + MyUtils.nanoTime() / 1000000000L;
        if (forceRef || currentStamp != lastStamp)
        {
            if (!values.isMapHidden())
            {
                values.refreshPanel();

                values.applyMapPadding(AppPrefs.getMapUiMode());
            }

            values.refreshNavigationSheet();

            // Note the stamp only after a UI refresh
            lastStamp = currentStamp;
        }

        if (!values.isMapHidden())
        {
            if (AppPrefs.getMapFollowMe() == 1)
            {
                values.setFollowAuto(forceRef);
            }
        }

        values.controlPanel.updateFlashlightState(forceRef);

        {
            TrackingManager.copyRideTotals(values2);

            // Correct the speeds
            RideTotals.touch(values2);

            double speed = values2.getSpeed();
            double roll = values2.getRollCoeffAverage();
            double speedMax = values2.speedMax;
            long stampLastRefresh = TrackingManager.getLastFixTime();
            values.setupMapDashboard(speed, roll, speedMax, stampLastRefresh, ActivitySettings.isMetricSpeed());
        }

        if (values.statusBarView != null)
        {
            values.statusBarView.updateAll(forceRef);
        }

        values.buttonBar.updateAll(forceRef);

        this.markIdle();
    }

    public boolean isBusy()
    {
        return busy;
    }

    public final void markIdle()
    {
        busy = false;
    }

    public void markBusy()
    {
        busy = true;
    }
}
