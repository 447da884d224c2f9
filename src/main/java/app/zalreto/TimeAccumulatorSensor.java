/*
 * Connects a stride-count sensor through the ANT+ plugin and feeds its cumulative stride counts
 * into the StrideTracker base. acquire() asks for plugin access, and the access result goes to the
 * controller (the worker, cast to ZalreToSensorBase) together with pluginListener. Once a
 * connection arrives, onPccAcquired stores it, subscribes to stride counts, battery and signal
 * strength, and sets the session flag. Plugin callbacks do no work themselves: each posts a
 * Runnable through SensorHub.postWithState with this sensor's config. The connection is held by
 * the controller as its primary pcc, not by this object.
 */
package app.zalreto;

import android.content.Context;

import app.device.Device;
import app.device.SensorHub;
import app.device.StrideTracker;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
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

public class TimeAccumulatorSensor extends StrideTracker {
	public TimeAccumulatorSensor(Device dev) {
		super(2, dev);
		
		onStatus("ANT+");
	}

	/**
	 * Used by copyWith to give another device a sensor built from this one, keeping whatever the
	 * base copy constructor carries over.
	 */
	public TimeAccumulatorSensor(TimeAccumulatorSensor other, Device dev) {
		super(other, dev);
	}

   /**
    * Does no handling itself: it passes this sensor's pluginListener along, so a successful
    * acquisition ends in onPccAcquired below.
    */
   private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> accessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
      @Override
      public void onResultReceived( final AntPlusStrideSdmPcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState ) {
         // And now subscribe to real needed events
         getController().getAccessResultReceiver().onAccessResult(result, resultCode, getPluginListener(TimeAccumulatorSensor.this));
      }
   };

   private final ZalreToSensorBase.PccListener pluginListener = new ZalreToSensorBase.PccListener() {
      @Override
      public void onPccAcquired( final AntPluginPcc receivedPcc ) {
         SensorHub.postWithState(new Runnable() {
            @Override
            public void run() {
               // Any other pcc type is ignored, leaving no subscriptions and no session flag set.
               if (receivedPcc instanceof AntPlusStrideSdmPcc) {
                  setPcc((AntPlusStrideSdmPcc) receivedPcc);
                  // This must come after setPcc, because subscribeStrideCount reads getPcc() and
                  // does nothing while it is null.
                  subscribeStrideCount();
                  setSessionFlag(true);
               }
            }
         }, getConfig());
      }
   };

   static ZalreToSensorBase.PccListener getPluginListener(TimeAccumulatorSensor sensor) {
      return sensor.pluginListener;
   }

	@Override
	public TimeAccumulatorSensor copyWith(Device dev) {
		return new TimeAccumulatorSensor(this, dev);
	}

   @Override
   public boolean acquire( boolean bWait ) {
      boolean bRes = false;
      // requestAccess only queues a Runnable, so holding lock here does not wait for the plugin.
      // The result is that of the base acquire, not whether access later succeeds.
      synchronized (lock) {
         bRes = super.acquire(bWait);
         if (bRes) {
            requestAccess(accessReceiver);
         }
      }
      return bRes;
   }

   protected void requestAccess( final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> receiver ) {
      SensorHub.postWithState(new Runnable() {
         @Override
         public void run() {
            try {
               final Context ctx = App.getAppContext();
               AntPlusStrideSdmPcc pcc = getPcc();

               // With a connection already held, access is requested again for that device's
               // number. Otherwise the stored device id is used, and -1 means no device is known,
               // so no request is made.
               if (pcc != null) {
                  AntPlusStrideSdmPcc.requestAccess(ctx, pcc.getAntDeviceNumber(), 0, receiver, getController().getDeviceStateReceiver());
               }
               else {
                  final int nAntDeviceNumber = getDeviceId();
                  if (nAntDeviceNumber != -1) {
                     AntPlusStrideSdmPcc.requestAccess(ctx, nAntDeviceNumber, 0, receiver, getController().getDeviceStateReceiver());
                  }
               }
            }
            catch (Exception ex) {
               // Any failure of the request is logged and the posted task ends, with no retry.
               DebugLog.logThrowable(ex);
            }
         }
      }, getConfig());
   }

   /**
    * The worker must be a ZalreToSensorBase, or the cast throws ClassCastException.
    */
   protected ZalreToSensorBase getController()
   {
      return (ZalreToSensorBase) getWorker();
   }

   protected AntPlusStrideSdmPcc getPcc()
   {
      return (AntPlusStrideSdmPcc) getController().getPrimaryPcc();
   }

   protected void setPcc( AntPlusStrideSdmPcc pcc )
   {
      getController().setPrimaryPcc(pcc);
   }

   protected void subscribeExtras( final AntPlusStrideSdmPcc pcc ) {
      try {
         pcc.subscribeBatteryStatusEvent(new AntPlusCommonPcc.IBatteryStatusReceiver() {
            @Override
            public void onNewBatteryStatus(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long counter,
                                           final BigDecimal voltage, final BatteryStatus status, final int unknown0,
                                           final int unknown1, final int unknown2) {
               SensorHub.postWithState(new Runnable() {
                  @Override
                  public void run() {
                     // The same level both sets this sensor's run mode and is reported to the
                     // controller under this pcc.
                     final int level = ZalreToSensorBase.batteryStatusToLevel(status);
                     setRunMode(level);
                     getController().updateBatteryStatus(pcc, level);
                  }
               }, getConfig());
            }
         });
      }
      catch (Exception ex) {
      }

      // This sits in its own try, so a failed battery subscription still lets the RSSI
      // subscription go ahead.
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
      catch (Exception ex) {
      }
   }

   static void dispatchStrideCount(TimeAccumulatorSensor sensor, long now, long estTimestamp, long cumulativeStrides) {
      sensor.recordStrideCount(now, estTimestamp, cumulativeStrides);
   }

   /**
    * Synchronized, so stride samples from the posted tasks reach processSample one at a time on
    * this instance.
    */
   private synchronized void recordStrideCount(long now, long estTimestamp, long cumulativeStrides) {
      super.processSample(now, estTimestamp, cumulativeStrides);
   }
   
   protected void subscribeStrideCount() {
      final AntPlusStrideSdmPcc pcc = getPcc();
      
      if (pcc != null) {
         try {
            pcc.subscribeStrideCountEvent(new AntPlusStrideSdmPcc.IStrideCountReceiver() {
              @Override
              public void onNewStrideCount(final long estTimestamp, EnumSet<EventFlag> eventFlags, final long cumulativeStrides) {
                 // Arrival time is read on the plugin's callback thread before posting, so a
                 // delayed task still records when the count came, next to the device's
                 // estTimestamp.
                 final long now = MyUtils.getCurrentTime();

                 SensorHub.postWithState(new Runnable() {
                    @Override
                    public void run() {
                       dispatchStrideCount(TimeAccumulatorSensor.this, now, estTimestamp, cumulativeStrides);
                    }
                 }, getConfig());
              }
            });
         }
         catch (Exception ex) {
            DebugLog.logThrowable(ex);
         }
         
         // Extras are subscribed even when the stride subscription threw, because that catch only
         // logs.
         subscribeExtras(pcc);
      }
   }
}
