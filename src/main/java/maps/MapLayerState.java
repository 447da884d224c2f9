/*
 * Subclasses the map so that each polyline, marker, polygon and tile overlay it adds is built as
 * the app's own type: the new… hooks create them, and the add methods narrow their return types to
 * match. It keeps its own MapUiSettings and exposes the camera, traffic, my-location, idle and
 * snapshot calls under the app's names. When a marker filter is set, it hides the accepted markers
 * while a click is resolved, so those markers never take the click.
 */
package maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import googlemap.MapUiSettings;
import overlays.MapMarker;
import patterns.MapOverlayItem;
import patterns.MapOverlayLayer;
import patterns.MapTileItem;

/**
 * The map as the app sees it: the map that a MapView hands out, with the app's names for its
 * callbacks and the kinds of the objects it keeps (lines, markers, shapes, tile layers).
 */
public class MapLayerState extends GoogleMap {
    /** Told when the camera has settled. */
    public interface MapLayerItem extends OnCameraIdleListener {
        /**
         * Calls onIdle, which by default calls onTick, so an implementer overrides whichever level
         * it needs and the deeper defaults stay no-ops.
         */
        @Override
        default void onCameraIdle() {
            onIdle();
        }

        default void onIdle() {
            onTick();
        }

        default void onTick() {
        }
    }

    /** Picks the markers that are the map's own (the location marker), which take no taps. */
    public interface MarkerFilter {
        boolean accept(MapOverlayLayer marker);
    }

    public interface ScreenshotCallback {
        void onScreenshot(Bitmap bitmap);
    }

    private final MapUiSettings uiSettings = new MapUiSettings();
    /**
     * Volatile so a filter set on one thread is seen by performClick on another; performClick
     * copies it once so hiding and restoring use the same filter.
     */
    private volatile MarkerFilter markerFilter = null;
    private volatile Object locationLayer = null;

    public MapLayerState(View view) {
        super(view);
    }

    /**
     * Factory hooks for the base class's add methods; the casts in the add overrides below hold
     * only while each hook returns the matching app type.
     */
    @Override
    protected Polyline newPolyline(PolylineOptions options, Runnable onRemove) {
        return new MapOverlayItem(options, onRemove);
    }

    @Override
    protected Marker newMarker(MarkerOptions options, Runnable onRemove) {
        return new MapOverlayLayer(options, onRemove);
    }

    @Override
    protected Polygon newPolygon(PolygonOptions options, Runnable onRemove) {
        return new MapMarker(options, onRemove);
    }

    @Override
    protected TileOverlay newTileOverlay(TileOverlayOptions options, Runnable onRemove) {
        return new MapTileItem(options, onRemove);
    }

    @Override
    public MapOverlayItem addPolyline(PolylineOptions options) {
        // Succeeds because newPolyline builds a MapOverlayItem; a hook returning any other
        // Polyline would make this throw ClassCastException.
        return (MapOverlayItem) super.addPolyline(options);
    }

    @Override
    public MapOverlayLayer addMarker(MarkerOptions options) {
        return (MapOverlayLayer) super.addMarker(options);
    }

    @Override
    public MapMarker addPolygon(PolygonOptions options) {
        return (MapMarker) super.addPolygon(options);
    }

    @Override
    public MapTileItem addTileOverlay(TileOverlayOptions options) {
        return (MapTileItem) super.addTileOverlay(options);
    }

    @Override
    public MapUiSettings getUiSettings() {
        // Hands out this state's own settings object, the same instance on every call.
        return uiSettings;
    }

    public void applyUpdate(CameraUpdate update) {
        moveCamera(update);
    }

    public void setFeatureEnabled(boolean enabled) {
        setTrafficEnabled(enabled);
    }

    public void setOnIdleListener(final MapLayerItem listener) {
        // Registers onIdle directly, so an item that overrides only onCameraIdle is not called
        // through here; null clears the listener.
        setOnCameraIdleListener(listener == null ? null : listener::onIdle);
    }

    public void setLocationLayer(Object layer) {
        locationLayer = layer;
        // My-location display is on exactly while a layer object is held.
        setMyLocationEnabled(layer != null);
    }

    public void setMarkerFilter(MarkerFilter filter) {
        markerFilter = filter;
    }

    public void snapshot(final ScreenshotCallback callback) {
        // The cast picks the base class's SnapshotReadyCallback overload, since the bare method
        // reference would also fit this method.
        snapshot((SnapshotReadyCallback) callback::onScreenshot);
    }

    @Override
    public void performClick(Point point, boolean longClick) {
        MarkerFilter filter = markerFilter;
        if (filter != null) {
            for (Marker marker : getMarkers()) {
                // Accepted markers stay hidden for the whole base click, so its hit test passes
                // over them.
                if (filter.accept((MapOverlayLayer) marker)) {
                    marker.setVisible(false);
                }
            }
            // Restoring in finally means an exception from the base click cannot leave the
            // accepted markers hidden.
            try {
                super.performClick(point, longClick);
            } finally {
                for (Marker marker : getMarkers()) {
                    if (filter.accept((MapOverlayLayer) marker)) {
                        marker.setVisible(true);
                    }
                }
            }
        } else {
            super.performClick(point, longClick);
        }
    }
}
