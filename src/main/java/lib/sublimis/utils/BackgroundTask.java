package lib.sublimis.utils;

/**
 * A progress task run in the background for the map (track loads and imports).
 */
public abstract class BackgroundTask extends ProgressTask
{
}
