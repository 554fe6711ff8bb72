/*
 * Follows a local notification from scheduling to display. SendMsg sets an alarm some seconds
 * ahead. Firing that alarm's pending intent starts GCM_IntentService, which shows the given title
 * and text, and cleanAlarm then removes the alarm.
 */
package com.zenbevio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenbevio.client_gcm.GCM_IntentService;

import ir.ralnevik.hamshahri.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    @Test
    public void sendMsgShowsTheNotificationWhenItsAlarmFiresAndCleanAlarmCancelsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        LocalNotification local = new LocalNotification();

        long before = System.currentTimeMillis();
        local.SendMsg("Daily gift", "Your gift is waiting", 90);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Both bounds are the clock reading plus 90 000 ms, so the 90 passed to SendMsg is taken
        // as seconds. Reading the clock before and after the call leaves room for the time spent
        // inside it.
        assertTrue(alarm.triggerAtTime >= before + 90_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90_000);

        // Sending the pending intent and idling the looper delivers the started service request.
        // The service is then run by hand with the intent it received.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCM_IntentService.class, started).create().handleIntent();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Daily gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift is waiting", shown.extras.getString(Notification.EXTRA_TEXT));

        // Once cleanAlarm has run, the alarm manager holds no alarms.
        local.cleanAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
