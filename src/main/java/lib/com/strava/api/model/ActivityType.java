/*
 * Lists the Strava activity types, each holding the exact string that Strava expects.
 */
package lib.com.strava.api.model;

/**
 * Strava's activity types, as the upload's activity_type field spells them.
 */
public enum ActivityType {
    ALPINESKI("AlpineSki"),
    HIKE("Hike"),
    RIDE("Ride"),
    RUN("Run"),
    SAIL("Sail"),
    SKATEBOARD("Skateboard"),
    SNOWBOARD("Snowboard"),
    SURFING("Surfing"),
    SWIM("Swim"),
    WALK("Walk");

    private final String value;

    ActivityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
