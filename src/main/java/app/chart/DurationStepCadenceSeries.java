/*
 * Step-cadence series tagged "duration"/"stepcadence" on duration-stepcadence.svg with true as the
 * last base argument. Its units come from setTimeUnit and setStrokeRateUnit.
 */
package app.chart;

import com.dorvero.urbanbiker.storage.ChartStorage;

import app.prefs.AppSettings;

public class DurationStepCadenceSeries extends StepCadenceChartBase
{
	public DurationStepCadenceSeries(ChartStorage storage)
	{
		super(storage, "duration-stepcadence.svg", true);
		
		super.type = "duration";
		super.subtype = "stepcadence";
		
		refreshSeries();
	}

	public final void refreshSeries()
	{
		setTimeUnit();
		setStrokeRateUnit();		
	}

	@Override
	public void refreshLabels()
	{
		// Enabled only if both enabledFlag and stepCadenceVisible are true.
		super.enabled = storage.settings.enabledFlag.getValue() && storage.settings.stepCadenceVisible.getValue();

		refreshSeries();
	}
}
