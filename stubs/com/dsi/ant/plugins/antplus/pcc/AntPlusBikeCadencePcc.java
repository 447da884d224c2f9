/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Bike cadence profile, alone or as the cadence half of a combined sensor. */
public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc
{
    public interface IRawCadenceDataReceiver
    {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public interface IMotionAndCadenceDataReceiver
    {
        void onNewMotionAndCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean isPedallingStopped);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold, boolean isSpeedCadenceCombinedSensor,
                                     IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver)
    {
        answerNoAdapter(resultReceiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver)
    {
    }

    public void subscribeMotionAndCadenceDataEvent(IMotionAndCadenceDataReceiver receiver)
    {
    }
}
