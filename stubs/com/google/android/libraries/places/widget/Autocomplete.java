/* Stand-in for the Google Places SDK (not served): plain class, called members only. */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * The place search screen is not rebuilt: build() makes the Intent that would open it (with the
 * mode, hint, query and bias as extras), and the result Intent carries the picked place as extras
 * (see putPlace), which getPlaceFromIntent reads back.
 */
public final class Autocomplete {
    public static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    public static final String EXTRA_ID = "place_id", EXTRA_NAME = "place_name", EXTRA_LAT = "place_lat", EXTRA_LNG = "place_lng",
            EXTRA_VIEWPORT = "place_viewport";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAT) || !intent.hasExtra(EXTRA_LNG)) {
            return null;
        }
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        double[] v = intent.getDoubleArrayExtra(EXTRA_VIEWPORT);
        LatLngBounds viewport = (v == null) ? null : new LatLngBounds(new LatLng(v[0], v[1]), new LatLng(v[2], v[3]));
        return new Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME), latLng, viewport);
    }

    /** Puts a picked place, with its viewport (south-west and north-east corners) when it has one, into a result Intent. */
    public static Intent putPlace(Intent intent, Place place) {
        LatLngBounds v = place.getViewport();
        if (v != null) {
            intent.putExtra(EXTRA_VIEWPORT, new double[]{v.southwest.latitude, v.southwest.longitude, v.northeast.latitude, v.northeast.longitude});
        }
        return intent.putExtra(EXTRA_ID, place.getId()).putExtra(EXTRA_NAME, place.getName())
                .putExtra(EXTRA_LAT, place.getLatLng().latitude).putExtra(EXTRA_LNG, place.getLatLng().longitude);
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            intent.putExtra("mode", mode.name());
        }

        public IntentBuilder setLocationBias(RectangularBounds bounds) {
            if (bounds != null) {
                intent.putExtra("bias", new double[]{bounds.getSouthwest().latitude, bounds.getSouthwest().longitude,
                        bounds.getNortheast().latitude, bounds.getNortheast().longitude});
            }
            return this;
        }

        public IntentBuilder setHint(String hint) {
            intent.putExtra("hint", hint);
            return this;
        }

        public IntentBuilder setInitialQuery(String query) {
            intent.putExtra("query", query);
            return this;
        }

        public Intent build(Context context) {
            return new Intent(intent);
        }
    }
}
