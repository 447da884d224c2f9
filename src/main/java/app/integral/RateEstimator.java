package app.integral;

import static app.integral.Smoothing.areValid;
import static app.integral.Smoothing.interpolateByTime;
import static app.integral.Smoothing.isValid;
import static app.integral.Smoothing.isValidWithTime;
import static app.integral.Smoothing.midpointTimeAll;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.UnitConverter;
import app.integral.Smoothing.FitParams;
import app.integral.Smoothing.FitResult;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TimeExtractor;
import app.integral.Smoothing.TrackedPoint;
import lib.sublimis.utils.MyUtils;

/**
 * Estimates the rate of change of a scalar measurement from noisy timestamped samples, maintaining a small sliding window of recent points
 * and fitting a robust lower bound. See {@link #addSample(double, long)} for feeding data and {@link #getRate()} for the current estimate.
 * <p>The value {@code -8.900295434028806e-308} marks a missing value and {@link Long#MIN_VALUE} a missing time.</p>
 */
public class RateEstimator
{
    /**
     * Default 500 ms, in nanoseconds. addSample uses it as one input to the maximum gap between
     * interpolated filler points.
     */
    protected volatile long windowNanos = UnitConverter.millisecondsToNanoseconds(500);
    /**
     * Samples are ordered oldest first. trim removes only from the front, and every access happens
     * under the instance lock.
     */
    protected final LinkedQueue<TrackedPoint> samples = new LinkedQueue<TrackedPoint>();
    /**
     * lastValue and lastTime hold the last accepted real sample, never an interpolated filler.
     * They stay at the missing markers until the first sample is accepted.
     */
    protected volatile double lastValue = -8.900295434028806e-308;
    protected volatile long lastTime = Long.MIN_VALUE;
    /**
     * Set whenever the sample set changes. It is cleared only after a fit yields a valid bound, so
     * a failed fit is retried on the next call.
     */
    protected volatile boolean dirty = false;
    /**
     * Cached in value-units per second, or the missing-value marker when no fit is current.
     */
    protected volatile double cachedRate = -8.900295434028806e-308;

    /**
     * Reused for every fit. computeRate rewrites its fields before each call, so it must only be
     * touched under the instance lock.
     */
    protected final FitParams request = new FitParams();
    protected final Estimator.Metric metric = new SampleDistance();
    /**
     * The second metric is null, so this solver must always be called with includeDebugInfo false.
     */
    protected final Estimator solver = new ParallelRegression(metric, null);

    protected volatile long minSpan;
    protected volatile long minInterval;
    protected volatile double minRateChange;
    protected final double minRate;
    protected final double maxRate;

    /**
     * Creates an estimator with the given window and reporting gates.
     * @param minSpan minimum sample span (nanoseconds) required before reporting a rate
     * @param minRateChange minimum magnitude of total value change required before reporting a rate
     * @param minRate lower rate bound for accepted samples
     * @param maxRate upper rate bound for accepted samples
     * @param minInterval minimum time interval (nanoseconds) between accepted samples
     */
    public RateEstimator(final long minSpan, final double minRateChange, final double minRate, final double maxRate, final long minInterval)
    {
        this.minSpan = minSpan;
        this.minInterval = minInterval;
        this.minRateChange = minRateChange;
        this.minRate = minRate;
        this.maxRate = maxRate;
    }

    /**
     * Creates an estimator with the given window and value-change gate.
     * @param minSpan minimum sample span (nanoseconds) required before reporting a rate
     * @param minRateChange minimum magnitude of total value change required before reporting a rate
     * @param minRate lower rate bound for accepted samples
     * @param maxRate upper rate bound for accepted samples
     */
    public RateEstimator(final long minSpan, final double minRateChange, final double minRate, final double maxRate)
    {
        this(minSpan, minRateChange, minRate, maxRate, 0);
    }

    /**
     * Creates an estimator with the given window and value-change gate.
     * @param minSpan minimum sample span (nanoseconds) required before reporting a rate
     * @param minRateChange minimum magnitude of total value change required before reporting a rate
     */
    public RateEstimator(final long minSpan, final double minRateChange)
    {
        // Both rate bounds are left missing, so isSampleAccepted applies only the interval check.
        this(minSpan, minRateChange, -8.900295434028806e-308, -8.900295434028806e-308);
    }

