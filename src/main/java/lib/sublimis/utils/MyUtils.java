/*
 * Static helpers for an Android app: value holders, main-thread runnables with throttling and
 * replacement, null and equality checks, clamping and range tests, numeric, vector and geographic
 * math, monotonic and wall clocks, text and number formatting, parsing, color blending,
 * resource-array lookups, intents, and asset, file and zip I/O. Many public methods are thin
 * aliases that forward to one base method, such as allNotNull, isEqual, clamp, formatDecimal,
 * hasElapsed, isWithin, findValueIndex or getEntryForDouble, so changing a base method changes
 * every alias that calls it. The mutable static state is one Random and a lazily created
 * main-looper Handler. DelayedAction and its subclasses post themselves through that Handler, so
 * runnables scheduled by their execute methods run on the main thread. nanoTime() and its aliases
 * read elapsed realtime in nanoseconds, while the currentTimeMillis() family reads wall time in
 * milliseconds, so times from the two families must not be compared.
 */
package lib.sublimis.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Shared helpers: null and equality checks, clamping and ranges, number and text formatting,
 * clocks, resources and small value holders.
 */
public final class MyUtils
{
    /**
     * One generator shared by random(), randomDouble() and randomLong(); java.util.Random may be
     * called from several threads at once.
     */
    private static final Random random = new Random();
    /**
     * Set on first use by mainHandler(); volatile so that an instance assigned on one thread is
     * seen by readers on other threads.
     */
    private static volatile Handler mainHandler;

