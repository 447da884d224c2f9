/*
 * Groups markers added to one map into collections made by newCollection. All collections of a
 * manager share its marker-to-collection index, and addMarker, remove and clear keep that index in
 * step with the map. The click methods look a marker up there and call the owning collection's
 * listener, so markers added outside any collection reach no listener.
 */
package markers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a map's markers in named groups, so each group can be cleared on its own, and hands a
 * tap on a marker to the listener of the group it belongs to.
 */
public class MarkerManager {
    private final GoogleMap map;
    /**
     * A marker is a key here exactly while it is in its collection's list.
     */
    private final Map<Marker, MarkerCollection> collectionOf = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public MarkerCollection newCollection() {
        return new MarkerCollection();
    }

    public boolean onMarkerClick(Marker marker) {
        MarkerCollection collection = collectionOf.get(marker);
        // False when the marker is in no collection of this manager, its collection has no click
        // listener, or the listener returns false.
        return collection != null && collection.markerClickListener != null && collection.markerClickListener.onMarkerClick(marker);
    }

    public void onInfoWindowClick(Marker marker) {
        MarkerCollection collection = collectionOf.get(marker);
        if (collection != null && collection.infoWindowClickListener != null) {
            collection.infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public class MarkerCollection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            // This entry lets the manager route taps on this marker back to this collection.
            collectionOf.put(marker, this);
            return marker;
        }

        public boolean remove(Marker marker) {
            // A marker of another collection is not in this list, so it stays on the map and false
            // is returned.
            if (markers.remove(marker)) {
                collectionOf.remove(marker);
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : markers) {
                collectionOf.remove(marker);
                marker.remove();
            }
            // The list is emptied only after the loop, since removing while iterating would throw
            // ConcurrentModificationException.
            markers.clear();
        }

        public Collection<Marker> getMarkers() {
            // A copy, so callers can iterate it while the collection changes.
            return new ArrayList<>(markers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClickListener = listener;
        }
    }
}
