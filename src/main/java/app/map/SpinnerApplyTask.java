/*
 * Runs after the maps folder picker. It re-initializes the spinner, then applies the zoom for the
 * saved map layer and refreshes the map, in that order.
 */
package app.map;

import app.prefs.Prefs;
class SpinnerApplyTask implements Runnable {
    final SpinnerClickListener clickListener;

    SpinnerApplyTask(SpinnerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        MapController.accessInitSpinner(this.clickListener.controller, this.clickListener.spinner);
        clickListener.controller.setZoomFromLevel(Prefs.getMapLayer());
        clickListener.controller.refreshMap2();
    }
}
