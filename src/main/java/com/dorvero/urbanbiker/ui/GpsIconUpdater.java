/*
 * Bridges the controller to the UI thread. RideButtonsController.updateGpsIcon submits this
 * runnable through TrackingManager.postImmediate, and its run only reposts a GpsIconRefresher
 * through TrackingManager.postToUi.
 */
package com.dorvero.urbanbiker.ui;

import lib.sublimis.ui.AutoSizeImageView;

import app.tracking.TrackingManager;

/**
 * One time run: update displayed icon on the GPS button
 */
class GpsIconUpdater implements Runnable
{
    final RideButtonsController controller;
    final AutoSizeImageView view;

    GpsIconUpdater(RideButtonsController controller, AutoSizeImageView view)
    {
        this.controller = controller;
        this.view = view;
    }

    @Override
    public void run()
    {
        TrackingManager.postToUi(new GpsIconRefresher(this));
    }
}
