/*
 * On click, opens the maps folder picker for the controller's activity and hands it a
 * SpinnerApplyTask to run afterwards, which updates this spinner and the map.
 */
package app.map;

import android.view.View;
import android.widget.Spinner;

import com.dorvero.urbanbiker.MapsSettingsFragment;

class SpinnerClickListener implements View.OnClickListener {
    final MapController controller;
    final Spinner spinner;

    SpinnerClickListener(MapController mapController, Spinner spinner) {
        this.controller = mapController;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
        SpinnerApplyTask applyTask = new SpinnerApplyTask(this);
        MapsSettingsFragment.openMapsFolderPicker(MapController.getActivity(controller), applyTask);
    }
}
