/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/**
 * Search for ANT+ sensors of the given types. There is no ANT radio here: the search stops at once
 * with ADAPTER_NOT_DETECTED and finds no device.
 */
public class MultiDeviceSearch
{
    public enum RssiSupport
    {
        AVAILABLE
    }

    public interface SearchCallbacks
    {
        void onSearchStarted(RssiSupport supportsRssi);

        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback
    {
        void onRssiUpdate(int resultID, int rssi);
    }

    /** One sensor that a search found. */
    public static class MultiDeviceSearchResult
    {
        public int resultID;
        protected DeviceType deviceType;
        protected int deviceNumber;
        protected String displayName;

        public DeviceType getAntDeviceType()
        {
            return deviceType;
        }

        public int getAntDeviceNumber()
        {
            return deviceNumber;
        }

        public String getDeviceDisplayName()
        {
            return displayName;
        }

        public boolean isAlreadyConnected()
        {
            return false;
        }

        public boolean isUserRecognizedDevice()
        {
            return false;
        }

        public boolean isPreferredDevice()
        {
            return false;
        }
    }

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks, RssiCallback rssiCallback)
    {
        if (callbacks != null)
        {
            callbacks.onSearchStopped(RequestAccessResult.ADAPTER_NOT_DETECTED);
        }
    }

    public void close()
    {
    }
}
