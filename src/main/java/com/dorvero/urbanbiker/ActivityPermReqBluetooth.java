/*
 * Asks for Bluetooth access together with location access through the shared permission activity
 * base. A static request checks the current state and then runs the granted callback on the main
 * thread, launches this activity, or opens an explanation dialog. The callbacks wait in static
 * fields so the activity instance can return them through the base-class getters, and they are
 * cleared once handling ends.
 */
package com.dorvero.urbanbiker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.permission2.BasePermissionActivity;

public class ActivityPermReqBluetooth extends BasePermissionActivity {
    protected static volatile Runnable onGranted;
    protected static volatile Runnable onDenied;

    /**
     * No denied callback is passed, so getDeniedAction yields null for this request.
     */
    public static void request(Context context, Runnable onGranted) {
        requestWithCallbacks(context, onGranted, null);
    }

    public static void requestWithCallbacks(Context context, Runnable onGranted, Runnable onDenied) {
        final int permissionState = checkPermissionState(context, getPermissions());
        // 0: already granted, 1: request directly, otherwise show the explanation dialog
        if (permissionState == 0) {
            runOnMainThread(onGranted);
        }
        else {
            // Both are stored before either launch path starts. A second request made before the
            // first is handled replaces both.
            ActivityPermReqBluetooth.onGranted = onGranted;
            ActivityPermReqBluetooth.onDenied = onDenied;

            if (permissionState == 1) {
                startPermissionActivity(context);
            }
            else {
                DialogActivityAlert.startDialog(context, "com.dorvero.intent.action.dialogBluetoothPermission");
            }
        }
    }


    public static void startPermissionActivity(Context context) {
        // Reads the static onGranted at call time, so a later call from the dialog uses whatever
        // the last request stored.
        startActivityOrRun(
                context,
                ActivityPermReqBluetooth.class,

                onGranted);
    }


    @SuppressLint({"NewApi"})
    protected static List<String> getPermissions() {
        List<String> permissionList = new ArrayList<>();

        // On API 31 and later the list has four entries: the two Bluetooth permissions, then fine
        // and coarse location. Earlier versions get fine location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        permissionList.addAll(ActivityPermReqLocation.getPermissions());

        return permissionList;
    }



    //////// BasePermissionActivity interface

    @Override
    protected Runnable getDeniedAction() {
        return onDenied;
    }

    @Override
    protected Runnable getGrantedAction() {
        return onGranted;
    }

    @Override
    protected List<String> getRequiredPermissions() {
        return getPermissions();
    }

    @Override
    protected void onPermissionsHandled() {
        onGranted = null;
        onDenied = null;
    }
}
