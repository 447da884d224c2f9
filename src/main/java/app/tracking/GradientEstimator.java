/*
 * Estimates a percentage gradient from three-axis samples fed in time order. feed() limits work to
 * one update() per SAMPLE_PERIOD. update() gathers raw samples and, once per WINDOW, appends their
 * averaged vector to two TripleRateTracker rings. The interval-long trend of the first ring is
 * projected onto a plane chosen by ActivityHelper.isAlternateAxes(), and the tangent between that
 * vector and the stored reference normalA becomes the signed result. consumeResult() moves the
 * reference forward to normalB, reset() clears all state together, and every public method
 * synchronizes on the instance.
 */
package app.tracking;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.integral.TripleRateTracker;

import lib.sublimis.utils.MyUtils;

public class GradientEstimator
{
    /**
     * Spacing between accepted samples, enforced by fastFilter; with WINDOW it sizes samples to
     * 500 ms / 5 ms + 1 = 101 entries.
     */
    protected static final long SAMPLE_PERIOD = UnitConverter.secondsToNanos(0.005);
    protected static final long WINDOW = UnitConverter.secondsToNanos(0.5);
    /**
     * A gap larger than this between consecutive feed() times makes the next call start over
     * through reset().
     */
    protected static final long STALE_TIMEOUT = UnitConverter.secondsToNanos(5.0);

    /**
     * checkConsistency() resets when the absolute value from cosToAxis exceeds cos 50° ≈ 0.643.
     */
    protected static final double COS_LIMIT = Math.cos(Math.toRadians(50.0));
    /**
     * tan 80° ≈ 5.67; a tangent to normalA above this yields no result.
     */
    protected static final double TAN_LIMIT = Math.tan(Math.toRadians(80.0));

    protected final int bufferSize;

    /**
     * Raw samples of the current window, emptied once their average has been moved into the rings.
     */
    protected final TripleRateTracker samples;
    /**
     * Reference vector, taken from the first interval-long trend and advanced by consumeResult();
     * gradients are measured against it, while normalB holds the latest accepted vector.
     */
    protected final double normalA[] = new double[3];
    protected final double normalB[] = new double[3];

    protected long normalATime = 0;
    protected long normalBTime = 0;

    /**
     * Angles in [0, 2π) of normalA and normalB, used only to choose the sign of a gradient.
     */
    protected double angleA = 0;
    protected double angleB = 0;

    protected boolean hasNormalA = false;
    protected boolean hasNormalB = false;
    protected boolean initialized = false;

    protected long startTime = 0;
    protected long lastTime = 0;

    /**
     * Keeps the value reset() assigns until update() finds a gradient; isValid() checks it
     * together with resultTime.
     */
    protected double result = -8.900295434028806e-308;
    protected long resultTime = Long.MIN_VALUE;

    /**
     * Trend values and sums from the last consistent window, compared by getSlope().
     */
    protected final double velocityVec[] = new double[3];
    protected final double positionVec[] = new double[3];

    protected final long interval;
    protected final ThreadUtils.TimeGate fastFilter;
    protected final ThreadUtils.TimeGate slowFilter;

    /**
     * Both rings receive the same per-window averages: sampleRing supplies the trend and
     * sampleRing2 the consistency check.
     */
    protected final TripleRateTracker sampleRing;
    protected final TripleRateTracker sampleRing2;

    public GradientEstimator(double intervalSec)
    {
        this.bufferSize = (int) (GradientEstimator.WINDOW / GradientEstimator.SAMPLE_PERIOD + 1);
        this.samples = new TripleRateTracker(this.bufferSize);

        this.interval = UnitConverter.secondsToNanos(intervalSec);
        this.fastFilter = new ThreadUtils.TimeGate(GradientEstimator.SAMPLE_PERIOD);
        this.slowFilter = new ThreadUtils.TimeGate(GradientEstimator.WINDOW);

        // Room for two intervals of windows, using integer nanosecond division: a 10 s interval
        // gives (10 / 0.5 + 1) * 2 = 42 slots.
        int ringCapacity = (int) ((this.interval / GradientEstimator.WINDOW + 1) * 2);
        this.sampleRing = new TripleRateTracker(ringCapacity);
        this.sampleRing2 = new TripleRateTracker(ringCapacity);
    }

