/*
 * Second step of the permission chain: if any sensor is active, it asks for Bluetooth permission
 * before running the resume step; otherwise it runs that step at once.
 */
package app.tracking;

import com.dorvero.urbanbiker.ActivityPermReqBluetooth;

import app.device.SensorHub;

class BluetoothPermissionStep implements Runnable {
    final ActivityRecognitionPermissionRequest request;

    BluetoothPermissionStep(ActivityRecognitionPermissionRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        Runnable r = new RunAfterPermissionStep(this);
        if (SensorHub.anySensorActive()) {
            ActivityPermReqBluetooth.request(request.context, r);
        } else {
            r.run();
        }
    }
}
