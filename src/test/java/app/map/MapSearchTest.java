package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;


import com.dorvero.urbanbiker.ActivityMain;
import com.dorvero.urbanbiker.FromStart;
import com.dorvero.urbanbiker.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;



/** The ride screen's place search, from the start (a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the map's search icon fits beside the map's panels
public class MapSearchTest {
    /** The map's search icon opens the place search; the picked place is marked and the camera shows its viewport. */
    @Test
    public void searchIconFindsAPlaceAndShowsItsViewport() throws Exception {
        // The display draws each frame when the clock reaches it, as a device's does: the search icon stays
        // shown for the seconds its fade takes instead of fading out in one step.
        ShadowChoreographer.setPaused(true);
        ActivityMain main = MapControllerTest.start();
        // The user reads the meters for a while (longer than the search icon's fade) before switching the map on.
        FromStart.settle(() -> false);
        FromStart.settle(() -> false);
        MapController map = MapControllerTest.showMap(main);
        FromStart.back(main);
        View search = FromStart.seen(main.findViewById(R.id.mapSearch));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
        FromStart.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Autocomplete.ACTION, screen.intent.getAction());

        LatLng bled = new LatLng(46.3683, 14.1146);
        LatLngBounds lake = new LatLngBounds(new LatLng(46.35, 14.08), new LatLng(46.38, 14.13));
        shadowOf(main).receiveResult(screen.intent, Activity.RESULT_OK, Autocomplete.putPlace(new Intent(), new Place("bled", "Bled", bled, lake)));
        FromStart.settle(() -> map.getMap().getMarkers().stream().anyMatch(m -> "Bled".equals(m.getTitle())) && lake.contains(map.getMap().getCameraPosition().target));

        Marker marker = null;
        for (Marker m : map.getMap().getMarkers()) if ("Bled".equals(m.getTitle())) marker = m;
        assertEquals(bled, marker.getPosition());
        LatLng target = map.getMap().getCameraPosition().target;
        assertTrue(target.toString(), lake.contains(target));
    }
}
