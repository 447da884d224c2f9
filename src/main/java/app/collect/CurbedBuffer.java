package app.collect;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.MyUtils;

/**
 * A rate-limiting buffer that hands changing values to a {@link Dispatcher} at controlled intervals.
 *
 * <p>A buffered value is dispatched at most once per interval, and only if it differs from the last
 * dispatched value, unless the dispatch is forced. The buffer also supports:
 * <ul>
 *   <li>a deadline, after which the buffered value is dispatched</li>
 *   <li>an override value with its own delay</li>
 *   <li>a fallback value that is offered after a delay</li>
 * </ul>
 *
 * @param <T> the type of value tracked by this buffer
 */
public class CurbedBuffer<T> {
   // ========================================
   // Static/Class Fields
   // ========================================

   /**
    * Shared thread pool for all CurbedBuffer instances (lazy-initialized)
    */
   protected static final AtomicReference<ThreadUtils.ThreadPool> sharedPool = new AtomicReference<>(null);

   /**
    * Global sequence counter for the tokens of immediate runs.
    */
   protected static final AtomicLong sequenceCounter = new AtomicLong();

   /**
    * Per-Runnable token tracking for staleness detection.
    *
    * <p>Maps Runnable hashCodes to the token tracker that is checked before a pooled run executes.
    */
   protected static final Map<Integer, AtomicLong> tokenCounts = new HashMap<>();

   /**
    * Shared handler thread for delayed runs.
    */
   protected static final ThreadUtils.LooperThread handlerThread = new ThreadUtils.LooperThread("UrbanCurbedHandlerThread");


   // ========================================
   // Instance Fields - Core Buffer State
   // ========================================

   /**
    * Synchronization lock for coordinating buffer operations across threads
    */
   protected final Object lock = new Object();

   /**
    * Primary buffer storing the most recently offered value
    */
   protected final ChangeTracker<T> bufferFirst = new ChangeTracker<>(null);

   /**
    * Secondary buffer storing the last dispatched value for deduplication
    */
   protected final ChangeTracker<T> bufferSecond = new ChangeTracker<>(null);

   /**
    * Set by a forced offer; forces the next dispatch
    */
   protected volatile boolean flushing = false;

   /**
    * Timestamp (in nanoseconds) when the last value was dispatched
    */
   protected volatile long lastDispatchTime = 0;

   /**
    * Indicates whether an update is currently scheduled for dispatch
    */
   protected volatile boolean scheduled = false;

   /**
    * Override value: offers differing from it cancel the pending dispatch run, offers equal to it use the override delay
    */
   protected final ChangeTracker<T> bufferOverride = new ChangeTracker<>(null);

   /**
    * Delay duration (in nanoseconds) before dispatching override values
    */
   protected volatile long overrideDelay = 0;

   /**
    * Deadline timestamp (in nanoseconds) for deadline-based dispatch (0 = no deadline).
    *
    * @see #touch(long, TimeUnit)
    * @see #remainingDelay(long)
    */
   protected volatile long deadline = 0;

   // ========================================
   // Instance Fields - Dispatcher & Timing
   // ========================================

   /**
    * Receives the dispatched values and runs the scheduled work
    */
   protected final Dispatcher<T> dispatcher;

   /**
    * Minimum interval (nanos) between dispatching any value.
    * <p>
    * Dispatches within the interval are delayed until it has elapsed.
    */
   protected final long intervalNanos;

   /**
    * When set, offering a changed value forces the next dispatch
    */
   protected volatile boolean fallbackSet = false;

   /**
    * Buffer for the fallback value offered after a delay
    */
   protected final ChangeTracker<T> bufferFallback = new ChangeTracker<>(null);

   /**
    * Delay duration (in nanoseconds) before triggering fallback
    */
   protected volatile long fallbackDelay = 0;
   /**
    * Runs {@link #flush()}
    */
   protected final Runnable dispatchRunnable = new Runnable() {
      @Override
      public void run() {
         flush();
      }
   };
   // ========================================
   // Instance Fields - Concurrency Tracking
   // ========================================
   /**
    * When true, ensures the latest buffered value dispatches even if it appears to be a duplicate.
    */
   protected final AtomicBoolean pendingRemoval = new AtomicBoolean(false);
   /**
    * Offers the fallback value, if any
    */
   protected final Runnable fallbackRunnable = new Runnable() {
      @Override
      public void run() {
         // Read without the lock; null means the fallback was cleared and nothing is offered.
         T value = bufferFallback.getValue();
         if (value != null) {
            // Goes through the normal offer path, so the interval and override rules apply to the
            // fallback too.
            offer(value);
         }
      }
   };

