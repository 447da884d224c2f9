package maps;

import android.location.Location;

/** Gives the map its own position: the map hands it a listener while it shows the position. */
public interface MapLayerOwner {
    interface LayerListener {
        void onLocationChanged(Location location);
    }

    void setListener(LayerListener listener);

    void deactivate();
}
