/*
 * Applies the controller's current GPS button state to the button view on the UI thread. It picks
 * an active or inactive background, sets the icon resource computed from that state, and then
 * re-evaluates the finish and stop buttons. GpsIconUpdater posts it through
 * TrackingManager.postToUi.
 */
package com.dorvero.urbanbiker.ui;

import com.dorvero.urbanbiker.R;

import app.ui.ViewUtils;

/**
 * The actual icon update routine
 */
class GpsIconRefresher implements Runnable
{
    final GpsIconUpdater updater;

    GpsIconRefresher(GpsIconUpdater updater)
    {
        this.updater = updater;
    }

    @Override
    public void run()
    {
        // State is read from the controller when this runs, not captured when it was posted, so it
        // reflects the latest loadFromSettings.
        int status = RideButtonsController.getCurrentState(updater.controller).gpsStatus;
        if (status == -1 || status == 2) {
            // The button is OFF
            ViewUtils.setBackgroundResource(updater.view, R.drawable.btn_gps_inactive_bg);
        } else {
            // From this point on, the button is ON
            if (RideButtonsController.getCurrentState(updater.controller).paused) {
                ViewUtils.setBackgroundResource(updater.view, R.drawable.btn_gps_inactive_bg);
            } else {
                ViewUtils.setBackgroundResource(updater.view, R.drawable.btn_gps_active_bg);
            }
        }

        updater.view.setBitmapResource(RideButtonsController.computeGpsFlags(updater.controller, RideButtonsController.getCurrentState(updater.controller)));

        // Runs after the icon change, so finish and stop visibility follow the same state.
        updater.controller.updateButtons();
    }
}
