/*
 * Checks two sensor rules. A speed/cadence sensor's inverted flag and trigger windows must survive
 * a round trip through its JSON. The step detector must update the device's battery level only
 * once enough time has passed since its last report. Step events and battery broadcasts are driven
 * directly, on Robolectric's clock.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;

import app.steps.StepSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/** Sensor rules: a speed/cadence sensor's saved settings, the step detector's battery reports. */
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

        // Loads from the saved JSON into the same device; the windows set before saving must come
        // back as the trigger counts.
        final SpeedCadenceSensor loaded = (SpeedCadenceSensor) StrideSensor.load(1, saved.toJson(), device);

        assertTrue(loaded.isInverted());
        assertEquals(3, loaded.getSpeedTrigs());
        assertEquals(2, loaded.getCadenceTrigs());
    }

    /** The phone's step detector, its events delivered as Android does to the sensor's listener. */
    private static class Steps extends StepSensor
    {
        Steps(Device device)
        {
            super(device);
        }

        void step()
        {
            // Calls the inherited listener with a step-detector event stamped with the current
            // elapsed realtime, as the platform would deliver it.
            sensorListener.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR))
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[] {1f})
                .build());
        }
    }

    private static void battery(int level)
    {
        // The broadcast is sticky, so the level stays available to whoever reads it after it is
        // sent; a scale of 100 makes the level a percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
    }

    @Test
    @Config(instrumentedPackages = "lib.sublimis.utils") // the report is paced by the device's clock (Robolectric's)
    public void theStepDetectorShowsThePhonesBatteryEveryTwoMinutes()
    {
        final Device device = Device.createDevice(3);
        final Steps steps = new Steps(device);

        battery(80);
        steps.step();
        assertEquals(80, device.getBattery());

        battery(60);
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 60_000L);
        steps.step();
        // Only 60 s have passed since the first report, so the new level 60 is not shown yet.
        assertEquals(80, device.getBattery());

        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 61_000L);
        steps.step();
        // 121 s have now passed since the first report, more than two minutes, so this step shows
        // 60.
        assertEquals(60, device.getBattery());
    }
}
