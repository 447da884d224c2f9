/*
 * Keeps a list of location items that is unique by position. Locking on the list makes lookups and
 * check-then-add atomic across threads.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceHistory {
    private final ArrayList<LocationItem> items;
    private final MapController owner;

    public PlaceHistory(MapController mapController) {
        this.items = new ArrayList<>();
        this.owner = mapController;
    }

    public boolean addIfAbsent(LocationItem locationItem) {
        synchronized (this.items) {
            // findByLatLng takes the same monitor again, which Java allows because intrinsic locks
            // are reentrant. An item with a null position is always added, since the lookup
            // returns null for it.
            if (findByLatLng(locationItem.latLng) != null) {
                return false;
            }
            this.items.add(locationItem);
            return true;
        }
    }

    public void clear() {
        synchronized (this.items) {
            this.items.clear();
        }
    }

    public LocationItem findByLatLng(LatLng latLng) {
        if (latLng != null) {
            synchronized (this.items) {
                Iterator<LocationItem> it = this.items.iterator();
                while (it.hasNext()) {
                    LocationItem next = it.next();
                    if (latLng.equals(next.latLng)) {
                        return next;
                    }
                }
                return null;
            }
        }
        return null;
    }
}
