/*
 * Keeps a time-ordered series of sampled values, with times in nanoseconds and marker entries that
 * split the series into segments. It answers lookups by time (exact, within a tolerance, or
 * linearly interpolated) and by value. Writes go through add and addInternal, which accept only
 * times after the newest real sample and must pass a TimeGate before insert places a pooled point
 * by binary search. Each accepted write also records its time in a static maximum shared by every
 * instance. The entries queue is the lock for reading and changing the series, and the shared
 * probe point is a search key that is only mutated while holding it.
 */
package app.integral;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lib.sublimis.utils.MyUtils;

import app.collect.CollectionUtils;
import app.collect.LinkedQueue;
import app.collect.ThreadUtils;
import app.collect.Transformer;
import app.collect.UnitConverter;
import app.integral.Smoothing.Point;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;

public class SampleHistory {

    /**
     * Default length of history, 16 minutes expressed in nanoseconds.
     */
    public static final long defaultSpan = UnitConverter.minutesToNanos( 16.0 );

    /**
     * Largest time recorded by any instance; Long.MIN_VALUE means nothing recorded yet.
     */
    private static final AtomicLong lastTime = new AtomicLong( Long.MIN_VALUE );

    private final static Comparator<TrackedPoint> timeComparator = new Comparator<TrackedPoint>() {
        @Override
        public int compare( TrackedPoint o1, TrackedPoint o2 ) {
            return Long.compare( o1.time, o2.time );
        }
    };

    private final static Comparator<TrackedPoint> valueComparator = new Comparator<TrackedPoint>() {
        @Override
        public int compare( TrackedPoint o1, TrackedPoint o2 ) {
            return Double.compare( o1.value, o2.value );
        }
    };

    /**
     * Distance in nanoseconds (2.75 s) within which a lone real sample next to a marker, or the
     * first sample for a query before it, still answers a time lookup.
     */
    private final long interpolationWindow = UnitConverter.secondsToNanos( 2.75 );

    /**
     * Tolerance in nanoseconds (0.75 s) for matching a query after the newest entry to that
     * entry's value, used when the caller passes a negative tolerance.
     */
    private final long defaultTolerance = UnitConverter.secondsToNanos( 0.75 );
    private final long minSpacing = 1L;
    private final long maxSpacing = 1L;
    private final long offset;
    /**
     * Series kept in ascending time order; every binary search by time relies on this, and insert
     * is what preserves it.
     */
    private final LinkedQueue<TrackedPoint> entries = new LinkedQueue<>();
    /**
     * Reused search key: its time or value is overwritten before each binary search, so it must
     * only be touched while holding the entries lock.
     */
    private final TrackedPoint probe = new SamplePoint( 0.0, 0.0, 0L );
    /**
     * Up to five discarded points kept for reuse by obtainEntry.
     */
    protected final Deque<TrackedPoint> pool = new ArrayDeque<>();
    protected final LinkedQueue<TrackedPoint> scratch = new LinkedQueue<>();
    /**
     * Gate consulted by canInsert before each addInternal insert.
     */
    private final ThreadUtils.TimeGate limiter;

    public SampleHistory( long offset, long maxSpan ) {
        this.offset = offset;
        limiter = new ThreadUtils.TimeGate( maxSpan );
    }

    public SampleHistory( long maxSpan ) {
        this( maxSpan, UnitConverter.millisecondsToNanoseconds( 500L ) );
    }

    public SampleHistory() {
        this( defaultSpan );
    }

    public static void resetGlobalTime() {
        lastTime.set( Long.MIN_VALUE );
    }

    /**
     * Fills scratch via Smoothing.windowedDelta over the history, using effectiveOffset, then
     * moves those points into the pool until it holds five; points left in scratch are dropped by
     * the next clear.
     */
    private void recycleScratch() {
        synchronized ( entries ) {
            scratch.clear();
            Smoothing.windowedDelta( entries, -8.900295434028806e-308, effectiveOffset(), 0, scratch, true );
            recycle( scratch );
        }
    }

    private boolean canInsert( long time, boolean flag ) {
        return limiter.passAt( time, flag );
    }

