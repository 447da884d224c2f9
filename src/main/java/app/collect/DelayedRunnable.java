package app.collect;

import lib.sublimis.utils.Scheduling;

public final class DelayedRunnable implements Runnable {
   /**
    * Delay in nanoseconds, fixed at construction and used on every run.
    */
   public final long delayNanos;

   public DelayedRunnable(Scheduling.Job dispatcher, long delayNanos) {
      this.delayNanos = delayNanos;
   }

   @Override
   public final void run() {
      Scheduling.runDelayed(null, delayNanos);
   }
}
