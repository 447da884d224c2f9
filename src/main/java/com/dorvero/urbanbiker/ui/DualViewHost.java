/*
 * Gives access to a host's primary and secondary views.
 */
package com.dorvero.urbanbiker.ui;

import android.view.View;

public interface DualViewHost
{
    View getPrimaryView();
    View getSecondaryView();
}
