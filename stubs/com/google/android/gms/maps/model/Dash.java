/* Stand-in for Google Maps SDK (play-services-maps, not served): plain class, called members only. */
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    private static final int TYPE = 0;

    public Dash(float length) {
        super(TYPE, length);
    }
}