    /**
     * Builds a fresh history from two others: all of first, then a point carrying only time
     * firstLatest + 1, then the samples of second that come after that time. If either argument is
     * null, the other is copied alone; if both are null, the result is empty.
     */
    public static SampleHistory merge( SampleHistory first, SampleHistory second ) {
        SampleHistory merged = new SampleHistory();
        if ( first == null || second == null ) {
            if ( first != null ) {
                List<TrackedPoint> firstList = first.snapshot();
                merged.entries.addAll( firstList );
            }
            else if ( second != null ) {
                List<TrackedPoint> secondList = second.snapshot();
                merged.entries.addAll( secondList );
            }

            return merged;
        }

        List<TrackedPoint> firstList = first.snapshot();
        List<TrackedPoint> secondList = second.snapshot();

        // Long.MIN_VALUE when first is empty, so every point of second passes the time check
        // below.
        final long firstLatest = firstList.isEmpty() ? Long.MIN_VALUE : CollectionUtils.lastOfList( firstList ).time;
        TrackedPoint p;

        // We take all values in the second list which are after the latest in the first list
        for ( int i = secondList.size() - 1; i >= 0; --i ) {
            p = secondList.get( i );

            // Points at or before firstLatest + 1 are dropped so the separator time stays unique;
            // e.g. with firstLatest 100 and second at 90, 101 and 105, only 105 is kept.
            if ( p.time <= firstLatest + 1 ) {
                break;
            }

            // Walking second backwards and adding at the front keeps the merged points in
            // ascending time order.
            merged.entries.addFirst( p );
        }

        // And append to the first list
        if ( !firstList.isEmpty() ) {
            merged.entries.addFirst( probeAt( firstLatest + 1 ) );
            merged.entries.addAll( 0, firstList );
        }

        return merged;
    }

    /**
     * Adds to the configured offset the gap between the tail entry and the newest real sample when
     * the tail is a different, later entry; e.g. offset 500, tail at 1000 and last sample at 400
     * gives 1100. A negative gap adds nothing.
     */
    private long effectiveOffset() {
        long total = offset;

        synchronized ( entries ) {
            TrackedPoint back = CollectionUtils.tailOfQueue( entries );
            TrackedPoint last = lastValidEntry();

            if ( MyUtils.isNotNull( back, last ) && !back.equals( last ) && back.hasTime() && last.hasTime() && back.time != last.time ) {
                total += Math.max( 0L, (back.time - last.time) );
            }
        }

        return total;
    }

    // True for gap markers, which split the series into segments
    private boolean isValid( TrackedPoint p ) {
        return p != null && p.hasTime() && !p.hasPosition();
    }

    /**
     * Raises the global time only forward; the lock makes the compare and the set one step, since
     * two separate AtomicLong calls could interleave.
     */
    public static void recordTime( long time ) {
        synchronized ( lastTime ) {
            if ( time > lastTime.get() ) {
                lastTime.set( time );
            }
        }
    }

    protected static TrackedPoint probeAt( long time ) {
        return new SamplePoint().withTime( time );
    }

    /**
     * Takes a pooled or new point and resets it, so the result carries only its time.
     */
    private TrackedPoint newProbe( long time ) {
        TrackedPoint p = obtainEntry( 0.0, 0.0, 0L );
        p.reset();
        return p.withTime( time );
    }

    /**
     * When the tail is a real sample whose value differs from the new one, that old value is first
     * repeated at the new time, producing a step. For example, 5 at time 10 followed by 8 at time
     * 20 stores 5 at 20 and 8 at 21. If the repeat is rejected, the new value is added plainly.
     */
    public synchronized void addValue( double value, long time ) {
        synchronized ( entries ) {
            TrackedPoint back = CollectionUtils.tailOfQueue( entries );

            if ( back != null && !isValid( back ) ) {
                final double backA = back.value;

                boolean newlyAdded = Smoothing.isValid( backA ) && value != backA;
                newlyAdded = newlyAdded ? add( backA, time ) : false;

                if ( newlyAdded ) {
                    // The previous value was repeated at this time, so the new one goes right after it
                    addInternal( value, time + 1, true );
                }
                else {
                    add( value, time );
                }
            }
            else {
                add( value, time );
            }
        }
    }

    public void clear() {
        synchronized ( entries ) {
            entries.clear();
        }
    }

    public double valueAt( long time ) {
        return valueWithin( time, defaultTolerance );
    }

    public double valueWithin( long time, long tolerance ) {
        return interpolate( time, tolerance, interpolationWindow );
    }

