/*
 * Robolectric tests that drive the Audio462650_PlaylistManager service with intents and read its
 * answers as local broadcasts. The static import supplies the action and extra names and the
 * shared loaded playlist, which tests set or clear between requests. Covered: a save and load
 * round trip, missing and stale files, expanding from the bundled resource arrays with a save
 * afterwards, error statuses, and the Audio462650 screen showing a saved playlist and then
 * refreshing it. send clears got before each request, so each answer is read fresh.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist service through its intents, and the screen's saved-playlist path. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every save and load here uses this one file name.
     */
    private static final String FILE = "Audio462650_playlist.json";
    private AppHost host;
    private final List<Intent> got = new ArrayList<>();
    /**
     * Kept in a field so tearDown can unregister the same object.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * Set only by the screen test; tearDown then winds the activity down.
     */
    private ActivityController<Audio462650> screen;

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR})
            filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Starts an intent of the manager and returns the broadcast it answers with. */
    private Intent send(String action, Object... extras) throws Exception {
        // The extras come as alternating name and value pairs, and the value's type picks the
        // matching putExtra overload; anything else is cast to String. For example,
        // (EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 60000L) puts one string and one long.
        Intent intent = new Intent(action, null, host.app, Audio462650_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // Only the first broadcast after this start is returned; later ones, such as SAVED after
        // EXPANDED, still arrive in got.
        got.clear();
        host.app.startService(intent);
        host.await(() -> !got.isEmpty());
        return got.get(0);
    }

    private Playlist saved() throws Exception {
        // Starts from the bundled list, then shuffles, moves to index 3 and edits two items. A
        // load from the resource arrays would therefore differ from this saved file.
        Playlist p = PlaylistTest.bundled();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        p.setCurrentIndex(3);
        p.items.get(0).title = "Saved bell";
        p.items.get(2).artist = "Someone";
        setLoadedPlaylist(p);
        assertEquals(BROADCAST_PLAYLIST_SAVED, send(ACTION_SAVE, EXTRA_FILENAME, FILE).getAction());
        return p;
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist p = saved();
        assertTrue(Playlist.hasSavedPlaylist(host.app));
        // Cleared so the LOAD has to fill it from the file.
        setLoadedPlaylist(null);
        // A 60000 ms limit easily covers a file written just now.
        Intent loaded = send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 60000L);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        Playlist back = getLoadedPlaylist();
        assertNotSame(p, back);
        assertTrue(back.matches(p));
        assertEquals(p.items, back.items);
        assertEquals(p.shuffledItems, back.shuffledItems);
        assertEquals("Someone", back.getItem(2).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, back.shuffleMode);
        assertEquals(p.name, back.name);
        assertEquals(p.id, back.id);
        assertEquals(3, back.getCurrentIndex());
        // After loading, the stored expand status reads FRESH.
        assertEquals(ExpandState.FRESH, readStatus(host.app));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        // Nothing has been saved yet, so the answer is NOT_FOUND.
        Intent r = send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 60000L);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, r.getAction());
        assertEquals("NOT_FOUND", status(r));
        saved();
        // Sleeping 5 ms makes the file older than the 1 ms limit, so it is STALE.
        Thread.sleep(5);
        r = send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, r.getAction());
        assertEquals("STALE", status(r));
        // A file saved two days ago is stale for the default day; with max age 0 any age loads
        JSONObject json = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        // Two days is 2 × 86400000 = 172800000 ms. Without the max-age extra the file is STALE,
        // and with 0 it loads.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("STALE", status(send(ACTION_LOAD, EXTRA_FILENAME, FILE)));
        assertEquals(BROADCAST_PLAYLIST_LOADED, send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 0L).getAction());
    }

    @Test
    public void expandFillsThePlaylistAndSavesIt() throws Exception {
        // A playlist with a name but no tracks; EXPAND fills it from the four resource arrays.
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.name = "Audio462650/playlist_0";
        setLoadedPlaylist(b.build());
        Intent r = send(ACTION_EXPAND, EXTRA_FILES_RES_ID, R.array.Audio462650_track_files,
                EXTRA_TITLES_RES_ID, R.array.Audio462650_track_titles, EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio462650_track_descriptions,
                EXTRA_TRACK_TYPES_RES_ID, R.array.Audio462650_track_types, EXTRA_FILENAME, FILE, EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, r.getAction());
        assertEquals("Audio462650/playlist_0", r.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist p = getLoadedPlaylist();
        assertEquals(5, p.size());
        assertTrue(p.matches(PlaylistTest.bundled()));
        // The first answer was EXPANDED, and because EXTRA_SAVE_AFTER_EXPANDING is true, SAVED
        // follows second.
        host.await(() -> got.size() == 2);
        assertEquals(BROADCAST_PLAYLIST_SAVED, got.get(1).getAction());
        assertTrue(Playlist.hasSavedPlaylist(host.app));
        setLoadedPlaylist(null);
        // Age 0 loads the file whatever its age, so the reload can be compared with the expanded
        // list.
        send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 0L);
        assertTrue(getLoadedPlaylist().matches(p));
    }

    @Test
    public void errorsAreBroadcast() throws Exception {
        // An empty file name gives ERROR_LOADING.
        Intent r = send(ACTION_LOAD, EXTRA_FILENAME, "");
        assertEquals(BROADCAST_ERROR, r.getAction());
        assertEquals("ERROR_LOADING", status(r));
        setLoadedPlaylist(null);
        // Saving with no loaded playlist fails, and no file is written.
        r = send(ACTION_SAVE, EXTRA_FILENAME, FILE);
        assertEquals(BROADCAST_ERROR, r.getAction());
        assertEquals("ERROR_SAVING", status(r));
        assertFalse(Playlist.hasSavedPlaylist(host.app));
        // EXPAND with no resource array extras fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(send(ACTION_EXPAND, EXTRA_FILENAME, FILE)));
        // A malformed file is reported as not loaded
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            // Truncated JSON. With max age 0 its age cannot be the reason it fails.
            out.write("{\"items\": 3".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", status(send(ACTION_LOAD, EXTRA_FILENAME, FILE, EXTRA_MAX_AGE_MILLISECS, 0L)));
    }

    @Test
    public void screenShowsTheSavedPlaylistAndRefreshesIt() throws Exception {
        saved();
        // With no loaded playlist, the screen has to read the saved file.
        setLoadedPlaylist(null);
        screen = host.launch();
        Audio462650 activity = screen.get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 5);
        // "Saved bell" in the first row shows the saved list was used, not the arrays.
        assertEquals("Saved bell", title(rows));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // The refresh item's action view stays expanded while it works and collapses when done. By
        // then the status is SAVED and the first title is back to "Bell" from the arrays.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(ExpandState.SAVED, readStatus(host.app));
        assertEquals("Bell", title(rows));
        // The refreshed list still names the screen, so the playback notification opens it
        rows.getChildAt(1).performClick();
        // The click starts playback of the second row, and pump runs the pending work before the
        // foreground notification is read.
        host.pump();
        Notification n = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals(Audio462650.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static String title(RecyclerView rows) {
        // Reads the title text of the first row shown.
        return ((TextView) rows.getChildAt(0).findViewById(R.id.track_title_text)).getText().toString();
    }
}
