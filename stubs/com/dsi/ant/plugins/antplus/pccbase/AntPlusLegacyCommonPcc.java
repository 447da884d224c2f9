/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Information events of the older ANT+ profiles; with no connection none arrive. */
public abstract class AntPlusLegacyCommonPcc extends AntPlusCommonPcc
{
    public interface ICumulativeOperatingTimeReceiver
    {
        void onNewCumulativeOperatingTime(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime);
    }

    public interface IManufacturerAndSerialReceiver
    {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver
    {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }

    public void subscribeCumulativeOperatingTimeEvent(ICumulativeOperatingTimeReceiver receiver)
    {
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver)
    {
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver)
    {
    }
}
