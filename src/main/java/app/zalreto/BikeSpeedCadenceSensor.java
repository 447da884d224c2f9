/*
 * Drives an ANT+ bike speed and cadence sensor, which may be one combined device or two separate
 * ones. It works through two plugin connections held by the ZalreToSensorBase worker:
 * speed/distance as primary and cadence as secondary. acquire requests access according to the
 * sensor's type, and every grant returns through the worker's shared access handler to
 * accessListener, which stores the connection and subscribes its events. On a combined device, the
 * speed/distance subscription step triggers a second request for cadence access. Raw revolution
 * counts go to updatePrimary and updateSecondary, and each callback posts its work through
 * SensorHub.postWithState.
 */
package app.zalreto;

import android.content.Context;

import app.device.Device;
import app.device.SensorHub;
import app.device.SpeedCadenceSensor;
import app.device.StrideSensor;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.dorvero.urbanbiker.App;

import java.math.BigDecimal;
import java.util.EnumSet;

import lib.sublimis.utils.MyUtils;

public class BikeSpeedCadenceSensor extends SpeedCadenceSensor
{
	/**
	 * Both access receivers forward to the worker's shared handler with accessListener, so a
	 * granted connection of either type comes back through the same listener.
	 */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
	{
		@Override
		public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
		{
			((ZalreToSensorBase)getWorker()).getAccessResultReceiver().onAccessResult(result, resultCode, accessListener);
		}
	};

	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedDistanceAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
	{
		@Override
		public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
		{
			((ZalreToSensorBase)getWorker()).getAccessResultReceiver().onAccessResult(result, resultCode, accessListener);
		}
	};
	
	/**
	 * Sorts a granted connection by its runtime type: speed/distance is stored as primary and
	 * cadence as secondary. Each is stored before its subscribe method runs, because that method
	 * reads the connection back and does nothing on null. A connection of any other type is
	 * ignored, and the session flag stays unchanged.
	 */
	private final ZalreToSensorBase.PccListener accessListener = new ZalreToSensorBase.PccListener()
	{
		@Override
		public void onPccAcquired(final AntPluginPcc acquiredPcc)
		{
	        SensorHub.postWithState(new Runnable()
			{
		        public void run()
		        {
		        	try
		        	{
			            if (acquiredPcc instanceof AntPlusBikeSpeedDistancePcc)
			            {
			            	setSpeedDistancePcc((AntPlusBikeSpeedDistancePcc)acquiredPcc);
			                subscribeSpeedDistanceEvents();
		                
			                setSessionFlag(true);
			            }
			            else if (acquiredPcc instanceof AntPlusBikeCadencePcc)
			            {
			            	setCadencePcc((AntPlusBikeCadencePcc)acquiredPcc);
			                subscribeCadenceEvents();
		                
			                setSessionFlag(true);
			            }
		        	}
		    		catch (Exception ex)
		    		{
		    			DebugLog.logThrowable(ex);
		    		}
		        }
			}, getConfig());
		}		
	};
	
	public BikeSpeedCadenceSensor(Device device)
	{
		super(2, device);
		
		setStorageNamespace("ANT+");
	}
	
	public BikeSpeedCadenceSensor(BikeSpeedCadenceSensor copy, Device newOwner)
	{
		super(copy, newOwner);
	}
	
	/**
	 * Posts a cadence access request. When a cadence connection is already held, its ANT device
	 * number and combined flag are reused. Otherwise the configured device id is used, with
	 * isDistanceSensor as the combined flag, and an id of -1 skips the request. Exceptions are
	 * logged, and the result reaches receiver.
	 */
	protected void requestCadenceAccess(final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> receiver)
	{
        SensorHub.postWithState(new Runnable()
		{
	        public void run()
	        {
	        	try
	        	{
	        		final Context context = App.getAppContext();
	        		final AntPlusBikeCadencePcc innerCadencePcc = getCadencePcc();
	        		
	        		if (innerCadencePcc != null)
	        		{
	                    AntPlusBikeCadencePcc.requestAccess(context, innerCadencePcc.getAntDeviceNumber(), 0,
	                    				innerCadencePcc.isSpeedAndCadenceCombinedSensor(),
	                    				receiver, getBikeSensor().getDeviceStateReceiver()); 
	        		}
	        		else
	        		{
	        			final int deviceAntNumber = getDeviceId();
	        			
	        			if (deviceAntNumber != -1)
	        			{
	        				AntPlusBikeCadencePcc.requestAccess(context, deviceAntNumber, 0,
	        								isDistanceSensor(),
	                            				receiver, getBikeSensor().getDeviceStateReceiver());
	        			}
	        		}
	        	}
	    		catch (Exception ex)
	    		{
	    			DebugLog.logThrowable(ex);
	    		}
	        }
		}, getConfig());
	}
	
