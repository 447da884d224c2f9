/*
 * Holds one route's values in mutable fields that all start as null, including two lists, one of
 * segments and one of waypoints. Callers fill the fields through fluent methods that return this,
 * through void setters, or, for the lists, through add methods that create an ArrayList on first
 * use. equals, hashCode and toString all walk the same eighteen fields in the same order. No
 * method checks that related values agree, such as id and idStr, or createdAt and updatedAt.
 */
package lib.com.strava.api.model;

import e8.c_2;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Route {
    @c_2("athlete")
    private SummaryAthlete athlete = null;
    @c_2("description")
    private String description = null;
    @c_2("distance")
    private Float distance = null;
    @c_2("elevation_gain")
    private Float elevationGain = null;
    /**
     * id and idStr are separate fields; setting one never updates the other, so they can hold
     * different values, and equals then compares them separately.
     */
    @c_2("id")
    private Long id = null;
    @c_2("id_str")
    private String idStr = null;
    @c_2("map")
    private PolylineMap map = null;
    @c_2("name")
    private String name = null;
    /**
     * private is a Java keyword, so the field is named _private, while its accessors are isPrivate
     * and setPrivate, and toString prints the label "_private".
     */
    @c_2("private")
    private Boolean _private = null;
    @c_2("starred")
    private Boolean starred = null;
    @c_2("timestamp")
    private Integer timestamp = null;
    @c_2("type")
    private Integer type = null;
    @c_2("sub_type")
    private Integer subType = null;
    @c_2("created_at")
    private OffsetDateTime createdAt = null;
    @c_2("updated_at")
    private OffsetDateTime updatedAt = null;
    @c_2("estimated_moving_time")
    private Integer estimatedMovingTime = null;
    /**
     * Stays null until segments, setSegments or addSegmentsItem runs, so a caller looping over
     * getSegments must handle null as well as an empty list.
     */
    @c_2("segments")
    private List<SummarySegment> segments = null;
    @c_2("waypoints")
    private List<Waypoint> waypoints = null;

    /**
     * For the list fields this prints the list's own toString, which for an ArrayList looks like
     * [a, b], and any newline inside an element's text gets four spaces added after it.
     */
    private String toIndentedString(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            return obj.toString().replace("\n", "\n    ");
        }
    }

    /**
     * Fluent counterpart of setPrivate; returns this so the call can chain.
     */
    public Route _private(Boolean _private) {
        this._private = _private;
        return this;
    }

    /**
     * Creates an ArrayList the first time it is called. After that it appends, so adding s1 and
     * then s2 gives [s1, s2], and a repeated element is stored twice. If segments or setSegments
     * stored a caller's list earlier, the item goes into that list, and add throws if the list
     * does not support it.
     */
    public Route addSegmentsItem(SummarySegment segmentsItem) {
        if (this.segments == null) {
            this.segments = new ArrayList<>();
        }

        this.segments.add(segmentsItem);
        return this;
    }

    /**
     * Works like addSegmentsItem on the waypoints list: it creates the list on first use, appends
     * in call order and keeps duplicates.
     */
    public Route addWaypointsItem(Waypoint waypointsItem) {
        if (this.waypoints == null) {
            this.waypoints = new ArrayList<>();
        }

        this.waypoints.add(waypointsItem);
        return this;
    }

    public Route athlete(SummaryAthlete athlete) {
        this.athlete = athlete;
        return this;
    }

    public Route createdAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public Route description(String description) {
        this.description = description;
        return this;
    }

    public Route distance(Float distance) {
        this.distance = distance;
        return this;
    }

    public Route elevationGain(Float elevationGain) {
        this.elevationGain = elevationGain;
        return this;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to a Route.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Route route = (Route)o;
            // The lists go through List.equals, so the same segments in a different order make two
            // routes unequal, and a null list differs from an empty one.
            return Objects.equals(this.athlete, route.athlete) && Objects.equals(this.description, route.description) && Objects.equals(this.distance, route.distance) && Objects.equals(this.elevationGain, route.elevationGain) && Objects.equals(this.id, route.id) && Objects.equals(this.idStr, route.idStr) && Objects.equals(this.map, route.map) && Objects.equals(this.name, route.name) && Objects.equals(this._private, route._private) && Objects.equals(this.starred, route.starred) && Objects.equals(this.timestamp, route.timestamp) && Objects.equals(this.type, route.type) && Objects.equals(this.subType, route.subType) && Objects.equals(this.createdAt, route.createdAt) && Objects.equals(this.updatedAt, route.updatedAt) && Objects.equals(this.estimatedMovingTime, route.estimatedMovingTime) && Objects.equals(this.segments, route.segments) && Objects.equals(this.waypoints, route.waypoints);
        } else {
            return false;
        }
    }

    public Route estimatedMovingTime(Integer estimatedMovingTime) {
        this.estimatedMovingTime = estimatedMovingTime;
        return this;
    }

    public SummaryAthlete getAthlete() {
        return this.athlete;
    }

    public OffsetDateTime getCreatedAt() {
        return this.createdAt;
    }

    public String getDescription() {
        return this.description;
    }

    public Float getDistance() {
        return this.distance;
    }

    public Float getElevationGain() {
        return this.elevationGain;
    }

    public Integer getEstimatedMovingTime() {
        return this.estimatedMovingTime;
    }

    public Long getId() {
        return this.id;
    }

    public String getIdStr() {
        return this.idStr;
    }

    public PolylineMap getMap() {
        return this.map;
    }

    public String getName() {
        return this.name;
    }

    public List<SummarySegment> getSegments() {
        return this.segments;
    }

    public Integer getSubType() {
        return this.subType;
    }

    public Integer getTimestamp() {
        return this.timestamp;
    }

    public Integer getType() {
        return this.type;
    }

    public OffsetDateTime getUpdatedAt() {
        return this.updatedAt;
    }

    public List<Waypoint> getWaypoints() {
        return this.waypoints;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal routes hash alike; adding to a list through
        // addSegmentsItem or addWaypointsItem changes the hash of a Route already stored in a
        // hash-based collection.
        return Objects.hash(new Object[]{this.athlete, this.description, this.distance, this.elevationGain, this.id, this.idStr, this.map, this.name, this._private, this.starred, this.timestamp, this.type, this.subType, this.createdAt, this.updatedAt, this.estimatedMovingTime, this.segments, this.waypoints});
    }

    public Route id(Long id) {
        this.id = id;
        return this;
    }

    public Route idStr(String idStr) {
        this.idStr = idStr;
        return this;
    }

    /**
     * Returns the boxed value, which can be null, so writing if (route.isPrivate()) throws a
     * NullPointerException when the flag was never set.
     */
    public Boolean isPrivate() {
        return this._private;
    }

    /**
     * Same null rule as isPrivate: unboxing an unset starred flag throws.
     */
    public Boolean isStarred() {
        return this.starred;
    }

    public Route map(PolylineMap map) {
        this.map = map;
        return this;
    }

    public Route name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Replaces the whole list with the given reference and drops any items added before; passing
     * null clears it, and the next addSegmentsItem then starts a new ArrayList.
     */
    public Route segments(List<SummarySegment> segments) {
        this.segments = segments;
        return this;
    }

    public void setAthlete(SummaryAthlete athlete) {
        this.athlete = athlete;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    public void setElevationGain(Float elevationGain) {
        this.elevationGain = elevationGain;
    }

    public void setEstimatedMovingTime(Integer estimatedMovingTime) {
        this.estimatedMovingTime = estimatedMovingTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public void setMap(PolylineMap map) {
        this.map = map;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter for the _private field; it writes the same field as the fluent _private method.
     */
    public void setPrivate(Boolean _private) {
        this._private = _private;
    }

    public void setSegments(List<SummarySegment> segments) {
        this.segments = segments;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public void setSubType(Integer subType) {
        this.subType = subType;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public Route starred(Boolean starred) {
        this.starred = starred;
        return this;
    }

    public Route subType(Integer subType) {
        this.subType = subType;
        return this;
    }

    public Route timestamp(Integer timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    @Override
    public String toString() {
        // Output starts with "class Route {", puts each field on its own four-space-indented line
        // in declaration order, and closes with "}"; the nested athlete and map objects and the
        // list elements are re-indented through toIndentedString.
        return "class Route {\n    athlete: " + toIndentedString(this.athlete) + "\n    description: " + toIndentedString(this.description) + "\n    distance: " + toIndentedString(this.distance) + "\n    elevationGain: " + toIndentedString(this.elevationGain) + "\n    id: " + toIndentedString(this.id) + "\n    idStr: " + toIndentedString(this.idStr) + "\n    map: " + toIndentedString(this.map) + "\n    name: " + toIndentedString(this.name) + "\n    _private: " + toIndentedString(this._private) + "\n    starred: " + toIndentedString(this.starred) + "\n    timestamp: " + toIndentedString(this.timestamp) + "\n    type: " + toIndentedString(this.type) + "\n    subType: " + toIndentedString(this.subType) + "\n    createdAt: " + toIndentedString(this.createdAt) + "\n    updatedAt: " + toIndentedString(this.updatedAt) + "\n    estimatedMovingTime: " + toIndentedString(this.estimatedMovingTime) + "\n    segments: " + toIndentedString(this.segments) + "\n    waypoints: " + toIndentedString(this.waypoints) + "\n}";
    }

    public Route type(Integer type) {
        this.type = type;
        return this;
    }

    public Route updatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    /**
     * Stores the given list reference as is, so later addWaypointsItem calls append to the
     * caller's list.
     */
    public Route waypoints(List<Waypoint> waypoints) {
        this.waypoints = waypoints;
        return this;
    }
}
