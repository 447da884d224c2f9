/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

/** What every object kept on a map has: an id, a tag, visibility, a z-index and removal. */
public abstract class MapObject {
    private static int nextId = 0;
    private final String id;
    private final Runnable onRemove;
    private Object tag;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    protected MapObject(Runnable onRemove, float zIndex, boolean visible) {
        synchronized (MapObject.class) {
            this.id = getClass().getSimpleName().toLowerCase() + (nextId++);
        }
        this.onRemove = onRemove;
        this.zIndex = zIndex;
        this.visible = visible;
    }

    public String getId() { return id; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isRemoved() { return removed; }

    public void remove() {
        if (!removed) {
            removed = true;
            if (onRemove != null) onRemove.run();
        }
    }
}