	/**
	 * Same pattern as requestCadenceAccess, applied to the speed/distance connection, with the
	 * same fallback device id and isDistanceSensor flag.
	 */
	protected void requestSpeedDistanceAccess(final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> receiver)
	{
        SensorHub.postWithState(new Runnable()
		{
	        public void run()
	        {
	        	try
	        	{
	        		final Context context = App.getAppContext();
	        		final AntPlusBikeSpeedDistancePcc innerSpeed_DistancePcc = getSpeedDistancePcc();
	        		
	        		if (innerSpeed_DistancePcc != null)
	        		{
	                    AntPlusBikeSpeedDistancePcc
	                    		.requestAccess(context, innerSpeed_DistancePcc.getAntDeviceNumber(), 0,
	                    				innerSpeed_DistancePcc.isSpeedAndCadenceCombinedSensor(),
	                    				receiver, getBikeSensor().getDeviceStateReceiver()); 
	        		}
	        		else
	        		{
	        			final int deviceAntNumber = getDeviceId();
	        			
	        			if (deviceAntNumber != -1)
	        			{
	        				AntPlusBikeSpeedDistancePcc
	        						.requestAccess(context, deviceAntNumber, 0,
	        								isDistanceSensor(),
	                            				receiver, getBikeSensor().getDeviceStateReceiver());
	        			}
	        		}
	        	}
	    		catch (Exception ex)
	    		{
	    			DebugLog.logThrowable(ex);
	    		}
	        }
		}, getConfig());
	}
	
	protected ZalreToSensorBase getBikeSensor()
	{
		return (ZalreToSensorBase)getWorker();
	}
	
	/**
	 * The cadence connection lives in the worker's secondary slot and the speed/distance one in
	 * the primary slot. The getters and setters below must keep that pairing, or these casts throw
	 * ClassCastException.
	 */
	protected AntPlusBikeCadencePcc getCadencePcc()
	{
		return (AntPlusBikeCadencePcc)getBikeSensor().getSecondaryPcc();
	}
	
	protected AntPlusBikeSpeedDistancePcc getSpeedDistancePcc()
	{
		return (AntPlusBikeSpeedDistancePcc)getBikeSensor().getPrimaryPcc();
	}
	
	protected void setCadencePcc(AntPlusBikeCadencePcc pcc)
	{
		getBikeSensor().setSecondaryPcc(pcc);
	}
	
	protected void setSpeedDistancePcc(AntPlusBikeSpeedDistancePcc pcc)
	{
		getBikeSensor().setPrimaryPcc(pcc);
	}
	