   // ========================================
   // Constructor
   // ========================================
   /**
    * Creates a new CurbedBuffer with the specified dispatch interval and dispatcher.
    *
    * @param interval   the minimum interval between value dispatches
    * @param timeUnit   the time unit for the interval
    * @param dispatcher the function to invoke when dispatching values
    */
   public CurbedBuffer(final long interval, final TimeUnit timeUnit, final Dispatcher<T> dispatcher) {
      this.dispatcher = dispatcher;
      // TimeUnit.toNanos saturates at Long.MAX_VALUE instead of overflowing.
      this.intervalNanos = timeUnit.toNanos(interval);
   }

   /**
    * Submits a task to the shared thread pool, creating it if necessary.
    * Runs the task directly if the pool does not take it.
    *
    * @param task the task to execute
    * @return true if the task was submitted or run
    */
   protected static boolean runInPool(Runnable task) {
      // Lazy initialization of shared thread pool
      if (sharedPool.get() == null) {
         // Checked again under the lock so that threads racing past the first check still create
         // only one shared pool.
         synchronized (sharedPool) {
            if (sharedPool.get() == null) {
               sharedPool.set(new ThreadUtils.ThreadPool(5, 4, 4, 1000, "CurbedThreadPool"));
            }
         }
      }

      // Submit to pool or run synchronously as fallback
      ThreadUtils.ThreadPool pool = sharedPool.get();
      // A task the pool does not take runs on the calling thread, so a non-null task always runs.
      // False comes back only for a null task that the pool did not take.
      boolean submitted = (pool != null && pool.submitOrRun(task));

      if (!submitted && task != null) {
         task.run();
         return true;
      }

      return submitted;
   }

   /**
    * Cancels the pending work of the shared handler thread.
    */
   public static void shutdown() {
      handlerThread.cancelAll();

      ThreadUtils.ThreadPool pool = sharedPool.get();
   }

   /**
    * Clears the fallback value, preventing any future fallback dispatches.
    */
   public void clear() {
      // A null fallback also removes any pending fallback offer from the handler thread.
      setFallback(null, 0, TimeUnit.SECONDS);
   }

   /**
    * Clears the buffered and the last dispatched values.
    *
    * <p>The fallback configuration and the deadline are left intact.
    */
   public void reset() {
      // Cleared under the lock so that a running flush sees both values or neither. Afterwards the
      // next non-null offer differs from both buffers and is scheduled.
      synchronized (lock) {
         bufferFirst.setValue(null);
         bufferSecond.setValue(null);
      }
   }

   /**
    * Reschedules the fallback offer.
    */
   public void refresh() {
      refreshSchedule(false);
   }

   /**
    * Cancels the pending fallback offer and schedules a new one after the fallback delay.
    *
    * @param reset if true, schedules the fallback even when it equals the buffered value
    */
   public void refreshSchedule(final boolean reset) {
      synchronized (lock) {
         if (bufferFallback.hasValue()) {
            // Only removes pending handler-thread callbacks, so at most one delayed fallback offer
            // is pending. A zero fallback delay goes to the pool, where removal does not apply.
            dispatcher.post(fallbackRunnable);

            T bufferValue = peek();
            // Without reset, a fallback equal to the buffered value is not scheduled, because
            // offering it would change nothing. After the fallback itself is offered, it equals
            // the buffered value and stops repeating.
            if (reset || bufferFallback.differsFrom(bufferValue)) {
               dispatcher.schedule(fallbackRunnable, fallbackDelay);
            }
         }
      }
   }

   /**
    * Sets the fallback value and delay for future inactivity dispatches.
    * <p>
    * The fallback value is offered once the specified delay has passed since the last offer.
    * This can be set to null to prevent future fallback dispatches.
    *
    * @param fallback  the fallback value to offer after inactivity
    * @param timeDelay the delay duration before offering the fallback
    * @param timeUnit  the time unit for the delay
    * @return this CurbedBuffer with the updated fallback schedule
    */
   public CurbedBuffer<T> setFallback(final T fallback, final long timeDelay, final TimeUnit timeUnit) {
      synchronized (lock) {
         bufferFallback.setValue(fallback);
         // Stored in nanos; a change here takes effect at the next refresh, not on a pending run.
         fallbackDelay = timeUnit.toNanos(timeDelay);

         // If clearing fallback, remove any pending fallback dispatches
         if (fallback == null) {
            // Setting a non-null fallback schedules nothing by itself; the next offer or refresh
            // does.
            dispatcher.post(fallbackRunnable);
         }

      }

      return this;
   }

