/*
 * Estimates how much extra distance a rider covers on a curve that straight GPS segments cut
 * short. It keeps a sliding window of the last four fixes, adding one only when the reported GPS
 * speed is positive. When the window is full and the distance, speed and accuracy checks pass, it
 * fits a cubic Bézier between the second and third fixes, with control points along the incoming
 * and outgoing directions. It measures the curve with Android's PathMeasure and returns how much
 * longer it is than the chord, scaled to the GPS speed. The same checks decide when
 * SensorHub.flushSensors is called. The sample list, path and measure are shared state, so every
 * public method is synchronized.
 */
package app.tracking;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.location.Location;

import app.collect.CollectionUtils;
import app.collect.SimpleList;
import app.device.SensorHub;

import com.dorvero.urbanbiker.Constants;

import lib.sublimis.utils.MyUtils;

public class CurveSpeedEstimator {
    /**
     * One GPS fix. Speed stays 0 unless reported and accepted by MyUtils.isInRange(speed, 0,
     * 1000), and accuracy stays 0 when absent. gpsSpeed is filled in by the next update call.
     * turnCos starts at -2, outside the cosine range -1..1, to mean "not computed yet".
     */
    private static class Sample {
        volatile double speed = 0;
        volatile double latitude;
        volatile double longitude;
        volatile long timeNanos;
        volatile double accuracy = 0;
        volatile double gpsSpeed = 0;
        volatile double turnCos = -2;

        public Sample(Location location, long timeNanos) {
            if (null != location) {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.timeNanos = timeNanos;

                if (location.hasSpeed()) {
                    final double speed = location.getSpeed();

                    if (MyUtils.isInRange(speed, 0, 1000)) {
                        this.speed = speed;
                    }
                }

                if (location.hasAccuracy()) {
                    this.accuracy = Math.abs(location.getAccuracy());
                }
            }
        }
    }

    /**
     * These are compared with the cosine between the reversed first segment and the third one,
     * where -1 means straight on. A value below -0.99 is a heading change under about 8 degrees,
     * and a value below -0.71 is under about 45 degrees.
     */
    private final double strongTurnThreshold = -0.99;
    private final double turnThreshold = -0.71;
    private final double gentleTurnThreshold = -0.71;
    private final SimpleList<Sample> samples = new SimpleList<>();
    private final Path path = new Path();
    private final PathMeasure pathMeasure = new PathMeasure();


