/*
 * Drives the push client inside Robolectric, with a fresh MainActivity for each test. Some tests
 * register a sender id and read back what the registrar sends to Unity, which appears as log lines
 * under the "Unity" tag and is read through MainActivityTest.unityMessages. Other tests push a GCM
 * intent through the manifest receiver and the intent service, then inspect the notification that
 * was shown. Registration work runs on AsyncTask's serial executor, so those tests call
 * finishRegistration before they read the id or the messages.
 */
package com.zenbevio.client_gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import ir.ralnevik.hamshahri.MainActivity;
import ir.ralnevik.hamshahri.MainActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * activity. The notification manager is taken from that activity so that its shadow records
     * exactly what that test's pushes show.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final NotificationManager notifications =
            (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Waits for the registration task on AsyncTask's serial executor, then for its result. */
    public static void finishRegistration() throws Exception {
        // An empty task queued behind the registration on the same serial executor. Its get()
        // returns only after every earlier task on that executor has run. Idling the main looper
        // afterwards runs any result the registration posted back to the main thread.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push message as GCM delivers it: through the manifest's receiver to the intent service. */
    private void push(Intent message) {
        // The RECEIVE action together with the package's own category is what lets the manifest's
        // receiver match. The main looper is idled so that the receiver actually runs.
        message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName());
        activity.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver only starts the service. The test first checks that the started component
        // is GCM_IntentService, then builds that service with the same intent and runs
        // handleIntent on this thread, because Robolectric does not run started services by
        // itself.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GCM_IntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCM_IntentService.class, started).create().handleIntent();
    }

    /**
     * The service reads the title from the "title" extra and the text from the "message" extra, as
     * the assertions below confirm.
     */
    private static Intent message(String title, String text) {
        return new Intent().putExtra("title", title).putExtra("message", text);
    }

    @Test
    public void playServicesAreFoundOnlyWhereTheirPackageIsInstalled() {
        GCM_Mgr mgr = new GCM_Mgr(activity);
        // With no Play services package installed, the check fails and shows an error dialog. Once
        // a package named com.google.android.gms is installed, the same manager object reports
        // success.
        assertFalse(mgr.checkPlayServices());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(mgr.checkPlayServices());
    }

    @Test
    public void registrationSendsTheIdToTheListenerAndKeepsItForTheSender() throws Exception {
        GCM_Registrar registrar = new GCM_Registrar(activity);
        registrar.SetlistenerGameObjectName("PushListener");
        // Before any registration, the stored id for sender "4097" is the empty string.
        assertEquals("", registrar.getRegistrationId("4097"));

        registrar.registerInBackground("PushListener", "4097");
        finishRegistration();
        String id = registrar.getRegistrationId("4097");
        // The returned id is expected to begin with the sender id it was registered for.
        assertTrue(id.startsWith("4097"));

        // An empty sender id makes registration fail. The expected messages show, in order, the
        // success carrying the id and then INVALID_SENDER, both addressed to PushListener.
        registrar.registerInBackground("PushListener", "");
        finishRegistration();
        assertEquals(List.of("PushListener.OnRegisterPushSucceeded(" + id + ")",
                "PushListener.OnRegisterPushFailed(INVALID_SENDER)"), MainActivityTest.unityMessages());
    }

    @Test
    public void registrationAnswersTheObjectNamedInTheCall() throws Exception {
        // No listener name is set through SetlistenerGameObjectName here, yet the success message
        // still reaches the object named in registerInBackground.
        GCM_Registrar registrar = new GCM_Registrar(activity);
        registrar.registerInBackground("PushListener", "4097");
        finishRegistration();
        assertEquals(List.of("PushListener.OnRegisterPushSucceeded(" + registrar.getRegistrationId("4097") + ")"),
                MainActivityTest.unityMessages());
    }

    @Test
    public void aMessageIsShownWrittenCountedAndPlaysTheSavedSound() throws Exception {
        // A first push is expected to show the title and text, use the package's raw resource
        // "notife" as its sound, put startFromNotife=true on the intent it opens, and write the
        // text to SMG_Notife/message_movaffagh.txt on external storage.
        push(message("Offer", "Half price today"));
        Notification first = shadowOf(notifications).getNotification(0);
        assertEquals("Offer", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/notife"), first.sound);
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertTrue(opens.getBooleanExtra("startFromNotife", false));
        File written = new File(Environment.getExternalStorageDirectory(), "SMG_Notife/message_movaffagh.txt");
        assertEquals("Half price today", new String(Files.readAllBytes(written.toPath())));

        // After notificationSetting stores a sound path, the next notification plays that file.
        // That notification carries id 1, and "notificationNumber" in the "saeed" preferences has
        // reached 2, which is one per message shown.
        assertTrue(new GCM_Mgr(activity).notificationSetting("/sdcard/Sounds/bell.mp3"));
        push(message("Again", "Second"));
        Notification second = shadowOf(notifications).getNotification(1);
        assertEquals(Uri.fromFile(new File("/sdcard/Sounds/bell.mp3")), second.sound);
        assertEquals(2, activity.getSharedPreferences("saeed", Context.MODE_PRIVATE).getInt("notificationNumber", 0));
    }

    @Test
    public void aUrlMessageOpensItsAddress() {
        // When the description is "url", the notification opens the campaigndate address with
        // ACTION_VIEW instead of opening the activity.
        push(message("Sale", "Tap to see").putExtra("campaigndate", "http://shop.example/sale")
                .putExtra("description", "url"));
        Intent opens = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("http://shop.example/sale"), opens.getData());
    }

    @Test
    public void emptyDeletedAndSendErrorMessagesShowNothing() {
        // Three kinds of intent are expected to show no notification: one with neither title nor
        // message, a deleted_messages notice, and a send_error notice.
        push(new Intent().putExtra("collapse_key", "none"));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aMessageInTheForegroundIsHandedToTheGame() throws Exception {
        // A registrar is constructed before the push and is not kept. With it in place, the
        // message also goes to Unity as a call on Notification.OnPushNotificationsReceived.
        new GCM_Registrar(activity);
        push(message("Hello", "Game"));
        List<String> received = MainActivityTest.unityMessages();
        assertEquals(1, received.size());
        // Strips the call wrapper and keeps only the argument. For example,
        // Notification.OnPushNotificationsReceived({"message":"Game"}) becomes {"message":"Game"},
        // which is then parsed as JSON. The notification is still shown as well.
        String json = received.get(0).replaceFirst("^Notification\\.OnPushNotificationsReceived\\((.*)\\)$", "$1");
        assertEquals("Game", new JSONObject(json).getString("message"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void clearFileEmptiesAnExistingFile() throws Exception {
        // clearFile takes a name relative to the external storage root. It truncates an existing
        // file to zero bytes and returns true, and it returns false for a missing file.
        File file = new File(Environment.getExternalStorageDirectory(), "reg.txt");
        Files.write(file.toPath(), "old id".getBytes());
        assertTrue(GCM_Registrar.clearFile("reg.txt"));
        assertEquals(0, file.length());
        assertFalse(GCM_Registrar.clearFile("missing.txt"));
    }
}
