package com.renroto.goosebumps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Leads to MainActivity once GameApplication has set up the app. A MainActivity created before
 * that, or a tapped notification, opens this activity first.
 */
public class FirstActivity extends Activity {
    public static FirstActivity activity = null;
    public static boolean mainActivityLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        if (mainActivityLaunched)
            launchMainActivity();
    }

    /**
     * Lets MainActivity start, and starts it when this activity waits for it.
     */
    public static void launchMainActivity() {
        mainActivityLaunched = true;

        if (activity != null) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            safeFinish();
        }
    }

    public static void safeFinish() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }
}
