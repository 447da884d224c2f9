/*
 * Non-animated counterpart of DelayedRunnable: on the UI thread it records the owner's mapMoved
 * flag and jumps the camera straight to the built update. It marks offline as started only when an
 * update was applied.
 */
package app.map;

import com.google.android.gms.maps.CameraUpdate;
class FetchRunnable implements Runnable {
    final UpdateRunnable owner;

    FetchRunnable(UpdateRunnable updateRunnable) {
        this.owner = updateRunnable;
    }

    @Override
    public void run() {
        if (MapController.getGoogleMap(this.owner.controller) != null) {
            MapController.setMapMoved(this.owner.controller, this.owner.mapMoved);
            try {
                CameraUpdate cameraUpdate = MapController.buildRouteStyle(this.owner.controller, this.owner.request);
                if (cameraUpdate != null) {
                    MapController.getGoogleMap(this.owner.controller).moveCamera(cameraUpdate);
                    MapController.setOfflineStarted(this.owner.controller, true);
                }
            } catch (Exception ignored) {
            }
        }
        // Cleared on every path, including no map, a null update or a swallowed exception.
        MapController.setZoomChanged(this.owner.controller, false);
    }
}
