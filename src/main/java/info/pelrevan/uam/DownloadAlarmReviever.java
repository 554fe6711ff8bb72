/*
 * Runs each scheduled download on the IntentService worker thread. It reads the alarm's extras,
 * gives up unless Wi-Fi is connected, fetches the JSON manifest at json_url, and trims save_folder
 * to the configured size limit. A DATA_SET manifest names one versioned .dat/.xml pair. A CONTENT
 * manifest is an array of paths, downloaded either directly or after the user confirms a dialog on
 * the Unity activity. Every file is written into save_folder/temp and renamed into place
 * afterwards. Names already present are skipped.
 */
package info.pelrevan.uam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadAlarmReviever extends IntentService  {

	/**
	 * The name passed to super names the worker thread.
	 */
	public DownloadAlarmReviever() {
        super("ScheduledService");
    }
	@Override
	public void onHandleIntent(Intent intent) {
		// These extra keys and the 1/2 type code must match what UnityBridge.setDownloadAlarm puts
		// into the Intent.
		final String server_url = intent.getExtras().getString("serverUrl");
		final String json_url = intent.getExtras().getString("JsonUrl");
		final String save_folder =intent.getExtras().getString("SaveFolder");
		final int type_i = intent.getExtras().getInt("type");
		boolean first_alarm = intent.getExtras().getBoolean("first_alarm");
		final boolean prompt = intent.getExtras().getBoolean("prompt");
		final UnityBridge.DownloadType type;
		if(type_i == 1)
			type = UnityBridge.DownloadType.DATA_SET;
		else
			type = UnityBridge.DownloadType.CONTENT;
		
		NetworkInfo mWifi;
		ConnectivityManager connManager ;
		connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns without downloading when Wi-Fi is not connected. The daily repeating alarm tries
		// again the next day.
		if(!mWifi.isConnected())
		{
			Log.d("uam","wifi not available");
			return;
		}
		
		// Empties the temp folder on a first alarm, because downloadFile skips any name that is
		// already present in temp.
		if(first_alarm)
			clearTemp(save_folder);
		
		
		// Lifts StrictMode restrictions for the current thread, so the blocking HTTP calls below
		// are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
	        DefaultHttpClient defaultClient = new DefaultHttpClient();
	        HttpGet httpGetRequest = new HttpGet(json_url);

	        // The body is read line by line as UTF-8, with "\n" appended after each line.
	        HttpResponse httpResponse = defaultClient.execute(httpGetRequest);

	        BufferedReader reader = new BufferedReader(
	        		   new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));

	        	  StringBuilder sb = new StringBuilder();
	        	  String line = null;
	        	  while ((line = reader.readLine()) != null) {
	        	    sb.append(line + "\n");
	        	  }
	        	  reader.close();

	        	 final String json = sb.toString();
	        	 Log.d("uam",json);
	        	 	// Old files are deleted until the folder is under the limit before anything
	        	 	// new is fetched. The incoming files are not counted against the limit.
	        	 	AdjustFolderSize(save_folder);
	        	 	
	        	    if(type==UnityBridge.DownloadType.DATA_SET)	//DATASET UPDATER
	        	    {
		        	    // For layer_1 id "a" and version "3", the remote a.dat and a.xml are saved
		        	    // as a_3.dat and a_3.xml. A new version therefore gets a new local name
		        	    // and is fetched, while older versions stay until trimmed.
		        	    JSONObject jsonObject = new JSONObject(json);
		        	    JSONObject json_layer = jsonObject.getJSONObject("layer_1");
		        	    String json_file_name = json_layer.getString("id");
		        	    String json_file_version = json_layer.getString("version");
		        	    
		        	    
				    	String local_dat_file_name = json_file_name + "_" + json_file_version + ".dat";
				    	String local_xml_file_name = json_file_name + "_" + json_file_version + ".xml";
				    	String remote_dat_file_name = json_file_name + ".dat";
				    	String remote_xml_file_name = json_file_name + ".xml";
				    	
				    	String local_dat_path = save_folder + "/" + local_dat_file_name;
				    	String local_xml_path = save_folder + "/" + local_xml_file_name;
				    	// Rejects an id or version that canonicalizes outside save_folder, for
				    	// example one containing "../".
				    	if(!isInsideFolder(save_folder, local_dat_path) || !isInsideFolder(save_folder, local_xml_path))
				    	{
				    		Log.d("uam", "invalid data set name: " + json_file_name + "_" + json_file_version);
				    		return;
				    	}
				    	
				    	downloadFile( server_url+ "/"+ remote_dat_file_name, local_dat_path);
				    	downloadFile( server_url+ "/"+ remote_xml_file_name, local_xml_path);
	        	    	
	        	    	// DATA_SET ends here, so the prompt flag never applies to it.
	        	    	return;
	        	    }
	        	    
	        	    if(prompt)
	        	    {
	        	    	// Read on the service thread and captured as a final local for the dialog.
	        	    	final String prompt_text = UnityBridge.getDownloadPromptText();
	        	    	
	        	    	((Activity)UnityBridge.mContext).runOnUiThread(new Runnable() {
	        	    	    // The dialog must be built and shown on the UI thread, so this
	        	    	    // requires mContext to be an Activity. onHandleIntent has already
	        	    	    // returned by the time the user answers.
	        	    	    public void run() {
	        	    	    	AlertDialog alertDialog = new AlertDialog.Builder(UnityBridge.mContext).create();
	        	 	    
	        		        // Setting Dialog Title
	        		        alertDialog.setTitle("");
	        		 
	        		        // Setting Dialog Message
	        		        alertDialog.setMessage(prompt_text);
	        		 
	        		        // Setting OK Button
	        		        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "تایید", new DialogInterface.OnClickListener() {
	        		            public void onClick(DialogInterface arg0, int arg1) {
	        		            	  // downloads off the main thread, where network access is refused
	        		            	  new Thread(new Runnable()
	        		                  {
	        		            		  public void run()
	        		            		  {
	        		            			  try {
	        		            				  downloadFileAsync(json, server_url, save_folder);
	        		            			  } catch (Exception e1) {
	        		            				  e1.printStackTrace();
	        		            				  Log.d("uam", "download failed");
	        		            			  }
	        		            		  }
	        		                  }).start();
	        		            }
	        		        });
	        		 
	        		        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
	        		            // Only dismisses the dialog, so nothing is downloaded until the
	        		            // next alarm.
	        		            public void onClick(DialogInterface arg0, int arg1) {
	        		            	//do nothing
	        		            }
	        		        });
	        		 
	        		        // Showing Alert Message
	        		        alertDialog.show();

	        	    	    }
	        	    	});
	        	    }
	        	    else
	        	    {
	        	    	// Without a prompt, the files are fetched synchronously on this worker
	        	    	// thread.
	        	    	downloadFileAsync(json, server_url, save_folder);
	        	    }
		} catch (Exception e) {
				// Any failure while fetching, parsing or downloading ends this run. The next daily
				// alarm starts over.
				e.printStackTrace();
				Log.d("uam", "download failed");
		}
         
	}
	
	// downloads every file listed in the json array from server_url into save_folder
	private void downloadFileAsync(String json, String server_url, String save_folder) throws Exception
	{
		JSONArray files_array;
	    	    
	    	// Expects a JSON array of server-relative paths. Each entry is appended to server_url
	    	// for the request.
	    	files_array = new JSONArray(json);
	    	
	    	for(int i=0;i<files_array.length();i++)
	    	{
	    		String json_file_name = files_array.getString(i);
	    		String json_file_name_temp = FileNameUtils.getRemoveDirName(json_file_name);
	    		
	    		String file_extention = FileNameUtils.getExtension(json_file_name);
	    		Log.d("uam", file_extention);
	    		String local_file_name;
	    		// For a php entry, the local name is the 32-character MD5 hex of
	    		// getRemovedExtensionName applied to the reduced name, followed by ".541". Any
	    		// other entry keeps that base name plus "." and its extension.
	    		if(file_extention.equals("php"))
	    		{	
	    			local_file_name = this.md5(FileNameUtils.getRemovedExtensionName(json_file_name_temp)) + ".541";
	    			Log.d("uam", local_file_name);
	    		}
	    		else
	    			local_file_name = FileNameUtils.getRemovedExtensionName(json_file_name_temp) + "." + file_extention; 
	    				    		
	    		Log.d("uam", "downloading form " + server_url+ "/"+ json_file_name + " to " + save_folder + "/" + local_file_name );
	    		
	    		// An unsafe name is logged and skipped, and the remaining entries still download.
	    		if(!isInsideFolder(save_folder, save_folder + "/" + local_file_name))
	    		{
	    			Log.d("uam", "invalid file name: " + json_file_name);
	    			continue;
	    		}
	    		
	    		// The request uses the full entry path, while the local file uses the reduced
	    		// name.
	    		downloadFile( server_url+ "/"+ json_file_name, save_folder + "/" + local_file_name );
	    	}
	}
	
	// checks that path resolves to a location below folder
	private static boolean isInsideFolder(String folder, String path)
	{
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appends a separator before the prefix test, so base "/sd/a" does not accept
			// "/sd/ab/f". The folder itself does not count as inside it. A canonicalization
			// IOException counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private String md5(String input) {
	    	try {
				// Hashes the bytes of input in the platform default charset.
				MessageDigest digest = MessageDigest.getInstance("MD5");
		        digest.update(input.getBytes());
		        byte[] messageDigest = digest.digest();


		        StringBuffer hexString = new StringBuffer();
		        // Masking with 0xFF stops negative bytes from sign-extending, and %02x keeps the
		        // leading zero. The 16 digest bytes give 32 lowercase hex characters.
		        for (int i = 0; i<messageDigest.length; i++) 
		            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));

		        return hexString.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		    
		return "";
	}
	
	
	private void clearTemp(String save_path)
	{
		// mkdirs makes sure the temp directory exists before listing it. Only entries directly
		// inside temp are deleted.
		File tmp_file = new File(save_path+"/temp/");
		tmp_file.mkdirs();
		for (File file : tmp_file.listFiles()) {
		        file.delete();
		}
	}
	
	/**
	 * Each name is fetched at most once, because an existing final file or an existing temp file
	 * skips the request. IO and URL errors are logged here and not rethrown, so the caller
	 * continues with its next file.
	 */
	private void downloadFile(String remote_url , String save_path)
	{
		try {
			
			File check_file = new File(save_path);
			Log.d("uam", save_path);
			if(check_file.exists())
				Log.d("uam", "file " + save_path + "exists");
			else
			{
				URL url = new URL(remote_url);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false); //output would turn the GET into a POST
			
				urlConnection.connect();
			
				File file = new File(save_path);
				
				
				// Creates save_folder if needed. The temp file then sits in the parent's temp
				// folder, which is the same folder that clearTemp empties.
				file.getParentFile().mkdirs();
				File tmp_file = new File(file.getParentFile().getAbsolutePath()+"/temp/" + FileNameUtils.getRemoveDirName(save_path)); //single save folder for all temp
				// A leftover temp file blocks this download until clearTemp runs on a first alarm.
				if(!tmp_file.exists())
				{
					tmp_file.getParentFile().mkdirs();
					FileOutputStream fileOutput = new FileOutputStream(tmp_file);
					InputStream inputStream = null;
					try {
						inputStream = urlConnection.getInputStream();
			            	           
						byte[] buffer = new byte[1024];
						int bufferLength = 0; //used to store a temporary size of the buffer
			            
						// Copies in chunks of up to 1024 bytes until read returns -1 at end of
						// stream.
						while ( (bufferLength = inputStream.read(buffer)) > 0 ) 
						{
							fileOutput.write(buffer, 0, bufferLength);
						}
					} catch (IOException e) {
						tmp_file.delete(); //a partial file in temp would stop every later run
						throw e;
					} finally {
						//close the streams when complete or failed //
						fileOutput.close();
						if (inputStream != null)
							inputStream.close();
						urlConnection.disconnect();
					}
					
					// The file gets its final name only after the whole body has been written and
					// the streams are closed.
					tmp_file.renameTo(new File(save_path));
				}
				else
				{
					Log.d("uam", "file already exists in temp");
				}
			}
			       
        	 
		} catch (MalformedURLException e) {
        	
			Log.d("uam",e.getMessage());
			e.printStackTrace();
        } catch (IOException e) {
        	
        	Log.d("uam",e.getMessage());
        	e.printStackTrace();
        }
	}
	
	 /**
	  * Adds file lengths recursively, so anything in the temp subfolder counts toward the size.
	  */
	 public static long folderSize(File directory) {
		    long length = 0;
		    for (File file : directory.listFiles()) {
		        if (file.isFile())
		            length += file.length();
		        else
		            length += folderSize(file);
		    }
		    return length;
		}

	 private boolean checkDirSize(String dir)
	 {
		 File file = new File(dir);
		 long size = folderSize(file);
		 // The limit is stored in megabytes and multiplied by 1,000,000, so the default 300
		 // becomes 300,000,000 bytes.
		 long max_size = (int) (UnityBridge.getDownloadLimit()*1E06);
		 // The folder only passes when it is strictly below the limit.
		 if(size<max_size)
			 return true;
		 
		 return false;
	 }
	 
	 private void deleteOldestFile(String dir)
	 {
		 File directory = new File(dir);

		 // get all the files from a directory, without its subfolders (temp/)
		 File[] fList = directory.listFiles(new FileFilter() {
			 public boolean accept(File f) { return f.isFile(); } });

		
		    // Sorts by ascending lastModified. The comparator compares the sign of the long
		    // difference instead of casting it to int.
		    Arrays.sort(fList, new Comparator<File>(){
		        public int compare(File f1, File f2)
		        {
		        	long result = f1.lastModified() - f2.lastModified();
		            if(result > 0)
		            	return 1;
		            else if(result < 0)
		                return -1;
		            else
		                return 0;
		        } });
		
		    // Deletes the least recently modified file. An empty list throws
		    // ArrayIndexOutOfBoundsException.
		    fList[0].delete();
	 }
	 
	 private void AdjustFolderSize(String dir)
	 {
		try
		{
		 // Deletes the oldest top-level files one at a time until the size check passes. Temp
		 // contents count toward the size but are never deleted here. If only they remain,
		 // deleteOldestFile throws, and the catch below ends the loop.
		 while(!checkDirSize(dir))
		 {
			 deleteOldestFile(dir);
		 }
		}
		catch(Exception e)
		{
			
		}
	 }
	 
}
