/*
 * Shows a map inside a dialog fragment. Before the dialog is created, callers set the position,
 * the my-location flag and a MapController through fluent setters. onCreateDialog inflates the map
 * layout and hands the dialog, the view, the position and the flag to the controller's
 * bindControls. The dialog dismisses itself on pause, and a lifecycle helper is reset or released
 * as the fragment moves through its states.
 */
package com.dorvero.urbanbiker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.map.MapController;
import app.tracking.DisplayController;
import app.ui.ViewUtils;

public class MapPickerDialog extends androidx.fragment.app.DialogFragment {

    private volatile MapController mapCallback = null;
    private volatile com.google.android.gms.maps.model.LatLng position = null;
    private volatile boolean myLocationEnabled = false;
    private volatile View mapView = null;

    private final DisplayController lifecycleHelper = DisplayController.forFragment(this);

    /**
     * The inflated view is kept in a field so that onCreateDialog can pass it to the controller
     * after building the dialog.
     */
    public View createMapView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mapView = inflater.inflate(R.layout.dialog_dashboard_map, container, false);

        return mapView;
    }

    /**
     * These values are read only in onCreateDialog, so the setters must be called before the
     * dialog is shown.
     */
    public MapPickerDialog setPosition(com.google.android.gms.maps.model.LatLng position) {
        this.position = position;

        return this;
    }

    public MapPickerDialog setMyLocationEnabled(boolean myLocationEnabled) {
        this.myLocationEnabled = myLocationEnabled;

        return this;
    }

    public MapPickerDialog setMapCallback(MapController mapCallback) {
        this.mapCallback = mapCallback;

        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHelper.reset();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lifecycleHelper.reset();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        lifecycleHelper.reset();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.reset();

        // The map dialog closes whenever the host pauses.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.release();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(
                requireContext(),
                getTheme()
        );

        LayoutInflater layoutInflater = ViewUtils.getLayoutInflater(requireContext());

        AlertDialog alertDialog = builder
                .setView(
                        createMapView(layoutInflater, null, savedInstanceState)
                )
                .create();

        // Bind map controller
        if (mapCallback != null && mapView != null) {
            // Without a controller the map is shown but never bound. The second argument is always
            // passed as null.
            mapCallback.bindControls(alertDialog, null, mapView, position, myLocationEnabled);
        }

        return alertDialog;
    }
}