    /**
     * Returns 1 or -1 only for magnitudes strictly between 1e-05 and 0.99999, so values near 0 and
     * near ±1 (straight or fully reversed) give 0.
     */
    private int sign(double value) {
        if (value < -1e-05 && value > -0.99999) {
            return -1;
        } else if (value > 1e-05 && value < 0.99999) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * A fix with no reported accuracy keeps accuracy 0 and so passes the 50 limit.
     */
    private boolean allAccuracyOk(Sample s1, Sample s2, Sample s3, Sample s4) {
        return
            s1.accuracy <= 50 &&
                s2.accuracy <= 50 &&
                s3.accuracy <= 50 &&
                s4.accuracy <= 50;
    }

    /**
     * Adds one GPS sample and returns any estimated extra distance gained from a
     * detected curve.
     *
     * @param location last received GPS location
     * @param gpsSpeed GPS speed for the previous sample
     * @param now nanosecond timestamp of this reading
     * @return estimated extra distance, or 0 if the estimate cannot be produced
     */
    public synchronized double update(
        final Location location,
        final double gpsSpeed,
        final long now
    ) {
        // Stays 0 for a null location, a non-positive GPS speed, fewer than four samples, failed
        // checks, or a turn that is skipped.
        double result = 0;

        if (null != location) {
            // Only positive GPS speeds are used.
            if (gpsSpeed > 0) {
                if (!samples.isEmpty()) {
                    // The speed given with this call is stored on the previous sample. As a
                    // result, s2.gpsSpeed comes from the call that appended s3.
                    CollectionUtils.lastOfList(samples).gpsSpeed = gpsSpeed;
                }
                samples.add(new Sample(location, now));

                // Limit the sample count to 4
                while (samples.size() > 4) {
                    // Drops the oldest sample, so the window slides by exactly one fix per
                    // accepted call.
                    CollectionUtils.pollFirstOfList(samples);
                }

                // Four samples are needed
                if (samples.size() == 4) {
                    // Oldest
                    final Sample s1 = samples.get(0);

                    // Second
                    final Sample s2 = samples.get(1);

                    // Third
                    final Sample s3 = samples.get(2);

                    // Latest
                    final Sample s4 = samples.get(3);

                    // Segment vectors are in raw degrees, with longitude as x and latitude as y.
                    // d1, d2 and d3 are their lengths.
                    final double dX1 = s2.longitude - s1.longitude;
                    final double dY1 = s2.latitude - s1.latitude;
                    final double d1 = MyUtils.hypot(dX1, dY1);

                    final double dX2 = s3.longitude - s2.longitude;
                    final double dY2 = s3.latitude - s2.latitude;
                    final double d2 = MyUtils.hypot(dX2, dY2);

                    final double dX3 = s4.longitude - s3.longitude;
                    final double dY3 = s4.latitude - s3.latitude;
                    final double d3 = MyUtils.hypot(dX3, dY3);

                    if (
                        // Good distances and speeds?
                        d1 > 0 &&
                            d2 > 0 &&
                            d3 > 0 &&
                            s2.speed > 0 &&
                            (s2.speed >= Constants.GeoConstants.scaleFactor) &&
                            (s3.speed > 0) && (s3.speed >= Constants.GeoConstants.scaleFactor) &&

                            allAccuracyOk(s1, s2, s3, s4)
                    ) {
                        // A joint cosine is cached on the sample. After the window slides, the old
                        // s2→s3 and s3→s4 segments become the new first and second segments, so
                        // the cached value stays valid. It is only filled when the checks above
                        // pass.
                        if (s1.turnCos < -1) {
                            s1.turnCos = MyUtils.cosineBetween(
                                -dX1, -dY1,
                                dX2, dY2
                            );
                        }

                        if (s2.turnCos < -1) {
                            s2.turnCos = MyUtils.cosineBetween(
                                -dX2, -dY2,
                                dX3, dY3
                            );
                        }

                        // Combined turn from the first segment to the third, ignoring the middle
                        // joint.
                        final double turnCosX = MyUtils.cosineBetween(
                            -dX1, -dY1,
                            dX3, dY3
                        );

                        // Skips nearly straight paths (combined heading change under about 8
                        // degrees). It also skips cases where the combined change is under about
                        // 45 degrees while both joint cosines are positive, meaning each joint
                        // turns more than 90 degrees.
                        if (
                            // Turn cosine of the combined turn
                            !(turnCosX < strongTurnThreshold) &&

                                // Don't do the calculation if
                                // there are 2 same-direction gradual turns
                                !(
                                    turnCosX < turnThreshold &&
                                        sign(s1.turnCos) == 1 &&
                                        sign(s2.turnCos) == 1
                                )
                        ) {
                            // GPS speed stored with the second sample
                            final double gpsSpeedRounded = s2.gpsSpeed;

                            // 1000 / d1
                            final double invD1 = 1_000 / d1;

                            // Normalize the points
                            final double x1 = (s2.longitude - s1.longitude) * invD1;
                            // Coordinates are scaled so the first segment is 1000 units long, with
                            // s1 at the origin. For example, d1 = 0.0001 and d2 = 0.0002 give
                            // invD1 = 1e7 and nd2 = 2000.
                            final double y1 = (s2.latitude - s1.latitude) * invD1;
                            final double x2 = (s3.longitude - s1.longitude) * invD1;
                            final double y2 = (s3.latitude - s1.latitude) * invD1;

                            // Length of the second segment in normalized units
                            final double nd2 = d2 * invD1;

                            // Clamps the s2→s3 time to 1..2 seconds: 0.5 s gives 1, 1.5 s gives
                            // 1.5, and 3 s gives 2.
                            final double maxNanosDiff = Math.max(
                                Math.min(1L, 750L),
                                Math.min((s3.timeNanos - s2.timeNanos) / 1_000_000_000., 2)
                            );

                            // Distance from the mean of the two fix speeds over that time.
                            final double estimatedArcLength = (s2.speed + s3.speed) * maxNanosDiff / 2;

                            // Converts metres to normalized units, using d2/gpsSpeed as the
                            // degrees per metre of the middle segment, then applies invD1.
                            final double estimatedArcLengthNormalized = estimatedArcLength / (gpsSpeedRounded / d2) * invD1;

                            // Capping at the chord length keeps the control points from reaching
                            // beyond the middle segment's length.
                            final double estimatedArcLengthCapped = Math.min(estimatedArcLengthNormalized, nd2);

                            // Direction of the start segment
                            final double dx1 = dX1 / d1;
                            // Unit direction vectors of the first and last segments, used to aim
                            // the control handles.
                            final double dy1 = dY1 / d1;

                            // Direction of the end segment
                            final double dx2 = dX3 / d3;
                            final double dy2 = dY3 / d3;

                            final double sumRate1 = s2.speed + s3.speed;

                            // Each handle's length is the capped arc split in proportion to that
                            // end's speed. The faster end gets the longer handle.
                            final double control1X = x1 + (dx1 * estimatedArcLengthCapped * s2.speed) / sumRate1;
                            final double control1Y = y1 + (s2.speed * (dy1 * estimatedArcLengthCapped)) / sumRate1;

                            final double control2X = x2 - (dx2 * estimatedArcLengthCapped * s3.speed) / sumRate1;
                            final double control2Y = y2 - (dy2 * estimatedArcLengthCapped * s3.speed) / sumRate1;

                            // The path and measure are reused across calls, so rewind clears the
                            // previous curve first.
                            path.rewind();
                            path.moveTo((float) x1, (float) y1);
                            path.cubicTo(
                                (float) control1X, (float) control1Y,
                                (float) control2X, (float) control2Y,
                                (float) x2, (float) y2
                            );

                            pathMeasure.setPath(path, false);
                            // The extra distance is gpsSpeed × (curve/chord − 1), floored at 0.
                            // For example, curve 2100, chord 2000 and gpsSpeed 10 give 0.5.
                            final double curveLength = pathMeasure.getLength();

                            // Additional part of the distance traveled due to the turn
                            result = Math.max(
                                0,
                                curveLength * gpsSpeedRounded / nd2 - gpsSpeedRounded
                            );
                        }
                    }

                    // Runs on every call with four samples, independent of the result above. Here
                    // s3 needs a positive speed at or above scaleFactor, as in the block above.
                    // Sensors are flushed when the checks fail or the combined turn is
                    // noticeable.
                    if (
                        !(
                            // Good distances and speeds?
                            d1 > 0 &&
                                d2 > 0 &&
                                d3 > 0 &&
                                s2.speed > 0 &&
                                (s2.speed >= Constants.GeoConstants.scaleFactor) &&
                                (s3.speed > 0) &&
                                (s3.speed >= Constants.GeoConstants.scaleFactor) &&

                                allAccuracyOk(s1, s2, s3, s4)
                        )
                    ) {
                        // Flush the accelerometer sensor
                        SensorHub.flushSensors();
                    } else {
                        // Fills the same cache as above when the earlier block was skipped because
                        // the checks failed. This branch only runs when the checks pass, so the
                        // cache is normally already set.
                        if (s1.turnCos < -1) {
                            s1.turnCos = MyUtils.cosineBetween(
                                -dX1, -dY1,
                                dX2, dY2
                            );
                        }

                        if (s2.turnCos < -1) {
                            s2.turnCos = MyUtils.cosineBetween(
                                -dX2, -dY2,
                                dX3, dY3
                            );
                        }

                        final double turnCosX = MyUtils.cosineBetween(
                            -dX1, -dY1,
                            dX3, dY3
                        );

                        // Flushes when the combined heading change exceeds about 45 degrees
                        // (cosine above -0.71).
                        if (turnCosX > gentleTurnThreshold) {
                            // Flush the accelerometer sensor
                            SensorHub.flushSensors();
                        }
                    }
                }
            }
        }

        return result;
    }

    /** Clears the accumulated GPS sample history and flushes the sensors. */
    public synchronized void reset() {
        // After clearing, the next three accepted fixes only refill the window and return 0.
        samples.clear();

        SensorHub.flushSensors();
    }
}
