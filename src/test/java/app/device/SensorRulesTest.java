package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sensor rules: a speed/cadence sensor's saved settings. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest
{
    @Test
    public void anInvertedSpeedCadenceSensorLoadsBackItsTriggerCounts()
    {
        final Device device = Device.createDevice(1);
        final SpeedCadenceSensor saved = (SpeedCadenceSensor) StrideSensor.create(1, 3, device);
        saved.setInverted(true);
        saved.setSpeedWindow(3);
        saved.setCadenceWindow(2);

        final SpeedCadenceSensor loaded = (SpeedCadenceSensor) StrideSensor.load(1, saved.toJson(), device);

        assertTrue(loaded.isInverted());
        assertEquals(3, loaded.getSpeedTrigs());
        assertEquals(2, loaded.getCadenceTrigs());
    }
}