    /**
     * Creates an estimator with the given minimum sample span.
     * @param minSpan minimum sample span (nanoseconds) required before reporting a rate
     */
    public RateEstimator(final long minSpan)
    {
        // With minRateChange missing, hasStableSpan judges readiness by time span alone.
        this(minSpan, -8.900295434028806e-308);
    }

    /**
     * Recomputes {@link #cachedRate} from current samples if {@link #dirty} and {@link #hasStableSpan()} holds, then returns the cached rate.
     */
    protected synchronized double computeRate()
    {
        // A slope needs at least two points. With fewer, the cached value is returned unchanged,
        // which is the marker after a reset.
        if (samples.size() > 1)
        {
            // Trimming may drop points and set dirty, so it must run before the dirty check.
            trim();

            if (dirty && hasStableSpan())
            {
                // The marker is cleared first so that a failed fit reports a missing rate instead
                // of the previous one.
                cachedRate = -8.900295434028806e-308;

                request.points = samples;
                request.ownLists = true;
                // ParallelRegression.createResult returns null unless rangeLimited is set.
                request.rangeLimited = true;

                final FitResult result = solver.createResult(request, false);
                if (result != null && isValid(result.lowerBound))
                {
                    /* Rate is in value-units per nanosecond; convert to value-units per second */
                    cachedRate = result.lowerBound * TimeUnit.SECONDS.toNanos(1);
                    // dirty stays true when the result is null or invalid, so the next call fits
                    // again.
                    dirty = false;
                }
            }
        }

        return cachedRate;
    }

    /**
     * Ready when the first-to-last span reaches minSpan and, if minRateChange is set, the absolute
     * value change reaches it too. Example: minSpan 1e9 with samples at 0 and 1.2e9 passes the
     * span test.
     */
    protected boolean hasStableSpan()
    {
        final TrackedPoint first = CollectionUtils.peekFirst(samples);
        final TrackedPoint last = CollectionUtils.peekLast(samples);

        if (MyUtils.bothNotNull(first, last))
        {
            // The span is computed before the value test, but the value test can still reject a
            // long enough span.
            final boolean spanOK = (last.time - first.time) >= minSpan;

            if (isValid(minRateChange))
            {
                final double valueChange = (last.value - first.value);

                if (Math.abs(valueChange) < minRateChange)
                {
                    return false;
                }
            }

            return spanOK;
        }

        return false;
    }

