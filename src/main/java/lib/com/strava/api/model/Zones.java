/*
 * Holds a heart-rate zone-range object and a power zone-range object that Gson fills from the JSON
 * keys heart_rate and power, with chaining and plain setters, equality over both fields and a
 * multi-line text form.
 */
package lib.com.strava.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Zones {
    @SerializedName("heart_rate")
    private HeartRateZoneRanges heartRate = null;

    @SerializedName("power")
    private PowerZoneRanges power = null;

    /**
     * Indents every line after the first by four spaces, so a nested object's multi-line text
     * lines up inside this one; a null field prints as null.
     */
    private String toIndentedString(Object o) {
        return o == null ? "null" : o.toString().replace("\n", "\n    ");
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals a Zones, even with the
        // same fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Zones zones = (Zones) obj;
        return Objects.equals(this.heartRate, zones.heartRate) && Objects.equals(this.power, zones.power);
    }

    public HeartRateZoneRanges getHeartRate() {
        return this.heartRate;
    }

    public PowerZoneRanges getPower() {
        return this.power;
    }

    public int hashCode() {
        return Objects.hash(this.heartRate, this.power);
    }

    /**
     * Returns this, so calls chain, as in new Zones().heartRate(h).power(p).
     */
    public Zones heartRate(HeartRateZoneRanges heartRateZoneRanges) {
        this.heartRate = heartRateZoneRanges;
        return this;
    }

    public Zones power(PowerZoneRanges powerZoneRanges) {
        this.power = powerZoneRanges;
        return this;
    }

    public void setHeartRate(HeartRateZoneRanges heartRateZoneRanges) {
        this.heartRate = heartRateZoneRanges;
    }

    public void setPower(PowerZoneRanges powerZoneRanges) {
        this.power = powerZoneRanges;
    }

    public String toString() {
        return "class Zones {\n    heartRate: " + toIndentedString(this.heartRate) + "\n    power: " + toIndentedString(this.power) + "\n}";
    }
}
