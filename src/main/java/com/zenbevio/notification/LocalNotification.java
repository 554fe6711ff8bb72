package com.zenbevio.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotification extends BroadcastReceiver
{
	public static final String LOGTAG = "LocalNotification";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		
	}
	
	public void SendMsg(String title, String message, int secondsFromNow)
	{
		
	}
	
	public void cleanAlarm()
	{
	
	}
}
