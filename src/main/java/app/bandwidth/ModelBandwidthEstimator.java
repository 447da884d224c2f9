/*
 * Fits a two-state linear model to recent samples. getSample filters a snapshot, converts
 * temperature to kelvin, computes a loss and a delay cost, and appends them to the fast and slow
 * integrators, marking the state pending. computeFromSample weighs each integrator's history with
 * kernels taken from a matrix exponential. It then solves for the level that reproduces the newest
 * position and stores it as estimate, together with a projected smoothed value. Both methods are
 * synchronized and share the pending flag.
 */
package app.bandwidth;

import android.content.Context;

import lib.sublimis.utils.MyUtils;

import app.collect.UnitConverter;
import app.integral.Integrator;
import app.integral.Smoothing;
import app.tracking.TrackingManager;

class ModelBandwidthEstimator extends BandwidthEstimator {

    private final double horizontalScale;
    private final double verticalScale;

    private final double coefficientA;
    private final double coefficientB;
    private final double coefficientC;
    private final double coefficientD;

    // Eigenvalues
    private final double eigenPlus;
    private final double eigenMinus;

    /**
     * Each kernel is one entry of exp(-t·M) for M = [[A, B], [C, D]], written with the two
     * eigenvalues and multiplied by the sample weight (1 when no sample is given); this one is the
     * top-left entry. The form needs distinct eigenvalues, since every kernel divides by their
     * difference.
     */
    private final Integrator.Weigher positionKernel = new Integrator.Weigher() {
        @Override
        public double weigh(Smoothing.TrackedPoint curr, double t) {
            double expPlus = MyUtils.exp(-eigenPlus * t);
            double expMinus = MyUtils.exp(-eigenMinus * t);
            double weight = curr != null ? curr.weight : 1d;
            return weight * (expPlus * (coefficientA - eigenMinus) - expMinus * (coefficientA - eigenPlus)) / (eigenPlus - eigenMinus);
        }
    };

    /**
     * Top-right entry, proportional to B.
     */
    private final Integrator.Weigher velocityKernel = new Integrator.Weigher() {
        @Override
        public double weigh(Smoothing.TrackedPoint curr, double t) {
            double expPlus = MyUtils.exp(-eigenPlus * t);
            double expMinus = MyUtils.exp(-eigenMinus * t);
            double weight = curr != null ? curr.weight : 1d;
            return weight * (expPlus - expMinus) * coefficientB / (eigenPlus - eigenMinus);
        }
    };

    /**
     * Bottom-left entry, proportional to C.
     */
    private final Integrator.Weigher accelerationKernel = new Integrator.Weigher() {
        @Override
        public double weigh(Smoothing.TrackedPoint curr, double t) {
            double expPlus = MyUtils.exp(-eigenPlus * t);
            double expMinus = MyUtils.exp(-eigenMinus * t);
            double weight = curr != null ? curr.weight : 1d;
            return weight * (expPlus - expMinus) * coefficientC / (eigenPlus - eigenMinus);
        }
    };

    /**
     * Bottom-right entry, built like the top-left one but with D.
     */
    private final Integrator.Weigher offsetKernel = new Integrator.Weigher() {
        @Override
        public double weigh(Smoothing.TrackedPoint curr, double t) {
            double expPlus = MyUtils.exp(-eigenPlus * t);
            double expMinus = MyUtils.exp(-eigenMinus * t);
            double weight = curr != null ? curr.weight : 1d;
            return weight * (expPlus * (coefficientD - eigenMinus) - expMinus * (coefficientD - eigenPlus)) / (eigenPlus - eigenMinus);
        }
    };

