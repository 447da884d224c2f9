/*
 * Shows the state of the track storage folder. It displays the last archive transfer's date,
 * status, duration, counts and speed, plus the folder's size and file count, with a button to pick
 * or change the folder. Two DelayedTask loops keep the views current while the screen is visible.
 * transferTask re-renders every second on the UI handler. statsTask scans the folder in a runnable
 * posted through TrackingManager.postDefault and keeps the result in statsResult for the next
 * render. onStart renders once and triggers both loops, and onStop disables them.
 */
package com.dorvero.urbanbiker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.collect.CacheDocumentFile;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.meter.MeterFormatter;
import app.tracking.TrackingManager;
import app.ui.ViewUtils;
import app.util.AppUtils;

import com.dorvero.urbanbiker.storage.AppPrefs;
import com.dorvero.urbanbiker.storage.TracksArchiveTransferWorker;

import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.atomic.AtomicReference;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class ActivityStorage
	extends BaseActivity
{
	private volatile ActionBar actionBar = null;
	private TextView storageButton = null;
	private SwipeRefreshLayout swipeRefresh = null;
	private TextView storageInfo = null;

	/**
	 * Created in onCreate on the main thread, so both task loops post their runs to the main
	 * thread's queue.
	 */
	private Handler handler = null;

	/**
	 * Latest folder stats. The scan runnable in statsTask writes them, and updateStorageViews
	 * reads them. It starts as a fresh StatsResult, and the loading message is shown until hasData
	 * reports data.
	 */
	private final AtomicReference<FileUtils.StatsResult> statsResult = new AtomicReference<FileUtils.StatsResult>(new FileUtils.StatsResult());

	private volatile ServiceConnection serviceConnection8 = null;

	public interface RefreshListener
	{
		void onRefresh(boolean refreshing);
	}

	/**
	 * Lets updateTransferInfo stop the pull-to-refresh spinner after each render.
	 */
	private final RefreshListener refreshListener = new RefreshListener()
	{
		@Override
		public void onRefresh(boolean refreshing)
		{
			setRefreshingState(refreshing);
		}
	};

	/**
	 * onRun posts the first run one second out. Each run renders without the loading text and then
	 * posts itself again 1000 ms later, and onStop removes any pending post. Because run checks
	 * isReady, once the task is disabled a pending run neither renders nor reposts.
	 */
	private final ThreadUtils.DelayedTask transferTask = new ThreadUtils.DelayedTask(0L)
	{
		@Override
		protected void onRun()
		{
			ThreadUtils.postDelayedSafe(handler, this, 1000L);
		}

		@Override
		protected void onStop()
		{
			ThreadUtils.removeSafe(handler, this);
		}

		@Override
		public void run()
		{
			if (this.isReady())
			{
				updateTransferInfo(false);
				ThreadUtils.postDelayedSafe(handler, this, 1000L);
			}
		}
	};

	/**
	 * onRun posts a run right away. Each run hands the folder scan to TrackingManager.postDefault,
	 * and that runnable stores the result and schedules the next run 2500 ms later. The ready
	 * check is repeated inside the posted runnable, so a scan queued before disable is skipped. No
	 * views are touched here; the next render from transferTask picks up the new result.
	 */
	private final ThreadUtils.DelayedTask statsTask = new ThreadUtils.DelayedTask(0L)
	{
		@Override
		protected void onRun()
		{
			ThreadUtils.postSafe(handler, this);
		}

		@Override
		protected void onStop()
		{
			ThreadUtils.removeSafe(handler, this);
		}

		@Override
		public void run()
		{
			if (statsTask.isReady())
			{
				TrackingManager.postDefault(new Runnable()
				{
					@Override
					public void run()
					{
						if (statsTask.isReady())
						{
							CacheDocumentFile documentFile = AppPrefs.getStorageFolder();
							FileUtils.StatsResult result = FileUtils.computeStats(documentFile, null);

							statsResult.set(result);

							ThreadUtils.postDelayedSafe(handler, statsTask, 2500L);
						}
					}
				});
			}
		}
	};

	/**
	 * Called with false from transferTask, and with true from onStart and pull-to-refresh, so the
	 * latter two show the loading text first. The refresh spinner is cleared after every render.
	 */
	private void updateTransferInfo(boolean forceRender)
	{
		updateStorageViews(forceRender);
		refreshListener.onRefresh(false);
	}

	private void setupMenuIcon(Menu menu)
	{
		if (menu != null)
		{
			// Opaque white is passed as the default tint.
			final int color = AppUtils.getInteger(this, R.color.profilesListMenuIconTintColor, Color.WHITE);
			// menu_storage, inflated just before this call, must contain actionInfo, because the
			// result of findItem is used without a null check.
			menu.findItem(R.id.actionInfo).setIcon(getIconDrawable(this, R.drawable.ic_info, color));
		}
	}

	private Drawable getIconDrawable(Context context, int drawableResId, Integer tintColor)
	{
		return TrackingManager.createIconDrawable2(context, drawableResId, tintColor);
	}

	/**
	 * Returns false only while a transfer is running and the configured folder exists and is
	 * readable. With no folder, or an unreadable one, storage counts as available even during a
	 * transfer.
	 */
	private static boolean isStorageAvailable()
	{
		boolean ret = true;

		boolean isTransferNow = TracksArchiveTransferWorker.isTransferRunning();

		if (isTransferNow)
		{
			CacheDocumentFile documentFile = AppPrefs.getStorageFolder();
			if (documentFile != null && documentFile.canRead())
			{
				// Storage is busy while a transfer is running
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * If TrackingManager finds an activity for this one, finishes this task and starts again in a
	 * new task with the original intent, or a plain intent for its class. setFlags replaces any
	 * flags already on the intent. Returns true when a restart happened.
	 */
	public static boolean restartIfNeeded(Activity activity, Intent intent, Bundle savedInstanceState)
	{
		boolean ret = false;

		final Activity otherActivity = TrackingManager.findActivityOfClass(activity);
		if (otherActivity != null)
		{
			ret = true;

			// Finish this one
			activity.finishAndRemoveTask();

			// Re-start with the same intent
			Intent newIntent = null;
			if (intent != null)
			{
				newIntent = intent;
			}
			else
			{
				newIntent = new Intent(activity.getApplicationContext(), activity.getClass());

			}
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(newIntent);
		}

		return ret;
	}

	private void showInfo()
	{
		ActivitySummary.showIconDialog(this,
									   R.string.menuInfo,
									   R.string.dataStorageInfo2,
									   TrackingManager.getTintedDrawable(this, R.drawable.ic_info));
	}

	private void setRefreshingState(boolean refreshing)
	{
		if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(refreshing);
		}
	}

	private void updateStorageViews(boolean forceRender)
	{
		if (forceRender)
		{
			// Enter the loading state
			ViewUtils.setText(storageInfo, R.string.dataStorageStatsLoadingMessage);
		}

		ViewUtils.setEnabled(storageButton, isStorageAvailable());

		final TracksArchiveTransferWorker.TransferStats lastStats = AppPrefs.getStorageTransferInfo();

		// The transfer block stays hidden until a transfer has been recorded.
		if (!lastStats.isUnset())
		{
			// Display the last transfer info
			double duration = lastStats.duration;

			// Status -1 shows as in progress and 1 as success; any other value falls back to
			// retrying.
			int statusResId = R.string.dataStorageTransferRetrying;
			switch ((int) lastStats.status)
			{
				case -1:
				{
					statusResId = R.string.inProgress;
					break;
				}

				case 1:
				{
					statusResId = R.string.success;
					break;
				}
			}

			final String statusInfoFormat = AppUtils.getCachedString(R.string.dataStorageTransferInfoStatus);
			final String statusArg = MyUtils.capitalizeFirst(AppUtils.getCachedString(statusResId));
			String status = String.format(statusInfoFormat, statusArg);

			final String durationInfoFormat = AppUtils.getCachedString(R.string.dataStorageTransferInfoDuration);
			final CharSequence durationArg = MeterFormatter.formatTime(this, duration).text;
			String stringDuration = String.format(durationInfoFormat, durationArg);

			final String countInfoFormat = AppUtils.getCachedString(R.string.dataStorageTransferInfoCount);
			final String countArg1 = MyUtils.formatCount(lastStats.count);
			final String countArg2 = MyUtils.formatCount(lastStats.total);
			String stringCount = String.format(countInfoFormat, countArg1, countArg2);

			String stringSpeed = "";
			// Speeds are computed only for a positive duration; zero or a negative value puts the
			// placeholder in both slots instead of dividing. For example, a count of 40 over a
			// duration of 20 gives 2 as the second argument.
			if (duration > 0.0)
			{
				final String speedInfoFormat = AppUtils.getCachedString(R.string.dataStorageTransferInfoSpeed);
				final double speedArg1 = UnitConverter.nanosToMillis(lastStats.bytes) / duration;
				final double speedArg2 = lastStats.count / duration;
				stringSpeed = String.format(speedInfoFormat, MyUtils.formatDecimal(speedArg1, 3), MyUtils.formatDecimal(speedArg2, 3));
			}
			else
			{
				final String speedInfoFormat = AppUtils.getCachedString(R.string.dataStorageTransferInfoSpeed);
				stringSpeed = String.format(speedInfoFormat, AppUtils.getCachedString(R.string.value_placeholder), AppUtils.getCachedString(R.string.value_placeholder));
			}

			// The date is formatted with the application context rather than this activity.
			ViewUtils.setText((TextView) findViewById(R.id.storageInfoDate), MyUtils.formatDateTime(App.getAppContext(), lastStats.date));
			ViewUtils.setText((TextView) findViewById(R.id.storageInfoStatus), status);
			ViewUtils.setText((TextView) findViewById(R.id.storageInfoDuration), stringDuration);
			ViewUtils.setText((TextView) findViewById(R.id.storageInfoCount), stringCount);
			ViewUtils.setText((TextView) findViewById(R.id.storageInfoSpeed), stringSpeed);

			ViewUtils.setVisible(findViewById(R.id.transferInfo), true);
		}
		else
		{
			ViewUtils.setVisible(findViewById(R.id.transferInfo), false);
		}

		// Without storage access, only the not-set notice is shown. Otherwise the size and count
		// come from the latest statsResult, with the loading text until it has data.
		if (ActivityTracks.hasStorageAccess())
		{
			final FileUtils.StatsResult result = statsResult.get();

			String str = null;

			if (result.hasData())
			{
				final String statsInfoFormat = AppUtils.getCachedString(R.string.dataStorageStatsMessage);

				final String size = MyUtils.formatSize(UnitConverter.nanosToMillis(result.size), 0);
				final String count = MyUtils.formatCount(result.count);

				str = String.format(statsInfoFormat, size, count);
			}
			else
			{
				str = AppUtils.getCachedString(R.string.dataStorageStatsLoadingMessage);
			}

			ViewUtils.setText(storageInfo, str);

			ViewUtils.setVisible(findViewById(R.id.storageSizeInfo), true);
			ViewUtils.setVisible(findViewById(R.id.storageNotSet), false);
		}
		else
		{
			ViewUtils.setVisible(findViewById(R.id.storageSizeInfo), false);
			ViewUtils.setVisible(findViewById(R.id.storageNotSet), true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 104 is the folder pick. A transfer is queued only when handleFolderPickResult
		// accepts the result.
		if (requestCode == 104)
		{
			if (ActivityTracks.handleFolderPickResult(resultCode, data))
			{
				TracksArchiveTransferWorker.enqueueTransfer();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Per standard, replaced by another activity
		if (isFinishing())
		{
			return;
		}

		handler = new Handler();

		// Check for another activity and close-n-restart
		if (restartIfNeeded(this, getIntent(), savedInstanceState))
		{
			// This instance has already been finished in favour of a new task, so none of the
			// setup below runs for it.
			return;
		}

		TrackingManager.registerActivity(this);

		ActivitySettings.initAppState(this);

		ActivityMain.configureSystemBars(this);

		// Set volume control to unconditionally adjust media tone levels
		// This happens when no music is playing and also without
		// waking up the screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the UI
		setContentView(R.layout.activity_storage);

		// Find the toolbar view inside the activity layout
		Toolbar toolbar = findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Applies the same system-bar padding as the settings screen to this layout's topLayout on
		// API 30 and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			final View view = findViewById(R.id.topLayout);
			view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets)
				{
					view.onApplyWindowInsets(insets);

					// Segment the needed insets at will:
					final Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

					view.setPadding(bar.left, bar.top, bar.right, bar.bottom);

					return insets;
				}
			});

			view.requestApplyInsets();
		}

		// Get ready to bind service
		serviceConnection8 = ServiceMain.getNoConnection(this);

		storageButton = findViewById(R.id.storageButton);
		storageInfo = findViewById(R.id.storageInfo);
		swipeRefresh = findViewById(R.id.swipeRefresh);

		ViewUtils.setClickListener(storageButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityTracks.showDataStorage(ActivityStorage.this, true);
			}
		});

		// Set texts
		TextView textView = (TextView) findViewById(R.id.recommendedInfo).findViewById(R.id.infoBoxText);
		// Finds the text view nested inside the recommendedInfo box through its infoBoxText id.
		ViewUtils.setText(textView, R.string.dataStorageInfo1);

		// Set listeners
		if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener
					(new SwipeRefreshLayout.OnRefreshListener()
					{
						@Override
						public void onRefresh()
						{
							// A forced render shows the loading text, fills the views and then
							// stops the spinner.
							updateTransferInfo(true);
						}
					});

			swipeRefresh.setColorSchemeResources(R.color.primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_storage, menu);

		setupMenuIcon(menu);

		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		TrackingManager.removeActivity(this);

		// Clean up
		ServiceMain.unbindNoop(this, serviceConnection8);
		serviceConnection8 = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int iid = item.getItemId();

		if (iid == R.id.actionInfo)
		{
			showInfo();
			return true;
		}
		else
		if (iid == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Renders once with the loading text, then starts both loops. statsTask runs right away,
		// while transferTask first renders a second later.
		updateTransferInfo(true);
		statsTask.trigger();
		transferTask.trigger();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Disabling both tasks stops their loops while the screen is hidden; onStart triggers them
		// again.
		statsTask.disable();
		transferTask.disable();
	}
}
