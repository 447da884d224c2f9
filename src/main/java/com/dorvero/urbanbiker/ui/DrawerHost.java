package com.dorvero.urbanbiker.ui;

import android.graphics.Rect;

/**
 * A screen that hosts the navigation drawer: it turns navigation on once it is unlocked, and
 * tells the drawer which insets to pad its list by.
 */
public interface DrawerHost
{
    void setNavigationActive(boolean active);

    /**
     * Fills rect with the insets; false when the screen has none to report.
     */
    boolean getDrawerInsets(Rect rect);
}
