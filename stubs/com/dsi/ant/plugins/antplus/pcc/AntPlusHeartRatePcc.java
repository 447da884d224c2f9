/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Heart rate profile. */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc
{
    public enum DataState
    {
        LIVE_DATA, INITIAL_VALUE
    }

    public interface IHeartRateDataReceiver
    {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                                BigDecimal heartBeatEventTime, DataState dataState);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver)
    {
        answerNoAdapter(resultReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver)
    {
    }
}
