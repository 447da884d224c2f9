package lib.sublimis.utils;

/**
 * Something that runs jobs off the UI thread.
 */
public interface Worker
{
    void post(Runnable job);
}
