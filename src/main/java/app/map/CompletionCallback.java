/*
 * Camera animation callback for DelayedRunnable that undoes the state set before animateCamera
 * once the animation ends or is cancelled, so the next UpdateRunnable can proceed.
 */
package app.map;

import maps.MapLayerState;
import app.collect.ThreadUtils;

class CompletionCallback implements MapLayerState.CancelableCallback {
    final DelayedRunnable delayed;

    CompletionCallback(DelayedRunnable delayedRunnable) {
        this.delayed = delayedRunnable;
    }

    @Override
    public void onFinish() {
        // Both outcomes release the render semaphore taken in UpdateRunnable, clear the zoom flag
        // and clear the busy condition. Only onFinish() also marks offline as started.
        if (this.delayed.owner.useSemaphore) {
            // Route visibility was set to useSemaphore before animating, so it is reset in the
            // same branch that frees the semaphore.
            MapController.setRouteVisible(this.delayed.owner.controller, false);
            ThreadUtils.releaseSemaphore(MapController.getRenderSemaphore(this.delayed.owner.controller));
        }
        MapController.setZoomChanged(this.delayed.owner.controller, false);
        // wakeUp lets a waiting UpdateRunnable re-check ConditionCallable now that the zoom flag
        // is clear.
        MapController.getProgressHandle(this.delayed.owner.controller).wakeUp();
        MapController.setOfflineStarted(this.delayed.owner.controller, true);
    }

    @Override
    public void onCancel() {
        if (delayed.owner.useSemaphore) {
            MapController.setRouteVisible(this.delayed.owner.controller, false);
            ThreadUtils.releaseSemaphore(MapController.getRenderSemaphore(this.delayed.owner.controller));
        }
        MapController.setZoomChanged(this.delayed.owner.controller, false);
        MapController.getProgressHandle(this.delayed.owner.controller).wakeUp();
    }
}
