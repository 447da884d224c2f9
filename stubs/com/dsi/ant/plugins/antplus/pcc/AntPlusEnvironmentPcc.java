/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Environment (temperature) profile. */
public class AntPlusEnvironmentPcc extends AntPlusCommonPcc
{
    public interface ITemperatureDataReceiver
    {
        void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature,
                                  long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusEnvironmentPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver)
    {
        answerNoAdapter(resultReceiver);
    }

    public void subscribeTemperatureDataEvent(ITemperatureDataReceiver receiver)
    {
    }
}
