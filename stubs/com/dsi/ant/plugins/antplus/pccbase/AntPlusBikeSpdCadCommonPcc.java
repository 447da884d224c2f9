/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Shared part of the bike speed and cadence profiles, separate or combined in one sensor. */
public abstract class AntPlusBikeSpdCadCommonPcc extends AntPlusLegacyCommonPcc
{
    public interface IBatteryStatusReceiver
    {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage, BatteryStatus batteryStatus);
    }

    protected boolean combinedSensor = false;

    public boolean isSpeedAndCadenceCombinedSensor()
    {
        return combinedSensor;
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver)
    {
    }
}
