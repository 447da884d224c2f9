package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.device.Device;
import app.device.SensorHub;

import java.time.Duration;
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
 * device), the ANT+ search that finds nothing, and the wheel, stride and trigger dialogs of a paired sensor.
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
        FromStart.closeWindows();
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
            if ((f instanceof SensorsFragment2) && f.isResumed() && f.getUserVisibleHint())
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

    /** Taps the shown list's only sensor row and picks the menu's entry (on the paired tab, 0 opens its properties). */
    private static void tapAndChoose(ActivitySensors activity, int entry) throws InterruptedException
    {
        final View[] row = new View[1];
        assertTrue(FromStart.settle(() -> {
            final RecyclerView list = visibleList(activity);
            list.measure(0, 0);
            list.layout(0, 0, 600, 3000);
            for (int i = 0; (null == row[0]) && (i < list.getAdapter().getItemCount()); i++)
            {
                final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder instanceof SensorsFragment2.SensorsAdapter.ItemViewHolder) row[0] = holder.itemView;
            }
            return null != row[0];
        }));
        row[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) FromStart.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ActivitySensors activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wheelStrideAndTriggerDialogsStoreTheirValues() throws Exception
    {
        // A foot pod that also counts wheel and crank turns: speed/cadence and running speed/cadence services.
        final byte[] bytes = {2, 0x01, 0x06, 5, 0x03, 0x16, 0x18, 0x14, 0x18, 4, 0x09, 'R', 'S', 'C'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), ScanRecord.parseFromBytes(bytes), -60, 0L));
        final ActivityMain main = FromStart.start();

        // Drawer Settings -> Sensors, the toolbar's scan, the found sensor added to the profile.
        ActivitySensors activity = ServiceMainSensorTest.openSensors(main);
        shadowOf(activity).clickMenuItem(R.id.actionScan);
        shadowOf(Looper.getMainLooper()).idle();
        tapAndChoose(activity, 0);
        activity.onBackPressed();

        // The paired tab: the sensor's properties; each value typed into its dialog, a bad entry first.
        activity = ServiceMainSensorTest.openSensors(main);
        tapAndChoose(activity, 0);
        final String notSet = text(activity, R.id.wheelCirc);
        activity.findViewById(R.id.wheelCircButton).performClick();
        typeIntoLatestNumberDialog("2l00");
        assertEquals(notSet, text(activity, R.id.wheelCirc));
        activity.findViewById(R.id.wheelCircButton).performClick();
        typeIntoLatestNumberDialog("2100");
        activity.findViewById(R.id.speedTriggersButton).performClick();
        typeIntoLatestNumberDialog("3");
        activity.findViewById(R.id.cadenceTriggersButton).performClick();
        typeIntoLatestNumberDialog("2");
        activity.findViewById(R.id.strideLenButton).performClick();
        typeIntoLatestNumberDialog("800");
        activity.finish();

        // Reopened from the drawer, the properties show what was stored.
        activity = ServiceMainSensorTest.openSensors(main);
        tapAndChoose(activity, 0);
        assertTrue(text(activity, R.id.wheelCirc), text(activity, R.id.wheelCirc).contains("2100"));
        assertEquals("3", text(activity, R.id.speedTriggers));
        assertEquals("2", text(activity, R.id.cadenceTriggers));
        assertTrue(text(activity, R.id.strideLen), text(activity, R.id.strideLen).contains("800"));
    }
}
