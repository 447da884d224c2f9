/*
 * Runs on the UI thread to animate the camera toward the owner's request over delayMs
 * milliseconds. When a camera update is built, route visibility and the moved flag are set and
 * CompletionCallback does the cleanup after the animation. On every other path (no map, a null
 * update or an exception), this method itself clears the zoom flag. For semaphore updates it also
 * hides the route and releases the render semaphore.
 */
package app.map;

import com.google.android.gms.maps.CameraUpdate;
import app.collect.ThreadUtils;

class DelayedRunnable implements Runnable {
    final int delayMs;
    final UpdateRunnable owner;

    DelayedRunnable(UpdateRunnable updateRunnable, int i) {
        this.owner = updateRunnable;
        this.delayMs = i;
    }

    @Override
    public void run() {
        if (MapController.getGoogleMap(this.owner.controller) != null) {
            try {
                CameraUpdate cameraUpdate = MapController.buildRouteStyle(this.owner.controller, this.owner.request);
                if (cameraUpdate != null) {
                    MapController.setRouteVisible(this.owner.controller, this.owner.useSemaphore);
                    MapController.setMapMoved(this.owner.controller, this.owner.mapMoved);
                    MapController.getGoogleMap(this.owner.controller).animateCamera(cameraUpdate, this.delayMs, new CompletionCallback(this));
                    // Returning here leaves the zoom flag set until CompletionCallback clears it.
                    return;
                }
                // A null update means there is nothing to animate, so the state set by
                // UpdateRunnable is undone at once.
                MapController.setZoomChanged(owner.controller, false);
                if (owner.useSemaphore) {
                    MapController.setRouteVisible(this.owner.controller, false);
                    ThreadUtils.releaseSemaphore(MapController.getRenderSemaphore(this.owner.controller));
                }
            } catch (Exception e) {
                MapController.setZoomChanged(owner.controller, false);
                if (owner.useSemaphore) {
                    MapController.setRouteVisible(this.owner.controller, false);
                    ThreadUtils.releaseSemaphore(MapController.getRenderSemaphore(this.owner.controller));
                }
            }
        } else {
            MapController.setZoomChanged(owner.controller, false);
            if (owner.useSemaphore) {
                MapController.setRouteVisible(this.owner.controller, false);
                ThreadUtils.releaseSemaphore(MapController.getRenderSemaphore(this.owner.controller));
            }
        }
    }
}
