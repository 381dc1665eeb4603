/*
 * Drives MainActivity's start-up against the FakeDevice contact and media rows. With all eight
 * permissions granted, start-up is expected to create both databases, load contacts, songs and
 * videos into the app's lists, and hand over to AI. A refusal instead brings up a warning that
 * leads to app settings. waitFor alternates real sleeps with main-looper idles so that work
 * started on timers completes. The last test reads the world places back after chkDB.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granted in the success tests. The refusal test expects ACCESS_FINE_LOCATION to be the first
     * permission asked for.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO};

    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        // install clears the fake tables, so each test starts with exactly one contact, one song
        // and one video.
        FakeDevice.install();
        FakeDevice.addContact(1, "Kim Min", "010-1234-5678");
        FakeDevice.addSong(2, "Africa", "Toto", "/sdcard/Music/africa.mp3");
        // The title carries a bracketed tag and a trailing space, and the loaded title is expected
        // as just Dance.
        FakeDevice.addVideo(3, "[mv] Dance ", "/sdcard/Movies/dance.mp4");
    }

    /** Lets MainActivity's timers fire and runs what they post to the main thread. */
    static void waitFor(long millis) throws InterruptedException {
        // Sleeps 50 ms between idles so wall-clock timers can post work. A 1600 ms wait gives
        // roughly 32 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpWithEveryPermissionLoadsDataAndStartsAi() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(1600);

        // The database folder is the files path with files replaced by database, the same rule
        // lastSaved uses.
        String database = app.getFilesDir().getAbsolutePath().replace("files", "database");
        assertTrue(new File(database, "schedule.db").exists());
        assertTrue(new File(database, "append.db").exists());
        assertEquals("N", app.getSharedPreferences("silo", Context.MODE_PRIVATE).getString("list", ""));
        // The contact was added as Kim Min but is expected as KimMin, with the space removed,
        // while the number keeps its dashes.
        assertEquals("KimMin", app.contactList.get(0).get("name"));
        assertEquals("010-1234-5678", app.contactList.get(0).get("phone"));
        assertEquals("/sdcard/Music/africa.mp3", app.songList.get(0).get("filePath"));
        assertEquals("Dance", app.videoList.get(0).get("title"));
        // Start-up ends by starting AI and finishing itself.
        assertEquals(AI.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void startingAgainInTheSameProcessListsEachSongAndVideoOnce() throws Exception {
        FakeDevice.addSong(4, "Rosanna", "Toto", "/sdcard/Music/rosanna.mp3");
        FakeDevice.addVideo(5, "Xmen Origins", "/sdcard/Movies/xmen.mp4");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Starts twice in one process. The lists live on the shared application object, so sizes
        // of 1, 2 and 2 show the second start did not append duplicates.
        for (int start = 0; start < 2; start++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(1600);
        }

        assertEquals(1, app.contactList.size());
        assertEquals(2, app.songList.size());
        assertEquals(2, app.videoList.size());
    }

    @Test
    public void refusedPermissionShowsWarningThatLeadsToSettings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(200);
        // With no permissions granted, the first request is expected within about 200 ms.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // The denial is delivered directly with request code 1 and a single result.
        main.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        // The positive button is expected to open this app's details settings and close the
        // screen, with no contacts loaded.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(main.isFinishing());
        assertTrue(app.contactList.isEmpty());
    }

    @Test
    public void worldPlacesAreReadBackInPlainText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        // The activity is only built, not created, so its app field is set directly before chkDB
        // and readWorldDB use it.
        main.app = app;
        main.chkDB();
        main.readWorldDB();
        List<Object> names = new ArrayList<>();
        for (java.util.HashMap<String, Object> place : app.wList)
            names.add(place.get("name"));
        assertTrue(names.toString(), names.contains("Namsan Seoul Tower"));
        // Twelve places are expected, Namsan Seoul Tower among them, with names as readable text.
        assertEquals(12, names.size());
    }
}
