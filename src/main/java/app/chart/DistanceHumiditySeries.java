/*
 * Humidity series tagged "distance"/"humidity" on distance-humidity.svg. Its units are set first
 * in the constructor, and stopped is set to true only after that.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceHumiditySeries extends HumidityChartBase
{
    public DistanceHumiditySeries(ChartStorage storage)
    {
        super(storage, "distance-humidity.svg", false);

        super.type = "distance";
        super.subtype = "humidity";

        refreshSeries();

        super.stopped = true;
    }

    public final void refreshSeries()
    {
        setDistanceUnit();
        setEfficiencyUnit();
    }

    @Override
    public void refreshLabels()
    {
        // Enabled only when enabledFlag and humidityVisible are both true. The units are then
        // reapplied.
        super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.humidityVisible.getValue();

        refreshSeries();
    }
}
