/*
 * Exercises UnityBridge's static calls against Robolectric's application object. Daily download
 * alarms are scheduled with AlarmManager and also kept in the "uam.alarms" preferences so they can
 * be set again after boot. The class also covers the alert dialog, the kept settings and the
 * external storage file helpers. Several tests assign UnityBridge.mContext directly instead of
 * launching MainActivity, since that static field is the context the calls use.
 */
package info.pelrevan.uam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import ir.ralnevik.hamshahri.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * Counts the entries in the "uam.alarms" preferences; the tests expect one entry per alarm
     * that is set.
     */
    private int keptAlarms() {
        return app.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE).getAll().size();
    }

    /** Minutes from the alarm's time of day on to the given one, a day counted round. */
    private static int minutesBefore(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Adding 1440 and taking the remainder keeps the result between 0 and 1439. For a target
        // of 03:30 (210 minutes), an alarm at 03:10 gives 20, while an alarm at 04:00 gives (210 -
        // 240 + 1440) % 1440 = 1410. A result of 60 or less therefore means the alarm fires within
        // the hour before the given time.
        return ((hour * 60 + minute) - (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) + 1440) % 1440;
    }

    private static void setTwoAlarms() {
        UnityBridge.setContentDownloadAlarm("http://game/files", "http://game/list.json", "03:30", "/sdcard/Game", true, false, true);
        UnityBridge.setDatasetDownloadAlarm("http://game/sets", "http://game/set.json", "21:15", "/sdcard/Sets", true, true);
    }

    @Test
    public void dailyAlarmsAreSetKeptAndForgotten() {
        Robolectric.buildActivity(MainActivity.class).setup();
        setTwoAlarms();
        // "half past" is not a valid hh:mm time, so no third alarm is set and both counts stay at
        // 2.
        UnityBridge.setDownloadAlarm("http://game/files", "http://game/list.json", "half past", "/sdcard/Game", true,
                UnityBridge.DownloadType.CONTENT, false, false);
        assertEquals(2, alarms().size());
        assertEquals(2, keptAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(DownloadAlarmReviever.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // The order of scheduled alarms is not fixed, so the test only asks that one of them falls
        // within the hour before 03:30.
        assertTrue(alarms().stream().anyMatch(alarm -> minutesBefore(3, 30, alarm) <= 60));

        // Repeating the content alarm with false as the fifth argument cancels it and removes its
        // kept entry. The remaining alarm is the 21:15 dataset alarm.
        UnityBridge.setContentDownloadAlarm("http://game/files", "http://game/list.json", "03:30", "/sdcard/Game", false, false, true);
        assertEquals(1, alarms().size());
        assertEquals(1, keptAlarms());
        assertTrue(minutesBefore(21, 15, alarms().get(0)) <= 60);

        UnityBridge.clearAll();
        assertEquals(0, alarms().size());
        assertEquals(0, keptAlarms());
    }

    @Test
    public void bootSetsEveryKeptAlarmAgain() {
        // The alarms are then cancelled in the alarm manager but left in the preferences, and
        // mContext is cleared. The boot broadcast must therefore restore both alarms from the kept
        // entries, using only the context it is given.
        UnityBridge.mContext = app;
        setTwoAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }
        UnityBridge.mContext = null;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
    }

    @Test
    public void showAlertShowsTitleMessageAndOneButton() {
        Robolectric.buildActivity(MainActivity.class).setup();
        UnityBridge.showAlert("Update", "A new version is out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is out", shadowOf(dialog).getMessage().toString());
        // The single button is the neutral one, and it carries this fixed label rather than the
        // one passed in.
        assertEquals("تایید", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void downloadLimitAndPromptTextAreKept() {
        UnityBridge.mContext = app;
        // Before anything is set, the limit is 300.
        assertEquals(300, UnityBridge.getDownloadLimit());
        UnityBridge.setDownloadLimit(50);
        UnityBridge.setDownloadPromptText("Download the new pictures?");
        assertEquals(50, UnityBridge.getDownloadLimit());
        assertEquals("Download the new pictures?", UnityBridge.getDownloadPromptText());
    }

    @Test
    public void fileHelpersWorkOnExternalStorage() throws Exception {
        UnityBridge.mContext = app;
        File root = Environment.getExternalStorageDirectory();
        assertEquals(root.getAbsolutePath(), UnityBridge.getSdCardRoot());
        File notes = new File(root, "notes.txt");
        Files.write(notes.toPath(), "one\ntwo".getBytes());
        // The file is made five hours and one minute old and reports an age of 5, so the age is
        // counted in whole hours rounded down.
        notes.setLastModified(System.currentTimeMillis() - 5 * 3600_000L - 60_000);

        // Each line is read back with a newline added, including the last. A missing file reads as
        // "" and has an age of 0.
        assertEquals("one\ntwo\n", UnityBridge.getFileContents("notes.txt"));
        assertEquals("", UnityBridge.getFileContents("missing.txt"));
        assertEquals(5, UnityBridge.getFileAgeInHours("notes.txt"));
        assertEquals(0, UnityBridge.getFileAgeInHours("missing.txt"));

        UnityBridge.clearFile("notes.txt");
        assertTrue(notes.exists());
        assertEquals(0, notes.length());

        // Adding a file to the media library sends a media scanner broadcast carrying the file's
        // URI.
        UnityBridge.addFileToMediaLibrary(notes.getPath());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(notes), scan.getData());
    }
}
