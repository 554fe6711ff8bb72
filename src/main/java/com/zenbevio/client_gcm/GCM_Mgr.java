/*
 * Gives a Unity host activity two setup calls: a check that Google Play services can be used, and
 * a setter for the notification sound path that GCM_IntentService reads when it builds
 * notifications.
 */
package com.zenbevio.client_gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GCM_Mgr
{
	public static final String LOGTAG = "GoogleMobileGCM";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Activity activity;

	public GCM_Mgr(Activity _activity)
	{
		activity = _activity;
	}

	
	/**
	 * On a recoverable error, the Play services dialog is shown with request code 9000 so the
	 * activity can match its result. Otherwise the activity is finished. Both failure paths return
	 * false.
	 */
	public boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode == ConnectionResult.SUCCESS)
		{
			Log.d(LOGTAG, "checkPlayServices Success");
			return true;
		}
		else
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				activity.finish();
			}

			Log.d(LOGTAG, "checkPlayServices Fail");
			return false;
		}
	}
	
	/**
	 * The path is stored under the key and in the preferences file that GCM_IntentService reads.
	 * The method returns commit's result, which is true when the value was written.
	 */
	public boolean notificationSetting(String soundPath) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = activity.getSharedPreferences("saeed", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("notifeSoundPath", soundPath);
		return editor.commit();
		
}

}
