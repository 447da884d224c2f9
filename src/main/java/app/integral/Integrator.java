/*
 * Computes time-weighted integrals of per-sample weights over a queue of tracked points, using the
 * trapezoidal rule between neighbouring samples. integrateRange turns start and end offsets,
 * measured from the first sample's time, into sample indices by binary search. It then runs
 * integrateSlice directly or, above 1000 samples, splits the index range into SliceTask jobs on a
 * shared thread pool and adds their Accumulators together. An Accumulator carries the area as sum,
 * the covered duration as count, and a time taken from Smoothing; a fixed sentinel sum with a
 * Long.MIN_VALUE count marks an empty result.
 */
package app.integral;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.SimpleList;
import app.collect.ThreadUtils.RangedCallable;
import app.collect.ThreadUtils.ThreadPool;
import app.collect.UnitConverter;
import app.integral.Smoothing.Point;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TimeComparator;
import app.integral.Smoothing.TimeExtractor;
import app.integral.Smoothing.TrackedPoint;

public class Integrator
{
    /**
     * Maps a sample to its weight; integrateSlice passes the seconds elapsed since the first
     * sample in the queue.
     */
    public static interface Weigher
    {
        public double weigh(TrackedPoint value, double coincideSec);
    }

    /**
     * Running total of one integration: after integrateSlice, sum is the area under the weight
     * curve and count is the summed segment duration, so mean() is the time-weighted average
     * weight.
     */
    public static class Accumulator
    {
        /**
         * Starts at a sentinel that isValid treats as unset; addValue adds onto it, so callers
         * first reset with withSum(0d), as integrateParallel does.
         */
        public volatile double sum = -8.900295434028806e-308;
        public volatile long count = Long.MIN_VALUE;
        public volatile long endTime = Long.MIN_VALUE;

        public void addValue(double value)
        {
            sum += value;
        }

        public void addCount(long addCount)
        {
            count += addCount;
        }

        public double mean()
        {
            // Returns the same sentinel when the accumulator is unset or count is zero, so a
            // division by zero cannot occur.
            return (isValid() && count > 0) ? (sum / count) : -8.900295434028806e-308;
        }

        public double getSum()
        {
            return sum;
        }

        public long getCount()
        {
            return count;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public boolean isTimed()
        {
            return Smoothing.isValidTime(endTime);
        }

        public boolean isValid()
        {
            // Both fields must have been set away from their initial sentinels; endTime is not
            // checked, see isTimed.
            return (sum != -8.900295434028806e-308) && (count != Long.MIN_VALUE);
        }

        public Accumulator withSum(double sum)
        {
            this.sum = sum;
            return this;
        }

        public Accumulator withCount(long count)
        {
            this.count = count;
            return this;
        }

        public Accumulator withEndTime(long endTime)
        {
            this.endTime = endTime;
            return this;
        }
    }

    /**
     * Integrates one share of the index range; start and end from the superclass serve as this
     * task's index and the task count.
     */
    private class SliceTask extends RangedCallable<Accumulator>
    {
        private final int from, to;

        private final long startTime;

        private final long endTime;

        public SliceTask(int threadId, int threadCount, int from, int to, long startTime, long endTime)
        {
            super(threadId, threadCount);

            this.from = from;
            this.to = to;

            this.startTime = startTime;
            this.endTime = endTime;
        }

        @Override
        public Accumulator call()
        {
            final int size = (to - from);
            if (size > 0)
            {
                final int actualThreadCount = end;
                // Example: from 0, to 2500, 10 tasks gives slices of 250, so task 3 covers 750 to
                // 1000; the last task takes the remainder up to to. Neighbouring slices share
                // their boundary index because integrateSlice includes to, so each segment is
                // still counted once.
                final int threadSliceSize = (size / actualThreadCount);

                int threadFrom, threadTo;

                threadFrom = from + (start * threadSliceSize);
                if (start < (actualThreadCount - 1))
                {
                    threadTo = threadFrom + threadSliceSize;
                }
                else
                {
                    threadTo = to;
                }

                return integrateSlice(Integrator.this.weigher, threadFrom, threadTo, startTime, endTime);
            }
            else
                return null;
        }
    }

    /**
     * Cached task list, rebuilt only when the range or time bounds differ from those recorded in
     * count and the last* fields.
     */
    private volatile List<Callable<Accumulator>> jobs = null;

    /**
     * Set by integrateParallel before the jobs run, because cached SliceTasks read the weigher
     * from here instead of holding their own.
     */
    private volatile Weigher weigher = null;

    private volatile int count = 0;
    private volatile long lastStart = 0, lastEnd = 0;
    private volatile int lastFrom = 0, lastTo = 0;

