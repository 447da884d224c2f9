/*
 * Step-cadence series tagged "distance"/"stepcadence" on distance-stepcadence.svg. Its units come
 * from setDistanceUnit and setStrokeRateUnit, applied at construction and on refresh.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DistanceStepCadenceSeries extends StepCadenceChartBase
{
	public DistanceStepCadenceSeries(ChartStorage storage)
	{
		super(storage, "distance-stepcadence.svg", false);
		
		super.type = "distance";
		super.subtype = "stepcadence";
		
		refreshSeries();
	}

	public final void refreshSeries()
	{
		setDistanceUnit();
		setStrokeRateUnit();		
	}

	@Override
	public void refreshLabels()
	{
		// Enabled only when enabledFlag and stepCadenceVisible are both true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.stepCadenceVisible.getValue();

		refreshSeries();
	}
}
