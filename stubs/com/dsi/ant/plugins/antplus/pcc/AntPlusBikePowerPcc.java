/* Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served; ANT+ is a radio device):
 * plain, finds no device, called members only. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Bike power meter profile. */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc
{
    /**
     * Declares no constants, unlike the plugin library's DataSource, so no value of it can be
     * passed.
     */
    public enum DataSource
    {
    }

    public interface ICalculatedPowerReceiver
    {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface IPedalPowerBalanceReceiver
    {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface ICalculatedCrankCadenceReceiver
    {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedCrankCadence);
    }

    /** Speed is computed from wheel turns, so the receiver carries the wheel circumference (m). */
    public abstract static class CalculatedWheelSpeedReceiver
    {
        protected final BigDecimal wheelCircumference;

        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference)
        {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver)
    {
        answerNoAdapter(resultReceiver);
    }

    /**
     * Like every subscribe method here, keeps no receiver, so it is never called, unlike the
     * plugin library, which registers it for the sensor's events.
     */
    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver)
    {
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver)
    {
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver)
    {
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver)
    {
    }
}
