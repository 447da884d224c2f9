/*
 * Starts the permission chain by asking for activity recognition permission, then hands control to
 * a Bluetooth step that keeps this request for its context and mode.
 */
package app.tracking;

import android.content.Context;

import com.dorvero.urbanbiker.ActivityPermReqActRcgn;

class ActivityRecognitionPermissionRequest implements Runnable {
    final Context context;
    final int mode;

    ActivityRecognitionPermissionRequest(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        ActivityPermReqActRcgn.requestActivityRecognition(context, new BluetoothPermissionStep(this));
    }
}
