/* Stand-in for Google Maps SDK (play-services-maps, not served): a plain map that keeps the markers, lines, tiles and camera the code hands it and draws nothing more. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The map's view: it hands out one map, kept for the view's life, on the main loop. */
public class MapView extends FrameLayout {
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) map = newMap();
            callback.onMapReady(map);
        });
    }

    /** The app's own kind of map (maps.MapLayerState, a GoogleMap) where it has one, else a plain map. */
    private GoogleMap newMap() {
        try {
            return (GoogleMap) Class.forName("maps.MapLayerState").getConstructor(android.view.View.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            return new GoogleMap(this);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map = null;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
