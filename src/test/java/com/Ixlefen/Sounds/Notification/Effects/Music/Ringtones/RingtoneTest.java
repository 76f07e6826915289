/*
 * Tests that picking "Set as ringtone", "Set as notification sound" or "Set as alarm sound" from a
 * track row's context menu points the matching default sound at a finished media store entry
 * holding the track's bytes. It also tests that refused or failing requests change nothing. setUp
 * grants the storage and settings permissions and mounts external storage. It then registers a
 * local receiver for the service's RINGTONE_SET and ERROR actions, which appends each action,
 * minus the shared prefix, to results, and only then launches the screen. choose drives a menu
 * entry through TrackInfoTest.select, waits until a result arrives and removes the oldest one, so
 * each call uses up one broadcast.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm from the screen's context menu and SetRingtoneService (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted in setUp and denied in asksForStoragePermissionFirst, so the screen's permission
     * check can be steered both ways.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Action prefix shared by both broadcasts; the receiver cuts off this many characters so
     * results holds bare names such as "RINGTONE_SET".
     */
    private static final String P = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    private AppHost host;
    private Audio462650 screen;
    /**
     * Filled by the receiver and drained by choose, so tests that expect no broadcast can assert
     * it is still empty.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(STORAGE, "android.permission.WRITE_SETTINGS");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Every category an intent carries must also appear in the filter, so listing
        // CATEGORY_DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        screen = host.launch().get();
    }

    /**
     * Fails the test if the row's menu lacks the entry; otherwise blocks until a broadcast is
     * recorded and returns it, e.g. choose(2, "Set as ringtone") gives "RINGTONE_SET" on success.
     */
    private String choose(int row, String entry) throws Exception {
        assertTrue(TrackInfoTest.select(host, screen, row, entry));
        host.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The media store rows at uri: their relative path, pending state and ringtone/notification/alarm flags. */
    private Cursor rows(Uri uri) {
        // Assertions read these columns by index: 0 path, 1 pending, 2 title, 3 MIME type, 4 to 6
        // the ringtone, notification and alarm flags, so reordering the projection breaks them.
        return host.app.getContentResolver().query(uri, new String[]{MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING,
                AudioColumns.TITLE, AudioColumns.MIME_TYPE, AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}, null, null, null);
    }

    /**
     * Runs all three entries in turn on row 2 ("Beep"), each time checking the new default's
     * content, folder, title, type and flags.
     */
    @Test
    public void setsEachSoundTypeFromTheMenu() throws Exception {
        // Android 13 and later never grant the storage permission the screen asks for above target 30
        assertEquals(30, host.app.getApplicationInfo().targetSdkVersion);
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The expected bytes come straight from the bundled asset, so the copy must be byte for
        // byte equal.
        byte[] sound = Files.readAllBytes(Paths.get("src/main/assets/audio/beep.wav"));
        for (int i = 0; i < 3; i++) {
            assertEquals("RINGTONE_SET", choose(2, entries[i]));
            Uri uri = getActualDefaultRingtoneUri(host.app, types[i]);
            try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(sound, in.readAllBytes());
            }
            try (Cursor row = rows(uri)) {
                assertTrue(row.moveToFirst());
                // The relative path has to begin with the folder of the chosen type, e.g.
                // Environment.DIRECTORY_RINGTONES for the first entry.
                assertTrue(row.getString(0).startsWith(dirs[i]));
                // IS_PENDING 0 means the entry was published after writing, not left half written.
                assertEquals(0, row.getInt(1));
                assertEquals("Beep", row.getString(2));
                assertEquals("audio/x-wav", row.getString(3));
                // Only the flag of the chosen type may be set: for the notification entry (i = 1)
                // the columns 4, 5, 6 must read 0, 1, 0.
                for (int j = 0; j < 3; j++)
                    assertEquals(i == j ? 1 : 0, row.getInt(4 + j));
            }
        }
    }

    /**
     * With no phone the ringtone entry is missing while notification still works; a live stream
     * asked to be an alarm only gets a toast, no broadcast, and the alarm default stays unset.
     */
    @Test
    public void refusesLiveStreamsAndRingtonesWithoutPhone() throws Exception {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.select(host, screen, 2, "Set as ringtone"));
        assertEquals("RINGTONE_SET", choose(2, "Set as notification sound"));
        // Replaces the list with a single live stream, so row 0 is now that stream.
        TrackInfoTest.load(host, new String[]{"http://127.0.0.1:9/live"}, new String[]{"Radio"}, new String[]{"live"});
        assertTrue(TrackInfoTest.select(host, screen, 0, "Set as alarm sound"));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Empty because choose already took the notification result; the live stream request sent
        // nothing.
        assertTrue(results.isEmpty());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void asksForStoragePermissionFirst() throws Exception {
        // Without storage access, choosing an entry must raise a permission request instead of
        // starting the work.
        shadowOf(host.app).denyPermissions(STORAGE);
        assertTrue(TrackInfoTest.select(host, screen, 1, "Set as alarm sound"));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertTrue(results.isEmpty());
        shadowOf(host.app).grantPermissions(STORAGE);
        // The test hands the grant to the screen itself, which must then carry on with the pending
        // alarm request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.await(() -> !results.isEmpty());
        assertEquals("RINGTONE_SET", results.get(0));
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    /**
     * A track whose asset is missing gives ERROR, keeps whatever alarm default was set before and
     * leaves no row on the primary external volume.
     */
    @Test
    public void missingAssetBroadcastsErrorAndKeepsTheDefault() throws Exception {
        // Any earlier value works here; it only has to survive the failed request unchanged.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        setActualDefaultRingtoneUri(host.app, TYPE_ALARM, before);
        TrackInfoTest.load(host, new String[]{"gone.wav"}, new String[]{"Gone"}, new String[]{"asset"});
        assertEquals("ERROR", choose(0, "Set as alarm sound"));
        assertEquals(before, getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        try (Cursor rows = rows(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY))) {
            // Zero rows means the failed copy left no partial media entry behind.
            assertEquals(0, rows.getCount());
        }
    }
}
