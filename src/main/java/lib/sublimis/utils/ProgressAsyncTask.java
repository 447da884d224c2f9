package lib.sublimis.utils;

/**
 * A progress task for loads whose progress callers publish through onProgress.
 */
public abstract class ProgressAsyncTask extends ProgressTask
{
}
