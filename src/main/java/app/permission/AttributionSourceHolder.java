/*
 * Holds one AttributionSource reference, fixed at construction, and hands it back unchanged.
 */
package app.permission;

import android.content.AttributionSource;

public final class AttributionSourceHolder {
    private final AttributionSource attributionSource;

    public AttributionSourceHolder(AttributionSource attributionSource) {
        this.attributionSource = attributionSource;
    }

    public AttributionSource getAttributionSource() {
        return attributionSource;
    }
}
