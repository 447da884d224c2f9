/*
 * Turns changes in GPS level and recording state into spoken announcements and mode switches.
 * update() refreshes the latest snapshot from TrackingManager and compares it with the snapshot of
 * the last handled state. On a change it offers a code to the buffered announcer or sets a mode,
 * then copies latest into announced so each change is handled once. reset() aligns both snapshots
 * without announcing anything.
 */
package app.tracking;

import com.dorvero.urbanbiker.R;

import app.collect.CurbedBuffer;

import java.util.concurrent.TimeUnit;

/**
 * Class that announces GPS status
 */
class GpsStatusAnnouncer
{
	private final StatusSnapshot latest = new StatusSnapshot();
	private final StatusSnapshot announced = new StatusSnapshot();

	/**
	 * Offered codes are dispatched through TrackingManager.postImmediate; code 2 is spoken only if
	 * GPS is still enabled when it is dispatched.
	 */
	protected final CurbedBuffer<Integer> announcer = new CurbedBuffer<Integer>(2500, TimeUnit.MILLISECONDS, new CurbedBuffer.Dispatcher<Integer>()
	{
		@Override
		protected void runPooled(Runnable action, long nOldItems)
		{
			TrackingManager.postImmediate(action);
		}

		@Override
		public void dispatch(Integer item, long itemCount)
		{
			if (null != item)
			{
				switch (item)
				{
					case 1:
						TrackingManager.setMode(1);
						TrackingManager.announceResource(R.string.speechTrackingGpsOk, 8);
						break;

					case 2:
						if (TrackingManager.isGpsEnabled())
						{
							TrackingManager.setMode(2);
							TrackingManager.announceResource(R.string.speechTrackingGpsWeak, 8);
						}
						break;
				}
			}
		}
	});

	//////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Run the announcer when GPS state changes
	 */
	public synchronized void update()
	{
		latest.refresh();

		if (StatusSnapshot.getGpsLevel(this.latest) != StatusSnapshot.getGpsLevel(this.announced))
		{
			if (! TrackingManager.isAnnouncementSuppressed())
			{
				switch (StatusSnapshot.getGpsLevel(latest))
				{
				case 0:
				case 2:
					// Code 2 is offered only on a fall from level 1, so a move between levels 0
					// and 2 stays silent.
					if (StatusSnapshot.getGpsLevel(announced) == 1)
					{
						announcer.offer(2);
					}
					break;
				case 1:
					announcer.offer(1);
					break;
				}
			}
		}

		if (StatusSnapshot.isGpsEnabled(this.latest) != StatusSnapshot.isGpsEnabled(this.announced))
		{
			if (StatusSnapshot.isGpsEnabled(latest))
			{
				TrackingManager.setMode(3);
			}
			else
			{
				TrackingManager.setMode(4);
			}
		}

		TrackingManager.notifyDataChanged();

		// Copied even when announcements were suppressed, so a suppressed change is never
		// announced later.
		latest.copyTo(this.announced);
	}

	public synchronized void reset()
	{
		latest.refresh();
		latest.copyTo(this.announced);
	}

	private static class StatusSnapshot
	{
		private volatile int gpsLevel;
		private volatile boolean gpsEnabled;

		{
			gpsLevel = 0;
			gpsEnabled = false;
		}

		static int getGpsLevel(StatusSnapshot ws)
		{
			return ws.gpsLevel;
		}

		static boolean isGpsEnabled(StatusSnapshot ws)
		{
			return ws.gpsEnabled;
		}

		public synchronized void copyTo(StatusSnapshot dest)
		{
			if (null != dest)
			{
				dest.gpsLevel = this.gpsLevel;
				dest.gpsEnabled = this.gpsEnabled;
			}
		}

		public synchronized void refresh()
		{
			final int level = TrackingManager.getProgress();

			// A progress of 100 keeps the previous level, so it never counts as a level change.
			if (level != 100)
			{
				this.gpsLevel = level;
			}

			this.gpsEnabled = TrackingManager.hasActiveRecord();
		}
	}
}