    public ModelBandwidthEstimator(Context context, estimation.BandwidthConfig config) {
        super(context, config);

        // Scales grow with screen density relative to 72 dpi: at 144 dpi a scale is twice its
        // configured factor.
        this.horizontalScale = (config.getHorizontalFactor() * screenDpi) / 72d;
        this.verticalScale = (config.getVerticalFactor() * screenDpi) / 72d;

        // A, B, C and D form the matrix [[A, B], [C, D]], with A and D negative sums of reciprocal
        // time constants. With all four constants equal to 1, A = -2, B = 1, C = 1 and D = -2.
        this.coefficientA = -((1 / config.getFirstOuterTimeConstant()) + (1 / config.getFirstInnerTimeConstant()));
        this.coefficientB = 1d / config.getFirstInnerTimeConstant();
        this.coefficientC = 1d / config.getSecondInnerTimeConstant();
        this.coefficientD = -((1 / config.getSecondOuterTimeConstant()) + (1 / config.getSecondInnerTimeConstant()));

        // Quadratic formula for the eigenvalues, since (A - D)² + 4BC equals the discriminant (A +
        // D)² - 4(AD - BC). For the example above this gives (-4 ± 2)/2, that is -1 and -3.
        this.eigenPlus = (coefficientA + coefficientD + MyUtils.sqrt(MyUtils.square(coefficientA - coefficientD) + 4.0 * coefficientB * coefficientC)) / 2.0;
        this.eigenMinus = (coefficientA + coefficientD - MyUtils.sqrt(MyUtils.square(coefficientA - coefficientD) + 4.0 * coefficientB * coefficientC)) / 2.0;
    }

    /**
     * True while timestamp lies within maxAge (60 s) of the last reset.
     */
    private boolean isWithinResetWindow(long timestamp) {
        return MyUtils.isWithinInterval(timestamp, lastResetTime, maxAge);
    }

    private void setLastResetTime(long timestamp) {
        this.lastResetTime = timestamp;
    }


    @Override
    synchronized protected double computeFromSample(Smoothing.TrackedPoint sample) {

        double xResult = -8.900295434028806e-308;

        // Runs only after getSample has added a sample; otherwise it returns the marker and leaves
        // estimate untouched.
        if (pending) {
            double offsetFast = samplesFast.averageOver(positionKernel);
            double slopeFast = samplesFast.averageOver(accelerationKernel);
            double offsetSlow = samplesSlow.averageOver(velocityKernel);
            double slopeSlow = samplesSlow.averageOver(offsetKernel);

            // All four averages must be valid and both end samples must exist before any field
            // changes.
            if (Smoothing.areValid(offsetFast, slopeFast) && Smoothing.areValid(offsetSlow, slopeSlow)) {

                Smoothing.TrackedPoint fast0 = samplesFast.firstSample();
                Smoothing.TrackedPoint fast1 = samplesFast.lastSample();

                if (MyUtils.allNotNull(fast0, fast1)) {

                    // Scale factors
                    final double k1 = offsetFast / 1E9 / config.getHorizontalCapacity() / horizontalScale;
                    final double k2 = slopeFast / 1E9 / config.getHorizontalCapacity() / horizontalScale;
                    final double k3 = offsetSlow / 1E9 / config.getVerticalCapacity() / verticalScale;
                    final double k4 = slopeSlow / 1E9 / config.getVerticalCapacity() / verticalScale;
                    // Span of the fast history in seconds. Evaluating the kernels at -dt gives
                    // exp(dt·M), the model propagated forward over that span.
                    final double dt = UnitConverter.nanosToSeconds(samplesFast.getSpan());
                    final double kernelAt = positionKernel.weigh(null, -dt);
                    final double kernelBt = velocityKernel.weigh(null, -dt);
                    final double kernelCt = accelerationKernel.weigh(null, -dt);
                    final double kernelDt = offsetKernel.weigh(null, -dt);
                    final double k23 = k2 + k4;
                    final double current0 = fast0.position;
                    final double current1 = fast1.position;
                    final double k123 = fast0.value;

                    // x0 starts from the oldest position and v0 from the oldest value, each
                    // shifted by the summed normalised terms.
                    final double x0 = current0 + (k1 + k3);

                    if (Smoothing.isValid(k123)) {

                        final double v0 = k123 + k23;
                        // Solves current1 = xc + Ka(x0 - xc) + Kb(v0 - xc) for xc. For example, Ka
                        // 0.5, Kb 0.2, x0 10, v0 5 and current1 8 give (5 + 1 - 8)/(-0.3) ≈ 6.67.
                        final double xc = (kernelAt * x0 + kernelBt * v0 - current1) / (kernelAt + kernelBt - 1);
                        xResult = UnitConverter.kelvinToCelsius(xc);

                        // estimate keeps the unconverted value; only the returned xResult is in
                        // Celsius.
                        this.estimate = xc;
                        // Second row of the same propagation, equal to xc + Kc(x0 - xc) + Kd(v0 -
                        // xc).
                        this.smoothed = kernelCt * x0 + kernelDt * v0 - (kernelCt + kernelDt - 1) * xc;

                    }
                }
            }

            // Cleared even when validation fails, so a rejected sample is not retried on the next
            // call.
            this.pending = false;
        }

        return xResult;
    }

