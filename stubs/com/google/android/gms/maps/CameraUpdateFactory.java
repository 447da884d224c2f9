/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition camera) {
        return new CameraUpdate((from, p) -> camera);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate((from, p) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((from, p) -> new CameraPosition(target, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((from, p) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((from, p) -> new CameraPosition(from.target, from.zoom + amount, from.tilt, from.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate((from, p) -> {
            Point center = p.toScreenLocation(from.target);
            LatLng target = p.fromScreenLocation(new Point(Math.round(center.x + xPixel), Math.round(center.y + yPixel)));
            return new CameraPosition(target, from.zoom, from.tilt, from.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        // The map's size is read when the update is applied, falling back to the tile size for a
        // view not yet laid out, where the library's moveCamera throws for a map without layout.
        return new CameraUpdate((from, p) -> fit(from, bounds, p.getWidth(), p.getHeight(), padding));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((from, p) -> fit(from, bounds, width, height, padding));
    }

    /** The largest zoom at which the bounds fit into width x height less the padding. */
    static CameraPosition fit(CameraPosition from, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) east += 1.0;
        double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double spanX = Math.max(east - west, 1e-9), spanY = Math.max(south - north, 1e-9);
        double zoom = Math.min(Math.log(w / (spanX * Projection.TILE_SIZE)), Math.log(h / (spanY * Projection.TILE_SIZE))) / Math.log(2);
        zoom = Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, zoom));
        return new CameraPosition(bounds.getCenter(), (float) zoom, from.tilt, from.bearing);
    }
}
