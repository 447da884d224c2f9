package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.gatt.RecordDevice;
import app.ble.gatt.SingleValueDevice;
import app.device.SensorHub;
import app.meter.RideTotals;
import app.prefs.Prefs;
import app.tracking.ProfileManager;
import app.tracking.TrackingManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sensors job from the start: a heart-rate strap and a speed/cadence sensor, found by the
 * sensors screen's scan (Robolectric's Bluetooth shadows are the device), added to the profile,
 * feed a ride with their GATT notifications; a silent strap's value expires; removing a sensor
 * from the profile takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainSensorTest
{
    private static final String STRAP = "AA:BB:CC:DD:EE:03";
    private static final String WHEEL = "AA:BB:CC:DD:EE:05";

    private static ScanResult advert(BluetoothAdapter adapter, String address, int service, char... name)
    {
        // Flags, the complete list of 16-bit services and the complete name.
        final byte[] bytes = new byte[12 + name.length - 3];
        final byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8), (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, bytes, 0, head.length);
        for (int i = 0; i < name.length; i++) bytes[head.length + i] = (byte) name[i];
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -60, 0L);
    }

    /** Drawer "Settings", then its "Sensors" entry: the sensors screen. */
    static ActivitySensors openSensors(ActivityMain main) throws InterruptedException
    {
        final ListView drawer = main.findViewById(R.id.main_drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
        {
            if (drawer.getAdapter().getItemId(i) == 1) drawer.performItemClick(null, i, 1);
        }
        final ActivitySettings settings = (ActivitySettings) FromStart.next(main);
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.prefContainer);
        root.findPreference(Prefs.getKey(R.string.pref_group_sensors_key)).performClick();
        return (ActivitySensors) FromStart.next(settings);
    }

    private static RecyclerView shownList(ActivitySensors activity)
    {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
        {
            if ((f instanceof SensorsFragment2) && f.isResumed() && f.getUserVisibleHint()) return f.getView().findViewById(R.id.sensorsList);
        }
        return null;
    }

    /** The sensors' rows a list shows. */
    private static List<View> rows(RecyclerView list)
    {
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        final List<View> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            final RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row instanceof SensorsFragment2.SensorsAdapter.ItemViewHolder) shown.add(row.itemView);
        }
        return shown;
    }

    /** The names the list's rows show. */
    private static List<String> names(RecyclerView list)
    {
        final List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        return names;
    }

    /** Taps the list's row of the sensor of this name and picks the menu's entry. */
    private static void tapAndChoose(RecyclerView list, String name, int entry) throws InterruptedException
    {
        assertTrue(FromStart.settle(() -> names(list).contains(name)));
        rows(list).get(names(list).indexOf(name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View v, Class<T> type)
    {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; (v instanceof ViewGroup) && i < ((ViewGroup) v).getChildCount(); i++)
        {
            final T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The sensor's side of the GATT link the app opened last: it connects, offers one notifying characteristic. */
    private static BluetoothGatt[] link = new BluetoothGatt[2];
    private static final BluetoothGattCharacteristic[] data = new BluetoothGattCharacteristic[2];

    private static void connect(int k, String address, UUID serviceUuid, UUID dataUuid) throws InterruptedException
    {
        final BluetoothDevice remote = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        assertTrue(FromStart.settle(() -> !shadowOf(remote).getBluetoothGatts().isEmpty()));
        final List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        link[k] = gatts.get(gatts.size() - 1);
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data[k] = new BluetoothGattCharacteristic(dataUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data[k].addDescriptor(new BluetoothGattDescriptor(SensorHub.BleScanner.heartRateUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data[k]);
        shadowOf(link[k]).addDiscoverableService(service);
        shadowOf(link[k]).allowCharacteristicNotification(data[k]);
        shadowOf(link[k]).notifyConnection(address);
        // The app spaces its GATT requests with real pauses: up to 15 s for notifications to be turned on.
        for (int i = 0; i < 150 && null == data[k].getDescriptors().get(0).getValue(); i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(null != data[k].getDescriptors().get(0).getValue());
    }

    private static void notify(int k, byte[] value)
    {
        data[k].setValue(value);
        shadowOf(link[k]).getGattCallback().onCharacteristicChanged(link[k], data[k]);
    }

    private static int wheelRevs = 0, wheelTime = 0, crankRevs = 0, crankTime = 0;

    /** One speed and cadence measurement: a wheel revolution {@code ticks}/1024 s after the last, a crank revolution each second. */
    private static byte[] wheel(int ticks)
    {
        wheelRevs++;
        wheelTime = (wheelTime + ticks) & 0xffff;
        if (wheelRevs % 2 == 0)
        {
            crankRevs++;
            crankTime = (crankTime + 1024) & 0xffff;
        }
        return new byte[] {3, (byte) wheelRevs, (byte) (wheelRevs >> 8), 0, 0, (byte) wheelTime, (byte) (wheelTime >> 8),
                (byte) crankRevs, (byte) (crankRevs >> 8), (byte) crankTime, (byte) (crankTime >> 8)};
    }

    @Test
    public void pairedSensorsFeedTheRideUntilSilentOrRemoved() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FromStart.grantLocation();
        final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(adapter, STRAP, 0x180D, 'H', 'R', 'M'));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(adapter, WHEEL, 0x1816, 'C', 'S', 'C'));

        final ActivityMain main = FromStart.start();

        // Drawer Settings -> Sensors, the toolbar's scan: both sensors are found; each is added to the profile.
        ActivitySensors sensors = openSensors(main);
        shadowOf(sensors).clickMenuItem(R.id.actionScan);
        shadowOf(Looper.getMainLooper()).idle();
        tapAndChoose(shownList(sensors), "HRM", 0);
        tapAndChoose(shownList(sensors), "CSC", 0);
        assertTrue(FromStart.settle(() -> ProfileManager.getTracks().size() == 2));

        // The paired tab: the wheel's properties, its circumference typed as 2100 mm.
        sensors.onBackPressed();
        sensors = openSensors(main);
        tapAndChoose(shownList(sensors), "CSC", 0);
        sensors.findViewById(R.id.wheelCircButton).performClick();
        final AlertDialog wheelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) wheelDialog.findViewById(R.id.value)).setText("2100");
        wheelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sensors.finish();

        // The ride: the paired sensors connect.
        FromStart.startRide(main);
        connect(0, STRAP, SingleValueDevice.SERVICE_UUID, SingleValueDevice.DATA_UUID);
        connect(1, WHEEL, RecordDevice.SERVICE_UUID, RecordDevice.DATA_UUID);
        final RideTotals totals = TrackingManager.getCurrentTrack();

        // GPS says 5 m/s, the wheel turns each half second (4.2 m/s), the strap says 134 bpm: the ride's speed follows
        // the wheel, on every fix.
        double latitude = 46.0;
        final List<Double> speeds = new ArrayList<>();
        for (int i = 0; i < 24; i++)
        {
            notify(0, new byte[] {0, (byte) 134});
            notify(1, wheel(512));
            if (i % 2 == 0) FromStart.gps().simulateLocation(FromStart.fix(latitude += 0.000045, 14.5, 300, 5f));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
            if (i >= 12) speeds.add(totals.getSpeed());
        }
        for (double speed : speeds) assertEquals(speeds.toString(), 4.2, speed, 0.05);
        assertEquals(134.0, totals.getHeartRateCurrent(), 1e-9);
        assertEquals(60.0, totals.getCadenceCurrent(), 1.0);

        // GPS goes silent; the wheel slows to a revolution each 597/1024 s (3.6 m/s): the ride's speed follows it.
        for (int i = 0; i < 20; i++)
        {
            notify(0, new byte[] {0, (byte) 134});
            notify(1, wheel(597));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }
        assertEquals(3.6, totals.getSpeed(), 0.05);

        // The strap goes silent and its link drops: after about 15 s its value is gone from the ride.
        shadowOf(link[0]).notifyDisconnection(STRAP);
        for (int i = 0; i < 20; i++)
        {
            notify(1, wheel(597));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(300);
        }
        assertFalse(String.valueOf(totals.getHeartRateCurrent()), totals.getHeartRateCurrent() > 0);

        // Paired tab: the strap's "Remove from profile", confirmed: the list keeps only the wheel, also when reopened.
        sensors = openSensors(main);
        tapAndChoose(shownList(sensors), "HRM", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView paired = shownList(sensors);
        assertTrue(names(paired).toString(), FromStart.settle(() -> names(paired).equals(Arrays.asList("CSC"))));
        sensors.finish();
        assertEquals(Arrays.asList("CSC"), names(shownList(openSensors(main))));
    }
}
