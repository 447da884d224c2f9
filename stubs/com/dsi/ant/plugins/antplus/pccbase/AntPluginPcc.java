/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * A connection to one ANT+ sensor. There is no ANT radio here, so no connection is ever made:
 * every access request is answered with ADAPTER_NOT_DETECTED and no connection object.
 */
public abstract class AntPluginPcc
{
    public interface IPluginAccessResultReceiver<T extends AntPluginPcc>
    {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver
    {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    protected int antDeviceNumber = -1;
    protected String deviceName = null;

    /** Answers a request: no adapter, so no connection; the state receiver is not called. */
    protected static <T extends AntPluginPcc> void answerNoAdapter(IPluginAccessResultReceiver<T> resultReceiver)
    {
        if (resultReceiver != null)
        {
            resultReceiver.onResultReceived(null, RequestAccessResult.ADAPTER_NOT_DETECTED, DeviceState.DEAD);
        }
    }

    public static String getMissingDependencyName()
    {
        return "ANT+ Plugins Service";
    }

    public int getAntDeviceNumber()
    {
        return antDeviceNumber;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void releaseAccess()
    {
    }
}
