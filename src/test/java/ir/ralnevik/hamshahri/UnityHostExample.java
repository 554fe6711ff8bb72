/*
 * Starts MainActivity the way Android would and then makes the game's start-up calls. It copies
 * the bundled files into GameCache and prints each copied file with its size, registers for push
 * with a sender id, and prints every message that reached Unity.
 */
package ir.ralnevik.hamshahri;

import android.os.Environment;

import com.zenbevio.client_gcm.GCM_Registrar;
import com.zenbevio.client_gcm.GcmTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the Android host: launches MainActivity as Android does and
 * makes the game's calls at start. Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        File cache = new File(Environment.getExternalStorageDirectory(), "GameCache");
        cache.mkdirs();
        MainActivity.copyToooCache(cache.getPath());
        printFiles(cache);

        GCM_Registrar registrar = new GCM_Registrar(activity);
        registrar.SetlistenerGameObjectName("PushListener");
        registrar.registerInBackground("PushListener", "409781260385");
        // Waits for the background registration to finish so that its result is already among the
        // Unity messages printed below.
        GcmTest.finishRegistration();
        for (String message : MainActivityTest.unityMessages()) {
            System.out.println("Unity received: " + message);
        }
    }

    private static void printFiles(File dir) {
        // Walks the folder tree depth first. Directories are descended into and only plain files
        // are printed.
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                printFiles(file);
            } else {
                System.out.println("copied: " + file.getPath() + " (" + file.length() + " bytes)");
            }
        }
    }
}
