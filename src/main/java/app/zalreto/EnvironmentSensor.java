/*
 * Connects a device to an ANT+ environment plugin and turns its temperature readings into samples.
 * acquire, under the base lock, posts an access request through requestAccess. The result goes
 * from accessReceiver to the controller's access result receiver, along with pluginListener.
 * onPccAcquired then stores the plugin as the controller's primary pcc, subscribes to temperature
 * and then to battery and RSSI events, and sets the session flag. The plugin is held by the
 * controller from getWorker. The listener and event callbacks post their work through
 * SensorHub.postWithState with the sensor's config.
 */
package app.zalreto;

import android.content.Context;

import app.device.AltitudeTracker;
import app.device.Device;
import app.device.StrideSensor;
import app.device.SensorHub;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dorvero.urbanbiker.App;

import java.math.BigDecimal;
import java.util.EnumSet;

import lib.sublimis.utils.MyUtils;

public class EnvironmentSensor extends AltitudeTracker {
	public EnvironmentSensor(Device dev) {
		super(2, dev);
	}

	public EnvironmentSensor(EnvironmentSensor other, Device dev) {
		super(other, dev);
	}

   /**
    * Forwards the access result unchanged to the controller's access result receiver, together
    * with this sensor's pluginListener.
    */
   private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> accessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc>() {
      @Override
      public void onResultReceived( final AntPlusEnvironmentPcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState ) {
         // And now subscribe to real needed events
         getController().getAccessResultReceiver().onAccessResult(result, resultCode, getPluginListener(EnvironmentSensor.this));
      }
   };

   /**
    * Plugins of any other type are ignored. The store, subscribe and flag steps must run in this
    * order, because subscribeTemperature reads the plugin back through getPcc and subscribes
    * nothing while it is still null.
    */
   private final ZalreToSensorBase.PccListener pluginListener = new ZalreToSensorBase.PccListener() {
      @Override
      public void onPccAcquired( final AntPluginPcc receivedPcc ) {
         SensorHub.postWithState(new Runnable() {
            @Override
            public void run() {
               if (receivedPcc instanceof AntPlusEnvironmentPcc) {
                  setPcc((AntPlusEnvironmentPcc) receivedPcc);
                  subscribeTemperature();
                  setSessionFlag(true);
               }
            }
         }, getConfig());
      }
   };

   static ZalreToSensorBase.PccListener getPluginListener(EnvironmentSensor sensor) {
      return sensor.pluginListener;
   }

	@Override
	public StrideSensor copyWith(Device dev) {
		return new EnvironmentSensor(this, dev);
	}

   /**
    * Access is requested only when the base acquire succeeds, and the request is issued while lock
    * is still held. The request itself is posted, so this returns without waiting for the plugin.
    */
   @Override
   public boolean acquire( boolean bWait ) {
      boolean bRes = false;
      synchronized (lock) {
         bRes = super.acquire(bWait);
         if (bRes) {
            requestAccess(accessReceiver);
         }
      }
      return bRes;
   }

	@Override
	public boolean isPressureActive() {
		return false;
	}

	@Override
	public boolean isAltitudeActive() {
		return false;
	}

   /**
    * Prefers the device number of a plugin already held, so a repeat request targets the same
    * device; otherwise it uses getDeviceId, and -1 means no request is made. Exceptions from the
    * plugin call are logged rather than escaping the posted runnable.
    */
   protected void requestAccess( final AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> receiver ) {
      SensorHub.postWithState(new Runnable() {
         @Override
         public void run() {
            try {
               final Context ctx = App.getAppContext();
               AntPlusEnvironmentPcc pcc = getPcc();
               
               if (pcc != null) {
                  AntPlusEnvironmentPcc.requestAccess(ctx, pcc.getAntDeviceNumber(), 0, receiver, getController().getDeviceStateReceiver());
               }
               else {
                  final int nAntDeviceNumber = getDeviceId();
                  if (nAntDeviceNumber != -1) {
                     AntPlusEnvironmentPcc.requestAccess(ctx, nAntDeviceNumber, 0, receiver, getController().getDeviceStateReceiver());
                  }
               }
            }
            catch (Exception ex) {
               DebugLog.logThrowable(ex);
            }
         }
      }, getConfig());
   }

   /**
    * The worker must be a ZalreToSensorBase, which owns the primary pcc and the shared receivers;
    * any other worker makes this cast throw.
    */
   protected ZalreToSensorBase getController()
   {
      return (ZalreToSensorBase) getWorker();
   }

   protected AntPlusEnvironmentPcc getPcc() {
      return (AntPlusEnvironmentPcc) getController().getPrimaryPcc();
   }

   protected void setPcc( AntPlusEnvironmentPcc pcc ) {
      getController().setPrimaryPcc(pcc);
   }

   protected void subscribeEvents( final AntPlusEnvironmentPcc pcc )
   {
      try {
         // Each battery report is mapped to a level once, and that same level goes to setRunMode
         // and to the controller's battery update.
         pcc.subscribeBatteryStatusEvent(new AntPlusCommonPcc.IBatteryStatusReceiver() {
            @Override
            public void onNewBatteryStatus(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long counter,
                                           final BigDecimal voltage, final BatteryStatus status, final int unknown0,
                                           final int unknown1, final int unknown2) {
               SensorHub.postWithState(new Runnable() {
                  @Override
                  public void run() {
                     final int level = ZalreToSensorBase.batteryStatusToLevel(status);
                     setRunMode(level);
                     getController().updateBatteryStatus(pcc, level);
                  }
               }, getConfig());
            }
         });
      }
      catch (Exception ex) {}

      // Kept in its own try, so a failed battery subscription does not stop the RSSI subscription.
      try {
         pcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver() {
            @Override
            public void onRssiData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int rssi) {
               SensorHub.postWithState(new Runnable() {
                  @Override
                  public void run() {
                     getController().updateRssi(pcc, rssi);
                  }
               }, getConfig());
            }
         });
      }
      catch (Exception ex) {}
   }
   
   /**
    * Subscribes only when a plugin is stored. Battery and RSSI subscriptions still follow if the
    * temperature subscription throws, since that exception is only logged.
    */
   protected void subscribeTemperature() {
      final AntPlusEnvironmentPcc pcc = getPcc();
      
      if (pcc != null) {
         try {
            pcc.subscribeTemperatureDataEvent(new AntPlusEnvironmentPcc.ITemperatureDataReceiver() {
               @Override
               public void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal temperature, long eventCount, BigDecimal dailyMaxTemp, BigDecimal dailyMinTemp) {
                  // The time is taken when the reading arrives, before posting, so the sample
                  // keeps its arrival time even if the runnable runs later.
                  final long now = MyUtils.getCurrentTime();
                  
                  SensorHub.postWithState(new Runnable() {
                     @Override
                     public void run() {
                        updateSample(temperature.doubleValue(), now);
                     }
                  }, getConfig());
               }
            });
         }
         catch (Exception ex) {
            DebugLog.logThrowable(ex);
         }
         
         subscribeEvents(pcc);
      }
   }
}
