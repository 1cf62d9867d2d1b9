/*
 * Shows a splash layout for three seconds, then runs a one-time migration for Amazon billing
 * builds before launching MainActivity. The migration reads a file from external storage,
 * transforms it with XOREncryption, stores the result as the "pogid" preference, marks the
 * migration done and renames the file. When permission is denied, the migration is skipped or the
 * read fails, the game still starts. Every path ends in startGame, which finishes this activity.
 */
package com.renroto.goosebumps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.renroto.tools.XOREncryption;

import java.io.File;
import java.io.FileInputStream;

public class SplashScreenActivity extends Activity {
    public static final String INTENT_EXTRA_COPPA_SHOWN = "from_coppa";
    static final int OPEN_URL_ACTIVITY = 1000;
    static final int AGEGATE_MAX_YEAR_DIFF = 100;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private final int SPLASH_DELAY_MS = 3000;

    SplashScreenActivity mActivity = null;

    /**
     * Static, so once set it stays set for the rest of the process.
     */
    private static boolean skipPogIdRead = false;

    protected void setFullscreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        getWindow().getDecorView().setKeepScreenOn(true);

        setFullscreen();
        mActivity = this;
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Runs on the main thread after SPLASH_DELAY_MS; the isFinishing check stops the migration
        // from starting if the activity was closed during the wait.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    startMigration();
            }
        }, SPLASH_DELAY_MS);
    }

    /**
     * Every call in this activity passes false, so MainActivity always gets a false "from_coppa"
     * extra from here.
     */
    protected void startGame(boolean isCoppaShown) {
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.putExtra(INTENT_EXTRA_COPPA_SHOWN, isCoppaShown);
        startActivity(intent);
        finish();
    }

    protected void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, OPEN_URL_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    //Needed for Amazon migration.
    public void startMigration()
    {
        // Migration is skipped for non-Amazon billing and once both flags exist. "_migration_done"
        // is written only after a successful read, so a failed read is tried again on the next
        // launch.
        if ((Preferences.inPreferences("_migration_done") && Preferences.inPreferences("_migration_first_time")) || !Misc.isAmazonIAP())
        {
            //No need to try to read file, skip to game start
            skipPogIdRead = true;
            doReadFile();
        }
        else
        {
            //Only Amazon need a MIGRATION
            Preferences.saveInPreferences("_migration_first_time", "yes", true);
            // Without the permission a request is shown, and the flow continues in
            // onRequestPermissionsResult.
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
            else
            {
                doReadFile();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The permission is checked again rather than read from grantResults. A denial starts the
        // game without migrating, and other request codes are ignored.
        if (requestCode == REQUEST_EXTERNAL_STORAGE && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            doReadFile();
        }
        else if (requestCode == REQUEST_EXTERNAL_STORAGE)
        {
            startGame(false);
        }
    }

    public void doReadFile()
    {
        if (!skipPogIdRead)
        {
            String basePath = Environment.getExternalStorageDirectory().toString();
            try
            {
                FileInputStream fis = new FileInputStream(new File(basePath + "/.peanuts_migration_save"));
                int ch;
                byte[] buffer = new byte[1024];
                StringBuffer stringBuffer = new StringBuffer("");
                // Reads the whole file in chunks of up to 1024 bytes and turns each chunk into
                // text on its own.
                while ((ch = fis.read(buffer)) != -1) {
                    stringBuffer.append(new String(buffer, 0, ch));
                }
                fis.close();

                String pogId = XOREncryption.encryptDecrypt("RENROTO", stringBuffer.toString());
                Preferences.saveInPreferences("pogid", pogId, true);
                Preferences.saveInPreferences("_migration_done", "yes", true);

                File src = new File(basePath + "/.peanuts_migration_save");
                File dst = new File(basePath + "/.data_tmp");
                // If the rename succeeds, the file is no longer at the migration path.
                src.renameTo(dst);
           }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Reached whether the read was skipped, succeeded or threw, so the game always starts.
        mActivity.startGame(false);
    }
}
