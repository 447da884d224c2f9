package lib.com.strava.api;

public final class R {
    private R() {}
}
