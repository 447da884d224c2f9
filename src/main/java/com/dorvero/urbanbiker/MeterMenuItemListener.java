/*
 * Applies a chosen mode to the meter and, only if the meter handled the item, redraws the mode
 * label and icon, refreshes the toggles and restarts auto-dismiss.
 */
package com.dorvero.urbanbiker;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class MeterMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final MeterButtonClickListener owner;

    MeterMenuItemListener(MeterButtonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final boolean isHandled = owner.meter.handleMenuItem(item);

        if (isHandled) {
            MeterPropertiesDialog.refreshMeterViews(owner.meter, owner.meterModeName, owner.meterModeIcon);
            owner.refresh.run();
            owner.autoDismisser.start();
        }

        // Returning false leaves an unhandled item to the menu's default handling.
        return isHandled;
    }
}
