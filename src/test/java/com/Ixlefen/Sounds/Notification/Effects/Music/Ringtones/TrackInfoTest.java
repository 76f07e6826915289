/*
 * Checks the Track info dialog for bundled tracks and live streams, and the rules
 * ShoutcastInfoTask.parse applies to a status page. select and load are static so RingtoneTest can
 * reuse them: select opens a row's context menu and fires the entry with a given title, load swaps
 * in a new playlist through the PLAYLIST_LOADED broadcast. For live streams a local HttpServer
 * answers /7.html, counts each request in hits and can be held back by gate, so one test can
 * cancel the progress dialog while a lookup is still waiting.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the screen's context menu (issue 6): bundled tracks, SHOUTcast streams, parse rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio462650 screen;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A zero count makes await return at once; cancellingTheProgressDialogDropsTheLookup sets it
     * to one to hold the reply.
     */
    private CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void setUp() {
        host = new AppHost();
        screen = host.launch().get();
    }

    @After
    public void tearDown() {
        // A zero delay frees the server's port at once.
        if (server != null) server.stop(0);
    }

    /** Picks the entry with this title from the context menu of the given track row, if it has one. */
    static boolean select(AppHost host, Audio462650 screen, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                host.pump();
                return true;
            }
        return false;
    }

    /** Gives the screen a new list, as the playlist manager does once it has loaded one. */
    static void load(AppHost host, String[] files, String[] titles, String[] types) {
        // The titles array is passed twice, so each track's description equals its title, as
        // missingSoundGivesPlainInfo checks.
        Audio462650_PlaylistManager.setLoadedPlaylist(new Playlist.Builder(host.app).setTracks(files, titles, titles, types).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.pump();
    }

    /**
     * Waits until the latest dialog is a showing AlertDialog, then returns it.
     */
    private Dialog trackInfo(int row) throws Exception {
        assertTrue(select(host, screen, row, "Track info"));
        host.await(TrackInfoTest::infoShown);
        return ShadowDialog.getLatestDialog();
    }

    private static boolean infoShown() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Gives null for a hidden field, so assertNull means the dialog hid it.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private void liveStream(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back when building the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            hits.incrementAndGet();
            try {
                // Holds the reply while gate is closed, at most 10 seconds, then answers anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The length is sent up front, so the body must be exactly these bytes.
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        load(host, new String[]{url}, new String[]{"Radio"}, new String[]{"live"});
    }

    @Test
    public void bundledTrackShowsItsTitleAndDescription() throws Exception {
        Dialog d = trackInfo(1);
        assertEquals("Chime", text(d, R.id.title_text));
        assertEquals("A soft chime", text(d, R.id.description_text));
        assertNull(text(d, R.id.shoutcast_text));
    }

    @Test
    public void missingSoundGivesPlainInfo() throws Exception {
        // Robolectric's showDialog prepares a managed dialog only when it creates it: one per screen
        load(host, new String[]{"gone.wav"}, new String[]{"Gone"}, new String[]{"asset"});
        Dialog d = trackInfo(0);
        assertEquals("Gone", text(d, R.id.title_text));
        assertEquals("Gone", text(d, R.id.description_text));
    }

    @Test
    public void liveStreamShowsListenerFiguresAndSong() throws Exception {
        // Fields are read in order: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 kbps,
        // then the song, which keeps its comma.
        liveStream(200, "<html><body>12,1,40,100,9,128,Song, with comma</body></html>");
        Dialog d = trackInfo(0);
        String nl = System.getProperty("line.separator");
        // The title field shows the track name, a blank line, then the song.
        assertEquals("Radio" + nl + nl + "Song, with comma", text(d, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void failingServerGivesPlainInfoAndIsNotAskedAgain() throws Exception {
        // A 500 reply gives plain info; opening the dialog again must not ask the server a second
        // time, so hits stays at 1.
        liveStream(500, "down");
        Dialog d = trackInfo(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        d.dismiss();
        d = trackInfo(0);
        assertTrue(d.isShowing());
        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        gate = new CountDownLatch(1);
        liveStream(200, "<html><body>12,1,40,100,9,128,Song</body></html>");
        assertTrue(select(host, screen, 0, "Track info"));
        // Kept before cancelling so its status can be checked after the lookup ends.
        TrackInfoTask task = screen.trackInfoTask;
        host.await(() -> hits.get() == 1);
        // Cancelled while the server still holds its reply; only then is the reply let through.
        ShadowDialog.getLatestDialog().cancel();
        gate.countDown();
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The finished lookup must not open the info dialog after it was cancelled.
        assertFalse(infoShown());
    }

    @Test
    public void parseRules() {
        // Null input and a body with only six fields both give null; a non-numeric status throws
        // NumberFormatException.
        assertNull(ShoutcastInfoTask.parse(null));
        assertNull(ShoutcastInfoTask.parse("<html><body>12,1,40,100,9,128</body></html>"));
        try {
            ShoutcastInfoTask.parse("12,up,40,100,9,128,Song");
            fail("status is not a number");
        } catch (NumberFormatException expected) {
        }
        // Spaces around numbers are accepted, the title keeps its commas, and the text after the
        // line break is dropped.
        ListenerStats s = ShoutcastInfoTask.parse("<body> 3, 0,5,6,7,64,A, B, C\nnext line</body>");
        assertEquals("A, B, C", s.getStreamTitle());
        assertEquals(3, s.currentListeners);
        assertEquals(0, s.serverStatus);
        assertEquals(64, s.bitrate);
    }
}
