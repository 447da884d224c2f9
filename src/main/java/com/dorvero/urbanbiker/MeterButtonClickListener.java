/*
 * Opens a popup menu of meter modes when the mode button is clicked and hands the menu's item and
 * dismiss events to two helper listeners that read this object's fields. While the menu is open
 * the dialog's auto-dismiss timer is stopped, and the helpers restart it after a choice or a
 * dismissal.
 */
package com.dorvero.urbanbiker;

import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.dorvero.urbanbiker.ui.MeterView;

import app.tracking.TrackingManager;
import app.ui.AutoDismisser;
import app.ui.ViewUtils;

import lib.sublimis.ui.AutoSizeImageView;

class MeterButtonClickListener implements OnClickListener {

    final MeterPropertiesDialog dialog;
    final MeterView meter;
    final TextView meterModeName;
    final AutoSizeImageView meterModeIcon;
    /**
     * Re-evaluates which display toggles are enabled; MeterMenuItemListener runs it after a mode
     * change.
     */
    final Runnable refresh;
    final AutoDismisser autoDismisser;


    MeterButtonClickListener(MeterPropertiesDialog dialog, MeterView meter, final TextView meterModeName, final AutoSizeImageView meterModeIcon, final Runnable refresh, final AutoDismisser autoDismisser) {
        this.dialog = dialog;
        this.meter = meter;
        this.meterModeName = meterModeName;
        this.meterModeIcon = meterModeIcon;
        this.refresh = refresh;
        this.autoDismisser = autoDismisser;
    }


    @Override
    public void onClick(final View v) {
        PopupMenu popupMenu = new PopupMenu(meter.getContext(), v);

        // PopupMenu hides item icons by default, so they are forced on here.
        ViewUtils.enableForceShowIcon(popupMenu);

        Menu menu = popupMenu.getMenu();

        // Fills the menu with mode items built from the meter's prefs and its current mode.
        meter.addModeItems(menu, meter.getMeterPrefs(), meter.getMeterMode(), true);

        popupMenu.setOnMenuItemClickListener(new MeterMenuItemListener(this));

        popupMenu.setOnDismissListener(new MeterMenuDismissListener(this));

        popupMenu.show();

        // Stopped after show() so the dialog can't close itself while the user is choosing;
        // MeterMenuDismissListener starts it again.
        autoDismisser.stop();

        TrackingManager.vibrateDefault();
    }
}
