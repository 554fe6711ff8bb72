/*
 * Hosts the Unity player and exposes helpers that Unity code calls: registering existing audio and
 * video files with MediaStore, copying bundled assets into a directory, and picking an image from
 * the gallery. onCreate stores this activity in mContext and UnityBridge.mContext, so
 * copyToooCache only works once an instance has been created. onNewIntent swaps in each new intent
 * so GetStartFromNotifeValue reads the latest launch extra. OpenImageGallery starts a chooser;
 * onActivityResult resolves the returned Uri through getPath and sends the file name, or "ERROR",
 * to UnityBridge's NativeImagePickerCallBack.
 */
package ir.ralnevik.hamshahri;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import info.pelrevan.uam.UnityBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Request code that ties the chooser started in OpenImageGallery to the branch taken in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 7030;
    /**
     * Static handle set in onCreate; copyToooCache reads assets through it, so calling it before
     * onCreate throws NullPointerException.
     */
    public static Context mContext;
    String selectedImagePath;
    String filemanagerstring;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Both static handles point at the same activity, so Unity-side and static callers share
        // one context.
        mContext = this;
        UnityBridge.mContext = this;
    }
    
    /**
     * Returns true when the file exists and an insert was issued; the Uri returned by insert is
     * ignored, so true only means the file existed.
     */
    public static boolean addAudioToGallery( String audioName ){

        Log.w( "MainActivity", "000000" + "##### Insert new media(Adio) file" );
        File ff = new File( audioName );

        if ( ff.exists() ) {
            //create content values to write audio file data into
            ContentValues values = new ContentValues( 3 );
            //set date and type
            values.put( MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis() );
            // The MIME type is fixed to audio/mp4 whatever the file's extension.
            values.put( MediaStore.Audio.Media.MIME_TYPE, "audio/mp4" );
            //file path
            values.put( MediaStore.Audio.Media.DATA, ff.getAbsolutePath() );
            
            //content resolver
            ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();

            // Uses the resolver of UnityPlayer.currentActivity rather than mContext.
            contentResolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
            Log.w( "MainActivity", "############# Content values written for file " + ff.getAbsolutePath() );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flow as addAudioToGallery, but writes into the video table with type video/mp4.
     */
    public static boolean addVideoToGallery( String videoName ){
        Log.w( "MainActivity", "############# Insert new media(--Video--) file" );
        File ff = new File( videoName );

        if( ff.exists() ) {

            Log.w( "MainActivity", " %%%% video exist" );
            //create content values to write video file data into
            ContentValues values = new ContentValues( 3 );
            //set date and type
            values.put( MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis() );
            values.put( MediaStore.Video.Media.MIME_TYPE, "video/mp4" );
            //file path
            values.put( MediaStore.Video.Media.DATA, ff.getAbsolutePath() );
            
            //content resolver
            ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
            
            contentResolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values );
            Log.w( "MainActivity", "############# Content values written for file " + ff.getAbsolutePath() );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies assets from folder A into destinationPath and from folder B into
     * destinationPath/CacheJasonContent/, e.g. with "/x", "A/a.json" goes to "/x/a.json" and
     * "B/b.json" to "/x/CacheJasonContent/b.json". The first IOException returns false; files
     * copied before it stay in place.
     */
    public static boolean copyToooCache( String destinationPath ){
        Log.i( "unity_sdma", "starttttttttttt" );
    
        try {
            String[] s_array;
        
            s_array = mContext.getAssets().list( "A" );
            Log.i( "unity_sdma", "s_array.length: " + s_array.length );
        
            // copy A folder files
            for( int i = 0; i < s_array.length; i++ ){
                // Names without a dot are taken as subfolders and skipped; nothing is copied
                // recursively.
                if( !s_array[i].contains( "." ) ){
                    continue;
                }
            
                File test = new File( destinationPath + "/" + s_array[i] );
                // Existing files are not overwritten, so an asset changed later under the same
                // name keeps the old copy.
                if( test.exists() ){
                    continue;
                }
            
                InputStream mInput = mContext.getAssets().open( "A/" + s_array[i] );
                String outFileName = destinationPath + "/" + s_array[i];
                OutputStream mOutput = new FileOutputStream( outFileName );
                try{
                    byte[] mBuffer = new byte[1024];
                    int mLength;
            
                    // Stops when read returns -1 at end of stream (or 0).
                    while( ( mLength = mInput.read( mBuffer ) ) > 0 ){
                        mOutput.write( mBuffer, 0, mLength );
                    }
                    mOutput.flush();
                } finally{
                    mOutput.close();
                    mInput.close();
                }
            }
        
        
        
        
        
        
            s_array = mContext.getAssets().list( "B" );
            Log.i( "unity_sdma", "s_array BBBB .length: " + s_array.length );
            File mydir = new File( destinationPath + "/CacheJasonContent/" );
            if( !mydir.exists() ){
                // The mkdirs result is not checked; if the folder can't be made, FileOutputStream
                // throws and the method returns false.
                mydir.mkdirs();
            }

            // copy B folder files
            for( int i = 0; i < s_array.length; i++ ){
                if( !s_array[i].contains( "." ) ){
                    continue;
                }
            
                File test = new File( destinationPath + "/CacheJasonContent/" + s_array[i] );
                if( test.exists() ){
                    continue;
                }
            
                InputStream mInput = mContext.getAssets().open( "B/" + s_array[i] );
                String outFileName = destinationPath + "/CacheJasonContent/" + s_array[i];
                OutputStream mOutput = new FileOutputStream( outFileName );
                try{
                    byte[] mBuffer = new byte[1024];
                    int mLength;
            
                    while( ( mLength = mInput.read( mBuffer ) ) > 0 ){
                        mOutput.write( mBuffer, 0, mLength );
                    }
                    mOutput.flush();
                } finally{
                    mOutput.close();
                    mInput.close();
                }
            }
        } catch( IOException e ){
            Log.i( "unity_sdma", "erorrrrrrrrrrrrrr in catch" );
            e.printStackTrace();
            return false;
        }
        
        return true;
    }
    /**
     * Ignores str and always returns true.
     */
    public static boolean AAA( String str ){
        Log.i("Unity00", "#np AAA" );
        return true;
    }

    public boolean GetStartFromNotifeValue( String str ){
        Log.i( "Unity00", "#np GetStartFromNotifeValue 0" );
        // Reads the "startFromNotife" extra of the current intent, defaulting to false when it is
        // absent.
        boolean b = getIntent().getBooleanExtra( "startFromNotife", false );
        Log.i("Unity00", "#np GetStartFromNotifeValue 1, b: " + String.valueOf( b ) );
        return b;
    }


    @Override
    protected void onNewIntent( Intent intent ){
        Log.i( "Unity00", "#np onNewIntent 0" );
        // Without setIntent, getIntent would keep returning the first launch intent, so a relaunch
        // carrying the extra would go unseen by GetStartFromNotifeValue.
        this.setIntent( intent );
    }

    public void OpenImageGallery(){
        Log.i( "unity_sdma", "#ni 0" );
        Intent intent = new Intent();
        intent.setType( "image/*" );
        intent.setAction( Intent.ACTION_GET_CONTENT );
        Log.i( "unity_sdma", "#ni 1" );
        // The picked result comes back to onActivityResult under SELECT_PICTURE.
        startActivityForResult( Intent.createChooser( intent, "Select Picture" ), SELECT_PICTURE );
        Log.i( "unity_sdma", "#ni 2" );
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ){
        // Cancelled or failed results send nothing to Unity.
        if( resultCode == RESULT_OK ){
            Log.i( "unity_sdma", "#ni 3" );
            if( requestCode == SELECT_PICTURE ){
                Log.i( "unity_sdma", "#ni 4" );
                // data is dereferenced without a null check.
                Uri selectedImageUri = data.getData();

                selectedImagePath = getPath( selectedImageUri );

                if( selectedImagePath != null ){
                    // keep only the file name
                    int index = selectedImagePath.lastIndexOf( "/" );
                    if( index != -1 ){
                        selectedImagePath = selectedImagePath.substring( index + 1 );
                        UnityPlayer.UnitySendMessage( "UnityBridge", "NativeImagePickerCallBack", selectedImagePath );
                    } else{
                        UnityPlayer.UnitySendMessage( "UnityBridge", "NativeImagePickerCallBack", "ERROR" );
                    }
                } else{
                    UnityPlayer.UnitySendMessage( "UnityBridge", "NativeImagePickerCallBack", "ERROR" );
                }
                Log.i( "unity_sdma", "#ni selectedImageUri: " + selectedImageUri + ", filemanagerstring: " + filemanagerstring );

                Log.i( "unity_sdma", "#ni selectedImagePath: " + selectedImagePath );
            }
        }
    }


    /**
     * Queries the DATA column of uri and returns the first row's value, or null when the query
     * returns no cursor.
     */
    public String getPath( Uri uri ){
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query( uri, projection, null, null, null );
        if( cursor != null ){
            int column_index = cursor
                    .getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
            // The moveToFirst result is unchecked; an empty result makes getString throw.
            cursor.moveToFirst();
            String path = cursor.getString( column_index );
            cursor.close();
            return path;
        } else{
            return null;
        }

    }
}
