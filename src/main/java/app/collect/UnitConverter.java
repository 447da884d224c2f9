package app.collect;

import android.location.Location;
import android.location.LocationManager;

import app.integral.Smoothing;

import com.google.android.gms.maps.model.LatLng;

import lib.sublimis.utils.MyUtils;

public final class UnitConverter
{
	// Sentinel marking a missing or invalid value
	private static final double INVALID_VALUE = -8.900295434028806e-308;

	private static final double CALORY_IN_JOULES = 4.184;
	private static final double TON_OF_OIL_EQUIVALENT_IN_JOULES = 33975.0;
	private static final double KELVIN_ZERO = 273.15;
	private static final double POUND_MASS_TO_KILOGRAMS = 2.20462;

	public static class Flags
	{
		public volatile boolean flagA = true;
		public volatile boolean flagB = true;
		public volatile boolean flagC = true;
		public volatile boolean flagD = true;
		public volatile boolean flagE = true;
		public volatile int levelF = 1;
		public volatile int levelG = 1;
		public volatile int levelH = 1;

		public void copyFrom(Flags other)
		{
			if (other != null)
			{
				flagA = other.flagA;
				flagB = other.flagB;
				flagC = other.flagC;
				flagD = other.flagD;
				flagE = other.flagE;
				levelF = other.levelF;
				levelG = other.levelG;
				levelH = other.levelH;
			}
		}
	}

	public static class Snapshot
	{
		public volatile double valueA = 0;
		public volatile double valueB = 0;
		public volatile double valueC = 0;
		public volatile double valueD = 0;
		public volatile double valueE = 0;
		public volatile double valueF = 0;
		public volatile double valueG = 0;
		public volatile double valueH = 0;
		public volatile double valueI = 0;
		public volatile double valueJ = 0;
		public volatile int modeK = -1;
		public volatile int statusL = -1;

		/**
		 * Fields are written one by one, so a concurrent reader may see a mix of old and new
		 * values; a null source leaves everything unchanged.
		 */
		public void copyFrom(Snapshot other)
		{
			if (other != null)
			{
				valueA = other.valueA;
				valueB = other.valueB;
				valueC = other.valueC;
				valueD = other.valueD;
				valueE = other.valueE;
				valueF = other.valueF;
				valueG = other.valueG;
				valueH = other.valueH;
				valueI = other.valueI;
				valueJ = other.valueJ;
				modeK = other.modeK;
				statusL = other.statusL;
			}
		}

		/**
		 * Uses == on doubles, so a snapshot holding NaN never equals even itself, while 0.0 and
		 * -0.0 compare equal.
		 */
		public boolean equalsSnapshot(Snapshot other)
		{
			if (other == null)
			{
				return false;
			}

			return valueA == other.valueA
					&& valueB == other.valueB
					&& valueC == other.valueC
					&& valueD == other.valueD
					&& valueE == other.valueE
					&& valueF == other.valueF
					&& valueG == other.valueG
					&& valueH == other.valueH
					&& valueI == other.valueI
					&& valueJ == other.valueJ
					&& modeK == other.modeK
					&& statusL == other.statusL;
		}
	}

	/**
	 * Only latitude and longitude are set; a null input returns null.
	 */
	public static Location latLngToLocation(LatLng src)
	{
		if (src != null)
		{
			Location ret = new Location(LocationManager.GPS_PROVIDER);

			ret.setLatitude(src.latitude);
			ret.setLongitude(src.longitude);

			return ret;
		}

		return null;
	}

	public static LatLng locationToLatLng(Location src)
	{
		if (src != null)
		{
			LatLng ret = new LatLng(src.getLatitude(), src.getLongitude());

			return ret;
		}

		return null;
	}

	/**
	 * Never throws: every exception, including one from a null input, is swallowed, and null means
	 * no number was found.
	 */
	public static Double parseOptionalDouble(String input)
	{
		Double ret = null;

		try
		{
			ret = Double.parseDouble(input);
		}
		catch (Exception ignored){}

		if (ret == null)
		{
			try
			{
				final String localRet = MyUtils.normalizeNumber(input);
				// The second parse runs only when normalizing changed the text, so the same
				// failing string is not parsed twice.
				if (MyUtils.isNotEmpty(localRet) && MyUtils.notEquals(localRet, input))
				{
					ret = Double.parseDouble(localRet);
				}
			}
			catch (Exception ignored){}
		}

		return ret;
	}

