/*
 * Fluent holder for a tag, a content string and a zzcaw payload. Each with-method stores its value
 * and returns this so calls chain. The package-private getters return whatever was last set, or
 * null.
 */
package app.bootstrap;

import com.google.android.gms.internal.ads.zzcaw;

public final class RequestBuilder {
    private String tag;
    private String content = null;
    private zzcaw payload;

    public final RequestBuilder withTag(String tag) {
        this.tag = tag;
        return this;
    }

    public final RequestBuilder withContent(String content) {
        this.content = content;
        return this;
    }

    public final RequestBuilder withPayload(zzcaw payload) {
        this.payload = payload;
        return this;
    }

    final String getTag() {
        return this.tag;
    }

    final String getContent() {
        return this.content;
    }

    final zzcaw getPayload() {
        return this.payload;
    }
}
