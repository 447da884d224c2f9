/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * getZIndex, isVisible and getStrokePattern, which the SDK's CircleOptions has, are absent, so
 * those values can be read only inside the package.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor, strokeColor = 0xff000000;
    float strokeWidth = 10, zIndex;
    boolean visible = true;
    List<PatternItem> strokePattern;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions fillColor(int color) { this.fillColor = color; return this; }
    public CircleOptions strokeColor(int color) { this.strokeColor = color; return this; }
    public CircleOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
    public CircleOptions strokePattern(List<PatternItem> pattern) { this.strokePattern = pattern; return this; }
    public CircleOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public CircleOptions visible(boolean visible) { this.visible = visible; return this; }
    public LatLng getCenter() { return center; }
    public double getRadius() { return radius; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
    public float getStrokeWidth() { return strokeWidth; }
}
