/*
 * Holds one Boolean ChangeTracker for each chart kind, plus a master flag, and converts them to
 * and from a JSONObject keyed by Prefs.getKey preference keys. loadFromJson overwrites trackers
 * from stored long values, and toJson writes each tracker back as 1 or 0 next to a mode entry. The
 * series classes in this package read enabledFlag and one visibility tracker through
 * storage.settings in refreshLabels. A change made here therefore reaches a series on its next
 * refreshLabels call, not at once.
 */
package app.chart;

import com.dorvero.urbanbiker.R;

import app.collect.ChangeTracker;
import app.collect.JsonHelper;
import app.prefs.Prefs;

import org.json.JSONObject;

public class ChartVisibilitySettings
{
    final boolean enabled = true;

    /**
     * Master switch, starting true. Each series ANDs it with its own visibility tracker, so false
     * here disables every one of those series whatever their own flag says. Neither JSON method
     * reads or writes it.
     */
    public final ChangeTracker<Boolean> enabledFlag = new ChangeTracker<>(true);
    /**
     * Holds the same tracker object as enabledFlag, not a copy. A value set through either name is
     * seen through both.
     */
    public final ChangeTracker<Boolean> enabledAlias =                          enabledFlag;

    /**
     * Each visibility tracker starts true, so a chart counts as visible until loadFromJson or a
     * caller sets its tracker to false.
     */
    public final ChangeTracker<Boolean> speedVisible =                             new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> altitudeVisible =                          new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> slopeVisible =                             new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> powerVisible =                             new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> powerAvgVisible =                          new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> powerBalanceVisible =                      new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> climbPowerVisible =                        new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> vertSpeedVisible =                         new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> accelVisible =                             new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> efficiencyVisible =                        new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> speedAvgVisible =                          new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> temperatureVisible =                       new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> pressureVisible =                          new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> humidityVisible =                          new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> cadenceVisible =                           new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> heartRateVisible =                         new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> cadenceRatioVisible =                      new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> stepCadenceVisible =                       new ChangeTracker<>(true);
    public final ChangeTracker<Boolean> vibrationsVisible =                        new ChangeTracker<>(true);

    /**
     * Each alias holds the same object as the tracker it names. toJson reads through the aliases,
     * so its output matches the primary fields exactly.
     */
    public final ChangeTracker<Boolean> speedVisibleAlias =                     speedVisible;
    public final ChangeTracker<Boolean> altitudeVisibleAlias =                  altitudeVisible;
    public final ChangeTracker<Boolean> slopeVisibleAlias =                     slopeVisible;
    public final ChangeTracker<Boolean> powerVisibleAlias =                     powerVisible;
    public final ChangeTracker<Boolean> powerAvgVisibleAlias =                  powerAvgVisible;
    public final ChangeTracker<Boolean> powerBalanceVisibleAlias =              powerBalanceVisible;
    public final ChangeTracker<Boolean> climbPowerVisibleAlias =                climbPowerVisible;
    public final ChangeTracker<Boolean> vertSpeedVisibleAlias =                 vertSpeedVisible;
    public final ChangeTracker<Boolean> accelVisibleAlias =                     accelVisible;
    public final ChangeTracker<Boolean> efficiencyVisibleAlias =                efficiencyVisible;
    public final ChangeTracker<Boolean> speedAvgVisibleAlias =                  speedAvgVisible;
    public final ChangeTracker<Boolean> temperatureVisibleAlias =               temperatureVisible;
    public final ChangeTracker<Boolean> pressureVisibleAlias =                  pressureVisible;
    public final ChangeTracker<Boolean> humidityVisibleAlias =                  humidityVisible;
    public final ChangeTracker<Boolean> cadenceVisibleAlias =                   cadenceVisible;
    public final ChangeTracker<Boolean> heartRateVisibleAlias =                 heartRateVisible;
    public final ChangeTracker<Boolean> cadenceRatioVisibleAlias =              cadenceRatioVisible;
    public final ChangeTracker<Boolean> stepCadenceVisibleAlias =               stepCadenceVisible;
    public final ChangeTracker<Boolean> vibrationsVisibleAlias =                vibrationsVisible;

    /**
     * A null argument returns without touching any tracker. Otherwise each listed key is read as a
     * long with a default of 1 and turned into a boolean by comparing it with zero. For example, a
     * stored 0 gives false, a stored 2 gives true and an absent key gives true. Any tracker whose
     * key is not read here keeps its current value.
     */
    public void loadFromJson(JSONObject json)
    {
        if (null != json)
        {
            // The lines are independent of each other, so their order doesn't matter. Each uses
            // the same preference key that toJson writes for that tracker, which lets a saved
            // object restore these flags.
            slopeVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistSlopeKey), 1)));
            powerVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistPowerKey), 1)));
            powerAvgVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistPowerAvgKey), 1)));
            powerBalanceVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistPowerBalanceKey), 1)));
            climbPowerVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistClimbPowerKey), 1)));
            vertSpeedVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistVertSpeedKey), 1)));
            accelVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistAccelKey), 1)));
            efficiencyVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistEfficKey), 1)));
            speedAvgVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistSpeedAvgKey), 1)));
            temperatureVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistTemperKey), 1)));
            pressureVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistPressureKey), 1)));
            humidityVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistHumidityKey), 1)));
            cadenceVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistCadenceKey), 1)));
            heartRateVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistHeartRateKey), 1)));
            cadenceRatioVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistCadenceRatioKey), 1)));
            stepCadenceVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistStepCadenceKey), 1)));
            vibrationsVisible.setValue(0 != (JsonHelper.getLongOr(json, Prefs.getKey(R.string.prefSvgDistVibrationsKey), 1)));
        }
    }

    /**
     * Builds a new JSONObject on each call, so callers can change the result without affecting
     * this object. Each tracker is written as 1 when true and 0 when false, the form loadFromJson
     * expects. For example, if powerVisible is false, the power key gets 0, and loading that
     * object sets powerVisible back to false.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        // The mode entry is always 1 and does not depend on any tracker. loadFromJson never reads
        // it back.
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgModeKey), 1);

        // The entries from here down follow one pattern: a preference key, then 1 or 0 from the
        // matching alias tracker.
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistSpeedKey), speedVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistAltitudeKey), altitudeVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistSlopeKey), slopeVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistPowerKey), powerVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistPowerAvgKey), powerAvgVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistPowerBalanceKey), powerBalanceVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistClimbPowerKey), climbPowerVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistVertSpeedKey), vertSpeedVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistAccelKey), accelVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistEfficKey), efficiencyVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistSpeedAvgKey), speedAvgVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistTemperKey), temperatureVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistPressureKey), pressureVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistHumidityKey), humidityVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistCadenceKey), cadenceVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistHeartRateKey), heartRateVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistCadenceRatioKey), cadenceRatioVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistStepCadenceKey), stepCadenceVisibleAlias.getValue() ? 1 : 0);
        JsonHelper.putLong(json, Prefs.getKey(R.string.prefSvgDistVibrationsKey), vibrationsVisibleAlias.getValue() ? 1 : 0);
        return json;
    }
}
