/*
 * Robolectric tests that drive AudioCacheService through started intents and local broadcasts, and
 * AudioCacheMap directly. Covered: a saved index loading back as a new map, the screen's own cache
 * file being merged into the default index and then marked not found, a downloader broadcast aimed
 * at another cache file being recorded in that file, and an overfull index deleting the files of
 * the entries it drops. setUp registers one receiver that appends every matching broadcast to got.
 * await polls got through the host until the wanted action shows up.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache index: saving and loading through the service, the screen's merge, the updater. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action and extra name in these tests; the other test classes import
     * it statically.
     */
    static final String P = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Three distinct URLs used as cache keys: fill puts A and B in a map, and C is the key the
     * tests add later.
     */
    static final String A = "http://h/a.wav", B = "http://h/b.wav", C = "http://h/c.wav";
    private AppHost host;
    private AudioCacheService svc;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and keeps
     * broadcasts in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // The tests read and change this service's fields directly, such as cacheMap and
        // currentFileName, alongside the intents they send it.
        svc = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Listens for five cache broadcasts plus the updater's SAVED.
        for (String a : new String[]{"SAVED", "LOADED", "ERROR", "DOWNLOADED", "DELETED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An intent only matches a filter that lists all of its categories, and the senders here
        // add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * Waits until some broadcast carries P plus the action, then returns the earliest one. A
     * repeat of the same action therefore never replaces the first.
     */
    private Intent await(String action) throws Exception {
        host.await(() -> got.stream().anyMatch(i -> i.getAction().equals(P + action)));
        return got.stream().filter(i -> i.getAction().equals(P + action)).findFirst().get();
    }

    /**
     * Starts the service with P + "AudioCache.action." + action and the file name extra; the
     * service answers with a broadcast.
     */
    private void send(String action, String file) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", file));
    }

    /** A map with A cached at /x/a.wav and B queued. */
    static AudioCacheMap fill(AudioCacheMap map) {
        // B gets only a status, so after a round trip its path is "" and it is uncached, as
        // savedCacheLoadsBackEqual checks.
        map.setPath(A, "/x/a.wav");
        map.setCached(A, true);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        return map;
    }

    /**
     * The key is the message of the tracked check, so a failure names the URL that was missing.
     */
    static void assertItem(AudioCacheMap map, String key, String path, boolean cached, CacheItem.CacheState state) {
        CacheItem item = map.getItem(key);
        assertTrue(key, map.isTracked(key));
        assertEquals(path, item.path);
        assertEquals(cached, item.cached);
        assertEquals(state, item.state);
    }

    @Test
    public void savedCacheLoadsBackEqual() throws Exception {
        // No file named t.dat exists yet, so switching to it ends in an ERROR broadcast; the test
        // then fills the service's current map.
        svc.switchCache("t.dat", false);
        await("AudioCache.broadcast.ERROR");        // no file yet
        AudioCacheMap saved = fill(svc.cacheMap);
        send("SAVE_CACHE", "t.dat");
        assertEquals("t.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("t.dat").exists());

        // Dropping the stored map for t.dat forces LOAD_CACHE to read the file from disk, which is
        // why the loaded map is a different object.
        AudioCacheService.putCache("t.dat", null);
        send("LOAD_CACHE", "t.dat");
        assertEquals("t.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap loaded = AudioCacheService.getCache("t.dat");
        assertNotSame(saved, loaded);
        // Loading also makes the loaded map the service's current one.
        assertSame(loaded, svc.cacheMap);
        assertItem(loaded, A, "/x/a.wav", true, CacheItem.CacheState.DOWNLOADED);
        assertItem(loaded, B, "", false, CacheItem.CacheState.QUEUED);
        // The file name is the last part of the stored path: "/x/a.wav" gives "a.wav".
        assertEquals("a.wav", loaded.getFileName(A));
    }

    @Test
    public void screenMergesItsCacheIntoTheDefaultOne() throws Exception {
        // The default index has A cached; the screen's file has A at another path but uncached,
        // and C cached. The merged result keeps the cached A.
        AudioCacheMap def = new AudioCacheMap(10, null);
        def.setPath(A, "/x/a.wav");
        def.setCached(A, true);
        def.writeFile(host.app, "audio_cache.dat");
        AudioCacheMap screen = new AudioCacheMap(10, null);
        screen.setPath(A, "/y/a.wav");
        screen.setPath(C, "/x/c.wav");
        screen.setCached(C, true);
        screen.writeFile(host.app, "Audio462650_cache.dat");

        host.launch();
        // The screen's file disappearing after launch is the sign that the merge has finished.
        host.await(() -> !host.app.getFileStreamPath("Audio462650_cache.dat").exists());
        assertEquals("audio_cache.dat", svc.currentFileName);
        AudioCacheMap merged = AudioCacheService.getCache("audio_cache.dat");
        assertSame(merged, svc.cacheMap);
        // Neither map ever had a status set, so merged items come out as NONE.
        assertItem(merged, A, "/x/a.wav", true, CacheItem.CacheState.NONE);
        assertItem(merged, C, "/x/c.wav", true, CacheItem.CacheState.NONE);
        // After the merge, the screen's file name is no longer a loaded cache and is recorded as
        // not found.
        assertNull(AudioCacheService.getCache("Audio462650_cache.dat"));
        assertTrue(AudioCacheService.isNotFoundMarked(host.app, "Audio462650_cache.dat"));

        // No screen file: only marked, the index stays as it is.
        host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        // The prefs cleared above no longer hold the mark, so waiting for it again shows the
        // second launch has run its check.
        host.launch();
        host.await(() -> AudioCacheService.isNotFoundMarked(host.app, "Audio462650_cache.dat"));
        assertSame(merged, svc.cacheMap);
        assertEquals("audio_cache.dat", svc.currentFileName);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // other.dat holds A and B, but not C.
        AudioCacheMap other = fill(new AudioCacheMap(10, null));
        AudioCacheService.putCache("other.dat", other);
        // Plays the part of the downloader: C finished downloading for other.dat, a file the
        // service is not currently using.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", C).putExtra(P + "extra.TO_PATH", "/x/c.wav")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.TIMESTAMP", 42L));
        // The updater's SAVED echoes the key, the path and the timestamp 42 from the download
        // broadcast.
        Intent saved = await("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(C, saved.getStringExtra(P + "extra.KEY"));
        assertEquals("/x/c.wav", saved.getStringExtra(P + "extra.PATH"));
        assertEquals(42L, saved.getLongExtra(P + "extra.TIMESTAMP", 0));
        assertEquals("/x/c.wav", await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The service's current map is left without C; only the named map gains it.
        assertFalse(svc.isTracked(C));
        assertItem(other, C, "/x/c.wav", true, CacheItem.CacheState.DOWNLOADED);
        // Reading other.dat back shows the file was rewritten with both the earlier A and the new
        // C.
        AudioCacheMap file = AudioCacheMap.readFile(host.app, "other.dat", 10);
        assertItem(file, C, "/x/c.wav", true, CacheItem.CacheState.DOWNLOADED);
        assertItem(file, A, "/x/a.wav", true, CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void aFullIndexDeletesTheFilesOfTheEntriesItDrops() throws Exception {
        // An empty real file, so deleting A's path succeeds.
        File file = new File(host.app.getFilesDir(), "a.wav");
        assertTrue(file.createNewFile());
        // A folder that holds a file can't be deleted
        File folder = new File(host.app.getFilesDir(), "b");
        // mkdirs creates both b and b/x, so B's path is a folder that is not empty.
        assertTrue(new File(folder, "x").mkdirs());
        svc.cacheMap.setPath(A, file.getPath());
        svc.cacheMap.setCached(A, true);
        svc.cacheMap.setPath(B, folder.getPath());
        svc.cacheMap.setCached(B, true);
        // As many new keys are added as the default capacity. The asserts below show that both A
        // and B were dropped: A's file is deleted and announced, and B's failed deletion arrives
        // as an ERROR naming its folder.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++)
            svc.cacheMap.setStatus("http://h/" + i, CacheItem.CacheState.QUEUED);
        assertFalse(svc.isTracked(A));
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(A, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        String error = await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(error, error.contains(folder.getPath()));
    }

    @Test
    public void mapRules() {
        // merge: a cached item is never replaced by an uncached one, and replaces an uncached one
        AudioCacheMap cached = fill(new AudioCacheMap(10, null)), plain = new AudioCacheMap(10, null);
        plain.setPath(A, "/y/a.wav");
        plain.setPath(C, "/y/c.wav");
        // Merging plain into cached: A keeps /x/a.wav because the cached item wins, and C, absent
        // before, is taken as it is, uncached with state NONE.
        cached.merge(plain);
        assertItem(cached, A, "/x/a.wav", true, CacheItem.CacheState.DOWNLOADED);
        assertItem(cached, C, "/y/c.wav", false, CacheItem.CacheState.NONE);
        // In the other direction, plain's uncached A is replaced by the cached one, with its path,
        // flag and state.
        plain.merge(cached);
        assertItem(plain, A, "/x/a.wav", true, CacheItem.CacheState.DOWNLOADED);
        cached.setPath(B, "/z");
        assertEquals("", plain.getItem(B).path);    // merged items are copies

        // statusListener hears only real changes
        List<String> heard = new ArrayList<>();
        // Records key plus state for each notification, e.g. C's URL followed by QUEUED.
        plain.statusListener = (key, state) -> heard.add(key + state);
        // A is already DOWNLOADED in plain after the merge, so nothing is heard. C then goes NONE
        // to QUEUED (heard), gets a progress update with the same status (not heard), and moves to
        // DOWNLOADING (heard).
        plain.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        plain.setStatus(C, CacheItem.CacheState.QUEUED);
        plain.setProgressAndStatus(C, 5, CacheItem.CacheState.QUEUED);
        plain.setStatus(C, CacheItem.CacheState.DOWNLOADING);
        assertEquals(List.of(C + "QUEUED", C + "DOWNLOADING"), heard);

        // a plain file name lives in the cache folder; a stored path wins
        assertEquals(plain.getCachePath() + "/a.wav", plain.getFilePath("a.wav"));
        // B's path is "", so its file path falls back to the made one; C's stored path is returned
        // unchanged.
        assertEquals(plain.makeFilePath(B), plain.getFilePath(B));
        assertEquals("/y/c.wav", plain.getFilePath(C));
    }
}
