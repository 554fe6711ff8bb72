/*
 * Handles GCM intents handed over by GCM_BroadcastReceiver, on the IntentService worker thread.
 * onHandleIntent sorts each intent by message type, and data messages go to onMessageReceived.
 * That method turns the extras into JSON, forwards them to Unity through the GCM_Registrar
 * instance when the app is in the foreground, and then always builds a status-bar notification.
 * Building the notification reads a counter and an optional sound path from the shared preferences
 * file that GCM_Mgr.notificationSetting writes, writes the latest message to external storage, and
 * briefly wakes the screen if it is off. The wake lock taken by the receiver is released after
 * handling, whichever branch ran.
 */
package com.zenbevio.client_gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCM_IntentService extends IntentService
{
	public static final String LOGTAG = "GCM_IntentService";

	public GCM_IntentService()
	{
		super("GCM_IntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d(LOGTAG," #NT# onHandleIntent Start");
		Bundle extras = intent.getExtras();
		
		// The intent is expected to carry extras; an empty bundle skips all handling, but the wake
		// lock is still released below.
		if (!extras.isEmpty())
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.d(LOGTAG, "ERROR " + extras.toString());
				onSendError();
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.d(LOGTAG, "DELETED " + extras.toString());
				// The service supplies the count of discarded messages as a string extra, which is
				// parsed to an int here only so it can be logged.
				onMessageDeleted(Integer.parseInt(intent.getStringExtra("total_deleted")));
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				Log.d(LOGTAG, "MESSAGE " + extras.toString());
				
				onMessageReceived(intent);
			}
		}
		Log.d(LOGTAG,"onHandleIntent End");
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	
	/**
	 * Copies every extra into a JSONObject under the same key. A key whose value put rejects is
	 * dropped, and the remaining keys are still copied.
	 */
	private JSONObject toJson(Bundle bundle)
	{
		JSONObject json = new JSONObject();

		for (String key : bundle.keySet())
		{
			try
			{
				json.put(key, bundle.get(key));
			}
			catch (JSONException e)
			{
			}
		}

		return json;
	}

	
	private void showNotificationAreaJsonObj(JSONObject jsonObj){
		Log.d(LOGTAG,"showNotificationAreaJsonObj");
		String sTitle = "";
		String sMsg = "";
		String campaigndate = "";
		String description="";
		String regIdFromWeb="";
	
		
		// Each getString throws if its key is absent. Because all five reads share one try, the
		// first missing key leaves that field and every later one as "". For example, a payload
		// without "campaigndate" leaves description and regIdFromWeb empty even if the payload has
		// them.
		try {
			sTitle = jsonObj.getString("title");
			sMsg = jsonObj.getString("message");
			campaigndate=jsonObj.getString("campaigndate");
			description=jsonObj.getString("description");
			regIdFromWeb=jsonObj.getString("regIdFromWeb");
		} catch (JSONException e) {
			e.getCause();
		}
		
	
		
		PackageManager pm = getPackageManager();
	    Intent ii;
	    ApplicationInfo applicationInfo;
		// Without this package's ApplicationInfo the method returns and no notification is posted.
		try {
			applicationInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		int icon = applicationInfo.icon;
		Log.d(LOGTAG,"description: " + description + ", campaigndate: " + campaigndate + ", description.equalsIgnoreCase(url): " + description.equalsIgnoreCase("url"));

		// The notification opens a web address only when description is "url" in any letter case
		// and campaigndate holds non-blank text; that text is then parsed as the Uri to view.
		if(description.equalsIgnoreCase("url") && campaigndate!=null && !campaigndate.trim().equals("")){
			Log.d(LOGTAG,"inside bbbbbbbbbbbbbbbbbbbbbbbbbbbb");
			ii = new Intent(Intent.ACTION_VIEW);
	    ii.setData(Uri.parse(campaigndate));
		        
		}else{
		    // Otherwise tapping the notification relaunches this app's launcher activity, with an
		    // extra marking that it was started from a notification.
		    ii = pm.getLaunchIntentForPackage(getPackageName());
		    ii.addCategory(Intent.CATEGORY_LAUNCHER);
		    // A timestamped action makes each launch intent differ under Intent.filterEquals, so
		    // the PendingIntents of separate notifications are not merged.
		    ii.setAction("actionstring" + System.currentTimeMillis());
		     ii.putExtra("startFromNotife", true);
		}
		
		
		// Masking keeps the low 28 bits of the clock, so after the cast the request code is always
		// between 0 and 268435455. For example, 0x18F00000001 becomes 0x0000001, which is 1.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		Log.d(LOGTAG,"UniqueId "+ "00000");
		
		
		// Because the request code changes on almost every call, FLAG_UPDATE_CURRENT only
		// refreshes extras on a matching PendingIntent and does not overwrite the intent of an
		// earlier notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, iUniqueId, ii, 
	                                                                PendingIntent.FLAG_UPDATE_CURRENT);
	        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	        if(notificationManager!=null)
	        {
	         	
	        	
	        	// The small icon is looked up by resource name; getIdentifier returns 0 when no
	        	// drawable named ic_launcher exists.
	        	int MyNotifedrawableID = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());	        	
	        	 
	        	// This is the same preferences file that GCM_Mgr.notificationSetting writes. It
	        	// holds the notification counter and the optional sound path.
	        	SharedPreferences prefs = this.getSharedPreferences("saeed", MODE_PRIVATE);
	        	// The counter starts at 0 and is used as the notify id, so each notification gets
	        	// its own id and does not replace the previous one.
	        	int notificationNumber= prefs.getInt("notificationNumber", 0);
	        	
	        	
	        	
	            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
          bigTextStyle.setBigContentTitle(sTitle);
          bigTextStyle.bigText(sMsg);
          
	            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
	            notificationBuilder.setSmallIcon(MyNotifedrawableID);
	            notificationBuilder.setContentTitle(sTitle);
	            notificationBuilder.setContentText(sMsg);
	                
	                
	                notificationBuilder.setAutoCancel(true);
	                notificationBuilder.setContentIntent(contentIntent);
	                notificationBuilder.setStyle(bigTextStyle);
	                // The pattern alternates off and on durations in milliseconds, starting with a
	                // delay: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
	                notificationBuilder.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000});
	                // The blue LED blinks on for 3000 ms and off for 3000 ms.
	                notificationBuilder.setLights(Color.BLUE, 3000, 3000);
	                 
	                 	                
	                String notifeSoundPath = prefs.getString("notifeSoundPath", null);
	                // A stored sound path is used as a file Uri. With no stored path, the sound is
	                // the raw resource named notife in this package.
	                notificationBuilder.setSound(notifeSoundPath != null ? Uri.fromFile(new File(notifeSoundPath))
	                        : Uri.parse("android.resource://" + getPackageName() + "/raw/notife"));
	                
	                Log.i(LOGTAG, "sTitle: " + sTitle + ", sMsg: " + sMsg+ ", (sTitle.equals() || sTitle == null): " + (sTitle.equals("") || sTitle == null) + ", (sMsg.equals() || sMsg == null): "+ (sMsg.equals("") || sMsg == null));
	                if( (sTitle.equals("") || sTitle==null) && (sMsg.equals("") || sMsg==null) ){
	                	Log.i(LOGTAG, "We have Empty notife, probably from localNotife");
	                }else{
	                	// The message is saved to external storage before the notification is
	                	// posted.
	                	writeToFile(sMsg);
	                	
	                	
	                	notificationManager.notify(notificationNumber , notificationBuilder.build());
	                }
	                
	                
	    		    SharedPreferences.Editor editor = prefs.edit();
	    		    // The counter is advanced on every call, including calls that post nothing,
	    		    // and commit writes it synchronously before the method continues.
	    		    editor.putInt("notificationNumber", notificationNumber+1);
	               
                    editor.commit();
	        	
	        	
	        	
    	        	PowerManager  pManager = (PowerManager)this.getSystemService(this.POWER_SERVICE);
    	        	boolean isScreenOn = pManager.isScreenOn ();
    	        	Log.e ("screen on.................................", ""+isScreenOn);  
    	        	// When the screen is off, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns it
    	        	// on, and a partial lock keeps the CPU running. Each lock is taken with a
    	        	// 10000 ms timeout, so it releases itself after 10 seconds.
    	        	if (!isScreenOn)
    	             {
    	                 @SuppressWarnings("deprecation")
						PowerManager.WakeLock wl = pManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |  PowerManager.ON_AFTER_RELEASE,"MyLock");
    	                 wl.acquire(10000);
    	                 PowerManager.WakeLock wl_cpu = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyCpuLock");
    	                 wl_cpu.acquire(10000);
    	             };
    	             
	        	
	        	
	        }
	}
	
	
	private boolean isAppOnForeground2222222() {
        Log.d(LOGTAG,"isForeground");
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        String pk = getPackageName();

        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = list.iterator();
        RunningAppProcessInfo ra;
        
        while (i.hasNext()) {
            ra = i.next();

            if (ra.processName.equals(pk)
                    && ra.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the app process is in the foreground.
     */
    private boolean isForeground() {
        // getRunningAppProcesses can return null, which is reported as not in the foreground. A
        // process matches only if its name equals the package name, so only the app's main process
        // counts.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> tasks = manager.getRunningAppProcesses();
        
        if(null == tasks){
        	Log.d(LOGTAG,"appProcesses == null, return false");
            return false;
        }
        
        String packageName = this.getPackageName();
        Log.d(LOGTAG,"packageName: " + packageName);
        
        for(RunningAppProcessInfo appProcess : tasks){
        	Log.d(LOGTAG,"appProcess.processName: " + appProcess.processName + " , packageName: " + packageName +" , IMPORTANCE_FOREGROUND: " + String.valueOf(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        	if(appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)){
        		
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		 Log.d(LOGTAG,"00000000000");
        		Log.d(LOGTAG,"return true");
                return true;
            }
        }
        Log.d(LOGTAG,"End of function, return false");
        return false;
    }	
	
	/**
	 * Send errors are only logged; nothing is retried.
	 */
	private void onSendError()
	{
		Log.d(LOGTAG, "onSendError");
	}

	/**
	 * Only logs how many messages the service discarded.
	 */
	private void onMessageDeleted(int total)
	{
		Log.d(LOGTAG, "onMessageDeleted total: " + Integer.toString(total));
	}
	
	private void onMessageReceived(Intent intent)
	{
		Log.d(LOGTAG," #NT# onMessageReceived");
		// Extract message fields from the intent
		Bundle extras = intent.getExtras();
		// The extras are converted twice: once to a JSON string for Unity and once to an object
		// for building the notification.
		String msgString = toJson(extras).toString();
		JSONObject JsonObj = toJson(extras);
		
			if(isForeground()){
				
				Log.d(LOGTAG,"isForeground " + String.valueOf(isForeground()));
				// getInstance is null until a GCM_Registrar has been constructed; in that case the
				// Unity forwarding is skipped and only the notification follows.
				if (GCM_Registrar.getInstance() != null)
					GCM_Registrar.getInstance().sendPushNotification(msgString);
				
				 Log.d(LOGTAG,"00000000000");
			 Log.d(LOGTAG,"00000000000");
			
			}
		
		// The notification is built whether or not the app is in the foreground.
		showNotificationAreaJsonObj(JsonObj);
		
	}


/**
 * Writes a message into a fixed folder under the external storage root, creating the folder if
 * needed. An existing file is deleted and recreated first, so the file only ever holds the latest
 * message. An IOException is logged and not rethrown, so a failed write does not stop the
 * notification.
 */
private void writeToFile(String _message) {
    try {
    	
    	File SMG_Notife_Directory = new File(Environment.getExternalStorageDirectory().toString() + "/" +"SMG_Notife");
    	
    	if (!SMG_Notife_Directory.exists()) {
    		Log.i("login activity", " #NT# Dir not found => i create it");
    		
    		   SMG_Notife_Directory.mkdirs();
    	}
    	
    	File messageFile = new File(SMG_Notife_Directory , "message_movaffagh.txt");
    	
    	if(!messageFile.exists()){ 
    		Log.i("login activity", " #NT# FFFFFile not found => i create it");
    		messageFile.createNewFile();
    		
    	}else{
    		Log.i("login activity", " #NT# FFFFFile FFFFFFFFound => i delete and recreate it");
    		messageFile.delete();
    		messageFile.createNewFile();
    	}
    	
    	
    	
    	
    	BufferedWriter output = new BufferedWriter(new FileWriter(messageFile));
    	try {
    		output.write(_message);
    	} finally {
    		// Closing in finally flushes the buffered text and releases the file even if write
    		// throws.
    		output.close();
    	}
    	
    }
    catch (IOException e) {
    	Log.e("login activity", " #NT# File not found: " + e.toString());
    }  
 }
	
	
private String readFromFile() {
    	String MyFileName = null;
    	String Mydir = null;
    	
    	Mydir = Environment.getExternalStorageDirectory().toString()
    			+ "/" +"RegID_SMG";

    	String[] separated = getPackageName().toString().split("\\.");
    	MyFileName = separated[2]+ ".txt";
    	
    	
    	File file = new File(Mydir, MyFileName);
    	StringBuilder text = new StringBuilder();
    	
    	try {
    	    BufferedReader br = new BufferedReader(new FileReader(file));
    	    String line;

    	    while ((line = br.readLine()) != null) {
    	        text.append(line);
    	    }
    	    br.close();
    	}
    	catch (IOException e) {
    		Log.e("login activity", " #NT# File not found: " + e.toString());
    		return "error";
    	}
    	Log.e("login activity", " #NT# reading redID: " + text.toString() );
    	return text.toString();
    }

}
