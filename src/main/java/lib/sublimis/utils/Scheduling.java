package lib.sublimis.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs jobs after a delay: runDelayed on the main thread, runDispatch on a background thread.
 */
public final class Scheduling
{
    /** A job that a scheduler runs. */
    public interface Job extends lib.sublimis.utils.Job
    {
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler dispatchHandler;

    private Scheduling()
    {
    }

    private static synchronized Handler getDispatchHandler()
    {
        if (dispatchHandler == null)
        {
            final HandlerThread thread = new HandlerThread("Scheduling");
            thread.start();
            dispatchHandler = new Handler(thread.getLooper());
        }
        return dispatchHandler;
    }

    /** Runs the job on the main thread after the delay; a null job is ignored. */
    public static void runDelayed(final Job job, final long delayNanos)
    {
        if (job != null)
        {
            mainHandler.postDelayed(job, Math.max(0L, delayNanos / 1_000_000L));
        }
    }

    /** Runs the job on the dispatch thread after the delay; a null job is ignored. */
    public static void runDispatch(final Job job, final long delayNanos)
    {
        if (job != null)
        {
            getDispatchHandler().postDelayed(job, Math.max(0L, delayNanos / 1_000_000L));
        }
    }
}
