/*
 * Connects GCM registration and incoming pushes to Unity. The most recently constructed instance
 * is kept in a static field so GCM_IntentService can reach it, which means an instance must be
 * created before pushes can be forwarded. Registration ids are stored in the default shared
 * preferences, keyed by sender id. Registration runs on an AsyncTask, and its result is reported
 * to a named Unity game object via UnitySendMessage.
 */
package com.zenbevio.client_gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class GCM_Registrar
{
	public static final String LOGTAG = "GoogleMobileGCM_Reg";
	/**
	 * Each constructor call overwrites this, so getInstance returns the last instance created, or
	 * null before any exists.
	 */
	private static GCM_Registrar INSTANCE;
	private SharedPreferences preferences;
	private String listenerGameObjectName;
	private Context context;
	/**
	 * The registration task sets this to true after a success and to false after a failure.
	 */
	private boolean b =false;
	private String registrationId =""; 
	
	private String Mydir;
	private String MyFileName;

	public GCM_Registrar(Activity _activity)
	{
		Log.d(LOGTAG,"GCM_Registrar");
		INSTANCE =this;
		context = _activity;
		Log.d(LOGTAG,"GCM_Registrar 1");
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d(LOGTAG,"GCM_Registrar 2");
	}

	public static GCM_Registrar getInstance()
	{
		return INSTANCE;
	}

	public void  SetlistenerGameObjectName(String listenerGameObjName)
	{
		listenerGameObjectName=listenerGameObjName;
	}
	
	public void sendPushNotification(String message)
	{
		Log.d(LOGTAG, "UnitySendMessage ################################");
		// Delivers the push payload as a JSON string to the Unity game object named Notification.
		UnityPlayer.UnitySendMessage("Notification", "OnPushNotificationsReceived", message);
	}

	/**
	 * The sender id itself is the preference key. When no id is stored, the method returns ""
	 * rather than null.
	 */
	public String getRegistrationId(String senderId)
	{
		Log.d(LOGTAG, "getRegistrationId : senderId" + senderId);
		
		if (preferences.getString(senderId, null) == null)
		{
			Log.d(LOGTAG, "getRegistrationId : NULL");
			return "";
		}
		else
		{
			Log.d(LOGTAG, "getRegistrationId : " + preferences.getString(senderId, null));
			
			return preferences.getString(senderId, null);
		}
	}

	/**
	 * Passes the game object name as params[0] and the sender id as params[1]. Success sends the
	 * new id to OnRegisterPushSucceeded, and failure sends the exception message, or "", to
	 * OnRegisterPushFailed.
	 */
	public String registerInBackground(String GameObjectName, String senderId)
	{
		Log.d(LOGTAG, "registerInBackground");
		AsyncTask<String, Void, Void> registerTask = new AsyncTask<String, Void, Void>()
		{
			@Override
			protected Void doInBackground(String... params)
			{
				// registrationId is seeded with the sender id string. If register throws, it still
				// holds that same object, and the check below takes the failure branch.
				registrationId=params[1];
				String errorStr="";
				Log.d(LOGTAG, " #NT# registerInBackground" + params[0].toString()+" , "+params[1].toString());
				try
				{

					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					registrationId = gcm.register(params[1]);
				}
				catch (IOException e)
				{
					errorStr = e.getMessage();
				}

				if (!TextUtils.isEmpty(registrationId) && registrationId!=params[1])
				{
					b=true;
					// Saves the id under the sender id key, which is where getRegistrationId looks
					// for it.
					preferences.edit().putString(params[1], registrationId).commit();
					UnityPlayer.UnitySendMessage(params[0], "OnRegisterPushSucceeded", registrationId);
				}
				else
				{
					b=false;
					UnityPlayer.UnitySendMessage(params[0], "OnRegisterPushFailed", errorStr);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if(b){
					Log.d(LOGTAG, " #NT# registrationId: " + registrationId + ", b" + b);
				}
				else{
					Log.d(LOGTAG, " #NT# registrationId: " + registrationId + ", b" + b);
				}
					
			}
		};
		registerTask.execute(GameObjectName, senderId);
		
		 // execute returns at once, so this value comes from b as set by an earlier completed
		 // registration. The id from this call reaches the caller only through the Unity callback.
		 return b ? registrationId : "";
	}
	
	/**
	 * Deletes the file at a path relative to the external storage root and, if the delete worked,
	 * recreates it empty. The method returns whether the delete succeeded, so a missing file gives
	 * false and is not created. An IOException from createNewFile is printed, and true is still
	 * returned.
	 */
	public  static boolean clearFile (String path)
	{
	   boolean b = false;
	   try {
	      Log.d(LOGTAG, " #NT# inside clearFile");
	      File file = new File (Environment.getExternalStorageDirectory()+"/"+path);
	      b = file.delete();


	      /* In this part what I have added is that when you delete the same file it is not create in the same path again.. beside this code....
	       * You have to create that file again n then only it happen*/
	      if (b) {
	         File new_file = new File (Environment.getExternalStorageDirectory()+"/"+path);
	         new_file.createNewFile(); 
	      }
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	   return b;
	}
}
