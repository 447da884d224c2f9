/*
 * Holds a Scheduling.Job and a fixed delay in nanoseconds, and each run passes both to
 * Scheduling.runDispatch.
 */
package app.collect;

import lib.sublimis.utils.Scheduling;

public final class DispatchRunnable implements Runnable {
   public final long delayNanos;

   private final Scheduling.Job dispatcher;

   public DispatchRunnable(Scheduling.Job dispatcher, long delayNanos) {
      this.dispatcher = dispatcher;
      this.delayNanos = delayNanos;
   }

   @Override
   public final void run() {
      Scheduling.runDispatch(dispatcher, delayNanos);
   }
}
