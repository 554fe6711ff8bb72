/*
 * Tests MainActivity's static helpers and its result handling on an activity that is set up fresh
 * for each test. Messages sent to Unity are read back from ShadowLog entries under the "Unity"
 * tag, formatted as object.method(argument). unityMessages is public and static because the push
 * tests and UnityHostExample read the same record.
 */
package ir.ralnevik.hamshahri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import info.pelrevan.uam.UnityBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    public static List<String> unityMessages() {
        // Returns the message text of each "Unity" log entry, in the order it was logged.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void startRecordsTheContextForTheStaticCalls() {
        // Setting up the activity records it in three static fields that the static calls rely on.
        assertSame(activity, MainActivity.mContext);
        assertSame(activity, UnityBridge.mContext);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(MainActivity.AAA("ping"));
    }

    @Test
    public void anExistingFileIsEnteredInTheMediaStoreAndAMissingOneIsNot() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "song.m4a");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {4, 5, 6});
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

        // A path that does not exist returns false and adds no row to the media store.
        assertFalse(MainActivity.addAudioToGallery(song.getPath() + ".missing"));
        assertFalse(MainActivity.addVideoToGallery(clip.getPath() + ".missing"));
        assertTrue(resolver.getInsertStatements().isEmpty());

        // Each existing file adds one row. For song.m4a the row has audio/mp4 in the audio table
        // with DATA set to the absolute path; for clip.mp4 it has video/mp4 in the video table.
        assertTrue(MainActivity.addAudioToGallery(song.getPath()));
        assertTrue(MainActivity.addVideoToGallery(clip.getPath()));
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(2, inserts.size());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("audio/mp4", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(song.getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertEquals("video/mp4", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void copyToooCacheCopiesAssetsAAndBAndKeepsFilesAlreadyThere() throws Exception {
        File dest = new File(Environment.getExternalStorageDirectory(), "game");
        dest.mkdirs();

        // After copying, readme.txt starts with "Placeholder" and CacheJasonContent/content.json
        // holds "[]\n". The second call leaves the edited readme.txt untouched, so files that
        // already exist are not overwritten.
        assertTrue(MainActivity.copyToooCache(dest.getPath()));
        File fromA = new File(dest, "readme.txt");
        assertTrue(new String(Files.readAllBytes(fromA.toPath())).startsWith("Placeholder"));
        assertEquals("[]\n", new String(Files.readAllBytes(new File(dest, "CacheJasonContent/content.json").toPath())));

        Files.write(fromA.toPath(), "kept".getBytes());
        MainActivity.copyToooCache(dest.getPath());
        assertEquals("kept", new String(Files.readAllBytes(fromA.toPath())));
    }

    @Test
    public void startFromNotifeIsSeenOnlyAfterAnIntentThatCarriesIt() {
        // Reads false before any intent carries the extra, and true once newIntent delivers
        // startFromNotife=true.
        assertFalse(activity.GetStartFromNotifeValue(""));

        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("startFromNotife", true));
        assertTrue(activity.GetStartFromNotifeValue(""));
    }

    @Test
    public void pickedImageNameGoesToUnityAndAnUnknownOneAsError() {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Only image 7 gets a cursor, so the later pick of image 8 finds no row to read.
        shadowOf(activity.getContentResolver()).setCursor(picked, new DataCursor("/storage/emulated/0/DCIM/cat.jpg"));

        activity.OpenImageGallery();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent asked = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        // Both results answer the same request. The first resolves to a path, and only its last
        // segment, cat.jpg, goes to Unity; the second has no cursor and yields ERROR.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));

        assertEquals(List.of("UnityBridge.NativeImagePickerCallBack(cat.jpg)",
                "UnityBridge.NativeImagePickerCallBack(ERROR)"), unityMessages());
    }

    /** A media store row holding one _data path. */
    private static class DataCursor extends BaseCursor {
        private final String path;

        DataCursor(String path) {
            this.path = path;
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            // Every column name maps to index 0, and getString returns the path for any index, so
            // whichever column the activity asks for, it receives the path.
            return 0;
        }

        @Override
        public boolean moveToFirst() {
            // A single row that is always present, so moveToFirst succeeds.
            return true;
        }

        @Override
        public String getString(int columnIndex) {
            return path;
        }

        /**
         * Nothing is held, so closing has nothing to release.
         */
        @Override
        public void close() {
        }
    }
}
