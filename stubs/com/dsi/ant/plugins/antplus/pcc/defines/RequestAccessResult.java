/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of an access request or a search. */
public enum RequestAccessResult
{
    SUCCESS, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, SEARCH_TIMEOUT, ADAPTER_NOT_DETECTED, BAD_PARAMS,
    DEPENDENCY_NOT_INSTALLED, UNRECOGNIZED
}
