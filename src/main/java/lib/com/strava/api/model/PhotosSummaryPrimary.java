/*
 * Holds the primary photo's id, source, unique id and a map of URL strings. Each field can be set
 * by a fluent method or a setter, and putUrlsItem builds up the map one entry at a time. equals,
 * hashCode and toString all cover the four fields.
 */
package lib.com.strava.api.model;

import e8.c_2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class PhotosSummaryPrimary {
    @c_2("id")
    private Long id = null;
    @c_2("source")
    private Integer source = null;
    @c_2("unique_id")
    private String uniqueId = null;
    /**
     * Stays null until urls, setUrls or putUrlsItem runs; the map passed to urls or setUrls is
     * stored as that same reference.
     */
    @c_2("urls")
    private Map<String, String> urls = null;

    private String toIndentedString(Object obj) {
        if (obj == null) {
            return "null";
        } else {
            return obj.toString().replace("\n", "\n    ");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PhotosSummaryPrimary photosSummaryPrimary = (PhotosSummaryPrimary)o;
            // urls is compared with Map.equals, so entry order does not matter, but a null map and
            // an empty map are unequal.
            return Objects.equals(this.id, photosSummaryPrimary.id) && Objects.equals(this.source, photosSummaryPrimary.source) && Objects.equals(this.uniqueId, photosSummaryPrimary.uniqueId) && Objects.equals(this.urls, photosSummaryPrimary.urls);
        } else {
            return false;
        }
    }

    public Long getId() {
        return this.id;
    }

    public Integer getSource() {
        return this.source;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public Map<String, String> getUrls() {
        return this.urls;
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.id, this.source, this.uniqueId, this.urls});
    }

    public PhotosSummaryPrimary id(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Creates a HashMap on first use, so entries can be added without calling urls first. A
     * repeated key replaces the earlier value, because HashMap.put overwrites it. If a map was
     * stored earlier through urls or setUrls, the entry goes into that caller's map, and put
     * throws if that map does not support it.
     */
    public PhotosSummaryPrimary putUrlsItem(String key, String urlsItem) {
        if (this.urls == null) {
            this.urls = new HashMap<>();
        }

        this.urls.put(key, urlsItem);
        return this;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUrls(Map<String, String> urls) {
        this.urls = urls;
    }

    public PhotosSummaryPrimary source(Integer source) {
        this.source = source;
        return this;
    }

    @Override
    public String toString() {
        return "class PhotosSummaryPrimary {\n    id: " + toIndentedString(this.id) + "\n    source: " + toIndentedString(this.source) + "\n    uniqueId: " + toIndentedString(this.uniqueId) + "\n    urls: " + toIndentedString(this.urls) + "\n}";
    }

    public PhotosSummaryPrimary uniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public PhotosSummaryPrimary urls(Map<String, String> urls) {
        this.urls = urls;
        return this;
    }
}