	/**
	 * Mode 2 treats the value as a slope in percent and returns degrees, mode 3 multiplies by ten,
	 * and any other mode or an invalid value is returned unchanged.
	 */
	public static double adjustAngle(double value, int speedMode)
	{
		if (Smoothing.isValid(value))
		{
			switch (speedMode)
			{
				case 2:
					value = slopeToDegrees(value);
					break;

				case 3:
					value = toDecaUnits(value);
					break;

				default:
					break;
			}
		}

		return value;
	}

	public static String formatOptionalDouble(double d)
	{
		// Only the exact sentinel yields an empty string; any other value, NaN included, is
		// printed.
		return d != INVALID_VALUE ? doubleToString(d) : "";
	}

	public static String doubleToString(double d)
	{
		return Double.toString(d);
	}

	public static double gForceToRate(double gForce, boolean useMetricUnits)
	{
		double ret = metersPerSecondSquaredToG(gForce);
		ret = toFeetOrMetersPerMinute(ret, useMetricUnits);

		return ret;
	}

	public static double accelToG(double value)
	{
		return value / 9.80665;
	}

	public static double metersPerSecondSquaredToG(double value)
	{
		return value / 9.80665;
	}

	public static double radiansToDegrees(double value)
	{
		return Math.toDegrees(value);
	}

	public static double degreesToRadians(double value)
	{
		return Math.toRadians(value);
	}

	/**
	 * Example: 0.7071 gives 45 degrees, tan 1, so 100. Inputs outside -1..1 give NaN.
	 */
	public static double sineToSlopePercent(double value)
	{
		return toPercent(Math.tan(Math.asin(value)));
	}

	public static double slopeToDegrees(double value)
	{
		// Example: 100 percent gives atan(1), so 45 degrees.
		return Math.toDegrees(Math.atan(percentToFraction(value)));
	}

	public static double percentToFraction(double value)
	{
		return value / 100.0;
	}

	public static double toPercent(double value)
	{
		return value * 100.0;
	}

	public static double fractionToPercent(double value)
	{
		return value * 100.0;
	}

	public static double centiToUnit(double value)
	{
		return value / 100.0;
	}

	public static double toDecaUnits(double value)
	{
		return value * 10.0;
	}

	public static double unitToKilo(double value)
	{
		return value / 1000.0;
	}

	public static double joulesToKilocalories(double joules)
	{
		return (joules / CALORY_IN_JOULES) / 1000.0;
	}

	public static double kilocaloriesToJoules(double kilocalories)
	{
		return (kilocalories * CALORY_IN_JOULES) * 1000.0;
	}

	public static double kilocaloriesPerHourToJoules(double kcalPerHour)
	{
		return kilocaloriesToJoules(kcalPerHour / 3600.0);
	}

	public static double tonsOEToJoules(double value)
	{
		return (value * TON_OF_OIL_EQUIVALENT_IN_JOULES) * 1000.0;
	}

	public static double joulesToKWh(double joules)
	{
		return ((joules / 3600.0) / 1000.0);
	}

	public static double celsiusToFahrenheit(double celsius)
	{
		return celsius * 9.0 / 5.0 + 32.0;
	}

	public static double kelvinToCelsius(double kelvin)
	{
		// Results are floored at -273.15 through MyUtils.max; an invalid input yields the
		// sentinel.
		final double ret = Smoothing.isValid(kelvin) ? MyUtils.max(-KELVIN_ZERO, kelvin - KELVIN_ZERO) : INVALID_VALUE;
		return ret;
	}

	public static double celsiusToKelvin(double celsius)
	{
		// Results are floored at 0 K; an invalid input yields the sentinel.
		final double ret = Smoothing.isValid(celsius) ? MyUtils.max(0.0, celsius + KELVIN_ZERO) : INVALID_VALUE;
		return ret;
	}

	public static double poundsToKilograms(double value)
	{
		return value / POUND_MASS_TO_KILOGRAMS;
	}

	public static double poundsToKg(double value)
	{
		return value / POUND_MASS_TO_KILOGRAMS;
	}

	public static double kilogramsToPounds(double value)
	{
		return value * POUND_MASS_TO_KILOGRAMS;
	}

	public static double inchesToMeters(double value)
	{
		return value / 39.37007874015748;
	}

	public static double inchesToCentimeters(double value)
	{
		return inchesToMeters(value) * 100.0;
	}

	public static double wattsToHorsepower(double value)
	{
		return value / 745.699872;
	}

