package lib.sublimis.utils;

/**
 * Marks a job that only one instance of may run at a time.
 */
public interface ActiveInstance
{
}
