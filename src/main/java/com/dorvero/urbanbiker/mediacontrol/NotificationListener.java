/*
 * Notification listener service used here for two things: reporting whether the user has granted
 * this app notification access, and tracking the service's connection. isListenerEnabled checks
 * the app's package against the enabled listener packages. The static connected flag is set on
 * connect and cleared on disconnect, when a rebind of this component is also requested.
 */
package com.dorvero.urbanbiker.mediacontrol;

import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationManagerCompat;

import com.dorvero.urbanbiker.App;

import java.util.Set;

import app.log.DebugLog;

public class NotificationListener extends NotificationListenerService 
{	
	/**
	 * Static and volatile so it can be read from any thread without the service instance.
	 */
	protected volatile static boolean connected = false;
	
	
	
	public static boolean isListenerEnabled()
	{
		boolean ret = false;
		
		try
		{
			final Context context = App.getAppContext();
			
			Set<String> notificationListeners = NotificationManagerCompat.getEnabledListenerPackages(context);
			final String myPackgeName = context.getPackageName();
			
			// Returns false if any step throws, for example when no app context is available.
			ret = notificationListeners.contains(myPackgeName);
		}
		catch (Exception e)
		{
			DebugLog.logThrowable(e);
		}
		
		return ret;
	}	

	

    @Override
    public void onListenerConnected() 
    {
        connected = true;
        
        super.onListenerConnected();
    }


    @Override
    public void onListenerDisconnected() {
    	connected = false;
    	
        super.onListenerDisconnected();
        
        // Asks the system to bind this listener again after it drops the connection.
        NotificationListenerService.requestRebind(new ComponentName(this, NotificationListener.class));
    }
}
