/*
 * Connects a device to an ANT+ heart rate plugin and turns live heart rate values into samples.
 * acquire, under the base lock, posts an access request through requestAccess. The result passes
 * from accessReceiver to the controller's access result receiver, along with pluginListener.
 * onPccAcquired then stores the plugin as the controller's primary pcc, subscribes to heart rate
 * data and then to extra events, and sets the session flag. The plugin lives on the controller
 * returned by getWorker. The listener and event callbacks post their work through
 * SensorHub.postWithState with the sensor's config.
 */
package app.zalreto;

import android.content.Context;

import app.device.Device;
import app.device.StrideSensor;
import app.device.SensorHub;
import app.device.StepCounter;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dorvero.urbanbiker.App;

import java.math.BigDecimal;
import java.util.EnumSet;

import lib.sublimis.utils.MyUtils;

public class HeartRateSensor extends StepCounter {
	public HeartRateSensor(Device dev) {
		super(2, dev);

      // The same initState is also called from stop, and from resetState when the plugin reports
      // an initial value.
      initState();
	}

	public HeartRateSensor(HeartRateSensor other, Device dev) {
		super(other, dev);
	}

   private void initState() {
      
   }

   static ZalreToSensorBase.PccListener getPluginListener(HeartRateSensor sensor) {
      return sensor.pluginListener;
   }

   /**
    * Static hook for the heart rate callback, whose INITIAL_VALUE case uses it to rerun initState.
    */
   static void resetState(HeartRateSensor sensor) {
      sensor.initState();
   }
   
   /**
    * Hands this sensor's pluginListener to the controller with the access result, through the
    * static getPluginListener.
    */
   private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
      @Override
      public void onResultReceived( final AntPlusHeartRatePcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState ) {
         // And now subscribe to real needed events
         getController().getAccessResultReceiver().onAccessResult(result, resultCode, getPluginListener(HeartRateSensor.this));
      }
   };

   /**
    * When a different plugin arrives, the one stored before is released before being replaced, so
    * access to the old plugin is not kept alongside the new one. Receiving the same instance again
    * skips the release. Plugins of any other type are ignored.
    */
   private final ZalreToSensorBase.PccListener pluginListener = new ZalreToSensorBase.PccListener() {
      @Override
      public void onPccAcquired( final AntPluginPcc receivedPcc ) {
         SensorHub.postWithState(new Runnable() {
            @Override
            public void run() {
               if (receivedPcc instanceof AntPlusHeartRatePcc) {
                  final AntPlusHeartRatePcc oldPcc = getPcc();
                  if (oldPcc != null && oldPcc != receivedPcc) {
                     oldPcc.releaseAccess();
                  }
                  setPcc((AntPlusHeartRatePcc) receivedPcc);
                  subscribeHeartRate();
                  setSessionFlag(true);
               }
            }
         }, getConfig());
      }
   };

	@Override
	public StrideSensor copyWith(Device dev) {
		return new HeartRateSensor(this, dev);
	}

   @Override
   public synchronized void stop() {
      initState();
      super.stop();
   }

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

   /**
    * Reuses the device number of a plugin already held. Otherwise it falls back to getDeviceId and
    * skips the request when that is -1. Exceptions are logged inside the posted runnable.
    */
   protected void requestAccess( final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> receiver ) {
      SensorHub.postWithState(new Runnable() {
         @Override
         public void run() {
            try {
               final Context ctx = App.getAppContext();
               AntPlusHeartRatePcc pcc = getPcc();

               if (pcc != null) {
                  AntPlusHeartRatePcc.requestAccess(ctx, pcc.getAntDeviceNumber(), 0, receiver, getController().getDeviceStateReceiver());
               }
               else {
                  final int nAntDeviceNumber = getDeviceId();
                  if (nAntDeviceNumber != -1) {
                     AntPlusHeartRatePcc.requestAccess(ctx, nAntDeviceNumber, 0, receiver, getController().getDeviceStateReceiver());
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
    * The cast throws if the worker is not a ZalreToSensorBase, the owner of the primary pcc and
    * the shared receivers.
    */
   protected ZalreToSensorBase getController() {
      return (ZalreToSensorBase) getWorker();
   }

   protected AntPlusHeartRatePcc getPcc() {
      return (AntPlusHeartRatePcc) getController().getPrimaryPcc();
   }

   protected void setPcc( AntPlusHeartRatePcc pcc ) {
      getController().setPrimaryPcc(pcc);
   }

   /**
    * Each subscription has its own try, so one that throws does not prevent the later ones, the
    * RSSI subscription included.
    */
   protected void subscribeExtras( final AntPlusHeartRatePcc pcc ) {
      try {
         pcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver() {
            @Override
            public void onNewCumulativeOperatingTime(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final long seconds) {
               
            }
         });
      }
      catch (Exception ex) {
      }

      try {
         pcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
            @Override
            public void onNewManufacturerAndSerial(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int manufacturerID, final int serialNumber) {
               
            }
         });
      }
      catch (Exception ex) {
      }

      try {
         pcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
            @Override
            public void onNewVersionAndModel(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int hardwareVersion, final int softwareVersion, final int modelNumber) {
               
            }
         });
      }
      catch (Exception ex) {
      }

      try {
         pcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver() {
            @Override
            public void onRssiData(final long estTimestamp, final EnumSet<EventFlag> eventFlags, final int rssi) {
               // Each RSSI value is handed to the controller together with the plugin that
               // reported it.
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

   protected void subscribeHeartRate() {
	      final AntPlusHeartRatePcc pcc = getPcc();
	      
	      if (pcc != null) {
	         try {
	            pcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
	              @Override
	              public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
	                 // Captured on arrival, before posting, so the sample is stamped with when the
	                 // reading came in rather than when the runnable runs.
	                 final long now = MyUtils.getCurrentTime();

	                 SensorHub.postWithState(new Runnable() {
	                    @Override
	                    public void run() {
	                    	// Only LIVE_DATA readings become samples. INITIAL_VALUE reruns
	                    	// initState instead of recording the value, and any other data state
	                    	// is ignored.
	                    	switch (dataState) {
	                            case LIVE_DATA:
	                            	updateSample(computedHeartRate, now);
	                               break;

	                            case INITIAL_VALUE:
	                               resetState(HeartRateSensor.this);
	                               break;

	                            default:
	                               break;
	                         }
	                    }
	                 }, getConfig());
	              }
	            });
	      	}
	        catch (Exception ex) {
	        	DebugLog.logThrowable(ex);
	      	}
	         
	      	// Extra subscriptions are still made if the heart rate subscription threw, because
	      	// that exception is only logged.
	      	subscribeExtras(pcc);
		}
   }
}