   /**
    * Sets the override value and its dispatch delay.
    *
    * @param value     the override value
    * @param timeDelay the delay used when the override value is offered
    * @param timeUnit  the time unit for the delay
    * @return this CurbedBuffer
    */
   public CurbedBuffer<T> setOverride(final T value, final long timeDelay, final TimeUnit timeUnit) {
      synchronized (lock) {
         bufferOverride.setValue(value);
         overrideDelay = timeUnit.toNanos(timeDelay);
      }
      return this;
   }

   // ========================================
   // Buffer Access Methods (Public API)
   // ========================================

   /**
    * Gets the current value in the first buffer without modifying state.
    *
    * @return the buffered value, or null if no value is present
    */
   public T peek() {
      return bufferFirst.getValue();
   }

   /**
    * Gets the last dispatched value from the second buffer.
    *
    * @return the last dispatched value, or null if nothing has been dispatched yet
    */
   public T peekValue() {
      return bufferSecond.getValue();
   }

   // ========================================
   // Deadline Scheduling Methods
   // ========================================

   /**
    * Sets a deadline after the specified delay, at which the buffered value is dispatched.
    *
    * <p>The deadline is measured from the current time; a later call replaces it.
    * If no deadline was set before, pending dispatch runs are cancelled and a run is
    * scheduled for the new deadline.
    *
    * @param timeDelay the delay duration
    * @param timeUnit  the time unit for the delay
    */
   public void touch(final long timeDelay, final TimeUnit timeUnit) {
      // Calculate deadline immediately for best timing accuracy
      final long offset = timeUnit.toNanos(Math.max(0, timeDelay));

      // Negative delays are clamped to 0 before conversion, so touch(2, SECONDS) gives an offset
      // of 2_000_000_000 ns and touch(-1, SECONDS) gives 0.
      synchronized (lock) {
         final long now = MyUtils.nowNanos();
         final boolean updateNow = hasDeadline();

         setDeadline(now + offset);

         // With an existing deadline only its time moves; the run already pending is kept. When
         // that run fires more than 250 ms before the new deadline, flush reschedules it for the
         // remainder.
         if (!updateNow) {
            // No deadline before - cancel pending runs and schedule one for the deadline
            dispatcher.post(dispatchRunnable);
            // An offset of 0 runs the flush in the pool right away rather than on the handler
            // thread.
            dispatcher.schedule(dispatchRunnable, offset);
         }
      }
   }

   /**
    * Calculates the remaining delay until the deadline.
    * <p>
    * Returns 0 if deadline has passed or no deadline is set.
    *
    * @param now current timestamp (nanos)
    * @return remaining delay in nanos
    */
   protected long remainingDelay(final long now) {
      // Example: a deadline 1_000_000_000 ns after now gives 1_000_000_000; a passed deadline
      // gives 0.
      return (deadline > 0) ? Math.max(0, deadline - now) : 0;
   }

   // ========================================
   // Core Buffer Operations
   // ========================================
   /**
    * Checks if we're within the final 250ms of the deadline.
    * <p>
    * Used to determine if an update should proceed even if the deadline hasn't fully elapsed.
    *
    * @param now current timestamp (nanos)
    * @return true if within final 250ms of deadline
    */
   protected boolean isWithinWindow(final long now) {
      // Also true without a deadline, since the remaining delay is then 0. Example: 200 ms left
      // gives true, 300 ms left gives false.
      return remainingDelay(now) < UnitConverter.millisecondsToNanoseconds(250);
   }

   /**
    * Executes any pending deadline-based or immediate updates.
    * <p>
    * Handles both deadline expiration and immediate flush requests. Clears deadline state afterwards.
    */
   protected void flush() {
      final long now;
      boolean dispatch = false;
      T value = null;

      synchronized (lock) {
         now = MyUtils.nowNanos();
         final boolean hasDeadline = hasDeadline();
         final boolean canUpdate = !hasDeadline || isWithinWindow(now);

         // The remaining delay is at least 250 ms here, so the rerun always lands on the handler
         // thread.
         if (hasDeadline && !canUpdate) {
            // Deadline hasn't elapsed yet - reschedule
            long delay = remainingDelay(now);
            dispatcher.schedule(dispatchRunnable, delay);
            return;
         }

         // Check if we should dispatch the buffered value
         value = bufferFirst.getValue();

         // A null buffered value is never dispatched, but the flags below are still cleared. A
         // deadline, a forced offer or a pending removal dispatches even a value equal to the last
         // one sent.
         if (value != null && (bufferSecond.differsFrom(value) ||
                 flushing || hasDeadline || pendingRemoval.get())) {
            // Recorded under the lock, before the dispatch call, so concurrent offers already
            // compare against the value being sent.
            bufferSecond.setValue(value);
            lastDispatchTime = now;
            dispatch = true;
         }

         // Clear state after flush
         scheduled = false;
         // Cleared whether or not anything was dispatched, so the next changed offer can schedule
         // a run again.
         flushing = false;
         deadline = 0;
         pendingRemoval.set(false);
      }

      if (dispatch) {
         // Called outside the lock so the dispatcher can call back into this buffer. The follow-up
         // run after one interval sends a value only if it differs from this one or a flag was set
         // meanwhile.
         dispatcher.dispatch(value, now);

         // Schedule periodic re-check in case more values arrive
         dispatcher.schedule(dispatchRunnable, intervalNanos);
      }
   }

