/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

public class Marker extends MapObject {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Runnable onRemove) {
        super(onRemove, options.zIndex, options.visible);
        this.options = options;
    }

    public LatLng getPosition() { return options.position; }
    public void setPosition(LatLng position) { options.position = position; }
    public String getTitle() { return options.title; }
    public void setTitle(String title) { options.title = title; }
    public String getSnippet() { return options.snippet; }
    public void setSnippet(String snippet) { options.snippet = snippet; }
    public BitmapDescriptor getIcon() { return options.icon; }
    public void setIcon(BitmapDescriptor icon) { options.icon = icon; }
    public float getRotation() { return options.rotation; }
    public void setRotation(float rotation) { options.rotation = rotation; }
    public float getAlpha() { return options.alpha; }
    public void setAlpha(float alpha) { options.alpha = alpha; }
    public void setAnchor(float u, float v) { options.anchorU = u; options.anchorV = v; }
    public boolean isFlat() { return options.flat; }
    public void setFlat(boolean flat) { options.flat = flat; }
    /**
     * Only a flag is set, and each marker keeps its own, so several markers can report shown at
     * once, whereas the SDK shows one info window at a time.
     */
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
}