    private volatile long minCount = 0;
    private volatile long window = 0;
    
    private volatile long maxWindow = 0;

    /**
     * Samples must stay in ascending time order, since the index finders use
     * Collections.binarySearch on this queue.
     */
    private final LinkedQueue<TrackedPoint> samples = new LinkedQueue<TrackedPoint>();

    /**
     * Shared by all instances; created lazily with double-checked locking on poolLock, which needs
     * the volatile field.
     */
    private static volatile ThreadPool pool;

    private static final Object poolLock = new Object();

    public Integrator(long minCount, long window, long maxWindow)
    {
        super();

        // The smaller argument becomes minCount and the larger becomes window, e.g. (5000, 2000)
        // yields minCount 2000 and window 5000.
        this.minCount = MyUtils.minLong(minCount, window);

        this.window = MyUtils.maxLong(minCount, window);
        
        // A maxWindow of zero or less turns off trimming in addSample.
        this.maxWindow = maxWindow;
    }
    
    public Integrator(long minCount, long window)
    {
        this(minCount, window, window);
    }

    public Integrator()
    {
        this(0, 0);
    }

    private boolean isOldEnough(long firstTime, int fromPos, long minSpan)
    {
        // True when the slice's first sample lies at or beyond minSpan after the queue's first
        // sample, or when no positive minSpan is set.
        final boolean isOldEnough = (minSpan <= 0) || ((samples.get(fromPos).time - firstTime) >= minSpan);

        return isOldEnough;
    }

    private boolean isInRange(long firstTime, int fromPos, int toPos, long startTime, long endTime)
    {
        boolean result = true;

        // The slice is in range when its last sample reaches the start offset and, given that, its
        // first sample does not pass the end offset; a bound of zero or less is ignored.
        result = (startTime <= 0) || ((samples.get(toPos).time - firstTime) >= startTime);

        result = result && (!result || (endTime <= 0) || ((samples.get(fromPos).time - firstTime) <= endTime));

        return result;
    }

    private Accumulator integrateParallel(Weigher weigher, int from, int to, long startTime, long endTime)
    {
        Accumulator result = new Accumulator();

        this.weigher = weigher;

        if (pool == null)
        {
            synchronized (poolLock)
            {
                if (pool == null)
                {
                    pool = new ThreadPool(20, 4, 4, 100000, "UrbanIntegrate");
                }
            }
        }

        if (jobs == null)
        {
            jobs = new SimpleList<Callable<Accumulator>>();
        }

        final int size = (to - from);
        // One task per 250 samples, kept between 1 and 100; integrateRange only calls here above
        // 1000 samples, so at least 4 tasks run.
        final int threadCount = MyUtils.clamp(1, size / 250, 100);

        if ((size != count) || (from != lastFrom) || (to != lastTo) || (startTime != lastStart) || (endTime != lastEnd))
        {
            jobs.clear();

            for (int t = 0; t < threadCount; t++)
            {
                jobs.add(new SliceTask(t, threadCount, from, to, startTime, endTime));
            }

            count = size;
            lastFrom = from;
            lastTo = to;
            lastStart = startTime;
            lastEnd = endTime;
        }

        boolean started = false;

        try
        {
            final List<Future<Accumulator>> futures = pool.invokeAll(jobs);
            if (futures != null)
            {
                for (final Future<Accumulator> future : futures)
                {
                    if (future != null)
                    {
                        final Accumulator slice = future.get();

                        if ((slice != null) && slice.isValid())
                        {
                            // The result stays unset if no slice is valid; the first valid slice
                            // zeroes it so the sentinels are not added into the total.
                            if (!started)
                            {
                                result.withSum(0d).withCount(0);

                                started = true;
                            }

                            result.addValue(slice.getSum());
                            result.addCount(slice.getCount());
                        }
                    }
                }

                // to + 1 is passed so the sample at index to is included in the time calculation.
                result.withEndTime(Smoothing.midpointTime(samples, from, to + 1, new TimeExtractor<TrackedPoint>()
                    {
                        @Override
                        public long extractTime(TrackedPoint point)
                        {
                            return point.time;
                        }
                    }));
            }
        }
        catch (Exception e)
        {
            // Restores the interrupt flag that catching InterruptedException clears; any failure
            // yields a fresh, unset Accumulator.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }

            result = new Accumulator();
        }

        return result;
    }

    private Accumulator integrateSerial(Weigher weigher, int from, int to, long startTime, long endTime)
    {
        return integrateSlice(weigher, from, to, startTime, endTime);
    }

