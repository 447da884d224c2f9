/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Battery and signal events common to the ANT+ profiles; with no connection none arrive. */
public abstract class AntPlusCommonPcc extends AntPluginPcc
{
    public interface IBatteryStatusReceiver
    {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                BigDecimal batteryVoltage, BatteryStatus batteryStatus,
                                int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IRssiReceiver
    {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver)
    {
    }

    public void subscribeRssiEvent(IRssiReceiver receiver)
    {
    }
}
