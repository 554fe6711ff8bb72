/*
 * Runs the download alarm service against a local HTTP server. Each test sets an alarm through
 * UnityBridge, hands the scheduled alarm's intent to DownloadAlarmReviever, and then checks which
 * paths the server saw and which files landed in GameContent. The server answers /list.json with
 * the listing and every other path with "body of <path>". It counts requests per path in fetched
 * and can fail a given number of file requests with status 500. Nothing is fetched unless Wi-Fi is
 * reported as connected.
 */
package info.pelrevan.uam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ir.ralnevik.hamshahri.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadAlarmRevieverTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "GameContent");
    /**
     * The server's handler thread writes these counts while the test thread reads them, so the map
     * must be safe for concurrent access.
     */
    private final Map<String, Integer> fetched = new ConcurrentHashMap<>();
    /**
     * The test thread sets these two fields and the server thread reads them, so they are volatile
     * to make each write visible across threads.
     */
    private volatile String listing = "[]";
    private volatile int failures;
    private HttpServer server;
    private String address;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free loopback port. The address below is then built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetched.merge(path, 1, Integer::sum);
            byte[] body = (path.equals("/list.json") ? listing : "body of " + path).getBytes();
            // The listing never fails, and thanks to short-circuiting it never decrements the
            // counter either. With failures = 1, the first file request gets 500 and every later
            // one gets 200.
            exchange.sendResponseHeaders(!path.equals("/list.json") && failures-- > 0 ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        address = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void wifiOn() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with the connectivity shadow, which is the condition
        // the service needs before it fetches anything.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the intent of the next scheduled alarm through the service, as the alarm would. */
    private void fireAlarm() {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The pending intent is not sent. Its saved intent goes straight to the service, which
        // handles it on this thread. Idling the looper then runs whatever the service posted, such
        // as the prompt dialog.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildIntentService(DownloadAlarmReviever.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void contentAlarm(boolean prompt) {
        // Passes the base URL for files, the listing URL, a time of day, the save folder and three
        // flags. The last flag, prompt, decides whether the user is asked before downloading.
        UnityBridge.setContentDownloadAlarm(address + "/files", address + "/list.json", "04:00", folder.getPath(), true, false, prompt);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void contentListedInTheJsonIsDownloadedIntoTheSaveFolder() throws Exception {
        wifiOn();
        // Expected outcomes: pics/cat.png is saved flat as cat.png, and news.php is saved under
        // the name asserted below instead of its own. The existing old.txt is neither requested
        // nor overwritten. Exactly three paths are requested in total: the listing and the two new
        // entries.
        listing = "[\"pics/cat.png\", \"news.php\", \"..\", \"old.txt\"]";
        folder.mkdirs();
        Files.write(new File(folder, "old.txt").toPath(), "mine".getBytes());

        contentAlarm(false);
        fireAlarm();
        assertEquals("body of /files/pics/cat.png", read("cat.png"));
        assertEquals("body of /files/news.php", read("508c75c8507a2ae5223dfd2faeb98122.541"));
        assertEquals("mine", read("old.txt"));
        assertNull(fetched.get("/files/old.txt"));
        assertEquals(Integer.valueOf(1), fetched.get("/list.json"));
        assertEquals(3, fetched.size());
    }

    @Test
    public void withoutWifiNothingIsFetched() {
        // Wi-Fi is never turned on here, so not even the listing is requested.
        listing = "[\"cat.png\"]";
        contentAlarm(false);
        fireAlarm();
        assertTrue(fetched.isEmpty());
    }

    @Test
    public void withPromptOnlyTheOkButtonDownloads() throws Exception {
        wifiOn();
        listing = "[\"cat.png\"]";
        UnityBridge.setDownloadPromptText("New pictures are ready. Download them?");
        contentAlarm(true);

        fireAlarm();
        // The first run only shows the prompt. Pressing the negative button leaves no file; the
        // second run is then answered with OK.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New pictures are ready. Download them?", shadowOf(asked).getMessage().toString());
        asked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "cat.png").exists());

        fireAlarm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click alone: the download runs off the main thread
        // Polls up to 100 times, 50 ms apart, giving the background download about five seconds to
        // write the file.
        for (int i = 0; i < 100 && !new File(folder, "cat.png").exists(); i++) Thread.sleep(50);
        assertEquals("body of /files/cat.png", read("cat.png"));
    }

    @Test
    public void aFailedDownloadIsFetchedAgainOnTheNextRun() throws Exception {
        wifiOn();
        listing = "[\"cat.png\"]";
        // The first run's only file request fails, so no file is written. The second run requests
        // the same name again, which shows that a failed download is not recorded as done.
        failures = 1;
        contentAlarm(false);
        fireAlarm();
        assertFalse(new File(folder, "cat.png").exists());
        fireAlarm();
        assertEquals("body of /files/cat.png", read("cat.png"));
    }

    @Test
    public void aDataSetIsSavedUnderItsIdAndVersion() throws Exception {
        wifiOn();
        // A dataset listing maps layers to an id and a version. For id "city" and version "3",
        // city.dat and city.xml are fetched from the sets URL and saved as city_3.dat and
        // city_3.xml.
        listing = "{\"layer_1\": {\"id\": \"city\", \"version\": \"3\"}}";
        UnityBridge.setDatasetDownloadAlarm(address + "/sets", address + "/list.json", "05:00", folder.getPath(), true, false);
        fireAlarm();
        assertEquals("body of /sets/city.dat", read("city_3.dat"));
        assertEquals("body of /sets/city.xml", read("city_3.xml"));
    }

    @Test
    public void theOldestFilesGoUntilTheFolderIsUnderTheLimit() throws Exception {
        wifiOn();
        // With a limit of 1, the three files hold 1 200 000 bytes plus the 100-byte partial file.
        // Only the oldest file, c.dat, is deleted, which leaves 800 100 bytes, so that total
        // already counts as under the limit.
        UnityBridge.setDownloadLimit(1);
        folder.mkdirs();
        long now = System.currentTimeMillis();
        for (String name : new String[] {"a.dat", "b.dat", "c.dat"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), new byte[400_000]);
            // The timestamp is decremented before each assignment, so a.dat is one hour old, b.dat
            // two and c.dat three, which makes c.dat the oldest.
            file.setLastModified(now -= 3600_000);
        }
        File partial = new File(folder, "temp/d.dat");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[100]);
        // The temp folder is made older than every other file, yet the file inside it is not
        // deleted.
        partial.getParentFile().setLastModified(now - 3600_000);

        contentAlarm(false);
        fireAlarm();
        assertTrue(new File(folder, "a.dat").exists());
        assertTrue(new File(folder, "b.dat").exists());
        assertFalse(new File(folder, "c.dat").exists());
        assertTrue(partial.exists());
    }
}