    /**
     * Returns the index of the last sample at or before startTime past the first sample, so
     * integrateSlice has a point before the start to interpolate from; a negative startTime gives
     * 0.
     */
    private int findStartIndex(long startTime, int limit)
    {
        int from = 0;

        if (startTime >= 0)
        {
            final Point p0 = firstSample();

            if ((p0 != null) && Smoothing.isValidTime(p0.time))
            {
                final long threshold = (p0.time + startTime);

                from = Collections.binarySearch(samples, new SamplePoint(0, 0, threshold), new TimeComparator());

                // A miss returns -(insertion point) - 1, so -from - 2 is the sample just before
                // the insertion point. Example: times 0, 10, 20 and threshold 15 give -3, then
                // index 1, time 10.
                from = MyUtils.clamp(0, (from < 0) ? (-from - 2) : (from), (samples.size() - 1));

                if (from >= limit)
                {
                    // The start is never placed past the end index chosen by findEndIndex.
                    from = MyUtils.maxInt(0, limit);
                }
            }
        }

        return from;
    }

    /**
     * Returns the index of the first sample after the end offset, letting integrateSlice
     * interpolate back to it; a negative endTime or a last sample inside the bound gives the last
     * index, and an unusable first sample gives -1.
     */
    private int findEndIndex(long endTime)
    {
        int to = 0;

        if (endTime >= 0)
        {
            final Point p0 = firstSample();

            if ((p0 != null) && Smoothing.isValidTime(p0.time))
            {
                final Point lastSample = lastSample();

                final long myEndTime = (p0.time + endTime);
                if ((lastSample != null) && Smoothing.isValidTime(lastSample.time) && (lastSample.time <= myEndTime))
                {
                    to = samples.size() - 1;
                }
                else
                {
                    to = Collections.binarySearch(samples, new SamplePoint(0, 0, myEndTime), new TimeComparator());
                    if (to >= 0)
                    {
                        // An exact match moves one past it; for a miss, -to is the insertion point
                        // plus one. Example: times 0, 10, 20, 30 and end 15 give -3, then 3, the
                        // sample at 30.
                        to++;
                    }
                    else
                    {
                        to = -to;
                    }

                    to = MyUtils.clamp(0, to, samples.size() - 1);
                }
            }
            else
            {
                to = -1;
            }
        }
        else
            to = samples.size() - 1;

        return to;
    }

    private double weightAt(TrackedPoint sample, Weigher weigher, double secondsFromStart)
    {
        // Without a weigher every sample weighs 1, so the integrated sum equals the covered
        // duration.
        double result = 1;

        if (weigher != null)
        {
            result = weigher.weigh(sample, secondsFromStart);
        }

        return result;
    }

