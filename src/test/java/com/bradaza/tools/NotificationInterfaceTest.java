/*
 * Schedules local notifications through NotificationInterface, fires the alarms by hand through
 * Robolectric's alarm manager and reads what the notification manager received. fire() is the
 * shared path: schedule id 7 an hour ahead, check the trigger time, fire the alarm, drain the main
 * looper, then fetch notification 7. Each test first calls init with the application.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.renroto.goosebumps.FirstActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationInterfaceTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationInterface.init(app);
    }

    /** Schedules a notification, lets its alarm go off, returns what was posted. */
    private Notification fire(String title, String text) {
        long now = System.currentTimeMillis();
        // The delay is in seconds and the text is passed as UTF-8 bytes; the trigger must land
        // 3600 * 1000 ms after now, with 1 s of slack for the time spent getting here.
        NotificationInterface.notification(7, 3600, title, text.getBytes(StandardCharsets.UTF_8));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 3600 * 1000L, alarm.getTriggerAtMs(), 1000);

        alarms.fireAlarm(alarm);
        // Drained so that any work the fired alarm queued on the main looper has run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(7);
    }

    private static String extra(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        // Returns null for a missing extra, so an absent title stays distinct from an empty one.
        return value == null ? null : value.toString();
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensFirstActivity() {
        Notification n = fire("Come back", "Your gems are ready");

        assertEquals("Come back", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", extra(n, Notification.EXTRA_TEXT));
        // Tapping the notification opens FirstActivity rather than the game directly.
        assertEquals(FirstActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void emptyTitleFallsBackToAppNameAndEmptyNotificationIsNotPosted() {
        Notification n = fire("", "Your gems are ready");
        // An empty title is replaced by the app's label, while the text is kept.
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                extra(n, Notification.EXTRA_TITLE));
        assertEquals("Your gems are ready", extra(n, Notification.EXTRA_TEXT));

        // Cleared first so the notification 7 posted above can't make the next fire look posted.
        notifications.cancelAll();
        // With both title and text empty, nothing is posted, so notification 7 is null.
        assertNull(fire("", ""));
    }

    @Test
    public void flushCancelsEveryScheduledAlarm() {
        // The lookup matches the third argument given when scheduling: a is found once id 1 is
        // scheduled with it, c never is.
        assertFalse(NotificationInterface.hasNotificationWithAction("a"));
        NotificationInterface.notification(1, 60, "a", "x".getBytes(StandardCharsets.UTF_8));
        NotificationInterface.notification(2, 120, "b", "y".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(NotificationInterface.hasNotificationWithAction("a"));
        assertFalse(NotificationInterface.hasNotificationWithAction("c"));

        // Flushing cancels both alarms and forgets them, so the lookup fails again.
        NotificationInterface.flushAllPendingNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(NotificationInterface.hasNotificationWithAction("a"));
    }
}
