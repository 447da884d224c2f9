/*
 * Logs every throwable that escapes a thread as fatal, then passes it to the default handler that
 * was in place before install() ran.
 */
package app.tracking;

import app.log.DebugLog;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler
{
    private static volatile Thread.UncaughtExceptionHandler previousHandler;

    public static void install()
    {
        try
        {
            // Saved before replacing it so that uncaughtException can chain to it.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        DebugLog.logFatal(e);

        if (previousHandler != null)
        {
            previousHandler.uncaughtException(t, e);
        }
    }
}
