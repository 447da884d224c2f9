/*
 * Heart-rate series tagged with type "distance" and subtype "heartrate", using
 * distance-heartrate.svg with false as the last base argument. It sets its units when constructed
 * and again on each label refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceHeartRateSeries extends HeartRateChartBase
{
    public DistanceHeartRateSeries(ChartStorage storage)
    {
        super(storage, "distance-heartrate.svg", false);

        super.type = "distance";
        super.subtype = "heartrate";

        refreshSeries();
    }

    public final void refreshSeries()
    {
        setDistanceUnit();
        setCadenceUnit();
    }

    @Override
    public void refreshLabels()
    {
        // True only when both enabledFlag and heartRateVisible are true. For example, false and
        // true gives false.
        super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.heartRateVisible.getValue();

        refreshSeries();
    }
}
