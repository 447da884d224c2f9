package app.tracking;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;

import lib.sublimis.utils.MyUtils;

import com.dorvero.urbanbiker.storage.AppPrefs;

import app.collect.LinkedQueue;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.integral.Smoothing.SamplePoint;
import app.integral.Smoothing.TrackedPoint;
import app.log.DebugLog;

/**
 * Helper class that resolves ambiguity of phone altitude readings, caused by geoidal separation
 */
public class GeoAltitudeAdjuster
{
	/**
	 * Maximum number of stored altitude samples
	 */
	private final int queueLimit = 100;

	/**
	 * Maximum allowed number of mismatches before the adjustment is turned off
	 */
	private final int maxMisses = 25;

	/**
	 * Samples with HDOP above this value are ignored
	 */
	private final double maxHdop = 20;
	
	/**
	 * Upper bound of a plausible geoid separation, meters
	 */
	private final double maxAltitude = 100;

	/**
	 * Lower bound of a plausible geoid separation, meters
	 */
	private final double minAltitude = -120;

	/**
	 * Samples are matched only at speeds up to this value
	 */
	private final double maxSpeed = 600;

	/**
	 * Minimum interval between parsed NMEA fixes once the adjustment is locked
	 */
	private final long timeout = UnitConverter.millisToMicros(60);
	
	/**
	 * If distance between timestamps of altitude and NMEA line is bigger than this value,
	 * then correction is not applied - it looks like those lines are not related to each other
	 */
	private final long maxGap = UnitConverter.minutesToMillis(10);

	/**
	 * Difference between NMEA altitude and accurate altitude, meters
	 */
	private volatile double offset = 0;
	
	private volatile boolean hasFix = false;
	private volatile long lastFixTime = Long.MIN_VALUE;

	/**
	 * If true, then altitude adjustment is applied for altitude sample
	 */
	private volatile boolean adjustOn = true;
	
	/**
	 * If true, then the adjustment decision has been made
	 */
	private volatile boolean locked = false;
	
	/**
	 * Number of extra matching attempts made while the adjustment is off
	 */
	private volatile int misses = 0;

	/**
	 * Synchronized access to offset
	 */
	private final Object lockObject = new Object();

	private volatile boolean loaded = false;

	/**
	 * List of recent altitude signals
	 */
	private final LinkedQueue<TrackedPoint> samples = new LinkedQueue<>();
	
	private final TrackedPoint probe = new SamplePoint(0, 0, 0);
	private final Comparator<TrackedPoint> timeComparator = new Comparator<TrackedPoint>()
	{
		/**
		 * Compares two timed objects based on their time values
		 */
		@Override
		public int compare(TrackedPoint lhs, TrackedPoint rhs)
		{
			return (lhs.time < rhs.time) ? -1 : ((lhs.time > rhs.time) ? 1 : 0);
		}
	};
	
	/**
	 * Find an altitude sample with time, closest to the given one, and compare its value to the given altitude.
	 * If the difference has the sign of the offset and is large enough, the offset is applied during further sampling.
	 * Otherwise applying offset might be a bad idea
	 * 
	 * @param speed is used to ensure that altitude and time correspond to the same coordinate
	 */
	private void matchSample(final double altitude, final long timestamp, final float speed)
	{
		if (shouldAdjust() && hasFix && speed <= maxSpeed)
		{
			synchronized (lockObject)
			{
				if (!samples.isEmpty())
				{
					// Guaranteed to have all altitude samples in a sorted time order
					MyUtils.sortList(samples, timeComparator);
					
					probe.time = timestamp;
					// With samples sorted by time, the insertion point picks the first sample at
					// or after timestamp. It is clamped to the last sample when timestamp is later
					// than all of them.
					final int idx_raw = Collections.binarySearch(samples, probe, timeComparator);
					final int idx = MyUtils.clamp(0, ( (idx_raw < 0) ? ((-idx_raw) - 1) : idx_raw ), samples.size() - 1);
					
					final TrackedPoint sp = samples.get(idx);

					if (Math.abs(timestamp - sp.time) <= maxGap)
					{
						final double ds = altitude - sp.value;

						// Example: offset 40, reported 250 and sample 205 give ds 45. It has the
						// same sign and exceeds 20, so adjustment is locked on. With offset 0 this
						// test can never pass.
						if (Math.signum(ds) == Math.signum(offset) && Math.abs(ds) > Math.abs(0.5 * offset))
						{
							adjustOn = true;
							locked = true;

							AppPrefs.setGeoidUndulation(offset);
						}
						else
						{
							adjustOn = false;
							++misses;

							if (misses >= maxMisses)
							{
								locked = true;
								AppPrefs.setGeoidUndulation(0);

								logAdjustState(false);
							}
						}
					}
				}
			}
		}
	}

