/*
 * Starts AsyncTask instances on the parallel or serial executor, making sure executeOnExecutor
 * runs on the main thread by posting through TrackingManager when called from elsewhere. Both
 * factory methods build a task, from Runnables or from a TaskCallbacks object, and start it at
 * once.
 */
package app.util;

import android.os.AsyncTask;

import app.collect.ThreadUtils;
import app.log.DebugLog;
import app.tracking.TrackingManager;

public class AsyncTasks
{
	/**
	 * AsyncTask must be started on the main thread. Calls from other threads are posted, so the
	 * task may start after this returns.
	 */
	public static void executeParallel(final AsyncTask<Void, ?, ?> task)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Allow multiple requests to work in parallel
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		};

		if (ThreadUtils.isMainThread())
		{
			r.run();
		}
		else
		{
			TrackingManager.postToUi(r);
		}
	}



	public static void executeSerial(final AsyncTask<Void, ?, ?> task)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Let the requests wait its turn
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
				catch (Exception e)
				{
					DebugLog.logThrowable(e);
				}
			}
		};

		if (ThreadUtils.isMainThread())
		{
			r.run();
		}
		else
		{
			TrackingManager.postToUi(r);
		}
	}



	/**
	 * The returned task is already scheduled on the parallel executor; executing it again would
	 * throw.
	 */
	public static AsyncTask<Void, Void, Void> createRunnableTask(final Runnable onStartTask, final Runnable backgroundTask, final Runnable onFinishTask)
	{
		AsyncTask<Void, Void, Void> ret = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected void onPreExecute()
			{
				ThreadUtils.runSafe(onStartTask);
			}



			@Override
			protected Void doInBackground( Void... param )
			{
				ThreadUtils.runSafe(backgroundTask);

				return null;
			}



			@Override
			protected void onPostExecute(Void result)
			{
				ThreadUtils.runSafe(onFinishTask);
			}
		};

		executeParallel( ret );
		return ret;
	}



	/**
	 * Null callbacks return null and start nothing. The task runs on the serial executor, so it
	 * waits behind earlier serial tasks.
	 */
	public static AsyncTask<Void, Void, Void> createCallbackTask(final TaskCallbacks callbacks)
	{
		AsyncTask<Void, Void, Void> ret = null;

		if (callbacks != null)
		{
			ret = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{
					callbacks.onStart();
				}



				@Override
				protected Void doInBackground( Void... param )
				{
					callbacks.runInBackground();
					return null;
				}



				@Override
				protected void onPostExecute(Void result)
				{
					callbacks.onFinish();
				}
			};

			executeSerial( ret );
		}

		return ret;
	}



	/**
	 * onStart and onFinish run on the main thread; runInBackground runs on a worker thread.
	 */
	public interface TaskCallbacks
	{
		void onStart();
		void onFinish();
		void runInBackground();
	}

}
