// Stand-in for Google Fit (play-services-fitness, not served): keeps what the app hands it, sends nothing.
package com.google.android.gms.fitness.data;

/**
 * A type holds just its name and the scope group FitnessOptions builds scopes from, with no field
 * list as in the library.
 */
public final class DataType {
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample", "location");
    public static final DataType TYPE_LOCATION_TRACK = new DataType("com.google.location.track", "location");
    public static final DataType TYPE_SPEED = new DataType("com.google.speed", "location");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", "heart_rate");
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE = new DataType("com.google.cycling.pedaling.cadence", "activity");
    public static final DataType TYPE_POWER_SAMPLE = new DataType("com.google.power.sample", "activity");
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("com.google.distance.delta", "location");
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", "activity");
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("com.google.active_minutes", "activity");

    private final String name;
    private final String scopeGroup;

    private DataType(String name, String scopeGroup) {
        this.name = name;
        this.scopeGroup = scopeGroup;
    }

    public String getName() {
        return name;
    }

    public String getScopeGroup() {
        return scopeGroup;
    }
}
