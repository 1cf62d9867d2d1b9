/*
 * Turns a fired alarm broadcast into a status-bar notification; tapping it opens FirstActivity
 * with its parent back stack. Title and text come from the intent extras, and the id extra becomes
 * the notification id, so equal ids replace one another.
 */
package com.bradaza.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.leanplum.fcm.R;
import com.renroto.goosebumps.FirstActivity;
import com.renroto.goosebumps.GameApplication;

public class NotificationReceiver extends BroadcastReceiver
{   
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("", "[NotificationReceiver] onReceive -> firing notification");
        Bundle extra = intent.getExtras();
        // getInt yields 0 when the extra is missing, so all such alarms share notification id 0.
        int id = extra.getInt("id");
        String title = extra.getString("title", "");
        String text = extra.getString("text", "");
 
        // An alarm that has neither a title nor a text posts nothing.
        if (title.equals("") && text.equals(""))
        {
            return;
        }
            
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // Looks the icon up by name at run time; getIdentifier returns 0 if no drawable has that
        // name.
        int icon = resources.getIdentifier("ic_notification", "drawable", packageName);
        if (title.equals(""))
        {
            // A missing title falls back to the app name, so the branch below that uses the text
            // as title runs only if that resource is itself empty.
            title = resources.getString(R.string.app_name);
        }

        PendingIntent contentIntent;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(GameApplication.APP_CONTEXT)
            .setSmallIcon(icon)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND);
        if (title.equals(""))
        {
            notificationBuilder.setContentTitle(text);
        }
        else
        {
            notificationBuilder.setContentTitle(title).setContentText(text);
        }

        if (BigFatInterface.isCrashlyticsReady()) {
            BigFatInterface.crashlyticsLog("(UnsatisfiedLinkError)NotificationReceiver::OnReceive() - Prepare FirstActivity to be started");
        }
        FirstActivity.safeFinish();

        Intent notificationIntent = new Intent(GameApplication.APP_CONTEXT, FirstActivity.class);
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(GameApplication.APP_CONTEXT);
        stackBuilder.addParentStack(FirstActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Every notification uses request code 0, so with FLAG_UPDATE_CURRENT they all share one
        // PendingIntent, whose intent carries no extras.
        contentIntent = stackBuilder.getPendingIntent(0, NotificationInterface.getPendingIntentFlags());
        notificationBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager)GameApplication.APP_CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because of setAutoCancel above, the notification is removed once the user taps it.
        notificationManager.notify(id, notificationBuilder.build());
    }
}