    /**
     * Gate check for accepting a new sample. The default accepts a sample whose interval is positive and at least {@link #minInterval} and,
     * when both rate bounds are valid, whose rate lies within them.
     * @param time time gap in nanoseconds elapsed since the previously accepted sample
     * @param value value delta from the previously accepted sample
     * @return {@code true} if the sample should be added to the window
     */
    protected boolean isSampleAccepted(final long time, final double value)
    {
        // time > 0 rejects duplicate or backwards timestamps even when minInterval is zero or
        // negative.
        boolean result = time > 0 && time >= minInterval;

        if (areValid(minRate, maxRate))
        {
            if (time > 0)
            {
                // value / time is per nanosecond. It is scaled to per second to match minRate and
                // maxRate. Example: a delta of 3 over 5e8 ns gives 6 per second.
                final double rate = value / time * TimeUnit.SECONDS.toNanos(1);

                if (!MyUtils.isInRange(rate, minRate, maxRate))
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * trim uses this as its stop condition, so overriding it changes how far the window shrinks.
     */
    protected boolean isReady()
    {
        return hasStableSpan();
    }

    /**
     * @return the current rate estimate in value-units per second, or the missing-value marker if no rate is available
     */
    public synchronized double getRate()
    {
        return computeRate();
    }

    /**
     * @return timestamp derived from the buffered samples, or {@link Long#MIN_VALUE} with fewer than two samples
     */
    public synchronized long getTimestamp()
    {
        return samples.size() > 1 ? //
                midpointTimeAll(samples, new TimeExtractor<TrackedPoint>() {
                    @Override
                    public long extractTime(final TrackedPoint param)
                    {
                        return param.time;
                    }
                }) : //
                Long.MIN_VALUE;
    }

    /**
     * Adds a sample with the given HRT timestamp. Interpolated filler points may be inserted between the previous and the new sample.
     * @param value measured value (in value-units)
     * @param now current HRT timestamp (nanoseconds)
     * @return {@code true} if the sample was accepted (was valid and passed gating)
     */
    public synchronized boolean addSample(final double value, final long now)
    {
        // Invalid values or times are rejected without touching any state.
        if (isValidWithTime(value, now))
        {
            boolean accept = false;

            // The first sample into an empty window skips gating entirely.
            if (samples.isEmpty())
            {
                samples.add(new SamplePoint(value, 0, now));
                accept = true;
            }
            else
            {
                // Gating compares against the last accepted sample, not against the last buffered
                // filler point.
                if (isValidWithTime(lastValue, lastTime) && isSampleAccepted(now - lastTime, value - lastValue))
                {
                    final SamplePoint point = new SamplePoint(value, 0, now);
                    // For example, minSpan 2e9 gives a first argument of 5e7 ns.
                    final long maxTimeGap = Math.min(minSpan / 40, windowNanos);
                    // Fillers span from the newest buffered point to the new one. They are added
                    // before the new point so the queue stays in time order.
                    final ArrayList<TrackedPoint> interp = interpolateByTime(CollectionUtils.peekLast(samples), point, maxTimeGap, 10);
                    if (interp != null)
                    {
                        samples.addAll(interp);
                    }

                    samples.add(point);
                    accept = true;
                }
            }

            if (accept)
            {
                lastValue = value;
                lastTime = now;
                // Invalidating here forces a refit on the next getRate.
                cachedRate = -8.900295434028806e-308;
                dirty = true;
                trim();
            }

            return accept;
        }

        return false;
    }

    /**
     * Combined shortcut: {@link #addSample(double, long)} followed by {@link #getRate()}.
     * @param value measured value (in value-units)
     * @param now current HRT timestamp (nanoseconds)
     * @return the current rate estimate in value-units per second
     */
    public synchronized double addSampleAndGetRate(final double value, final long now)
    {
        // The acceptance result is discarded. A rejected sample still returns the current rate,
        // which may be cached.
        addSample(value, now);
        return getRate();
    }

    /**
     * Clears the buffer and resets cached state.
     */
    public synchronized void reset()
    {
        samples.clear();
        // Clearing the last sample makes the next addSample be treated as the first.
        lastValue = -8.900295434028806e-308;
        lastTime = Long.MIN_VALUE;
        cachedRate = -8.900295434028806e-308;
        dirty = false;
    }

    /**
     * Drops the oldest samples while the remaining ones still pass {@link #isReady()}, keeping at least two, and invalidates the cached rate
     * if anything was removed.
     * @return {@code true} if anything was removed
     */
    protected synchronized boolean trim()
    {
        final int size = samples.size();

        // At least two samples are always kept so that a slope stays defined.
        while (samples.size() > 2)
        {
            // The head is removed tentatively and put back if the rest is no longer ready. The
            // window thus ends as the shortest ready suffix.
            final TrackedPoint p = samples.pollFirst();
            if (isReady())
            {
                continue;
            }

            if (p != null)
            {
                samples.addFirst(p);
            }

            break;
        }

        // Any size change means points were dropped, so the cached fit is stale.
        if (size != samples.size())
        {
            cachedRate = -8.900295434028806e-308;
            dirty = true;
            return true;
        }

        return false;
    }

    /**
     * Slope metric: value change per nanosecond between two samples, or NaN if it cannot be computed.
     */
    protected static class SampleDistance extends Estimator.BaseMetric
    {
        /** {@inheritDoc} */
        @Override
        public double distance(final TrackedPoint a, final TrackedPoint b)
        {
            double result = Double.NaN;

            if (MyUtils.bothNotNull(a, b))
            {
                if (a.hasTimeAndValue() && b.hasTimeAndValue())
                {
                    final long ta = a.time;
                    final double va = a.value;

                    final long tb = b.time;
                    final double vb = b.value;

                    // Equal timestamps give no slope, and the result stays NaN.
                    if (ta != tb)
                    {
                        // Value-units per nanosecond. Example: a change of 1.5 over 5e8 ns gives
                        // 3e-9.
                        result = (vb - va) / (tb - ta);
                    }
                }
            }

            return result;
        }
    }
}
