/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Bike speed and distance profile, alone or as the speed half of a combined sensor. */
public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc
{
    public interface IRawSpeedAndDistanceDataReceiver
    {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public interface IMotionAndSpeedDataReceiver
    {
        void onNewMotionAndSpeedData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isStopped);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpeedCadenceCombinedSensor,
                                     IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver)
    {
        answerNoAdapter(resultReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver)
    {
    }

    public void subscribeMotionAndSpeedDataEvent(IMotionAndSpeedDataReceiver receiver)
    {
    }
}
