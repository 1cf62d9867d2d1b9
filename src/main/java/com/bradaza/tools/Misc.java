package com.bradaza.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Values shared by the Java layer and the engine. GameApplication sets the version, bundle and
 * store values; MainActivity sets ACTIVITY_CONTEXT.
 */
public class Misc {
    public static String appVersion;
    public static float buildVersion;
    public static String bundleId;
    public static String androidStore;
    public static Activity ACTIVITY_CONTEXT = null;

    public static boolean isAmazonIAP() {
        return "Amazon".equals(androidStore);
    }

    /**
     * Opens the url in whatever viewer handles it.
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ACTIVITY_CONTEXT.startActivity(intent);
    }

    public static native void nativeOnVideoFinished();
}
