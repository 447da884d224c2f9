/*
 * Slope series tagged "duration"/"slope" on duration-slope.svg, passing true as the last base
 * argument where the distance variant passes false. Its units are set by setTimeUnit and
 * setBatteryUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationSlopeSeries extends SpeedChartBase
{
    public DurationSlopeSeries(ChartStorage storage)
    {
        super(storage, "duration-slope.svg", true);

        super.type = "duration";
        super.subtype = "slope";

        refreshSeries();
    }

    public final void refreshSeries()
    {
        setTimeUnit();
        setBatteryUnit();
    }

    @Override
    public void refreshLabels()
    {
        // Enabled only when enabledFlag and slopeVisible are both true, the same check as the
        // distance variant.
        super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.slopeVisible.getValue();

        refreshSeries();
    }
}