    /**
     * Trapezoidal integration over samples from..to inclusive, with the first segment clipped at
     * startTime and the last at endTime by linear interpolation of the weight.
     */
    private Accumulator integrateSlice(Weigher weigher, int from, int to, long startTime, long endTime)
    {
        final Accumulator result = new Accumulator();

        final long firstTime = samples.getFirst().time;

        if (isInRange(firstTime, from, to, startTime, endTime))
        {
            // A single sample yields its weight as sum with count 1 rather than an area.
            if (to <= from)
            {
                final TrackedPoint singleSample = samples.get(from);
                final double weight = weightAt(singleSample, weigher, 0);
                result.withSum(weight).withCount(1).withEndTime(singleSample.time);

                return result;
            }

            double weightedSum = -8.900295434028806e-308;
            double prevWeight = -8.900295434028806e-308;
            final SampleWindow weights = new SampleWindow(to - from + 1);
            final SimpleList<TrackedPoint> usedSamples = new SimpleList<TrackedPoint>();
            Point lastP = null;
            long totalDuration = 0;
            boolean sumAllowed = isOldEnough(firstTime, from, startTime);
            boolean boundsReached = false;

            TrackedPoint p = null;
            long elapsed;
            long duration;
            double weight;

            for (int i = from; i <= to; i++)
            {
                p = samples.get(i);
                usedSamples.add(p);
                
                elapsed = (p.time - firstTime);
                weight = weightAt(p, weigher, UnitConverter.nanosToSeconds(elapsed));

                segment:
                if (lastP != null)
                {
                    duration = Math.abs(p.time - lastP.time);

                    if ((startTime >= 0) && !sumAllowed)
                    {
                        if (elapsed < startTime)
                        {
                            // Before the start time the sample only serves as the previous one
                            break segment;
                        }
                        else if (elapsed > startTime)
                        {
                            if (Smoothing.areValid(weight, prevWeight) && (duration != 0))
                            {
                                // Moves prevWeight to the value at startTime. Example: weight 2 at
                                // elapsed 0, weight 4 at elapsed 10, startTime 5 gives prevWeight
                                // 3 and duration 5, adding (3 + 4) / 2 * 5 = 17.5.
                                prevWeight = (weight - ((weight - prevWeight) * (elapsed - startTime) / duration));
                            }

                            duration = elapsed - startTime;
                        }

                        sumAllowed = true;
                    }

                    if (endTime >= 0)
                    {
                        if (boundsReached)
                        {
                            // The segment ending at endTime was added on the previous pass, so
                            // later samples are ignored.
                            break;
                        }
                        else
                        {
                            if (elapsed >= endTime)
                            {
                                // A zero-width window (end not after start) records the weight
                                // once as a point value and stops, leaving totalDuration at zero.
                                if (endTime <= startTime)
                                {
                                    if (Smoothing.isValid(weight) && (totalDuration <= 0))
                                    {
                                        weights.add(weight * 1);
                                    }

                                    break;
                                }
                                else
                                {
                                    if (Smoothing.areValid(weight, prevWeight) && (duration != 0))
                                    {
                                        // Moves weight back to the value at endTime. Example:
                                        // weight 4 at 20, weight 6 at 30, endTime 25 gives weight
                                        // 5 and duration 5, adding 22.5.
                                        weight = (weight - ((weight - prevWeight) * (elapsed - endTime) / duration));
                                    }

                                    duration = duration - (elapsed - endTime);
                                    boundsReached = true;
                                }
                            }
                        }
                    }

                    if (Smoothing.areValid(weight, prevWeight) && (duration > 0))
                    {
                        weights.add(((prevWeight + weight) / 2d) * duration);

                        totalDuration += duration;
                    }
                }

                prevWeight = weight;
                lastP = p;
            }

            if (weights.size() > 0)
            {
                if (totalDuration > 0)
                {
                    weightedSum = weights.sum();

                    result.withSum(weightedSum).withCount(totalDuration);

                    result.withEndTime(Smoothing.midpointTimeAll(usedSamples, new TimeExtractor<TrackedPoint>()
                    {
                        @Override
                        public long extractTime(TrackedPoint point)
                        {
                            return point.time;
                        }
                    }));
                }
                else
                {
                    // With no positive duration only point values were collected, so their mean is
                    // returned with count 1 and no end time.
                    result.withSum(weights.mean()).withCount(1);
                }
            }
        }

        return result;
    }

    protected boolean hasEnoughSamples()
    {
        return getSpan() >= minCount;
    }

    public synchronized double averageOver(Weigher weigher)
    {
        // Offsets of -1 disable both bounds, so the whole queue is integrated; the returned value
        // is the accumulator's sum, not divided by its count.
        final Accumulator res = integrateRange(weigher, -1, -1);

        return (res != null) ? (res.getSum()) : -8.900295434028806e-308;
    }

    public synchronized Accumulator integrateRange(Weigher weigher, long startTime, long endTime)
    {
        Accumulator result = new Accumulator();

        // The span from getSpan must reach minCount, otherwise an unset Accumulator is returned.
        if (hasEnoughSamples())
        {
            final int to = findEndIndex(endTime);
            if (to >= 0)
            {
                final int from = findStartIndex(startTime, to);
                final int size = (to - from);

                // A size of zero means one sample, which integrateSlice handles as a point value.
                if (size >= 0)
                {
                    if (size > 1000)
                    {
                        result = integrateParallel(weigher, from, to, startTime, endTime);
                    }
                    else
                    {
                        result = integrateSerial(weigher, from, to, startTime, endTime);
                    }
                }
            }
        }

        return result;
    }

    public synchronized TrackedPoint firstSample()
    {
        return CollectionUtils.peekFirst(samples);
    }

    public synchronized TrackedPoint lastSample()
    {
        return CollectionUtils.peekLast(samples);
    }

    public synchronized long getSpan()
    {
        return Smoothing.timeSpan(samples);
    }

    public synchronized double getTotal()
    {
        return Smoothing.valueSpan(samples);
    }

    public synchronized void trim()
    {
        trimOlderThan(window);
    }

    /**
     * Appends at the tail, so callers must add points in time order; always returns true.
     */
    public synchronized boolean addSample(TrackedPoint p)
    {
        samples.add(p);
        
        if (maxWindow > 0) {
        	trimOlderThan(maxWindow);
        }

        return true;
    }

    public synchronized void reset()
    {
        samples.clear();
    }
    
    public synchronized void trimOlderThan(long maxAgeNanos)
    {
        // Delegates trimming to Smoothing.measureWindow with the given age limit in nanoseconds.
        Smoothing.measureWindow(samples, -8.900295434028806e-308, maxAgeNanos, 1);
    }
}
