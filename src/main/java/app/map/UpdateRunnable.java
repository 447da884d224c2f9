/*
 * Background step that serializes camera updates. It waits for the previous zoom change, sets the
 * zoom flag and posts either an animated DelayedRunnable or an instant FetchRunnable to the UI
 * thread. Those runnables, with CompletionCallback, clear the flag again.
 */
package app.map;

import app.collect.ThreadUtils;

import app.tracking.TrackingManager;

class UpdateRunnable implements Runnable {
    final MapController controller;
    /**
     * 0 means no animation; when animation is on, 1 animates for 1000 ms and any other value for
     * 250 ms.
     */
    final int mode;
    final boolean mapMoved;
    final MapController.CameraRequest request;
    final boolean useSemaphore;

    UpdateRunnable(MapController mapController, MapController.CameraRequest cameraRequest, boolean z, int i, boolean z2) {
        this.controller = mapController;
        this.request = cameraRequest;
        this.useSemaphore = z;
        this.mode = i;
        this.mapMoved = z2;
    }

    @Override
    public void run() {
        if (request != null) {
            // Waits until ConditionCallable reports the previous zoom done, then sets the zoom flag
            // just below.
            MapController.getProgressHandle(controller).waitUntil(new ConditionCallable(this));
            MapController.setZoomChanged(this.controller, true);
            if (MapController.getLayers(controller).animation.isOn() && mode != 0) {
                DelayedRunnable delayedRunnable = new DelayedRunnable(this, mode != 1 ? 250 : 1000);
                // If posting fails, no runnable will clear the flag, so it is cleared here.
                if (!TrackingManager.postToUi(delayedRunnable)) {
                    MapController.setZoomChanged(this.controller, false);
                } else if (this.useSemaphore) {
                    // Taken only after a successful post; DelayedRunnable or CompletionCallback
                    // releases it when the animation ends, is cancelled or cannot start.
                    ThreadUtils.acquire(MapController.getRenderSemaphore(this.controller));
                }
            } else {
                FetchRunnable fetchRunnable = new FetchRunnable(this);
                if (!TrackingManager.postToUi(fetchRunnable)) {
                    MapController.setZoomChanged(this.controller, false);
                }
            }
        }
    }
}
