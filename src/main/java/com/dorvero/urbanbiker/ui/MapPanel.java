/*
 * Describes a map panel that also exposes primary and secondary views. Implementers must supply
 * bounds testing, the button bar, open, close and collapse state, and menu-item handling. Every
 * other method has a default that does nothing or returns a fixed value, so a panel overrides only
 * what it supports.
 */
package com.dorvero.urbanbiker.ui;

import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

import maps.MapLayerState;
import app.layout.LayoutManager;
import app.map.MapController;
import app.map.PlaceSearchHelper;

public interface MapPanel extends DualViewHost
{
    default void showMenu(View anchor) {}

    /**
     * Touch tests always use the non-expanded bounds.
     */
    default boolean isTouchInside(Rect bounds) {
        return isInside(bounds, false);
    }

    default void setFullscreen(boolean fullscreen)
    {

    }

    boolean isInside(Rect bounds, boolean expanded);

    ButtonBarLayout getButtonBar();


    default void setDragEnabled(boolean enabled) {}
    default boolean allowsDrag() {
        return false;
    }

    void close();

    default void moveTo(double lat, double lon, boolean show) {}
    boolean handleMenuItem(MapLayerState.ScreenshotCallback callback, AtomicBoolean mapSaved);

    /**
     * Rotation is allowed unless a panel overrides it, while dragging and active routes default to
     * off.
     */
    default boolean canRotate()
    {
        return true;
    }

    boolean isOpen();

    default void setLocked(boolean locked) {}

    default void onShown() {}

    default void setRouteListener(LayoutManager.ViewVisitor visitor) {}

    /**
     * Both state getters default to null, so callers must handle panels that keep no route or
     * track state.
     */
    default PlaceSearchHelper getRouteState()
    {
        return null;
    }

    default MapController getTrackState()
    {
        return null;
    }

    default void onStateChanged(NavigationPanel.NavigationInfo target) {}

    default void onScrolled(int totalDy) {}

    default boolean isRouteActive() {
        return false;
    }

    void collapse();
    boolean isExpanded();
}