    /**
     * Binary-searches by time, so entries must stay time-sorted. An exact hit returns that
     * sample's value. Otherwise the bracketing pair decides: a query after the last entry matches
     * it within tolerance, one between two real samples is linearly interpolated, and one next to
     * a marker or before the first entry falls back to the nearest sample within window. A
     * negative tolerance or window selects the defaults. Returns the same constant it starts from
     * when nothing matches.
     */
    public double interpolate( final long time, long tolerance, long window ) {
        if ( Smoothing.isValidTime( time ) == false ) {
            return -8.900295434028806e-308;
        }

        synchronized ( entries ) {
            if ( entries.isEmpty() ) {
                return -8.900295434028806e-308;
            }

            probe.time = time;
            int index = Collections.binarySearch( entries, probe, timeComparator );

            double result = -8.900295434028806e-308;
            TrackedPoint above, below;

            if ( index >= 0 ) {
                above = CollectionUtils.getClamped( entries, index );

                if ( !isValid( above ) ) {
                    result = above.value;
                }
            }
            else {
                if ( window < 0 ) {
                    window = this.interpolationWindow;
                }

                above = CollectionUtils.getClamped( entries, -index - 1 );
                below = CollectionUtils.getClamped( entries, -index - 2 );

                if ( time >= above.time ) {
                    if ( !isValid( above ) ) {
                        tolerance = tolerance < 0 ? defaultTolerance : tolerance;

                        if ( Math.abs( time - above.time ) <= tolerance ) {
                            result = above.value;
                        }
                    }
                }
                else if ( time > below.time ) {
                    if ( !isValid( above ) && !isValid( below ) ) {
                        final long delta = above.time - below.time;

                        if ( delta > 0 ) {
                            double t = (time - below.time);
                            // Linear interpolation between the bracketing samples; e.g. 10 at time
                            // 0 and 20 at time 100 queried at time 25 gives 10 + 10 * 25 / 100 =
                            // 12.5.
                            result = below.value + ( ( ( above.value - below.value ) * t ) / delta );
                        }
                        else {
                            result = below.value;
                        }
                    }
                    else if ( !isValid( above ) ) {
                        if ( Math.abs( time - above.time ) <= window ) {
                            result = above.value;
                        }
                    }
                    else if ( !isValid( below ) ) {
                        if ( Math.abs( time - below.time ) <= window ) {
                            result = below.value;
                        }
                    }
                }
                else if ( Math.abs( time - below.time ) <= window ) {
                    if ( !isValid( below ) ) {
                        result = below.value;
                    }
                }
            }

            return result;
        }
    }

    protected List<TrackedPoint> snapshot() {
        synchronized ( entries ) {
            return new ArrayList<>( entries );
        }
    }

    /**
     * Walks real samples from newest to oldest, taking those whose distance before now is at most
     * span. Markers close the current segment, and segments are prepended so the list ends up
     * oldest first. If no sample sits exactly at now - span, the walk stops at the first older
     * sample and puts a point valued by valueAt(now - span) in its place. An invalid now falls
     * back to the newest sample time. Segments also carries the minimum and maximum time and value
     * of the points it keeps.
     */
    public Segments slice( long span, long now, Transformer transformer ) {
        TrackedPoint p;
        long beginT = Long.MIN_VALUE, endT = Long.MIN_VALUE;
        double beginA = -8.900295434028806e-308, endA = -8.900295434028806e-308;

        final LinkedQueue<List<TrackedPoint>> result = new LinkedQueue<>();

        synchronized ( entries ) {
            if ( Smoothing.isValidTime( now ) == false ) {
                now = lastTimeValue();
            }

            if ( Smoothing.isValidTime( now ) ) {
                LinkedQueue<TrackedPoint> current = new LinkedQueue<>();

                boolean reachedSpan = false;

                for ( int i = entries.size() - 1; i >= 0; --i ) {
                    p = entries.get( i );

                    if ( !isValid( p ) ) {
                        long delta = now - p.time;

                        if ( delta == span ) {
                            reachedSpan = true;
                        }
                        else if ( delta > span ) {
                            if ( reachedSpan ) {
                                break;
                            }

                            // Close the slice with a value taken exactly at its start
                            final long start = now - span;
                            // valueAt takes the entries lock again, which is allowed because Java
                            // monitors are reentrant.
                            double startA = valueAt( start );

                            if ( !Smoothing.isValid( startA ) ) {
                                break;
                            }

                            p = new SamplePoint( startA, 0.0, start );
                        }

                        if ( transformer != null ) {
                            // The transform is applied to a copy so the stored history keeps its
                            // raw values.
                            SamplePoint copy = new SamplePoint( p );

                            if ( p.hasValue() ) {
                                copy.value = transformer.apply( p.value );
                            }

                            p = copy;
                        }

                        current.addFirst( p );

                        if ( !Smoothing.isValid( beginA ) || p.value < beginA ) {
                            beginA = p.value;
                        }

                        if ( !Smoothing.isValid( endA ) || p.value > endA ) {
                            endA = p.value;
                        }

                        if ( !Smoothing.isValidTime( beginT ) || p.time < beginT ) {
                            beginT = p.time;
                        }

                        if ( !Smoothing.isValidTime( endT ) || p.time > endT ) {
                            endT = p.time;
                        }

                        if ( delta > span ) {
                            break;
                        }
                    }
                    else {
                        if ( !current.isEmpty() ) {
                            result.addFirst( current );
                            current = new LinkedQueue<>();
                        }
                    }
                }

                if ( !current.isEmpty() ) {
                    result.addFirst( current );
                }
            }
        }

        return new Segments( result, beginT, endT, beginA, endA );
    }

