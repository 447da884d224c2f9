/*
 * Provides thread helpers for an Android app: wrappers around Handlers, locks, semaphores and
 * sleeps that accept nulls and log or swallow failures, plus small classes for timed waiting, rate
 * limiting and background execution. LooperThread runs posted work on a HandlerThread that starts
 * on first use, can quit itself when idle, and starts again on the next post. OneShotTask,
 * ExecutorTask and ThreadPool run work on ThreadPoolExecutors that either discard or report jobs
 * they cannot take. TimeGate, ThrottledRunner, ThrottleGate and DelayedTask compare nanoTime
 * stamps to decide whether an action may happen now. Sleeps go through sleepFor, which waits on a
 * Condition of a lock that belongs to the calling thread.
 */
package app.collect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.color.ExecutorCloser;
import app.integral.Smoothing;
import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

import static app.collect.UnitConverter.msToNs;
import static app.log.DebugLog.logThrowable;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static lib.sublimis.utils.MyUtils.hasElapsed;
import static lib.sublimis.utils.MyUtils.nanoTime;

/**
 * Holds only static helpers and nested types; there is no instance state.
 */
public class ThreadUtils
  {
  /**
   * Subclasses supply isDone(). waitFor then sleeps in slices of at most 100 ms until the
   * condition holds or the requested time is nearly used up, so a true condition is seen within
   * one slice rather than only at the end.
   */
  public static abstract class TimedWaiter
    {
    /**
     * 10 ms in nanoseconds. A remaining time at or above this is cut by half of it (5 ms) before
     * sleeping; a shorter remaining time is slept in full.
     */
    private static final long shortWait = UnitConverter.msToNs(10L);
    /**
     * Caps one slice at 100 ms, which bounds how late a change in isDone() is noticed.
     */
    private static final long longWait = UnitConverter.msToNs(100L);


    protected abstract boolean isDone();

    /**
     * Returns early only when isDone() is true. Any exception, including one thrown by isDone(),
     * ends the wait silently. A zero or negative ms does not sleep at all.
     */
    public void waitFor(final long ms)
      {
      try
        {
        final long startedOn = MyUtils.nanoTime();
        final long totalNanos = ms * 1_000_000L;
        long waitNanos = totalNanos;

        long waited;

        // Stops once 0.5 ms or less remains, or isDone() holds. Example: ms = 50 gives totalNanos
        // 50,000,000; the first pass subtracts 5,000,000 before the Math.min step. Below 10 ms
        // the remainder is slept in full.
        while (!isDone() && waitNanos > 500_000)
          {
          if (waitNanos >= shortWait)
            {
            //Reduce actual wait time for higher precision
            waitNanos -= shortWait / 2L;

            waitNanos = Math.min(waitNanos, longWait);
            }

          sleepFor(waitNanos, NANOSECONDS);

          // The remaining time is recomputed from the start stamp, not by subtracting the slice,
          // so oversleeping in one pass shortens the next. Continuing the example: if the 45 ms
          // slice really takes 46 ms, 4 ms remain and are slept in full.
          waited = MyUtils.nanoTime() - startedOn;

          waitNanos = totalNanos - waited;
          }
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }



  /**
   * One ReentrantLock per thread, created on first use by threadLock(). sleepFor waits on a
   * Condition of this lock, so sleeping threads never contend for a shared lock.
   */
  private static final ThreadLocal<ReentrantLock> lockHolder = new ThreadLocal<>();


  /**
   * Blocks until a permit is taken; a null semaphore is ignored. If the thread is interrupted, the
   * interrupt flag is set again and the permit is still taken uninterruptibly, so on return the
   * caller owns one permit and must release it.
   */
  public static void acquire(final Semaphore semaphore)
    {
    if (null != semaphore)
      {
      try
        {
        semaphore.acquire();
        }
      catch (final InterruptedException ie)
        {
        Thread.currentThread().interrupt();
        semaphore.acquireUninterruptibly();
        }
      }
    }

  /**
   * Lets a repeated boolean signal through only after it has kept the same value for a while: 8 s
   * in general, or 2 s when the subclass's isStable() agrees. A change of value restarts the
   * window, so timing always counts from the latest change.
   */
  public static abstract class ThrottleGate
    {
    private final long minInterval = UnitConverter.sToNs(8.0);
    private final long slack = UnitConverter.sToNs(2.0);
    private volatile boolean lastValue = false;
    /**
     * Time of the last value change, or Long.MIN_VALUE before the first update and after reset().
     * updateAt checks it with Smoothing.isValidTime before using it.
     */
    private volatile long lastTime = Long.MIN_VALUE;


    protected abstract boolean isStable();

    public synchronized boolean update(final boolean value)
      {
      return updateAt(value, nanoTime());
      }

    /**
     * Takes now from the caller, so callers can supply their own stamps as long as all of them
     * come from one clock. Returns whether the gate passes at now, and always records value as the
     * latest value.
     */
    public synchronized boolean updateAt(final boolean value, final long now)
      {
      // handle init or source change
      if (!Smoothing.isValidTime(lastTime) || value != lastValue)
        lastTime = now;

      // isStable() is called only when the 8 s window has not yet passed and the 2 s window has,
      // because || and && short-circuit.
      final boolean canPass = hasElapsed(now, lastTime, minInterval)
              || (hasElapsed(now, lastTime, slack) && isStable()); // early if happy

      lastValue = value; // update state

      return canPass;
      }

    /**
     * Makes the next update restart the window whatever its value; lastValue is kept.
     */
    public synchronized void reset()
      {
      lastTime = Long.MIN_VALUE;
      }
    }

  /**
   * Returns runnable as given, null included, with no exception handling around it.
   */
  public static Runnable passThrough(final Runnable runnable)
    {
    return runnable;
    }

  /**
   * A null runnable does nothing, and an Exception thrown by run() is logged instead of
   * propagating; Errors still propagate. ThreadPool wraps every job this way, so a failing job
   * does not reach the executor's worker.
   */
  public static Runnable wrapSafe(final Runnable runnable)
    {
    return new Runnable()
      {
      @Override
      public void run()
        {
        try
          {
          if (null != runnable)
            {
            runnable.run();
            }
          }
        catch (final Exception e)
          {
          logThrowable(e);
          }
        }
      };
    }

  /**
   * Creates this thread's lock in lockHolder on first use. No other thread ever sees it, so lock()
   * in sleepFor never blocks.
   */
  private static ReentrantLock threadLock()
    {
    ReentrantLock lock = lockHolder.get();
    if (null == lock)
      {
      lock = new ReentrantLock();
      lockHolder.set(lock);
      }

    return lock;
    }

  /**
   * Returns false when handler is null or when posting throws (the exception is logged). Otherwise
   * returns Handler.post's own result, which is false when the target looper is quitting.
   */
  public static boolean postSafe(final Handler handler, final Runnable runnable)
    {
    if (null != handler)
      {
      try
        {
        return handler.post(runnable);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      }

    return false;
    }

  /**
   * Like postSafe for delayed posts, except that a null runnable is also refused with false
   * instead of being passed on.
   */
  public static boolean postDelayedSafe(final Handler handler, final Runnable runnable, final long delayMs)
    {
    if (null != handler && null != runnable)
      try
        {
        return handler.postDelayed(runnable, delayMs);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }

    return false;
    }

  /**
   * Passing null as the token removes every pending callback and message of this handler, not only
   * those tied to one token.
   */
  public static void removeAllSafe(final Handler handler)
    {
    if (null != handler)
      {
      try
        {
        handler.removeCallbacksAndMessages(null);
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * Clears the thread's pending work but does not quit its looper; failures are ignored.
   */
  public static void stopSafe(final LooperThread thread)
    {
    if (null != thread)
      {
      try
        {
        thread.clearPending();
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  public static void removeSafe(final Handler handler, final Runnable runnable)
    {
    if (null != handler)
      {
      try
        {
        handler.removeCallbacks(runnable);
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * Posts through LooperThread.post, which may start the thread. The result and any exception are
   * dropped.
   */
  public static void postTo(final LooperThread thread, final Runnable runnable)
    {
    if (null != thread)
      {
      try
        {
        thread.post(runnable);
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * Blocks until a marker posted now has run on the handler's thread, so work already due there
   * has finished. It posts a marker that sets a flag and polls the flag every 10 ms. Returns at
   * once if handler is null or refuses the post. Must not be called on the handler's own thread,
   * because the marker could then never run.
   */
  public static void waitForHandler(final Handler handler)
    {
    if (null != handler)
      {
      try
        {
        final AtomicBoolean isDone = new AtomicBoolean(false);

        final Runnable waiter = new Runnable()
          {
          @Override
          public void run()
            {
            isDone.set(true);
            }
          };

        if (handler.post(waiter))
          {
          while (!isDone.get())
            ThreadUtils.sleepSafe(10L);
          }
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * True when the calling thread's Looper is the same object as the one MyUtils.mainLooper()
   * returns.
   */
  public static boolean isMainThread()
    {
    return ((Looper.myLooper() == MyUtils.mainLooper()));
    }

  public static void lockSafe(final Lock lock)
    {
    lock.lock();
    }

  /**
   * Backs off instead of blocking on the second lock, so a thread that takes the two locks in the
   * other order can proceed. lock1 is held while lock2 is tried for 1 ms; on failure lock1 is
   * released and the attempt repeats. A 1 ms sleep follows every attempt, the successful one
   * included. If one lock is null only the other is taken; if both are null nothing is. Release
   * with unlockBoth.
   */
  public static void lockBoth(final Lock lock1, final Lock lock2)
    {
    if (null != lock1 && null != lock2)
      {
      boolean locked = false;

      while (!locked)
        {
        lock1.lock();

        try
          {
          // An interrupt during the timed try counts as a failed attempt, and the loop goes on.
          locked = lock2.tryLock(1, MILLISECONDS);
          }
        catch (final Exception e)
          {
          // Ignore
          }
        finally
          {
          if (!locked)
            lock1.unlock();
          }

        sleepSafe(1);
        }
      }
    else if (null != lock1)
      {
      lock1.lock();
      }
    else if (null != lock2)
      {
      lock2.lock();
      }
    }

  /**
   * Returns false for a null lock, when the lock is held elsewhere, or when tryLock throws.
   */
  public static boolean tryLockNow(final Lock lock)
    {
    if (null != lock)
      {
      try
        {
        return lock.tryLock(0, SECONDS);
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }

    return false;
    }

  /**
   * Waits up to duration for lock. An interrupt or any other exception is reported as false, so
   * callers cannot tell a timeout from an interruption.
   */
  public static boolean tryLockFor(final Lock lock, final long duration, final TimeUnit timeUnit)
    {
    if (null != lock)
      {
      try
        {
        return lock.tryLock(duration, timeUnit);
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }

    return false;
    }

  public static void releaseSemaphore(final Semaphore semaphore)
    {
    if (null != semaphore)
      {
      try
        {
        semaphore.release();
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * Runs on the calling thread. A null runnable is skipped, and an Exception is logged, not
   * rethrown.
   */
  public static void runSafe(final Runnable runnable)
    {
    if (null != runnable)
      {
      try
        {
        runnable.run();
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      }
    }

  /**
   * An interrupt ends the sleep early, and the exception is swallowed.
   */
  public static void sleepSafe(final long time)
    {
    try
      {
      Thread.sleep(time);
      }
    catch (final Exception e)
      {
      /* Ignore */
      }
    }


  public static void sleepMillis(final long millis)
    {
    sleepFor(millis, MILLISECONDS);
    }

  /**
   * Sleeps by awaiting a fresh Condition of the per-thread lock. It loops on the remaining time
   * returned by awaitNanos, so an early or spurious wakeup resumes the wait. Nothing signals these
   * conditions, so only the timeout or an interrupt ends the wait; an interrupt ends it early and
   * is swallowed. A zero or negative duration returns at once.
   */
  public static void sleepFor(final long duration, final TimeUnit timeUnit)
    {
    final ReentrantLock lock = threadLock();
    // A Condition can only be awaited while its lock is held, so the lock is taken first.
    lock.lock();

    try
      {
      final Condition condition = lock.newCondition();
      long nanos = timeUnit.toNanos(duration);

      while (nanos > 0)
        nanos = condition.awaitNanos(nanos);
      }
    catch (final Exception e)
      {
      /* Ignore */
      }
    finally
      {
      lock.unlock();
      }
    }

  /**
   * Swallows any exception from unlock, such as the one a ReentrantLock throws when the caller
   * does not hold it. This lets it be called on paths where locking may have failed.
   */
  public static void unlockSafe(final Lock lock)
    {
    if (null != lock)
      {
      try
        {
        lock.unlock();
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }
    }

  /**
   * Releases in the same order lockBoth acquires; either lock may be null.
   */
  public static void unlockBoth(final Lock lock1, final Lock lock2)
    {
    unlockSafe(lock1);
    unlockSafe(lock2);
    }

  /**
   * Releases one hold, and only if this thread owns the lock. LooperThread pairs each lockSafe
   * with this call, so each nested reentrant call drops exactly its own hold.
   */
  public static void unlockIfHeld(final ReentrantLock lock)
    {
    if (null != lock && lock.isHeldByCurrentThread())
      {
      lock.unlock();
      }
    }

  /**
   * Blocks a caller until a supplied condition becomes true. It rechecks the condition on each
   * wakeUp() and otherwise every 100 ms.
   */
  public static class WaitLock
    {
    /**
     * When true, waiting on the main thread logs a warning together with the current stack.
     */
    protected volatile boolean waitOnMain = true;


    public WaitLock(final boolean waitOnMain)
      {
      this.waitOnMain = waitOnMain;
      }

    public WaitLock()
      {
      this(true);
      }

    /**
     * notify() wakes only one waiter; any other waiter sees the change on its next 100 ms recheck.
     */
    public synchronized void wakeUp()
      {
      try
        {
        notify();
        }
      catch (final Exception e)
        {
        /* Ignore */
        }
      }

    /**
     * The checker is called while this object's monitor is held; wait() releases the monitor in
     * between so wakeUp() can enter. An exception from the checker, or a null result, counts as
     * not done, and interrupts are ignored, so the only way out is the checker returning true. A
     * null checker returns at once.
     */
    public synchronized void waitUntil(final Callable<Boolean> isDoneChecker)
      {
      if (null != isDoneChecker)
        {
        if (waitOnMain && ThreadUtils.isMainThread())
          {
          DebugLog.logMessage("Warning: Waiting on the main thread.");
          DebugLog.logStackTraceHere();
          }

        while (true)
          {
          try
            {
            if (isDoneChecker.call())
              break;
            }
          catch (Exception e)
            {
            // Ignore
            }

          try
            {
            wait(100);
            }
          catch (InterruptedException ie)
            {
            /* Ignore */
            }
          }
        }
      }
    }

  /**
   * A FutureTask whose get() never throws: a failure, cancellation or interruption is logged and
   * yields null. A task that returns null gives the same result, so the two cases cannot be told
   * apart.
   */
  public static class SafeFuture<V> extends FutureTask<V>
    {
    public SafeFuture(Callable<V> callable)
      {
      super(callable);
      }

    @Override
    public V get()
      {
      V result = null;

      try
        {
        result = super.get();
        }
      catch (Exception e)
        {
        logThrowable(e);
        }

      return result;
      }
    }

  /**
   * Runs posted Runnables on a HandlerThread that starts on first use. When idle quitting is
   * enabled, the thread quits about 70 ms after the latest scheduled work if nothing is queued,
   * and the next post starts a new one. Each public operation takes the reentrant lock, so
   * starting, quitting and posting do not interleave. stopped refuses new posts after shutdown()
   * until resume().
   */
  public static class LooperThread
    {
    /**
     * Extra delay in ms added to each idle-quit check, on top of the delay of the work that
     * scheduled it.
     */
    private static final long quitDelay = 70L;


    protected final ReentrantLock lock = new ReentrantLock();
    protected final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Set by getHandler and getLooper to keep the thread alive while an outside holder may use its
     * Handler or Looper. Cleared only when the thread quits.
     */
    protected volatile boolean paused = false;
    /**
     * thread, looper and handlerRef are set together under lock when a thread starts, and set to
     * null together when it quits.
     */
    protected volatile HandlerThread thread = null;
    protected volatile Looper looper = null;
    protected final AtomicReference<Handler> handlerRef = new AtomicReference<>(null);
    protected final String name;
    protected final boolean keepAlive;
    /**
     * Posted on the thread's own handler as the idle-quit check. Using one shared instance lets
     * scheduleIdleQuit remove the previous check before posting a new one.
     */
    protected final Runnable idleRunnable = new Runnable()
      {
      @Override
      public void run()
        {
        onIdle();
        }
      };


    public LooperThread(final String name)
      {
      this(name, true);
      }

    /**
     * Appending the identity hash gives instances that share a name separate thread names.
     */
    public LooperThread(final String name, final boolean keepAlive)
      {
      StringBuilder builder = new StringBuilder(name);
      builder.append('-');
      builder.append(System.identityHashCode(this));
      this.name = builder.toString();
      this.keepAlive = keepAlive;
      }


    /**
     * Removes all pending work from the referenced handler and detaches it, so later posts through
     * this reference go to a new handler.
     */
    protected static void clearHandler(final AtomicReference<Handler> handlerRef)
      {
      if (null != handlerRef)
        ThreadUtils.removeAllSafe(handlerRef.getAndSet(null));
      }

    /**
     * Starts a HandlerThread if none is running. It rebinds handlerRef when the reference is empty
     * or bound to an older thread's looper, then moves the idle check delayMs + 70 ms ahead.
     * Callers that already hold lock can call it because the lock is reentrant. An external
     * handlerRef lets a caller keep its own Handler on the same looper and clear it on its own.
     */
    protected void ensureStarted(final AtomicReference<Handler> handlerRef, final long delayMs)
      {
      ThreadUtils.lockSafe(lock);

      try
        {
        if (null == thread)
          {
          thread = new HandlerThread(name, Process.THREAD_PRIORITY_DEFAULT);
          thread.start();
          // getLooper() on a started HandlerThread blocks until its looper exists, so looper is
          // set once this returns.
          looper = thread.getLooper();
          // A handler left from a previous thread points at a looper that has quit; its queue is
          // cleared and the handler is dropped.
          clearHandler(handlerRef);
          }

        Handler handler = handlerRef.get();

        if (null == handler || handler.getLooper() != looper)
          {
          clearHandler(handlerRef);
          handlerRef.set(new Handler(looper));
          }

        if (isIdleQuitEnabled())
          scheduleIdleQuit(delayMs);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }
      }

    /**
     * Returns a Handler on the running thread, starting the thread if needed. Setting paused first
     * disables idle quitting, so the returned Handler stays usable until cancelAll or cancelOn
     * forces a quit.
     */
    public Handler getHandler()
      {
      ThreadUtils.lockSafe(lock);

      try
        {
        paused = true;
        ensureStarted(handlerRef, 0L);
        return handlerRef.get();
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }
      }

    /**
     * Same as getHandler, but returns the looper; it also keeps the thread from quitting when
     * idle.
     */
    public Looper getLooper()
      {
      ThreadUtils.lockSafe(lock);

      try
        {
        paused = true;
        ensureStarted(handlerRef, 0L);
        return looper;
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }
      }

    /**
     * Decide whether the thread is allowed to self-quit when idle.
     * Defaults to keepAlive && !paused.
     */
    protected boolean isIdleQuitEnabled()
      {
      // keepAlive enables idle quitting here. An instance built with keepAlive false never quits
      // on its own and stops only through quit(true).
      return keepAlive && !paused;
      }

    /**
     * Called when the idle-quit timer fires.
     * Default behavior: attempt a graceful safe quit.
     */
    protected void onIdle()
      {
      quit(false);
      }

    /**
     * Runs under lock and returns whether the thread was stopped. Without force, it quits only
     * when a thread and a handler exist, idle quitting is enabled, and the handler has no pending
     * messages with what 0, which covers posted Runnables. With force, it quits any running thread
     * after removing its pending work. When it does not quit, the idle check is posted again 70 ms
     * ahead, so checks repeat until a quit succeeds.
     */
    protected boolean quit(final boolean force)
      {
      ThreadUtils.lockSafe(lock);
      boolean quit = false;
      try
        {
        Handler target = handlerRef.get();

        boolean cantQuit = null == thread // Not started yet
                || (!force && null == target)
                || (!force && !isIdleQuitEnabled()) // Must stay alive
                || (!force && target.hasMessages(0)); // Work queued

        if (!cantQuit)
          {
          if (force)
            ThreadUtils.removeAllSafe(target);

          // quitSafely lets messages that are already due run and drops later delayed ones.
          // Clearing the fields means the next post starts a new thread.
          thread.quitSafely();
          thread = null;
          looper = null;
          handlerRef.set(null);
          paused = false;

          quit = true;
          }

        if (!quit)
          scheduleIdleQuit(0L);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }

      return quit;
      }

    /**
     * Marks the instance stopped so later posts are refused. On the first call only, it then waits
     * for the current queue to reach a marker. The wait happens after the lock is released, so
     * queued work that itself locks this object can still run. The thread is not quit, and
     * resume() allows posting again.
     */
    public void shutdown()
      {
      Handler target = null;

      ThreadUtils.lockSafe(lock);

      try
        {
        if (!stopped.getAndSet(true))
          target = handlerRef.get();
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }

      if (null != target)
        ThreadUtils.waitForHandler(target);
      }

    public boolean post(final Runnable runnable)
      {
      return postOn(runnable, handlerRef);
      }

    public boolean postOn(final Runnable runnable, final AtomicReference<Handler> handlerRef)
      {
      return postDelayedOn(runnable, 0L, handlerRef);
      }

    /**
     * Replaces any pending idle check with one due delayMs + 70 ms from now; with no handler,
     * nothing is scheduled. Example: postDelayed with 500 ms schedules the check at 570 ms, after
     * the delayed job is due.
     */
    protected void scheduleIdleQuit(final long delayMs)
      {
      Handler target = handlerRef.get();
      if (null != target)
        {
        ThreadUtils.removeSafe(target, idleRunnable);
        ThreadUtils.postDelayedSafe(target, idleRunnable, delayMs + quitDelay);
        }
      }

    public boolean postDelayed(final Runnable runnable, final long delayMs)
      {
      return postDelayedOn(runnable, delayMs, handlerRef);
      }

    /**
     * Refuses a null runnable, and any post while stopped, by returning false. A null handlerRef
     * means this instance's own reference. The thread is started first, so a post after an idle
     * quit starts it again.
     */
    public boolean postDelayedOn(final Runnable runnable, final long delayMs, AtomicReference<Handler> handlerRef)
      {
      ThreadUtils.lockSafe(lock);

      boolean posted = false;

      try
        {
        if (null != runnable && !stopped.get())
          {
          if (null == handlerRef)
            handlerRef = this.handlerRef;

          ensureStarted(handlerRef, delayMs);

          Handler target = handlerRef.get();

          try
            {
            // A delay of zero or less is posted to run as soon as possible; a positive delay is
            // posted as delayed.
            posted = delayMs <= 0L ? ThreadUtils.postSafe(target, runnable)
                    : ThreadUtils.postDelayedSafe(target, runnable, delayMs);
            }
          catch (final Exception e)
            {
            // If posting throws, an immediate job runs inline on the caller's thread and counts as
            // posted. A delayed job is dropped, and false is returned.
            logThrowable(e); /* Running on this thread. */

            if (delayMs <= 0L) // Best effort!
              {
              runnable.run();
              posted = true;
              }
            }
          catch (final OutOfMemoryError e)
            {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
            // fallback is the same as above.
            logThrowable(e); /* Running on this thread. */

            if (delayMs <= 0L) // Best effort!
              {
              runnable.run();
              posted = true;
              }
            }
          }
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }

      return posted;
      }

    public void cancelAll()
      {
      cancelOn(null);
      }

    /**
     * Clears the given handler reference, if any, then forces the thread to quit, dropping its
     * pending work. cancelAll passes null, so only the forced quit clears this instance's queue.
     * The thread starts again on the next post unless the instance is stopped.
     */
    public void cancelOn(final AtomicReference<Handler> handlerRef)
      {
      ThreadUtils.lockSafe(lock);

      try
        {
        clearHandler(handlerRef);
        quit(true);
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }
      }

    public boolean removeCallbacks(final Runnable runnable)
      {
      return removeCallbacksOn(runnable, handlerRef);
      }

    /**
     * Returns true whenever a handler is present, whether or not runnable was actually queued on
     * it. A null handlerRef or an empty reference gives false.
     */
    public boolean removeCallbacksOn(final Runnable runnable, final AtomicReference<Handler> handlerRef)
      {
      boolean removed = false;

      ThreadUtils.lockSafe(lock);

      try
        {
        final Handler target = null != handlerRef? handlerRef.get(): null;

        if (null != target)
          {
          try
            {
            ThreadUtils.removeSafe(target, runnable);
            removed = true;
            }
          catch (final Exception e)
            {
            logThrowable(e);
            }
          }
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }

      return removed;
      }

    public boolean clearPending()
      {
      return clearPendingOn(handlerRef);
      }

    /**
     * Drops every pending message on the given handler without quitting the thread; true means a
     * handler was present.
     */
    public boolean clearPendingOn(final AtomicReference<Handler> handlerRef)
      {
      boolean cleared = false;

      ThreadUtils.lockSafe(lock);

      try
        {
        final Handler target = null != handlerRef? handlerRef.get(): null;

        if (null != target)
          {
          try
            {
            ThreadUtils.removeAllSafe(target);
            cleared = true;
            }
          catch (final Exception e)
            {
            logThrowable(e);
            }
          }
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }

      return cleared;
      }

    /**
     * Clears only stopped; if the thread quit in the meantime, it starts again on the next post.
     */
    public void resume()
      {
      ThreadUtils.lockSafe(lock);

      try
        {
        stopped.set(false);
        }
      finally
        {
        ThreadUtils.unlockIfHeld(lock);
        }
      }
    }

  /**
   * Runs this Runnable on at most one background thread, created on first use and kept for
   * keepAliveSeconds after its last run. The queue is a SynchronousQueue and there is at most one
   * thread, so execute() while a run is in progress is silently discarded rather than queued;
   * calls made during a run collapse into it.
   */
  public static abstract class OneShotTask implements Runnable
    {
    private volatile ThreadPoolExecutor executor = null;
    private volatile int keepAliveSeconds = 10;


    public OneShotTask(final int keepAliveSeconds)
      {
      this.keepAliveSeconds = keepAliveSeconds;
      }

    /**
     * Synchronized so two first calls cannot build two executors.
     */
    public synchronized void execute()
      {
      try
        {
        if (null == executor)
          {
          executor = new ThreadPoolExecutor(
                  0,                                                       // core thread count
                  1,                                                       // max thread count
                  keepAliveSeconds, TimeUnit.SECONDS,                      // non-core thread idle-timeout (after which it is killed)
                  new SynchronousQueue<Runnable>(),                        // queue
                  new ThreadPool.NamedThreadFactory("UrbanOneShot"),
                  new ThreadPoolExecutor.DiscardPolicy());                 // how to handle rejected jobs (don't wait for available thread)

          // allowCoreThreadTimeOut throws for a zero keep-alive, hence the guard. With zero core
          // threads, the single thread already times out as a non-core thread.
          if (keepAliveSeconds > 0)
            executor.allowCoreThreadTimeOut(true);
          }

        if (null != executor)
          executor.execute(this);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      }
    }

  /**
   * Like OneShotTask, but the bounded queue lets one run wait while another is running. With the
   * default capacity of 1, a call during a run queues one more run, and further calls before that
   * run starts are discarded.
   */
  public static abstract class ExecutorTask implements Runnable
    {
    private volatile ThreadPoolExecutor executor = null;
    private volatile int keepAliveSeconds = 10;
    /**
     * Set in beforeExecute, and cleared in afterExecute only if it still names that thread, so
     * run() can find its own worker.
     */
    protected volatile Thread runningThread = null;
    protected final String threadName;


    public ExecutorTask(final int keepAliveSeconds, final String threadName)
      {
      this.keepAliveSeconds = keepAliveSeconds;
      this.threadName = threadName;
      }

    public ExecutorTask(final int keepAliveSeconds)
      {
      this(keepAliveSeconds, null);
      }

    /**
     * Read once, when the first execute() builds the executor; later changes to the value it
     * returns have no effect.
     */
    protected int queueCapacity()
      {
      return 1;
      }

    public synchronized void execute()
      {
      try
        {
        if (null == executor)
          {
          class TaskExecutor extends ThreadPoolExecutor implements AutoCloseable
            {
            TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                         RejectedExecutionHandler handler)
              {
              super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
              }

            @Override
            protected void afterExecute(Runnable r, Throwable t)
              {
              super.afterExecute(r, t);

              if (ExecutorTask.this.runningThread == Thread.currentThread())
                ExecutorTask.this.runningThread = null;
              }

            @Override
            protected void beforeExecute(Thread t, Runnable r)
              {
              ExecutorTask.this.runningThread = t;

              super.beforeExecute(t, r);
              }

            @Override
            public void close()
              {
              ExecutorCloser.close(this);
              }
            }

          // Threads get a fixed prefix, then -threadName when one is given, then the factory's
          // -thread-N suffix.
          executor = new TaskExecutor(
                  0,                                                       // core thread count
                  1,                                                       // max thread count
                  keepAliveSeconds, TimeUnit.SECONDS,                      // non-core thread idle-timeout (after which it is killed)
                  new ArrayBlockingQueue<Runnable>(queueCapacity()),       // queue
                  new ThreadPool.NamedThreadFactory(
                          "UrbanTwoShots" + (null != threadName? "-" + threadName: "")),
                  new ThreadPoolExecutor.DiscardPolicy());                 // how to handle rejected jobs (don't wait for available thread)

          if (keepAliveSeconds > 0)
            executor.allowCoreThreadTimeOut(true);
          }

        if (null != executor)
          executor.execute(this);
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }
      }
    }

  /**
   * Allows at most one pass per period of the supplied clock. A pass records its time, and the
   * gate stays closed until MyUtils.hasElapsed reports period since then. A forced pass returns
   * true but records a time only if the gate was also open.
   */
  public static class TimeGate
    {
    private volatile long lastTime = Long.MIN_VALUE;

    protected final long period;
    protected final Object gateLock = new Object();


    public TimeGate(final long period)
      {
      this.period = period;
      }

    public boolean tryPass()
      {
      return tryPassAt(MyUtils.nanoTime());
      }

    public boolean tryPassAt(final long currentTime)
      {
      return passAt(currentTime, false);
      }

    /**
     * The first isOpenAt check runs without the lock, so calls on a closed gate stay cheap. The
     * second check, under gateLock, makes sure that when several callers arrive together only one
     * records the pass and gets true from the open gate.
     */
    public boolean passAt(final long currentTime, final boolean forcePass)
      {
      boolean passed = forcePass;

      if (isOpenAt(currentTime))
        {
        synchronized (gateLock)
          {
          try
            {
            if (isOpenAt(currentTime))
              {
              lastTime = currentTime;
              passed = true;
              }
            }
          catch (final Exception e)
            {
            /* Ignore */
            }
          }
        }

      return passed;
      }

    public boolean passNow(final boolean forcePass)
      {
      return passAt(MyUtils.nanoTime(), forcePass);
      }

    protected boolean isOpenAt(long currentTime)
      {
      long lt = lastTime;

      // Open when never passed, when currentTime is earlier than the last pass, or when MyUtils.hasElapsed
      // holds for period.
      return (lt == Long.MIN_VALUE || currentTime < lt || MyUtils.hasElapsed(currentTime, lt, period));
      }

    /**
     * Returns the gate to its never-passed state, so the next tryPass succeeds.
     */
    public void reset()
      {
      synchronized (gateLock)
        {
        try
          {
          lastTime = Long.MIN_VALUE;
          }
        catch (final Exception e)
          {
          /* Ignore */
          }
        }
      }
    }

  /**
   * Runs task on the caller's thread at most once per interval of the caller's clock, or at once
   * through forceRun. markRun records a run without running the task.
   */
  public static class ThrottledRunner
    {
    /**
     * Long.MIN_VALUE marks never run; whether that counts as due is decided by MyUtils.hasElapsed.
     */
    private volatile long lastRun = Long.MIN_VALUE;

    protected final Object lock = new Object();
    protected final long interval;
    protected final Runnable task;


    public ThrottledRunner(final long interval, final Runnable task)
      {
      this.interval = interval;
      this.task = task;
      }

    protected boolean isDue(final long currentTime)
      {
      return MyUtils.hasElapsed(currentTime, lastRun, interval);
      }

    public void reset()
      {
      synchronized (lock)
        {
        try
          {
          lastRun = Long.MIN_VALUE;
          }
        catch (final Exception e)
          {
          /* Ignore */
          }
        }
      }

    public void markRun(final long currentTime)
      {
      synchronized (lock)
        {
        try
          {
          lastRun = currentTime;
          }
        catch (final Exception e)
          {
          /* Ignore */
          }
        }
      }

    public boolean tryRun(final long currentTime)
      {
      return runIfDue(currentTime, false);
      }

    /**
     * Checks whether the task is due without the lock, then again under lock, so only one of
     * several concurrent callers runs it. The run time is stored before task.run(), and the task
     * runs while lock is held, so it never runs concurrently with itself. An exception from the
     * task is swallowed, and the call still returns true.
     */
    protected boolean runIfDue(final long currentTime, final boolean forceRun)
      {
      if (null != task && (forceRun || isDue(currentTime)))
        {
        synchronized (lock)
          {
          boolean ran = false;

          try
            {
            if (forceRun || isDue(currentTime))
              {
              lastRun = currentTime;
              ran = true;
              task.run();
              }
            }
          catch (final Exception e)
            {
            /* Ignore */
            }

          return ran;
          }
        }

      return false;
      }

    public boolean forceRun(final long currentTime)
      {
      return runIfDue(currentTime, true);
      }

    /**
     * The result is discarded; use tryRun to learn whether the task ran.
     */
    public void runNow()
      {
      tryRun(MyUtils.nanoTime());
      }
    }

  /**
   * A task that trigger() arms and that counts as expired once interval ms have passed since then;
   * subclasses act in onRun() and onStop(). All state changes and both callbacks run under lock.
   */
  public static abstract class DelayedTask implements Runnable
    {
    protected final Object lock = new Object();
    private volatile long lastRun = 0L;
    private volatile boolean enabled = true;
    /**
     * Stored in nanoseconds, though the constructor takes milliseconds. Zero or less means the
     * task never expires.
     */
    private final long interval; // ns


    public DelayedTask(final long interval)
      {
      this.interval = msToNs(interval);
      }


    protected abstract void onRun();

    /**
     * True while enabled and not expired; after disable() it stays false until the next trigger().
     */
    public boolean isReady()
      {
      synchronized (lock)
        {
        return enabled && !isExpired();
        }
      }

    public boolean isExpired()
      {
      synchronized (lock)
        {
        return interval > 0 && hasElapsed(nanoTime(), lastRun, interval);
        }
      }

    protected abstract void onStop();

    /**
     * Each trigger first runs onStop() through disable(), then re-enables, stamps the time and
     * runs onRun(). A trigger while already enabled therefore restarts the task, and onStop always
     * comes before onRun. disable() enters the same monitor again, which Java allows for the
     * thread that holds it.
     */
    public void trigger()
      {
      synchronized (lock)
        {
        disable();
        enabled = true;
        lastRun = nanoTime();
        onRun();
        }
      }

    public void disable()
      {
      synchronized (lock)
        {
        enabled = false;
        onStop();
        }
      }
    }

  /**
   * Stores start and end for subclasses; this class neither checks nor uses them.
   */
  public static abstract class RangedCallable<T> implements Callable<T>
    {
    protected final int start, end;


    public RangedCallable(final int start, final int end)
      {
      this.start = start;
      this.end = end;
      }
    }

  /**
   * Wraps one ThreadPoolExecutor, built in the constructor, with coreSize to maxSize threads and a
   * bounded queue. Each job is wrapped with wrapSafe. When the queue is full and all maxSize
   * threads are busy, RejectionHandler throws; submit turns this into false, and submitOrRun into
   * an inline run. closed refuses new work until reopen(), while the executor itself keeps
   * running.
   */
  public static class ThreadPool
    {
    /**
     * Names threads prefix-thread-1, prefix-thread-2 and so on, counting per factory; a null
     * prefix keeps the default factory's names.
     */
    public static class NamedThreadFactory implements ThreadFactory
      {
      protected final int priority = Thread.NORM_PRIORITY;
      protected final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
      protected final AtomicInteger threadCounter = new AtomicInteger(1);
      protected final String namePrefix;


      public NamedThreadFactory(final String namePrefix)
        {
        this.namePrefix = namePrefix;
        }

      @Override
      public Thread newThread(Runnable r)
        {
        Thread newThread = defaultFactory.newThread(r);
        newThread.setPriority(priority);

        if (null != namePrefix)
          newThread.setName(namePrefix + "-thread-" + threadCounter.getAndIncrement());

        return newThread;
        }
      }

    /**
     * Reports a rejected job by throwing RejectedJobException, which extends Throwable rather than
     * Exception and is built without a stack trace. A catch that covers only Exception does not
     * stop it.
     */
    public class RejectionHandler implements RejectedExecutionHandler
      {
      // Throws a checked throwable without declaring it
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> void throwUnchecked(final Throwable throwable) throws T
        {
        // The cast to the type parameter is erased, so any Throwable is rethrown without the
        // compiler requiring it to be declared.
        throw (T) throwable;
        }

      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
        throwUnchecked(new RejectedJobException("Job rejection! ThreadPool: " + poolName, null, false, false));
        }


      public static class RejectedJobException extends Throwable
        {
        public RejectedJobException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
          {
          super(message, cause, enableSuppression, writableStackTrace);
          }
        }
      }


    private final Object lock = new Object();
    private volatile ThreadPoolExecutor executor = null;
    protected volatile int coreSize = 2;
    protected volatile int maxSize = 2;
    protected volatile int keepAliveSeconds = 10;
    protected volatile int queueCapacity = 100;
    protected volatile int taskCount = 0;
    protected final AtomicBoolean closed = new AtomicBoolean(false);
    protected final AtomicLong lastActivity = new AtomicLong(0);
    protected final String poolName;


    /**
     * queueSize bounds the LinkedBlockingQueue; threads beyond coreSize start only once that queue
     * is full.
     */
    public ThreadPool(final int keepAliveSeconds, final int coreSize, final int maxSize,
                      final int queueSize, final String name)
      {
      this.keepAliveSeconds = keepAliveSeconds;
      this.coreSize = coreSize;
      this.maxSize = maxSize;
      this.queueCapacity = queueSize;
      poolName = name;

      createExecutor();
      }

    private void afterSubmit()
      {

      }

    /**
     * Builds the executor only if none exists, and returns this. A failure is logged and leaves
     * executor null, so later submits return false.
     */
    private ThreadPool createExecutor()
      {
      try
        {
        if (null == executor)
          {
          class PoolExecutor extends ThreadPoolExecutor implements AutoCloseable
            {
            PoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                         RejectedExecutionHandler handler)
              {
              super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
              }

            @Override
            protected void beforeExecute(Thread t, Runnable r)
              {
              super.beforeExecute(t, r);
              }

            @Override
            protected void terminated()
              {
              super.terminated();
              }

            @Override
            public void close()
              {
              ExecutorCloser.close(this);
              }
            }

          executor = new PoolExecutor(
                  coreSize,                                                   // core thread count
                  maxSize,                                                    // max thread count
                  keepAliveSeconds,
                  TimeUnit.SECONDS,                                           // non-core thread idle-timeout (after which it is killed)
                  new LinkedBlockingQueue<Runnable>(queueCapacity),           // queue
                  new NamedThreadFactory(poolName),
                  new RejectionHandler());

          // With this set, idle core threads also exit after keepAliveSeconds; the check skips it
          // for a zero keep-alive, which allowCoreThreadTimeOut rejects.
          if (keepAliveSeconds > 0)
            executor.allowCoreThreadTimeOut(true);
          }
        }
      catch (final Exception e)
        {
        logThrowable(e);
        }

      return this;
      }

    /**
     * Falls back to running the job inline on the caller's thread when submit refuses it. It
     * returns false only when the job is null or the pool is closed.
     */
    public boolean submitOrRun(final Runnable job)
      {
      boolean submitted = submit(job);

      if (!submitted && null != job && !closed.get())
        {
        ThreadUtils.wrapSafe(job).run();
        submitted = true;
        }

      return submitted;
      }

    /**
     * Under lock, hands a wrapSafe copy of the job to the executor. Returns false for a null job,
     * a closed pool, a missing executor or a rejection; catching Throwable is what turns
     * RejectedJobException into false.
     */
    public boolean submit(final Runnable job)
      {
      boolean scheduled = false;

      synchronized (lock)
        {
        if (null != job && !closed.get())
          {
          Runnable actual = ThreadUtils.wrapSafe(job);

          try
            {
            if (null != executor)
              {
              executor.execute(actual);
              scheduled = true;
              }

            if (scheduled)
              lastActivity.set(0); // Reset last activity timestamp

            afterSubmit();
            }
          catch (final Throwable e)
            {
            logThrowable(e);
            }
          }
        }

      return scheduled;
      }

    /**
     * Runs all tasks on the pool and blocks until they finish, holding lock the whole time, so
     * submits from other threads wait. Returns null when the pool is closed, has no executor, or
     * the call is interrupted.
     */
    public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks)
      {
      List<Future<T>> futures = null;

      synchronized (lock)
        {
        if (!closed.get() && null != executor)
          {
          try
            {
            futures = executor.invokeAll(tasks);
            }
          catch (InterruptedException e)
            {
            logThrowable(e);
            }
          }
        }

      return futures;
      }

    /**
     * Marks the pool closed. On the first call, it also polls every 10 ms until the queue is
     * empty, while holding lock. Jobs that are already running are not awaited, and the executor
     * is not shut down, so reopen() makes the same pool usable again.
     */
    public void shutdown()
      {
      synchronized (lock)
        {
        if (!closed.getAndSet(true))
          {
          if (null != executor)
            {
            BlockingQueue<Runnable> queue = executor.getQueue();

            while (!queue.isEmpty())
              sleepSafe(10);
            }
          }
        }
      }

    public void reopen()
      {
      synchronized (lock)
        {
        closed.set(false);
        }
      }

    /**
     * Like submit, but the wrapper takes wakeLock on the worker thread just before the job and
     * releases it afterwards; the wake lock is not held while the job waits in the queue. The
     * catch covers only Exception, so a RejectedJobException from a full pool reaches the caller.
     */
    public boolean submitWithWakeLock(final Runnable runnable, final PowerManager.WakeLock wakeLock)
      {
      boolean scheduled = false;

      synchronized (lock)
        {
        if (null != runnable)
          {
          try
            {
            if (!closed.get())
              {
              Runnable actual = new Runnable()
                {
                @Override
                public void run()
                  {
                  boolean gotLock = MyUtils.acquireWakeLock(wakeLock);

                  try
                    {
                    runnable.run();
                    }
                  catch (Exception e)
                    {
                    logThrowable(e);
                    }
                  finally
                    {
                    // The release runs only when MyUtils.acquireWakeLock reported taking the wake lock.
                    if (gotLock)
                      MyUtils.releaseWakeLock(wakeLock);
                    }
                  }
                };

              if (null != executor)
                {
                executor.execute(actual);
                scheduled = true;
                }

              if (scheduled)
                lastActivity.set(0); // Reset last activity timestamp

              afterSubmit();
              }
            }
          catch (final Exception e)
            {
            logThrowable(e);
            }
          }
        }

      return scheduled;
      }
    }
  }
