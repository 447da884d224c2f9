/*
 * Supplies an altitude baseline: the stored last altitude if SensorHub.isValidPower accepts it,
 * else RideTracker's current value, else a fixed marker. Both methods hold one static lock, which
 * Java lets the same thread re-enter.
 */
package app.tracking;

import lib.sublimis.utils.MyUtils;

import app.device.SensorHub;
import app.log.DebugLog;
import app.prefs.Prefs;

public class AltitudeBaseline {
    protected static final Object lock = new Object();

    public static double getAltitude(){
        synchronized (lock) {
            return resolveAltitude();
        }
    }

    private static double resolveAltitude() {
        synchronized (lock) {
            double alt = Prefs.getAltitudeLast();

            if (!SensorHub.isValidPower(alt)) {
                Double cand = RideTracker.getCurrentValue();

                if (cand != null && SensorHub.isValidPower(cand)) {
                    alt = cand;
                    // Storing the accepted fallback means later calls return it directly without
                    // consulting RideTracker again.
                    Prefs.setAltitudeLast(alt);

                    DebugLog.logIfEnabled("ALTSTART: Using altitude baseline: " + MyUtils.format(alt) + " m");
                } else {
                    // Marker value for "no valid altitude"
                    alt = -8.900295434028806e-308;
                }
            }

            return alt;
        }
    }
}
