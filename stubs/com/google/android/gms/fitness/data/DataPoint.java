// Stand-in for Google Fit (play-services-fitness, not served): keeps what the app hands it, sends nothing.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Values stay raw Float, Integer or String objects, so getValue gives one or null, not the
 * library's Value.
 */
public final class DataPoint {
    private final DataSource dataSource;
    private final long startNanos;
    private final long endNanos;
    private final Map<String, Object> values;

    private DataPoint(Builder b) {
        this.dataSource = b.dataSource;
        this.startNanos = b.startNanos;
        this.endNanos = b.endNanos;
        this.values = b.values;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    /** The value set for field, or null. */
    public Object getValue(Field field) {
        return values.get(field.getName());
    }

    public static final class Builder {
        private final DataSource dataSource;
        private long startNanos;
        private long endNanos;
        /**
         * Shared with each built point, so setting a field after build changes it; the library's
         * builder refuses that.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            endNanos = unit.toNanos(timestamp);
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startNanos = unit.toNanos(start);
            endNanos = unit.toNanos(end);
            return this;
        }

        public Builder setField(Field field, float value) {
            values.put(field.getName(), value);
            return this;
        }

        public Builder setField(Field field, int value) {
            values.put(field.getName(), value);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            values.put(field.getName(), activity);
            return this;
        }

        public DataPoint build() {
            return new DataPoint(this);
        }
    }
}