    @Override
    synchronized public Smoothing.TrackedPoint getSample() {

        Smoothing.TrackedPoint result = null;
        estimation.InputSignal signal = inputSignal;

        if (TrackingManager.sendSnapshot(context, signal) && signal.isAvailable()) {
            long timestamp1 = MyUtils.now();
            // After a gap longer than sampleInterval since the last accepted sample, the reset
            // window restarts. For the next maxAge, kc then uses the raw reading instead of
            // blending it with smoothed.
            if (MyUtils.hasElapsed(timestamp1, lastUpdateTime, this.sampleInterval)) {
                setLastResetTime(timestamp1);
            }

            double tc1 = UnitConverter.celsiusToKelvin(signal.getTemperature());
            double slope = signal.getSlope();
            // Falls back to the configured default load when the snapshot's load is invalid.
            double tc2 = Smoothing.isValid(signal.getLoad())
                    ? signal.getLoad()
                    : config.getDefaultLoad();

            // Snapshots outside these bands are dropped: null is returned and pending is not set.
            // The bands are -100 to 100 °C, absolute slope 1 to 10 and absolute load 0 to 25.
            if (MyUtils.isInRange(UnitConverter.kelvinToCelsius(tc1), -100.0, 100.0) && MyUtils.isInRange(Math.abs(slope), 1.0, 10.0) && MyUtils.isInRange(Math.abs(tc2), 0.0, 25.0)) {
                // Outside a reset window the reading is blended with the last smoothed value; for
                // example, smoothed 300 and tc1 310 give 305.
                double kc = Smoothing.isValid(smoothed) && !isWithinResetWindow(timestamp1)
                        ? (smoothed + tc1) / 2d
                        : tc1;

                // Without an estimate yet, starts 5 below the reading, floored at 0; for example,
                // 293.15 gives 288.15.
                double a0 = Smoothing.isValid(this.estimate)
                        ? this.estimate
                        : Math.max(0, tc1 - 5);

                // The load is passed as offTime and as the delay cost's temperature argument, with
                // the kelvin reading as onTime.
                double cost1 = computeTotalLoss(tc2, tc1);
                double cost2 = computeCostWithDelay(tc2, slope, signal);

                Smoothing.SamplePoint tracked1 = new Smoothing.SamplePoint(cost1, kc, timestamp1, tc1, a0);
                Smoothing.SamplePoint tracked2 = new Smoothing.SamplePoint(cost2, 0d, timestamp1, 0d, 0d);

                samplesFast.addSample(tracked1);
                samplesFast.trim();

                samplesSlow.addSample(tracked2);
                samplesSlow.trim();

                // Marks the sample for the next computeFromSample and records that the estimator
                // works, so isEnabled no longer takes its own snapshot.
                this.pending = true;
                this.lastUpdateTime = timestamp1;
                this.enabled = true;
                this.enabledChecked = true;

                result = tracked1;
            }
        }

        return result;
    }

}
