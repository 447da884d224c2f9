/*
 * Pairs a photo count with a primary photo summary. Fluent methods and setters write the two
 * fields, getters read them, and equals, hashCode and toString all use both fields.
 */
package lib.com.strava.api.model;

import e8.c_2;

import java.util.Objects;

public class PhotosSummary {
    @c_2("count")
    private Integer count = null;
    @c_2("primary")
    private PhotosSummaryPrimary primary = null;

    private String toIndentedString(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            return obj.toString().replace("\n", "\n    ");
        }
    }

    public PhotosSummary count(Integer count) {
        this.count = count;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PhotosSummary photosSummary = (PhotosSummary)o;
            // primary is compared through PhotosSummaryPrimary.equals, so equality reaches into
            // its id, source, uniqueId and urls.
            return Objects.equals(this.count, photosSummary.count) && Objects.equals(this.primary, photosSummary.primary);
        } else {
            return false;
        }
    }

    public Integer getCount() {
        return this.count;
    }

    public PhotosSummaryPrimary getPrimary() {
        return this.primary;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.count, this.primary});
    }

    public PhotosSummary primary(PhotosSummaryPrimary primary) {
        this.primary = primary;
        return this;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setPrimary(PhotosSummaryPrimary primary) {
        this.primary = primary;
    }

    @Override
    public String toString() {
        // The nested primary prints over several lines, and toIndentedString indents those lines
        // one level under "primary:".
        return "class PhotosSummary {\n    count: " + toIndentedString(this.count) + "\n    primary: " + toIndentedString(this.primary) + "\n}";
    }
}
