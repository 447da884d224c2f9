package lib.sublimis.utils;

/**
 * Marks something that runs jobs off the UI thread.
 */
public interface Worker
{
}
