/*
 * Checks the static converters between metric, imperial and time units, and the barometric
 * altitude model, each against a value worked out by hand.
 */
package app.collect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Unit conversions of the meters and of the barometric altitude. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitConversionTest {

    @Test
    public void speedsDistancesAndTemperaturesConvertBothWays() {
        // 36 km/h divided by 3.6 gives 10 m/s; in the calls below a true boolean picks the metric
        // unit.
        assertEquals(10.0, UnitConverter.kmhToMetersPerSecond(36.0), 1e-9);
        assertEquals(36.0, UnitConverter.mpsToKmhOrMph(10.0, true), 1e-9);
        // 10 m/s is 36000 m/h, and 36000 / 1609.344 gives about 22.369 mph.
        assertEquals(22.369, UnitConverter.mpsToKmhOrMph(10.0, false), 1e-3);
        assertEquals(1.0, UnitConverter.toKilometersOrMiles(1609.344, false), 1e-12);
        assertEquals(2.5, UnitConverter.toKilometersOrMiles(2500.0, true), 1e-12);
        assertEquals(3.28084, UnitConverter.toFeetOrMeters(1.0, false), 1e-5);
        // Converting 1000 m to the long imperial unit and back must return 1000 m.
        assertEquals(1000.0, UnitConverter.longUnitsToMeters(UnitConverter.toLongUnits(1000.0, false), false), 1e-9);
        assertEquals(26.85, UnitConverter.kelvinToCelsius(300.0), 1e-9);
        // Below absolute zero the result stays at absolute zero
        assertEquals(-273.15, UnitConverter.kelvinToCelsius(-5.0), 1e-9);
    }

    @Test
    public void energyOverTimeIsGivenPerHourInTheChosenUnit() {
        // 4184 kJ in one hour is 1000 kcal/h (unit 1) or 4184 kJ/h (unit 2)
        assertEquals(1000.0, UnitConverter.speedByType(4_184_000.0, 3600.0, 1), 1e-9);
        assertEquals(4184.0, UnitConverter.speedByType(4_184_000.0, 3600.0, 2), 1e-9);
        // A zero duration yields 0 instead of dividing by zero.
        assertEquals(0.0, UnitConverter.speedByType(1000.0, 0.0, 1), 0.0);
    }

    @Test
    public void timeUnitsScaleByPowersOfTen() {
        assertEquals(1_500_000_000L, UnitConverter.secondsToNanos(1.5));
        assertEquals(500_000_000L, UnitConverter.millisecondsToNanoseconds(500));
        // 2.5 ms comes back as 2, so the fraction is dropped, not rounded up.
        assertEquals(2L, UnitConverter.nanosToMillisLong(2_500_000L));
        // 10 minutes times 60,000 ms per minute.
        assertEquals(600_000L, UnitConverter.minutesToMillis(10.0));
    }

    @Test
    public void barometricAltitudeAndPressureInvertEachOther() {
        // A sensor reading in hPa becomes Pa for the atmosphere model
        final double seaLevel = UnitConverter.toPercentAlt(1013.25);
        // hPa to Pa is a factor of 100.
        assertEquals(101325.0, seaLevel, 1e-9);
        // Standard sea-level pressure maps to altitude 0; every call here passes null as the
        // second argument.
        assertEquals(0.0, Atmosphere.altitudeFromPressure(seaLevel, null), 1e-6);
        // Standard atmosphere: 89874.6 Pa at 1000 m
        final double p1000 = Atmosphere.pressureAtAltitude(1000.0);
        assertEquals(89874.6, p1000, 0.5);
        assertEquals(1000.0, Atmosphere.altitudeFromPressure(p1000, null), 0.01);
        // The round trip is checked again much higher, at 12000 m.
        assertEquals(12000.0, Atmosphere.altitudeFromPressure(Atmosphere.pressureAtAltitude(12000.0), null), 0.01);
    }
}