    /**
     * Averages the window, checks consistency, projects the trend and compares it with normalA.
     * result stays set only when a tangent within TAN_LIMIT is found; every other path that
     * reaches the angle step clears it.
     */
    private void update(double x, double y, double z, long time)
    {
        this.samples.addSamples(x, y, z, time);

        // The window gate follows the tracker's latest time, not the argument.
        long timestamp = this.samples.latestTime();

        if (this.slowFilter.tryPassAt(timestamp))
        {
            TripleRateTracker.RateSnapshot snap = this.samples.snapshot();

            double vx = snap.values[0];
            double vy = snap.values[1];
            double vz = snap.values[2];

            if (Smoothing.areValid3(vx, vy, vz))
            {
                this.sampleRing.addSamples(vx, vy, vz, timestamp);
                this.sampleRing2.addSamples(vx, vy, vz, timestamp);

                // Clearing only after a valid average lets an invalid window keep its samples for
                // the next attempt.
                this.samples.clear();
            }

            // Read once per window, so the projection plane can change between windows.
            boolean altAxes = ActivityHelper.isAlternateAxes();

            if (checkConsistency(altAxes))
            {
                TripleRateTracker.RateSnapshot trend = this.sampleRing.snapshotWithSums(this.interval);

                this.velocityVec[0] = trend.values[0];
                this.velocityVec[1] = trend.values[1];
                this.velocityVec[2] = trend.values[2];

                this.positionVec[0] = trend.sums[0];
                this.positionVec[1] = trend.sums[1];
                this.positionVec[2] = trend.sums[2];

                // Alternate mode drops X and measures against the Y axis, so the angle lies in the
                // Y-Z plane; otherwise Y is dropped and X is the axis.
                double nX = altAxes ? 0 : trend.values[0];
                double nY = altAxes ? trend.values[1] : 0;
                double nZ = trend.values[2];

                long nTimestamp = trend.time;

                if (Smoothing.areValid3(nX, nY, nZ))
                {
                    double cosTheta = altAxes
                            ? MyUtils.cosBetween(nX, nY, nZ, 0, 1, 0)
                            : MyUtils.cosBetween(nX, nY, nZ, 1, 0, 0);

                    double angle;

                    // Angle of the averaged vector in the chosen plane, in [0, 2*PI)
                    if (cosTheta > -2.0)
                    {
                        // acos gives [0, π], and mirroring when nZ is negative extends this to a
                        // full turn. For example, cos 0 with nZ = -1 gives 2π - π/2 = 3π/2.
                        angle = Math.acos(cosTheta);
                        angle = (nZ < 0) ? 2 * Math.PI - angle : angle;
                    }
                    else
                    {
                        angle = -8.900295434028806e-308;
                    }

                    if (Smoothing.isValid(angle) && angle > -2.0)
                    {
                        // Once normalA exists, each accepted vector becomes normalB and its
                        // tangent to normalA is the gradient.
                        if (hasNormalAValue())
                        {
                            storeNormalB(nX, nY, nZ, nTimestamp, angle);

                            double nDot = MyUtils.tanBetween(nX, nY, nZ, this.normalA[0], this.normalA[1], this.normalA[2]);

                            if (nDot > -2.0 && nDot >= 0 && nDot <= TAN_LIMIT)
                            {
                                result = computeSign(angle) * UnitConverter.toPercent(nDot);
                                resultTime = nTimestamp;
                                return;
                            }
                        }
                        else if ((time - this.startTime) >= this.interval)
                        {
                            // The first reference is taken only after a full interval since
                            // startTime, and both A and B start from the same vector.
                            storeNormalA(nX, nY, nZ, nTimestamp, angle);
                            storeNormalB(nX, nY, nZ, nTimestamp, angle);
                        }
                    }

                    // Also reached after the first-reference step, so a window without a gradient
                    // never keeps an earlier result.
                    result = -8.900295434028806e-308;
                    resultTime = Long.MIN_VALUE;
                }
            }
        }
    }

    /**
     * Returns -signum of the shorter turn from angleA to angle. With angleA 0.2 and angle 0.5, the
     * delta is 0.3 and the method returns -1. With angleA 6.2 and angle 0.1, |−6.1| ≥ π, so the
     * wrap branch picks 1 and the method again returns -1.
     */
    private double computeSign(double angle)
    {
        double recedes;
        double delta = angle - angleA;

        if (Math.abs(delta) < Math.PI)
        {
            recedes = Math.signum(delta);
        }
        else
        {
            recedes = angleA < angle ? -1 : 1;
        }

        return -recedes;
    }

    private boolean hasNormalAValue()
    {
        return this.hasNormalA;
    }

    private boolean hasNormalBValue()
    {
        return this.hasNormalB;
    }

    /**
     * Projects the sampleRing2 snapshot for interval / 3 onto the other plane: Y is dropped with
     * the X axis in alternate mode, X is dropped with the Y axis otherwise. It resets the whole
     * estimator and returns false when that vector is too close to the axis.
     */
    private boolean checkConsistency(boolean altAxes)
    {
        TripleRateTracker.RateSnapshot refVec = this.sampleRing2.snapshotSince(this.interval / 3);

        double refTheta = MyUtils.cosToAxis(altAxes ? refVec.values[0] : 0, altAxes ? 0 : refVec.values[1], refVec.values[2],
                altAxes ? 1 : 0, altAxes ? 0 : 1, 0);

        if (refTheta > -2.0 && Math.abs(refTheta) > COS_LIMIT)
        {
            reset();
            return false;
        }

        return true;
    }

