package app.integral;

/**
 * A {@link MatrixFilter} variant with a single unit X coefficient and no Y coefficients.
 */
public class FixedRateEstimator extends MatrixFilter
{
    /**
     * The field itself is returned by getXVector, so callers that modify it change this estimator.
     */
    protected final double[] xVector =
    {
        1
    };
    /**
     * Empty, meaning there are no Y coefficients. The array is returned directly by getYVector.
     */
    protected final double[] yVector =
    {
    };

    /**
     * Creates the estimator.
     * @param maxSampleAge passed through to {@link MatrixFilter}
     */
    public FixedRateEstimator(final long maxSampleAge)
    {
        super(0, 0.0, maxSampleAge, 0);
    }

    /** {@inheritDoc} */
    @Override
    protected double[][] getStateMatrix()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected double[][] getForwardMatrix()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected double[] getXVector()
    {
        return xVector;
    }

    /** {@inheritDoc} */
    @Override
    protected double[][] getBackwardMatrix()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected double[] getYVector()
    {
        return yVector;
    }
}
