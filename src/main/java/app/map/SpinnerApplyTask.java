package app.map;

class SpinnerApplyTask implements Runnable {
    final SpinnerClickListener clickListener;

    SpinnerApplyTask(SpinnerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        // The spinner is updated first, then the map type is reapplied, then the map is refreshed.
        MapController.updateSpinner(this.clickListener.controller, this.clickListener.spinner);
        clickListener.controller.applyMapType();
        clickListener.controller.refreshMap2();
    }
}
