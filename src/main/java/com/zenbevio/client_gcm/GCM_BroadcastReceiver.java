/*
 * Forwards each incoming GCM broadcast to GCM_IntentService in this app's package, starting it
 * under a wake lock so the device stays awake until that service finishes and releases the lock.
 */
package com.zenbevio.client_gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GCM_BroadcastReceiver extends WakefulBroadcastReceiver {
	public static final String LOGTAG = "GCM_BroadcastReceiver";
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		Log.d(LOGTAG," #NT# ################ onReceive");
		 ComponentName comp = new ComponentName(context.getPackageName(), 
                 GCM_IntentService.class.getName());
		 // The broadcast intent itself is retargeted at the service, so the service receives the
		 // original GCM extras unchanged.
		 startWakefulService(context, (intent.setComponent(comp)));
		 setResultCode(Activity.RESULT_OK);
	}
	
	protected ComponentName getGcmIntentServiceClassName(Context context, Intent intent) {
		
		 ComponentName comp = new ComponentName(context.getPackageName(), 
				 GCM_IntentService.class.getName());
		 
		 return comp;
		 
	}

}
