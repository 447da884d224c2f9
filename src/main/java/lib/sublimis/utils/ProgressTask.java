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

    /** Position of a parser in its input, handed on as done of total (a task that wants none overrides it). */
    public void onProgress(final MyUtils.ProgressInfo progress)
    {
        final MyUtils.Progress p = new MyUtils.Progress();
        p.done = progress.position;
        p.total = progress.total;
        publishProgress(p);
    }
}