    /**
     * Reuses a pooled point when one is available, resetting it before assigning the new fields;
     * otherwise allocates a new one.
     */
    protected TrackedPoint obtainEntry( double value, double aux, long time ) {
        TrackedPoint p = pool.pollFirst();

        if ( p != null ) {
            p.reset();
            p.assign( value, aux, time );
            return p;
        }

        return new SamplePoint( value, aux, time );
    }

    /**
     * Scans back from the tail for the newest real sample, skipping markers; returns null when
     * there is none.
     */
    public TrackedPoint lastValidEntry() {
        synchronized ( entries ) {
            TrackedPoint p;

            for ( int i = entries.size() - 1; i >= 0; --i ) {
                p = entries.get( i );

                if ( !isValid( p ) && p.hasTime() ) {
                    return p;
                }
            }

            return null;
        }
    }

    public long lastTimeValue() {
        Point p = lastValidEntry();
        return p != null ? p.time : Long.MIN_VALUE;
    }

    public long timeAt( double value ) {
        return timeOfValue( value, 1.0 );
    }

    /**
     * Collections.binarySearch by value needs entries ordered by value as well, so results are
     * meaningful only while values rise with time. Mirrors interpolate, with values and times
     * swapped. A negative tolerance becomes 1.0, but the branches past the exact and after-the-end
     * cases always use 1.0. Returns Long.MIN_VALUE when nothing matches.
     */
    public long timeOfValue( double value, double tolerance ) {
        if ( Smoothing.isValid( value ) == false ) {
            return Long.MIN_VALUE;
        }

        synchronized ( entries ) {
            if ( entries.isEmpty() ) {
                return Long.MIN_VALUE;
            }

            probe.value = value;
            int index = Collections.binarySearch( entries, probe, valueComparator );

            long result = Long.MIN_VALUE;
            TrackedPoint above, below;

            if ( index >= 0 ) {
                above = CollectionUtils.getClamped( entries, index );

                if ( !isValid( above ) ) {
                    result = above.time;
                }
            }
            else {
                above = CollectionUtils.getClamped( entries, -index - 1 );
                below = CollectionUtils.getClamped( entries, -index - 2 );

                if ( value >= above.value ) {
                    if ( !isValid( above ) ) {
                        tolerance = tolerance < 0 ? 1.0 : tolerance;

                        if ( Math.abs( value - above.value ) <= tolerance ) {
                            result = above.time;
                        }
                    }
                }
                else if ( value > below.value ) {
                    if ( !isValid( above ) && !isValid( below ) ) {
                        result = MyUtils.interpolate( below.time, above.time, value, below.value, above.value );
                    }
                    else if ( !isValid( above ) ) {
                        tolerance = 1.0;

                        if ( Math.abs( value - above.value ) <= tolerance ) {
                            result = above.time;
                        }
                    }
                    else if ( !isValid( below ) ) {
                        tolerance = 1.0;

                        if ( Math.abs( value - below.value ) <= tolerance ) {
                            result = below.time;
                        }
                    }
                }
                else {
                    tolerance = 1.0;

                    if ( Math.abs( value - below.value ) <= tolerance ) {
                        if ( !isValid( below ) ) {
                            result = below.time;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * With unlimited tolerance and a zero window, any time after the newest entry returns that
     * entry's value, while other non-exact times return the no-result constant.
     */
    public double valueNear( long time ) {
        return interpolate( time, Long.MAX_VALUE, 0L );
    }

    /**
     * Places the point at its sorted position, but only when no entry already has that time. A
     * marker is also rejected when the entry that would follow it is a marker. Any rejected point,
     * including one without a time, goes back to the pool.
     */
    protected boolean insert( TrackedPoint p ) {
        boolean inserted = false;

        if ( p != null && p.hasTime() ) {
            synchronized ( entries ) {

                final long time = p.time;
                probe.time = time;
                int index = Collections.binarySearch( entries, probe, timeComparator );

                if ( index < 0 ) {
                    // ~index turns the negative search result into the insertion point, which is
                    // then clamped into the queue's range.
                    index = CollectionUtils.clampIndex( entries, ~index );
                    TrackedPoint above = CollectionUtils.getClamped( entries, index );

                    boolean doInsert = true;

                    if ( above != null ) {
                        doInsert = !isValid( p ) || !isValid( above );
                    }

                    if ( doInsert ) {
                        entries.add( index, p );
                        inserted = true;
                    }
                }
            }
        }

        if ( !inserted ) {
            recycleEntry( p );
        }

        return inserted;
    }

    public boolean isEmpty() {
        synchronized ( entries ) {
            return entries.isEmpty();
        }
    }

    /**
     * Moves points from the queue into the pool until either the queue is empty or the pool holds
     * five.
     */
    protected void recycle( LinkedQueue<TrackedPoint> queue ) {
        if ( CollectionUtils.isNotEmpty( queue ) ) {
            while ( !queue.isEmpty() && pool.size() < 5 ) {
                pool.add( queue.removeFirst() );
            }
        }
    }

    protected void recycleEntry( TrackedPoint entry ) {
        if ( entry != null && pool.size() < 5 ) {
            pool.add( entry );
        }
    }

    public boolean add( double value, long time ) {
        return addInternal( value, time, false );
    }

    /**
     * Rejects an invalid value or time, and any time not strictly after the newest real sample.
     * Only then is the TimeGate consulted with the flag, which addValue sets for the second point
     * of a step. An accepted point is inserted, scratch is recycled, and the global time is
     * raised.
     */
    public boolean addInternal( double value, long time, boolean flag ) {
        if ( !Smoothing.isValidWithTime( value, time ) ) {
            return false;
        }

        synchronized ( entries ) {
            long lastTime = lastTimeValue();
            boolean doAdd = !Smoothing.isValidTime( lastTime ) || time > lastTime;
            doAdd = doAdd ? canInsert( time, flag ) : false;

            boolean result = false;

            if ( doAdd ) {
                result = insert( obtainEntry( value, 0.0, time ) );
                recycleScratch();
                recordTime( time );
            }

            return result;
        }
    }

    /**
     * If the given time lies between two real samples, or right after an exact match, inserts a
     * point carrying only that time at the upper position. Does nothing when either neighbour is a
     * marker or the history is empty.
     */
    public void ensureSample( long time ) {
        if ( Smoothing.isValidTime( time ) == false ) {
            return;
        }

        synchronized ( entries ) {
            if ( entries.isEmpty() ) {
                return;
            }

            probe.time = time;

            int index = Collections.binarySearch( entries, probe, timeComparator );
            int i, back;

            if ( index >= 0 ) {
                back = CollectionUtils.clampIndex( entries, index );
                i = CollectionUtils.clampIndex( entries, index + 1 );
            }
            else {
                back = CollectionUtils.clampIndex( entries, -index - 2 );
                i = CollectionUtils.clampIndex( entries, -index - 1 );
            }

            TrackedPoint p2 = CollectionUtils.getClamped( entries, i );
            TrackedPoint p1 = CollectionUtils.getClamped( entries, back );

            if ( !isValid( p2 ) && !isValid( p1 ) ) {
                entries.add( i, newProbe( time ) );
            }
        }
    }

    /**
     * Adds only when the history is non-empty and its tail is a real sample rather than a marker.
     * isEmpty takes the entries lock again, which is reentrant.
     */
    public synchronized boolean addIfIdle( double value, long time ) {
        synchronized ( entries ) {
            boolean doAdd = !isEmpty();
            doAdd = doAdd ? !isValid( CollectionUtils.tailOfQueue( entries ) ) : false;
            return doAdd ? add( value, time ) : false;
        }
    }

    /**
     * Result of slice. The segment lists run oldest first, each in ascending time, and the min and
     * max fields cover every point kept. They stay at their starting constants when no point is
     * kept.
     */
    public static class Segments {
        public final List<List<TrackedPoint>> segments;
        public final long minTime;
        public final long maxTime;
        public final double minValue;
        public final double maxValue;

        public Segments( List<List<TrackedPoint>> segments, long minT, long maxT, double minA, double maxA ) {
            this.segments = segments;
            this.minTime = minT;
            this.maxTime = maxT;
            this.minValue = minA;
            this.maxValue = maxA;
        }
    }
}