	/**
	 * Battery, RSSI and the three legacy info events are subscribed only for a stand-alone sensor;
	 * a combined device gets none of them. The last three handlers ignore their data. Each
	 * subscription has its own try, so one failure does not stop the rest.
	 */
	protected void subscribeSpdCadCommonEvents(final AntPlusBikeSpdCadCommonPcc pcc)
	{
		// Detect battery status only for solo sensors
		if (!pcc.isSpeedAndCadenceCombinedSensor())
		{
	        // Subscribe to the IBatteryStatusReceiver receiver
	        try
	        {
	        	pcc.subscribeBatteryStatusEvent(new AntPlusBikeSpdCadCommonPcc.IBatteryStatusReceiver()
	            {
	                @Override
	                public void onNewBatteryStatus(final long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal batteryVoltage,
	                							final BatteryStatus batteryStatus)
	                {
	                     SensorHub.postWithState(new Runnable()
	                     {
	                         public void run()
	                         {
	                        	 // Maps the status to 100, 75, 50, 25, 0 or -1. That level sets
	                        	 // the run mode and is stored under this connection's formatted
	                        	 // ANT name.
	                        	 final int batteryLevel = ZalreToSensorBase.batteryStatusToLevel(batteryStatus);
	                        	 
	                        	 BikeSpeedCadenceSensor.this.setRunMode(batteryLevel);
	            				 getBikeSensor().updateBatteryStatus(pcc, batteryLevel);
	                         }
	                     }, getConfig());
	                }
	            });
	        }
	        catch(Exception ex) {}
	        
	        // Subscribe to the RSSI receiver
	        try
	        {
	            pcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver()
	            {
	                @Override
	                public void onRssiData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int rssi)
	                {	                
	                	SensorHub.postWithState(new Runnable()
						{
					        public void run()
					        {
					        	getBikeSensor().updateRssi(pcc, rssi);
					        }
						}, getConfig());
	                }
	            });
	        }
	        catch(Exception ex) {}
	        
	        // Subscribe to the cumulative operating time receiver
	        try
	        {
	        	pcc.subscribeCumulativeOperatingTimeEvent(new AntPlusLegacyCommonPcc.ICumulativeOperatingTimeReceiver()
	            {
	                @Override
	                public void onNewCumulativeOperatingTime(final long estTimestamp, EnumSet<EventFlag> eventFlags,
	                									final long cumulativeOperatingTime)
	                {
	                	// NOP
	                }
	            });
	        }
	        catch(Exception ex) {}
	        
	        // Subscribe to the manufacturer and serial receiver
	        try
	        {
	        	pcc.subscribeManufacturerAndSerialEvent(new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver()
	            {
	                @Override
	                public void onNewManufacturerAndSerial(final long estTimestamp, EnumSet<EventFlag> eventFlags,
	                									final int manufacturerID, final int serialNumber)
	                {
	                	// NOP
	                }
	            });
	        }
	        catch(Exception ex) {}
	        
