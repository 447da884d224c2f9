/*
 * Holds per-class JSON encoders of two kinds, object encoders and value encoders. Registering a
 * class in one map removes it from the other, so a class has at most one encoder. Each write from
 * createWriter builds a StreamEncoder over the current maps, fallback and skipNulls, encodes one
 * value and finishes the stream.
 */
package app.json;

import app.config.ConfigurableEncoder;
import app.config.EncoderModule;
import app.descriptors.EncodingException;
import app.descriptors.JsonValueWriter;
import app.descriptors.ObjectEncoder;
import app.descriptors.ObjectWriterSink;
import app.descriptors.ValueEncoder;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoder implements ConfigurableEncoder<JsonEncoder> {
    /**
     * The default fallback; it throws EncodingException naming the value's canonical class.
     */
    private static final ObjectEncoder<Object> UNSUPPORTED_ENCODER = (value, writer) -> {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };

    private static final ValueEncoder<String> STRING_ENCODER = (value, writer) -> writer.writeString(value);
    private static final ValueEncoder<Boolean> BOOLEAN_ENCODER = (value, writer) -> writer.writeBoolean(value);
    private static final DateSerializer DATE_ENCODER = new DateSerializer();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

    private ObjectEncoder<Object> fallbackEncoder = UNSUPPORTED_ENCODER;
    private boolean skipNulls = false;

    {
        // String, Boolean and Date start as value encoders. Calling registerObjectEncoder for any
        // of them replaces the default.
        registerValueEncoder(String.class, STRING_ENCODER);
        registerValueEncoder(Boolean.class, BOOLEAN_ENCODER);
        registerValueEncoder(Date.class, DATE_ENCODER);
    }

    public ObjectWriterSink createWriter() {
        return new ObjectWriterSink() {
            @Override
            public void write(Object obj, Writer sink) throws IOException {
                // These fields are read when write runs, so settings changed after createWriter
                // still apply to later writes.
                final StreamEncoder encoder = new StreamEncoder(sink, objectEncoders, valueEncoders, fallbackEncoder, skipNulls);
                encoder.encodeValue(obj, false);
                encoder.finish();
            }
        };
    }

    public JsonEncoder configure(EncoderModule module) {
        module.configure(this);
        return this;
    }

    public JsonEncoder setSkipNulls(boolean skipNulls) {
        this.skipNulls = skipNulls;
        return this;
    }

    @Override
    public <T> JsonEncoder registerObjectEncoder(Class<T> type, ObjectEncoder<? super T> encoder) {
        objectEncoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    public <T> JsonEncoder registerValueEncoder(Class<T> type, ValueEncoder<? super T> encoder) {
        valueEncoders.put(type, encoder);
        objectEncoders.remove(type);
        return this;
    }

    private static final class DateSerializer implements ValueEncoder<Date> {
        /**
         * Formats dates in UTC with milliseconds and a literal Z suffix. One instance is shared by
         * all encoders.
         */
        private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        static {
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void write(Date obj, JsonValueWriter writer) throws IOException {
            writer.writeString(isoFormat.format(obj));
        }
    }
}
