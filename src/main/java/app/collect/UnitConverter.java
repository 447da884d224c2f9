/*
 * Converts the values the meters read and show between units. Speed, distance and altitude switch
 * between metric and imperial on a boolean flag. Energy and energy-rate helpers dispatch on an
 * integer unit index, where 1 and unknown indexes take the kilocalorie branch. There are also
 * time, temperature, mass, angle and coordinate converters, and a tolerant number parser. Most
 * converters are stateless and chain the simpler ones, so changing one factor changes every
 * composite built on it. The nested holder classes only keep volatile fields; Flags and Snapshot
 * also copy themselves field by field.
 */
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

	/**
	 * Joules per calorie; the kilocalorie methods add a further factor of 1000, so 4184 J becomes
	 * 4184 / 4.184 / 1000 = 1 kcal.
	 */
	private static final double CALORY_IN_JOULES = 4.184;
	/**
	 * Both directions scale by a further 1000, so tonsOEToJoules(1) gives 33,975,000 and
	 * tonsOilEquivalentFromJoules(33,975,000) gives 1.
	 */
	private static final double TON_OF_OIL_EQUIVALENT_IN_JOULES = 33975.0;
	private static final double KELVIN_ZERO = 273.15;
	/**
	 * Used as a divisor from pounds to kilograms and as a multiplier the other way, so 100 lb
	 * gives about 45.36 kg.
	 */
	private static final double POUND_MASS_TO_KILOGRAMS = 2.20462;

	/**
	 * The unit choices and display switches read by the meters: true for metric units, the
	 * unit index of energy, power and slope, and 0/1 switches.
	 */
	public static class Flags
	{
		/**
		 * Each field is volatile, so other threads see each write on its own; copyFrom assigns
		 * them one at a time with no lock.
		 */
		public volatile boolean metricDistance = true;
		public volatile boolean metricSpeed = true;
		public volatile boolean metricAltitude = true;
		public volatile boolean metricWeight = true;
		public volatile boolean celsius = true;
		public volatile int energyUnit = 1;
		public volatile int energyUnits = 1;
		public volatile int powerUnit = 1;
		public volatile int slopeUnit = 1;
		public volatile int unitSystem = 1;
		/**
		 * Per the class comment, these are 0/1 switches that default to 0.
		 */
		public volatile int valid, moving, accurate, hasTrack, gpsEnabled, fastMode2, lastUpdateTime, lastSampleTime;
		public volatile int levelF = 1, levelG = 1, levelH = 1;

		/**
		 * A null argument leaves this object unchanged; otherwise every field of the class is
		 * copied, including the level and time values.
		 */
		public void copyFrom(Flags other)
		{
			if (other != null)
			{
				metricDistance = other.metricDistance;
				metricSpeed = other.metricSpeed;
				metricAltitude = other.metricAltitude;
				metricWeight = other.metricWeight;
				celsius = other.celsius;
				energyUnit = other.energyUnit;
				energyUnits = other.energyUnits;
				powerUnit = other.powerUnit;
				slopeUnit = other.slopeUnit;
				unitSystem = other.unitSystem;
				valid = other.valid;
				moving = other.moving;
				accurate = other.accurate;
				hasTrack = other.hasTrack;
				gpsEnabled = other.gpsEnabled;
				fastMode2 = other.fastMode2;
				lastUpdateTime = other.lastUpdateTime;
				lastSampleTime = other.lastSampleTime;
				levelF = other.levelF;
				levelG = other.levelG;
				levelH = other.levelH;
			}
		}
	}

	/**
	 * Values of the power model and of a track's summary: masses, power factors, sources and
	 * modes, speeds.
	 */
	public static class Snapshot
	{
		public volatile double value, first, second, durationSeconds, efficiency, rollingCoefficient, aeroFactor, auxValue;
		public volatile double riderMass, bikeMass, totalMass, weight, powerFactor, powerOffset;
		public volatile double averageSpeed, minSpeed, maxSpeed;
		/**
		 * The selector and source indexes start at -1 rather than at a valid index.
		 */
		public volatile int massSelection = -1, relativeMode = -1, powerMode = -1, displayMode = -1;
		public volatile int sourceWeight = -1, firstSource = -1, secondSource = -1;
		public volatile int modeK = -1, statusL = -1;

		/**
		 * A null argument is ignored; otherwise all 26 fields are copied, the same set that
		 * equalsSnapshot compares.
		 */
		public void copyFrom(Snapshot other)
		{
			if (other != null)
			{
				value = other.value;
				first = other.first;
				second = other.second;
				durationSeconds = other.durationSeconds;
				efficiency = other.efficiency;
				rollingCoefficient = other.rollingCoefficient;
				aeroFactor = other.aeroFactor;
				auxValue = other.auxValue;
				riderMass = other.riderMass;
				bikeMass = other.bikeMass;
				totalMass = other.totalMass;
				weight = other.weight;
				powerFactor = other.powerFactor;
				powerOffset = other.powerOffset;
				averageSpeed = other.averageSpeed;
				minSpeed = other.minSpeed;
				maxSpeed = other.maxSpeed;
				massSelection = other.massSelection;
				relativeMode = other.relativeMode;
				powerMode = other.powerMode;
				displayMode = other.displayMode;
				sourceWeight = other.sourceWeight;
				firstSource = other.firstSource;
				secondSource = other.secondSource;
				modeK = other.modeK;
				statusL = other.statusL;
			}
		}

		/**
		 * Doubles are compared with ==, so a NaN field makes a snapshot unequal even to its own
		 * copy, while 0.0 and -0.0 count as equal; null gives false.
		 */
		public boolean equalsSnapshot(Snapshot o)
		{
			return o != null && value == o.value && first == o.first && second == o.second && durationSeconds == o.durationSeconds
					&& efficiency == o.efficiency && rollingCoefficient == o.rollingCoefficient && aeroFactor == o.aeroFactor
					&& auxValue == o.auxValue && riderMass == o.riderMass && bikeMass == o.bikeMass && totalMass == o.totalMass
					&& weight == o.weight && powerFactor == o.powerFactor && powerOffset == o.powerOffset
					&& averageSpeed == o.averageSpeed && minSpeed == o.minSpeed && maxSpeed == o.maxSpeed
					&& massSelection == o.massSelection && relativeMode == o.relativeMode && powerMode == o.powerMode
					&& displayMode == o.displayMode && sourceWeight == o.sourceWeight && firstSource == o.firstSource
					&& secondSource == o.secondSource && modeK == o.modeK && statusL == o.statusL;
		}
	}

	/**
	 * Null in gives null out; only latitude and longitude are set, under the GPS provider name,
	 * and every other Location field keeps its default.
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

	/**
	 * Keeps only the coordinates, so altitude, time and accuracy of the Location are dropped; null
	 * gives null.
	 */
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
	 * Tries a plain parse first; null or malformed input throws, and the exception is swallowed.
	 * The normalized retry runs only when MyUtils returns a non-empty string that differs from the
	 * input, so an unchanged string is not parsed twice. The result is null when both attempts
	 * fail.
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
	 * Only values that pass Smoothing.isValid are converted. Mode 2 turns a percent slope into
	 * degrees (100 gives 45), mode 3 multiplies by 10, and any other mode returns the value
	 * unchanged.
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
		// Only the exact sentinel gives an empty string; NaN and infinities still go through
		// Double.toString.
		return d != INVALID_VALUE ? doubleToString(d) : "";
	}

	public static String doubleToString(double d)
	{
		return Double.toString(d);
	}

	/**
	 * Divides by standard gravity, then converts to meters or feet and multiplies by 60; metric
	 * 9.80665 gives 1, then 60.
	 */
	public static double gForceToRate(double gForce, boolean useMetricUnits)
	{
		double ret = metersPerSecondSquaredToG(gForce);
		ret = toFeetOrMetersPerMinute(ret, useMetricUnits);

		return ret;
	}

	public static double accelToG(double value)
	{
		// Standard gravity in m/s²; accelToG and metersPerSecondSquaredToG compute the same
		// result.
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
	 * The arcsine gives the angle, and its tangent is rise over run; 0.6 gives about 36.87°, tan
	 * 0.75, so 75. Inputs outside [-1, 1] yield NaN from Math.asin.
	 */
	public static double sineToSlopePercent(double value)
	{
		return toPercent(Math.tan(Math.asin(value)));
	}

	public static double slopeToDegrees(double value)
	{
		// Percent grade over 100 is the tangent of the angle; 100 % gives atan(1) = 45°.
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
		// Divides by 3600 first, so the result is joules per second; 3.6 kcal/h gives 0.001 kcal,
		// which is 4.184.
		return kilocaloriesToJoules(kcalPerHour / 3600.0);
	}

	public static double tonsOEToJoules(double value)
	{
		return (value * TON_OF_OIL_EQUIVALENT_IN_JOULES) * 1000.0;
	}

	public static double joulesToKWh(double joules)
	{
		// 3,600,000 J gives 1 kWh.
		return ((joules / 3600.0) / 1000.0);
	}

	public static double celsiusToFahrenheit(double celsius)
	{
		return celsius * 9.0 / 5.0 + 32.0;
	}

	public static double kelvinToCelsius(double kelvin)
	{
		// Results are floored at -273.15, and invalid input gives the sentinel rather than a
		// temperature.
		final double ret = Smoothing.isValid(kelvin) ? MyUtils.max(-KELVIN_ZERO, kelvin - KELVIN_ZERO) : INVALID_VALUE;
		return ret;
	}

	public static double celsiusToKelvin(double celsius)
	{
		// Results are floored at 0 K, and invalid input gives the sentinel.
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
		// 39.3700787… inches per meter, so inchesToCentimeters(1) gives 2.54.
		return value / 39.37007874015748;
	}

	public static double inchesToCentimeters(double value)
	{
		return inchesToMeters(value) * 100.0;
	}

	public static double wattsToHorsepower(double value)
	{
		// 745.699872 W per mechanical horsepower.
		return value / 745.699872;
	}

	public static long msToSeconds(long ms)
	{
		// Integer division truncates toward zero, so 1999 ms gives 1 s.
		return ms / 1000L;
	}

	public static long millisToNanos(long ms)
	{
		// Long multiplication wraps silently for inputs beyond about 9.2 × 10^12 ms.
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
		// The distance is divided by the duration in hours, giving units per hour; 1000 over 3600
		// s gives 1000. A zero or negative duration gives 0 rather than dividing.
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
		// The cast truncates, so 0.00001 minutes (0.6 ms) gives 0.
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
		// The cast truncates toward zero, saturates at Long.MAX_VALUE or MIN_VALUE, and turns NaN
		// into 0; 1.5 s gives 1,500,000,000.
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
		// 1609.344 m per international mile.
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
		// 3.28084 is rounded, so converting to feet and back may differ from the input in the last
		// digits.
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
		// Int arithmetic wraps for more than about 2,147,483 km.
		return km * 1000;
	}

	public static double mpsToKmhValue(double metersPerSecond)
	{
		return metersPerSecond * 3.6;
	}

	public static double mpsToMph(double metersPerSecond)
	{
		// 2.23694 mph per m/s, so 10 m/s gives 22.3694 mph.
		return metersPerSecond * 2.23694;
	}

	public static double mphToMetersPerSecond(double mph)
	{
		return mph / 2.23694;
	}

	public static double growthPercent(double factor)
	{
		// A factor of 1.25 gives 25; any factor below 1.0 gives -1.0, not a negative percentage.
		return factor >= 1.0 ? toPercent(factor - 1.0) : -1.0;
	}

	public static double speedToMetersPerSecond(double value, boolean useMetricUnits)
	{
		// Reads the value as km/h when metric and as mph otherwise.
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
		// The input is per second and the output per minute; 1 m/s gives 60 m/min, or 3.28084 × 60
		// ≈ 196.85 ft/min.
		final double ret = toFeetOrMeters(value, useMetricUnits) * 60.0;
		return ret;
	}

	public static double toMetersByFlag(double value, boolean useMetricUnits)
	{
		// Reads the value as kilometers or as miles.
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
		// Rounds the speed to a whole km/h or mph and converts back. Metric 5.2 m/s gives 18.72
		// km/h, rounds to 19, and returns about 5.278 m/s; Math.round rounds halves up.
		final double ret = speedToMetersPerSecond(Math.round(useMetricUnits ? mpsToKmhValue(speed) : mpsToMph(speed)), useMetricUnits);
		return ret;
	}

	public static double percentOfDistance(double value, double distance, boolean useMetricUnits)
	{
		// Gives the value per 100 km or 100 miles; 500 over 10,000 m metric is 500 / 10 × 100 =
		// 5000. A zero or negative distance gives 0.
		final double ret = distance > 0 ? (value / (toKilometersOrMiles(distance, useMetricUnits))) * 100.0 : 0;
		return ret;
	}

	public static double tonsOilEquivalentFromJoules(double joules)
	{
		return ((joules / TON_OF_OIL_EQUIVALENT_IN_JOULES) / 1000.0);
	}

	/**
	 * Same index as convertByType. 1 and unknown give kilocalories, 2 divides by 1000, 3 gives
	 * kWh, and 4 tons of oil equivalent, each per hour. 4184 J over 3600 s with index 1 gives 1.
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

	public static double convertByType(double numerator, int units)
	{
		// The same dispatch without a time divisor, so index 1 with 4184 gives 1.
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

	public static double computePercentByType(double mass, double distance, int units, boolean useMetricUnits)
	{
		// The same index dispatch applied to the per-100-distance figure from percentOfDistance.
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

	public static double toEnergyByType(double value, int units)
	{
		// Inverts convertByType into joules. Case 3 reuses the hour-to-millisecond factor of
		// 3,600,000, which is the joules in one kWh, so toEnergyByType(1, 3) undoes joulesToKWh.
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
		// Uses t = √(2h/g), so 4.903325 m gives 1 s; negative heights give NaN.
		return Math.sqrt((heightMeters * 2.0) / 9.80665);
	}

	// ---------------------------------------------------------------- time units

	public static long millisecondsToMicroseconds(long millis)
	{
		return millis * 1000L;
	}

	public static long msToUs(long millis)
	{
		return millis * 1000L;
	}

	/** A sensor sampling period in microseconds, as SensorManager takes it. */
	public static int millisToSensorDelay(int millis)
	{
		// Int arithmetic wraps above about 2,147,483 ms.
		return millis * 1000;
	}

	public static long millisecondsToNanoseconds(long millis)
	{
		return millis * 1_000_000L;
	}

	public static long msToNs(long millis)
	{
		return millis * 1_000_000L;
	}

	public static long toNanos(long millis)
	{
		return millis * 1_000_000L;
	}

	public static long sToNs(double seconds)
	{
		// This method and the two below all delegate to secondsToNanos, with the same truncation
		// and saturation.
		return secondsToNanos(seconds);
	}

	public static long secondsToNano(double seconds)
	{
		return secondsToNanos(seconds);
	}

	public static long fractionalSecondsToNanos(double seconds)
	{
		return secondsToNanos(seconds);
	}

	/** Seconds to milliseconds. */
	public static double toMillis(double seconds)
	{
		return seconds * 1000.0;
	}

	// ---------------------------------------------------------------- display units

	/** Meters per second to km/h. */
	public static double convertSpeed(double metersPerSecond)
	{
		return metersPerSecondToKmh(metersPerSecond);
	}

	/** A speed threshold given in km/h, in meters per second. */
	public static double convertThreshold(double kmh)
	{
		return kmhToMetersPerSecond(kmh);
	}

	public static double hourlyEnergyToJoules(double kcalPerHour)
	{
		return kilocaloriesPerHourToJoules(kcalPerHour);
	}

	/** Pounds typed where weights are shown in pounds, to the kilograms they are stored in. */
	public static double kilogramsToPoundsAlt(double pounds)
	{
		return poundsToKilograms(pounds);
	}

	/** Meters to kilometers, or to miles. */
	public static double toLongUnits(double meters, boolean metric)
	{
		return metric ? metersToKilometers(meters) : metersToMiles(meters);
	}

	/** Meters, or feet. */
	public static double toShortUnits(double meters, boolean metric)
	{
		return metric ? meters : metersToFeet(meters);
	}

	public static double longUnitsToMeters(double value, boolean metric)
	{
		return metric ? kilometersToMeters(value) : milesToMeters(value);
	}

	public static double shortUnitsToMeters(double value, boolean metric)
	{
		return metric ? value : feetToMeters(value);
	}

	public static double toDisplayDistance(double meters, boolean metric)
	{
		return toLongUnits(meters, metric);
	}

	/** A fraction shown as a percentage. */
	public static double toDisplayValue(double fraction)
	{
		return fractionToPercent(fraction);
	}

	/** A sensor pressure in hectopascals to pascals, the unit of the atmosphere model. */
	public static double toPercentAlt(double hectopascals)
	{
		return hectopascals * 100.0;
	}

	/** Energy per 100 km, or per 100 miles without metric units, in the energy unit. */
	public static double computeRate(double energy, double distance, int units, boolean useMetricUnits)
	{
		// Example: 500 J over 10 km metric with index 1 gives 5000 J per 100 km, about 1.195 kcal.
		return computePercentByType(energy, distance, units, useMetricUnits);
	}

	/** Energy over the moving time, per hour, in the energy unit. */
	public static double computeMovingRate(double energy, double seconds, int units)
	{
		// The duration is in seconds, and speedFromDistanceAndTime turns the energy into a
		// per-hour figure.
		return speedByType(energy, seconds, units);
	}

	/** The unit choices: imperial switches per quantity and the energy, power and slope unit indexes. */
	public static class Units
	{
		/**
		 * Metric defaults to true, and the unit indexes default to 1, the kilocalorie branch of
		 * the energy dispatchers.
		 */
		public volatile boolean metric = true;
		public volatile boolean distanceImperial, speedImperial, altitudeImperial, weightImperial, otherImperial;
		public volatile int energy = 1, energyUnits = 1, powerUnits = 1, slopeUnits = 1;
	}

	/** The parameters of a ride's energy model: weights, drag, rolling resistance, efficiency. */
	public static class EnergyParams
	{
		public volatile double totalWeight, driverWeight, vehicleWeight, wheelsWeight, dragArea, rollResistance, efficiency, basalRate;
		/**
		 * The mode and source selectors start at -1, like the ones in Snapshot.
		 */
		public volatile int powerMode = -1, powerSourceWeight = -1;
	}

	/** Filter and smoothing limits of the recording. */
	public static class Limits
	{
		public volatile double thresholdLow, thresholdHigh, altitudeFilter, altitudeSmoothing, speedSmoothing, smoothingDistance, smoothingTime;
		public volatile long delayLow, delayHigh;
		public volatile int minSamples, maxSamples;
	}

	public static double verticalSpeedToFeetOrMeters(double metersPerSecond, boolean metric)
	{
		// Delegates to toFeetOrMetersPerMinute, so 0.5 m/s gives 30 m/min, or about 98.4 ft/min.
		return toFeetOrMetersPerMinute(metersPerSecond, metric);
	}
}
