package com.dorvero.urbanbiker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.os.Looper;

import app.ble.gatt.PollingDevice;
import app.ble.gatt.RecordDevice;
import app.collect.UnitConverter;
import app.ble.gatt.SingleValueDevice;
import app.ble.gatt.TimeAccumulatorDevice;
import app.device.Device;
import app.device.SensorHub;
import app.device.SpeedCadenceSensor;
import app.device.StrideSensor;
import app.meter.RideTotals;
import app.tracking.ProfileManager;
import app.map.MapControllerTest;
import app.tracking.TrackingManager;
import com.dorvero.urbanbiker.ui.StatusLightView;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Sensor readings during a ride: a paired BLE sensor (Robolectric's Bluetooth shadows are the
 * device) is connected when the ride starts, and its notified values reach the ride's totals
 * that the meters show.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceMainSensorTest
{
    private static final String HEART_RATE = "AA:BB:CC:DD:EE:03";
    private static final String POWER = "AA:BB:CC:DD:EE:04";
    private static final String SPEED_CADENCE = "AA:BB:CC:DD:EE:05";
    private static final String STRIDE = "AA:BB:CC:DD:EE:06";

    /** A BLE sensor of one kind (StrideSensor purpose), paired in the profile as the sensors screen adds it. */
    private static Device pair(String address, int purpose)
    {
        final Device device = Device.createDevice(1);
        device.setBtAddress(address);
        device.applyDefaultName();
        device.addServices(StrideSensor.createAll(1, Arrays.asList(purpose), device));
        return ProfileManager.processTrack(device);
    }

    /**
     * Plays the sensor on the GATT link that the app opened: it connects, offers one notifying
     * characteristic and, once the app has turned its notifications on, notifies the i-th value
     * each half second until the ride shows it. The clock keeps to real time: the app handles
     * sensor values on its own threads, and a clock that ran ahead would leave them behind the fixes.
     */
    private static void notifyUntil(String address, UUID serviceUuid, UUID dataUuid, IntFunction<byte[]> value, BooleanSupplier shown) throws InterruptedException
    {
        final BluetoothDevice remote = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        assertTrue(ServiceMainRideTest.await(() -> !shadowOf(remote).getBluetoothGatts().isEmpty()));
        final BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(dataUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(SensorHub.BleScanner.heartRateUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(address);
        assertTrue(ServiceMainRideTest.await(() -> null != data.getDescriptors().get(0).getValue()));

        for (int i = 0; (i < 50) && !shown.getAsBoolean(); i++)
        {
            data.setValue(value.apply(i));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }
    }

    @Test
    public void pairedSensorsReachTheRideMeters() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);

        Robolectric.buildActivity(ActivityLauncher.class).setup();
        assertTrue(ServiceMainRideTest.await(() -> TrackingManager.isInitialized() && ProfileManager.isLoaded()));
        pair(HEART_RATE, 6);
        pair(POWER, 4);
        // A speed and cadence sensor, its wheel circumference stored as the sensor screen's dialog stores 2100 mm.
        ((SpeedCadenceSensor) pair(SPEED_CADENCE, 3).getServices().get(0)).setStrideLength(UnitConverter.metersToKm(2100), 0);
        // A running speed and cadence sensor, its stride length stored as the sensor screen's dialog stores 800 mm.
        ((TimeAccumulatorDevice) pair(STRIDE, 5).getServices().get(0)).setEstimate(UnitConverter.metersToKm(800), 0);

        // The ride starts with location on: the paired sensors connect.
        ServiceMain.startServiceNow(app);
        Robolectric.buildService(ServiceMain.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final ShadowLocationManager gps = shadowOf((LocationManager) App.getAppContext().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceMainRideTest.settle();
        TrackingManager.startTrackingWithLocationCheck(app, false);
        assertTrue(ServiceMainRideTest.await(TrackingManager::isTrackingActive));

        final RideTotals totals = TrackingManager.getCurrentTrack();
        // Heart rate measurement: flags 0 (8-bit value), 120 bpm.
        notifyUntil(HEART_RATE, SingleValueDevice.SERVICE_UUID, SingleValueDevice.DATA_UUID, i -> new byte[] {0, 120}, () -> totals.getHeartRateCurrent() > 0);
        assertEquals(120.0, totals.getHeartRateCurrent(), 1e-9);
        // Cycling power measurement: flags 0, 250 W.
        notifyUntil(POWER, PollingDevice.SERVICE_UUID, PollingDevice.DATA_UUID, i -> new byte[] {0, 0, (byte) 250, 0}, () -> totals.getPowerCurrent() > 0);
        assertEquals(250.0, totals.getPowerCurrent(), 1e-9);
        // Speed and cadence measurement: a wheel revolution each half second and a crank revolution each second (event
        // times in 1/1024 s), while GPS fixes come at 5 m/s: the ride takes the wheel's 4.2 m/s and 60 rpm.
        final int[] fixes = {0};
        notifyUntil(SPEED_CADENCE, RecordDevice.SERVICE_UUID, RecordDevice.DATA_UUID,
                i -> new byte[] {3, (byte) i, 0, 0, 0, 0, (byte) (2 * i), (byte) (i / 2), 0, 0, (byte) (4 * (i / 2))}, () -> {
                    gps.simulateLocation(MapControllerTest.fix(46.0 + ++fixes[0] * 0.0001, System.currentTimeMillis()));
                    return totals.getCadenceCurrent() > 0 && Math.abs(totals.getSpeed() - 4.2) < 0.01;
                });
        assertEquals(60.0, totals.getCadenceCurrent(), 1.0);
        assertEquals(4.2, totals.getSpeed(), 0.01);
        // Running speed and cadence measurement: flags 0, 3 m/s (in 1/256 m/s), 120 steps a minute, a step each half
        // second: the cadence meter shows the steps a minute.
        notifyUntil(STRIDE, TimeAccumulatorDevice.SERVICE_UUID, TimeAccumulatorDevice.DATA_UUID, i -> new byte[] {0, 0, 3, 120},
                () -> Math.abs(totals.getCadenceCurrent() - 120) < 1.0);
        assertEquals(120.0, totals.getCadenceCurrent(), 1.0);

        // The ride screen's status bar: with the sensors connected and reporting, the sensor light is lit green, not the
        // grey of no sensor, the yellow of a silent one nor the red of a lost one.
        final StatusLightView light = RideScreenTest.startRideScreen().findViewById(R.id.sensorsIcon);
        final IntSupplier tint = () -> (light.isChecked() || (null == light.getColorFilter())) ? 0 : ((PorterDuffColorFilter) light.getColorFilter()).getColor();
        RideScreenTest.settle(() -> Color.green(tint.getAsInt()) > 0xc0 && Color.red(tint.getAsInt()) < 0x80);
        assertTrue(Integer.toHexString(tint.getAsInt()), Color.green(tint.getAsInt()) > 0xc0 && Color.red(tint.getAsInt()) < 0x80);
    }
}
