/*
 * Tracks an ANT+ bike power meter as a two-channel distance tracker. acquire requests plugin
 * access, and on success the shared handler in ZalreToSensorBase calls back accessListener, which
 * stores the connection as the worker's primary pcc and subscribes to its events. Each event
 * callback stamps its arrival time and posts work through SensorHub.postWithState. Wheel speed is
 * integrated into metres and reported through updatePrimary, and crank cadence is integrated into
 * revolutions and reported through updateSecondary. The running totals and their baselines are
 * instance state guarded by this object's monitor, and stop clears them so the next session starts
 * from zero.
 */
package app.zalreto;

import android.content.Context;

import app.collect.UnitConverter;
import app.device.Device;
import app.device.DistanceTracker;
import app.device.SensorHub;
import app.device.StrideSensor;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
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

public class BikePowerSensor extends DistanceTracker
{
	/**
	 * Running sum of crank revolutions from cadence integration; it is reported rounded to a whole
	 * number.
	 */
	private volatile double energyTotal = 0;
	/**
	 * Arrival time of the last accepted cadence event, used as the integration baseline; -1 means
	 * there is no baseline yet, so the next event only sets it.
	 */
	private volatile long lastEnergyTime = -1;	// ns

	private volatile double distanceTotal = 0;	// m
	/**
	 * Baseline for wheel-speed integration, with the same -1 rule as lastEnergyTime; distanceTotal
	 * holds the sum in metres.
	 */
	private volatile long lastDistanceTime = -1;	// ns
	
	/**
	 * Runs after access is granted and keeps only a power connection. setPowerPcc must come before
	 * subscribePowerEvents, because that method reads the connection back through getPowerPcc and
	 * subscribes nothing if it is null.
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
		        	if (acquiredPcc instanceof AntPlusBikePowerPcc)
		        	{
			            setPowerPcc((AntPlusBikePowerPcc)acquiredPcc);
			            subscribePowerEvents();
			            
			            setSessionFlag(true);
		        	}
		        }
			}, getConfig());
		}		
	};
	
	/**
	 * Forwards to the shared handler in ZalreToSensorBase, passing this sensor's listener so that
	 * a success comes back here.
	 */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> powerAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>()
	{
		@Override
		public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
		{
			((ZalreToSensorBase)getWorker()).getAccessResultReceiver().onAccessResult(result, resultCode, accessListener);
		}
	};

	/**
	 * The work is done in the synchronized integrateEnergy, so calls for one sensor run one at a
	 * time.
	 */
	static void integrateEnergyFromCadence(BikePowerSensor sensor, double cadence, long timestamp)
	{
		// Several threads might be calling this function concurrently
		sensor.integrateEnergy(cadence, timestamp);
	}
	
	static void integrateDistanceFromWheelSpeed(BikePowerSensor sensor, double speed, long timestamp)
	{
		// Several threads might be calling this function concurrently
		sensor.integrateDistance(speed, timestamp);
	}
	
	public BikePowerSensor(Device device)
	{
		super(2, device);
	}
	
	/**
	 * Copies both totals and both baselines so integration carries on under the new owner instead
	 * of restarting from a first event.
	 */
	public BikePowerSensor(BikePowerSensor copy, Device newOwner)
	{
		super(copy, newOwner);
		
		this.energyTotal = copy.energyTotal;
		this.lastEnergyTime = copy.lastEnergyTime;
		
		this.distanceTotal = copy.distanceTotal;
		this.lastDistanceTime = copy.lastDistanceTime;
	}
	
	/**
	 * Adds cadence times elapsed time as revolutions. Example: a baseline at 1 s and an event at 3
	 * s with 90 rpm give K = 90 × 2 / 60 = 3, so energyTotal grows by 3. Nothing happens unless
	 * isAvailable2 holds; otherwise the total is reported on every call, including the first one,
	 * which only sets the baseline.
	 */
	private synchronized void integrateEnergy(double cadence, long timestamp)
	{
		if (isAvailable2())
		{
			if (lastEnergyTime >= 0)
			{
				// Each event is a unique averaging interval
				// K = rpm * dt / 60
				double K = cadence * UnitConverter.nanosToSeconds(timestamp - lastEnergyTime) / 60.0;
				
				// The baseline moves whenever the timestamp increases. A non-increasing timestamp
				// leaves lastEnergyTime in place, so that interval is folded into the next one.
				if (timestamp > lastEnergyTime)
				{
					// A zero or negative product adds nothing, but the baseline still moves, so
					// that span is dropped rather than carried forward.
					if (K > 0)
					{
						energyTotal += K;
					}
					lastEnergyTime = timestamp;
				}
			}
			else
			{
				lastEnergyTime = timestamp;
			}
			
			updateSecondary(timestamp, StrideSensor.toUnits(timestamp), Math.round(energyTotal));
		}
	}
	
