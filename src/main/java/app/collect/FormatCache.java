/*
 * Hands out lazily created number formats, calendars, time formatters and typefaces so callers do
 * not build them again on each use. DecimalFormat and Calendar objects are mutable, so each one is
 * wrapped in a ThreadLocal and every thread gets its own copy. The immutable DateTimeFormatter and
 * Typeface objects are shared by all threads. Getters hold the shared read lock while creating or
 * returning a value, and clearCaches takes the write lock to drop the locale-dependent entries.
 * The next getter call then rebuilds them from the current default locale and time zone.
 */
package app.collect;

import android.graphics.Typeface;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FormatCache
{
    /**
     * Getters only take the read lock, so they can run together. clearCaches takes the write lock,
     * so it waits until no getter is inside and blocks new ones until the fields are reset.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();
    /**
     * Many threads can hold the read lock at once, so this monitor is what makes the null check
     * and the creation of a field a single step.
     */
    private static final Object formatLock = new Object();
    /**
     * Each thread gets its own Calendar from this ThreadLocal. Calendar.getInstance captures the
     * default zone and locale when a thread first calls get.
     */
    private static volatile ThreadLocal<Calendar> calendarCache = null;
    private static volatile ThreadLocal<AtomicReferenceArray<DecimalFormat>> numberFormats = null;
    private static volatile ThreadLocal<AtomicReferenceArray<DecimalFormat>> integerFormats = null;
    private static volatile ThreadLocal<AtomicReferenceArray<DecimalFormat>> integerFormatsHalfEven = null;
    private static volatile ThreadLocal<AtomicReferenceArray<DecimalFormat>> percentFormats = null;
    private static volatile ThreadLocal<DecimalFormat> decimalFormat = null;
    /**
     * Shared by all threads because DateTimeFormatter is immutable. Each one stays fixed to the
     * locale and zone that were current when it was built, until clearCaches resets it.
     */
    private static volatile DateTimeFormatter time24Formatter = null;
    private static volatile DateTimeFormatter time24SpacedFormatter = null;
    private static volatile DateTimeFormatter time12Formatter = null;
    private static volatile DateTimeFormatter time12SpacedFormatter = null;
    private static volatile DateTimeFormatter secondsFormatter = null;
    private static volatile DateTimeFormatter amPmFormatter = null;
    /**
     * clearCaches does not reset either typeface, so once created they last for the life of the
     * process.
     */
    private static volatile Typeface boldTypeface = null;
    private static volatile Typeface condensedTypeface = null;

    /**
     * Creates the "sans-serif-black" family in normal style on the first call and returns the same
     * instance afterwards.
     */
    public static Typeface getBoldTypeface()
    {
        readLock.lock();

        try
        {
            // This getter and the other non-ThreadLocal getters enter the monitor on every call.
            // The number-format getters check first and lock only while the field is still null.
            synchronized (formatLock)
            {
                if (null == boldTypeface)
                {
                    boldTypeface = Typeface.create("sans-serif-black", Typeface.NORMAL);
                }
                return boldTypeface;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Returns the calling thread's own Calendar. Changes a caller makes to it, such as setting a
     * time, are still there for the next caller on that thread.
     */
    public static Calendar getCalendar()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == calendarCache)
                {
                    calendarCache = new ThreadLocal<Calendar>()
                    {
                        @Override
                        protected Calendar initialValue()
                        {
                            return Calendar.getInstance();
                        }
                    };
                }
                // On a thread's first call, get runs initialValue. Later calls on that thread
                // return the same Calendar until clearCaches replaces the ThreadLocal.
                return calendarCache.get();
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    public static Typeface getCondensedTypeface()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == condensedTypeface)
                {
                    condensedTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
                }
                return condensedTypeface;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Returns the ThreadLocal itself, not a format. A caller uses get().get(n) to obtain this
     * thread's format with exactly n fraction digits. A caller that keeps the ThreadLocal keeps
     * using it after clearCaches; only a new call sees the replacement.
     */
    public static ThreadLocal<AtomicReferenceArray<DecimalFormat>> getNumberFormats()
    {
        readLock.lock();

        try
        {
            // Double-checked creation: the volatile field lets most calls skip the monitor, and
            // the second check inside stops two readers from each creating a ThreadLocal.
            if (null == numberFormats)
            {
                synchronized (formatLock)
                {
                    if (null == numberFormats)
                    {
                        numberFormats = new ThreadLocal<AtomicReferenceArray<DecimalFormat>>()
                        {
                            // Gives array indexes 0 to 10. Any index outside that range makes
                            // AtomicReferenceArray.get throw IndexOutOfBoundsException.
                            final int size = 11;

                            @Override
                            protected AtomicReferenceArray<DecimalFormat> initialValue()
                            {
                                return initializeNumberFormats(size);
                            }
                        };
                    }
                }
            }
            return numberFormats;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Slot i has both minimum and maximum fraction digits set to i, and rounds half up. In a US
     * locale, slot 2 formats 3.14159 as "3.14" and 3 as "3.00", and slot 0 formats 2.5 as "3".
     */
    private static AtomicReferenceArray<DecimalFormat> initializeNumberFormats(int size)
    {
        final AtomicReferenceArray<DecimalFormat> formats = new AtomicReferenceArray<>(size);
        for (int i = 0; i < size; i++)
        {
            formats.set(i, (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault()));
            formats.get(i).setRoundingMode(RoundingMode.HALF_UP);
            formats.get(i).setMaximumFractionDigits(i);
            formats.get(i).setMinimumFractionDigits(i);
        }
        return formats;
    }

    /**
     * Same lazy per-thread scheme as getNumberFormats, but for integer formats that are indexed by
     * minimum digit count.
     */
    public static ThreadLocal<AtomicReferenceArray<DecimalFormat>> getIntegerFormats()
    {
        readLock.lock();

        try
        {
            if (null == integerFormats)
            {
                synchronized (formatLock)
                {
                    if (null == integerFormats)
                    {
                        integerFormats = new ThreadLocal<AtomicReferenceArray<DecimalFormat>>() {
                            // Gives array indexes 0 to 20.
                            final int size = 21;

                            @Override
                            protected AtomicReferenceArray<DecimalFormat> initialValue()
                            {
                                return initializeIntegerFormats(size);
                            }
                        };
                    }
                }
            }
            return integerFormats;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Matches getIntegerFormats except that it rounds half to even. A value of 2.5 formats as "2"
     * here and as "3" in the half-up set.
     */
    public static ThreadLocal<AtomicReferenceArray<DecimalFormat>> getIntegerFormatsHalfEven()
    {
        readLock.lock();

        try
        {
            if (null == integerFormatsHalfEven)
            {
                synchronized (formatLock)
                {
                    if (null == integerFormatsHalfEven)
                    {
                        integerFormatsHalfEven = new ThreadLocal<AtomicReferenceArray<DecimalFormat>>() {
                            final int size = 21;

                            @Override
                            protected AtomicReferenceArray<DecimalFormat> initialValue()
                            {
                                final AtomicReferenceArray<DecimalFormat> formats = new AtomicReferenceArray<>(size);
                                for (int i = 0; i < size; i++)
                                {
                                    formats.set(i, (DecimalFormat) NumberFormat.getIntegerInstance(Locale.getDefault()));
                                    formats.get(i).setRoundingMode(RoundingMode.HALF_EVEN);
                                    // Index 0 is raised to 1 so that zero still prints as "0"
                                    // rather than an empty string, which makes slots 0 and 1
                                    // behave the same.
                                    formats.get(i).setMinimumIntegerDigits(Math.max(i, 1));
                                }
                                return formats;
                            }
                        };
                    }
                }
            }
            return integerFormatsHalfEven;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Slot i pads with leading zeros to at least i integer digits, and integer instances drop the
     * fraction by rounding. Slot 3 formats 7 as "007", and slot 0 formats 2.5 as "3".
     */
    private static AtomicReferenceArray<DecimalFormat> initializeIntegerFormats(int size)
    {
        final AtomicReferenceArray<DecimalFormat> formats = new AtomicReferenceArray<>(size);
        for (int i = 0; i < size; i++)
        {
            formats.set(i, (DecimalFormat) NumberFormat.getIntegerInstance(Locale.getDefault()));
            formats.get(i).setRoundingMode(RoundingMode.HALF_UP);
            formats.get(i).setMinimumIntegerDigits(Math.max(i, 1));
        }
        return formats;
    }

    /**
     * Same lazy per-thread scheme for percent formats, indexed by the number of fraction digits.
     */
    public static ThreadLocal<AtomicReferenceArray<DecimalFormat>> getPercentFormats()
    {
        readLock.lock();

        try
        {
            if (null == percentFormats)
            {
                synchronized (formatLock)
                {
                    if (null == percentFormats)
                    {
                        percentFormats = new ThreadLocal<AtomicReferenceArray<DecimalFormat>>()
                        {
                            // Gives array indexes 0 to 10.
                            final int size = 11;

                            @Override
                            protected AtomicReferenceArray<DecimalFormat> initialValue()
                            {
                                return initializePercentFormats(size);
                            }
                        };
                    }
                }
            }
            return percentFormats;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Percent instances multiply by 100 before formatting. In a US locale, slot 1 formats 0.1234
     * as "12.3%" and slot 0 formats 0.5 as "50%".
     */
    private static AtomicReferenceArray<DecimalFormat> initializePercentFormats(int size)
    {
        final AtomicReferenceArray<DecimalFormat> formats = new AtomicReferenceArray<>(size);
        for (int i = 0; i < size; i++)
        {
            formats.set(i, (DecimalFormat) DecimalFormat.getPercentInstance(Locale.getDefault()));
            formats.get(i).setRoundingMode(RoundingMode.HALF_UP);
            formats.get(i).setMaximumFractionDigits(i);
            formats.get(i).setMinimumFractionDigits(i);
        }
        return formats;
    }

    /**
     * A single format per thread rather than an array. Any setting a caller changes on it stays in
     * place for later callers on the same thread.
     */
    public static ThreadLocal<DecimalFormat> getDecimalFormat()
    {
        readLock.lock();

        try
        {
            if (null == decimalFormat)
            {
                synchronized (formatLock)
                {
                    if (null == decimalFormat)
                    {
                        decimalFormat = new ThreadLocal<DecimalFormat>()
                        {
                            @Override
                            protected DecimalFormat initialValue()
                            {
                                // Fraction digit limits are left at whatever the locale's number
                                // instance provides; only the rounding mode is set here.
                                final DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.getDefault());
                                df.setRoundingMode(RoundingMode.HALF_UP);
                                return df;
                            }
                        };
                    }
                }
            }
            return decimalFormat;
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Pattern "a" produces only the locale's am/pm marker, for example "PM" for 14:05 in an
     * English locale.
     */
    public static DateTimeFormatter getAmPmFormatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == amPmFormatter)
                {
                    // The attached zone lets an Instant be formatted directly, since an Instant
                    // has no fields of its own. The decimal style makes digits use the default
                    // locale's characters.
                    amPmFormatter = DateTimeFormatter.ofPattern("a", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return amPmFormatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * "h:mm" is a 12-hour clock with no marker: 14:05 formats as "2:05" and 09:30 as "9:30".
     */
    public static DateTimeFormatter getTime12Formatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == time12Formatter)
                {
                    time12Formatter = DateTimeFormatter.ofPattern("h:mm", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return time12Formatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * The same 12-hour clock with a space in place of the colon: 14:05 formats as "2 05".
     */
    public static DateTimeFormatter getTime12SpacedFormatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == time12SpacedFormatter)
                {
                    time12SpacedFormatter = DateTimeFormatter.ofPattern("h mm", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return time12SpacedFormatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * "HH:mm" pads the hour to two digits: 09:30 formats as "09:30" and 14:05 as "14:05".
     */
    public static DateTimeFormatter getTime24Formatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == time24Formatter)
                {
                    time24Formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return time24Formatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * The same 24-hour clock with a space in place of the colon: 09:30 formats as "09 30".
     */
    public static DateTimeFormatter getTime24SpacedFormatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == time24SpacedFormatter)
                {
                    time24SpacedFormatter = DateTimeFormatter.ofPattern("HH mm", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return time24SpacedFormatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Formats only the second of the minute, padded to two digits: 14:05:07 gives "07".
     */
    public static DateTimeFormatter getSecondsFormatter()
    {
        readLock.lock();

        try
        {
            synchronized (formatLock)
            {
                if (null == secondsFormatter)
                {
                    secondsFormatter = DateTimeFormatter.ofPattern("ss", Locale.getDefault())
                            .withZone(ZoneId.systemDefault())
                            .withDecimalStyle(DecimalStyle.ofDefaultLocale());
                }
                return secondsFormatter;
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Resets every locale- or zone-dependent field so that the next getter rebuilds it, for
     * example after the default locale changes.
     */
    public static void clearCaches()
    {
        writeLock.lock();

        try
        {
            synchronized (formatLock)
            {
                // Resetting a ThreadLocal field discards every thread's copy at once, because each
                // thread's next getter call gets a new ThreadLocal and runs initialValue again.
                calendarCache = null;
                numberFormats = null;
                integerFormats = null;
                integerFormatsHalfEven = null;
                percentFormats = null;
                decimalFormat = null;
                time24Formatter = null;
                time24SpacedFormatter = null;
                time12Formatter = null;
                time12SpacedFormatter = null;
                secondsFormatter = null;
                amPmFormatter = null;
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }
}
