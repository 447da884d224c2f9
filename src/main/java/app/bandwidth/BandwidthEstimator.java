/*
 * Base for estimators that turn input snapshots into an estimate. getEstimate first asks the
 * subclass for a sample, which feeds the two integrators. It then lets the subclass fold that
 * history into the estimate and smoothed fields. Finally it reports the estimate once enough
 * history has built up. The loss and delay-cost helpers give subclasses per-sample costs, and the
 * delay cost keeps its state in a shared BaselineTracker. The entry points are synchronized, so
 * one sample and its computation run together.
 */
package app.bandwidth;

import android.content.Context;

import lib.sublimis.utils.MyUtils;

import app.collect.UnitConverter;
import app.integral.Integrator;
import app.integral.Smoothing;
import app.tracking.TrackingManager;

public abstract class BandwidthEstimator implements estimation.Estimator {

    public static final long DEFAULT_TIMEOUT = UnitConverter.secondsToNanos(2.0);

    public final double defaultDpi = 72d;

    final long timeWindow;
    final long sampleInterval;
    final long settlingTime;
    final long maxAge;

    // -8.900295434028806e-308 marks a value that is not available
    volatile double estimate = -8.900295434028806e-308;
    volatile double smoothed = -8.900295434028806e-308;

    /**
     * In the model subclass, fast holds the loss samples with their positions and slow holds the
     * delay costs; both use the same window and interval.
     */
    final Integrator samplesFast;
    final Integrator samplesSlow;

    /**
     * The model subclass sets this in getSample and clears it in computeFromSample, so each
     * accepted sample is processed at most once.
     */
    volatile boolean pending = false;
    volatile long lastUpdateTime = Long.MIN_VALUE;
    volatile long lastResetTime = Long.MIN_VALUE;
    volatile boolean enabled = false;
    /**
     * Caches whether isEnabled has already taken its snapshot, so that check runs only once.
     */
    volatile boolean enabledChecked = false;

    final double screenDpi;
    final Context context;

    final estimation.BandwidthConfig config;
    final estimation.InputSignal inputSignal = new estimation.InputSignal();
    final BaselineTracker baselineTracker = new BaselineTracker();

    public BandwidthEstimator(Context context, estimation.BandwidthConfig config) {

        // Durations are in nanoseconds. The 10 s settling time gates getLatestEstimate, and the 60
        // s max age bounds the reset window used by the subclass.
        this.timeWindow = UnitConverter.secondsToNanos(15.0);
        this.sampleInterval = UnitConverter.minutesToNanos(5.0);
        this.settlingTime = UnitConverter.secondsToNanos(10.0);
        this.maxAge = UnitConverter.secondsToNanos(60.0);

        this.samplesFast = new Integrator(timeWindow, sampleInterval);
        this.samplesSlow = new Integrator(timeWindow, sampleInterval);

        this.context = context;
        this.config = config;

        // Falls back to 72 dpi when the screen reports zero or a negative value, so scaling
        // derived from dpi never uses zero.
        double dpi = MyUtils.getScreenDpi(context);
        this.screenDpi = dpi > 0 ? dpi : defaultDpi;
    }

    @Override
    public synchronized double getEstimate() {
        // The result is read back through getLatestEstimate rather than taken from
        // computeFromSample, so the settling-time check and the Celsius conversion apply.
        Smoothing.TrackedPoint sample = getSample();
        computeFromSample(sample);
        return getLatestEstimate();
    }

    @Override
    public synchronized boolean isEnabled() {
        // Only the first call takes a snapshot. Later calls return the cached flag, which
        // getSample also sets to true when it accepts a sample.
        if (!enabledChecked) {
            enabled = TrackingManager.sendSnapshot(context, inputSignal) && inputSignal.isAvailable();
            enabledChecked = true;
        }

        return enabled;
    }

    /**
     * Processes a sample taken from the estimator model.
     */
    abstract protected double computeFromSample(Smoothing.TrackedPoint sample);

    /**
     * Get the latest computed estimate in C, if possible, else return the invalid marker value.
     */
    public double getLatestEstimate() {
        // Needs both a valid estimate and at least settlingTime of fast history; with only 8 s of
        // span the marker is returned even if an estimate exists.
        return Smoothing.isValid(estimate) && samplesFast.getSpan() >= settlingTime
                ? UnitConverter.kelvinToCelsius(estimate)
                : -8.900295434028806e-308;
    }

    /**
     * Compute a single loss value
     */
    protected double computeTotalLoss(double offTime, double onTime) {
        // The base term grows with the square of offTime and the coupling term with offTime times
        // onTime. For example, offTime 2 and onTime 3 give 4 times the base factor plus 6 times
        // the coupling factor.
        return computeBaseLoss(offTime) + computeCouplingLoss(offTime, onTime);
    }

    protected double computeCouplingLoss(double k1, double k2) {
        return config.getCouplingLossFactor() * k1 * k2;
    }

    protected double computeBaseLoss(double k) {
        return config.getBaseLossFactor() * MyUtils.square(k);
    }

    protected double computeCostWithDelay(double temperature, double slope, estimation.InputSignal signal) {
        // update returns the largest positive temperature seen in the current run, or 0 when there
        // is none.
        double prevCost = baselineTracker.update(temperature, signal);
        // Measures from the previous peak when one exists; otherwise it uses the running baseline
        // while the signal is active, or the raw temperature. For example, peak 5, temperature 3
        // and slope 2 give |2·2| = 4 times the delay factor.
        double offset = prevCost > 0.0
                ? (prevCost - temperature)
                : signal.isActive() ? baselineTracker.getAverage() : temperature;

        return config.getDelayCostFactor() * Math.abs(slope * offset);
    }

    abstract public Smoothing.TrackedPoint getSample();
}
