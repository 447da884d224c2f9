/*
 * Moves user data from the previous storage folder to the current one as the first step of a
 * WorkManager chain that then runs TrackArchiveWorker in compound mode. Progress and final totals
 * are kept in a TransferStats saved through AppPrefs, with status -1 while running, 1 on success
 * and 0 on failure. A running flag in AppPrefs is set at the start and cleared only when the
 * worker ends with success, so it stays set across retries. On success the previous folder is
 * cleared, so a later run finds nothing to move and returns at once.
 */
package com.dorvero.urbanbiker.storage;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvero.urbanbiker.App;

import app.collect.CacheDocumentFile;
import app.collect.JsonHelper;
import app.collect.UnitConverter;
import app.util.DocumentOps;
import app.util.DocumentOps.CopyOptions;
import app.util.DocumentOps.CopyResult;
import app.util.DocumentOps.ProgressListener;
import app.log.DebugLog;

import java.util.concurrent.TimeUnit;

import lib.sublimis.utils.MyUtils;

import org.json.JSONObject;

public class TracksArchiveTransferWorker extends Worker
{
	public TracksArchiveTransferWorker(
		@NonNull Context context,
		@NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}
	
	
	public static void enqueueTransfer()
	{
		// Linear backoff of 10 seconds, matching the archive step.
		final WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> transferWorkBuilder = 
		new OneTimeWorkRequest.Builder(TracksArchiveTransferWorker.class)
		.setBackoffCriteria(BackoffPolicy.LINEAR, 10 * DateUtils.SECOND_IN_MILLIS, TimeUnit.MILLISECONDS);
		
		final OneTimeWorkRequest transferWork = 
		transferWorkBuilder.build();
		
		// The archive step is marked compound, so it adds its counts to this transfer's stats.
		final OneTimeWorkRequest archiveWork = 
		new OneTimeWorkRequest.Builder(TrackArchiveWorker.class)
		.setBackoffCriteria(BackoffPolicy.LINEAR, 10 * DateUtils.SECOND_IN_MILLIS, TimeUnit.MILLISECONDS)
		.setInputData(	
			new Data.Builder()
			.putBoolean("isCompound", true).build()
		)
		.build();

		// Transfer then archive, appended under the name that enqueueTrackArchive also uses; the
		// archive runs only once this step finishes with success.
		WorkManager.getInstance(App.getAppContext())
		.beginUniqueWork("UserDataTransfer", ExistingWorkPolicy.APPEND, transferWork)
		.then(archiveWork)
		.enqueue();
	}
	

	public static boolean isTransferRunning()
	{
		// Reads the stored flag, which stays true between retries.
		return AppPrefs.isTransferActive();
	}		
	
	
	
	/**
	 * Each report saves a fresh snapshot, status -1, holding base totals plus progress so far,
	 * without changing the base object. With a base count of 10 and progress.count 5 it saves 15.
	 * Null input saves nothing.
	 */
	public static void reportProgress(TransferStats stats, MyUtils.Progress progress, long tic)
	{
		if (stats != null && progress != null)
		{
			final TransferStats newStats = new TransferStats();
			
			newStats.status = -1L;
			
			newStats.date = MyUtils.currentTimeMillis();
			newStats.duration = stats.duration + UnitConverter.nanosToSeconds(MyUtils.nanoTime() - tic);
			newStats.total = stats.total + progress.total;
			newStats.count = stats.count + progress.count;
			newStats.bytes = stats.bytes + progress.bytes;
			
			AppPrefs.setStorageTransferInfo(newStats);
		}
	}	
	
	
	
	@NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
		ListenableWorker.Result ret = ListenableWorker.Result.success();
        
		final CacheDocumentFile dest = AppPrefs.getStorageFolder();
		final CacheDocumentFile source = AppPrefs.getStorageFolderPrevious();

