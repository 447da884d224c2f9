package app.integral;

import static app.integral.Smoothing.getAcross;
import static app.integral.Smoothing.isValid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import app.collect.MedianSelector;
import app.collect.SimpleList;
import app.collect.ThreadUtils;
import app.integral.Smoothing.FitParams;
import app.integral.Smoothing.FitResult;
import app.integral.Smoothing.TrackedPoint;
import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

/**
 * Two-pass pair fit: the first {@link Estimator.Metric} computes the lower bound (median and spread), the second (optional) computes the
 * upper bound.
 * 
 * <p>For up to 100 points it evaluates every pair on the calling thread; for larger inputs it fans random pair sampling out across the
 * shared thread pool.</p>
 */
public class ParallelRegression extends Estimator
{
    /**
     * Creates the engine with the two metrics that drive the result.
     * @param lowerBound primary {@link Metric} used to compute the lower bound of the result
     * @param upperBound secondary {@link Metric} used to compute the upper bound
     */
    public ParallelRegression(final Metric lowerBound, final Metric upperBound)
    {
        super(lowerBound, upperBound);
    }

    /**
     * Resets the primary metric and fits the fitted and current points of the request, in parallel when there are more than 100 points.
     * @param request input points and {@link FitParams#strict}
     * @param includeDebugInfo {@code true} to also compute the upper bound with the second metric
     * @return the {@link FitResult}, or {@code null} when the request is missing, not range limited, or has no points
     */
    @Override
    public FitResult createResult(final FitParams request, final boolean includeDebugInfo)
    {
        // The primary metric is reset on every call, even when null is returned.
        first.reset();

        // rangeLimited is required, and without it no fit is made.
        if (request != null && request.rangeLimited && request.points != null)
        {
            // A missing fitted list counts as empty, so only the points take part.
            final List<? extends TrackedPoint> as = request.fitted != null ? request.fitted : new SimpleList<TrackedPoint>();
            final List<? extends TrackedPoint> bs = request.points != null ? request.points : new SimpleList<TrackedPoint>();

            // The threshold counts fitted and current points together.
            if ((as.size() + bs.size()) > 100)
            {
                return solveParallel(request, as, bs, includeDebugInfo);
            }

            return solveDirect(request, as, bs, includeDebugInfo);
        }

        return null;
    }

    /**
     * Fits using all pairs on the calling thread. Cheap and deterministic for small inputs where parallel overhead would dominate.
     * @param request input points and strictness flag
     * @param as first part linked samples (already-fitted history)
     * @param bs second part linked samples (current candidate window)
     * @param includeDebugInfo {@code true} to also compute the upper bound with the second metric
     * @return the computed {@link FitResult}
     */
    public FitResult solveDirect(final FitParams request, final List<? extends TrackedPoint> as, final List<? extends TrackedPoint> bs,
            final boolean includeDebugInfo)
    {
        final FitResult result = new FitResult();

        final int n = as.size() + bs.size();
        final int nm1 = n - 1;
        // Every unordered pair is counted once. Through createResult n is at most 100, which gives
        // at most 4950 pairs. For example, n = 10 gives 45.
        final int size = n * nm1 / 2;
        final double[] distances = new double[size];
        final double[] errors = includeDebugInfo ? new double[size] : null;
        int idx = 0;
        int eidx = 0;

        for (int i = 0; i < nm1; ++i)
        {
            final TrackedPoint a = getAcross(i, as, bs);

            for (int j = i + 1; j < n; ++j)
            {
                final TrackedPoint b = getAcross(j, as, bs);
                final double distance = evaluateDistance(first, a, b);

                // Invalid distances are skipped, so only the first idx slots hold data and later
                // slots are ignored.
                if (isValid(distance))
                {
                    distances[idx++] = distance;
                }

                if (includeDebugInfo)
                {
                    final double error = evaluateDistance(second, a, b);

                    if (isValid(error))
                    {
                        errors[eidx++] = error;
                    }
                }
            }
        }

        // With no valid pair, lowerBound keeps the FitResult default.
        if (idx > 0)
        {
            result.lowerBound = MedianSelector.medianOfPrefix(distances, idx);
            result.curvature = Estimator.getConfidenceRadius(distances, idx, n);
        }

        if (includeDebugInfo && eidx > 0)
        {
            result.upperBound = MedianSelector.medianOfPrefix(errors, eidx);
            result.weightSum = Estimator.getConfidenceRadius(errors, eidx, n);
        }

        // Strict statistics run after both bounds are set.
        if (MyUtils.isNotNull(request) && request.strict)
        {
            computeStatistics(request, result, as, bs, includeDebugInfo);
        }

        return result;
    }

    /**
     * Fits using the shared thread pool, splitting randomly sampled pair work across up to four workers.
     * @param request input points and strictness flag
     * @param as first part linked samples
     * @param bs second part linked samples
     * @param includeDebugInfo {@code true} to also compute the upper bound with the second metric
     * @return the computed {@link FitResult} (empty if the worker pipeline fails), or {@code null} if the inputs are missing or empty
     */
    public FitResult solveParallel(final FitParams request, final List<? extends TrackedPoint> as, final List<? extends TrackedPoint> bs,
            final boolean includeDebugInfo)
    {
        return MyUtils.allNotNull(request, as, bs) && ((as.size() + bs.size()) > 0) ? //
                new RegressionJob(request, as, bs, includeDebugInfo).run() : //
                null;
    }

    private class RegressionJob
    {
        private final AtomicInteger done = new AtomicInteger();
        private final FitParams request;

        private final List<? extends TrackedPoint> as;
        private final List<? extends TrackedPoint> bs;
        private final boolean includeDebugInfo;

