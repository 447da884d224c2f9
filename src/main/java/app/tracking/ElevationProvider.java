/*
 * Fetches the ground elevation for a location from the online elevation service and caches the
 * latest value. A fetch starts only when requestElevation moves the state from not initialized
 * (-1) to updating (1). The posted response callback then stores the value and sets 0, or sets 2
 * when nothing could be parsed, while a network error sets 0 without touching the value.
 * getElevation hands out the value only in state 0 and resets everything once OVERDUE_TIMEOUT_MS
 * has passed since the request stamp. shouldRetry measures its windows from the same stamp, and a
 * single reentrant lock guards the state changes.
 */
package app.tracking;

import android.location.Location;

import app.collect.JsonHelper;
import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.integral.Smoothing;
import app.log.DebugLog;
import app.map2.MapLayers;
import app.prefs.Prefs;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorvero.urbanbiker.Constants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lib.sublimis.utils.MyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElevationProvider
{
	/**
	 * All three timeouts are built with secondsToNanos and compared by isExpired against
	 * lastUpdateTime, which initTime fills from MyUtils.getTimeNanos.
	 */
	public static final long RETRY_INTERVAL_MS = UnitConverter.secondsToNanos(10);
	public static final long FIRST_REQUEST_DELAY_MS = UnitConverter.secondsToNanos(30);
	public static final long OVERDUE_TIMEOUT_MS = UnitConverter.secondsToNanos(45);
	
    private final Lock lock;

    /**
     * Set once by initFromLocation and cleared by reset; response callbacks ignore results that
     * arrive while it is false.
     */
    private volatile boolean ready;
    //
    // -1 - Not initialized
    //  0 - Working, valid elevation
    //  1 - Updating
    //  2 - Error
    private final AtomicInteger state;
    
	/**
	 * Start of the current request cycle; Long.MIN_VALUE marks it unset, so initTime stamps it
	 * only once per cycle.
	 */
	private final AtomicLong lastUpdateTime;
	private volatile Double elevation;

	/**
	 * Starts false and changes only in refreshEnabled, so in test mode it stays false and no
	 * request is ever made.
	 */
	private final AtomicBoolean enabled;
	private volatile String apiKey;
	private final AtomicReference<StringRequest> pendingRequest;

	
	public ElevationProvider()
	{
		super();
		
		this.lock = new ReentrantLock();

		this.ready = false;
		this.state = new AtomicInteger(-1);
		
		this.lastUpdateTime = new AtomicLong(Long.MIN_VALUE);
		this.elevation = null;
		
		this.enabled = new AtomicBoolean(false);
		this.apiKey = null;
		this.pendingRequest = new AtomicReference<StringRequest>(null);
	}
	
	private void initFromLocation(final Location loc)
	{
		// Double-checked: the unlocked read of the volatile flag skips the lock after setup, and
		// the second check under the lock keeps two threads from both running it.
		if (!ready)
        {
            ThreadUtils.lockSafe(lock);

            try
            {
            	if (!ready)
            	{
                    // Clear ALTITUDE_LAST if the location is far from the saved point
            		if ((null != loc) && TrackingManager.isFarFromLastLocation(loc))
            		{
            			Prefs.clearAltitudeLast();
            		}
            		
            		// Preferences are reread only here, so a changed setting takes effect after
            		// the next reset.
            		refreshEnabled();
            		
                    ready = true;
            	}
            } 
            finally
            {
                ThreadUtils.unlockSafe(lock);
            }
        }
	}
	
	private void initTime()
    {
        // Same double-checked pattern; later calls keep the first stamp of a cycle until reset
        // restores Long.MIN_VALUE.
        if (lastUpdateTime.get() == Long.MIN_VALUE)
        {
            ThreadUtils.lockSafe(lock);

            try
            {
                if (lastUpdateTime.get() == Long.MIN_VALUE)
                {
                    lastUpdateTime.set(MyUtils.getTimeNanos());
                }
            } 
            finally
            {
                ThreadUtils.unlockSafe(lock);
            }
        }
    }
    
    private boolean isExpired(long timeout)
    {
        boolean res = true;
        
        ThreadUtils.lockSafe(lock);

        try
        {
            res = MyUtils.isTimeElapsed(lastUpdateTime.get(), timeout);
        } 
        finally
        {
            ThreadUtils.unlockSafe(lock);
        }
        
        return res;
    }
	
	// Parses the elevation of the first result in an elevation API response
	public static Double parseElevation(JSONObject jsonRoot)
	{
		Double elevation = null;
		// Fallback passed to getDoubleOr when the first result has no elevation; the number is
		// kept only if Smoothing.isValid accepts it, otherwise null is returned.
		final double NA = -8.900295434028806e-308;
		
		if (null != jsonRoot)
		{
			// Only the first entry of results is read, so a response with several points yields
			// just its first elevation.
			final JSONArray jsonResults = 
					JsonHelper.getJsonArray(jsonRoot, "results");
			
			if (null != jsonResults)
			{
				final JSONObject firstPoint = 
						JsonHelper.getJsonObjectAt(jsonResults, 0);
				
				final double chainedElevation = 
						JsonHelper.getDoubleOr(firstPoint, "elevation", NA);
				
				if (Smoothing.isValid(chainedElevation))
				{
					elevation = chainedElevation;
				}
			}
		}
		
		return elevation;
	}
    
    private void loadApiKey()
    {
    	// The key is reloaded on every fetch, so a changed key is used without a reset.
    	MapLayers.refresh();
		apiKey = MapLayers.getSpareKeyTwo();
    }
    
    public static Double parseElevationJson(String json)
    {
    	Double elevation = null;
    	
    	if (MyUtils.isNotEmpty(json))
    	{
    		elevation = parseElevation(JsonHelper.parseJson(json));
    	}
    	
    	return elevation;
    }
    
    protected final void refreshEnabled()
    {
		if (! Constants.isTestMode())
		{
			enabled.set(Prefs.getOnlineElevationEnable());
		}
    }
	
	protected void cancelPending()
	{
		setPendingRequest(null);
	}
	
	public void requestElevation(final Location loc)
	{
	    // The lock is reentrant, which lets initFromLocation, initTime and the callbacks' nested
	    // checks lock it again while it is held here.
	    ThreadUtils.lockSafe(lock);

		try
		{
			initFromLocation(loc);
			
			if (isEnabled())
			{
				// Only the caller that moves the state from -1 to 1 issues a fetch. In states 0, 1
				// and 2 this call does nothing, so state 2 lasts until an explicit reset, and
				// state 0 until that or the overdue reset in getElevation.
				if (state.compareAndSet(-1, 1))
				{
				    // Stamps the request time that getElevation and shouldRetry measure from,
				    // unless this cycle already has one.
				    initTime();
				    
                    if (!fetchElevation(loc, 
                            new MyUtils.ResultCallback<Double>()
                            {
                                @Override
                                public void onResult(Double result)
                                {
                                    ThreadUtils.lockSafe(lock);

                                    try
                                    {
                                        if (ready)
                                        {
                                            if (null != result)
                                            {
                                                elevation = result;
                                                state.set(0);
                                                
                                                DebugLog.logToFileIfDebug("ELE: " + MyUtils.formatNumber(result) + " m");
                                            }
                                            else
                                            {
                                                // A null result means the response held no valid
                                                // elevation.
                                                state.set(2);
                                                
                                                DebugLog.logToFile("ELE: Error NULL"); 
                                            }
                                        }
                                    } 
                                    finally
                                    {
                                        ThreadUtils.unlockSafe(lock);
                                    }
                                }
                            }, 
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ThreadUtils.lockSafe(lock);

                                    try
                                    {
                                        if (ready)
                                        {
                                            // A network error returns to state 0 with elevation
                                            // unchanged, so getElevation keeps returning the
                                            // previous value, or null if none was parsed, until
                                            // the overdue reset.
                                            state.set(0);
                                        }
                                    } 
                                    finally
                                    {
                                        ThreadUtils.unlockSafe(lock);
                                    }
                                }
                            }))
                    {
                        // When nothing was queued (no Pro license, no location, no key or no
                        // request queue), the state goes back to -1 so that a later call can try
                        // again.
                        state.set(-1);
                    }				    
				}
			}
		}
		finally
		{
		    ThreadUtils.unlockSafe(lock);
		}
	}
	
	public Double getElevation()
	{
		// Reset if overdue
        if (state.get() == 0)
        {
            ThreadUtils.lockSafe(lock);

            try
            {
                // The state is reread under the lock because another thread may reset in between.
                // Example: a fetch stamped at 0 s succeeds; a call 50 s later finds the stamp
                // older than OVERDUE_TIMEOUT_MS, so it resets, restamps at 50 s and returns null.
                if (state.get() == 0 && isExpired(OVERDUE_TIMEOUT_MS))
                {
                    reset();
                    initTime();
                    
                    DebugLog.logToFileIfDebug("ELE: Overdue reset");
                }
            } 
            finally
            {
                ThreadUtils.unlockSafe(lock);
            }
        }
        
        // Return
        if (state.get() == 0)
        {
            ThreadUtils.lockSafe(lock);
            
            try
            {
                return state.get() == 0 ? elevation : null;
            } 
            finally
            {
                ThreadUtils.unlockSafe(lock);
            }
        }
        
        return null;
	}
	
	public boolean isEnabled()
	{
		return enabled.get();
	}
	
	protected void setPendingRequest(final StringRequest req)
	{
		// getAndSet tracks only the newest request; the one it replaces is cancelled so that its
		// response is not delivered.
		StringRequest oldRequest = pendingRequest.getAndSet(req);
		
		if (null != oldRequest)
		{
			oldRequest.cancel();
		}
	}
	
	public void reset()
	{
		ThreadUtils.lockSafe(lock);

		try
		{
			// Cancelling first keeps the outstanding request from delivering after the fields
			// below are cleared.
			cancelPending();
			
			ready = false;
			state.set(-1);
			elevation = null;
			lastUpdateTime.set(Long.MIN_VALUE);
		}
		finally
		{
		    ThreadUtils.unlockSafe(lock);
		}
	}
	
	protected boolean fetchElevation(final Location loc, 
	        final MyUtils.ResultCallback<Double> callback, final Runnable onError)
	{
	    boolean res = false;
        
        // Null skips the distance check but still runs the one-time setup, so enabled is loaded if
        // ready is false.
        initFromLocation(null);
        
        loadApiKey();
        
        if (LicenseManager.hasProOrAbove() && (null != loc) && MyUtils.isNotEmpty(apiKey))
        {
            // Latitude and longitude go in as one comma-separated pair formatted to 8 decimals.
            final String args = "locations=" +
        		    MyUtils.formatDecimal(loc.getLatitude(), 8) + "," + 
                    MyUtils.formatDecimal(loc.getLongitude(), 8);
            
            final String urlTemplate = 
                    "https://maps.googleapis.com/maps/api/elevation/json?{params}&key={apikey}";
            
            final String urlPrepared = urlTemplate
                    .replace("{apikey}", apiKey)
                    .replace("{params}", args);
            
            final StringRequest request = new StringRequest(
                    Request.Method.GET, 
                    urlPrepared,
                    new OneShotListener<String>() 
                    {
                        @Override
                        public void onResponse(final String response) 
                        {
                            super.onResponse(response);
                            
                            // Parsing and the callback run through TrackingManager.postImmediate
                            // rather than inside the Volley listener.
                            TrackingManager.postImmediate(new Runnable() 
                            {
                                public void run()
                                {
                                    Double elev = parseElevationJson(response);
                                    
                                    if (null != callback)
                                    {
                                        callback.onResult(elev);
                                    }
                                }
                            });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) 
                        {
                            TrackingManager.postImmediate(new Runnable() 
                            {
                                public void run()
                                {
                                    ThreadUtils.runSafe(onError);
                                } 
                            });
                        }
            });

            // Without a queue the request is neither tracked nor sent, and the false result tells
            // requestElevation to revert to state -1.
            RequestQueue requestQueue2 = TrackingManager.getRequestQueue2();
            
            if (null != requestQueue2)
            {
                setPendingRequest(request);
                requestQueue2.add(request);
                
                res = true;
            }
        }
        
        return res;
	}
	
	public boolean shouldRetry()
	{
	    boolean res = false;
	    
	    // Stamps the time if it is unset, so the FIRST_REQUEST_DELAY_MS window counts from the
	    // first call here or to requestElevation.
	    initTime();
	    
        ThreadUtils.lockSafe(lock);

        try
        {
            if (isEnabled())
            {
                // States 0 and 2 fall through to false. Example with the stamp at 0 s: in state 1
                // the answer is true until RETRY_INTERVAL_MS (10 s) has elapsed, then false; in
                // state -1 it is true for FIRST_REQUEST_DELAY_MS (30 s), unless a recording is
                // being resumed, which makes it false at once.
                switch(state.get())
                {
                case 1: // Updating
                    
                    res = !isExpired(RETRY_INTERVAL_MS);
                    
                    break;
                    
                case -1: // Not initialized
                    
                    if (! TrackingManager.shouldResumeRecording())
                    {
                        res = !isExpired(FIRST_REQUEST_DELAY_MS);
                    }
                    
                    break;
                }
            } 
        } 
        finally
        {
            ThreadUtils.unlockSafe(lock);
        }
	    
	    return res;
	}
}
