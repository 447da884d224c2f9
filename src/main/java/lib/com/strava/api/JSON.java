/*
 * Builds and holds the Gson used to turn the API's JSON into model objects and back. createGson
 * sets up, for each polymorphic base model type, a resolver that reads a discriminator value from
 * a JSON object, upper-cases it and maps it to a concrete class. The constructor takes that
 * builder, pairs four date/time classes with adapter objects kept in fields, and creates the Gson.
 * The format setters change those adapter objects in place after creation. The nested adapters
 * share one pattern: a null value is written as JSON null and a null token is read as null, while
 * anything else goes through a configured formatter or, for the two Date adapters, a fallback.
 */
package lib.com.strava.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.p_2;

import jsonstream.JsonReader;
import jsonstream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import lib.com.strava.api.model.AltitudeStream;
import lib.com.strava.api.model.BaseStream;
import lib.com.strava.api.model.CadenceStream;
import lib.com.strava.api.model.DetailedActivity;
import lib.com.strava.api.model.DetailedAthlete;
import lib.com.strava.api.model.DetailedClub;
import lib.com.strava.api.model.DetailedGear;
import lib.com.strava.api.model.DetailedSegment;
import lib.com.strava.api.model.DetailedSegmentEffort;
import lib.com.strava.api.model.DistanceStream;
import lib.com.strava.api.model.HeartrateStream;
import lib.com.strava.api.model.LatLngStream;
import lib.com.strava.api.model.MetaActivity;
import lib.com.strava.api.model.MetaAthlete;
import lib.com.strava.api.model.MetaClub;
import lib.com.strava.api.model.MovingStream;
import lib.com.strava.api.model.PowerStream;
import lib.com.strava.api.model.SmoothGradeStream;
import lib.com.strava.api.model.SmoothVelocityStream;
import lib.com.strava.api.model.SummaryActivity;
import lib.com.strava.api.model.SummaryAthlete;
import lib.com.strava.api.model.SummaryClub;
import lib.com.strava.api.model.SummaryGear;
import lib.com.strava.api.model.SummarySegment;
import lib.com.strava.api.model.SummarySegmentEffort;
import lib.com.strava.api.model.TemperatureStream;
import lib.com.strava.api.model.TimeStream;
import lib.com.strava.api.model.TimedZoneRange;
import lib.com.strava.api.model.ZoneRange;

import polymorphic.ResolvingGsonBuilder;

/**
 * Each instance owns its own adapter objects, so a format set on one JSON has no effect on
 * another.
 */
