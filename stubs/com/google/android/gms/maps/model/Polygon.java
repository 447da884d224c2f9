/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends MapObject {
    private final PolygonOptions options;

    public Polygon(PolygonOptions options, Runnable onRemove) {
        super(onRemove, options.zIndex, options.visible);
        this.options = options;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
    public void setPoints(List<LatLng> points) { options.points.clear(); options.points.addAll(points); }
    public int getFillColor() { return options.fillColor; }
    public void setFillColor(int color) { options.fillColor = color; }
    public int getStrokeColor() { return options.strokeColor; }
    public void setStrokeColor(int color) { options.strokeColor = color; }
    /**
     * There is no getStrokeWidth here, though the SDK's Polygon has one, so the width can only be
     * written.
     */
    public void setStrokeWidth(float width) { options.strokeWidth = width; }
}
