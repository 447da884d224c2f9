package app.tracking;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.RateEstimator;
import app.integral.Smoothing;

public class SpeedEstimator {
    // Filters speed samples, taking at most one per 0.5 s, and passes valid results on to the ride state.
    private final RateEstimator filter = new RateEstimator(5000000000L, 0.0, -40.0, 10.0);
    private final ThreadUtils.TimeGate sampleGate = new ThreadUtils.TimeGate(UnitConverter.secondsToNanos(0.5));

    /**
     * Passes one speed sample through the filter and, if the result is valid, records it.
     *
     * @param speed raw speed sample
     * @param now nanosecond timestamp of the reading
     * @param skipUpdate true to not record the filtered speed in the current track
     * @return the filtered speed, or -8.900295434028806e-308 if no valid value was produced
     */
    public synchronized double estimate(double speed, long now, boolean skipUpdate) {
        // Returned as is when the gate rejects the sample or the filtered speed fails the validity
        // check.
        double result = -8.900295434028806e-308;

        if (sampleGate.tryPassAt(now)) {
            final double smoothSpeed = filter.addSampleAndGetRate(speed, now);
            final long ts = filter.getTimestamp();

            if (Smoothing.isValidWithTime(smoothSpeed, ts)) {
                if (!skipUpdate) {
                    TrackingManager.currentTrack.setSpeed(smoothSpeed);
                }
                // Fed even when skipUpdate is true; only the recording in the current track is
                // skipped.
                RideTracker.feedTimeStep(smoothSpeed, ts);

                result = smoothSpeed;
            }

            // Refreshed even when the filtered speed was not valid.
            final RideTracker.MetricWindow ws = RideTracker.getSpeedAt(RideTracker.Metric.Accel, RideTracker.Metric.Distance, RideTracker.Metric.Duration);

            // getSpeedAt may give no window; the geofence then keeps its previous values.
            if (ws != null) {
                TrackingManager.setGeofence(
                    RideTracker.Metric.Accel,
                    ws.values[1],
                    ws.values[0],
                    ws.values[2]
                );
            }
        }

        return result;
    }

    /** Resets the filter and sample gate. */
    public synchronized void reset() {
        filter      .reset();
        sampleGate  .reset();

        // The Accel listener is added again on every reset, after the filter and gate are cleared.
        TrackingManager.addListener(RideTracker.Metric.Accel);
    }
}
