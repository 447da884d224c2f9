/*
 * Draws clusters as markers in the cluster manager's marker collection, replacing them all on each
 * onClustersChanged call. A cluster of MIN_CLUSTER_SIZE items or more becomes one marker whose
 * icon shows its bucket text on a disc coloured by its size. A smaller cluster becomes one marker
 * per item.
 */
package renderers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.AdvancedMarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Set;

import clustering.Cluster;
import clustering.ClusterItem;
import clustering.ClusterManager;

/**
 * Puts one marker on the map for each cluster of at least MIN_CLUSTER_SIZE items, labelled with
 * its size bucket on a disc of the bucket's colour, and one plain marker for each item of the
 * smaller clusters.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    /**
     * Ascending size thresholds; getBucket and getColor both rely on the last entry being the
     * largest.
     */
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    private static final int MIN_CLUSTER_SIZE = 4;

    /**
     * Read once at construction; turns the icon's dp sizes into pixels.
     */
    private final float density;
    private final ClusterManager<T> clusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.clusterManager = clusterManager;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Clearing first drops the previous set's markers, so markers never pile up across calls.
        clusterManager.getMarkerCollection().clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                AdvancedMarkerOptions options = new AdvancedMarkerOptions();
                options.position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterManager.getMarkerCollection().addMarker(options);
            } else {
                // A cluster of 1 to 3 items gives one marker per item, each carrying the item's
                // title and snippet.
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
                    // The z-index is set only when the item gives one; otherwise the default
                    // stays.
                    if (item.getZIndex() != null) {
                        options.zIndex(item.getZIndex());
                    }
                    clusterManager.getMarkerCollection().addMarker(options);
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** The largest bucket not above the size, or the size itself below the first bucket. */
    protected int getBucket(Cluster<T> cluster) {
        // Example: 7 returns 7 and 10 returns 10; 35 fails 35 < 20 and passes 35 < 50, so it
        // returns 20; 1500 passes no test and returns 1000.
        int size = cluster.getSize();
        if (size <= BUCKETS[0]) {
            return size;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    protected String getClusterText(int bucket) {
        // Bucket 7 gives "7" and bucket 20 gives "20+"; a size of exactly 10 comes back from
        // getBucket as 10 and so reads "10+".
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    public int getClusterTextAppearance(int clusterSize) {
        return android.R.style.TextAppearance_Small;
    }

    /** From blue for small clusters to red for the largest bucket. */
    public int getColor(int clusterSize) {
        // Size is capped at 1000, then hue falls linearly from 220 at size 0 to 0 at 1000: size 4
        // gives about 219, 500 gives 110, and anything from 1000 up gives 0.
        float size = Math.min(clusterSize, BUCKETS[BUCKETS.length - 1]);
        float hue = (BUCKETS[BUCKETS.length - 1] - size) * (220.0f / BUCKETS[BUCKETS.length - 1]);
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    /** Gives the cluster marker its labelled disc. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, AdvancedMarkerOptions markerOptions) {
        // Text comes from the bucket and colour from the exact size: 35 items read "20+" on hue
        // (1000 - 35) * 0.22, about 212.
        markerOptions.icon(makeIcon(getClusterText(getBucket(cluster)), getColor(cluster.getSize())));
    }

    private BitmapDescriptor makeIcon(String text, int color) {
        // The icon is 40 dp square: at density 2 that is 80 px, with a disc of radius 40 px and 28
        // px text.
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent lowers the baseline until
        // the glyphs' vertical middle sits at the centre.
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.ClusterListener<T> listener) {
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.InfoWindowListener<T> listener) {
    }

    @Override
    public void setOnClusterInfoWindowLongClickListener(ClusterManager.InfoWindowListener<T> listener) {
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.ItemListener<T> listener) {
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.InfoWindowListener<T> listener) {
    }

    @Override
    public void setOnClusterItemInfoWindowLongClickListener(ClusterManager.InfoWindowListener<T> listener) {
    }

    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        // Empties the manager's marker collection, where onClustersChanged put all of this
        // renderer's markers.
        clusterManager.getMarkerCollection().clear();
    }
}
