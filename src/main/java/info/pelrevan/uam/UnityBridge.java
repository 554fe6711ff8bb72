/*
 * Static entry points around one shared Context, mContext, which must be set before any call. They
 * schedule daily repeating alarms that start DownloadAlarmReviever, and record each alarm as JSON
 * in the "uam.alarms" preferences so BootTrigger can re-arm them and clearAll can cancel them. The
 * same preferences file holds the download limit and prompt text that the service reads. The
 * remaining methods are small dialog and file helpers, with file paths relative to external
 * storage.
 */
package info.pelrevan.uam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge {
	
	/**
	 * Shared with BootTrigger and DownloadAlarmReviever. showAlert and the download prompt cast it
	 * to Activity.
	 */
	public static Context mContext;
	/**
	 * Stored as 1 for DATA_SET and 2 for CONTENT in both the Intent extras and the preference
	 * records.
	 */
	public enum DownloadType {DATA_SET,CONTENT}
	
	/**
	 * Dataset alarms always pass prompt as false.
	 */
	public static void setDatasetDownloadAlarm(String serverUrl, String jsonUrl, String startTime, String saveFolder, boolean active, boolean first_alarm)
	{
		setDownloadAlarm( serverUrl,  jsonUrl,  startTime, saveFolder, active, DownloadType.DATA_SET , first_alarm, false);
	}
	
	
	public static void setContentDownloadAlarm(String serverUrl, String jsonUrl, String startTime,String saveFolder, boolean active, boolean first_alarm, boolean prompt)
	{
		setDownloadAlarm( serverUrl,  jsonUrl,  startTime, saveFolder, active, DownloadType.CONTENT , first_alarm, prompt);
	}
	
	
	
	@SuppressLint("SimpleDateFormat")
	public static void setDownloadAlarm(String serverUrl, String jsonUrl, String startTime, String saveFolder, boolean active, DownloadType type, boolean first_alarm, boolean prompt)
	{
		Log.d("uam", "set download alarm called");
		Log.d("uam", serverUrl + "," + jsonUrl + "," + startTime + "," + saveFolder);
		// Only hours and minutes are parsed, for example "06:00". A string in another format is
		// logged and nothing changes.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date date;
		try {
			 date = sdf.parse(startTime);
		
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("uam", "incorect time format: "+ startTime);
			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// Both values are seconds since local midnight at minute precision. Now 22:30 is 81000 and
		// target 06:00 is 21600. The target is earlier, so delta = 86400 + 21600 - 81000 = 27000
		// seconds, which is 7.5 hours.
		long now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE)*60;
		long target = date.getHours() *3600 + date.getMinutes()*60;
		long delta;
		if(target >= now)
			delta = target - now;
		else
			delta = 86400+target - now;
		
		// Subtracts a random 0 to 3540 seconds, so the alarm fires up to 59 minutes before
		// startTime. If delta was smaller than that, the result can be negative and the first
		// trigger lands in the past.
		delta = (long) (delta - Math.random() * 3540);
		Log.d("uam",""+delta);
		
		AlarmManager alarmMgr;
		alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(mContext, DownloadAlarmReviever.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("serverUrl", serverUrl);
		intent.putExtra("JsonUrl", jsonUrl);
		intent.putExtra("SaveFolder", saveFolder);
		intent.putExtra("type", (type==DownloadType.DATA_SET)?1:2);
		intent.putExtra("first_alarm", first_alarm);
		intent.putExtra("prompt", prompt);
				
		// Start time and type produce the key: 06:00 DATA_SET gives 21600*10+1 = 216001. Two
		// alarms with the same time and type share this code, so the later call replaces the
		// earlier one even when the URLs differ.
		int requesetCode = (int) target*10 + (type==DownloadType.DATA_SET?1:2);
		
		// Flag 0 and matching that ignores extras mean this PendingIntent equals any earlier one
		// with the same request code. The cancel therefore removes the previous alarm before it is
		// set again.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, requesetCode, intent, 0);
		alarmMgr.cancel(pendingIntent);
		if(active)
		{
			// First fires delta seconds from now, then about once a day.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000*delta, AlarmManager.INTERVAL_DAY, pendingIntent);
					
			SharedPreferences sharedPref = 
					mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
		
			JSONObject jo = new JSONObject();
			try {
				jo.put("server_url", serverUrl);
				jo.put("json_url", jsonUrl);
				jo.put("start_time", startTime);
				jo.put("save_folder", saveFolder);
				jo.put("type", (type==DownloadType.DATA_SET)?1:2);
				jo.put("first_alarm", first_alarm);
				jo.put("prompt", prompt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Keyed by request code, which is the record BootTrigger and clearAll read back.
			editor.putString(String.valueOf(requesetCode), jo.toString());
			editor.commit();
		}
		else
		{
			SharedPreferences sharedPref = 
					mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
		
			// An inactive call only cancels the alarm and deletes its record.
			editor.remove(String.valueOf(requesetCode));
			editor.commit();	
		}
		
		Log.d("uam", "reached here");
		
	}
	
	
	//clears all alarms set by us
	public static void clearAll()
	{
		SharedPreferences sharedPref = mContext.getSharedPreferences("uam.alarms",Context.MODE_PRIVATE);
		Map<String,?> alarms = sharedPref.getAll();
		// Entries that are not alarm records throw JSONException and are skipped, so the download
		// limit and prompt text survive.
		for(Map.Entry<String, ?> entry : alarms.entrySet()){
		   try {
			JSONObject jo = new JSONObject(entry.getValue().toString());
				 String start_time = jo.getString("start_time");
				 String server_url = jo.getString("server_url");
				 String json_url = jo.getString("json_url");
				 String save_folder = jo.getString("save_folder");
				 int type_i = jo.getInt("type");
				 boolean first_alarm = jo.getBoolean("first_alarm");
				 DownloadType type;
				 if(type_i == 1)
					 type = DownloadType.DATA_SET;
				 else
					 type = DownloadType.CONTENT;
				 
				 // active=false cancels the alarm and removes its record. The prompt value does
				 // not matter because it is not part of the request code.
				 UnityBridge.setDownloadAlarm(server_url, json_url, start_time, save_folder, false , type, first_alarm, false);
			   Log.d("uam", "alarm "+ start_time +" cleared");
			} catch (JSONException e) {

				Log.d("uam",e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public static void showAlert(String title, String message)
	{
		Log.d("uam", "show alert started");
		final String p_title = title;
		final String p_messString = message;
		((Activity)mContext).runOnUiThread(new Runnable() {
	        public void run() {
	              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				 
					// set title
					alertDialogBuilder.setTitle(p_title);
		 
					// set dialog message
					alertDialogBuilder
						.setMessage(p_messString)
						.setNeutralButton("تایید",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								
							}
						  });
		 
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
		 
						// show it
						alertDialog.show();
					
	        }
		});
	}

    public static void setDownloadLimit(int limit_megabytes)
    {
    	// Stored in megabytes in the same file as the alarm records. The service multiplies it by
    	// 1,000,000 when it checks folder size.
    	SharedPreferences sharedPref = mContext.getSharedPreferences("uam.alarms",Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putInt("download_limit", limit_megabytes);
		editor.commit();	
		
		Log.d("uam", "downlaod limit set");
    }
    
    public static void setDownloadPromptText(String prompt_text)
    {
    	SharedPreferences sharedPref = mContext.getSharedPreferences("uam.alarms",Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putString("download_prompt_text", prompt_text);
		editor.commit();	
    }
    
    public static String getDownloadPromptText()
    {
    	// Falls back to empty text when no prompt was stored or the preferences cannot be read.
    	String promptText = "";
		String error_message = "";
		try
		{
			SharedPreferences sharedPref = mContext.getSharedPreferences("uam.alarms",Context.MODE_PRIVATE);
			promptText = sharedPref.getString("download_prompt_text", error_message);
		}
		catch(Exception e)
		{
		}
		return promptText;
    }

    public static int getDownloadLimit()
    {
		// 300 MB is returned when no limit was stored or the read fails.
		int limit = 300;
		
		try
		{
			SharedPreferences sharedPref = mContext.getSharedPreferences("uam.alarms",Context.MODE_PRIVATE);
			limit = sharedPref.getInt("download_limit", limit);
		}
		catch(Exception e)
		{
		}
		return limit;
    }
    
    public static String getFileContents(String path)
	{
    	// Paths are relative to the external storage root. A missing file or a read error returns
    	// empty text.
    	File file = new File(Environment.getExternalStorageDirectory() + "/" + path );
        //Read text from file
        StringBuilder text = new StringBuilder();
        
    	try {
    		if(!file.exists())
	    		return "";
    			 
	        BufferedReader br = new BufferedReader(new FileReader(file));
	        String line;
	
	        try {
	            while ((line = br.readLine()) != null) {
	                // Each line gets a '\n' appended, so non-empty output always ends with a
	                // newline.
	                text.append(line);
	                text.append('\n');
	            }
	        } finally {
	            br.close();
	        }
    	}
    	catch (IOException e) {
        	e.printStackTrace();
        	return "";
    	}
        
        return text.toString();
	}
    
    //gets file last modification time in hours
    public static int getFileAgeInHours(String path)
    {
    	// Returns 0 when the file is missing, which is the same value as a file modified less than
    	// an hour ago.
    	File file = new File(Environment.getExternalStorageDirectory() + "/" + path );
	    if(file.exists())
 	    {
	    	Date date = new Date();
			long current = date.getTime();
			long modified = file.lastModified();
			long diff = current - modified;
			// Integer division truncates toward zero: 5,400,000 ms gives 1 hour.
			return (int) (diff / (3600000)); //milisecond to hours
		}
     	     	    
	   	return 0; //if the file does not exist
    }
    
    public static void clearFile(String path)
    {
        try
        {
           File file = new File(Environment.getExternalStorageDirectory() + "/" + path );
           // Deleting and then recreating leaves an empty file at the path. An IOException from
           // createNewFile is ignored.
           file.delete();
           File new_file = new File(Environment.getExternalStorageDirectory() + "/" + path );
           new_file.createNewFile();
        }
        catch(IOException e)
        {
          
        } 
    }

    public static String getSdCardRoot()
    {
    	return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    public static void addFileToMediaLibrary(String file_path)
    {
    	// Asks the media scanner to index this one file through a broadcast on mContext.
    	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	intent.setData(Uri.fromFile(new File(file_path)));
    	mContext.sendBroadcast(intent);
    }
   

    
}
