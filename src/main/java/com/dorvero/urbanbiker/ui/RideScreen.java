/*
 * Lets a ride screen toggle its control panel and expose its menu.
 */
package com.dorvero.urbanbiker.ui;

public interface RideScreen
{
    void toggleControlPanel();
    ControlPanel getMenu();
}