	        // Subscribe to the version and model receiver
	        try
	        {
	        	pcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver()
	            {
	                @Override
	                public void onNewVersionAndModel(final long estTimestamp, EnumSet<EventFlag> eventFlags,
	                									final int hardwareVersion, final int softwareVersion, final int modelNumber)
	                {
	                	// NOP
	                }
	            });
	        }
	        catch(Exception ex) {}
		}
	}
	
	/**
	 * Runs only when isSpeedSensor holds, the same test acquire uses before asking for cadence
	 * access, and only when a cadence connection is stored. Raw cumulative revolutions go to
	 * updateSecondary, while motion and common events are added only for a stand-alone cadence
	 * sensor.
	 */
	protected void subscribeCadenceEvents()
	{
		if (isSpeedSensor())
		{
	        final AntPlusBikeCadencePcc cadencePcc = getCadencePcc();
	    
	        if (cadencePcc != null)
	        {
		        // Subscribe to the Raw Cadence Subscriber
		        try
		        {
		        	cadencePcc.subscribeRawCadenceDataEvent(new AntPlusBikeCadencePcc.IRawCadenceDataReceiver()
		            {
		                @Override
		                public void onNewRawCadenceData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal rawCadencePeriod,
		                								final long cumulativeRevolutions)
		                {
							// The arrival time is read before posting, so queueing delay does not
							// shift the interval end; the sensor's estTimestamp is passed
							// alongside it.
							final long intervalEnd = MyUtils.getTimestamp();
		                	
		            	    SensorHub.postWithState(new Runnable()
							{
						        public void run()
						        {
						            updateSecondary(intervalEnd, estTimestamp, cumulativeRevolutions);
						        }
							}, getConfig());
		                }
		            });
		        }
		        catch(Exception ex) {}
		        
		        if (!cadencePcc.isSpeedAndCadenceCombinedSensor())
		        {
			        // Check if the sensor detected motion. Stop / Start detect
			        try
			        {
			        	cadencePcc.subscribeMotionAndCadenceDataEvent(new AntPlusBikeCadencePcc.IMotionAndCadenceDataReceiver()
			            {
			                @Override
			                public void onNewMotionAndCadenceData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final boolean isMoving)
			                {
			                	final long intervalEnd = MyUtils.getTimestamp();
			                	
			            	    SensorHub.postWithState(new Runnable()
								{
							        public void run()
							        {
				                		// Only a moving report adds a sample; a stopped report is
				                		// dropped.
				                		if (isMoving)
				                		{
				                			addSpeedSample(intervalEnd);
				                		}
							        }
								}, getConfig());
			                }
			            });
			        }
			        catch(Exception ex) {}
			        
			        subscribeSpdCadCommonEvents(cadencePcc);
		        }
	        }
		}
	}
	
	/**
	 * Runs only when isCadenceSensor holds and a speed/distance connection is stored. After raw
	 * speed data is subscribed, a combined device asks for cadence access, and that grant reaches
	 * subscribeCadenceEvents through accessListener. A stand-alone device instead subscribes its
	 * motion and common events here.
	 */
	protected void subscribeSpeedDistanceEvents()
	{
		if (isCadenceSensor())
		{
	        final AntPlusBikeSpeedDistancePcc speed_distancePcc = getSpeedDistancePcc();
	    
	        if (speed_distancePcc != null)
	        {
		        // Subscribe to the Raw Speed Subscriber
		        try
		        {
		        	speed_distancePcc.subscribeRawSpeedAndDistanceDataEvent(new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver()
		            {
		                @Override
		                public void onNewRawSpeedAndDistanceData(final long estTimestamp,
		                		EnumSet<EventFlag> eventFlags, final BigDecimal rawSpeed,
		                		final long cumulativeRevolutions)
		                {
							final long intervalEnd = MyUtils.getTimestamp();
							
		                	SensorHub.postWithState(new Runnable()
							{
						        public void run()
						        {
						            // Cumulative wheel revolutions go to updatePrimary together
						            // with the arrival time and the sensor's own time estimate.
						            updatePrimary(intervalEnd, estTimestamp, cumulativeRevolutions);
						        }
							}, getConfig());
		                }
		            });
		        }
		        catch(Exception ex) {}
		        
		        if (speed_distancePcc.isSpeedAndCadenceCombinedSensor())
		        {
		        	requestCadenceAccess(cadenceAccessReceiver);
		        }
		        else
		        {
			        // Check if the sensor detected motion. Stop / Start detect
			        try
			        {
			        	speed_distancePcc.subscribeMotionAndSpeedDataEvent(new AntPlusBikeSpeedDistancePcc.IMotionAndSpeedDataReceiver()
			            {
			                @Override
			                public void onNewMotionAndSpeedData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final boolean isMoving)
			                {
			                	final long intervalEnd = MyUtils.getTimestamp();
			                	
			            	    SensorHub.postWithState(new Runnable()
								{
							        public void run()
							        {
				                		if (isMoving)
				                		{
				                			addCadenceSample(intervalEnd);
				                		}
							        }
								}, getConfig());
			                }
			            });
			        }
			        catch(Exception ex) {}
			        
			        subscribeSpdCadCommonEvents(speed_distancePcc);
		        }
	        }
		}
	}
	
	/**
	 * Holding lock, requests access only after the base acquire succeeds. It asks for
	 * speed/distance access when isCadenceSensor holds, otherwise for cadence access when
	 * isSpeedSensor holds, and makes no request if neither holds.
	 */
	@Override
	public boolean acquire(final boolean preventYield)
	{
		synchronized (lock)
		{
			final boolean ret = super.acquire(preventYield);
			
			if (ret)
			{
				if (isCadenceSensor())
				{
			        requestSpeedDistanceAccess(speedDistanceAccessReceiver);
				}
				else if (isSpeedSensor())
				{
			        requestCadenceAccess(cadenceAccessReceiver);
				}
			}
			
			return ret;
		}
	}
	
	/**
	 * Builds the copy through the copy constructor, which hands the state to the base copy
	 * constructor.
	 */
	@Override
	public StrideSensor copyWith(Device newOwner)
	{
		return new BikeSpeedCadenceSensor(this, newOwner);
	}
}
