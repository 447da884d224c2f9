package settings;

/** How long cached data stays after its last use. */
public class CacheSettings {
    /** In units of 0.1 ms (GridInterpolator turns it into nanoseconds): one minute. */
    public static final long interval = 600_000;
}
