/*
 * Worker that holds up to two ANT+ plugin connections, primary and secondary, for the bike
 * sensors, and provides them with a shared access-result handler and device-state handler. Both
 * handlers post their work to tracker's executor through SensorHub.postWithState. A granted access
 * is passed to the caller's PccListener, while search and channel failures turn off auto stride,
 * and a dead or closed device re-enables tracking. start and resume release both connections, so
 * each session begins with fresh access requests.
 */
package app.zalreto;

import app.device.Device;
import app.device.SensorAdapter;
import app.device.SensorHub;
import app.log.DebugLog;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

public class ZalreToSensorBase extends SensorAdapter
{
	/**
	 * Written by the sensors after a grant and cleared by releaseAllAccess; volatile so getters on
	 * other threads see the latest connection.
	 */
	protected volatile AntPluginPcc primaryPcc = null;
	protected volatile AntPluginPcc secondaryPcc = null;
	
	public static interface PccListener
	{
		void onPccAcquired(AntPluginPcc pcc);
	}
	
	public static interface AccessResultListener
	{
		void onAccessResult(AntPluginPcc pcc, RequestAccessResult result, PccListener accessListener);
	}
	
	private final AccessResultListener accessResultReceiver = new AccessResultListener()
	{
		/**
		 * Handles the result of the request access call.
		 * 
		 * @param pcc	The plugin connection the access was requested for.
		 * @param result	The result of the request access call.
		 * @param accessListener	Notified when access was granted.
		 */
		@Override
		public void onAccessResult(final AntPluginPcc pcc, final RequestAccessResult result, final PccListener accessListener)
		{
	        SensorHub.postWithState(new Runnable()
			{
		        public void run()
		        {
		        	try
		        	{
			    		// A null result makes this switch throw, and the catch below logs it.
			    		switch (result)
			    		{
			         		case SUCCESS:
							{
								if (accessListener != null)
								{
									accessListener.onPccAcquired(pcc);
								}
								
								break;
							}
							
			         		// These three cases share one branch: the connection attempt failed,
			         		// so auto stride is turned off. The remaining failures are only
			         		// logged.
			         		case CHANNEL_NOT_AVAILABLE:
			    				//Channel Not Available
			         		case OTHER_FAILURE:
			         		case SEARCH_TIMEOUT:
			    				//Search timed out
			    				
			    				disableAutoStride();
			    				
			    				break;
			    				
			        		case ADAPTER_NOT_DETECTED:
			        			DebugLog.logInfo("ZalreTo: ANT Adapter Not Available. Built-in " +
			        					"ANT hardware or external adapter required.");
			        			
				    			break;
				    			
			        		case BAD_PARAMS:
			        			DebugLog.logInfo("ZalreTo: Bad request parameters.");
			        			
				        		break;
				        		
							case DEPENDENCY_NOT_INSTALLED:
								DebugLog.logInfo(String.format(
										"The required service \"%1$s\" was not found. " + 
										"You need to install the ANT+ Plugins service or " + 
										"you may need to update your existing version if you " + 
										"already have it.", 
										AntPluginPcc.getMissingDependencyName()));
								
								break;
								
				    		case UNRECOGNIZED:
				    			DebugLog.logInfo("ZalreTo: Failed: UNRECOGNIZED. " + 
					    			"PluginLib Upgrade Required?");
				    			
				    			break;
				    			
			    			default:
			    				break;
			    		}
		        	}
		    		catch (Exception ex)
		    		{
		    			DebugLog.logThrowable(ex);
		    		}
		        }
			}, tracker.getExecutor());
		}
	};
	
	private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
	{
		/**
		 * Handles a change of the device state.
		 * 
		 * @param deviceState	State code for the device. 
		 */
		@Override
		public void onDeviceStateChange(final DeviceState deviceState)
		{
	        SensorHub.postWithState(new Runnable()
			{
		        public void run()
		        {
		        	try
		        	{
		        		if (deviceState != null)
		        		{
			        		switch(deviceState)
			        		{
				        		case DEAD:
				        		case CLOSED:
				        			// Tracking is re-enabled whenever the device goes dead or
				        			// closes, and auto stride is also turned off if the tracker is
				        			// still connecting; other states are ignored.
				        			if (tracker != null)
				        			{
				        				enableTracking();
				        				
				        				if (tracker.isConnecting())
				        				{
				        					disableAutoStride();
				        				}
				        			}
				        			
				        			break;
				        			
				        		default:
									break;
			        		}
		        		}
		        	}
		    		catch (Exception ex)
		    		{
		    			DebugLog.logThrowable(ex);
		    		}
		        }
			}, tracker.getExecutor());
		}
	};