		// As long as there is change (with no previous folder there is nothing to transfer)
		if (source != null && MyUtils.isDifferent(dest, source))
		{
			// Indicate that transfer is running
			AppPrefs.setStorageTransferStatus(MyUtils.fromBoolean(true));
			
			// Worker result, set during the work
			ListenableWorker.Result intermediateRet = ret;
			
			try
	        {				
				final long tic = MyUtils.nanoTime();
				
				DebugLog.logIfEnabled("UserDataTransfer: START");
				
				final TransferStats stats;
				
				// Get the statistics
				if (getRunAttemptCount() <= 0)
				{
					// The first attempt starts from zero; retries continue from the totals stored
					// by the previous attempt.
					stats = new TransferStats();
				}
				else
				{
					stats = AppPrefs.getStorageTransferInfo();
				}
				
				// Cancellation support
				final MyUtils.CancelSignal cancelSignal = 
				new MyUtils.CancelSignal() 
				{
					@Override
					public boolean isCancelled() 
					{	
						return super.isCancelled() || TracksArchiveTransferWorker.this.isStopped();
					}
				};
					        
				// Report progress back periodically
				final TransferStats statsRef = stats;
				
				final ProgressListener listener = 
				new ProgressListener()
				{
		    		@Override
					public void onProgress(MyUtils.Progress progress) 
		    		{
		    			// Progress is saved only when the count is a multiple of 5.
		    			if (progress.count % 5 == 0)
		    			{
		    				reportProgress(statsRef, progress, tic);
		    			}
					}        		
				};
				
				
				// Forced copy of all children between the source and the destination
				final CopyOptions copyOptions = new CopyOptions(source, dest);
				copyOptions.cancelSignal = cancelSignal;
				copyOptions.listener = listener;
				// Forced copy, whereas the archive worker passes the destination's existing
				// children instead.
				copyOptions.forced = true;
				
				final CopyResult result = DocumentOps.copyForced(copyOptions);
				// True only when every file compared as matching.
				final boolean ok = result.allMatched();
				
				// 1 on success, 0 on failure
				stats.status = ok ? 1L : 0L;
				
				// Last timestamps
				stats.date = MyUtils.currentTimeMillis();
				// The elapsed seconds of this attempt are added to the earlier ones.
				stats.duration += UnitConverter.nanosToSeconds(MyUtils.nanoTime() - tic);
				stats.total += result.total;
				stats.count += result.matchedFiles.size();
				stats.bytes += result.bytes;
				
				// Save transfer settings
				AppPrefs.setStorageTransferInfo(stats);
				
				// If compare was success
				if (ok && !isStopped())
				{
					// Clear the previous storage
					AppPrefs.setStorageUriPrevious(null);
					
					DebugLog.logIfEnabled("UserDataTransfer: SUCCESS");
				}
				// Return RETRY if worker was cancelled
				else if (isStopped())
				{
					// A stopped worker always retries.
					intermediateRet = ListenableWorker.Result.retry();
					
					DebugLog.logIfEnabled("UserDataTransfer: STOPPED, RETRY");
				}
				// Return RETRY if worker failed, but no more than five times
				else if (getRunAttemptCount() < 5)
				{
					// Attempts 0 to 4 retry.
					intermediateRet = ListenableWorker.Result.retry();
					
					DebugLog.logIfEnabled("UserDataTransfer: FAIL, RETRY");
				}
				else
				{
					// From attempt 5 the result is success, so the chain goes on to the archive
					// step even though the status stays 0.
					intermediateRet = ret;
				}
			}
	        catch (Exception e)
	        {
				// An exception retries like a failed copy, up to attempt 5.
				intermediateRet = getRunAttemptCount() < 5 ? ListenableWorker.Result.retry() : ret;
				
				DebugLog.logIfEnabled("UserDataTransfer: EXCEPTION FAIL, RETRY");
				DebugLog.logThrowable(e);
			}
	        finally
	        {
				// The running flag is cleared only on a final success result; on retry it stays
				// set through the backoff wait.
				if (ret.equals(intermediateRet))
				{
		        	// Indicate that transfer ended
		        	AppPrefs.setStorageTransferStatus(MyUtils.fromBoolean(false));
				}
			}
			
			return intermediateRet;
		}
		
		// Nothing to move: success without touching the flag or the stats.
		return ret;
	}
	
	
	
	@Override
	public void onStopped() 
	{
		super.onStopped();
	}	
	
	
	
	
	
	
	// Statistics
	public static class TransferStats
	{			
		/**
		 * -1 while in progress or never set, 1 for success, 0 for failure; duration is in seconds.
		 */
		public long status = -1L;
		
		public long date = 0;
		public long count = 0;
		public long total = 0;
		public long bytes = 0;
		public double duration = 0.0;
		
		
		/**
		 * Missing keys, or a null object, leave the defaults, so fromJson(null) gives status -1
		 * and zero totals.
		 */
		public static TransferStats fromJson(JSONObject json)
		{
			final TransferStats ret = new TransferStats();
			
			if (json != null)
			{
				ret.status = JsonHelper.getLongOr(json, "status", ret.status);
				ret.date = JsonHelper.getLongOr(json, "date", ret.date);
				ret.duration = JsonHelper.getDoubleOr(json, "duration", ret.duration);
				
				ret.count = JsonHelper.getLongOr(json, "count", ret.count);
				ret.total = JsonHelper.getLongOr(json, "total", ret.total);
				ret.bytes = JsonHelper.getLongOr(json, "bytes", ret.bytes);
			}
			
			return ret;
		}
		
		
		/**
		 * Null input gives null rather than an empty object.
		 */
		public static JSONObject toJson(TransferStats stats)
		{
			JSONObject ret = null;
			
			if (stats != null)
			{
				ret = new JSONObject();
				
				JsonHelper.putLong(ret, "status", stats.status);
				JsonHelper.putLong(ret, "date", stats.date);
				JsonHelper.putDouble(ret, "duration", stats.duration);
				
				JsonHelper.putLong(ret, "count", stats.count);
				JsonHelper.putLong(ret, "total", stats.total);
				JsonHelper.putLong(ret, "bytes", stats.bytes);
			}
			
			return ret;
		}
		
		
		/**
		 * True for a fresh object; a failed run with a date set is not unset.
		 */
		public boolean isUnset()
		{
			final boolean ret = (this.status <= 0L) && (this.date <= 0);
			
			return ret;
		}
	}	
}
