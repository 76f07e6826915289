/*
 * Robolectric tests that run downloads through AudioCacheService and FileDownloader against an
 * in-process HTTP server on a free local port. The server serves a patterned 40000-byte WAV
 * quickly or slowly, an HTML page, and a 302 redirect to the WAV. One receiver collects the cache
 * broadcasts into got and, on each PROGRESS, snapshots the download notification into progress.
 * find and await match an action plus, optionally, any extra value. The tests cover file placement
 * and progress, repeat requests, redirects, HTML refusal, being offline, cancelling and deleting.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.CacheTest.P;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** Downloads through the cache service's intents from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled with the low byte of each index, so a truncated or reordered copy fails
     * assertArrayEquals.
     */
    private static final byte[] WAV = new byte[40000];
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService svc;
    private ShadowNotificationManager notes;
    /**
     * The download notification as it stood at the latest PROGRESS broadcast.
     */
    private Notification progress;
    private final List<Intent> got = new ArrayList<>();

    static {
        for (int i = 0; i < WAV.length; i++)
            WAV[i] = (byte) i;
    }

    /**
     * Sends a 200 with a fixed length, then the body in 1000-byte chunks, flushing each one and
     * sleeping pause ms. At 100 ms the 40 chunks of WAV take about 4 s, long enough to cancel
     * midway. I/O and interrupt errors are swallowed because the client may hang up.
     */
    private static void reply(HttpExchange x, String type, byte[] body, int pause) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // The declared length is the whole body; the first test expects the progress maximum to
        // equal WAV.length.
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                out.flush();
                Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", x -> reply(x, "audio/wav", WAV, 0));
        server.createContext("/page.html", x -> reply(x, "text/html; charset=utf-8", "<html></html>".getBytes(), 0));
        server.createContext("/slow.wav", x -> reply(x, "audio/wav", WAV, 100));
        server.createContext("/moved", x -> {
            x.getResponseHeaders().set("Location", "/a.wav");
            // A length of -1 sends no body; the relative Location leads the client to /a.wav.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        // A pool lets a slow transfer and later requests, such as a cancel, be served at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        svc = host.service(AudioCacheService.class);
        notes = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so a PROGRESS reaches the service first
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A PROGRESS is not kept in got, so got holds only cache broadcasts.
                if (intent.getAction().endsWith("PROGRESS"))
                    progress = notes.getNotification(R.id.audio_download_notification);
                else
                    got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String action, String url) {
        // Actions starting with "File" go to FileDownloader and the rest go to AudioCacheService;
        // the URL rides in FROM_URI.
        return new Intent(P + action, null, host.app, action.startsWith("File") ? FileDownloader.class : AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private Intent await(String action, String extra) throws Exception {
        host.await(() -> find(action, extra) != null);
        return find(action, extra);
    }

    private Intent find(String action, String extra) {
        // With extra set, some extra value must equal it: ("STATUS_CHANGE", "CANCELLED") matches a
        // status change carrying "CANCELLED" under any key. A null extra matches any broadcast of
        // that action.
        return got.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + action)
                && (extra == null || i.getExtras().keySet().stream().anyMatch(k -> extra.equals(i.getExtras().get(k))))).findFirst().orElse(null);
    }

    /**
     * Starts a DOWNLOAD, waits for the DOWNLOADED naming this URL, and returns where the file was
     * written.
     */
    private String download(String url) throws Exception {
        host.app.startService(request("AudioCache.action.DOWNLOAD", url));
        return await("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadLandsInTheCacheFolderWithProgress() throws Exception {
        // The file must sit at the service's path for the URL, directly inside the cache folder,
        // holding exactly the served bytes.
        String url = base + "/a.wav", path = download(url);
        assertEquals(svc.getFilePath(url), path);
        assertEquals(new File(svc.getCachePath()), new File(path).getParentFile());
        assertArrayEquals(WAV, Files.readAllBytes(new File(path).toPath()));
        assertTrue(svc.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getItem(url).state);
        // DOWNLOADING came earlier, and it still matches because got was not cleared.
        assertNotNull(await("DOWNLOADING", url));

        // The snapshot taken during the transfer shows the full body length as maximum, some
        // progress, and the file name as text.
        assertEquals(WAV.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once done, the service leaves the foreground and the notification is gone.
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(notes.getNotification(R.id.audio_download_notification));

        // Cleared so the wait below cannot match the earlier DOWNLOADED.
        got.clear();
        host.app.startService(request("AudioCache.action.DOWNLOAD", url));
        assertEquals(path, await("ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
        assertNull(notes.getNotification(R.id.audio_download_notification));
        // A cached item whose file is gone is downloaded again
        got.clear();
        // The map still says cached while the file is gone, so the next DOWNLOAD must fetch again
        // to the same path.
        assertTrue(new File(path).delete());
        assertEquals(path, download(url));
        assertTrue(new File(path).exists());
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        // /moved redirects to /a.wav, so the saved file holds the WAV bytes.
        assertArrayEquals(WAV, Files.readAllBytes(new File(download(base + "/moved")).toPath()));
    }

    @Test
    public void htmlIsRefused() throws Exception {
        String url = base + "/page.html";
        host.app.startService(request("AudioCache.action.DOWNLOAD", url));
        // The ERROR's FILE extra names the refused type. Neither the final file nor its ".part"
        // file is left, and the item ends in ERROR.
        assertTrue(await("ERROR", null).getStringExtra(P + "extra.FILE").contains("text/html"));
        String path = svc.getFilePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(svc.isCached(url));
        assertEquals(CacheItem.CacheState.ERROR, svc.getItem(url).state);
    }

    @Test
    public void offlineStartsNothing() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Two offline cases: no active network at all, and a Wi-Fi network that is disconnected.
        for (NetworkInfo info : new NetworkInfo[]{null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)}) {
            shadowOf(cm).setActiveNetworkInfo(info);
            // Called directly, so the check runs at once on this thread.
            svc.onStartCommand(request("AudioCache.action.DOWNLOAD", base + "/a.wav"), 0, 1);
            // Nothing was started, the URL was not tracked, and no notification was shown.
            assertNull(host.shadowApp.peekNextStartedService());
            assertFalse(svc.isTracked(base + "/a.wav"));
            assertNull(notes.getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        // slow.wav takes about 4 s, so the cancel lands mid-transfer.
        String url = base + "/slow.wav", path = svc.getFilePath(url);
        host.app.startService(request("AudioCache.action.DOWNLOAD", url));
        // The ".part" file existing shows the transfer has begun writing.
        host.await(() -> new File(path + ".part").exists());
        host.app.startService(request("FileDownloader.action.CANCEL", url));
        // Waits for a status change carrying CANCELLED; the item then holds neither file and the
        // foreground is stopped.
        await("STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, svc.getItem(url).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(svc.isCached(url));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/a.wav", path = download(url);
        // A delete announces the removed path, and the item stays tracked in READY but is no
        // longer cached.
        host.app.startService(request("AudioCache.action.DELETE", url));
        assertEquals(path, await("DELETED", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(url));
        assertEquals(CacheItem.CacheState.READY, svc.getItem(url).state);
    }
}
