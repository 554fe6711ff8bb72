/*
 * Rebuilds every download alarm recorded in the "uam.alarms" preferences whenever this receiver
 * gets a broadcast. Each stored JSON record is parsed back into the arguments that
 * UnityBridge.setDownloadAlarm originally received, and the alarm is set again as active.
 */
package info.pelrevan.uam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BootTrigger extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent startupIntent) {
		
		// Must be set first, because setDownloadAlarm takes AlarmManager and the preferences from
		// mContext. Here it runs with the receiver's context, not a Unity activity.
		UnityBridge.mContext = context;
		SharedPreferences sharedPref = context.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
		Map<String,?> alarms = sharedPref.getAll();
		// The same file also holds non-record values such as the integer download_limit. new
		// JSONObject on "300" throws JSONException, so such entries are logged and skipped. A
		// record that lacks any key is skipped the same way.
		for(Map.Entry<String, ?> entry : alarms.entrySet()){
		   try {
			JSONObject jo = new JSONObject(entry.getValue().toString());
			
				 String start_time = jo.getString("start_time");
				 String server_url = jo.getString("server_url");
				 String json_url = jo.getString("json_url");
				 String save_folder = jo.getString("save_folder");
				 int type_i = jo.getInt("type");
				 boolean prompt = jo.getBoolean("prompt");
				 boolean first_alarm = jo.getBoolean("first_alarm");
				 UnityBridge.DownloadType type;
				 // Type 1 maps to DATA_SET and any other value maps to CONTENT, matching the 1/2
				 // encoding written by setDownloadAlarm.
				 if(type_i == 1)
					 type = UnityBridge.DownloadType.DATA_SET;
				 else
					 type = UnityBridge.DownloadType.CONTENT;
				 	 
				 
			   // setDownloadAlarm cancels before setting and writes the record back under the same
			   // key, because the key comes from start_time and type. Re-arming therefore does not
			   // duplicate alarms or records.
			   UnityBridge.setDownloadAlarm(server_url, json_url, start_time, save_folder, true , type, first_alarm, prompt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
}