    /**
     * Binds to the main looper whatever thread calls it, so a post from a background thread still
     * runs its runnable on the UI thread.
     */
    private static Handler mainHandler()
    {
        if (mainHandler == null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    /**
     * Mean Earth radius in meters; geoDistance, latitudeScale and expandBounds therefore work in
     * meters.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Not instantiable; every member is static or a nested type.
     */
    private MyUtils()
    {
    }

    // ---------------------------------------------------------------- value holders

    /** A value split into its whole part and its fraction digits, rounded to the given decimals. */
    public static class RoundedValue
    {
        /**
         * The rounded value rebuilt from the parts, so it carries the rounding, not the raw input.
         */
        public final double value;
        /**
         * Carries the sign when there is a whole part; for -0.5 at 1 decimal it is 0 and only
         * negative tells the sign.
         */
        public final long integerPart;
        /**
         * Never negative, and it is the fraction scaled to the digit count, so 1.05 at 2 decimals
         * gives 5, which must be padded to two digits to print as 05.
         */
        public final long fractionPart;
        /**
         * False when the value rounds to zero, so -0.004 at 2 decimals is shown without a minus
         * sign.
         */
        public final boolean negative;

        /**
         * Works on the absolute value scaled to a whole number and reapplies the sign afterwards.
         * Example: -1.256 with 2 decimals gives scale 100 and scaled 126, then integerPart -1,
         * fractionPart 26, negative true and value -1.26. A negative decimals count is treated as
         * 0, so the value is rounded to a whole number.
         */
        public RoundedValue(final double value, final int decimals)
        {
            final int digits = Math.max(0, decimals);
            final long scale = (long) Math.pow(10, digits);
            final long scaled = Math.round(Math.abs(value) * scale);
            this.negative = (value < 0 && scaled != 0);
            this.integerPart = (negative ? -1 : 1) * (scaled / scale);
            this.fractionPart = scaled % scale;
            this.value = (negative ? -1 : 1) * ((double) scaled / scale);
        }
    }

    /**
     * A reading paired with the time it was taken; time and timestamp are given the same value.
     */
    public static class TimedValue
    {
        public final double value;
        public final long time;
        public final long timestamp;

        public TimedValue(final double value, final long time)
        {
            this.value = value;
            this.time = time;
            this.timestamp = time;
        }

        /**
         * False for NaN and for both infinities, so a reading marked unknown with NaN is rejected.
         */
        public boolean isValid()
        {
            return isFinite(value);
        }
    }

    public static class DoublePair
    {
        public final double first;
        public final double second;

        public DoublePair(final double first, final double second)
        {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Adds nothing to DoublePair; it exists as a separate type name only.
     */
    public static class ValuePair extends DoublePair
    {
        public ValuePair(final double first, final double second)
        {
            super(first, second);
        }
    }

    public static class DoubleLongPair
    {
        public final double first;
        public final long second;

        public DoubleLongPair(final double first, final long second)
        {
            this.first = first;
            this.second = second;
        }
    }

    public static class Pair<A, B>
    {
        public final A a;
        public final B b;

        public Pair(final A a, final B b)
        {
            this.a = a;
            this.b = b;
        }
    }

    public static class KeyedValue<T>
    {
        public final int key;
        public final T value;

        public KeyedValue(final int key, final T value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * An estimate with its error and the time it refers to; the unit of time is up to the caller.
     */
    public static class EstimateResult
    {
        public final double value;
        public final double error;
        public final long time;

        public EstimateResult(final double value, final double error, final long time)
        {
            this.value = value;
            this.error = error;
            this.time = time;
        }
    }

    /** A double that may be unset. */
    public static class DoubleValue
    {
        /**
         * Public, so a direct write changes the value without marking it set; use set() to keep
         * isSet() in step.
         */
        public double value;
        private boolean set;

        /**
         * Returns the stored number even when unset: 0 before the first set and after clear().
         */
        public double get()
        {
            return value;
        }

        public void set(final double value)
        {
            this.value = value;
            this.set = true;
        }

        public boolean isSet()
        {
            return set;
        }

        /**
         * Resets both the number and the flag, so get() on a cleared holder returns 0.
         */
        public void clear()
        {
            value = 0;
            set = false;
        }
    }

    /** A long that may be unset. */
    public static class LongValue
    {
        /**
         * Private here, unlike DoubleValue, so set() is the only way to change it and isSet()
         * stays accurate.
         */
        private long value;
        private boolean set;

        public long get()
        {
            return value;
        }

        public void set(final long value)
        {
            this.value = value;
            this.set = true;
        }

        public boolean isSet()
        {
            return set;
        }

        /**
         * Leaves the holder as it was when created: value 0 and not set.
         */
        public void clear()
        {
            value = 0;
            set = false;
        }
    }

    public static class MutableLong
    {
        private long value;

        public MutableLong(final long value)
        {
            this.value = value;
        }

        public long get()
        {
            return value;
        }

        public void set(final long value)
        {
            this.value = value;
        }
    }

    public static class LongHolder
    {
        public long value;
    }

    /** Progress of a copy or load: items and bytes done out of the totals. */
    public static class Progress
    {
        /**
         * Plain public counters with no checks; nothing keeps done at or below total, so readers
         * should clamp before computing a fraction.
         */
        public long value, max, done, total, count, bytes, bytesDone, itemsDone, itemsTotal;
    }

    public static class ProgressInfo
    {
        public long position, total;
    }

    /**
     * addFilesToZip calls it once after each file, with the count of files done and the list size.
     */
    public interface ProgressCallback
    {
        void onProgress(long done, long total);
    }

    public interface ValueListener<T>
    {
        void onValue(T value);
    }

    /**
     * One callback called under several names: onValue, run, onResult, onItem. Each call passes
     * down that chain to the method that an implementation overrides.
     */
    public interface Callback<T> extends ValueListener<T>
    {
        /**
         * The defaults form a chain onValue, run, onResult, onItem, and each passes the value one
         * step down. A call reaches an overridden method only when it enters the chain at or above
         * that method: overriding run catches onValue and run but not onResult. onItem does
         * nothing by default, so an implementation that overrides none of them drops every value.
         */
        @Override
        default void onValue(final T value)
        {
            run(value);
        }

        default void run(final T value)
        {
            onResult(value);
        }

        default void onResult(final T value)
        {
            onItem(value);
        }

        default void onItem(final T value)
        {
        }
    }

    /**
     * Makes onResult abstract again, so every implementation must supply it, and onValue and run
     * still route into it.
     */
    public interface ResultCallback<T> extends Callback<T>
    {
        @Override
        void onResult(T result);
    }

    public interface ResultListener<T> extends ResultCallback<T>
    {
    }

    /**
     * A polling interface: workers ask isCancelled() between steps; isActive() is just the
     * negation.
     */
    public interface CancelCheck
    {
        boolean isCancelled();

        default boolean isActive()
        {
            return !isCancelled();
        }
    }

    public static class CancelSignal implements Cancellable
    {
        /**
         * volatile so that a cancel() on one thread is seen by a worker polling isCancelled() on
         * another, as extractZipEntry does between buffers.
         */
        private volatile boolean cancelled;

        public void cancel()
        {
            cancelled = true;
        }

        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** A span of time measured on the monotonic clock. */
    public static class Interval
    {
        /**
         * Length in nanoseconds, matching nanoTime().
         */
        private final long lengthNanos;
        /**
         * Long.MIN_VALUE marks never started, so isElapsed() is true until the first restart().
         */
        private long start = Long.MIN_VALUE;

        public Interval(final long lengthNanos)
        {
            this.lengthNanos = lengthNanos;
        }

        /**
         * Example: length 1,000,000,000 and restart at 5,000,000,000 give false at 5,500,000,000
         * and true at 6,000,000,000. The sentinel test comes first because nanoTime() -
         * Long.MIN_VALUE would overflow to a negative number.
         */
        public boolean isElapsed()
        {
            return start == Long.MIN_VALUE || nanoTime() - start >= lengthNanos;
        }

        public void restart()
        {
            start = nanoTime();
        }
    }

    public static class Stopwatch
    {
        /**
         * Starts timing when the object is created; reset() starts it again.
         */
        private long start = nanoTime();

        public long elapsedNanos()
        {
            return nanoTime() - start;
        }

        public void reset()
        {
            start = nanoTime();
        }
    }

    // ---------------------------------------------------------------- runnables run on the UI thread

    /**
     * Runs its runnable on the main thread, at most once per minimal interval (millis; 0 means
     * no limit). A new request replaces a pending one.
     */
    public static class DelayedAction implements Runnable
    {
        protected final Runnable runnable;
        protected final long minIntervalMillis;
        /**
         * Elapsed-realtime milliseconds of the last run; Long.MIN_VALUE means it never ran. Not
         * volatile, because run() reads and writes it on the main thread when scheduled through
         * the Handler.
         */
        private long lastRun = Long.MIN_VALUE;
        /**
         * Set by executeWithValue before the post and read back by the runnable through
         * getValue(); volatile because it is written on the caller's thread and read on the main
         * thread.
         */
        private volatile int value;

        public DelayedAction(final Runnable runnable)
        {
            this(runnable, 0L);
        }

        public DelayedAction(final Runnable runnable, final long minIntervalMillis)
        {
            this.runnable = runnable;
            this.minIntervalMillis = minIntervalMillis;
        }

        /**
         * Throttles runs. With minIntervalMillis 1000 and a last run at 10,000, a call at 10,500
         * is dropped, not deferred, and one at 11,000 runs. The lastRun sentinel is tested because
         * now - Long.MIN_VALUE overflows to a negative number and would block every run. An
         * interval of 0 or less runs every call.
         */
        @Override
        public void run()
        {
            final long now = SystemClock.elapsedRealtime();
            if (minIntervalMillis <= 0 || lastRun == Long.MIN_VALUE || now - lastRun >= minIntervalMillis)
            {
                lastRun = now;
                runnable.run();
            }
        }

        /** Runs now on the main thread when immediate, else after a short delay. */
        public void execute(final boolean immediate)
        {
            // The 500 ms delay, combined with executeDelayed's removal of any pending post, makes
            // rapid non-immediate requests collapse into one run.
            executeDelayed(immediate ? 0 : 500);
        }

        /**
         * Removing first leaves at most one pending post of this object, so repeated calls push
         * the run back. Example: executeDelayed(500) at 0 and again at 300 gives one run at 800. A
         * negative delay is treated as 0.
         */
        public void executeDelayed(final long delayMillis)
        {
            mainHandler().removeCallbacks(this);
            mainHandler().postDelayed(this, Math.max(0, delayMillis));
        }

        /**
         * The value is stored before the post so the run sees it; a second call before the run
         * replaces it, and only the last value is seen.
         */
        public void executeWithValue(final int value)
        {
            this.value = value;
            execute(true);
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Removes only a pending post; a run already in progress is not stopped.
         */
        public void cancel()
        {
            mainHandler().removeCallbacks(this);
        }
    }

    /**
     * Adds no behavior: a DelayedAction with no minimal interval.
     */
    public static class ErrorGate extends DelayedAction
    {
        public ErrorGate(final Runnable runnable)
        {
            super(runnable);
        }
    }

    /**
     * Inherits everything from ErrorGate, hence from DelayedAction, with no interval.
     */
    public static class RunnableWrapper extends ErrorGate
    {
        public RunnableWrapper(final Runnable runnable)
        {
            super(runnable);
        }
    }

    /**
     * Adds no behavior: a DelayedAction with no minimal interval.
     */
    public static class RunnableHolder extends DelayedAction
    {
        public RunnableHolder(final Runnable runnable)
        {
            super(runnable);
        }
    }

    /**
     * Adds no behavior: a DelayedAction with no minimal interval.
     */
    public static class RunnableGuard extends DelayedAction
    {
        public RunnableGuard(final Runnable runnable)
        {
            super(runnable);
        }
    }

    /** Runs at most once per interval (millis); setPending(true) asks for a run. */
    public static class DelayedRunner extends DelayedAction
    {
        public DelayedRunner(final Runnable runnable)
        {
            super(runnable);
        }

        /**
         * The interval is truncated to whole milliseconds, so 250.9 becomes 250.
         */
        public DelayedRunner(final Runnable runnable, final double minIntervalMillis)
        {
            super(runnable, (long) minIntervalMillis);
        }

        /**
         * true posts a run with no delay, which is still dropped by run() if the interval has not
         * passed; false removes a pending post.
         */
        public void setPending(final boolean pending)
        {
            if (pending)
            {
                execute(true);
            }
            else
            {
                cancel();
            }
        }
    }

    /** Runs once only, however often it is executed. */
    public static class OnceRunnable extends DelayedAction
    {
        /**
         * Not volatile; it is read and written in run(), on the main thread when scheduled through
         * execute.
         */
        private boolean done;

        public OnceRunnable(final Runnable runnable)
        {
            super(runnable);
        }

        /**
         * done is set before the runnable runs, so a call made from inside the runnable, or any
         * later call, returns at once. The interval is 0, so super.run() always runs the runnable
         * on this first pass.
         */
        @Override
        public void run()
        {
            if (!done)
            {
                done = true;
                super.run();
            }
        }
    }

    /** One pending argument; scheduling again replaces it. */
    public static class DelayedTask extends DelayedAction
    {
        /**
         * -1 until schedule() is first called.
         */
        private volatile int argument = -1;

        public DelayedTask(final Runnable runnable)
        {
            super(runnable);
        }

        /**
         * Posts with the 500 ms delay after dropping any pending post, so among quick successive
         * calls only the last argument is run with.
         */
        public void schedule(final int argument)
        {
            this.argument = argument;
            execute(false);
        }

        public int getArgument()
        {
            return argument;
        }
    }

    /** Holds an on/off state; each change runs the runnable. */
    public static class ToggleHandler extends DelayedAction
    {
        /**
         * volatile because set() writes it on the caller's thread and the runnable reads it on the
         * main thread.
         */
        private volatile boolean on;

        public ToggleHandler(final Runnable runnable)
        {
            super(runnable);
        }

        /**
         * Posts a run even when the state did not change; quick successive calls collapse into one
         * run, which sees the last state.
         */
        public void set(final boolean on)
        {
            this.on = on;
            execute(true);
        }

        public boolean isOn()
        {
            return on;
        }
    }

    // ---------------------------------------------------------------- null, empty, equality

    public static boolean isNotNull(final Object o)
    {
        return o != null;
    }

    /**
     * false when the array itself is null; true for an empty array. A single argument chooses the
     * Object overload above instead.
     */
    public static boolean isNotNull(final Object... objects)
    {
        return allNotNull(objects);
    }

    public static boolean isNonNull(final Object o)
    {
        return o != null;
    }

    public static boolean nonNull(final Object o)
    {
        return o != null;
    }

    /**
     * For a String argument Java picks this overload over nonNull(Object), so nonNull(text)
     * returns a String, not a boolean.
     */
    public static String nonNull(final String s)
    {
        return s == null ? "" : s;
    }

    public static CharSequence nonNull(final CharSequence s)
    {
        return s == null ? "" : s;
    }

    public static boolean notNull(final Object o)
    {
        return o != null;
    }

    /**
     * A null array gives false, an empty one true, and the loop stops at the first null element.
     */
    public static boolean allNotNull(final Object... objects)
    {
        if (objects == null)
        {
            return false;
        }
        for (final Object o : objects)
        {
            if (o == null)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean notNull(final Object a, final Object b)
    {
        return a != null && b != null;
    }

    public static boolean allNonNull(final Object... objects)
    {
        return allNotNull(objects);
    }

    public static boolean areNotNull(final Object... objects)
    {
        return allNotNull(objects);
    }

    public static boolean areNonNull(final Object... objects)
    {
        return allNotNull(objects);
    }

    public static boolean bothNotNull(final Object a, final Object b)
    {
        return a != null && b != null;
    }

    public static boolean bothNonNull(final Object a, final Object b)
    {
        return a != null && b != null;
    }

    public static boolean notNullAll(final Object... objects)
    {
        return allNotNull(objects);
    }

    public static boolean isNotEmpty(final CharSequence s)
    {
        return s != null && s.length() > 0;
    }

    public static boolean isNonEmpty(final CharSequence s)
    {
        return isNotEmpty(s);
    }

    public static boolean notEmpty(final CharSequence s)
    {
        return isNotEmpty(s);
    }

    /**
     * String.trim removes only characters up to U+0020, so a text of spaces or tabs counts as
     * empty, while a no-break space counts as text.
     */
    public static boolean hasText(final CharSequence s)
    {
        return s != null && s.toString().trim().length() > 0;
    }

    public static boolean isNotBlank(final CharSequence s)
    {
        return hasText(s);
    }

    public static boolean areNotEmpty(final CharSequence a, final CharSequence b)
    {
        return isNotEmpty(a) && isNotEmpty(b);
    }

    public static boolean containsText(final String text, final String part)
    {
        return text != null && part != null && text.contains(part);
    }

    public static boolean startsWith(final String text, final String prefix)
    {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    /**
     * a == b covers two nulls and the same instance; otherwise a's equals decides, so an
     * asymmetric equals is used from a's side.
     */
    public static boolean isEqual(final Object a, final Object b)
    {
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean areEqual(final Object a, final Object b)
    {
        return isEqual(a, b);
    }

    public static boolean equal(final Object a, final Object b)
    {
        return isEqual(a, b);
    }

    public static boolean stringEquals(final String a, final String b)
    {
        return isEqual(a, b);
    }

    public static boolean stringsEqual(final String a, final String b)
    {
        return isEqual(a, b);
    }

    public static boolean textEquals(final String a, final String b)
    {
        return isEqual(a, b);
    }

    public static boolean equalsSafe(final String a, final String b)
    {
        return isEqual(a, b);
    }

    public static boolean equalsNullSafe(final String a, final String b)
    {
        return isEqual(a, b);
    }

    /**
     * Same null handling as isEqual, with case folded by String.equalsIgnoreCase.
     */
    public static boolean equalsIgnoreCase(final String a, final String b)
    {
        return (a == b) || (a != null && a.equalsIgnoreCase(b));
    }

    public static boolean equalsIgnoreCaseNullSafe(final String a, final String b)
    {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isDifferent(final Object a, final Object b)
    {
        return !isEqual(a, b);
    }

    /**
     * For String arguments Java picks this overload over the Object one. TextUtils.equals compares
     * characters, so a styled text and a plain String with the same characters are not different;
     * spans are ignored.
     */
    public static boolean isDifferent(final CharSequence a, final CharSequence b)
    {
        return !TextUtils.equals(a, b);
    }

    public static boolean areDifferent(final Object a, final Object b)
    {
        return !isEqual(a, b);
    }

    public static boolean notEquals(final Object a, final Object b)
    {
        return !isEqual(a, b);
    }

    public static boolean isChanged(final Object a, final Object b)
    {
        return !isEqual(a, b);
    }

    /** Compares with nulls first. */
    public static int compareStrings(final String a, final String b)
    {
        // Nulls sort first: compareStrings(null, "a") is -1, and two nulls are equal.
        if (a == b)
        {
            return 0;
        }
        if (a == null)
        {
            return -1;
        }
        if (b == null)
        {
            return 1;
        }
        return a.compareTo(b);
    }

    public static String emptyIfNull(final String s)
    {
        return s == null ? "" : s;
    }

    public static CharSequence emptyIfNull(final CharSequence s)
    {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(final String s)
    {
        return emptyIfNull(s);
    }

    public static String nonNullString(final String s)
    {
        return emptyIfNull(s);
    }

    public static String safeString(final String s)
    {
        return emptyIfNull(s);
    }

    public static String toSafeString(final String s)
    {
        return emptyIfNull(s);
    }

    /**
     * Unlike asString, a null becomes "" rather than null.
     */
    public static String toNonNullString(final Object o)
    {
        return o == null ? "" : o.toString();
    }

    public static String safeText(final String s)
    {
        return emptyIfNull(s);
    }

    /**
     * Keeps null as null, so callers can tell a missing value from an empty one.
     */
    public static String asString(final Object o)
    {
        return o == null ? null : o.toString();
    }

    public static String asString(final long value)
    {
        return Long.toString(value);
    }

    // ---------------------------------------------------------------- booleans

    public static int booleanToInt(final boolean b)
    {
        return b ? 1 : 0;
    }

    public static int toInt(final boolean b)
    {
        return b ? 1 : 0;
    }

    public static long booleanToLong(final boolean b)
    {
        return b ? 1L : 0L;
    }

    public static int fromBoolean(final boolean b)
    {
        return b ? 1 : 0;
    }

    public static int getFalseInt()
    {
        return 0;
    }

    public static long defaultLongFlag()
    {
        return 0L;
    }

    public static boolean intToBoolean(final int i)
    {
        return i != 0;
    }

    public static boolean toBoolean(final long i)
    {
        return i != 0;
    }

    public static boolean longToBoolean(final long l)
    {
        return l != 0;
    }

    public static boolean longToBool(final long l)
    {
        return l != 0;
    }

    public static boolean toState(final boolean b)
    {
        return b;
    }

    public static boolean isTrue(final Boolean b)
    {
        // A null Boolean counts as false, with no unboxing of null.
        return b != null && b;
    }

    public static boolean isNonZero(final long i)
    {
        return i != 0;
    }

    public static boolean isOdd(final int i)
    {
        // A bit test, so negative numbers work: -3 is odd here, where -3 % 2 == 1 would be false.
        return (i & 1) != 0;
    }

    public static boolean isEven(final int i)
    {
        return (i & 1) == 0;
    }

    // ---------------------------------------------------------------- numbers

    public static boolean isFinite(final double d)
    {
        // The range tests below treat NaN as outside because every comparison with NaN is false;
        // this check makes that explicit.
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /**
     * Argument order is min, value, max. When min is above max the result is min: clamp(5, 3, 2)
     * gives max(5, min(3, 2)) = 5.
     */
    public static int clamp(final int min, final int value, final int max)
    {
        return Math.max(min, Math.min(value, max));
    }

    public static long clamp(final long min, final long value, final long max)
    {
        return Math.max(min, Math.min(value, max));
    }

    public static float clamp(final float min, final float value, final float max)
    {
        // Math.min and Math.max pass NaN through, so a NaN value stays NaN after clamping.
        return Math.max(min, Math.min(value, max));
    }

    public static double clamp(final double min, final double value, final double max)
    {
        return Math.max(min, Math.min(value, max));
    }

    public static int clampInt(final int min, final int value, final int max)
    {
        return clamp(min, value, max);
    }

    public static long clampLong(final long min, final long value, final long max)
    {
        return clamp(min, value, max);
    }

    public static long clampBetween(final long min, final long value, final long max)
    {
        return clamp(min, value, max);
    }

    public static float clampFloat(final float min, final float value, final float max)
    {
        return clamp(min, value, max);
    }

    public static double clampDouble(final double min, final double value, final double max)
    {
        return clamp(min, value, max);
    }

    public static int limit(final int min, final int value, final int max)
    {
        return clamp(min, value, max);
    }

    /** The value, at most max. */
    public static int limit(final int value, final int max)
    {
        return Math.min(value, max);
    }

    /** The value, at least min. */
    public static double limit(final double value, final double min)
    {
        return Math.max(value, min);
    }

    public static long clampToInt(final long value)
    {
        // Returns a long inside the int range; the caller still casts it to int.
        return clamp(Integer.MIN_VALUE, value, Integer.MAX_VALUE);
    }

    public static int max(final int a, final int b)
    {
        return Math.max(a, b);
    }

    public static long max(final long a, final long b)
    {
        return Math.max(a, b);
    }

    public static double max(final double a, final double b)
    {
        return Math.max(a, b);
    }

    public static int maxInt(final int a, final int b)
    {
        return Math.max(a, b);
    }

    public static long maxLong(final long a, final long b)
    {
        return Math.max(a, b);
    }

    public static double maxDouble(final double a, final double b)
    {
        return Math.max(a, b);
    }

    public static int maxOf(final int a, final int b)
    {
        return Math.max(a, b);
    }

    public static double maxOf(final double... values)
    {
        // Starts at negative infinity, so no values give negative infinity, and a NaN anywhere
        // gives NaN through Math.max.
        double ret = Double.NEGATIVE_INFINITY;
        for (final double v : values)
        {
            ret = Math.max(ret, v);
        }
        return ret;
    }

    public static int min(final int a, final int b)
    {
        return Math.min(a, b);
    }

    public static long min(final long a, final long b)
    {
        return Math.min(a, b);
    }

    public static double min(final double a, final double b)
    {
        return Math.min(a, b);
    }

    public static long minLong(final long a, final long b)
    {
        return Math.min(a, b);
    }

    public static int minOf(final int a, final int b)
    {
        return Math.min(a, b);
    }

    public static double minOf(final double a, final double b)
    {
        return Math.min(a, b);
    }

    /** The count, but at least min: an empty section still takes its one row. */
    public static int nonEmptyCount(final int min, final int count)
    {
        return Math.max(min, count);
    }

    public static boolean isInRange(final double value, final double min, final double max)
    {
        return value >= min && value <= max;
    }

    /** Whether the value lies between the two bounds, in either order. */
    public static boolean isInRange(final int value, final int bound1, final int bound2)
    {
        // Example: isInRange(5, 10, 1) is true, as the bounds are sorted before testing; both
        // bounds are inclusive.
        return value >= Math.min(bound1, bound2) && value <= Math.max(bound1, bound2);
    }

    public static boolean isInRange(final Double value, final double min, final double max)
    {
        // A null value is outside every range.
        return value != null && isInRange(value.doubleValue(), min, max);
    }

    public static boolean isBetween(final double value, final double min, final double max)
    {
        return value >= min && value <= max;
    }

    public static boolean isBetween(final long value, final long min, final long max)
    {
        return value >= min && value <= max;
    }

    public static boolean isWithin(final double value, final double min, final double max)
    {
        return value >= min && value <= max;
    }

    public static boolean isAtLeast(final double value, final double min)
    {
        return value >= min;
    }

    public static boolean isAtLeastLong(final long value, final long min)
    {
        return value >= min;
    }

    public static boolean isSpanAtLeast(final double max, final double min, final double span)
    {
        // The span max - min, inclusive at exactly span.
        return max - min >= span;
    }

    public static boolean isClose(final double a, final double b, final double tolerance)
    {
        // Inclusive at the tolerance; a NaN on either side gives false.
        return Math.abs(a - b) <= tolerance;
    }

    public static boolean differs(final double a, final double b, final double tolerance)
    {
        // Strict at the tolerance. A NaN also gives false here, so with NaN neither isClose nor
        // differs is true.
        return Math.abs(a - b) > tolerance;
    }

    public static boolean differsBy(final double a, final double b, final double tolerance)
    {
        return Math.abs(a - b) > tolerance;
    }

    public static boolean differsBy(final long a, final long b, final long tolerance)
    {
        return Math.abs(a - b) > tolerance;
    }

    public static boolean isNotEqual(final double a, final double b, final double tolerance)
    {
        return Math.abs(a - b) > tolerance;
    }

    /** Whether a is greater than b by more than the margin. */
    public static boolean isGreater(final double a, final double b, final double margin)
    {
        return a - b > margin;
    }

    /** Whether a is less than b by more than the margin. */
    public static boolean isLess(final double a, final double b, final double margin)
    {
        return b - a > margin;
    }

    /** Whether min is below max by more than the margin. */
    public static boolean isLessThan(final double min, final double max, final double margin)
    {
        return max - min > margin;
    }

    /** Whether the value moved from the last raw value by more than the threshold, or rounds elsewhere. */
    public static boolean hasChanged(final double value, final double lastValue, final double threshold, final double lastRounded)
    {
        // Example: value 10.4, lastValue 10.2, threshold 0.5 and lastRounded 10.6 give a raw move
        // of 0.2, below the threshold, but 10.4 rounds to 10 and 10.6 to 11, so the result is
        // true.
        return Math.abs(value - lastValue) > threshold || Math.round(value) != Math.round(lastRounded);
    }

    /** Whether the new value is off the current one by more than the threshold and off the target. */
    public static boolean isBeyondThreshold(final double value, final double current, final double threshold, final double target)
    {
        // Both moves must exceed the threshold: value 5, current 3, threshold 1 and target 5.5
        // give 2 > 1 but 0.5 <= 1, so false.
        return Math.abs(value - current) > threshold && Math.abs(value - target) > threshold;
    }

    /** Whether value/reference leaves 1 by more than epsilon (the reference being ratio times speed). */
    public static boolean isOutsideTolerance(final double value, final double ratio, final double epsilon, final double speed)
    {
        // Example: ratio 2 and speed 5 give reference 10; value 11 with epsilon 0.05 gives |1.1 -
        // 1| = 0.1 > 0.05, so true. A zero reference avoids dividing by zero, and then any nonzero
        // value counts as outside.
        final double reference = ratio * speed;
        return reference == 0 ? value != 0 : Math.abs(value / reference - 1.0) > epsilon;
    }

    public static boolean haveOppositeSigns(final double a, final double b)
    {
        // Zero has no sign here, so a pair containing 0 gives false.
        return (a < 0 && b > 0) || (a > 0 && b < 0);
    }

    public static int signum(final int value)
    {
        return Integer.signum(value);
    }

    public static int compare(final double a, final double b, final int decimals)
    {
        // Both sides are rounded first: 1.004 and 1.001 at 2 decimals both become 1.00 and compare
        // equal.
        return Double.compare(round(a, decimals), round(b, decimals));
    }

    public static double round(final double value, final int decimals)
    {
        // NaN and infinities are returned unchanged because BigDecimal cannot represent them and
        // its constructor would throw.
        if (!isFinite(value))
        {
            return value;
        }
        // new BigDecimal(double) takes the exact binary value, so 2.675, stored just below, rounds
        // HALF_UP to 2.67 at 2 decimals. A negative decimals count is treated as 0.
        return new BigDecimal(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundToDecimals(final double value, final int decimals)
    {
        return round(value, decimals);
    }

    public static double roundDouble(final double value)
    {
        // Math.round rounds halves up toward positive infinity: -2.5 gives -2 and 2.5 gives 3.
        return Math.round(value);
    }

    public static double roundFloat(final float value)
    {
        // The float is widened to double first, so its binary error shows in the BigDecimal step,
        // but at one decimal 0.1f still gives 0.1.
        return round(value, 1);
    }

    public static double square(final double x)
    {
        return x * x;
    }

    public static double sqrt(final double x)
    {
        return Math.sqrt(x);
    }

    public static double exp(final double x)
    {
        return Math.exp(x);
    }

    public static double hypot(final double x, final double y)
    {
        // Computed directly as the square root of the sum of squares.
        return Math.sqrt(x * x + y * y);
    }

    public static double hypot3(final double x, final double y, final double z)
    {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static double magnitude(final double x, final double y, final double z)
    {
        return hypot3(x, y, z);
    }

    public static double difference(final double a, final double b)
    {
        return a - b;
    }

    /** NaN and infinities become 0. */
    public static double normalize(final double value)
    {
        // NaN and infinities become 0, so later sums and comparisons stay finite.
        return isFinite(value) ? value : 0.0;
    }

    /** A 0..360 angle becomes -180..180. */
    public static double wrapValue(final double degrees)
    {
        // Java's % keeps the sign of the dividend, so negative inputs stay negative before the
        // adjustment: -190 gives -190, then +360 gives 170; 350 gives -10. Exactly 180 and -180
        // are kept as they are.
        double d = degrees % 360.0;
        if (d > 180.0)
        {
            d -= 360.0;
        }
        else if (d < -180.0)
        {
            d += 360.0;
        }
        return d;
    }

    /** Degrees wrapped to 0..360. */
    public static double wrapDegrees(final double degrees)
    {
        // -30 % 360 is -30, so it becomes 330; 720 gives 0.
        final double d = degrees % 360.0;
        return d < 0 ? d + 360.0 : d;
    }

    /** Linear interpolation of the value at x between (x0, y0) and (x1, y1). */
    public static double interpolate(final double y0, final double y1, final double x, final double x0, final double x1)
    {
        // Equal x0 and x1 return y0 instead of dividing by zero. There is no clamping, so an x
        // outside x0..x1 extrapolates. Example: y0 10, y1 20, x 3, x0 2, x1 4 gives 15.
        return (x1 == x0) ? y0 : y0 + (y1 - y0) * (x - x0) / (x1 - x0);
    }

    /** The whole value (e.g. a time) at x between (x0, y0) and (x1, y1). */
    public static long interpolate(final long y0, final long y1, final double x, final double x0, final double x1)
    {
        // Computed in double and rounded to the nearest whole number.
        return Math.round(interpolate((double) y0, (double) y1, x, x0, x1));
    }

    public static double interpolateAt(final double y0, final double y1, final double x, final double x0, final double x1)
    {
        return interpolate(y0, y1, x, x0, x1);
    }

    public static double interpolateAtTime(final double y0, final double y1, final long t, final long t0, final long t1)
    {
        // The long times are promoted to double before the arithmetic.
        return interpolate(y0, y1, t, t0, t1);
    }

    public static long interpolateLong(final long y0, final long y1, final double x, final double x0, final double x1)
    {
        return interpolate(y0, y1, x, x0, x1);
    }

    /** Maps x from [inMin, inMax] to [outMin, outMax], clamped. */
    public static double mapRange(final double inMin, final double inMax, final double x, final double outMin, final double outMax)
    {
        // The fraction is clamped to 0..1, so x outside the input range gives an end of the output
        // range: inMin 0, inMax 10 and x 15 give outMax. Equal input bounds give outMin. The
        // output bounds may run in either direction.
        final double f = (inMax == inMin) ? 0 : clamp(0.0, (x - inMin) / (inMax - inMin), 1.0);
        return outMin + (outMax - outMin) * f;
    }

    /** A perceptual volume curve: f squared back into 0..1. */
    public static double applyCurve(final double f)
    {
        // Computes sqrt(f) times f, i.e. f to the power 1.5: 0.25 gives 0.5 × 0.25 = 0.125. A
        // negative f makes the square root term 0, and the result is clamped to 0..1.
        return clamp(0.0, Math.sqrt(Math.max(0, f)) * f, 1.0);
    }

    /** Rolling resistance power of the power model: v (m/s) times the rolling coefficient times the weight of the mass (kg). */
    public static double rollingTerm(final double v, final double coefficient, final double mass)
    {
        // 9.81 m/s² is standard gravity, so the result is in watts for v in m/s and mass in kg.
        // Example: v 5, coefficient 0.005 and mass 80 give 19.62 W.
        return v * coefficient * mass * 9.81;
    }

    /**
     * Aerodynamic drag power: 0.5 rho CdA v^3, with the air density from the altitude (m) and the temperature (K; a
     * standard 15 C when unknown).
     */
    public static double aeroTerm(final double v, final double altitude, final double cda, final double kelvin)
    {
        // The density is pressure over R times T: 101325 Pa is standard sea-level pressure, scaled
        // down by a factor e every 8434 m of altitude, and 287.05 J/(kg·K) is the gas constant of
        // dry air. A temperature of 0 or less uses 288.15 K. At altitude 0 and 288.15 K, rho is
        // about 1.225 kg/m³, so CdA 0.3 at 10 m/s gives about 183.75 W.
        final double rho = 101325.0 * Math.exp(-altitude / 8434.0) / (287.05 * (kelvin > 0 ? kelvin : 288.15));
        return 0.5 * rho * cda * v * v * v;
    }

    public static double random()
    {
        return random.nextDouble();
    }

    public static double randomDouble()
    {
        return random.nextDouble();
    }

    public static long randomLong()
    {
        return random.nextLong();
    }

    public static <T> T lastOf(final List<T> list)
    {
        // null for a null or empty list, and also when the last element itself is null.
        return (list == null || list.isEmpty()) ? null : list.get(list.size() - 1);
    }

    /** The replacement entry when there is one, else the original. */
    public static <T> T mergeEntries(final T original, final T replacement)
    {
        // A null replacement keeps the original; otherwise the replacement wins even if the
        // original is set.
        return replacement != null ? replacement : original;
    }

    public static int lastOf(final int[] array)
    {
        // Needs a non-null, non-empty array: an empty one throws ArrayIndexOutOfBoundsException.
        return array[array.length - 1];
    }

    // ---------------------------------------------------------------- vectors

    public static double cosineBetween(final double x1, final double y1, final double x2, final double y2)
    {
        // Dot product over the product of lengths. A zero-length vector gives 1, as if aligned,
        // and the clamp keeps rounding from pushing the result past ±1 before an acos. Example:
        // (1, 0) and (0, 2) give 0.
        final double n = hypot(x1, y1) * hypot(x2, y2);
        return n == 0 ? 1.0 : clamp(-1.0, (x1 * x2 + y1 * y2) / n, 1.0);
    }

    public static double cosBetween(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2)
    {
        // Same rules as cosineBetween in three dimensions: a zero-length vector gives 1.
        final double n = hypot3(x1, y1, z1) * hypot3(x2, y2, z2);
        return n == 0 ? 1.0 : clamp(-1.0, (x1 * x2 + y1 * y2 + z1 * z2) / n, 1.0);
    }

    public static double cosToAxis(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2)
    {
        return cosBetween(x1, y1, z1, x2, y2, z2);
    }

    public static double sinBetween(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2)
    {
        // The length of the cross product over the product of lengths, so the result is never
        // negative and runs from 0 to 1. Example: (1, 0, 0) and (0, 1, 0) give cross product (0,
        // 0, 1) and 1. A zero-length vector gives 0.
        final double n = hypot3(x1, y1, z1) * hypot3(x2, y2, z2);
        if (n == 0)
        {
            return 0.0;
        }
        final double cx = y1 * z2 - z1 * y2, cy = z1 * x2 - x1 * z2, cz = x1 * y2 - y1 * x2;
        return hypot3(cx, cy, cz) / n;
    }

    public static double tanBetween(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2)
    {
        // The sine is never negative while the cosine keeps its sign, so an obtuse angle gives a
        // negative tangent. A cosine of exactly 0 gives positive infinity; a zero-length vector
        // gives cosine 1, sine 0 and tangent 0.
        final double cos = cosBetween(x1, y1, z1, x2, y2, z2);
        return cos == 0 ? Double.POSITIVE_INFINITY : sinBetween(x1, y1, z1, x2, y2, z2) / cos;
    }

    // ---------------------------------------------------------------- geography

    /** Meters per degree of latitude. */
    public static double latitudeScale(final double latitude)
    {
        // π·R/180, about 111,195 m; expandBounds calls it with 0.
        return Math.PI * EARTH_RADIUS / 180.0;
    }

    /** Meters per degree of longitude at the latitude. */
    public static double longitudeScale(final double latitude)
    {
        // Shrinks by the cosine of the latitude: about 55,598 m at 60 degrees and about 0 at the
        // poles.
        return latitudeScale(latitude) * Math.cos(Math.toRadians(latitude));
    }

    public static double metersPerLonDegree(final double latitude)
    {
        return longitudeScale(latitude);
    }

    /** Great-circle distance in meters. */
    public static double geoDistance(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        // Haversine on a sphere of EARTH_RADIUS, with inputs in degrees. One degree of latitude
        // along a meridian gives about 111,195 m, matching latitudeScale.
        final double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        final double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceBetween(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        return geoDistance(lat1, lon1, lat2, lon2);
    }

    /**
     * Does no validity check; the public callers run areValid first.
     */
    private static double getDistance(final Location a, final Location b)
    {
        return geoDistance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }

    public static double getDistance(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        return geoDistance(lat1, lon1, lat2, lon2);
    }

    public static boolean isValid(final Location location)
    {
        // NaN or infinite coordinates fail, the bounds are inclusive, and (0, 0) counts as valid.
        return location != null && isFinite(location.getLatitude()) && isFinite(location.getLongitude())
                && Math.abs(location.getLatitude()) <= 90 && Math.abs(location.getLongitude()) <= 180;
    }

    public static boolean areValid(final Location a, final Location b)
    {
        return isValid(a) && isValid(b);
    }

    public static boolean isWithinDistance(final Location a, final Location b, final double meters)
    {
        // An invalid or null location gives false, never a match.
        return areValid(a, b) && getDistance(a, b) <= meters;
    }

    public static boolean isSameLocation(final Location a, final Location b, final double meters)
    {
        return isWithinDistance(a, b, meters);
    }

    public static long getTimestamp(final Location location)
    {
        // Nanoseconds of elapsed realtime when the fix was taken, so it compares with nanoTime();
        // 0 for null.
        return location == null ? 0L : location.getElapsedRealtimeNanos();
    }

    /** The bounds grown by the margin (meters) on every side. */
    public static LatLngBounds expandBounds(final LatLngBounds bounds, final double meters)
    {
        // The latitude margin uses the scale at the equator, where it is the same everywhere. The
        // longitude margin uses the scale at the bound's latitude farthest from the equator, where
        // degrees are shortest, so the margin is at least meters on every side. Capping at 89
        // degrees and flooring the scale at 1 m per degree keep the division finite near the
        // poles. Example: 1000 m at 60 degrees gives about 0.009 degrees of latitude and 0.018 of
        // longitude.
        final double dLat = meters / latitudeScale(0);
        final double lat = Math.max(Math.abs(bounds.southwest.latitude), Math.abs(bounds.northeast.latitude));
        final double dLon = meters / Math.max(1.0, longitudeScale(Math.min(lat, 89.0)));
        // Latitudes are clipped to ±90; longitudes are not wrapped and may pass ±180.
        return new LatLngBounds(new LatLng(Math.max(-90, bounds.southwest.latitude - dLat), bounds.southwest.longitude - dLon),
                new LatLng(Math.min(90, bounds.northeast.latitude + dLat), bounds.northeast.longitude + dLon));
    }

    /** A box of the radius (meters) around the point. */
    public static LatLngBounds boundsAround(final LatLng center, final double meters)
    {
        // Starts from zero-size bounds at the center and grows them, so the box is 2 × meters
        // across.
        return expandBounds(new LatLngBounds(center, center), meters);
    }

    // ---------------------------------------------------------------- clocks

    /** Monotonic nanoseconds. */
    public static long nanoTime()
    {
        // Elapsed realtime keeps counting through deep sleep, so intervals measured with it
        // include time asleep.
        return SystemClock.elapsedRealtimeNanos();
    }

    public static long getNanoTime()
    {
        return nanoTime();
    }

    public static long nowNanos()
    {
        return nanoTime();
    }

    public static long elapsedNanos()
    {
        return nanoTime();
    }

    public static long getTimeNanos()
    {
        return nanoTime();
    }

    public static long monotonicTime()
    {
        return nanoTime();
    }

    public static long uptimeNanos()
    {
        // Uptime stops during deep sleep and has only millisecond resolution, so these values do
        // not compare with nanoTime().
        return SystemClock.uptimeMillis() * 1_000_000L;
    }

    /** Monotonic milliseconds. */
    public static long elapsedMillis()
    {
        return SystemClock.elapsedRealtime();
    }

    public static long elapsedTime()
    {
        return SystemClock.elapsedRealtime();
    }

    public static long currentTimeRealTime()
    {
        // Returns the elapsed-realtime nanoseconds of nanoTime(), not wall time.
        return nanoTime();
    }

    /** Nanoseconds of the elapsed-realtime clock, as nanoTime(): its callers' windows are nanoseconds. */
    public static long now()
    {
        return nanoTime();
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static long currentMillis()
    {
        return System.currentTimeMillis();
    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    public static long getTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static long getNow()
    {
        return System.currentTimeMillis();
    }

    public static long wallTime()
    {
        return System.currentTimeMillis();
    }

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /** Nanoseconds of the elapsed-realtime clock, as nanoTime(): its callers' intervals and windows are nanoseconds. */
    public static long getTimestamp()
    {
        return nanoTime();
    }

    /** Whether the monotonic clock is at least duration (ns) past start. */
    public static boolean hasElapsed(final long start, final long duration)
    {
        // Both start and duration are in nanoseconds, matching nanoTime().
        return hasElapsed(nanoTime(), start, duration);
    }

    /** Whether now is at least duration past start (any unit); a start of Long.MIN_VALUE means never. */
    public static boolean hasElapsed(final long now, final long start, final long duration)
    {
        // The sentinel is tested first because now - Long.MIN_VALUE overflows. Inclusive: now
        // 5,000, start 3,000 and duration 2,000 give true.
        return start == Long.MIN_VALUE || now - start >= duration;
    }

    public static boolean isElapsed(final long start, final long duration)
    {
        return hasElapsed(start, duration);
    }

    public static boolean isElapsed(final long now, final long start, final long duration)
    {
        return hasElapsed(now, start, duration);
    }

    public static boolean isTimeElapsed(final long start, final long duration)
    {
        return hasElapsed(start, duration);
    }

    public static boolean isTimeElapsed(final long now, final long start, final long duration)
    {
        return hasElapsed(now, start, duration);
    }

    public static boolean isPastInterval(final long now, final long start, final long duration)
    {
        return hasElapsed(now, start, duration);
    }

    public static boolean isOlderThan(final long now, final long time, final long age)
    {
        // Strict, unlike hasElapsed: an age exactly equal to the limit is not older.
        return now - time > age;
    }

    public static boolean isLaterBy(final long time, final long other, final long delta)
    {
        return time - other > delta;
    }

    /** Whether the two times are more than the gap apart. */
    public static boolean isApart(final long a, final long b, final long gap)
    {
        return Math.abs(a - b) > gap;
    }

    /** Whether the monotonic clock is less than duration (ns) past start. */
    public static boolean isRecent(final long start, final long duration)
    {
        // Strict at duration, the inverse of hasElapsed(start, duration) for a set start.
        return nanoTime() - start < duration;
    }

    /** Whether nanoTime() is less than duration (ms) past time (ns), as a fix's elapsed-realtime stamp. */
    public static boolean isRecent(final long time, final double durationMillis)
    {
        // Overload choice sets the unit: isRecent(t, 5000L) picks the nanosecond version above,
        // isRecent(t, 5000.0) this millisecond one. Example: time 1,000,000,000 and now
        // 3,000,000,000 give 2000 ms, so a duration of 2500.0 gives true.
        return (nanoTime() - time) / 1000000.0 < durationMillis;
    }

    /** Whether now() is within duration (ns) of time. */
    public static boolean isWithin(final long time, final long duration)
    {
        // Inclusive at duration, and a time in the future gives a negative difference, so it
        // counts as within.
        return now() - time <= duration;
    }

    /** Whether now is within duration of time. */
    public static boolean isWithin(final long now, final long time, final long duration)
    {
        return now - time <= duration;
    }

    public static boolean isWithinPeriod(final long now, final long time, final long duration)
    {
        return isWithin(now, time, duration);
    }

    public static boolean isWithinInterval(final long now, final long time, final long duration)
    {
        return isWithin(now, time, duration);
    }

    public static boolean isWithinTimeout(final long now, final long time, final long duration)
    {
        return isWithin(now, time, duration);
    }

    public static boolean isWithinWindow(final long now, final long time, final long duration)
    {
        return isWithin(now, time, duration);
    }

    public static boolean isTimeWithin(final long now, final long time, final long duration)
    {
        return isWithin(now, time, duration);
    }

    /** Whether the monotonic clock is within duration (ns) of start. */
    public static boolean isWithinDuration(final long start, final long duration)
    {
        return nanoTime() - start <= duration;
    }

    /** Sleeps until duration (ns) has passed since start. */
    public static void waitUntilElapsed(final long start, final long duration)
    {
        // The remaining time is turned into whole milliseconds, rounded down but at least 1:
        // 2,500,000 ns left sleeps 2 ms, 300,000 ns sleeps 1 ms. SystemClock.sleep does not end
        // early on interrupt. Nothing happens when duration has already passed.
        final long left = duration - (nanoTime() - start);
        if (left > 0)
        {
            SystemClock.sleep(Math.max(1, left / 1_000_000L));
        }
    }

    /** The smaller of two delays where both are set (positive). */
    public static long combineDelays(final long a, final long b)
    {
        // A value of 0 or less means unset: (0, 300) gives 300, (500, 300) gives 300, and two
        // unset values give b.
        if (a <= 0)
        {
            return b;
        }
        if (b <= 0)
        {
            return a;
        }
        return Math.min(a, b);
    }

    /** Whether the counter still holds the token (no newer request). */
    public static boolean isCurrent(final AtomicLong counter, final long token)
    {
        // A plain read: nothing is stored, so several holders of the same token all see true.
        return counter != null && counter.get() == token;
    }

    /** Whether the token is the newest seen for the counter, which then holds it: an older run is stale. */
    public static boolean isLatest(final AtomicLong counter, final long token)
    {
        // accumulateAndGet with max updates the counter atomically. Example: counter 5 and token 4
        // leave 5 and give false; token 7 stores 7 and gives true. An equal token also gives true.
        return counter != null && counter.accumulateAndGet(token, Math::max) == token;
    }

    /** A point where a worker may stop: throws when the thread was interrupted. */
    public static void checkpoint()
    {
        // isInterrupted() leaves the flag set. The InterruptedException is wrapped in an unchecked
        // exception so methods without a throws clause can stop the worker.
        if (Thread.currentThread().isInterrupted())
        {
            throw new IllegalStateException(new InterruptedException());
        }
    }

    public static Looper mainLooper()
    {
        return Looper.getMainLooper();
    }

    // ---------------------------------------------------------------- wake locks

    public static boolean isHeld(final PowerManager.WakeLock wakeLock)
    {
        return wakeLock != null && wakeLock.isHeld();
    }

    public static boolean isWakeLockHeld(final PowerManager.WakeLock wakeLock)
    {
        return isHeld(wakeLock);
    }

    /** Takes the wake lock when it is not held; true when this call took it. */
    public static boolean acquireWakeLock(final PowerManager.WakeLock wakeLock)
    {
        // Returns false when the lock is null or already held, so a caller releases only a lock it
        // took.
        if (wakeLock != null && !wakeLock.isHeld())
        {
            // The 10-minute timeout (600,000 ms) lets the system release the lock even if no
            // release call follows.
            wakeLock.acquire(10 * 60 * 1000L);
            return true;
        }
        return false;
    }

    public static void releaseWakeLock(final PowerManager.WakeLock wakeLock)
    {
        // A timed lock may expire between isHeld() and release(); the catch keeps this call from
        // throwing in that case.
        try
        {
            if (isHeld(wakeLock))
            {
                wakeLock.release();
            }
        }
        catch (final RuntimeException e)
        {
            // Already released
        }
    }

    // ---------------------------------------------------------------- formatting

    private static DecimalFormat decimalFormat(final int minDecimals, final int maxDecimals)
    {
        // A new instance on every call because DecimalFormat is not thread-safe. Default-locale
        // symbols make the separator follow the device: 1.5 at 2 decimals prints 1.50 in English
        // and 1,50 in German. No grouping, HALF_UP rounding, negative digit counts treated as 0.
        final DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        df.setGroupingUsed(false);
        df.setMinimumFractionDigits(Math.max(0, minDecimals));
        df.setMaximumFractionDigits(Math.max(0, maxDecimals));
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df;
    }

    /** Exactly the given decimals. */
    public static String formatFixed(final double value, final int decimals)
    {
        return decimalFormat(decimals, decimals).format(value);
    }

    public static CharSequence formatFixedSpanned(final double value, final int decimals)
    {
        return formatFixed(value, decimals);
    }

    /** Up to the given decimals, trailing zeros dropped. */
    public static String formatDecimal(final double value, final int decimals)
    {
        // Trailing zeros are dropped: 2.50 prints 2.5 and 3.0 prints 3.
        return decimalFormat(0, decimals).format(value);
    }

    public static String formatDecimal(final Double value)
    {
        // null prints as the empty string; otherwise up to 2 decimals.
        return value == null ? "" : formatDecimal(value, 2);
    }

    public static String formatDecimals(final double value, final int decimals)
    {
        return formatDecimal(value, decimals);
    }

    public static String formatNumber(final double value)
    {
        return formatDecimal(value, 2);
    }

    public static String formatNumber(final Double value)
    {
        return formatDecimal(value);
    }

    public static String formatNumber(final double value, final int decimals)
    {
        return formatDecimal(value, decimals);
    }

    public static String format(final double value)
    {
        return formatDecimal(value, 2);
    }

    public static String formatFloat(final float value)
    {
        return formatDecimal(value, 2);
    }

    public static String formatValue(final double value)
    {
        return formatDecimal(value, 2);
    }

    public static String formatValue(final double value, final String unit)
    {
        return joinWithUnit(formatValue(value), unit);
    }

    public static String formatShort(final double value, final int decimals)
    {
        return formatDecimal(value, decimals);
    }

    public static String formatCompact(final double value, final int decimals)
    {
        return formatDecimal(value, decimals);
    }

    /** Rounded to the given significant digits, with no exponent. */
    public static String formatSignificant(final double value, final int digits)
    {
        // Zero, NaN and infinities skip the logarithm, which is undefined for them, and go through
        // whole-number formatting.
        if (!isFinite(value) || value == 0)
        {
            return formatDecimal(value, 0);
        }
        // Digits before the point: 1234.5 gives 4, 0.012345 gives floor(-1.9) + 1 = -1.
        final int magnitude = (int) Math.floor(Math.log10(Math.abs(value))) + 1;
        // Decimals needed to show the significant digits: 3 digits for 0.012345 give 3 - (-1) = 4,
        // printing 0.0123; 2 digits for 1234.5 give 0 decimals and 1200.
        final int decimals = Math.max(0, digits - magnitude);
        // The precision is at least 1, since a MathContext of 0 would mean unlimited.
        final BigDecimal bd = new BigDecimal(value).round(new java.math.MathContext(Math.max(1, digits), RoundingMode.HALF_UP));
        return decimalFormat(0, decimals).format(bd.doubleValue());
    }

    public static CharSequence formatSignificantSpanned(final double value, final int digits)
    {
        return formatSignificant(value, digits);
    }

    public static String formatInt(final long value)
    {
        // Locale grouping, so 12345 prints as 12,345 in English; formatInteger prints 12345.
        return NumberFormat.getIntegerInstance().format(value);
    }

    public static String formatInteger(final long value)
    {
        return Long.toString(value);
    }

    /** At least the given digits. */
    public static String formatInteger(final long value, final int minDigits)
    {
        return zeroPad(value, minDigits);
    }

    public static String formatLong(final long value)
    {
        return Long.toString(value);
    }

    public static String formatWhole(final double value, final int decimals)
    {
        return formatFixed(value, decimals);
    }

    public static String formatCount(final long value)
    {
        return NumberFormat.getIntegerInstance().format(value);
    }

    public static String longToString(final long value)
    {
        return Long.toString(value);
    }

    public static String intToString(final int value)
    {
        return Integer.toString(value);
    }

    public static String numberToString(final long value)
    {
        return Long.toString(value);
    }

    public static String zeroPad(final long value, final int digits)
    {
        // The sign goes before the zeros and digits counts only digits: (-5, 3) gives -005. A
        // value already as long as digits is not cut.
        final String s = Long.toString(Math.abs(value));
        final StringBuilder sb = new StringBuilder(value < 0 ? "-" : "");
        for (int i = s.length(); i < digits; i++)
        {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    public static String padNumber(final long value, final int digits)
    {
        return zeroPad(value, digits);
    }

    public static String formatWithUnit(final double value, final int decimals, final String unit)
    {
        return joinWithUnit(formatDecimal(value, decimals), unit);
    }

    public static String formatWithUnit(final long value, final String unit)
    {
        return joinWithUnit(Long.toString(value), unit);
    }

    public static String formatWithUnitDefault(final double value, final String unit)
    {
        return formatWithUnit(value, 1, unit);
    }

    /** value ± error with the given decimals. */
    public static String formatWithError(final double value, final double error, final int decimals)
    {
        // Both numbers use formatFixed, so they keep the same number of decimals: (1.5, 0.25, 2)
        // gives 1.50 ± 0.25.
        return formatFixed(value, decimals) + " \u00b1 " + formatFixed(error, decimals);
    }

    public static String formatValueWithUnit(final String value, final String unit)
    {
        return joinWithUnit(value, unit);
    }

    public static String joinWithUnit(final String value, final String unit)
    {
        // No unit gives the value alone, and a null value becomes the empty string.
        return isNotEmpty(unit) ? emptyIfNull(value) + " " + unit : emptyIfNull(value);
    }

    public static String appendUnit(final String value, final String unit)
    {
        return joinWithUnit(value, unit);
    }

    public static String joinValueUnit(final String value, final String unit)
    {
        return joinWithUnit(value, unit);
    }

    public static String joinLabel(final String label, final String unit)
    {
        // Example: ("Speed", "km/h") gives Speed (km/h); no unit gives the label alone.
        return isNotEmpty(unit) ? emptyIfNull(label) + " (" + unit + ")" : emptyIfNull(label);
    }

    public static CharSequence joinUnit(final CharSequence value, final CharSequence unit)
    {
        return concatWithUnit(value, unit);
    }

    public static CharSequence concatWithUnit(final CharSequence value, final CharSequence unit)
    {
        // The no-break space keeps value and unit on one line, and the builder keeps any spans of
        // both parts.
        final SpannableStringBuilder sb = new SpannableStringBuilder(emptyIfNull(value));
        if (isNotEmpty(unit))
        {
            sb.append('\u00a0').append(unit);
        }
        return sb;
    }

    /** The unit drawn smaller than the value. */
    public static CharSequence joinUnitStyled(final CharSequence value, final CharSequence unit)
    {
        final SpannableStringBuilder sb = new SpannableStringBuilder(emptyIfNull(value));
        if (isNotEmpty(unit))
        {
            // The unit is drawn at 0.7 of the value's size through toSmallText.
            sb.append('\u00a0').append(toSmallText(unit));
        }
        return sb;
    }

    public static String joinTime(final String a, final String b)
    {
        // String concatenation turns a null part into the text null.
        return a + ":" + b;
    }

    public static String combine(final String a, final String b)
    {
        // ("", "x") gives x, ("a", null) gives a, and two empty parts give the empty string.
        if (!isNotEmpty(a))
        {
            return emptyIfNull(b);
        }
        return isNotEmpty(b) ? a + " " + b : a;
    }

    public static CharSequence concat(final CharSequence a, final CharSequence b)
    {
        return new SpannableStringBuilder(emptyIfNull(a)).append(emptyIfNull(b));
    }

    public static CharSequence nonBreaking(final CharSequence text)
    {
        // toString() drops any spans of the input.
        return text == null ? "" : text.toString().replace(' ', '\u00a0');
    }

    public static Spanned toSmallText(final CharSequence text)
    {
        return relativeSize(text, 0.7f);
    }

    public static Spanned relativeSize(final CharSequence text, final float size)
    {
        final SpannableString s = new SpannableString(emptyIfNull(text));
        // The span covers the whole text; exclusive at both ends, so text appended later is not
        // resized.
        s.setSpan(new RelativeSizeSpan(size), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence colored(final CharSequence text, final int color)
    {
        final SpannableString s = new SpannableString(emptyIfNull(text));
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence makeSpannable(final CharSequence text, final Object span)
    {
        final SpannableString s = new SpannableString(emptyIfNull(text));
        if (span != null)
        {
            s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    public static CharSequence toUpperCase(final CharSequence text)
    {
        // Spans are dropped and null stays null; the device locale decides the case mapping.
        return text == null ? null : text.toString().toUpperCase(Locale.getDefault());
    }

    public static String capitalizeFirst(final String text)
    {
        // Only the first character changes, in the device locale: "éclair" becomes "Éclair", the
        // rest untouched.
        return isNotEmpty(text) ? text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1) : emptyIfNull(text);
    }

    public static String formatTitle(final String text)
    {
        return capitalizeFirst(text == null ? null : text.trim());
    }

    public static String quote(final String text)
    {
        return "\"" + emptyIfNull(text) + "\"";
    }

    public static String truncate(final String text, final int maxLength, final boolean ellipsis)
    {
        // With the ellipsis the result keeps maxLength characters, one of them the ellipsis:
        // ("abcdef", 4, true) gives abc…. Texts not longer than maxLength, and null, are returned
        // unchanged.
        if (text == null || text.length() <= maxLength)
        {
            return text;
        }
        return ellipsis ? text.substring(0, Math.max(0, maxLength - 1)) + "\u2026" : text.substring(0, maxLength);
    }

    /** Markup and line breaks removed, for speech. */
    public static String toPlainText(final String text)
    {
        // Tags become spaces before whitespace runs are collapsed, so words split by a tag stay
        // apart; entities such as &amp; are left as they are.
        return text == null ? "" : text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** A file or key name for display: underscores as spaces, no extension. */
    public static String toDisplayText(final String text)
    {
        if (text == null)
        {
            return "";
        }
        // dot > 0 keeps names that only start with a dot whole; "my_track.gpx" becomes "my track".
        final int dot = text.lastIndexOf('.');
        return ((dot > 0) ? text.substring(0, dot) : text).replace('_', ' ');
    }

    public static String toDisplayName(final String name)
    {
        return quote(name);
    }

    public static String sanitizeText(final String text)
    {
        // \p{Cntrl} covers ASCII control characters, so line breaks and tabs are removed without a
        // space and words on either side join.
        return text == null ? "" : text.replaceAll("[\\p{Cntrl}]", "").trim();
    }

    public static String escapeXml(final String text)
    {
        if (text == null)
        {
            return "";
        }
        // The ampersand is replaced first so the entities added after it are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Digits with a '.' decimal separator, any locale. */
    public static String normalizeNumber(final String text)
    {
        // Example: "1 234,5" becomes 1234.5. A text with both separators, such as 1,234.5, becomes
        // 1.234.5, for which parseDouble returns null.
        return text == null ? null : text.trim().replace(',', '.').replace("\u00a0", "").replace(" ", "");
    }

    public static String toColorString(final int color)
    {
        // Alpha is masked off: 0xFF336699 prints as #336699.
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /** A stable key (hex SHA-1) for names used as cache keys. */
    public static String toKey(final String text)
    {
        return hash(text);
    }

    public static String toKeyString(final String text)
    {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore: "a b/c" gives a_b_c.
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String hash(final String text)
    {
        try
        {
            // SHA-1 over the UTF-8 bytes, giving 40 lowercase hex characters; null is hashed as
            // the empty string.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(emptyIfNull(text).getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder();
            for (final byte b : digest)
            {
                // %02x of a negative byte prints the two hex digits of its unsigned value, so
                // every byte adds exactly two characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        }
        catch (final Exception e)
        {
            // Reached only if SHA-1 cannot be used; the key is then the shorter hex hashCode and
            // differs from the SHA-1 key for the same text.
            return Integer.toHexString(emptyIfNull(text).hashCode());
        }
    }

    public static boolean isIgnoredUrl(final String url)
    {
        // null and empty count as ignored too.
        return url == null || url.isEmpty() || url.startsWith("about:") || url.contains("://localhost/blank");
    }

    public static String formatTime(final long millis)
    {
        // Wall milliseconds in the device time zone, with US digits whatever the locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** Seconds as [h:]mm:ss. */
    public static String formatTimeSpan(final double seconds)
    {
        if (!isFinite(seconds))
        {
            return "";
        }
        // Rounded to whole seconds before splitting: 3725.4 gives 1:02:05, 65 gives 1:05, 59.6
        // gives 1:00 and -30 gives -0:30. Hours appear only when there is at least one.
        final long s = Math.round(Math.abs(seconds));
        final String sign = seconds < 0 ? "-" : "";
        final long h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        return sign + (h > 0 ? h + ":" + zeroPad(m, 2) : Long.toString(m)) + ":" + zeroPad(sec, 2);
    }

    public static String formatDuration(final double seconds)
    {
        return formatTimeSpan(seconds);
    }

    public static String formatDuration(final Context context, final long millis)
    {
        // DateUtils.formatElapsedTime takes seconds, so the milliseconds are truncated: 65,999 ms
        // prints as 01:05.
        return DateUtils.formatElapsedTime(millis / 1000L);
    }

    public static String formatElapsed(final Context context, final long time)
    {
        // Relative to wall time now, with minutes as the smallest unit.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatDate(final Context context, final long time)
    {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDateTime(final Context context, final long time)
    {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatCoordinate(final double value, final int decimals)
    {
        // Locale.US keeps a dot separator for coordinates, unlike formatDecimal: (12.34567, 3)
        // gives 12.346.
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
    }

    /** A size given in megabytes (10^6 bytes, as its caller divides it) in B, kB, MB ... */
    public static String formatSize(final double megabytes, final int decimals)
    {
        // The megabytes are turned into bytes with 10^6, and later steps divide by 1024. Example:
        // 0.0005 gives 500 B; 2.5 gives 2,500,000 bytes, then 2441.4 kB, then 2.38 MB at 2
        // decimals.
        final double bytes = megabytes * 1e6;
        if (bytes < 1024)
        {
            return formatDecimal(bytes, 0) + " B";
        }
        final String[] units = {"kB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        // Runs at least once for 1024 bytes or more, so i is never -1 here, and it stops at TB for
        // any larger size.
        while (v >= 1024 && i < units.length - 1)
        {
            v /= 1024;
            i++;
        }
        return formatDecimal(v, decimals) + " " + units[i];
    }

    public static String formatShortDistance(final String value, final String unit)
    {
        return joinWithUnit(value, unit);
    }

    public static String formatLongDistance(final String value, final String unit)
    {
        return joinWithUnit(value, unit);
    }

    // ---------------------------------------------------------------- parsing

    public static Double parseDouble(final String text)
    {
        try
        {
            // Double.valueOf also accepts NaN, Infinity, hex and a trailing d or f; anything else
            // that fails gives null.
            return (text == null) ? null : Double.valueOf(normalizeNumber(text));
        }
        catch (final NumberFormatException e)
        {
            return null;
        }
    }

    public static double parseDouble(final String text, final double def)
    {
        final Double d = parseDouble(text);
        return d == null ? def : d;
    }

    public static long parseLong(final String text, final long def)
    {
        try
        {
            // An exact long parse first, then through parseDouble with rounding: "2.6" gives 3 and
            // "1,5" gives 2.
            return (text == null) ? def : Long.parseLong(text.trim());
        }
        catch (final NumberFormatException e)
        {
            final Double d = parseDouble(text);
            return d == null ? def : Math.round(d);
        }
    }

    public static Number parseNumber(final String text)
    {
        final Double d = parseDouble(text);
        // NaN rather than null for text that does not parse, so callers get a Number either way.
        return d == null ? Double.NaN : d;
    }

    /** A whole value such as a color stored as a double. */
    public static int toInt(final double value)
    {
        // Math.round gives a long and the cast keeps its low 32 bits, so an ARGB color stored as
        // the unsigned 4278190080.0 comes back as 0xFF000000.
        return (int) Math.round(value);
    }

    public static int toInt(final String text, final int def)
    {
        // The long is cast to int, keeping its low 32 bits.
        return (int) parseLong(text, def);
    }

    public static UUID parseUuid(final String text)
    {
        try
        {
            // The text is trimmed first; empty or malformed text gives null.
            return (text == null || text.isEmpty()) ? null : UUID.fromString(text.trim());
        }
        catch (final IllegalArgumentException e)
        {
            return null;
        }
    }

    public static UUID toUuid(final String text)
    {
        return parseUuid(text);
    }

    public static Uri parseUri(final String text)
    {
        // Uri.parse does not validate, so any non-empty text gives a Uri.
        return isNotEmpty(text) ? Uri.parse(text) : null;
    }

    public static Uri toUri(final String text)
    {
        return parseUri(text);
    }

    public static Uri toUri(final File file)
    {
        return fileToUri(file);
    }

    public static Uri fileToUri(final File file)
    {
        return file == null ? null : Uri.fromFile(file);
    }

    // ---------------------------------------------------------------- lists

    public static int indexOf(final String value, final List<String> list)
    {
        // Uses equals, so a null value finds the first null element.
        return list == null ? -1 : list.indexOf(value);
    }

    public static int indexOf(final String value, final String[] array)
    {
        // Arrays.asList wraps the array without copying it.
        return array == null ? -1 : java.util.Arrays.asList(array).indexOf(value);
    }

    public static int binarySearch(final String value, final List<String> sorted)
    {
        // Needs the list sorted in natural order. A missing value gives -(insertion point) - 1,
        // and null arguments give -1, which matches missing with insertion point 0.
        return (sorted == null || value == null) ? -1 : Collections.binarySearch(sorted, value);
    }

    public static <T> void sort(final List<T> list, final Comparator<? super T> comparator)
    {
        if (list != null)
        {
            // Collections.sort is stable, so equal elements keep their order; a null comparator
            // sorts in natural order.
            Collections.sort(list, comparator);
        }
    }

    public static <T> void sortList(final List<T> list, final Comparator<? super T> comparator)
    {
        sort(list, comparator);
    }

    public static <T> void sortWith(final List<T> list, final Comparator<? super T> comparator)
    {
        sort(list, comparator);
    }

    public static <T> List<T> copyList(final List<T> list)
    {
        // Always a new list the caller may change freely; a null input gives an empty one.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    // ---------------------------------------------------------------- colors

    public static int withAlpha(final int color, final int alpha)
    {
        // Alpha is clamped to 0..255 and placed in the top byte, replacing the old alpha:
        // (0x80336699, 255) gives 0xFF336699.
        return (color & 0x00FFFFFF) | ((clamp(0, alpha, 255)) << 24);
    }

    public static int colorWithAlpha(final int color, final int alpha)
    {
        return withAlpha(color, alpha);
    }

    /** The color's alpha scaled by alpha/255. */
    public static int applyAlpha(final int color, final int alpha)
    {
        // Integer arithmetic rounds down: alpha 0x80 (128) with 128 gives 128 × 128 / 255 = 64, so
        // 0x40.
        return withAlpha(color, Color.alpha(color) * clamp(0, alpha, 255) / 255);
    }

    /** The color blended over black by its alpha, made opaque. */
    public static int blendAlpha(final int color, final int alpha)
    {
        // The color's own alpha is ignored and the result is opaque: red 200 with alpha 128 gives
        // 200 × 0.502, rounded to 100.
        final float f = clamp(0, alpha, 255) / 255f;
        return Color.rgb(Math.round(Color.red(color) * f), Math.round(Color.green(color) * f), Math.round(Color.blue(color) * f));
    }

    /** The colour ratio percent of the way from one colour to the other (MeterView blends by 1.5 to 21). */
    public static int blendColors(final int from, final int to, final float ratio)
    {
        // The ratio is a percent clamped to 0..100: black to white at 25 gives 255 × 0.25 = 63.75,
        // rounded to 64 in each channel, alpha included.
        final float r = clamp(0f, ratio / 100f, 1f), i = 1f - r;
        return Color.argb(Math.round(Color.alpha(from) * i + Color.alpha(to) * r), Math.round(Color.red(from) * i + Color.red(to) * r),
                Math.round(Color.green(from) * i + Color.green(to) * r), Math.round(Color.blue(from) * i + Color.blue(to) * r));
    }

    public static int defaultColor()
    {
        return Color.BLACK;
    }

    private static double luminance(final int color)
    {
        // BT.601 luma weights on 0..255 channels, scaled to 0..1; alpha is ignored.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    /** The foreground, moved toward black or white until it differs from the background by minContrast. */
    public static int contrastColor(final int foreground, final int background, final double minContrast)
    {
        // The foreground is returned unchanged when it already contrasts: gray 0x808080 (about
        // 0.502) on black passes a minContrast of 0.5.
        final double bg = luminance(background);
        if (Math.abs(luminance(foreground) - bg) >= minContrast)
        {
            return foreground;
        }
        // A light background moves the color toward black, a dark one toward white.
        final int target = (bg > 0.5) ? Color.BLACK : Color.WHITE;
        int color = foreground;
        // Each pass blends from the original foreground in steps of 10 percent and checks again
        // before the next. At 100 percent the color is the target itself, which is returned even
        // if it still falls short.
        for (int i = 1; i <= 10 && Math.abs(luminance(color) - bg) < minContrast; i++)
        {
            color = blendColors(foreground, target, i * 10f);
        }
        return color;
    }

    // ---------------------------------------------------------------- resources and display

    /** 1 day, 2 night; others follow the system. */
    public static void applyNightMode(final int mode, final Context context, final boolean testMode)
    {
        // MODE_NIGHT_NO is 1 and MODE_NIGHT_YES is 2; every other value, 0 included, follows the
        // system. The setting applies to the whole app.
        AppCompatDelegate.setDefaultNightMode((mode == AppCompatDelegate.MODE_NIGHT_NO || mode == AppCompatDelegate.MODE_NIGHT_YES)
                ? mode : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The app theme value: 0 follows the system, 1 day, 2 night. */
    public static void applyVisualTheme(final int value, final Context context, final boolean testMode)
    {
        applyNightMode(value, context, testMode);
    }

    /** Without a context the system's display metrics are used. */
    public static float dpToPx(final Context context, final float dp)
    {
        // A float, not rounded: 16 dp at density 2.75 gives 44.0 px.
        return dp * (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    public static int getDensityDpi(final Context context)
    {
        // The density bucket; getScreenDpi returns the measured physical dpi instead.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static double getScreenDpi(final Context context)
    {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The mean of the horizontal and vertical physical dpi.
        return (dm.xdpi + dm.ydpi) / 2.0;
    }

    public static int getScreenSizeClass(final Context context)
    {
        // Only the size bits of screenLayout are kept, so the result equals one of the
        // SCREENLAYOUT_SIZE constants.
        return context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static float getAnimationSpeedFactor(final Context context)
    {
        // 0 when animations are turned off in the system settings; 1 when the setting is absent.
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
    }

    public static float getDimension(final Context context, final int resId, final float def)
    {
        try
        {
            // The dimension in pixels as a float; a missing resource gives def.
            return context.getResources().getDimension(resId);
        }
        catch (final Resources.NotFoundException e)
        {
            return def;
        }
    }

    public static int getDimensionPixelSize(final Context context, final int resId, final int def)
    {
        try
        {
            // Android rounds the pixel size, and a nonzero dimension never becomes 0 px; a missing
            // resource gives def.
            return context.getResources().getDimensionPixelSize(resId);
        }
        catch (final Resources.NotFoundException e)
        {
            return def;
        }
    }

    public static int getDimensionPx(final Context context, final int resId, final int def)
    {
        return getDimensionPixelSize(context, resId, def);
    }

    public static int getDimensionPixels(final Context context, final int resId, final int def)
    {
        return getDimensionPixelSize(context, resId, def);
    }

    public static boolean getResourceBoolean(final Context context, final int resId, final boolean def)
    {
        try
        {
            // A missing resource gives def.
            return context.getResources().getBoolean(resId);
        }
        catch (final Resources.NotFoundException e)
        {
            return def;
        }
    }

    /** Null for a null context or a missing array; callers check for null. */
    public static String[] getStringArray(final Context context, final int resId)
    {
        try
        {
            // Any failure, not only a missing resource, gives null.
            return null != context ? context.getResources().getStringArray(resId) : null;
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    public static int getArrayLength(final Context context, final int resId)
    {
        final String[] values = getStringArray(context, resId);
        // A missing array counts as length 0.
        return null != values ? values.length : 0;
    }

    public static int getArraySize(final Context context, final int resId)
    {
        return getArrayLength(context, resId);
    }

    public static String getArrayValue(final Context context, final int resId, final int index)
    {
        final String[] values = getStringArray(context, resId);
        // The index is clamped: -1 reads the first entry and an index past the end the last; an
        // empty or missing array gives null.
        return null != values && values.length > 0 ? values[clamp(0, index, values.length - 1)] : null;
    }

    public static long getValueAtIndex(final Context context, final int resId, final int index)
    {
        return getValueAt(context, resId, index);
    }

    public static long getValueAt(final Context context, final int resId, final int index)
    {
        // A missing array or non-numeric entry gives 0 through parseLong's default.
        return parseLong(getArrayValue(context, resId, index), 0L);
    }

    public static long getArrayLong(final Context context, final int resId, final int index)
    {
        return getValueAt(context, resId, index);
    }

    public static double getArrayDouble(final Context context, final int resId, final int index)
    {
        // A missing array or non-numeric entry gives 0.0.
        return parseDouble(getArrayValue(context, resId, index), 0.0);
    }

    /** Index of the numeric value in the array, or of its nearest entry. */
    public static int findValueIndex(final Context context, final int resId, final double value)
    {
        // A missing array returns index 0.
        final String[] values = getStringArray(context, resId);
        int best = 0;
        double bestDiff = Double.MAX_VALUE;
        for (int i = 0; null != values && i < values.length; i++)
        {
            // A non-numeric entry parses to NaN, whose difference is NaN and never below bestDiff,
            // so it is skipped.
            final double diff = Math.abs(parseDouble(values[i], Double.NaN) - value);
            // Strict, so ties keep the earlier entry. Example: values 10, 20, 30 and value 24 give
            // differences 14, 4 and 6, so index 1; value 25 gives 15, 5 and 5, still index 1.
            if (diff < bestDiff)
            {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    public static int findArrayIndex(final Context context, final int resId, final double value)
    {
        return findValueIndex(context, resId, value);
    }

    public static int getArrayIndex(final Context context, final int resId, final double value)
    {
        return findValueIndex(context, resId, value);
    }

    public static int getIndexOfValue(final Context context, final int resId, final double value)
    {
        return findValueIndex(context, resId, value);
    }

    public static int getValueIndex(final Context context, final int resId, final double value)
    {
        return findValueIndex(context, resId, value);
    }

    /** The entry shown for the value: entries and values are parallel arrays. */
    public static String getEntryForStringValue(final Context context, final String value, final int entriesId, final int valuesId)
    {
        final String[] entries = getStringArray(context, entriesId);
        final String[] values = getStringArray(context, valuesId);
        // An exact, case-sensitive match, stopping at the end of the shorter array; a null value
        // matches nothing and gives null.
        for (int i = 0; null != values && null != entries && i < values.length && i < entries.length; i++)
        {
            if (values[i].equals(value))
            {
                return entries[i];
            }
        }
        return null;
    }

    public static String getEntryForDouble(final Context context, final double value, final int entriesId, final int valuesId)
    {
        final String[] entries = getStringArray(context, entriesId);
        // The nearest value decides, so an exact match is not needed; null when the entries array
        // is shorter than the index or missing.
        final int i = findValueIndex(context, valuesId, value);
        return null != entries && i < entries.length ? entries[i] : null;
    }

    public static String getEntryForValue(final Context context, final long value, final int entriesId, final int valuesId)
    {
        // The long is widened to double before the nearest-value search.
        return getEntryForDouble(context, value, entriesId, valuesId);
    }

    public static String getEntryForLong(final Context context, final long value, final int entriesId, final int valuesId)
    {
        return getEntryForDouble(context, value, entriesId, valuesId);
    }

    public static String getArrayEntry(final Context context, final double value, final int entriesId, final int valuesId)
    {
        return getEntryForDouble(context, value, entriesId, valuesId);
    }

    public static String getArrayEntryForDouble(final Context context, final double value, final int entriesId, final int valuesId)
    {
        return getEntryForDouble(context, value, entriesId, valuesId);
    }

    public static String getArrayEntryForValue(final Context context, final long value, final int entriesId, final int valuesId)
    {
        return getEntryForDouble(context, value, entriesId, valuesId);
    }

    public static float getLayoutTextWidth(final Layout layout)
    {
        float width = 0;
        // The widest line; a null layout gives 0.
        for (int i = 0; layout != null && i < layout.getLineCount(); i++)
        {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return width;
    }

    public static int getLayoutWidth(final Layout layout)
    {
        // Rounded up so the text is not clipped: 120.2 gives 121.
        return (int) Math.ceil(getLayoutTextWidth(layout));
    }

    public static boolean isViewReady(final View view)
    {
        // Width and height stay 0 until the view is laid out.
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }

    public static Bitmap scaleBitmap(final Bitmap bitmap, final float scale)
    {
        // A scale of exactly 1 returns the same bitmap, not a copy. Each side is at least 1 px,
        // and filtering is on.
        if (bitmap == null || scale == 1f)
        {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static byte[] getBlob(final Cursor cursor, final int column)
    {
        // A SQL NULL gives null instead of an empty array.
        return cursor.isNull(column) ? null : cursor.getBlob(column);
    }

    public static String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceInfo()
    {
        // Example shape: the manufacturer and model, then ", Android", the release and the API
        // level in parentheses.
        return getDeviceName() + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(final Context context)
    {
        // Uses the deprecated active-network API; a missing service or no active network gives
        // false.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean canReadBattery(final Context context, final Object callback)
    {
        // Only checks that both arguments are non-null.
        return context != null && callback != null;
    }

    // ---------------------------------------------------------------- intents

    public static boolean canStartActivity(final Context context, final Class<?> activityClass)
    {
        // true when an activity matches the explicit intent for that class.
        return context != null && new Intent(context, activityClass).resolveActivity(context.getPackageManager()) != null;
    }

    private static boolean startView(final Context context, final Uri uri, final String type)
    {
        if (context == null || uri == null)
        {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        if (type != null)
        {
            intent.setDataAndType(uri, type);
        }
        else
        {
            intent.setData(uri);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity))
        {
            // Starting an activity from a non-Activity context needs a new task; without the flag
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            // No handler or a refused permission gives false; other exceptions propagate.
            context.startActivity(intent);
            return true;
        }
        catch (final ActivityNotFoundException | SecurityException e)
        {
            return false;
        }
    }

    public static boolean openLink(final Context context, final String url)
    {
        return startView(context, parseUri(url), null);
    }

    public static boolean openUrl(final Context context, final String url)
    {
        return openLink(context, url);
    }

    public static boolean openUri(final Context context, final Uri uri)
    {
        return startView(context, uri, null);
    }

    public static boolean openFolder(final Context context, final Uri uri)
    {
        // Tries the folder MIME type first and falls back to an untyped view of the same URI.
        return startView(context, uri, "resource/folder") || startView(context, uri, null);
    }

    public static boolean canShareUri(final Context context, final Uri uri)
    {
        if (context == null || uri == null)
        {
            return false;
        }
        // true when at least one activity accepts a SEND of any type with this stream.
        final Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("*/*");
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static void grantUriPermissions(final Context context, final Intent intent, final ArrayList<Uri> uris)
    {
        // Grants read access on every URI to each package that resolves the intent, so the chosen
        // app can open them; a package listed for several activities is granted again.
        for (final android.content.pm.ResolveInfo ri : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
        {
            for (final Uri uri : uris)
            {
                context.grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    // ---------------------------------------------------------------- assets, files and zips

    private static byte[] readAll(final InputStream in) throws IOException
    {
        // The whole stream is held in memory. The loop ends at -1; read() returns 0 only for a
        // zero-length buffer, which this one is not.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String readAssetText(final Context context, final String path)
    {
        // A missing or unreadable asset gives null; text is decoded as UTF-8.
        try (InputStream in = context.getAssets().open(path))
        {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    public static long getAssetSize(final Context context, final String path)
    {
        // Reads the whole asset to count its bytes; a failure gives -1.
        try (InputStream in = context.getAssets().open(path))
        {
            return readAll(in).length;
        }
        catch (final IOException e)
        {
            return -1L;
        }
    }

    public static boolean copyAsset(final Context context, final String path, final File out)
    {
        // Overwrites an existing file, and a failure after the file is opened leaves a partial
        // file. Both streams are closed in reverse order.
        try (InputStream in = context.getAssets().open(path); OutputStream os = new FileOutputStream(out))
        {
            os.write(readAll(in));
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /** The text of a file in the app's files folder, or null. */
    public static String readFile(final Context context, final String name)
    {
        // A missing file gives null; text is decoded as UTF-8.
        try (InputStream in = context.openFileInput(name))
        {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    /** Whether the document exists and the folder can take a copy of it. */
    public static boolean canCopyTo(final app.collect.CacheDocumentFile source, final File dir)
    {
        // The folder is created as a side effect when it does not exist; isDirectory comes first
        // so mkdirs runs only when needed.
        return source != null && source.exists() && dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean canCreateFile(final File dir, final String name)
    {
        // Creates the folder as a side effect; the name is only checked for being non-empty, and
        // no file is created.
        return dir != null && isNotEmpty(name) && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** A zip stream positioned on its first entry whose name starts with the prefix; with no prefix, before its first entry. */
    public static ZipInputStream openZipInputStream(final InputStream in, final String prefix)
    {
        if (in == null)
        {
            return null;
        }
        // The caller owns the returned stream and must close it.
        final ZipInputStream zin = new ZipInputStream(in);
        if (prefix == null)
        {
            // Every caller without a prefix reads the entries from the first one on.
            return zin;
        }
        try
        {
            ZipEntry entry;
            // Entries are scanned in stored order and the first match wins; the stream is then
            // ready to read that entry's data.
            while ((entry = zin.getNextEntry()) != null)
            {
                if (entry.getName().startsWith(prefix))
                {
                    return zin;
                }
            }
        }
        catch (final IOException e)
        {
            // No such entry
        }
        // With no match or a read error the stream is handed to FileUtils.closeQuietly and null is
        // returned, so the caller has nothing to close.
        FileUtils.closeQuietly(zin);
        return null;
    }

    /** A zip stream of the file positioned on its first entry whose name starts with the prefix. */
    public static ZipInputStream openZipFile(final File file, final String prefix)
    {
        try
        {
            // A missing file raises FileNotFoundException, an IOException, and gives null.
            return (file != null) ? openZipInputStream(new java.io.FileInputStream(file), prefix) : null;
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    /** Names of the zip's entries that end with the suffix (null: all). */
    public static List<String> listZipFileEntries(final File file, final String suffix)
    {
        final List<String> ret = new ArrayList<>();
        // Names come from the zip's central directory; with a null suffix folder entries ending in
        // / are listed too. Any read failure gives the entries found so far.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file))
        {
            for (final java.util.Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
            {
                final String name = e.nextElement().getName();
                if (suffix == null || name.endsWith(suffix))
                {
                    ret.add(name);
                }
            }
        }
        catch (final IOException e)
        {
            // empty list
        }
        return ret;
    }

    /** Writes the entry under the target folder, counting bytes; false when cancelled or failed. */
    public static boolean extractZipEntry(final ZipInputStream zin, final ZipEntry entry, final File targetDir, final Cancellable cancel, final LongHolder done)
    {
        final File out = new File(targetDir, entry.getName());
        if (entry.isDirectory())
        {
            // A folder entry only creates the folder; true when it exists afterwards.
            return out.isDirectory() || out.mkdirs();
        }
        final File parent = out.getParentFile();
        // Creates missing parent folders first, because FileOutputStream cannot create them.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            return false;
        }
        try (OutputStream os = new FileOutputStream(out))
        {
            final byte[] buffer = new byte[8192];
            int n;
            // read() returns -1 at the end of the current entry, so only this entry's data is
            // written.
            while ((n = zin.read(buffer)) > 0)
            {
                // Checked after each buffer is read and before it is written; returning leaves a
                // partial file.
                if (cancel != null && cancel.isCancelled())
                {
                    return false;
                }
                os.write(buffer, 0, n);
                if (done != null)
                {
                    // Adds uncompressed bytes to the holder without resetting it, so one holder
                    // can sum several entries for overall progress.
                    done.value += n;
                }
            }
            return true;
        }
        catch (final IOException e)
        {
            return false;
        }
    }

    /** Adds the files to the zip under their names, reporting each file done. */
    public static boolean addFilesToZip(final List<File> files, final ZipOutputStream zos, final ProgressCallback progress)
    {
        try
        {
            long done = 0;
            for (final File f : files)
            {
                // Entries are named by the file name alone, so two files with the same name in
                // different folders make putNextEntry throw a ZipException, an IOException, and
                // the method returns false.
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new java.io.FileInputStream(f))
                {
                    // Each file is read fully into memory before being written.
                    zos.write(readAll(in));
                }
                zos.closeEntry();
                if (progress != null)
                {
                    progress.onProgress(++done, files.size());
                }
            }
            return true;
        }
        catch (final IOException e)
        {
            // Stops at the first failure; entries already written stay in the stream, which the
            // caller still owns and must close.
            return false;
        }
    }
}
