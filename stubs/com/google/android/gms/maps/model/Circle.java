/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

/**
 * Setters write into the CircleOptions given at creation, so that options object changes too,
 * unlike in the SDK.
 */
public class Circle extends MapObject {
    private final CircleOptions options;

    public Circle(CircleOptions options, Runnable onRemove) {
        super(onRemove, options.zIndex, options.visible);
        this.options = options;
    }

    public LatLng getCenter() { return options.center; }
    public void setCenter(LatLng center) { options.center = center; }
    public double getRadius() { return options.radius; }
    public void setRadius(double radius) { options.radius = radius; }
    public int getFillColor() { return options.fillColor; }
    public void setFillColor(int color) { options.fillColor = color; }
    public int getStrokeColor() { return options.strokeColor; }
    public void setStrokeColor(int color) { options.strokeColor = color; }
    public float getStrokeWidth() { return options.strokeWidth; }
    public void setStrokeWidth(float width) { options.strokeWidth = width; }
}
