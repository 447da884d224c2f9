/*
 * Power series tagged "distance"/"power" on distance-power.svg. refreshSeries is final, so the
 * constructor's call to it cannot reach a subclass override.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistancePowerSeries extends PowerChartBase
{
	public DistancePowerSeries(ChartStorage storage)
	{
		super(storage, "distance-power.svg", false);
		
		super.type = "distance";
		super.subtype = "power";
		
		refreshSeries();
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setEnergyUnit();		
	}

	@Override
	public void refreshLabels()
	{
		// Enabled only when both enabledFlag and powerVisible are true. The units are reapplied
		// afterwards.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.powerVisible.getValue();

		refreshSeries();
	}
}
