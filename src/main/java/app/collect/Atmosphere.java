/*
 * Computes air density, pressure, altitude and temperature from a layered standard-atmosphere
 * model. It picks a layer by height or pressure, then applies a power law for layers with a
 * nonzero temperature slope or an exponential for isothermal ones. Pressure and altitude functions
 * can take an AltitudeState reference: in the lowest layer it replaces the sea-level base
 * pressure, height and temperature, and at lower pressures altitudeFromPressure shifts the
 * standard curve so it passes through the reference point. The density, pressure and altitude
 * computations catch exceptions, log them through DebugLog and then return 0.
 */
package app.collect;

import app.log.DebugLog;
import lib.sublimis.utils.MyUtils;

/**
 * Standard atmosphere helpers: density, pressure, altitude and temperature, computed per layer
 * from the layer's base height, base temperature and temperature lapse rate.
 */
public class Atmosphere
{
    ////////////////////////////////////////////////////////////////////////////////////
    // Algorithm: Density at altitude
    ////////////////////////////////////////////////////////////////////////////////////

    public static double pressureAtTemperature(double h, double T_b)
    {
        // The result is a density, the base density of the layer holding h scaled to h; 0 is
        // returned if an exception is caught.
        double result = 0;

        double gM = 0.28404373326; // Gravitational acceleration times molar mass of dry air
        double R = 8.31432; // Universal gas constant, N * m / (mol * *K)

        try
        {
            double rho = 0; // Density at the layer base, kg / m^3
            double h_0 = 0; // Layer base height, m
            double slope = 0;

            if (h < 11000)
            {
                slope = -0.0065;
                // Below 11000 m the given temperature becomes a base temperature by adding 0.0065
                // K per metre of h, e.g. 280 K at h = 1000 gives 286.5 K, and the layer base is
                // set to 0 m.
                T_b = temperatureFromBase(h, T_b);
                rho = densityFromTemperature(T_b);
                h_0 = 0;
            }
            else if (h < 20000)
            {
                slope = 0;
                T_b = 216.65;
                rho = 0.36391;
                h_0 = 11000;
            }
            else if (h < 32000)
            {
                slope = 0.001;
                T_b = 216.65;
                rho = 0.08803;
                h_0 = 20000;
            }
            else if (h < 47000)
            {
                slope = 0.0028;
                T_b = 228.65;
                rho = 0.01322;
                h_0 = 32000;
            }
            else if (h < 51000)
            {
                slope = 0;
                T_b = 270.65;
                rho = 0.00143;
                h_0 = 47000;
            }
            else if (h < 71000)
            {
                slope = -0.0028;
                T_b = 270.65;
                rho = 0.00086;
                h_0 = 51000;
            }
            else
            {
                slope = -0.002;
                T_b = 214.65;
                rho = 6.4e-5;
                h_0 = 71000;
            }

            if (slope != 0)
            {
                // For the lowest layer the exponent is about -4.256, since gM / (-0.0065 *
                // 8.31432) is about -5.256.
                result = rho * Math.pow(1 - (h - h_0) * slope / T_b, gM / (slope * R) + 1);
            }
            else
            {
                // The exponent is -(h - h_0) * gM / (T_b * R); T_b * R / gM is about 6342 m at
                // 216.65 K.
                result = rho * MyUtils.exp((h - h_0) * -gM / (T_b * R));
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return result;
    }

    public static double densityFromTemperature(double T)
    {
        // 352.98375 / 288.15 gives exactly 1.225, so the fallback for a non-positive temperature
        // equals the density at 288.15 K.
        if (T > 0)
        {
            // Density at standard sea-level pressure: p * M / (R * T)
            return 352.98375 / T;
        }

        return  1.225;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Algorithm: Altitude from pressure
    ////////////////////////////////////////////////////////////////////////////////////

    public static double altitudeFromPressure(double p, AltitudeState reference)
    {
        double result = 0;

        try
        {
            // Only a complete reference is used here; at the reference pressure the two standard
            // terms cancel and the result is the reference altitude, and other pressures are
            // offset by the standard height difference from it.
            if (!(p > 22632.1) && reference != null && !reference.isInvalid())
            {
                // Above the troposphere, shift the standard curve by the reference point
                result = reference.getAltitude() + altitudeFromPressureIsa(p, null) - altitudeFromPressureIsa(reference.getPressure(), null);
            }
            else
            {
                // Pressures above 22632.1 Pa, or a missing or incomplete reference, go to the
                // layer formula, which itself uses a complete reference as the lowest-layer base.
                result = altitudeFromPressureIsa(p, reference);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return result;
    }

    private static double altitudeFromPressureIsa(double p, AltitudeState reference)
    {
        double result = 0;

        double p0 = 0;
        double h0 = 0; // Layer base height, m
        double T0 = 0; // Layer base temperature, *K
        double gM = 0.28404373326; // Gravitational acceleration times molar mass of dry air
        double R = 8.31432; // Universal gas constant, N * m / (mol * *K)

        try
        {
            double slope = 0;

            // The thresholds are the layer-base pressures that pressureAt uses, so a pressure maps
            // to the same layer its height gives there.
            if (p > 22632.1)
            {
                p0 = 101325;
                h0 = 0;
                T0 = 288.15;
                slope = -0.0065;

                // A complete reference anchors the lowest layer at its pressure and altitude,
                // taking its temperature when valid and positive, else the standard temperature at
                // that altitude, e.g. 281.65 K at 1000 m.
                if (null != reference && reference.isComplete())
                {
                    p0 = reference.getPressure();
                    h0 = reference.getAltitude();

                    if (reference.hasValidTemperature())
                    {
                        T0 = reference.getTemperature();
                    }
                    else
                    {
                        // ISA standard temperature at a given height
                        T0 = standardTemperatureAt(h0);
                    }
                }
            }
            else if (p > 5474.89)
            {
                h0 = 11000;
                T0 = 216.65;
                p0 = 22632.1;
                slope = 0;
            }
            else if (p > 868.02)
            {
                h0 = 20000;
                T0 = 216.65;
                p0 = 5474.89;
                slope = 0.001;
            }
            else if (p > 110.91)
            {
                h0 = 32000;
                T0 = 228.65;
                p0 = 868.02;
                slope = 0.0028;
            }
            else if (p > 66.94)
            {
                h0 = 47000;
                T0 = 270.65;
                p0 = 110.91;
                slope = 0;
            }
            else if (p > 3.96)
            {
                h0 = 51000;
                T0 = 270.65;
                p0 = 66.94;
                slope = -0.0028;
            }
            else
            {
                h0 = 71000;
                T0 = 214.65;
                p0 = 3.96;
                slope = -0.002;
            }

            if (slope != 0)
            {
                // Inverts the power law in pressureAt; for the lowest layer -(R * slope / gM) is
                // about 0.1903, and p equal to p0 gives h0.
                result = h0 + T0 / slope * (Math.pow((p / p0), -(R * slope / gM)) - 1);
            }
            else
            {
                // Each drop in pressure by a factor e adds T0 * R / gM metres, about 6342 m at
                // 216.65 K, so 22632.1 / e Pa gives about 17342 m.
                result = h0 - T0 * R / gM * Math.log(p / p0);
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Algorithm: Pressure at altitude
    ////////////////////////////////////////////////////////////////////////////////////

    public static double pressureAt(double h, AltitudeState reference)
    {
        double result = 0;

        double p_0 = 0;
        double h_0 = 0; // Layer base height, m
        double T_0 = 0; // Layer base temperature, *K

        double gM = 0.28404373326; // Gravitational acceleration times molar mass of dry air
        double R = 8.31432; // Universal gas constant, N * m / (mol * *K)

        try
        {
            double slope = 0;

            // Only heights below 11000 m use the reference; higher heights always start from the
            // fixed layer bases.
            if (h < 11000)
            {
                // Troposphere baseline data is as follows for ISA (International Standard Atmosphere)
                h_0 = 0;
                T_0 = 288.15;
                p_0 = 101325;
                slope = -0.0065;

                if (null != reference && reference.isComplete())
                {
                    p_0 = reference.getPressure();
                    h_0 = reference.getAltitude();

                    if (reference.hasValidTemperature())
                    {
                        T_0 = reference.getTemperature();
                    }
                    else
                    {
                        // ISA standard temperature at a given height
                        T_0 = standardTemperatureAt(h_0);
                    }
                }
            }
            else if (h < 20000)
            {
                h_0 = 11000;
                T_0 = 216.65;
                p_0 = 22632.1;
                slope = 0;
            }
            else if (h < 32000)
            {
                h_0 = 20000;
                T_0 = 216.65;
                p_0 = 5474.89;
                slope = 0.001;
            }
            else if (h < 47000)
            {
                h_0 = 32000;
                T_0 = 228.65;
                p_0 = 868.02;
                slope = 0.0028;
            }
            else if (h < 51000)
            {
                h_0 = 47000;
                T_0 = 270.65;
                p_0 = 110.91;
                slope = 0;
            }
            else if (h < 71000)
            {
                h_0 = 51000;
                T_0 = 270.65;
                p_0 = 66.94;
                slope = -0.0028;
            }
            else
            {
                h_0 = 71000;
                T_0 = 214.65;
                p_0 = 3.96;
                slope = -0.002;
            }

            if (slope != 0)
            {
                // The exponent -gM / (slope * R) is about 5.256 in the lowest layer; approaching
                // 11000 m without a reference, 101325 * (216.65 / 288.15)^5.256 is about 22631 Pa,
                // matching the next layer's base pressure of 22632.1.
                result = p_0 * Math.pow(1 + (h - h_0) * slope / T_0, -gM / (slope * R));
            }
            else
            {
                result = p_0 * MyUtils.exp((h - h_0) * -gM / (T_0 * R));
            }
        }
        catch (Exception e)
        {
            DebugLog.logThrowable(e);
        }

        return result;
    }

    public static double pressureAtAltitude(double h)
    {
        return pressureAt(h, null);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Algorithm: Temperature at altitude
    ////////////////////////////////////////////////////////////////////////////////////

    public static double temperatureFromBase(double h, double baseTemperature)
    {
        return temperatureAtAltitude(0, h, baseTemperature);
    }

    /**
     * Temperature at given altitude h, never below zero
     */
    public static double temperatureAtAltitude(double baseAltitude, double h, double baseTemperature)
    {
        // A non-positive base temperature falls back to 288.15 K; when either altitude is 11000 m
        // or more, the base temperature is returned unchanged.
        if (baseTemperature > 0)
        {
            if (baseAltitude < 11000 && h < 11000)
            {
                double Lb = -6.5 / 1000; // Temperature lapse rate for a given slice of atmosphere, *K / m
                double Tb = baseTemperature; // Temperature at base altitude hb
                double hb = baseAltitude;

                // Equals Tb - 0.0065 * (hb - h), so each 1000 m that hb lies above h lowers the
                // result by 6.5 K.
                return MyUtils.max(0, Tb + Lb * (hb - h));
            }

            return baseTemperature;
        }

        return 288.15;
    }

    public static double standardTemperatureAt(double altitude)
    {
        // The altitude is passed as the base and 0 as h, so 1000 m gives 281.65 K, while 11000 m
        // and above give 288.15 K.
        return temperatureAtAltitude(altitude, 0, 288.15);
    }
}
