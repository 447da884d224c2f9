package app.color;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Closes an executor: no new tasks, then waits for the running and queued ones to finish. An
 * interrupt while waiting stops the tasks at once and keeps the thread's interrupt flag.
 */
public final class ExecutorCloser
{
    private ExecutorCloser()
    {
    }

    public static void close(final ExecutorService executor)
    {
        if (executor == null || executor.isTerminated())
        {
            return;
        }
        executor.shutdown();
        try
        {
            while (!executor.awaitTermination(1L, TimeUnit.DAYS))
            {
                // Keep waiting
            }
        }
        catch (final InterruptedException e)
        {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
