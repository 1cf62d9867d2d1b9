/*
 * Sets up process-wide state once, when the app process starts. It publishes the application,
 * context and asset manager in static fields and initialises preferences and Firebase. It loads
 * the native "main" library and hands it the asset manager, works out the version, bundle and
 * store values for Misc, and starts billing, Adjust, BigFatInterface and the main activity launch.
 * An inner lifecycle callback passes each activity resume and pause to Adjust. onTrimMemory sends
 * system memory pressure to Device once an activity context exists.
 */
package com.renroto.goosebumps;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Device;
import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.getkeepsafe.relinker.ReLinker;
import com.google.firebase.FirebaseApp;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.LeanplumResources;
import com.renroto.tools.IABInterface;

/**
 * The public static fields are written in onCreate and read elsewhere, such as by MainActivity, so
 * they are null until the application's onCreate has run.
 */
public class GameApplication extends MultiDexApplication implements ComponentCallbacks2 {
    public static Application APP_INSTANCE;
    public static Context APP_CONTEXT;
    public static AssetManager ASSET_MANAGER;

    protected static final String AndroidStoreMetaKey = "com.bradaza.peantus.ANDROID_STORE";

    private static final String adjustToken = "YOUR_ADJUST_APP_TOKEN";

    @Override
    public void onCreate() {
        super.onCreate();

        APP_INSTANCE = this;
        APP_CONTEXT = getApplicationContext();

        Preferences.initPreferences(APP_CONTEXT);

        FirebaseApp.initializeApp(APP_CONTEXT);

        // The library must be loaded before the SetAssetManager call below, because that native
        // method is only bound once the library is in the process.
        ReLinker.loadLibrary(APP_INSTANCE, "main");
        if (BigFatInterface.isCrashlyticsReady())
            BigFatInterface.crashlyticsLog("(UnsatisfiedLinkError)GameApplication::OnCreate() - " +
                    "Loaded main library");

        ASSET_MANAGER = getAssets();
        SetAssetManager(ASSET_MANAGER);

        // Stays "0.0" if the package lookup throws.
        String verString = "0.0";
        try {
            final PackageInfo pInfo = APP_CONTEXT.getPackageManager()
                    .getPackageInfo(APP_CONTEXT.getPackageName(), 0);
            verString = pInfo.versionName;
            //Collapse major.minor.patch into a two-part version string
            int firstDotIndex = verString.indexOf(".", 0);
            int nextDotIndex = verString.indexOf(".", (firstDotIndex + 1));

            // Acts only when a second dot exists; a name with no dots leaves both indexes at -1.
            // Traced: "1.1.2" has dots at 1 and 3 and the digit after the first dot is 1, so only
            // the second dot is dropped, giving "1.12"; "1.0.5" has 0 there, so the minor part
            // goes, giving "1.5"; "1.1" stays as it is.
            if (nextDotIndex != -1 && nextDotIndex < verString.length()) {
                //Drop the minor part when its first digit is 0, otherwise just drop the second dot
                int secondDigit = Integer.parseInt(verString
                        .substring(firstDotIndex + 1, firstDotIndex + 2));

                if (secondDigit == 0)
                    verString = verString.substring(0, (firstDotIndex + 1)) + verString
                            .substring((nextDotIndex + 1), verString.length());
                else
                    verString = verString.substring(0, nextDotIndex) + verString
                            .substring((nextDotIndex + 1), verString.length());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Misc.appVersion = verString;

        // The integer versionCode is stored as a float, and 1.0 is kept if the lookup fails.
        float buildVersion = 1.0f;
        try {
            final PackageInfo pInfo = APP_CONTEXT.getPackageManager()
                    .getPackageInfo(APP_CONTEXT.getPackageName(), 0);
            buildVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Misc.buildVersion = buildVersion;
        Misc.bundleId = APP_CONTEXT.getPackageName();

        // A device whose manufacturer is Amazon, or an install made by the Amazon store package,
        // counts as Amazon; anything else, including an exception during the check, falls back to
        // GooglePlay.
        try {
            boolean isAmazonManufacturer =
                    Build.MANUFACTURER.equalsIgnoreCase("amazon");
            final String installer =
                    APP_INSTANCE.getPackageManager().getInstallerPackageName(APP_INSTANCE.getPackageName());
            boolean isAmazonInstallerPackage = installer != null
                    && installer.equalsIgnoreCase("com.amazon.venezia");

            Misc.androidStore = isAmazonManufacturer || isAmazonInstallerPackage ?
                    "Amazon" : "GooglePlay";
        } catch (Exception e) {
            Misc.androidStore = "GooglePlay";
        }

        IABInterface.initInAppBilling();

        //Initialize adjust
        Log.d("[ADJUST]", "initialize adjust");
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig adjustConfig = new AdjustConfig(APP_INSTANCE, adjustToken, environment);

        // Adjust is switched off before its onCreate, so it starts disabled, while the callbacks
        // registered next still forward resume and pause.
        Adjust.setEnabled(false);
        Adjust.onCreate(adjustConfig);

        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        BigFatInterface.onCreate();

        BigFatInterface.crashlyticsLog("(UnsatisfiedLinkError)GameApplication::OnCreate() - " +
                "Try to start MainActivity");
        FirstActivity.launchMainActivity();

        // Every Leanplum push notification gets the app's own small icon, whichever builder type
        // Leanplum uses.
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {

            @Override
            public void customize(Notification.Builder builder, Bundle notificationPayload,
                                  Notification.Style style) {
                builder.setSmallIcon(R.drawable.ic_notification);
            }

            @Override
            public void customize(NotificationCompat.Builder builder,
                                  Bundle notificationPayload) {
                builder.setSmallIcon(R.drawable.ic_notification);
            }
        });
    }

    @Override
    public Resources getResources() {
        // Each call wraps the framework resources in a new LeanplumResources instance.
        return new LeanplumResources(super.getResources());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Misc.ACTIVITY_CONTEXT is set in MainActivity.onCreate, so memory events that arrive
        // before the game activity exists are ignored.
        if (Misc.ACTIVITY_CONTEXT == null)
            return;


        // The three background-level cases do nothing. Running-critical logs and calls
        // Device.onCriticalLowMemory, running-low only logs, and running-moderate and UI-hidden
        // both call Device.onMemoryWarning.
        switch (level) {

            case TRIM_MEMORY_COMPLETE:
                break;

            case TRIM_MEMORY_MODERATE:
                break;

            case TRIM_MEMORY_BACKGROUND:
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                BigFatInterface.crashlyticsLogException("Memory critically low");
                Device.onCriticalLowMemory();
                break;

            case TRIM_MEMORY_RUNNING_LOW:
                BigFatInterface.crashlyticsLogException("Memory low");
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                Device.onMemoryWarning();
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                Device.onMemoryWarning();
                break;

            default:

                break;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context is attached, before
        // onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Implemented in the native "main" library, so it may only be called after that library is
     * loaded.
     */
    public native int SetAssetManager(AssetManager mgr);

    /**
     * Registered once in onCreate, so it sees every activity in the process; only resume and pause
     * do anything, and both are passed on to Adjust.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    }
}
