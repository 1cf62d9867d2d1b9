/*
 * Schedules local notifications as wake-up alarms that broadcast to NotificationReceiver, and can
 * cancel everything scheduled so far. init must run first, because every other method reads the
 * stored context. notification stores each alarm's action under a rising request code in static
 * state. hasNotificationWithAction searches that state, and flushAllPendingNotifications walks it
 * back down to zero. Scheduling and cancelling both take their flags from getPendingIntentFlags,
 * so the two sides build matching PendingIntents.
 */
package com.bradaza.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class NotificationInterface
{
    public static final String NOTIFICATION_ACTION_1 = "";
    public static final String NOTIFICATION_ACTION_2 = "";
    
    /**
     * Set by init and used for every alarm and PendingIntent, so a call made before init fails.
     */
    private static Context app_context;
    /**
     * Highest request code handed out since the last flush; 0 means nothing is scheduled.
     */
    private static int notification_id=0;
    // The action of each alarm scheduled since the last flush, by its request code
    private static SparseArray<String> actions = new SparseArray<String>();
    
    public static void init(Context context)
    {
        app_context = context;
    }
    
    public static void notification(int timeInSeconds,int duration, String action, byte[] jbyteArray)
    {

        String text;
        try {
            // The text arrives as raw bytes and is decoded as UTF-8; if decoding fails, the
            // notification is still scheduled with empty text.
            text = new String(jbyteArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("[ENCODING]", "Couldn't convert the jbyteArray to UTF-8");
            text = "";
        }

        // Every call gets a new request code (1, 2, 3, ...). Because of this, FLAG_UPDATE_CURRENT
        // never overwrites the extras of an earlier alarm, and the flush finds each by its code.
        notification_id ++;
        actions.put(notification_id, action);
        String title = action;

        Intent notificationIntent = new Intent(app_context, NotificationReceiver.class);
        // The id extra carries timeInSeconds, and the receiver passes it to notify. Two alarms
        // with the same timeInSeconds therefore show as one notification, with the later one
        // replacing the earlier.
        notificationIntent.putExtra("id", timeInSeconds);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", text);
        
        PendingIntent broadcast = PendingIntent.getBroadcast(app_context, notification_id, notificationIntent, getPendingIntentFlags());
        Calendar cal = Calendar.getInstance();
        // Fire time is now plus duration seconds; the 1000L keeps the product a long, so a
        // duration of 90 gives now + 90000 ms.
        cal.setTimeInMillis(System.currentTimeMillis() + duration * 1000L);

        Log.e("GG-NotificationInterface", "planning a notification "+Integer.toString(notification_id)+" with id: "+timeInSeconds + " with text: "+text + " with delay: "+duration);
        AlarmManager alarmManager = (AlarmManager)app_context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }
    
    public static boolean hasNotificationWithAction(String action)
    {
        // Scans only codes 1 up to notification_id, so entries left in the array from before a
        // flush are not seen; right after a flush it returns false.
        for (int id = 1; id <= notification_id; id++) {
            if (action.equals(actions.get(id)))
                return true;
        }
        return false;
    }

    public static void flushAllPendingNotifications() {
        Log.e("GG-NotificationInterface", "flush pending notifications");

        // Cancels codes from the highest down to 1. An Intent with the same component and request
        // code matches the scheduled PendingIntent even without its extras, so both the alarm and
        // the PendingIntent itself are cancelled.
        while (notification_id > 0) {
            Log.e("GG-NotificationInterface", "flush notification with id : " + notification_id);
            Intent intent = new Intent(app_context, NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(app_context, notification_id, intent, getPendingIntentFlags());

            AlarmManager am = (AlarmManager)app_context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();

            notification_id --;
        }
    }

    public static int getPendingIntentFlags(){
        int apiVersion = Build.VERSION.SDK_INT;
        // FLAG_IMMUTABLE exists only from API 23 on, so it is added only there;
        // FLAG_UPDATE_CURRENT is used in both branches.
        if (apiVersion >= Build.VERSION_CODES.M){
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }
}
