// Stand-in for Google Fit (play-services-fitness, not served): keeps what the app hands it, sends nothing.
package com.google.android.gms.fitness.data;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * build accepts a missing start time and an end before the start, which the library's build
 * rejects, and an identifier left unset becomes a random UUID.
 */
public final class Session {
    private final String name;
    private final String identifier;
    private final String description;
    private final String activity;
    private final long startMillis;
    private final long endMillis;

    private Session(Builder b) {
        this.name = b.name;
        this.identifier = (b.identifier != null) ? b.identifier : UUID.randomUUID().toString();
        this.description = b.description;
        this.activity = b.activity;
        this.startMillis = b.startMillis;
        this.endMillis = b.endMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private String name;
        private String identifier;
        private String description;
        private String activity;
        private long startMillis;
        private long endMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            this.startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            this.endMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            return new Session(this);
        }
    }
}
