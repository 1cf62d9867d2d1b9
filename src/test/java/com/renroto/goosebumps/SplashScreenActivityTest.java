/*
 * Checks the splash screen's handling of a save file on external storage for Amazon and Google
 * Play stores. setUp resets SplashScreenActivity's private static skipPogIdRead to false and
 * writes the file holding some-id, XORed with the key RENROTO. splash() sets the store, builds the
 * activity and runs 3 s of looper time, enough for it to start the game.
 */
package com.renroto.goosebumps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.renroto.tools.XOREncryption;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private File save;

    @Before
    public void setUp() throws Exception {
        // The flag is a private static, so reflection resets it before each test.
        Field skip = SplashScreenActivity.class.getDeclaredField("skipPogIdRead");
        skip.setAccessible(true);
        skip.setBoolean(null, false);
        save = new File(Environment.getExternalStorageDirectory(), ".peanuts_migration_save");
        save.getParentFile().mkdirs();
        // XOR with the same key reverses itself, so reading the file back with RENROTO gives
        // some-id, the value later found under pogid.
        Files.write(save.toPath(),
                XOREncryption.encryptDecrypt("RENROTO", "some-id").getBytes(StandardCharsets.UTF_8));
    }

    private Activity splash(String store) {
        // The store is set before the activity is built, so the splash screen sees it when it
        // starts.
        Misc.androidStore = store;
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    private static void assertStartsGame(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void amazonMigratesTheSaveFileThenStartsTheGame() {
        // With the read permission already granted, the migration runs without asking.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = splash("Amazon");

        // The id is stored under pogid and a _migration_done key is set; the save file is gone and
        // .data_tmp exists in the same folder.
        assertEquals("some-id", Preferences.getFromPreferences("pogid"));
        assertTrue(Preferences.inPreferences("_migration_done"));
        assertFalse(save.exists());
        assertTrue(new File(save.getParentFile(), ".data_tmp").exists());
        assertStartsGame(activity);
    }

    @Test
    public void amazonWithoutPermissionAsksAndMigratesOnceGranted() {
        Activity activity = splash("Amazon");
        // Without the permission the splash screen asks for it and waits.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        // Nothing else starts until the answer comes back.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A grant passed back with the same request code and permissions resumes the migration;
        // then the game starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("some-id", Preferences.getFromPreferences("pogid"));
        assertStartsGame(activity);
    }

    @Test
    public void amazonWithPermissionDeniedStartsTheGameWithoutTheSave() {
        Activity activity = splash("Amazon");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity(); // the permission dialog

        // On denial the id is not read, but the game still starts.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(Preferences.inPreferences("pogid"));
        assertStartsGame(activity);
    }

    @Test
    public void googlePlaySkipsTheSaveFile() {
        // Google Play skips the file: no id is saved and the file stays in place.
        Activity activity = splash("GooglePlay");

        assertFalse(Preferences.inPreferences("pogid"));
        assertTrue(save.exists());
        assertStartsGame(activity);
    }
}
