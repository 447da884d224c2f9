/*
 * Holds one split's figures (speed, distance, elapsed and moving time, elevation difference, pace
 * zone, split number) as nullable boxed fields, all null until set. Values are written either
 * through chaining methods that return the same instance or through plain void setters, and read
 * back with getters. Equality and hashing cover all seven fields, and toString prints each on its
 * own indented line.
 */
package lib.com.strava.api.model;

import e8.c_2;

import java.util.Objects;

public class Split {
    @c_2("average_speed")
    private Float averageSpeed = null;
    @c_2("distance")
    private Float distance = null;
    @c_2("elapsed_time")
    private Integer elapsedTime = null;
    @c_2("elevation_difference")
    private Float elevationDifference = null;
    @c_2("pace_zone")
    private Integer paceZone = null;
    @c_2("moving_time")
    private Integer movingTime = null;
    @c_2("split")
    private Integer split = null;

    /**
     * Indents every line after the first by four spaces so multi-line values stay aligned under
     * their field, and prints "null" for a missing value instead of throwing.
     */
    private String toIndentedString(Object obj) {
        return obj == null ? "null" : obj.toString().replace("\n", "\n    ");
    }

    /**
     * Returns this so assignments chain, e.g. new Split().distance(1000f).split(1) sets two fields
     * on one object.
     */
    public Split averageSpeed(Float averageSpeed) {
        this.averageSpeed = averageSpeed;
        return this;
    }

    public Split distance(Float distance) {
        this.distance = distance;
        return this;
    }

    public Split elapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public Split elevationDifference(Float elevationDifference) {
        this.elevationDifference = elevationDifference;
        return this;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Split, even with identical fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Split split = (Split) obj;
        // Objects.equals counts two nulls as equal, so two freshly built Splits are equal;
        // Float.equals compares bit patterns, so NaN matches NaN but 0.0f differs from -0.0f.
        return Objects.equals(this.averageSpeed, split.averageSpeed) && Objects.equals(this.distance, split.distance) && Objects.equals(this.elapsedTime, split.elapsedTime) && Objects.equals(this.elevationDifference, split.elevationDifference) && Objects.equals(this.paceZone, split.paceZone) && Objects.equals(this.movingTime, split.movingTime) && Objects.equals(this.split, split.split);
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

    public Float getElevationDifference() {
        return this.elevationDifference;
    }

    public Integer getMovingTime() {
        return this.movingTime;
    }

    public Integer getPaceZone() {
        return this.paceZone;
    }

    public Integer getSplit() {
        return this.split;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects always share a hash
        // code; null fields contribute 0.
        return Objects.hash(this.averageSpeed, this.distance, this.elapsedTime, this.elevationDifference, this.paceZone, this.movingTime, this.split);
    }

    public Split movingTime(Integer movingTime) {
        this.movingTime = movingTime;
        return this;
    }

    public Split paceZone(Integer paceZone) {
        this.paceZone = paceZone;
        return this;
    }

    /**
     * Same effect as the chaining averageSpeed method, but returns nothing.
     */
    public void setAverageSpeed(Float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setElapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setElevationDifference(Float elevationDifference) {
        this.elevationDifference = elevationDifference;
    }

    public void setMovingTime(Integer movingTime) {
        this.movingTime = movingTime;
    }

    public void setPaceZone(Integer paceZone) {
        this.paceZone = paceZone;
    }

    public void setSplit(Integer split) {
        this.split = split;
    }

    /**
     * Chaining form of setSplit.
     */
    public Split split(Integer split) {
        this.split = split;
        return this;
    }

    @Override // java.lang.Object
    public String toString() {
        // An empty instance renders as "class Split {" followed by seven lines like "
        // averageSpeed: null" and a closing brace.
        StringBuilder sb = new StringBuilder("class Split {\n    averageSpeed: ");
        sb.append(toIndentedString(this.averageSpeed));
        sb.append("\n    distance: ");
        sb.append(toIndentedString(this.distance));
        sb.append("\n    elapsedTime: ");
        sb.append(toIndentedString(this.elapsedTime));
        sb.append("\n    elevationDifference: ");
        sb.append(toIndentedString(this.elevationDifference));
        sb.append("\n    paceZone: ");
        sb.append(toIndentedString(this.paceZone));
        sb.append("\n    movingTime: ");
        sb.append(toIndentedString(this.movingTime));
        sb.append("\n    split: ");
        sb.append(toIndentedString(this.split));
        sb.append("\n}");
        return sb.toString();
    }
}
