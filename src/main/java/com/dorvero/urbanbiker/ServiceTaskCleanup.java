/*
 * Runs the app's cleanup as queued background work. startCleanup builds an intent carrying the
 * force flag and enqueues it under job id 100. onHandleWork reads that flag, defaulting to forced,
 * and passes it to runCleanup. runCleanup hands a new thread to AppHelper.runTask and then blocks
 * the worker thread until that thread sets a shared done flag and wakes the waiter. Because of
 * this, the job does not finish before the cleanup does. The cleanup thread always calls
 * ServiceMain.afterCleanup, even when no AppHelper instance exists.
 */
package com.dorvero.urbanbiker;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.dorvero.urbanbiker.model.AppHelper;

import java.util.concurrent.Callable;

import app.collect.ThreadUtils;

import app.log.DebugLog;

public class ServiceTaskCleanup extends JobIntentService
    {

        /**
         * Returns whatever AppHelper.runTask returned, not whether the cleanup completed. It
         * returns false if anything throws before or during the wait.
         */
        private boolean runCleanup(final boolean isForced)
            {
            boolean ok = false;

            try
                {
                final ThreadUtils.WaitLock waiter = new ThreadUtils.WaitLock();

                // A one-element array lets the anonymous Runnable write a flag that the Callable
                // polled by waitUntil can read, since captured locals must be final.
                final boolean[] done = { false };

                ok = AppHelper.runTask(
                        new Thread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                AppHelper app = AppHelper.getInstance();

                                // With no AppHelper instance the cleanup is skipped, but
                                // afterCleanup still runs and the waiter is still woken.
                                if (app != null)
                                    {
                                    app.cleanup(isForced);
                                    }

                                ServiceMain.afterCleanup();

                                // The flag is set before wakeUp so that the condition is already
                                // true when the waiting thread re-checks it.
                                done[0] = true;
                                waiter.wakeUp();
                                }
                            })
                                         );

                // Block until the cleanup task reports completion
                waiter.waitUntil(
                        new Callable<Boolean>()
                            {
                            @Override
                            public Boolean call()
                                {
                                return Boolean.valueOf(done[0]);
                                }
                            }
                        );
                }
            catch (Exception ex)
                {
                // Any exception, including one from the wait itself, is only logged. The method
                // then returns the value of ok as far as it got.
                DebugLog.logThrowable(ex);
                }

            return ok;
            }

        @Override
        protected void onHandleWork(Intent intent)
            {
            // Cleanup is forced when there is no intent or the intent lacks the extra.
            boolean forceCleanup = true;

            if (intent != null)
                {
                forceCleanup = intent.getBooleanExtra(
                        "com.dorvero.urbanbiker.isForced",
                        forceCleanup
                                                     );
                }

            runCleanup(forceCleanup);
            }

        @Override
        public boolean onStopCurrentWork()
            {
            return super.onStopCurrentWork();
            }

        public static void enqueue(Context context, Intent intent)
            {
            // JobIntentService requires the same job id for every enqueue of a given service
            // class, so every caller goes through this single id.
            enqueueWork(context, ServiceTaskCleanup.class, 100, intent);
            }

        public static void startCleanup(Context context, boolean isForced)
            {
            // A null context makes the call do nothing, with no error.
            if (context != null)
                {
                Intent intent = new Intent(context, ServiceTaskCleanup.class);

                intent.setAction("com.dorvero.urbanbiker.ServiceMain.ACTION");
                intent.putExtra("com.dorvero.urbanbiker.COMMAND", 100);
                intent.putExtra("com.dorvero.urbanbiker.isForced", isForced);

                enqueue(context, intent);
                }
            }

    }