public class JSON {
    /**
     * Built once in the constructor and replaceable through setGson; the format setters touch only
     * the adapter fields, never this reference.
     */
    private Gson gson;
    private DateTypeAdapter dateTypeAdapter;
    private SqlDateTypeAdapter sqlDateTypeAdapter;
    private OffsetDateTimeTypeAdapter offsetDateTimeTypeAdapter;
    private LocalDateTypeAdapter localDateTypeAdapter;

    
    /**
     * The adapters are created before the Gson so that the same objects can be passed to d and
     * kept in fields. Keeping them is what lets later setter calls change the objects the builder
     * received.
     */
    public JSON() {
        dateTypeAdapter = new DateTypeAdapter();
        sqlDateTypeAdapter = new SqlDateTypeAdapter();
        offsetDateTimeTypeAdapter = new OffsetDateTimeTypeAdapter();
        localDateTypeAdapter = new LocalDateTypeAdapter();
        
        // Starts from the resolver-equipped builder and adds the four date/time classes; a builder
        // taken straight from createGson has none of these pairings.
        gson = createGson()
            .d(java.util.Date.class, dateTypeAdapter)
            .d(java.sql.Date.class, sqlDateTypeAdapter)
            .d(OffsetDateTime.class, offsetDateTimeTypeAdapter)
            .d(LocalDate.class, localDateTypeAdapter)
            .create();
    }

    
    /**
     * Static, so it can be used without a JSON instance. Eleven resolvers are chained, one per
     * base type, each listing that type and the subclasses it may turn into. The result of
     * createGsonBuilder is returned unbuilt, so callers can add more before create().
     */
    public static GsonBuilder createGson() {
        return new ResolvingGsonBuilder().registerClassResolver(BaseStream.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                // A fresh map is built on every call, that is, for every element resolved. Keys
                // are upper-cased class names, so the lookup ignores case: a value
                // "heartratestream" becomes "HEARTRATESTREAM" and matches the HeartrateStream
                // entry.
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("AltitudeStream".toUpperCase(), AltitudeStream.class);
                classByDiscriminatorValue.put("CadenceStream".toUpperCase(), CadenceStream.class);
                classByDiscriminatorValue.put("DistanceStream".toUpperCase(), DistanceStream.class);
                classByDiscriminatorValue.put("HeartrateStream".toUpperCase(), HeartrateStream.class);
                classByDiscriminatorValue.put("LatLngStream".toUpperCase(), LatLngStream.class);
                classByDiscriminatorValue.put("MovingStream".toUpperCase(), MovingStream.class);
                classByDiscriminatorValue.put("PowerStream".toUpperCase(), PowerStream.class);
                classByDiscriminatorValue.put("SmoothGradeStream".toUpperCase(), SmoothGradeStream.class);
                classByDiscriminatorValue.put("SmoothVelocityStream".toUpperCase(), SmoothVelocityStream.class);
                classByDiscriminatorValue.put("TemperatureStream".toUpperCase(), TemperatureStream.class);
                classByDiscriminatorValue.put("TimeStream".toUpperCase(), TimeStream.class);
                // The base type is listed as well, so an element naming BaseStream itself resolves
                // to BaseStream instead of throwing.
                classByDiscriminatorValue.put("BaseStream".toUpperCase(), BaseStream.class);
                // An element whose discriminator value is not in this map fails with
                // IllegalArgumentException. An element without the field is read as the declared type.
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummaryActivity.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                // Only these two names are accepted for a SummaryActivity-typed value; a value
                // naming any other model throws.
                classByDiscriminatorValue.put("DetailedActivity".toUpperCase(), DetailedActivity.class);
                classByDiscriminatorValue.put("SummaryActivity".toUpperCase(), SummaryActivity.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummaryAthlete.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("DetailedAthlete".toUpperCase(), DetailedAthlete.class);
                classByDiscriminatorValue.put("SummaryAthlete".toUpperCase(), SummaryAthlete.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummaryClub.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("DetailedClub".toUpperCase(), DetailedClub.class);
                classByDiscriminatorValue.put("SummaryClub".toUpperCase(), SummaryClub.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummaryGear.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("DetailedGear".toUpperCase(), DetailedGear.class);
                classByDiscriminatorValue.put("SummaryGear".toUpperCase(), SummaryGear.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummarySegment.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("DetailedSegment".toUpperCase(), DetailedSegment.class);
                classByDiscriminatorValue.put("SummarySegment".toUpperCase(), SummarySegment.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(SummarySegmentEffort.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                classByDiscriminatorValue.put("DetailedSegmentEffort".toUpperCase(), DetailedSegmentEffort.class);
                classByDiscriminatorValue.put("SummarySegmentEffort".toUpperCase(), SummarySegmentEffort.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(MetaActivity.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                // This map lists SummaryActivity but not DetailedActivity, so a "DetailedActivity"
                // value under a MetaActivity-typed field throws instead of resolving.
                classByDiscriminatorValue.put("SummaryActivity".toUpperCase(), SummaryActivity.class);
                classByDiscriminatorValue.put("MetaActivity".toUpperCase(), MetaActivity.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(MetaAthlete.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                // Same shape as the MetaActivity resolver: one level down only, so
                // "DetailedAthlete" is not accepted here.
                classByDiscriminatorValue.put("SummaryAthlete".toUpperCase(), SummaryAthlete.class);
                classByDiscriminatorValue.put("MetaAthlete".toUpperCase(), MetaAthlete.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(MetaClub.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                // "DetailedClub" is likewise absent, so only SummaryClub or MetaClub can come out
                // of this resolver.
                classByDiscriminatorValue.put("SummaryClub".toUpperCase(), SummaryClub.class);
                classByDiscriminatorValue.put("MetaClub".toUpperCase(), MetaClub.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).registerClassResolver(ZoneRange.class, new polymorphic.ClassResolver() {
            @Override
            public Class getClassForElement(final JsonElement element) {
                final Map classByDiscriminatorValue = new HashMap();

                // TimedZoneRange is the only subclass listed; any other value throws.
                classByDiscriminatorValue.put("TimedZoneRange".toUpperCase(), TimedZoneRange.class);
                classByDiscriminatorValue.put("ZoneRange".toUpperCase(), ZoneRange.class);
                return getClassByDiscriminator(classByDiscriminatorValue, getDiscriminatorValue(element, ""));
            }
        }).createGsonBuilder();
    }

    /**
     * Upper-cases the value before the lookup, matching how the maps are keyed. A value that
     * matches no key throws; no value gives null, which reads the element as the declared type.
     */
    private static Class getClassByDiscriminator(final Map classByDiscriminatorValue, final String discriminatorValue) {
        // Absence is the normal case and must not reach toUpperCase, which would fail on null.
        if (discriminatorValue == null) {
            return null;
        }
        // Upper-casing here mirrors the keys: "SummaryGear" becomes "SUMMARYGEAR" and finds
        // SummaryGear.class, while "Bike" becomes "BIKE", finds nothing and takes the throw below.
        final Class cls = (Class)classByDiscriminatorValue.get(discriminatorValue.toUpperCase());
        if (cls == null) {
            throw new IllegalArgumentException("cannot determine model class of name: <" + discriminatorValue + ">");
        }
        return cls;
    }

    /**
     * Null when the field is absent (the models name no discriminator field, so none carries
     * one). Gson's getAsJsonObject and getAsString throw if the element is not an object or the
     * field is not a single value.
     */
    private static String getDiscriminatorValue(final JsonElement readElement, final String discriminatorField) {
        // The field is looked up through l with the name the caller passes; a null result means
        // the object has no such member.
        final JsonElement element = readElement.getAsJsonObject().l(discriminatorField);
        if (element == null) {
            return null;
        }
        // A numeric or boolean value comes back as its text, so 5 gives "5", which then goes
        // through the upper-cased lookup and throws.
        return element.getAsString();
    }

    /**
     * Get Gson.
     * @return Gson
     */
    public Gson getGson() {
        return gson;
    }

    /**
     * Returns this for chaining. The format setters keep acting only on the adapter fields, which
     * a Gson supplied here need not use.
     */
    public JSON setGson(Gson gson) {
        this.gson = gson;
        return this;
    }

    /**
     * Set date format.
     * @param dateFormat Date format
     * @return JSON
     */
    public JSON setDateFormat(DateFormat dateFormat) {
        // Passing null restores the fallback, so formatting and parsing go through
        // dateutil.DateUtils.
        dateTypeAdapter.setFormat(dateFormat);
        return this;
    }


    /**
     * Set SQL date format.
     * @param dateFormat SQL date format
     * @return JSON
     */
    public JSON setSqlDateFormat(DateFormat dateFormat) {
        // Passing null makes writes use java.sql.Date.toString and reads use dateutil.DateUtils.
        sqlDateTypeAdapter.setFormat(dateFormat);
        return this;
    }

    /**
     * Set OffsetDateTime format.
     * @param offsetDateTimeFormat OffsetDateTime format
     * @return JSON
     */
    public JSON setOffsetDateTimeFormat(DateTimeFormatter offsetDateTimeFormat) {
        // Must be non-null: the adapter calls the formatter directly, so null here fails on the
        // next non-null read or write.
        offsetDateTimeTypeAdapter.setFormat(offsetDateTimeFormat);
        return this;
    }

    /**
     * Set LocalDate format.
     * @param localDateFormat LocalDate format
     * @return JSON
     */
    public JSON setLocalDateFormat(DateTimeFormatter localDateFormat) {
        // Must be non-null for the same reason as the OffsetDateTime setter; the LocalDate adapter
        // never falls back.
        localDateTypeAdapter.setFormat(localDateFormat);
        return this;
    }

    /**
     * Gson TypeAdapter for java.util.Date type.
     */
    public static class DateTypeAdapter extends TypeAdapter<java.util.Date> {
        /**
         * Null means use dateutil.DateUtils; the no-argument constructor leaves it null.
         */
        private DateFormat dateFormat;

        public DateTypeAdapter() {
        }

        public DateTypeAdapter(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public void setFormat(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        @Override
        public void write(JsonWriter out, java.util.Date date) {
            if (date == null) {
                out.nullValue();
            } else {
            	// Without a format, the text comes from dateutil.DateUtils.format.
            	out.value((dateFormat != null) ? dateFormat.format(date) : dateutil.DateUtils.format(date, true));
            }
        }

        @Override
        public java.util.Date read(JsonReader in) throws IOException {
            try {
                // Both a ParseException from parsing and an IllegalArgumentException raised
                // anywhere in this block end up wrapped in p_2, so callers see one exception type
                // for bad input.
                switch (in.peek()) {
                case NULL:
                    in.nextNull();
                    return null;
                default:
                    // nextString is used for every token that is not null, so the value must be
                    // one the reader will hand out as a string.
                    String date = in.nextString();
                    try {
                        if (dateFormat != null) {
                            return dateFormat.parse(date);
                        }
                        // A new ParsePosition at index 0 is created per call, so parsing starts at
                        // the first character and no position carries over between reads.
                        return dateutil.DateUtils.parse(date, new ParsePosition(0));
                    } catch (ParseException e) {
                        throw new p_2(e);
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new p_2(e);
            }
        }
    }

    /**
     * Gson TypeAdapter for java.sql.Date type.
     */
    public static class SqlDateTypeAdapter extends TypeAdapter<java.sql.Date> {
        private DateFormat dateFormat;

        public SqlDateTypeAdapter() {
        }

        public SqlDateTypeAdapter(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        public void setFormat(DateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        @Override
        public void write(JsonWriter out, java.sql.Date date) {
            if (date == null) {
                out.nullValue();
            } else {
            	 // With no format, java.sql.Date.toString gives the yyyy-mm-dd form.
            	 out.value((dateFormat != null) ? dateFormat.format(date) : date.toString());
            }
        }

        @Override
        public java.sql.Date read(JsonReader in) throws IOException {
            // Unlike DateTypeAdapter.read, there is no IllegalArgumentException handler here, so
            // one raised during parsing reaches the caller unwrapped.
            switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            default:
                String date = in.nextString();
                try {
                    if (dateFormat != null) {
                        // Parsed as a java.util.Date and then rebuilt as a java.sql.Date from its
                        // epoch milliseconds, which keeps any time-of-day part inside the value.
                        return new java.sql.Date(dateFormat.parse(date).getTime());
                    }
                    return new java.sql.Date(dateutil.DateUtils.parse(date, new ParsePosition(0)).getTime());
                } catch (ParseException e) {
                    throw new p_2(e);
                }
            }
        }
    }

    /**
     * Gson TypeAdapter for OffsetDateTime type.
     */
    public static class OffsetDateTimeTypeAdapter extends TypeAdapter<OffsetDateTime> {
        /**
         * ISO_OFFSET_DATE_TIME unless another formatter is given; both read and write call it
         * without a null check.
         */
        private DateTimeFormatter formatter;

        public OffsetDateTimeTypeAdapter() {
            this(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        public OffsetDateTimeTypeAdapter(DateTimeFormatter formatter) {
            this.formatter = formatter;
        }

        public void setFormat(DateTimeFormatter dateFormat) {
            this.formatter = dateFormat;
        }

        @Override
        public void write(JsonWriter out, OffsetDateTime date) {
            if (date == null) {
                out.nullValue();
            } else {
            	out.value(formatter.format(date));
            }
        }

        @Override
        public OffsetDateTime read(JsonReader in) throws IOException {
            switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            default:
                String date = in.nextString();
                //convert a "+0000" offset to "Z" before parsing
                if (date.endsWith("+0000")) {
                  // Drops the last five characters and appends "Z", so "…12:00:00+0000" becomes
                  // "…12:00:00Z". Only an all-zero offset is rewritten; "+0100" reaches the
                  // formatter unchanged.
                  date = date.substring(0, date.length()-5) + "Z";
                }
                // A parse failure surfaces as the DateTimeParseException from
                // OffsetDateTime.parse; nothing here wraps it.
                return OffsetDateTime.parse(date, formatter);
            }
        }
    }

    /**
     * Gson TypeAdapter for LocalDate type.
     */
    public class LocalDateTypeAdapter extends TypeAdapter<LocalDate> {

        /**
         * ISO_LOCAL_DATE unless set otherwise; must be non-null for both read and write.
         */
        private DateTimeFormatter formatter;

        /**
         * Being a non-static inner class, it can only be created through an enclosing JSON
         * instance, as the outer constructor does.
         */
        public LocalDateTypeAdapter() {
            this(DateTimeFormatter.ISO_LOCAL_DATE);
        }

        public LocalDateTypeAdapter(DateTimeFormatter formatter) {
            this.formatter = formatter;
        }

        public void setFormat(DateTimeFormatter dateFormat) {
            this.formatter = dateFormat;
        }

        @Override
        public void write(JsonWriter out, LocalDate date) {
            if (date == null) {
                out.nullValue();
            } else {
            	out.value(formatter.format(date));
            }
        }

        @Override
        public LocalDate read(JsonReader in) throws IOException {
            switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;
            default:
                String date = in.nextString();
                // parse must consume the whole text, so under the default ISO_LOCAL_DATE a value
                // that also carries a time or an offset fails with DateTimeParseException.
                return LocalDate.parse(date, formatter);
            }
        }
    }
}
