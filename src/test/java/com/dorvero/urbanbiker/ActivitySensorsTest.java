package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The properties of a sensor found by the sensors screen's scan (Robolectric's Bluetooth shadows
 * are the device): the wheel, stride and trigger dialogs, a bad entry too, and what they stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySensorsTest
{
    private static String text(ActivitySensors activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wheelStrideAndTriggerDialogsStoreTheirValues() throws Exception
    {
        // A foot pod that also counts wheel and crank turns: speed/cadence and running speed/cadence services.
        ServiceMainSensorTest.bluetoothOn(ServiceMainSensorTest.advert("AA:BB:CC:DD:EE:02", "RSC", 0x1816, 0x1814));
        final ActivityMain main = FromStart.start();

        // Drawer Settings -> Sensors, the toolbar's scan, the found sensor added to the profile.
        ActivitySensors activity = ServiceMainSensorTest.openSensors(main);
        FromStart.menuItem(activity, R.id.actionScan);
        ServiceMainSensorTest.tapAndChoose(activity, "RSC", 0);

        // The paired tab: the sensor's properties; each value typed into its dialog, a negative wheel size first.
        ServiceMainSensorTest.tab(activity, R.string.sensorsTabUsed);
        ServiceMainSensorTest.tapAndChoose(activity, "RSC", 0);
        final String notSet = text(activity, R.id.wheelCirc);
        ServiceMainSensorTest.enter(activity, R.id.wheelCircButton, "-2100");
        assertEquals(notSet, text(activity, R.id.wheelCirc));
        ServiceMainSensorTest.enter(activity, R.id.speedTriggersButton, "3");
        ServiceMainSensorTest.enter(activity, R.id.cadenceTriggersButton, "2");
        ServiceMainSensorTest.enter(activity, R.id.strideLenButton, "800");
        ServiceMainSensorTest.backToRide(activity);

        // Reopened from the drawer, the properties show what was stored.
        activity = ServiceMainSensorTest.openSensors(main);
        ServiceMainSensorTest.tapAndChoose(activity, "RSC", 0);
        assertEquals(notSet, text(activity, R.id.wheelCirc));
        assertEquals("3", text(activity, R.id.speedTriggers));
        assertEquals("2", text(activity, R.id.cadenceTriggers));
        assertTrue(text(activity, R.id.strideLen), text(activity, R.id.strideLen).contains("800"));
    }
}
