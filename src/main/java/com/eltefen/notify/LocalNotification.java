/*
 * Schedules and cancels alarms that deliver NotificationReceiver broadcasts, using the current
 * Unity activity's application context. The key passed in is also the PendingIntent request code.
 * Scheduling again with the same key therefore updates the earlier intent's extras through
 * FLAG_UPDATE_CURRENT, and cancelNotification with that key stops that alarm.
 * cancelAllNotification removes notifications already shown, not alarms still pending.
 */
package com.eltefen.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification
{
	public void sendNotification(String ticker, String title, String message, long unixtime, int primary_key)
	{
		Log.i("Unity","SendNotificationStart");

		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		Intent intent = new Intent(context, NotificationReceiver.class);
    	intent.putExtra( "TICKER", ticker);
    	intent.putExtra( "TITLE", title );
    	intent.putExtra( "MESSAGE", message );
    	intent.putExtra( "PRIMARY_KEY", primary_key );

		Log.i("Unity","System.currentTimeMillis = " + System.currentTimeMillis());

	 	Calendar calendar = Calendar.getInstance();
	 	// The value is read as milliseconds since the epoch, so a seconds count of 60 would fire
	 	// 60 ms after the epoch, which is at once.
	 	calendar.setTimeInMillis( unixtime );
		Log.i("Unity","UnixTime = " + calendar.getTimeInMillis());

		PendingIntent sender = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	public void cancelNotification( int primary_key )
	{
		Log.i("Unity","START cancelNotification()");
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		Log.i("Unity","START cancelNotification() Step 1 primary_key = " + primary_key);

	    Intent intent = new Intent(context, NotificationReceiver.class);
	    // Intent matching ignores extras, so a bare intent with the same receiver and request code
	    // finds the scheduled alarm.
	    PendingIntent sender = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
	    am.cancel(sender);
	    sender.cancel();
	}
	public void cancelAllNotification()
	{
		Log.i("Unity","START cancelNotification()");
		Activity activity = UnityPlayer.currentActivity;

		Log.i("Unity","START cancelNotification() Step 1");
		// This clears only this app's posted notifications, and leaves scheduled alarms in place.
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