	private void loadStoredOffset()
	{
		// Load stored offset
		synchronized (lockObject)
		{
			// Runs once. Both entry points call it, so the stored offset is in place before the
			// first correction or parse.
			if (!loaded)
			{
				offset = AppPrefs.getGeoidUndulation();
				loaded = true;
			}
		}
	}

	private void logAdjustState(boolean on)
	{
		try
		{
			// Exceptions are swallowed so logging never affects correction.
			DebugLog.getTag();

			if (on)
			{
				DebugLog.logMessage("GeoAltitude: Adjust ON");
			}
			else
			{
				DebugLog.logMessage("GeoAltitude: Adjust OFF");
			}
		}
		catch (Exception e)
		{
			// Do not fail
		}
	}

	/**
	 * Parse a $GPGGA sentence for the geoid separation and the altitude sample
	 */
	private void parseSentence(final long timestamp, final String line)
	{
		if (MyUtils.isNotEmpty(line))
		{
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(line);

			if (MyUtils.stringEquals(splitter.next(), "$GPGGA"))
			{
				// GGA fields in order: time, latitude, N/S, longitude, E/W, fix quality,
				// satellites, then HDOP, altitude, its unit and geoid separation. Only the
				// "$GPGGA" talker is matched.
				splitter.next();
				splitter.next();
				splitter.next();
				splitter.next();
				splitter.next();
				splitter.next();
				splitter.next();
				final String hdopStr = splitter.next();
				final String altStr = splitter.next();
				splitter.next();
				final String geoidAlt = splitter.next();

				// Set for every GGA sentence, even one with empty fields. onNmea() throttles on
				// it.
				lastFixTime = timestamp;

				synchronized (lockObject)
				{
					final Double gAlt = MyUtils.parseDouble(geoidAlt);
					
					if (null != gAlt)
					{
						// Accepted only within -120..100 m and rewritten only when it differs.
						// Persisted only after adjustment was locked on.
						if (MyUtils.isInRange(gAlt, minAltitude, maxAltitude) && (!hasFix || offset != gAlt))
						{
							offset = gAlt;
							hasFix = true;

							if (locked && adjustOn)
							{
								AppPrefs.setGeoidUndulation(offset);
							}
						}
					}

					// Collect altitude samples only until the decision is locked
					if (!locked)
					{
						final Double hdop = MyUtils.parseDouble(hdopStr);

						// A missing HDOP does not reject the sample.
						if (null == hdop || hdop.doubleValue() <= maxHdop)
						{
							final Double alt = MyUtils.parseDouble(altStr);

							if (null != alt)
							{
								samples.add(new SamplePoint(alt.doubleValue(), -8.900295434028806e-308, timestamp));
								
								Smoothing.measureWindow(samples, -8.900295434028806e-308, Long.MIN_VALUE, 100);
							}
						}
					}
				}
			}
		}
	}

	private boolean shouldAdjust()
	{
		// Until locked, matching always continues. While locked with adjustment off, each call
		// counts one miss, including the call from onNmea().
		if (!locked)
		{
			return true;
		}
		
		if (!adjustOn && misses < maxMisses)
		{
			++misses;
			return true;
		}
		
		return false;
	}

	/**
	 * Subtract a correct geoid undulation value, if present, from a reported (incorrect) altitude value
	 */
	public double correct(final double value, final long timestamp, final float speed)
	{
		loadStoredOffset();

		matchSample(value, timestamp, speed);

		// adjustOn starts true, so the stored offset is subtracted before any decision. Example:
		// 250 with offset 40 gives 210.
		return adjustOn ? (value - offset) : value;
	}

	public void onNmea(final long t, final String sentence)
	{
		loadStoredOffset();

		// Parses when shouldAdjust() allows it, or when adjustment is on and t is not within
		// timeout of the last fix. shouldAdjust() runs first and may count a miss.
		if (!shouldAdjust() && !(adjustOn && !MyUtils.isTimeWithin(t, lastFixTime, timeout)))
		{
			return;
		}

		parseSentence(t, sentence);
	}
}