   // ========================================
   // Deadline State Management
   // ========================================

   /**
    * Checks if a deadline is currently scheduled.
    *
    * @return true if a deadline is set, false otherwise
    */
   protected boolean hasDeadline() {
      return (deadline > 0);
   }

   /**
    * Cancels any currently scheduled deadline.
    *
    * <p>This does NOT cancel scheduled dispatcher update jobs (managed separately).
    */
   public void cancelDeadline() {
      synchronized (lock) {
         // A pending dispatch run still fires. Flush then treats the buffer as having no deadline
         // and sends only a changed or forced value.
         deadline = 0;
      }
   }

   /**
    * Sets the deadline timestamp for deadline-based dispatch.
    *
    * @param deadline the timestamp (in nanoseconds) when updates should occur
    */
   protected void setDeadline(final long deadline) {
      this.deadline = deadline;
   }

   // ========================================
   // Public Buffer Offer API
   // ========================================

   /**
    * Offers a value to the buffer for potential dispatch.
    *
    * @param value the value to offer to the buffer
    * @return true if a dispatch run was scheduled for the value
    * @see #offerInternal(Object, boolean)
    */
   public boolean offer(final T value) {
      return offerInternal(value, false);
   }

   /**
    * Offers a value to the buffer for potential dispatch.
    *
    * <p>A dispatch run is scheduled if the value differs from the last dispatched value and no run
    * is scheduled yet, if the offer is forced, or if an override value is set that differs from
    * the value. The run is delayed until the minimum interval since the last dispatch has elapsed;
    * a value equal to the override value uses the override delay.
    *
    * <p>The entire method is synchronized on {@link #lock} to coordinate with {@link #flush()}.
    *
    * @param value      the value to offer to the buffer
    * @param forceFlush whether to force immediate processing
    * @return true if a dispatch run was scheduled for the value
    */
   public boolean offerInternal(final T value, final boolean forceFlush) {
      boolean accepted = false;

      // Everything here, including the fallback refresh at the end, runs under the lock. The
      // refresh runs for every offer, accepted or not, so the fallback is offered only after a
      // full fallback delay with no offers.
      synchronized (lock) {
         if (forceFlush) {
            // Stays set until the next flush, so every offer before then is treated as forced.
            flushing = true;
         }

         final boolean hasOverride = bufferOverride.hasValue();
         final boolean hasMatchingOverride = hasOverride && bufferOverride.equalsValue(value);
         // Forced offers never count as override mismatches.
         final boolean isForcedOverrideFlush = hasOverride && bufferOverride.differsFrom(value) && !flushing;

         // The pending run is removed here and replaced below, because shouldDispatch is true for
         // this case.
         if (isForcedOverrideFlush) {
            // A value other than the override cancels the pending dispatch run
            dispatcher.post(dispatchRunnable);
         }

         // Check if value should be dispatched
         final boolean differsFromPrevious = bufferFirst.differsFrom(value);

         // Compares against the buffered value, not the last dispatched one, so repeating a
         // not-yet-sent value does nothing unless forced.
         if (differsFromPrevious || flushing || isForcedOverrideFlush) {
            // Force the next dispatch of a changed value
            if (fallbackSet && differsFromPrevious) {
               // Makes the next flush dispatch even if the value equals the last one sent.
               pendingRemoval.set(true);
            }

            // Store the updated primary buffer
            bufferFirst.setValue(value);

            // Check if we should dispatch immediately or schedule
            final boolean bufferSwitched = bufferSecond.differsFrom(value) || pendingRemoval.get();
            // A normal change schedules only when no run is pending; that run picks up whatever is
            // buffered when it fires. Forced and override-mismatch offers schedule regardless.
            final boolean shouldDispatch = (bufferSwitched && !scheduled) || flushing || isForcedOverrideFlush;

            if (shouldDispatch) {
               final long now = MyUtils.nowNanos();
               // A lastDispatchTime of 0 or less means nothing was sent yet. Example: with a 1 s
               // interval and the last dispatch 300 ms ago, the delay is 700 ms.
               long delay;

               // Calculate dispatch delay
               if (flushing || lastDispatchTime <= 0 || now >= (lastDispatchTime + intervalNanos)) {
                  // Interval elapsed or forced -- dispatch immediately, or after the override delay
                  delay = 0;

                  if (hasMatchingOverride) {
                     delay = overrideDelay;
                  }
               } else {
                  // Time remaining until next dispatch is allowed
                  delay = lastDispatchTime + intervalNanos - now;

                  // Apply override delay if applicable
                  if (hasMatchingOverride) {
                     delay = MyUtils.combineDelays(overrideDelay, delay);
                  }
               }

               scheduled = true;

               // A delay of 0 runs in the pool at once; a positive delay goes to the handler
               // thread.
               dispatcher.schedule(dispatchRunnable, delay);
               accepted = true;
            }
         }

         // Refresh fallback schedule
         refresh();
      } // End synchronized(lock)

      return accepted;
   }

