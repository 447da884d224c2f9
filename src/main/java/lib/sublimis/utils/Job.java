package lib.sublimis.utils;

/**
 * A unit of work handed to a scheduler.
 */
public interface Job extends Runnable
{
}