	/**
	 * Maps battery status to a percentage in steps of 25, from NEW at 100 down to CRITICAL at 0;
	 * null, INVALID and any other value give -1.
	 */
	public static int batteryStatusToLevel(BatteryStatus status)
	{
		int ret = -1;
		
		if (status != null)
		{
			switch (status)
			{
				case NEW:
				{
					ret = 100;
					break;
				}
				
				case GOOD:
				{
					ret = 75;
					break;
				}
				
				case OK:
				{
					ret = 50;
					break;
				}
				
				case LOW:
				{
					ret = 25;
					break;
				}
				
				case CRITICAL:
				{
					ret = 0;
					break;
				}
				
				case INVALID:	// fall
				default:
				{
					break;
				}
			}
		}
		
		return ret;
	}
	
	public ZalreToSensorBase(Device device)
	{
		super(device);
	}
	
	/**
	 * Each slot is read once into a local, cleared, then released, so the field ends up null even
	 * if releaseAccess throws. The separate try blocks let the secondary be released even when
	 * releasing the primary fails.
	 */
	private synchronized void releaseAllAccess()
	{
		try
		{
			// Must release main access
			final AntPluginPcc primaryPccLocal = primaryPcc;

			if (primaryPccLocal != null)
			{
				primaryPcc = null;
				primaryPccLocal.releaseAccess();
			}
    	}
		catch (Exception ex)
		{
			DebugLog.logThrowable(ex);
		}
		
		try
		{
			// Must release auxiliary access as well
			final AntPluginPcc secondaryPccLocal = secondaryPcc;

			if (secondaryPccLocal != null)
			{
				secondaryPcc = null;
				secondaryPccLocal.releaseAccess();
			}
    	}
		catch (Exception ex)
		{
			DebugLog.logThrowable(ex);
		}
	}
	
	/**
	 * Left empty, so enabling or disabling has no effect on this worker.
	 */
	@Override
	public synchronized void setEnabled(boolean enabled)
	{
		// NOP
	}
	
	@Override
	public synchronized void start()
	{
		// Release any previous access
		releaseAllAccess();
	}
	
	@Override
	public synchronized void resume()
	{
		// Release any previous access
		releaseAllAccess();
	}
	
	public AntPluginPcc getPrimaryPcc()
	{
		return primaryPcc;
	}
	
	public AntPluginPcc getSecondaryPcc()
	{
		return secondaryPcc;
	}
	
	public AntPluginPcc.IDeviceStateChangeReceiver getDeviceStateReceiver()
	{
		return deviceStateReceiver;
	}
	
	public AccessResultListener getAccessResultReceiver()
	{
		return accessResultReceiver;
	}
	
	public void setPrimaryPcc(AntPluginPcc pcc)
	{
		primaryPcc = pcc;
	}
	
	public void setSecondaryPcc(AntPluginPcc pcc)
	{
		secondaryPcc = pcc;
	}
	
	/**
	 * Keys the level by the connection's ANT device number and name, as formatted by
	 * Device.formatAntName; a null connection is ignored. updateRssi below follows the same rule.
	 */
	public void updateBatteryStatus(AntPluginPcc pcc, int level)
	{
		if (pcc != null)
		{
			String pccName = Device.formatAntName(pcc.getAntDeviceNumber(), pcc.getDeviceName());
			
			SensorHub.setBatteryValue(tracker, pccName, level);
		}
	}
	
	public void updateRssi(AntPluginPcc pcc, int rssi)
	{
		if (pcc != null)
		{
			String pccName = Device.formatAntName(pcc.getAntDeviceNumber(), pcc.getDeviceName());
			
			SensorHub.setSensorValue(tracker, pccName, rssi);
		}
	}
}
