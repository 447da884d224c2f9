/*
 * Holds one lap's values in mutable fields that all start as null. Callers fill them either
 * through fluent methods, which assign and return the same instance so calls chain, or through
 * void setters, and read them back with getters. equals, hashCode and toString all walk the same
 * eighteen fields in the same order, so two laps are equal only when every field matches under
 * Objects.equals, with two nulls counting as a match. No method checks ranges or consistency, so
 * negative, zero or contradictory values are stored exactly as given.
 */
package lib.com.strava.api.model;

import e8.c_2;

import java.time.OffsetDateTime;
import java.util.Objects;

public class Lap {
    /**
     * Each field is a boxed type starting at null, so a value that was never set stays distinct
     * from zero; a caller that unboxes a getter result into a primitive gets a
     * NullPointerException when the field is still null.
     */
    @c_2("id")
    private Long id = null;
    @c_2("activity")
    private MetaActivity activity = null;
    @c_2("athlete")
    private MetaAthlete athlete = null;
    @c_2("average_cadence")
    private Float averageCadence = null;
    @c_2("average_speed")
    private Float averageSpeed = null;
    @c_2("distance")
    private Float distance = null;
    @c_2("elapsed_time")
    private Integer elapsedTime = null;
    /**
     * startIndex and endIndex are stored independently, and nothing here checks that the start is
     * not after the end or that either one is non-negative.
     */
    @c_2("start_index")
    private Integer startIndex = null;
    @c_2("end_index")
    private Integer endIndex = null;
    @c_2("lap_index")
    private Integer lapIndex = null;
    @c_2("max_speed")
    private Float maxSpeed = null;
    @c_2("moving_time")
    private Integer movingTime = null;
    @c_2("name")
    private String name = null;
    @c_2("pace_zone")
    private Integer paceZone = null;
    @c_2("split")
    private Integer split = null;
    /**
     * equals compares startDate and startDateLocal with OffsetDateTime.equals, which checks both
     * the local date-time and the offset, so the same instant written as 10:00+00:00 in one lap
     * and 12:00+02:00 in another makes the two laps unequal.
     */
    @c_2("start_date")
    private OffsetDateTime startDate = null;
    @c_2("start_date_local")
    private OffsetDateTime startDateLocal = null;
    @c_2("total_elevation_gain")
    private Float totalElevationGain = null;

