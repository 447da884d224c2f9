/*
 * WorkManager worker that copies the tracks directory into the user-chosen storage tree.
 * enqueueTrackArchive appends it to the "UserDataTransfer" unique chain, and
 * TracksArchiveTransferWorker also chains it after a folder transfer with isCompound set to true.
 * In that compound case it reports progress through TracksArchiveTransferWorker.reportProgress and
 * adds its totals to the stored TransferStats. A stop request becomes a retry, and failures and
 * exceptions retry until the attempt count reaches 5, after which success is returned. Activities
 * are notified after every run.
 */
package com.dorvero.urbanbiker.storage;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.storage.TracksArchiveTransferWorker.TransferStats;

import app.collect.CacheDocumentFile;
import app.collect.UnitConverter;
import app.util.DocumentOps;
import app.util.DocumentOps.CopyOptions;
import app.util.DocumentOps.CopyResult;
import app.util.DocumentOps.ProgressListener;
import app.log.DebugLog;
import app.tracking.TrackingManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class TrackArchiveWorker extends Worker
{
	public TrackArchiveWorker(
		@NonNull Context context,
		@NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}
	
	
	public static void enqueueTrackArchive()
	{
		// Linear backoff of 10 seconds, so later retries wait about 10, 20, 30 seconds and so on.
		final OneTimeWorkRequest trackArchiveWork = 
		new OneTimeWorkRequest.Builder(TrackArchiveWorker.class)
		.setBackoffCriteria(BackoffPolicy.LINEAR, 10 * DateUtils.SECOND_IN_MILLIS, TimeUnit.MILLISECONDS)		
		.build();
		
		// APPEND queues this behind any work under the same name, which the folder transfer also
		// uses, so the two never run at once.
		WorkManager.getInstance(App.getAppContext())
		.enqueueUniqueWork("UserDataTransfer", ExistingWorkPolicy.APPEND, trackArchiveWork);
	}
	
	
	
	@NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
		ListenableWorker.Result ret = ListenableWorker.Result.success();
        
		// False when enqueued on its own, which skips all statistics handling.
		final boolean isCompound = getInputData().getBoolean("isCompound", false);

        try
        {	
        	final Uri dest = AppPrefs.getStorageTracksUri();
        	
        	// With no storage Uri, destination or source, the run ends as success without copying.
        	if (dest != null)
        	{
        		final CacheDocumentFile destDocumentFile = CacheDocumentFile.fromTree(getApplicationContext(), dest);
        		final File sourceFile = ChartStorage.getTracksDir();
        		
				if (destDocumentFile != null && sourceFile != null)
				{
					final long tic = MyUtils.nanoTime();
					
					// Get the statistics
					final TransferStats stats = isCompound ? AppPrefs.getStorageTransferInfo() : null;
					
					DebugLog.logIfEnabled("TrackTransfer: START");
					
					// Cancellation support
					final MyUtils.CancelSignal cancelSignal = 
					new MyUtils.CancelSignal()
					{
						@Override
						public boolean isCancelled() 
						{	
							// The copy stops on either its own cancel signal or a stop request for
							// this worker.
							return super.isCancelled() || TrackArchiveWorker.this.isStopped();
						}
					};
					
					// Report progress back
					final TransferStats statsRef = stats;
			        
			        final ProgressListener listener = 
			        new ProgressListener()
			        {
			    		@Override
						public void onProgress(MyUtils.Progress progress) 
			    		{
			    			// Progress is saved only when the count is a multiple of 5, not on
			    			// every callback.
			    			if (progress.count % 5 == 0)
			    			{
				    			if (isCompound)
				    			{
				    				TracksArchiveTransferWorker.reportProgress(statsRef, progress, tic);
				    			}
			    			}
						}        		
			        };

			        // Get the existing children of the destination
					final List<CacheDocumentFile> oldChildren = FileUtils.listFiles(destDocumentFile, null);
			        
			        // Copy from the source to the destination
					final CopyOptions copyOptions = new CopyOptions(CacheDocumentFile.fromFile(sourceFile), destDocumentFile);
					// The destination's existing children are given to the copy.
					copyOptions.children = oldChildren;
					copyOptions.cancelSignal = cancelSignal;
					copyOptions.listener = listener;
					
					final CopyResult result = DocumentOps.copyForced(copyOptions);
					
					// If compare was success
					if (result.allMatched() && !isStopped())
					{
						if (isCompound)
						{
							// Mark as successful if no status is set yet
							if (stats.status == -1L)
							{
								 // A status of 0 left by a failed folder transfer is kept, so the
								 // combined record still shows failure.
								 stats.status = 1L;
							}
							
							// Last timestamps
							stats.date = MyUtils.currentTimeMillis();
							// Seconds are added to the transfer's running total, for example 12.5
							// stored plus 3.0 gives 15.5.
							stats.duration += UnitConverter.nanosToSeconds(MyUtils.nanoTime() - tic);
							stats.total += result.total;
							stats.count += result.matchedFiles.size();
							stats.bytes += result.bytes;
							
							// Save transfer settings
							AppPrefs.setStorageTransferInfo(stats);
						}
						
						DebugLog.logIfEnabled("TrackTransfer: SUCCESS");
					}
					// If cancelled
					else if (isStopped())
					{
						// A stopped worker always retries, whatever the attempt count.
						ret = ListenableWorker.Result.retry();
						
						DebugLog.logIfEnabled("TrackTransfer: STOPPED, RETRY");
					}
					// If failed fewer than five times
					else if (getRunAttemptCount() < 5)
					{
						// Attempts 0 to 4 retry; from attempt 5 the default success is returned
						// and the chain ends.
						ret = ListenableWorker.Result.retry();
						
						DebugLog.logIfEnabled("TrackTransfer: FAIL, RETRY");
					}
				}
        	}
        }
        catch (Exception e)
        {
			// An exception retries like a failed copy, up to attempt 5.
			ret = getRunAttemptCount() < 5 ? ListenableWorker.Result.retry() : ret;
			DebugLog.logIfEnabled("TrackTransfer: EXCEPTION FAIL, RETRY");
			DebugLog.logThrowable(e);
        }
		
		// Reached after every outcome, including exceptions.
		TrackingManager.notifyActivities2();
		
		return ret;
	}
	
	
	
	@Override
	public void onStopped() 
	{
		super.onStopped();
	}
}
