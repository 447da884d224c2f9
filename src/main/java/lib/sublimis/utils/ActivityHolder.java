package lib.sublimis.utils;

/**
 * Marks the object that stands for the running instance of a screen or job.
 */
public interface ActivityHolder
{
}
