/*
 * Restarts the owning dialog's auto-dismiss timer whenever the mode popup closes, picked or not.
 */
package com.dorvero.urbanbiker;

import androidx.appcompat.widget.PopupMenu;

class MeterMenuDismissListener implements PopupMenu.OnDismissListener {

    final MeterButtonClickListener owner;

    MeterMenuDismissListener(MeterButtonClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        owner.autoDismisser.start();
    }
}
