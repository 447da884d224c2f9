/*
 * Model estimator built with a configuration that adds nothing to the base configuration's values.
 */
package app.bandwidth;

import android.content.Context;

public class DefaultBandwidthEstimator extends ModelBandwidthEstimator {

    public DefaultBandwidthEstimator(Context context) {
        super(context, new DefaultConfig());
    }

    private static class DefaultConfig extends estimation.BaseConfig {
    }
}
