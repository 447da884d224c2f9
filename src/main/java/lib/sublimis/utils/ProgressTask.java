package lib.sublimis.utils;

import android.os.AsyncTask;

/**
 * A background job that reports its progress: reportProgress hands a snapshot to the UI thread
 * through onProgressUpdate; a parser reports its line position through onProgress.
 */
@SuppressWarnings("deprecation")
public abstract class ProgressTask extends AsyncTask<Void, MyUtils.Progress, Void> implements ProgressCallback
{
    @Override
    public void reportProgress(final MyUtils.Progress progress)
    {
        onProgress(progress);
    }

    public void onProgress(final MyUtils.Progress progress)
    {
        publishProgress(progress);
    }

    /** Position of a parser in its input; ignored unless overridden. */
    public void onProgress(final MyUtils.ProgressInfo progress)
    {
    }
}
