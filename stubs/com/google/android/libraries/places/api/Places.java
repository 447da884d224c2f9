/* Stand-in for the Google Places SDK (not served): plain class, called members only. */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static volatile String apiKey;

    private Places() {
    }

    public static void initializeWithNewPlacesApiEnabled(Context context, String key) {
        apiKey = key;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
