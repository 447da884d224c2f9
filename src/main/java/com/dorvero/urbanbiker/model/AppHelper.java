package com.dorvero.urbanbiker.model;

import app.tracking.TrackingManager;

/**
 * Runs the app's cleanup off the main thread: the tracking controller is finished when the app's
 * task goes away.
 */
public class AppHelper
{
	private static final AppHelper instance = new AppHelper();

	/** The helper, or null before the tracking controller exists. */
	public static AppHelper getInstance()
	{
		return (TrackingManager.peekInstance() != null) ? instance : null;
	}

	/** Starts the task on its own thread (or the given thread itself); false when there is none. */
	public static boolean runTask(Runnable task)
	{
		if (task == null)
		{
			return false;
		}

		final Thread thread = (task instanceof Thread) ? (Thread) task : new Thread(task, "UrbanCleanup");
		thread.start();
		return true;
	}

	public void cleanup(boolean forced)
	{
		TrackingManager.finish(forced);
	}
}