    /**
     * An angle failing either check leaves the previous reference and flag untouched.
     */
    private void storeNormalA(double x, double y, double z, long time, double angle)
    {
        if (Smoothing.isValid(angle) && angle > -2.0)
        {
            this.normalA[0] = x;
            this.normalA[1] = y;
            this.normalA[2] = z;
            this.normalATime = time;
            this.angleA = angle;

            this.hasNormalA = true;
        }
    }

    private void storeNormalB(double x, double y, double z, long time, double angle)
    {
        if (Smoothing.isValid(angle) && angle > -2.0)
        {
            this.normalB[0] = x;
            this.normalB[1] = y;
            this.normalB[2] = z;
            this.normalBTime = time;
            this.angleB = angle;

            this.hasNormalB = true;
        }
    }

    public synchronized long getResultTime()
    {
        return resultTime;
    }

    /**
     * Returns sinBetween of velocity+position against velocity, or -2.0 when either vector fails
     * areValid3; SlopeCorrector tests for that value.
     */
    public synchronized double getSlope()
    {
        double aX = this.velocityVec[0];
        double aY = this.velocityVec[1];
        double aZ = this.velocityVec[2];

        double bX = this.positionVec[0];
        double bY = this.positionVec[1];
        double bZ = this.positionVec[2];

        if (Smoothing.areValid3(aX, aY, aZ) && Smoothing.areValid3(bX, bY, bZ))
        {
            return MyUtils.sinBetween(aX + bX, aY + bY, aZ + bZ, aX, aY, aZ);
        }
        else
        {
            return -2.0;
        }
    }

    public synchronized boolean isValid()
    {
        return Smoothing.isValidWithTime(result, resultTime);
    }

    /**
     * A jump of more than STALE_TIMEOUT in either direction, or the first call after reset(),
     * restarts the estimator at this sample. Returns result, which may still be the reset value.
     */
    public synchronized double feed(double x, double y, double z, long time)
    {
        if (Math.abs(time - this.lastTime) > STALE_TIMEOUT)
        {
            initialized = false;
        }

        if (!this.initialized)
        {
            // reset() zeroes startTime and clears initialized, so both are set after it.
            reset();

            this.startTime = time;
            this.initialized = true;
        }

        if (this.fastFilter.tryPassAt(time))
        {
            update(x, y, z, time);
        }

        // Set even when fastFilter rejects the sample, so staleness measures gaps between calls.
        this.lastTime = time;

        return this.result;
    }

    /**
     * Returns the signed tangent between normalB and normalA, subtracts it from result and makes
     * normalB the new reference. Unlike computeSign, the sign comes from the plain difference
     * angleB - angleA. Without normalB or a valid result, everything is reset and the initial
     * value is returned.
     */
    public synchronized double consumeResult()
    {
        double pitchRate = -8.900295434028806e-308;

        if (hasNormalBValue() && isValid())
        {
            double bX = this.normalB[0];
            double bY = this.normalB[1];
            double bZ = this.normalB[2];

            double nDot = MyUtils.tanBetween(bX, bY, bZ, this.normalA[0], this.normalA[1], this.normalA[2]);

            if (nDot > -2.0 && nDot >= 0 && nDot <= TAN_LIMIT)
            {
                pitchRate = -Math.signum(angleB - angleA) * UnitConverter.toPercent(nDot);

                this.result -= pitchRate;

                storeNormalA(this.normalB[0], this.normalB[1], this.normalB[2], this.normalBTime, this.angleB);
            }
        }
        else
        {
            reset();
        }

        return pitchRate;
    }

    /**
     * initialized becomes false, which makes the next feed() stamp a new startTime.
     */
    public synchronized void reset()
    {
        this.initialized = false;
        this.hasNormalB = false;

        this.hasNormalA = false;
        this.angleB = 0;
        this.angleA = 0;

        this.fastFilter.reset();
        this.slowFilter.reset();

        this.lastTime = 0;
        this.startTime = 0;

        this.sampleRing.clear();
        this.sampleRing2.clear();
        this.samples.clear();

        this.result = -8.900295434028806e-308;
        this.resultTime = Long.MIN_VALUE;

        this.velocityVec[2] = 0;
        this.velocityVec[1] = 0;
        this.velocityVec[0] = 0;

        this.positionVec[2] = 0;
        this.positionVec[1] = 0;
        this.positionVec[0] = 0;
    }
}
