package lib.sublimis.utils;

/**
 * Something whose work can be cancelled; long loops check it between steps.
 */
public interface Cancellable
{
    boolean isCancelled();
}