        private final int n;
        private final int capacity;
        private final double[] distances;
        private final double[] errors;

        private final int workerCount;
        private final int chunkSize;
        private final int spread;

        private RegressionJob(
                final FitParams request,
                final List<? extends TrackedPoint> as,
                final List<? extends TrackedPoint> bs,
                final boolean includeDebugInfo
        )
        {
            this.request = request;
            this.as = as;
            this.bs = bs;
            this.includeDebugInfo = includeDebugInfo;

            n = as.size() + bs.size();
            // The sample budget grows as n to the power 1.5 instead of n(n-1)/2 pairs. For
            // example, n = 200 gives 2829 against 19900 pairs.
            capacity = Math.max(1000, (int) Math.ceil(n * Math.pow(n, 0.5)));
            distances = new double[capacity];
            errors = this.includeDebugInfo ? new double[capacity] : null;

            workerCount = MyUtils.clamp(1, capacity / 500, 4);
            chunkSize = MyUtils.clamp(50, capacity / 1000, 500);

            // For example, n = 200 gives n / 7 = 28 as the input. The spread bounds how far the
            // second index lies from the first.
            spread = MyUtils.clamp(1, n / 7, 10);
        }

        private void ensurePool()
        {
            synchronized (lock)
            {
                // The pool is created lazily under lock on the first parallel fit and reused
                // afterwards.
                if (sharedCache == null)
                {
                    sharedCache = new ThreadUtils.ThreadPool(600, 4, 4, 100000, "UrbanRegress");
                }
            }
        }

        private boolean runAll(final List<Callable<Boolean>> tasks)
        {
            try
            {
                ensurePool();

                final List<Future<Boolean>> futures;
                synchronized (lock)
                {
                    futures = sharedCache.invokeAll(tasks);
                }

                if (futures == null)
                {
                    return false;
                }

                boolean result = true;
                for (final Future<Boolean> future : futures)
                {
                    boolean doneOK;

                    try
                    {
                        // get rethrows a worker's exception. Any single failure makes the whole
                        // job fail.
                        future.get();
                        doneOK = future.isDone() && !future.isCancelled();
                    }
                    catch (final Exception ex)
                    {
                        doneOK = false;
                    }

                    result &= doneOK;
                }

                return result;
            }
            catch (final Exception ex)
            {
                // The exception is logged and treated as a failed job, so run returns an empty
                // result.
                DebugLog.logThrowable(ex);
            }

            return false;
        }

        private FitResult run()
        {
            final FitResult result = new FitResult();

            if (n > 0 && capacity > 0)
            {
                final List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>(workerCount);
                for (int i = 0; i < workerCount; ++i)
                {
                    tasks.add(new RegressionWorker());
                }

                // Bounds are set only when every worker finished, because a partial run could
                // leave slots unfilled.
                if (runAll(tasks))
                {
                    // The median covers the whole array, since workers fill every slot up to
                    // capacity.
                    result.lowerBound = MedianSelector.median(distances);
                    result.curvature = Estimator.getMeanDistance(distances, n);

                    if (includeDebugInfo)
                    {
                        result.upperBound = MedianSelector.median(errors);
                        result.weightSum = Estimator.getMeanDistance(errors, n);
                    }

                    if (MyUtils.isNotNull(request) && request.strict)
                    {
                        ParallelRegression.this.computeStatistics(request, result, as, bs, includeDebugInfo);
                    }
                }
            }

            return result;
        }

        /** Claims chunks of the result arrays and fills them with metrics of random pairs until all slots are taken. */
        private class RegressionWorker implements Callable<Boolean>
        {
            private static final int MAX_DIFFICULTY = 5;

            @Override
            public Boolean call()
            {
                for (;;)
                {
                    // getAndAdd hands each worker a disjoint chunk of slots. Once the counter
                    // passes capacity, i >= ie and the worker exits.
                    int i = done.getAndAdd(chunkSize);
                    int ie = Math.min(capacity, i + chunkSize);

                    if (i >= ie)
                    {
                        return Boolean.TRUE;
                    }

                    // Errors have their own cursor because a pair can give a valid distance but an
                    // invalid error, or the reverse.
                    int ei = i;
                    int difficulty = 0;

                    do
                    {
                        final int ai = randomIndex(n);
                        final int bi = randomIndexInRange(ai, n, spread);
                        // A pair of identical indices is redrawn without consuming a slot.
                        if (ai == bi)
                        {
                            continue;
                        }

                        final TrackedPoint a = getAcross(ai, as, bs);
                        final TrackedPoint b = getAcross(bi, as, bs);

                        // Pairs the metric sees as not different are redrawn up to MAX_DIFFICULTY
                        // times in a row. After that they are used anyway, which bounds retries
                        // when many points coincide.
                        if (!first.isDifferent(a, b) && (difficulty < MAX_DIFFICULTY))
                        {
                            ++difficulty;
                        }
                        else
                        {
                            if (i < ie)
                            {
                                final double distance = evaluateDistance(first, a, b);

                                if (isValid(distance))
                                {
                                    // Invalid distances do not advance i, so the chunk ends up
                                    // holding only valid values.
                                    distances[i++] = distance;
                                }
                            }

                            if (includeDebugInfo && ei < ie)
                            {
                                final double error = evaluateDistance(second, a, b);

                                if (isValid(error))
                                {
                                    errors[ei++] = error;
                                }
                            }

                            // The retry budget starts over after every used pair.
                            difficulty = 0;
                        }
                    }
                    while (i < ie || (includeDebugInfo && ei < ie));
                }
            }
        }
    }
}
