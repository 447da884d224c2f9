/*
 * Holds nine optional values for one activity: name, type, local start date, elapsed time,
 * description, distance, trainer, commute and a hide-from-home flag. Each value can be set through
 * a chained method that returns the same object or through a void setter, and read back through a
 * getter. Value equality, hashing and the multi-line text form all cover the same nine fields,
 * with toString passing each through toIndentedString.
 */
package lib.com.strava.api.model;

import ba.i_2;

import java.util.Objects;

import m6.c_2;

public class ActivitiesBody {

    /**
     * Renders a null field as the text "null" rather than throwing, and shifts each embedded
     * newline four spaces right so a multi-line nested value stays under its label; for example
     * "a\nb" becomes "a\n    b".
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

    @c_2("name")
    private String name = null;

    @c_2("type")
    private String type = null;

    @c_2("start_date_local")
    private i_2 startDateLocal = null;

    @c_2("elapsed_time")
    private Integer elapsedTime = null;

    @c_2("description")
    private String description = null;

    @c_2("distance")
    private Float distance = null;

    @c_2("trainer")
    private Integer trainer = null;

    @c_2("commute")
    private Integer commute = null;

    /**
     * Unlike the other fields, which start null, this one starts false, so a fresh instance
     * reports false; passing null to hideFromHome or setHideFromHome still stores null.
     */
    @c_2("hide_from_home")
    private Boolean hideFromHome = false;

    /**
     * Each chained setter returns this so calls can be strung together, as in new
     * ActivitiesBody().name("x").elapsedTime(60); none of them check input, so null, negative or
     * zero values are stored as given.
     */
    public ActivitiesBody name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ActivitiesBody type(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ActivitiesBody startDateLocal(i_2 startDateLocal) {
        this.startDateLocal = startDateLocal;
        return this;
    }

    public i_2 getStartDateLocal() {
        return startDateLocal;
    }

    public void setStartDateLocal(i_2 startDateLocal) {
        this.startDateLocal = startDateLocal;
    }

    public ActivitiesBody elapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
        return this;
    }

    public Integer getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public ActivitiesBody description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ActivitiesBody distance(Float distance) {
        this.distance = distance;
        return this;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public ActivitiesBody trainer(Integer trainer) {
        this.trainer = trainer;
        return this;
    }

    public Integer getTrainer() {
        return trainer;
    }

    public void setTrainer(Integer trainer) {
        this.trainer = trainer;
    }

    public ActivitiesBody commute(Integer commute) {
        this.commute = commute;
        return this;
    }

    public Integer getCommute() {
        return commute;
    }

    public void setCommute(Integer commute) {
        this.commute = commute;
    }

    public ActivitiesBody hideFromHome(Boolean hideFromHome) {
        this.hideFromHome = hideFromHome;
        return this;
    }


    /**
     * Returns the boxed value, so unboxing the result into a primitive boolean throws
     * NullPointerException after null has been set.
     */
    public Boolean isHideFromHome() {
        return hideFromHome;
    }

    public void setHideFromHome(Boolean hideFromHome) {
        this.hideFromHome = hideFromHome;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes instead of using instanceof means a subclass instance never
        // equals an ActivitiesBody, even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ActivitiesBody activitiesBody = (ActivitiesBody) o;
        // Objects.equals counts two nulls as equal; distance compares through Float.equals, so NaN
        // equals NaN while 0.0f and -0.0f differ.
        return Objects.equals(this.name, activitiesBody.name) &&
                Objects.equals(this.type, activitiesBody.type) &&
                Objects.equals(this.startDateLocal, activitiesBody.startDateLocal) &&
                Objects.equals(this.elapsedTime, activitiesBody.elapsedTime) &&
                Objects.equals(this.description, activitiesBody.description) &&
                Objects.equals(this.distance, activitiesBody.distance) &&
                Objects.equals(this.trainer, activitiesBody.trainer) &&
                Objects.equals(this.commute, activitiesBody.commute) &&
                Objects.equals(this.hideFromHome, activitiesBody.hideFromHome);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances always share a hash code;
        // null fields contribute zero.
        return Objects.hash(name, type, startDateLocal, elapsedTime, description, distance, trainer, commute, hideFromHome);
    }


    @Override
    public String toString() {
        return "class ActivitiesBody {\n" +
                "    name: " + toIndentedString(name) + "\n" +
                "    type: " + toIndentedString(type) + "\n" +
                "    startDateLocal: " + toIndentedString(startDateLocal) + "\n" +
                "    elapsedTime: " + toIndentedString(elapsedTime) + "\n" +
                "    description: " + toIndentedString(description) + "\n" +
                "    distance: " + toIndentedString(distance) + "\n" +
                "    trainer: " + toIndentedString(trainer) + "\n" +
                "    commute: " + toIndentedString(commute) + "\n" +
                "    hideFromHome: " + toIndentedString(hideFromHome) + "\n" +
                "}";
    }

}