    /**
     * Returns the text "null" for a null value instead of throwing, and otherwise puts four spaces
     * after each newline in the value's own toString, so a nested object printed over several
     * lines sits one level deeper; for example "a\nb" becomes "a\n    b".
     */
    private String toIndentedString(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            return obj.toString().replace("\n", "\n    ");
        }
    }

    /**
     * Assigns the field and returns this, so calls can chain, as in new Lap().id(7L).name("x"); it
     * writes the same field as the matching setter, so whichever runs last wins.
     */
    public Lap activity(MetaActivity activity) {
        this.activity = activity;
        return this;
    }

    public Lap athlete(MetaAthlete athlete) {
        this.athlete = athlete;
        return this;
    }

    public Lap averageCadence(Float averageCadence) {
        this.averageCadence = averageCadence;
        return this;
    }

    public Lap averageSpeed(Float averageSpeed) {
        this.averageSpeed = averageSpeed;
        return this;
    }

    public Lap distance(Float distance) {
        this.distance = distance;
        return this;
    }

    public Lap elapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public Lap endIndex(Integer endIndex) {
        this.endIndex = endIndex;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing a lap with itself returns true at once, without reading any field.
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Lap lap = (Lap)o;
            // Objects.equals treats two nulls as equal and a null against a value as unequal; the
            // Float fields go through Float.equals, so NaN equals NaN, while 0.0f and -0.0f
            // differ.
            return Objects.equals(this.id, lap.id) && Objects.equals(this.activity, lap.activity) && Objects.equals(this.athlete, lap.athlete) && Objects.equals(this.averageCadence, lap.averageCadence) && Objects.equals(this.averageSpeed, lap.averageSpeed) && Objects.equals(this.distance, lap.distance) && Objects.equals(this.elapsedTime, lap.elapsedTime) && Objects.equals(this.startIndex, lap.startIndex) && Objects.equals(this.endIndex, lap.endIndex) && Objects.equals(this.lapIndex, lap.lapIndex) && Objects.equals(this.maxSpeed, lap.maxSpeed) && Objects.equals(this.movingTime, lap.movingTime) && Objects.equals(this.name, lap.name) && Objects.equals(this.paceZone, lap.paceZone) && Objects.equals(this.split, lap.split) && Objects.equals(this.startDate, lap.startDate) && Objects.equals(this.startDateLocal, lap.startDateLocal) && Objects.equals(this.totalElevationGain, lap.totalElevationGain);
        } else {
            return false;
        }
    }

    /**
     * Returns the stored reference itself, not a copy, and returns null if the field was never
     * set.
     */
    public MetaActivity getActivity() {
        return this.activity;
    }

    public MetaAthlete getAthlete() {
        return this.athlete;
    }

    public Float getAverageCadence() {
        return this.averageCadence;
    }

    public Float getAverageSpeed() {
        return this.averageSpeed;
    }

    public Float getDistance() {
        return this.distance;
    }

    public Integer getElapsedTime() {
        return this.elapsedTime;
    }

    public Integer getEndIndex() {
        return this.endIndex;
    }

    public Long getId() {
        return this.id;
    }

    public Integer getLapIndex() {
        return this.lapIndex;
    }

    public Float getMaxSpeed() {
        return this.maxSpeed;
    }

    public Integer getMovingTime() {
        return this.movingTime;
    }

    public String getName() {
        return this.name;
    }

    public Integer getPaceZone() {
        return this.paceZone;
    }

    public Integer getSplit() {
        return this.split;
    }

    public OffsetDateTime getStartDate() {
        return this.startDate;
    }

    public OffsetDateTime getStartDateLocal() {
        return this.startDateLocal;
    }

    public Integer getStartIndex() {
        return this.startIndex;
    }

    public Float getTotalElevationGain() {
        return this.totalElevationGain;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal laps get equal hashes; changing
        // any field after a Lap is used as a HashMap key or HashSet element changes its hash, and
        // the lookup then misses it.
        return Objects.hash(new Object[]{this.id, this.activity, this.athlete, this.averageCadence, this.averageSpeed, this.distance, this.elapsedTime, this.startIndex, this.endIndex, this.lapIndex, this.maxSpeed, this.movingTime, this.name, this.paceZone, this.split, this.startDate, this.startDateLocal, this.totalElevationGain});
    }

    public Lap id(Long id) {
        this.id = id;
        return this;
    }

    public Lap lapIndex(Integer lapIndex) {
        this.lapIndex = lapIndex;
        return this;
    }

    public Lap maxSpeed(Float maxSpeed) {
        this.maxSpeed = maxSpeed;
        return this;
    }

    public Lap movingTime(Integer movingTime) {
        this.movingTime = movingTime;
        return this;
    }

    public Lap name(String name) {
        this.name = name;
        return this;
    }

    public Lap paceZone(Integer paceZone) {
        this.paceZone = paceZone;
        return this;
    }

    /**
     * Void form of the fluent activity method; both write the same field.
     */
    public void setActivity(MetaActivity activity) {
        this.activity = activity;
    }

    public void setAthlete(MetaAthlete athlete) {
        this.athlete = athlete;
    }

    public void setAverageCadence(Float averageCadence) {
        this.averageCadence = averageCadence;
    }

    public void setAverageSpeed(Float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setElapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLapIndex(Integer lapIndex) {
        this.lapIndex = lapIndex;
    }

    public void setMaxSpeed(Float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setMovingTime(Integer movingTime) {
        this.movingTime = movingTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaceZone(Integer paceZone) {
        this.paceZone = paceZone;
    }

    public void setSplit(Integer split) {
        this.split = split;
    }

    public void setStartDate(OffsetDateTime startDate) {
        this.startDate = startDate;
    }

    public void setStartDateLocal(OffsetDateTime startDateLocal) {
        this.startDateLocal = startDateLocal;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public void setTotalElevationGain(Float totalElevationGain) {
        this.totalElevationGain = totalElevationGain;
    }

    public Lap split(Integer split) {
        this.split = split;
        return this;
    }

    public Lap startDate(OffsetDateTime startDate) {
        this.startDate = startDate;
        return this;
    }

    public Lap startDateLocal(OffsetDateTime startDateLocal) {
        this.startDateLocal = startDateLocal;
        return this;
    }

    public Lap startIndex(Integer startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    @Override
    public String toString() {
        // Output starts with "class Lap {", puts each field on its own line after four spaces as
        // "name: value", and closes with "}"; a field that was never set prints as null.
        return "class Lap {\n    id: " + toIndentedString(this.id) + "\n    activity: " + toIndentedString(this.activity) + "\n    athlete: " + toIndentedString(this.athlete) + "\n    averageCadence: " + toIndentedString(this.averageCadence) + "\n    averageSpeed: " + toIndentedString(this.averageSpeed) + "\n    distance: " + toIndentedString(this.distance) + "\n    elapsedTime: " + toIndentedString(this.elapsedTime) + "\n    startIndex: " + toIndentedString(this.startIndex) + "\n    endIndex: " + toIndentedString(this.endIndex) + "\n    lapIndex: " + toIndentedString(this.lapIndex) + "\n    maxSpeed: " + toIndentedString(this.maxSpeed) + "\n    movingTime: " + toIndentedString(this.movingTime) + "\n    name: " + toIndentedString(this.name) + "\n    paceZone: " + toIndentedString(this.paceZone) + "\n    split: " + toIndentedString(this.split) + "\n    startDate: " + toIndentedString(this.startDate) + "\n    startDateLocal: " + toIndentedString(this.startDateLocal) + "\n    totalElevationGain: " + toIndentedString(this.totalElevationGain) + "\n}";
    }

    public Lap totalElevationGain(Float totalElevationGain) {
        this.totalElevationGain = totalElevationGain;
        return this;
    }
}
