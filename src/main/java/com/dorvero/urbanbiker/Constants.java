/*
 * Groups app-wide fixed values: mode switches, time, speed and distance values built through
 * UnitConverter, tangent thresholds, and file extensions.
 */
package com.dorvero.urbanbiker;

import app.collect.UnitConverter;

public class Constants {

    public static boolean isTestMode() {
        // Always false, so FeatureFlags.debugEnabled is false too.
        return false;
    }

    public static boolean isOfflineMode() {
        return false;
    }

    public static class GeoConstants {
        public static final long shortDelayMillis =
                UnitConverter.secondsToNanos(60.0);

        public static final long mediumDelayMillis =
                UnitConverter.secondsToNanos(120.0);

        /**
         * Minimum of 3,000,000,000 and shortDelayMillis, so it never exceeds shortDelayMillis.
         */
        public static final long maxDelayMillis =
                Math.min(3 * 1_000_000_000L, GeoConstants.shortDelayMillis);

        public static final double scaleFactor = UnitConverter.kmhToMetersPerSecond(8.0);

        /**
         * The tangents of 0.01°, 45°, 0.3° and 0.1° respectively; tanQuarterTurn is 1.
         */
        public static final double tanSmallAngle = Math.tan(Math.PI / 18000);
        public static final double tanQuarterTurn = Math.tan(Math.PI / 4);
        public static final double tanTinyAngle = Math.tan(Math.PI / 600);
        public static final double tanMicroAngle = Math.tan(Math.PI / 1800);
    }

    public static class DelayConstants {
        public static final long shortDelay = UnitConverter.secondsToNanos(20.0);


        public static final double longDelay = UnitConverter.kmhToMetersPerSecond(10.0);
    }

    public static class DistanceConstants {
        public static final double maxDistance = UnitConverter.kmToMeters(50.0);
    }

    public static class FeatureFlags {
        public static final boolean debugEnabled = isTestMode();
    }


    // File types (extensions) supported
    public static class FileTypes {

        public static final String[] mapExtensions = new String[]{
                ".map",
                ".sqlitedb"};
        public static final String[] trackExtensions = new String[]{
                ".gpx",
                ".json"};

        /**
         * Map extensions plus ".hgt".
         */
        public static final String[] mapAndElevationExtensions = new String[]{
                ".map",
                ".sqlitedb",
                ".hgt"};

        public static String buildChartFileName(final String type, final boolean forDuration) {
            // For example, ("speed", true) gives "duration-speed.svg".
            return (forDuration ? "duration" : "distance") + "-" + type + ".svg";
        }
    }

    /**
     * Built with hoursToMinutes, not with a seconds conversion.
     */
    public static final double timeoutSeconds = UnitConverter.hoursToMinutes(60.0);
    public static final long timeoutMillis = UnitConverter.secondsToNanos(60.0);

    public static final int zero = 0;
}
