/*
 * Schedules a one-shot local notification through AlarmManager and, when that alarm's broadcast
 * comes back to this receiver, hands the title and message to GCM_IntentService. SendMsg and
 * cleanAlarm both build a broadcast PendingIntent for this class with request code 0.
 * PendingIntent matching ignores extras, so a second SendMsg replaces the pending alarm instead of
 * adding one, and cleanAlarm cancels whichever alarm is pending.
 */
package com.zenbevio.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zenbevio.client_gcm.GCM_IntentService;

public class LocalNotification extends BroadcastReceiver
{
	public static final String LOGTAG = "LocalNotification";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOGTAG, "onReceive");
		// shown the way a push message is shown
		Intent notife = new Intent(context, GCM_IntentService.class);
		notife.putExtra("title", intent.getStringExtra("title"));
		notife.putExtra("message", intent.getStringExtra("message"));
		context.startService(notife);
	}
	
	/**
	 * Uses UnityPlayer.currentActivity as the Context, so it needs a live Unity activity.
	 * FLAG_UPDATE_CURRENT puts the new title and message into the existing PendingIntent.
	 */
	public void SendMsg(String title, String message, int secondsFromNow)
	{
		Context context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, LocalNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The 1000L literal makes the product a long: 90 seconds gives now plus 90000 ms.
		// RTC_WAKEUP wakes the device at that wall-clock time.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + secondsFromNow * 1000L, pendingIntent);
	}
	
	public void cleanAlarm()
	{
		Context context = UnityPlayer.currentActivity;
		// Flag 0 returns the PendingIntent that matches the one from SendMsg, because extras are
		// not compared. Cancelling it removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocalNotification.class), 0);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
	}
}
