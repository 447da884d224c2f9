/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Coarse battery state that a sensor reports. */
public enum BatteryStatus
{
    NEW, GOOD, OK, LOW, CRITICAL, INVALID
}
