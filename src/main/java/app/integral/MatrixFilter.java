/*
 * Filter that turns each input into an output through either a cascade of second-order sections or
 * a direct sum of weighted past inputs and outputs. The sections are used when the subclass
 * returns a backward matrix; otherwise the direct sum runs, using its X and Y vectors. predict()
 * seeds the state from the first value it sees after reset and then runs one update. Readiness and
 * lag queries report nothing until that first predict has run. Each output is also kept in yPoly.
 */
package app.integral;

import java.util.Arrays;

public abstract class MatrixFilter extends AbstractFilter {

    protected final app.collect.SampleWindow xPoly;// input series
    protected final app.collect.SampleWindow yPoly;// output series
    protected final SampleWindow xHistory;// input
    protected final SampleWindow yHistory;// output

    /**
     * Two running state values per section, one row per section. It is sized orderCount, so the
     * forward and backward matrices must have at most orderCount rows.
     */
    protected double[][] coefficients;
    /**
     * Set by the first predict after construction or reset; the readiness checks and getLastTime
     * depend on it.
     */
    protected boolean initialized = false;
    public final int orderCount;

    @Override
    public synchronized double getSlope() {
        return isFilterReady() ? getFilteredValue() : -8.900295434028806e-308;
    }

    @Override
    public synchronized long getLagTime() {
        return isTimeReady() ? getCurrentStep() : Long.MIN_VALUE;
    }

    @Override
    public synchronized double getAcceleration() {
        // Returns the newest value added to yPoly, which is the output of the last predict.
        if (isTimeReady() || isFilterReady()) {
            return yPoly.latest();
        }
        return -8.900295434028806e-308;
    }

    @Override
    public synchronized long getLastTime() {
        return initialized
                ? super.getLastTime()
                : Long.MIN_VALUE;
    }

    @Override
    public synchronized boolean isFilterReady() {
        return initialized
                && super.isFilterReady();
    }

    @Override
    public synchronized boolean isTimeReady() {
        return initialized
                && super.isTimeReady();
    }

    /**
     * Passes (int) alpha as the order, so AbstractFilter clamps it to between 2 and (int) alpha +
     * 1; for example alpha 4.5 gives order 4.
     */
    public MatrixFilter(int orderCount, double alpha, double deltaGain, long timeGain, int windowSize) {
        super(alpha, (int) alpha, deltaGain, timeGain, windowSize);
        this.orderCount = orderCount;
        this.xPoly = new app.collect.SampleWindow(orderCount + 1);
        this.yPoly = new app.collect.SampleWindow(orderCount + 1);

        this.xHistory = new SampleWindow(orderCount + 1, true);
        this.yHistory = new SampleWindow(orderCount, true);

        this.coefficients = new double[orderCount][2];
    }

    public MatrixFilter(int orderCount, double alpha, double deltaGain, int windowSize) {
        this(orderCount, alpha, deltaGain, (long) deltaGain, windowSize);
    }

    public MatrixFilter(int orderCount, double alpha, long timeGain, int windowSize) {
        this(orderCount, alpha, timeGain, timeGain, windowSize);
    }


    @Override
    protected double predict(double value) {
        // Seeding runs before the update so the state starts from the first input instead of from
        // zeros.
        initializeState(value);
        return updateState(value);
    }

    private synchronized void initializeState(double value) {
        if (!initialized) {
            double[][] dcBlockMatrix = getForwardMatrix();

            // With a forward matrix, each section's state is the first value scaled by that row.
            // Without one, both series are filled with the value and updateState runs (orderCount
            // + 1) * 10 times to settle, for example 30 times for orderCount 2.
            if (dcBlockMatrix != null) {
                for (int i = 0; i < dcBlockMatrix.length; i++) {
                    coefficients[i][0] = value * dcBlockMatrix[i][0];
                    coefficients[i][1] = value * dcBlockMatrix[i][1];
                }

            } else {
                for (int i = 0; i < orderCount + 1; i++) {
                    xPoly.add(value);
                    yPoly.add(value);
                }

                for (int i = 0; i < (orderCount + 1) * 10; i++) {
                    updateState(value);
                }
            }

            initialized = true;
        }
    }

    abstract protected double[][] getForwardMatrix();

    abstract protected double[][] getBackwardMatrix();

    protected double[] getXVector() {
        return null;
    }

    protected double[] getYVector() {
        return null;
    }

    abstract protected double[][] getStateMatrix();

    protected synchronized double updateState(double value) {
        final double[][] bestIndexMatrix = getBackwardMatrix();
        final double[][] smallestIndexMatrix = getStateMatrix();

        if (bestIndexMatrix != null) {
            double direction1;
            double direction2;
            double weight1;
            double weight2;

            // Each row is one section in transposed direct form II. The output is y = b0*x + s0;
            // the new s0 is b1*x + s1 - a1*y and the new s1 is b2*x - a2*y, with b taken from the
            // backward matrix and a from the state matrix.
            for (int i = 0; i < bestIndexMatrix.length; i++) {
                direction1 = coefficients[i][0] + bestIndexMatrix[i][0] * value;
                direction2 = coefficients[i][1] + bestIndexMatrix[i][1] * value;
                weight1 = direction2 - smallestIndexMatrix[i][1] * direction1;
                weight2 = bestIndexMatrix[i][2] * value - smallestIndexMatrix[i][2] * direction1;
                coefficients[i][0] = weight1;
                coefficients[i][1] = weight2;
                // Each section's output becomes the input of the next, so the last row's output is
                // the filter result.
                value = direction1;
            }

        } else {
            value = updateFallback(value);
        }

        this.yPoly.add(value);
        return value;
    }


    /**
     * The default X and Y vectors are null, so a subclass that reaches this path must override
     * both. xVector needs orderCount + 1 entries and yVector needs indexes 1 to orderCount. The
     * result is the sum of the weighted input products in xHistory minus the sum of the weighted
     * output products in yHistory. Their capacities, orderCount + 1 and orderCount, match the
     * number of products added per call.
     */
    protected synchronized double updateFallback(final double value) {
        this.xPoly.add(value);

        final double[] xVector = getXVector();
        final double[] yVector = getYVector();
        double returnValue;

        returnValue = xVector[0] * value;
        this.xHistory.add(returnValue);

        for (int i = 1; i <= orderCount; i++) {
            returnValue = xVector[i] * xPoly.get(i);
            this.xHistory.add(returnValue);

            returnValue = yVector[i] * this.yPoly.get(i - 1);
            this.yHistory.add(returnValue);
        }

        returnValue = xHistory.sum() - yHistory.sum();

        return returnValue;
    }

    @Override
    public synchronized void reset() {
        // AbstractFilter's first update also calls reset(), which dispatches here, so the windows
        // are empty and initialized is false before the first predict.
        super.reset();

        initialized = false;
        xPoly.clear();
        yPoly.clear();
        xHistory.clear();
        yHistory.clear();

        for (double[] ds : coefficients) {
            Arrays.fill(ds, 0.0);
        }
    }

    /**
     * Passed as the tag argument of AbstractFilter's update methods; it carries no data.
     */
    public static class Tag {

    }
}
