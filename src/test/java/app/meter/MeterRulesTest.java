package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.collect.UnitConverter.Flags;

import com.dorvero.urbanbiker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meters' unit rules: values convert and labels follow the unit settings of each meter kind. */
@RunWith(RobolectricTestRunner.class)
public class MeterRulesTest {
    @Test
    public void valuesConvertByMeterKindAndUnitSystem() {
        Flags imperial = new Flags();
        imperial.metricSpeed = imperial.metricDistance = imperial.metricAltitude = false;
        assertEquals(7.0, MeterHelper.convertValue(7.0, 3, imperial), 0); // durations stay as they are
    }

    @Test
    public void unitLabelsFollowTheSettingsWithTheirFallbacks() {
        Flags f = new Flags();
        assertEquals(R.string.unitKmh, MeterHelper.getUnitStringRes(1, f));
        f.metricSpeed = false;
        assertEquals(R.string.unitMph, MeterHelper.getUnitStringRes(2, f));
        f.energyUnit = 9;
        assertEquals(R.string.unitKcal, MeterHelper.getUnitStringRes(13, f));
        f.slopeUnit = 2;
        assertEquals(R.string.unitDegree, MeterHelper.getUnitStringRes(18, f));
        f.powerUnit = 7;
        assertEquals(R.string.unitW, MeterHelper.getUnitStringRes(14, f));
    }

    /** The meter modes dialog edits a copy and copies it back on OK, so a mode ticked on again is allowed again. */
    @Test
    public void meterModesCopiedBackTurnADisabledModeOnAgain() {
        MeterConfig meterPrefs = new MeterConfig();
        meterPrefs.setEnabledById(1, false);
        MeterConfig edited = new MeterConfig();
        edited.copyFrom(meterPrefs);
        edited.setEnabledById(1, true);
        edited.copyTo(meterPrefs);
        assertTrue(meterPrefs.isEnabledById(1));
    }
}
