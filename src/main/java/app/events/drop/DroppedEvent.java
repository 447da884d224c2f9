/*
 * Immutable record of when an event was dropped and why. It is built through a Builder that
 * defaults to timestamp 0 and REASON_UNKNOWN.
 */
package app.events.drop;

/**
 * An event was dropped for a reason.
 */
public final class DroppedEvent {
    private static final DroppedEvent DEFAULT_INSTANCE = builder().build();

    private final long timestampMs;
    private final DropReason reason;

    DroppedEvent(long timestampMs, DropReason reason) {
        this.timestampMs = timestampMs;
        this.reason = reason;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public DropReason getReason() {
        return reason;
    }

    /**
     * Possible reasons for an event to be dropped.
     */
    public enum DropReason implements encoding.CodedEnum {
        /**
         * Each reason carries an explicit code returned by getCode. Reordering the constants
         * leaves the encoded numbers unchanged; changing a number changes them.
         */
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        private final int code;

        DropReason(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }

    public static final class Builder {
        private long timestampMs;
        private DropReason reason;

        /**
         * Package-private, so code outside the package gets builders only from
         * DroppedEvent.builder().
         */
        Builder() {
            this.timestampMs = 0;
            this.reason = DropReason.REASON_UNKNOWN;
        }

        /**
         * May be called repeatedly; each call yields a new event with the current values.
         */
        public DroppedEvent build() {
            return new DroppedEvent(timestampMs, reason);
        }

        /**
         * Setters return the builder for chaining.
         */
        public Builder setTimestampMs(long timestampMs) {
            this.timestampMs = timestampMs;
            return this;
        }

        public Builder setReason(DropReason reason) {
            this.reason = reason;
            return this;
        }
    }
}
