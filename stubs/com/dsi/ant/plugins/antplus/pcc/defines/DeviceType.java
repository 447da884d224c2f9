/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** ANT+ device profiles that a search may look for. */
public enum DeviceType
{
    BIKE_CADENCE, BIKE_POWER, BIKE_SPD, BIKE_SPDCAD, HEARTRATE, STRIDE_SDM, ENVIRONMENT
}
