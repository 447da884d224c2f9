package lib.sublimis.utils;

/**
 * Receives the progress of a long job and tells it whether to go on.
 */
public interface ProgressCallback extends Cancellable
{
    void reportProgress(MyUtils.Progress progress);
}