	public static long msToSeconds(long ms)
	{
		return ms / 1000L;
	}

	public static long millisToNanos(long ms)
	{
		// Overflows a long silently above about 9.22e12 ms.
		return ms * 1000000L;
	}

	public static long millisToMicros(long millis)
	{
		return millis * 1000L;
	}

	public static long secondsToMilliseconds(long secs)
	{
		return secs * 1000L;
	}

	public static double metersPerSecondToKmh(double metersPerSecond)
	{
		return metersPerSecond * 3.6;
	}

	public static double kmhToMetersPerSecond(double kmh)
	{
		return kmh / 3.6;
	}

	public static double hoursToSeconds(double hours)
	{
		return hours * 3600.0;
	}

	public static double secondsToHours(double seconds)
	{
		return seconds / 3600.0;
	}

	public static double speedFromDistanceAndTime(double distanceMeters, double secondsTimeDuration)
	{
		// A zero or negative duration returns 0 instead of dividing by zero. Example: 1000 over
		// 1800 s is 1000 / 0.5, so 2000 per hour.
		return secondsTimeDuration > 0 ? distanceMeters / secondsToHours(secondsTimeDuration) : 0;
	}

	public static double nanosToSeconds(long nanos)
	{
		return nanos / 1_000_000_000.0;
	}

	public static double millisToSeconds(long millis)
	{
		return millis / 1000.0;
	}

	public static double hoursToMilliseconds(double hours)
	{
		return hours * 3600.0 * 1000.0;
	}

	public static double secondsToMinutes(double secondsTimeDuration)
	{
		return secondsTimeDuration / 60.0;
	}

	public static double nanosToMillis(long nanos)
	{
		return nanos / 1000.0 / 1000.0;
	}

	public static double hoursToMinutes(double hours)
	{
		return hours * 60.0;
	}

	public static double hoursToKilocalories(double hours)
	{
		return joulesToKilocalories(hours * 3600.0);
	}

	public static long minutesToNanos(double minutes)
	{
		return secondsToNanos(minutes * 60.0);
	}

	public static long minutesToMillis(double minutes)
	{
		// The cast truncates toward zero: 0.00001 min is 0.6 ms, so 0.
		return (long)(secondsToMillis(minutes * 60.0));
	}

	public static double secondsToMillis(double seconds)
	{
		return seconds * 1000.0;
	}

	public static long nanosToMillisLong(long nanos)
	{
		return nanos / 1000000L;
	}

	public static long secondsToNanos(double secondsTimeDuration)
	{
		// The cast truncates toward zero, and values beyond the long range saturate at
		// Long.MAX_VALUE or MIN_VALUE.
		return (long)(secondsTimeDuration * 1_000_000_000);
	}

	public static long secondsToMicroseconds(long seconds)
	{
		return seconds * 1000000L;
	}

	public static double metersToKilometers(double meters)
	{
		return meters / 1000.0;
	}

	public static double kmToMeters(double km)
	{
		return km * 1000.0;
	}

	public static double kilometersToMeters(double km)
	{
		return km * 1000.0;
	}

	public static double metersToKilometres(double meters)
	{
		return meters / 1000.0;
	}

	public static double milesToMeters(double miles)
	{
		return miles * 1609.344;
	}

	public static double metersToMiles(double meters)
	{
		return meters / 1609.344;
	}

	public static double milesToFeet(double miles)
	{
		return miles * 5280.0;
	}

	public static double metersToFeet(double meters)
	{
		return meters * 3.28084;
	}

	public static double feetToMeters(double feet)
	{
		return feet / 3.28084;
	}

	public static double metersToKm(double meters)
	{
		return meters / 1000.0;
	}

	public static int intKilometersToMeters(int km)
	{
		// Int arithmetic wraps above 2,147,483 km.
		return km * 1000;
	}

	public static double mpsToKmhValue(double metersPerSecond)
	{
		return metersPerSecond * 3.6;
	}

	public static double mpsToMph(double metersPerSecond)
	{
		return metersPerSecond * 2.23694;
	}

	public static double mphToMetersPerSecond(double mph)
	{
		return mph / 2.23694;
	}

	public static double growthPercent(double factor)
	{
		// Example: 1.25 gives 25. Any factor below 1.0 yields -1.0, not a negative percentage.
		return factor >= 1.0 ? toPercent(factor - 1.0) : -1.0;
	}

	public static double speedToMetersPerSecond(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? kmhToMetersPerSecond(value) : mphToMetersPerSecond(value);
		return ret;
	}