	/**
	 * Adds speed times elapsed time as metres. Example: a baseline 0.5 s earlier and a speed of 36
	 * km/h (10 m/s) give K = 5, so distanceTotal grows by 5 m. Reporting follows the same rules as
	 * integrateEnergy.
	 */
	private synchronized void integrateDistance(double speed, long timestamp)
	{
		if (isAvailable2())
		{
			if (lastDistanceTime >= 0)
			{
				// Each event is a unique averaging interval
				// K = v * dt
				double dt = UnitConverter.nanosToSeconds(timestamp - lastDistanceTime);
				// km/h -> m/s
				double K = UnitConverter.kmhToMetersPerSecond(speed) * dt;
				
				// As with energy, the baseline moves whenever the timestamp increases.
				if (timestamp > lastDistanceTime)
				{
					// A non-positive product is skipped while the baseline still advances.
					if (K > 0)
					{
						distanceTotal += K;
					}
					lastDistanceTime = timestamp;
				}
			}
			else
			{
				lastDistanceTime = timestamp;
			}
			
			updatePrimary(timestamp, StrideSensor.toUnits(timestamp), Math.round(distanceTotal));
		}
	}

	/**
	 * Resets both totals and baselines before the base stop. It holds the same monitor as the
	 * integrators, so an event cannot add to a total in the middle of the reset.
	 */
	@Override
	public synchronized void stop()
	{
		energyTotal = 0;
		lastEnergyTime = -1;
		
		distanceTotal = 0;
		lastDistanceTime = -1;
		
		super.stop();
	}

