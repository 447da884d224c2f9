package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.gatt.RecordDevice;
import app.ble.gatt.TimeAccumulatorDevice;
import app.device.Device;
import app.device.SensorHub;
import app.device.SpeedCadenceSensor;
import app.device.StrideSensor;
import app.tracking.ProfileManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sensor screens as the app opens them: the BLE scan (Robolectric's Bluetooth shadows are the
 * device), pairing, the ANT+ search that finds nothing, and the wheel and trigger dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySensorsTest
{
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn()
    {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void forgetSensors()
    {
        for (Device device : SensorHub.getSensors())
        {
            SensorHub.removeSensor(device.getHashId());
        }
    }

    /** The scan and the hub run on the app's own threads, so the test waits for their result. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; (i < 300) && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app as the README's start does, then drawer Settings -> Sensors. */
    private static ActivitySensors open() throws InterruptedException
    {
        return ServiceMainSensorTest.openSensors(FromStart.start());
    }

    /** The sensors screen's toolbar scan: the found tab. */
    private ActivitySensors openFoundTab() throws InterruptedException
    {
        final ActivitySensors activity = open();
        shadowOf(activity).clickMenuItem(R.id.actionScan);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView visibleList(ActivitySensors activity)
    {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            if ((f instanceof SensorsFragment2) && f.isResumed())
            {
                return f.getView().findViewById(R.id.sensorsList);
            }
        }
        return null;
    }

    @Test
    public void antSearchFindsNothingAndSaysSo() throws Exception
    {
        final ActivitySensors activity = openFoundTab();
        final RecyclerView list = visibleList(activity);

        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(SensorHub.getSensors().isEmpty());

        final String empty = activity.getString(R.string.sensorsEmptyList);
        boolean saysSo = false;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            final View row = list.getChildAt(i);
            saysSo |= (row instanceof TextView) && empty.contentEquals(((TextView) row).getText());
        }
        assertTrue(saysSo);
    }

    private static void typeIntoLatestNumberDialog(String value)
    {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wheelStrideAndTriggerDialogsStoreTheirValues() throws Exception
    {
        final ActivitySensors activity = open();
        final Device device = Device.createDevice(1);
        device.setBtAddress("AA:BB:CC:DD:EE:02");
        device.applyDefaultName();
        device.addServices(StrideSensor.createAll(1, Arrays.asList(3, 5), device));
        final Device track = ProfileManager.processTrack(device);

        activity.showDeviceFragment(track);
        shadowOf(Looper.getMainLooper()).idle();

        final int wheel = (track.getServices().get(0) instanceof SpeedCadenceSensor) ? 0 : 1;
        final SpeedCadenceSensor sensor = (SpeedCadenceSensor) track.getServices().get(wheel);
        assertTrue(sensor instanceof RecordDevice);

        activity.findViewById(R.id.wheelCircButton).performClick();
        typeIntoLatestNumberDialog("2100");
        assertEquals(2.1, sensor.getStrideLength(), 1e-9);
        assertTrue(((TextView) activity.findViewById(R.id.wheelCirc)).getText().toString().contains("2100"));

        activity.findViewById(R.id.speedTriggersButton).performClick();
        typeIntoLatestNumberDialog("3");
        activity.findViewById(R.id.cadenceTriggersButton).performClick();
        typeIntoLatestNumberDialog("2");
        assertEquals(3, sensor.getSpeedTrigs());
        assertEquals(2, sensor.getCadenceTrigs());
        assertEquals("3", ((TextView) activity.findViewById(R.id.speedTriggers)).getText().toString());
        assertNotNull(activity.findViewById(R.id.cadenceTriggers));

        final TimeAccumulatorDevice stride = (TimeAccumulatorDevice) track.getServices().get(1 - wheel);
        activity.findViewById(R.id.strideLenButton).performClick();
        typeIntoLatestNumberDialog("800");
        assertEquals(0.8, stride.getRate(), 1e-9);
        assertTrue(((TextView) activity.findViewById(R.id.strideLen)).getText().toString().contains("800"));
    }
}