   // ========================================
   // Runnable Execution Helper
   // ========================================

   /**
    * Receives the dispatched values of a {@link CurbedBuffer} and runs its scheduled work.
    *
    * @param <T> the type of value to dispatch
    * @see #offer(Object)
    * @see #touch(long, TimeUnit)
    */
   public abstract static class Dispatcher<T> {

      // ========================================
      // Abstract Methods (Must Implement)
      // ========================================
      protected final AtomicReference<Handler> handler = new AtomicReference<>(null);

      /**
       * Dispatches a value to its destination.
       *
       * <p>Called outside of the buffer lock.
       *
       * @param value             the value to dispatch
       * @param dispatchTimestamp when this update was dispatched (in nanoseconds)
       */
      protected abstract void dispatch(final T value, final long dispatchTimestamp);

      /**
       * Removes the pending callbacks of a Runnable.
       *
       * @param runnable the Runnable whose pending callbacks are removed
       */
      protected void post(final Runnable runnable) {
         // Only removes pending callbacks; it never runs the Runnable.
         postImmediate(runnable);
      }

      /**
       * Removes the pending callbacks of a Runnable from the shared handler thread.
       *
       * @param runnable the Runnable whose pending callbacks are removed
       */
      protected void postImmediate(final Runnable runnable) {
         // Affects only handler-thread callbacks; runs already handed to the pool are not removed
         // here.
         handlerThread.removeCallbacksOn(runnable, handler);
      }

      /**
       * Schedules a Runnable to run after the specified delay.
       * <p>
       * A positive delay runs on the shared handler thread; otherwise the Runnable runs in the
       * thread pool, guarded by a staleness token.
       *
       * @param runnable the Runnable to schedule
       * @param delay    the delay duration (nanos)
       */
      protected void schedule(final Runnable runnable, final long delay) {
         // Zero or negative delays skip the handler thread and go to the pool.
         if (delay > 0) {
            postDelayed(runnable, delay);
            return;
         }

         // Generate monotonically increasing sequence number for this scheduling
         final long token = sequenceCounter.getAndIncrement();

         // Get or create token tracker for this specific Runnable
         final AtomicLong count;
         synchronized (tokenCounts) {
            // Keyed by hashCode, so Runnables with equal hashCodes share one tracker. The map is
            // not thread-safe, hence the lock.
            final int hashCode = runnable.hashCode();

            AtomicLong ref = tokenCounts.get(hashCode);
            if (ref == null) {
               ref = new AtomicLong(token);
               tokenCounts.put(hashCode, ref);
            }
            count = ref;
         }

         // Wrap in staleness checker and execute in pool
         runPooled(new Runnable() {
            @Override
            public void run() {
               // Execute only if this is still the most recent scheduling
               if (MyUtils.isLatest(count, token)) {
                  // Runs only if MyUtils.isLatest accepts this token for the Runnable's tracker.
                  runnable.run();
               }
            }
         }, delay);
      }

      protected void postDelayed(final Runnable runnable, final long delay) {
         handlerThread.postDelayedOn(runnable, UnitConverter.nanosToMillisLong(delay), handler);
      }

      /**
       * Executes a Runnable in the shared thread pool.
       *
       * @param runnable the Runnable to execute
       * @param delay    the delay duration (not used)
       */
      protected void runPooled(final Runnable runnable, final long delay) {
         // The delay is ignored; the task runs as soon as the pool takes it, or on the calling
         // thread.
         runInPool(runnable);
      }
   }
}
