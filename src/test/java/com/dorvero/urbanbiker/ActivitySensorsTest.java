package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.gatt.RecordDevice;
import app.ble.gatt.SingleValueDevice;
import app.ble.gatt.TimeAccumulatorDevice;
import app.device.Device;
import app.device.SensorHub;
import app.device.SpeedCadenceSensor;
import app.device.StrideSensor;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private static final String HR_ADDRESS = "AA:BB:CC:DD:EE:01";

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

    private ScanResult heartRateAdvert()
    {
        // Flags, the complete list of 16-bit services (heart rate, 0x180D) and the name "HRM".
        final byte[] advert = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 4, 0x09, 'H', 'R', 'M'};
        return new ScanResult(adapter.getRemoteDevice(HR_ADDRESS), ScanRecord.parseFromBytes(advert), -60, 0L);
    }

    /** Starts the app from its launcher, as the manifest does, then opens the sensors screen. */
    private static ActivitySensors open() throws InterruptedException
    {
        Robolectric.buildActivity(ActivityLauncher.class).setup();
        waitFor(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded());
        return Robolectric.buildActivity(ActivitySensors.class).setup().get();
    }

    private ActivitySensors openFoundTab() throws InterruptedException
    {
        final ActivitySensors activity = open();
        final SensorsFragment sensors = (SensorsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        sensors.selectScanTab();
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

    private static ListView findList(View view)
    {
        if (view instanceof ListView)
        {
            return (ListView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                final ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (null != found)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scanFindsHeartRateSensorAndPairsIt() throws Exception
    {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(heartRateAdvert());

        final ActivitySensors activity = openFoundTab();
        waitFor(() -> SensorHub.findSensor(Device.formatAddress(HR_ADDRESS)) != null);

        final Device found = SensorHub.findSensor(Device.formatAddress(HR_ADDRESS));
        assertTrue(found.getServices().get(0) instanceof SingleValueDevice);
        assertFalse(ProfileManager.hasKey(found.getHashId()));

        // The found tab lists it; tapping it offers "add to profile", the first choice.
        final RecyclerView list = visibleList(activity);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) instanceof SensorsFragment2.SensorsAdapter.ItemViewHolder);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        final ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(null, 0, 0);

        waitFor(() -> ProfileManager.hasKey(found.getHashId()));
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
