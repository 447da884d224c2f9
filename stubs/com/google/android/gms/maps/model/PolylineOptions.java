/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xff000000;
    float zIndex;
    boolean visible = true, geodesic, clickable;
    int jointType;
    /**
     * Both caps default to a bare Cap, whereas the SDK uses a ButtCap.
     */
    Cap startCap = new Cap(), endCap = new Cap();
    List<PatternItem> pattern;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions add(LatLng... points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }
    /**
     * Geodesic, clickable, joint type and caps have no readers here, unlike in the SDK.
     */
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
    public PolylineOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public PolylineOptions jointType(int jointType) { this.jointType = jointType; return this; }
    public PolylineOptions startCap(Cap cap) { this.startCap = cap; return this; }
    public PolylineOptions endCap(Cap cap) { this.endCap = cap; return this; }
    public PolylineOptions pattern(List<PatternItem> pattern) { this.pattern = pattern; return this; }
    public List<LatLng> getPoints() { return points; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public List<PatternItem> getPattern() { return pattern; }
}
