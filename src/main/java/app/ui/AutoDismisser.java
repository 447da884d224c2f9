/*
 * Delayed runnable that, when its timer fires on the given handler, dismisses the set dialog and
 * closes the set drawer, then forgets both. start() arms or re-arms the timer and stop() cancels
 * it; handler errors are swallowed.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.drawerlayout.widget.DrawerLayout;

import app.collect.ThreadUtils;

public class AutoDismisser implements Runnable
{
	private final Handler handler;
	private volatile long delayMillis = 3000;
	private volatile Dialog dialog = null;
	private volatile DrawerLayout drawer = null;

	public AutoDismisser(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Removing pending posts first means repeated start() calls restart the countdown instead of
	 * queuing several runs.
	 */
	private void schedule()
	{
		try
		{
			if (handler != null)
			{
				handler.removeCallbacks(this);
				handler.postDelayed(this, delayMillis);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void cancel()
	{
		try
		{
			if (handler != null)
				handler.removeCallbacks(this);
		}
		catch (Exception e)
		{
		}
	}

	public void start()
	{
		schedule();
	}

	/**
	 * Non-positive delays are ignored; a new delay only affects the next schedule.
	 */
	public AutoDismisser setDelay(long millis)
	{
		if (millis > 0)
			delayMillis = millis;

		return this;
	}

	public synchronized void setDialog(Dialog d)
	{
		dialog = d;
	}

	public synchronized void setDrawer(DrawerLayout d)
	{
		drawer = d;
	}

	/**
	 * Only takes effect if a dialog was set beforehand.
	 */
	public AutoDismisser setDismissAction(final Runnable rr)
	{
		if (dialog != null)
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					ThreadUtils.runSafe(rr);
				}
			});

		return this;
	}

	public void stop()
	{
		cancel();
	}

	@Override
	public synchronized void run()
	{
		try
		{
			ViewUtils.dismiss(dialog);
			ViewUtils.close(drawer);

			dialog = null;
			drawer = null;
		}
		catch (Exception e)
		{
		}
	}
}
