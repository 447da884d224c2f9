/* Stand-in for Google Maps SDK (play-services-maps, not served): a plain map that keeps the markers, lines, tiles and camera the code hands it and draws nothing more. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera updates apply at once: the move-started and move listeners fire during the call, then the
 * finish callback and idle listener on the next main-loop turn, where the library animates over
 * time; map type, traffic, buildings, indoor and colour scheme are only stored.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    protected final List<Polyline> polylines = new ArrayList<>();
    protected final List<Marker> markers = new ArrayList<>();
    protected final List<Polygon> polygons = new ArrayList<>();
    protected final List<Circle> circles = new ArrayList<>();
    protected final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private float minZoom = Projection.MIN_ZOOM, maxZoom = Projection.MAX_ZOOM;
    private boolean myLocationEnabled, trafficEnabled, buildingsEnabled = true, indoorEnabled = true;
    private OnCameraIdleListener onCameraIdle;
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnCameraMoveListener onCameraMove;
    private OnCameraMoveCanceledListener onCameraMoveCanceled;
    private OnMapClickListener onMapClick;
    private OnMapLongClickListener onMapLongClick;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnPolylineClickListener onPolylineClick;
    private OnMyLocationButtonClickListener onMyLocationButtonClick;
    private int mapColorScheme;

    /** The view gives the map its size in pixels; without one the map is 256 x 256. */
    public GoogleMap(View view) {
        this.view = view;
    }

    private <T> T keep(final List<T> list, T item) {
        synchronized (list) {
            list.add(item);
        }
        return item;
    }

    private <T> Runnable remover(final List<T> list, final Object[] holder) {
        return () -> {
            synchronized (list) {
                list.remove(holder[0]);
            }
        };
    }

    public Polyline addPolyline(PolylineOptions options) {
        Object[] holder = new Object[1];
        Polyline item = newPolyline(options, remover(polylines, holder));
        holder[0] = item;
        return keep(polylines, item);
    }

    public Marker addMarker(MarkerOptions options) {
        Object[] holder = new Object[1];
        Marker item = newMarker(options, remover(markers, holder));
        holder[0] = item;
        return keep(markers, item);
    }

    public Polygon addPolygon(PolygonOptions options) {
        Object[] holder = new Object[1];
        Polygon item = newPolygon(options, remover(polygons, holder));
        holder[0] = item;
        return keep(polygons, item);
    }

    public Circle addCircle(CircleOptions options) {
        Object[] holder = new Object[1];
        Circle item = new Circle(options, remover(circles, holder));
        holder[0] = item;
        return keep(circles, item);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        Object[] holder = new Object[1];
        TileOverlay item = newTileOverlay(options, remover(tileOverlays, holder));
        holder[0] = item;
        return keep(tileOverlays, item);
    }

    /** Makes the kept objects; a subclass may hand out its own kinds. */
    protected Polyline newPolyline(PolylineOptions options, Runnable onRemove) { return new Polyline(options, onRemove); }
    protected Marker newMarker(MarkerOptions options, Runnable onRemove) { return new Marker(options, onRemove); }
    protected Polygon newPolygon(PolygonOptions options, Runnable onRemove) { return new Polygon(options, onRemove); }
    protected TileOverlay newTileOverlay(TileOverlayOptions options, Runnable onRemove) { return new TileOverlay(options, onRemove); }

    /** Removes every marker, line, shape and tile layer. */
    public void clear() {
        for (List<?> list : new List<?>[]{polylines, markers, polygons, circles, tileOverlays}) {
            synchronized (list) {
                list.clear();
            }
        }
    }

    /** What the map keeps, for whoever checks it. */
    public List<Polyline> getPolylines() { synchronized (polylines) { return new ArrayList<>(polylines); } }
    public List<Marker> getMarkers() { synchronized (markers) { return new ArrayList<>(markers); } }
    public List<Polygon> getPolygons() { synchronized (polygons) { return new ArrayList<>(polygons); } }
    public List<Circle> getCircles() { synchronized (circles) { return new ArrayList<>(circles); } }
    public List<TileOverlay> getTileOverlays() { synchronized (tileOverlays) { return new ArrayList<>(tileOverlays); } }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() - paddingLeft - paddingRight : Projection.TILE_SIZE;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() - paddingTop - paddingBottom : Projection.TILE_SIZE;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /**
     * durationMs is ignored; the camera jumps as with moveCamera.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** A move the user made with a gesture. */
    public void moveCameraByGesture(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_GESTURE, null);
    }

    private void move(CameraUpdate update, int reason, final CancelableCallback callback) {
        CameraPosition next = update.change.apply(camera, getProjection());
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(reason);
        if (onCameraMove != null) onCameraMove.onCameraMove();
        // The camera settles on the next turn of the main loop, as a real map's does.
        handler.post(() -> {
            if (callback != null) callback.onFinish();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
        });
    }

    /**
     * Only calls the cancel listener, moving or not; a pending CancelableCallback still gets
     * onFinish and never onCancel, which the library calls when it stops an animation.
     */
    public void stopAnimation() {
        if (onCameraMoveCanceled != null) onCameraMoveCanceled.onCameraMoveCanceled();
    }

    public int getMapType() { return mapType; }
    public void setMapColorScheme(int scheme) { mapColorScheme = scheme; }
    public int getMapColorScheme() { return mapColorScheme; }
    public void setMapType(int type) { mapType = type; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setMinZoomPreference(float zoom) { minZoom = zoom; }
    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }
    public float getMinZoomLevel() { return minZoom; }
    public float getMaxZoomLevel() { return maxZoom; }
    public void resetMinMaxZoomPreference() { minZoom = Projection.MIN_ZOOM; maxZoom = Projection.MAX_ZOOM; }
    /**
     * Only stores the flag; the library throws a SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public boolean isBuildingsEnabled() { return buildingsEnabled; }
    public void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }
    public boolean isIndoorEnabled() { return indoorEnabled; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdle = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { onCameraMoveStarted = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { onCameraMove = listener; }
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) { onCameraMoveCanceled = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClick = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClick = listener; }
    /**
     * A polyline tap never reaches this listener, as performClick tests only markers; the library
     * calls it for a tapped clickable polyline.
     */
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { onPolylineClick = listener; }

    /**
     * Never called, as this map has no location button.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) { onMyLocationButtonClick = listener; }

    /**
     * Calls back on the next main-loop turn, with no tiles to wait for.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    /** A tap on the map at a screen point: a marker drawn there takes it, else the map does. */
    public void performClick(Point point, boolean longClick) {
        LatLng at = getProjection().fromScreenLocation(point);
        if (!longClick) {
            for (Marker marker : getMarkers()) {
                Point p = getProjection().toScreenLocation(marker.getPosition());
                // A tap within 24 pixels of a visible marker's point on each axis hits it; the
                // library tests the marker's icon.
                if (marker.isVisible() && Math.abs(p.x - point.x) <= 24 && Math.abs(p.y - point.y) <= 24) {
                    if (onMarkerClick != null && onMarkerClick.onMarkerClick(marker)) return;
                    // The info window shown over the marker takes the next tap.
                    if (marker.isInfoWindowShown() && onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(marker);
                    // Without a listener that returns true only the info window opens; the
                    // library's default also moves the camera onto the marker.
                    marker.showInfoWindow();
                    return;
                }
            }
            if (onMapClick != null) onMapClick.onMapClick(at);
        } else if (onMapLongClick != null) {
            onMapLongClick.onMapLongClick(at);
        }
    }

    /** The kept lines, markers and circles drawn on a blank bitmap of the map's size. */
    public void snapshot(final SnapshotReadyCallback callback) {
        snapshot(callback, null);
    }

    public void snapshot(final SnapshotReadyCallback callback, Bitmap bitmap) {
        final Bitmap out = bitmap != null ? bitmap : Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Only polylines and marker dots are drawn, so polygons, circles, tile layers and marker
        // icons leave no trace, unlike the library's image of the rendered map.
        for (Polyline line : getPolylines()) {
            if (!line.isVisible()) continue;
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            Point last = null;
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (last != null) canvas.drawLine(last.x, last.y, p.x, p.y, paint);
                last = p;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : getMarkers()) {
            if (!marker.isVisible() || marker.getPosition() == null) continue;
            Point p = projection.toScreenLocation(marker.getPosition());
            paint.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
        handler.post(() -> callback.onSnapshotReady(out));
    }
}
