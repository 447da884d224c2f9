/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags that come with each event; the stand-in sends no events. */
public enum EventFlag
{
}