	public static double toMetersFromFeetOrMeters(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? value : feetToMeters(value);
		return ret;
	}

	public static double toKilometersOrMiles(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? metersToKilometers(value) : metersToMiles(value);
		return ret;
	}

	public static double toFeetOrMeters(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? value : metersToFeet(value);
		return ret;
	}

	public static double toFeetOrMetersPerMinute(double value, boolean useMetricUnits)
	{
		final double ret = toFeetOrMeters(value, useMetricUnits) * 60.0;
		return ret;
	}

	public static double toMetersByFlag(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? kmToMeters(value) : milesToMeters(value);
		return ret;
	}

	public static double mpsToKmhOrMph(double value, boolean useMetricUnits)
	{
		final double ret = useMetricUnits ? mpsToKmhValue(value) : mpsToMph(value);
		return ret;
	}

	public static double roundSpeedToUnit(double speed, boolean useMetricUnits)
	{
		// Rounds to a whole km/h or mph, then converts back to m/s. Example: 4 m/s metric is 14.4
		// km/h, rounded to 14, so about 3.889 m/s.
		final double ret = speedToMetersPerSecond(Math.round(useMetricUnits ? mpsToKmhValue(speed) : mpsToMph(speed)), useMetricUnits);
		return ret;
	}

	public static double percentOfDistance(double value, double distance, boolean useMetricUnits)
	{
		// Gives the value per 100 km or 100 miles; a distance of zero or less gives 0. Example: 5
		// over 50000 m metric is 5 / 50 * 100, so 10.
		final double ret = distance > 0 ? (value / (toKilometersOrMiles(distance, useMetricUnits))) * 100.0 : 0;
		return ret;
	}

	public static double tonsOilEquivalentFromJoules(double joules)
	{
		return ((joules / TON_OF_OIL_EQUIVALENT_IN_JOULES) / 1000.0);
	}

	/**
	 * Codes 2, 3 and 4 pick their own conversion; 1 and any unknown code fall through to
	 * kilocalories.
	 */
	public static double speedByType(double numerator, double denominator, int units)
	{
		switch (units)
		{
			case 2:
				return unitToKilo(speedFromDistanceAndTime(numerator, denominator));

			case 3:
				return joulesToKWh(speedFromDistanceAndTime(numerator, denominator));

			case 4:
				return tonsOilEquivalentFromJoules(speedFromDistanceAndTime(numerator, denominator));

			case 1:
			default:
				break;
		}

		return joulesToKilocalories(speedFromDistanceAndTime(numerator, denominator));
	}

	/**
	 * Codes 2, 3 and 4 pick their own conversion; 1 and any unknown code fall through to
	 * kilocalories.
	 */
	public static double convertByType(double numerator, int units)
	{
		switch (units)
		{
			case 2:
				return numerator / 1000.0;

			case 3:
				return joulesToKWh(numerator);

			case 4:
				return tonsOilEquivalentFromJoules(numerator);

			case 1:
			default:
				break;
		}

		return joulesToKilocalories(numerator);
	}

	/**
	 * Codes 2, 3 and 4 pick their own conversion; 1 and any unknown code fall through to
	 * kilocalories.
	 */
	public static double computePercentByType(double mass, double distance, int units, boolean useMetricUnits)
	{
		switch (units)
		{
			case 2:
				return unitToKilo(percentOfDistance(mass, distance, useMetricUnits));

			case 3:
				return joulesToKWh(percentOfDistance(mass, distance, useMetricUnits));

			case 4:
				return tonsOilEquivalentFromJoules(percentOfDistance(mass, distance, useMetricUnits));

			case 1:
			default:
				break;
		}

		return joulesToKilocalories(percentOfDistance(mass, distance, useMetricUnits));
	}

	/**
	 * Code 1 and any unknown code fall through to the kilocalorie conversion.
	 */
	public static double toEnergyByType(double value, int units)
	{
		switch (units)
		{
			case 2:
				return value * 1000.0;

			case 3:
				return hoursToMilliseconds(value);

			case 4:
				return tonsOEToJoules(value);

			case 1:
			default:
				break;
		}

		return kilocaloriesToJoules(value);
	}

	public static double fallTimeFromHeight(double heightMeters)
	{
		// Free-fall time t = sqrt(2h / g): 4.903325 m gives 1 s. A negative height gives NaN.
		return Math.sqrt((heightMeters * 2.0) / 9.80665);
	}
}
