/*
 * Starts the recording service whenever this alarm's broadcast arrives, and cancels that alarm on
 * request.
 */
package com.dorvero.urbanbiker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


/**
 * The alarm that wakes the recording service; stopping the receiver cancels it.
 */
public class ReceiverAlarm extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ServiceMain.startServiceNow(context);
	}

	private static PendingIntent getIntent(Context context)
	{
		// Request code 0 and an explicit intent to this class identify the alarm; cancel only
		// removes an alarm set with an equal PendingIntent.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, ReceiverAlarm.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void cancelAlarm(Context context)
	{
		// A null context or a missing alarm service leaves the alarm as it is.
		if (context != null)
		{
			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null)
			{
				alarmManager.cancel(getIntent(context));
			}
		}
	}
}
