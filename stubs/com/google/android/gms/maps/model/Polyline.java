/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line kept on the map; remove() takes it off its map. */
public class Polyline extends MapObject {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options, Runnable onRemove) {
        super(onRemove, options.zIndex, options.visible);
        this.options = options;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(options.points); }
    public void setPoints(List<LatLng> points) { options.points.clear(); options.points.addAll(points); }
    public float getWidth() { return options.width; }
    public void setWidth(float width) { options.width = width; }
    public int getColor() { return options.color; }
    public void setColor(int color) { options.color = color; }
    public List<PatternItem> getPattern() { return options.pattern; }
    public void setPattern(List<PatternItem> pattern) { options.pattern = pattern; }
    /**
     * Geodesic, clickable, the caps and the joint type can be set but not read back here, unlike
     * on the SDK's Polyline.
     */
    public void setGeodesic(boolean geodesic) { options.geodesic = geodesic; }
    public void setClickable(boolean clickable) { options.clickable = clickable; }
    public void setStartCap(Cap cap) { options.startCap = cap; }
    public void setEndCap(Cap cap) { options.endCap = cap; }
    public void setJointType(int jointType) { options.jointType = jointType; }
}
