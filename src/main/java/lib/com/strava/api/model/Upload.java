package lib.com.strava.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The state of one upload as the server reports it: the activity id appears once the file has
 * been processed, the error text when it was refused.
 */
public class Upload {
    @SerializedName("id")
    private Long id = null;
    @SerializedName("external_id")
    private String externalId = null;
    @SerializedName("error")
    private String error = null;
    @SerializedName("status")
    private String status = null;
    @SerializedName("activity_id")
    private Long activityId = null;

    public Long getId() {
        return this.id;
    }

    public String getExternalId() {
        return this.externalId;
    }

    public String getError() {
        return this.error;
    }

    public String getStatus() {
        return this.status;
    }

    public Long getActivityId() {
        return this.activityId;
    }
}