	/**
	 * Posts the access request to SensorHub. A connection that is already held supplies the ANT
	 * device number to reconnect to; otherwise the configured device id is used, and an id of -1
	 * means no request is made. Any exception is logged and the request is dropped; the result
	 * arrives in receiver.
	 */
	protected void requestPowerAccess(final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> receiver)
	{
        SensorHub.postWithState(new Runnable()
		{
	        public void run()
	        {
	        	try
	        	{
	        		final Context context = App.getAppContext();
	        		final AntPluginPcc innerBikePcc = getPowerPcc();
	        		
	        		if (innerBikePcc != null)
	        		{
	                    AntPlusBikePowerPcc.requestAccess(context, innerBikePcc.getAntDeviceNumber(), 0, receiver,
	                    		getBikeSensor().getDeviceStateReceiver()); 
	        		}
	        		else
	        		{
	        			final int deviceAntNumber = getDeviceId();
	        			
	        			if (deviceAntNumber != -1)
	        			{
	        				AntPlusBikePowerPcc.requestAccess(context, deviceAntNumber, 0,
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
	 * Casts the worker's primary pcc. It is null until accessListener stores a connection, and
	 * null again after the worker releases access.
	 */
	protected AntPlusBikePowerPcc getPowerPcc()
	{
		return (AntPlusBikePowerPcc)getBikeSensor().getPrimaryPcc();
	}
	
	/**
	 * Requests plugin access only when the base acquire succeeds, all while holding lock; the
	 * request itself runs later as the posted task.
	 */
	@Override
	public boolean acquire(final boolean preventYield)
	{
		synchronized (lock)
		{
			final boolean ret = super.acquire(preventYield);
			
			if (ret)
			{
				requestPowerAccess(powerAccessReceiver);
			}
			
			return ret;
		}
	}
	
	protected void setPowerPcc(AntPlusBikePowerPcc pcc)
	{
		getBikeSensor().setPrimaryPcc(pcc);
	}
	
	/**
	 * Subscribes battery and RSSI events, each in its own try, so a failure in one leaves the
	 * other in place. A battery status becomes a level through batteryStatusToLevel (GOOD gives
	 * 75, INVALID gives -1); that level sets the run mode and is stored under the connection's
	 * formatted ANT name.
	 */
	protected void subscribeCommonEvents(final AntPlusBikePowerPcc powerPcc)
	{
        // Subscribe to the battery status receiver
		try
		{
			powerPcc.subscribeBatteryStatusEvent
			(
	            new AntPlusCommonPcc.IBatteryStatusReceiver()
	            {
	                public void onNewBatteryStatus(final long estTimestamp, EnumSet<EventFlag> eventFlags, final long cumulativeOperatingTime,
	                                               final BigDecimal batteryVoltage, final BatteryStatus batteryStatus, final
	                                               		int cumulativeOperatingTimeResolution,
	                									final int descriptiveBitField1, final int descriptiveBitField2)
	                {
	                     SensorHub.postWithState(new Runnable()
	                     {
	                         public void run()
	                         {
	                        	 final int batteryLevel = ZalreToSensorBase.batteryStatusToLevel(batteryStatus);
	                        	 
	                        	 BikePowerSensor.this.setRunMode(batteryLevel);
	            				 getBikeSensor().updateBatteryStatus(powerPcc, batteryLevel);
	                         }
	                     }, getConfig());
	                }
	            }
			);
		}
		catch (Exception ex)
		{
			// NOP
		}
	    
	    // Subscribe to the RSSI receiver
	    try
	    {
	        powerPcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver()
	        {
	            @Override
	            public void onRssiData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int rssi)
	            {	                
	                SensorHub.postWithState(new Runnable()
					{
				        public void run()
				        {
				        	getBikeSensor().updateRssi(powerPcc, rssi);
				        }
					}, getConfig());
	            }
	        });
	    }
	    catch(Exception ex) {}
	}
	
	/**
	 * Subscribes the power, pedal balance, wheel speed and cadence events, then the common ones;
	 * it does nothing if no connection is stored. Each callback reads MyUtils.getTimestamp on
	 * arrival, before posting, so queueing delay does not stretch the integration interval.
	 */
	protected void subscribePowerEvents()
	{
        final AntPlusBikePowerPcc powerPcc = getPowerPcc();
        
        if (powerPcc != null)
        {
    		// Subscribe to the ICalculatedPowerReceiver receiver
    		try
    		{
        		powerPcc.subscribeCalculatedPowerEvent(new AntPlusBikePowerPcc.ICalculatedPowerReceiver()
        		{
					@Override
					public void onNewCalculatedPower(final long estTimestamp, EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedPower)
					{
						final long intervalEnd = MyUtils.getTimestamp();
						
    					SensorHub.postWithState(new Runnable()
    					{
                             public void run()
                             {
                            	 // A null power reading is skipped instead of being reported.
                            	 if (calculatedPower != null)
                            	 {
                            		 updateStepSample(calculatedPower.doubleValue(), intervalEnd);
                            	 }
                             }
    					}, getConfig());
					}
				});
    		}
    		catch (Exception ex) {}
    		
    		// Subscribe to the IPedalPowerBalanceReceiver receiver
    		try
    		{
    			powerPcc.subscribePedalPowerBalanceEvent(new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver()
        		{
    				@Override
    				public void onNewPedalPowerBalance(final long estTimestamp, EnumSet<EventFlag> eventFlags, final boolean rightPedalIndicator, final int pedalPowerPercentage)
    				{
    					final long intervalEnd = MyUtils.getTimestamp();
    					
    					SensorHub.postWithState(new Runnable()
    					{
                             public void run()
                             {
                            	 updateSpeedSample(pedalPowerPercentage, intervalEnd);
                             }
    					}, getConfig());
    				}
    			});
    		}
    		catch (Exception ex) {}
    		    		
    		// Subscribe to the CalculatedWheelSpeedReceiver receiver
    		try
    		{
        		powerPcc.subscribeCalculatedWheelSpeedEvent(new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(BigDecimal.ONE)
        		{
					@Override
					public void onNewCalculatedWheelSpeed(final long estTimestamp, EnumSet<EventFlag> eventFlags, final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedWheelSpeed)
					{
						final long intervalEnd = MyUtils.getTimestamp();
						
						SensorHub.postWithState(new Runnable()
						{
                             public void run()
                             {
                            	 // Passes the arrival time rather than estTimestamp, so the
                            	 // distance baseline uses the same clock as the other events.
                            	 integrateDistanceFromWheelSpeed(BikePowerSensor.this, calculatedWheelSpeed.doubleValue(), intervalEnd);
                             }
						}, getConfig());
					}
				});
    		}
    		catch (Exception ex) {}
        		    		
    		// Subscribe to the ICalculatedCrankCadenceReceiver receiver
    		try
    		{
        		powerPcc.subscribeCalculatedCrankCadenceEvent(new AntPlusBikePowerPcc.ICalculatedCrankCadenceReceiver()
        		{
					@Override
					public void onNewCalculatedCrankCadence(final long estTimestamp, EnumSet<EventFlag> eventFlags,
							final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedCrankCadence)
					{
						final long intervalEnd = MyUtils.getTimestamp();
						
						SensorHub.postWithState(new Runnable()
						{
                             public void run()
                             {
								 integrateEnergyFromCadence(BikePowerSensor.this, calculatedCrankCadence.doubleValue(), intervalEnd);
                             }
						}, getConfig());
					}
				});
    		}
    		catch (Exception ex) {}
    		
    		subscribeCommonEvents(powerPcc);
        }
	}
	
	/**
	 * Builds the copy through the copy constructor so the running totals move to newOwner.
	 */
	@Override
	public StrideSensor copyWith(Device newOwner)
	{
		return new BikePowerSensor(this, newOwner);
	}
}
