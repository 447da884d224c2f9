/*
 * Renders distance markers as clusters that are labelled and coloured by distance rather than by
 * item count. getBucket replaces the base bucket with the largest member distance, rounded in the
 * user's units. onBeforeClusterRendered uses that value, with a km or miles unit, as the marker
 * title. getColor places a number on a hue ramp scaled by maxCount, which setMaxScale derives from
 * a distance. Every cluster, even one with a single item, is drawn as a cluster icon.
 */
package app.map;

import maps.MapLayerState;
import androidx.core.graphics.ColorUtils;
import clustering.Cluster;
import clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;
import renderers.DefaultClusterRenderer;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.AdvancedMarkerOptions;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.MetricTracker.DistanceMarker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import app.collect.CollectionUtils;
import app.collect.UnitConverter;
import app.tracking.TrackingManager;
import app.util.AppUtils;


import lib.sublimis.utils.MyUtils;

public class ClusterRenderer extends DefaultClusterRenderer<DistanceMarker> {
    /**
     * Upper end of the colour ramp in getColor, in the user's distance unit as set by setMaxScale;
     * the default 100 matches setMaxScale's fallback.
     */
    private volatile float maxCount = 100.0f;

    public ClusterRenderer(Context context, MapLayerState map, ClusterManager<DistanceMarker> clusterManager) {
        super(context, map, clusterManager);
        // Tightens the padding of the base renderer's private icon generator
        try {
            // Reads the base class's private field named b as an IconGenerator and sets 5 dp
            // padding on all sides; any failure is swallowed and the default padding stays.
            Field iconGeneratorField = DefaultClusterRenderer.class.getDeclaredField("b");
            iconGeneratorField.setAccessible(true);
            IconGenerator iconGenerator = (IconGenerator) iconGeneratorField.get(this);
            if (iconGenerator != null) {
                int padding = Math.round(MyUtils.dpToPx(null, 5.0f));
                iconGenerator.setContentPadding(padding, padding, padding, padding);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the member with the greatest distance by sorting a copy ascending by getDistance and
     * taking the last element, leaving the cluster's own collection unsorted; null items give
     * null.
     */
    private DistanceMarker pickLargest(Cluster<DistanceMarker> cluster) {
        Collection<DistanceMarker> items = cluster.getItems();
        if (items != null) {
            ArrayList<DistanceMarker> result = new ArrayList<>(items);
            MyUtils.sort(result, new Comparator<DistanceMarker>() {
                @Override
                public int compare(DistanceMarker first, DistanceMarker second) {
                    if (first.getDistance() < second.getDistance()) {
                        return -1;
                    }
                    return first.getDistance() > second.getDistance() ? 1 : 0;
                }
            });
            return CollectionUtils.lastOfList(result);
        }
        return null;
    }

    @Override
    protected int getBucket(Cluster<DistanceMarker> cluster) {
        int m = super.getBucket(cluster);
        DistanceMarker largest = pickLargest(cluster);
        if (largest != null) {
            boolean isMetric = TrackingManager.settings.units.metric;
            // Bucket is the largest distance converted to km or miles and rounded half up, e.g. a
            // converted 12.6 gives 13; the base bucket is used only when pickLargest yields null.
            return (int) Math.round(UnitConverter.toKilometersOrMiles(largest.getDistance(), isMetric));
        }
        return m;
    }

    @Override
    protected String getClusterText(int i) {
        return MyUtils.formatInt(i);
    }

    @Override
    public int getClusterTextAppearance(int count) {
        return R.style.MapTallyClusterText;
    }

    @Override
    public int getColor(int i) {
        float con_max = maxCount;
        float count_limited = Math.min(i, con_max);
        // Hue runs from 220 at 0 down to 0 at or above maxCount: with maxCount 100 and i 25, hue =
        // 75 * 220 / 100 = 165. Saturation 1, value 0.6 and alpha 160 are fixed.
        float hue = con_max > 0.0f ? (con_max - count_limited) * 220.0f / con_max : 0.0f;
        float[] dest = {hue, 1.0f, 0.6f};
        return ColorUtils.setAlphaComponent(Color.HSVToColor(dest), 160);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DistanceMarker> cluster, AdvancedMarkerOptions advancedMarkerOptions) {
        super.onBeforeClusterRendered(cluster, advancedMarkerOptions);
        boolean metric = TrackingManager.settings.units.metric;
        advancedMarkerOptions.title(MyUtils.formatWithUnit(getBucket(cluster), AppUtils.getCachedString(metric ? R.string.unitKm : R.string.unitMiles)));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<DistanceMarker> cluster) {
        return true;
    }

    public void setMaxScale(double d) {
        boolean z = TrackingManager.settings.units.metric;
        // A distance below one unit as given by toMetersByFlag is replaced by 100 units, so
        // maxCount then becomes 100 after conversion, e.g. for a zero input.
        if (d < UnitConverter.toMetersByFlag(1.0d, z)) {
            d = UnitConverter.toMetersByFlag(100.0d, z);
        }
        this.maxCount = (float) UnitConverter.toKilometersOrMiles(d, z);
    }
}
