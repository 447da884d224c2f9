/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getPoints reads a value back here, whereas the SDK's PolygonOptions also has getters such
 * as getFillColor, getStrokeColor and getStrokeWidth.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor, strokeColor = 0xff000000;
    float strokeWidth = 10, zIndex;
    boolean visible = true;
    int strokeJointType;
    java.util.List<PatternItem> strokePattern;

    public PolygonOptions add(LatLng point) { points.add(point); return this; }
    public PolygonOptions add(LatLng... points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolygonOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolygonOptions fillColor(int color) { this.fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { this.strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
    public PolygonOptions strokeJointType(int jointType) { this.strokeJointType = jointType; return this; }
    public PolygonOptions strokePattern(java.util.List<PatternItem> pattern) { this.strokePattern = pattern; return this; }
    public PolygonOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolygonOptions visible(boolean visible) { this.visible = visible; return this; }
    public List<LatLng> getPoints() { return points; }
}
