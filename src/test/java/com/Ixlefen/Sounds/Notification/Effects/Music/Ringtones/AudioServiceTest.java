/*
 * Drives AudioService end to end under Robolectric through the Audio462650 screen. Each test gets
 * a fresh AppHost and a launched screen, then taps rows, buttons and menu items and pumps the host
 * so that started service intents and looper work run. Results are checked on the service's state,
 * on the screen's views and on the ERROR and POSITION_CHANGED local broadcasts collected in
 * broadcasts. host.play moves the main looper's clock to advance playback, and the shadow player
 * reports TRACK_MILLIS (1500 ms) for every sound.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import static com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioService.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Issue 5: AudioService plays the playlist's tracks, driven through the screen Audio462650. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the app's broadcast action and extra names.
     */
    private static final String P = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Just past a track's reported length, so playing END lets the current track finish.
     */
    private static final int END = AppHost.TRACK_MILLIS + 100;
    /**
     * Filled by the receiver registered in setUp, so it holds only ERROR and POSITION_CHANGED
     * intents.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio462650> controller;
    private Audio462650 screen;
    private AudioService service;
    /**
     * Set by the create listener to the newest player's shadow, so a test can raise an error on
     * the player in use.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Must come first: AppHost clears the LocalBroadcastManager singleton, so a receiver
        // registered before it would sit on a discarded instance.
        host = new AppHost();
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Registered before launch so every player created from then on is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        controller = host.launch();
        screen = controller.get();
        // The same instance the host bound to the screen, since AppHost keeps one instance per
        // service class.
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Clicks only send intents, so pump runs them and the work they cause before any
        // assertion.
        host.pump();
    }

    private void tap(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolls to the row and lays it out as the next frame would
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Returns a holder only for a row that is laid out, which the measure and layout above
        // ensure.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    private void stop() {
        // Stop is a menu item rather than a view, so it is clicked through the activity's shadow.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(String title) {
        assertEquals(Playing, service.getPlayerState());
        assertEquals(title, service.getCurrentItem().title);
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void tappingATrackPlaysIt() {
        tap(2);
        assertPlaying("Beep");
        assertEquals("Beep", text(R.id.track_title));
        // TRACK_MILLIS of 1500 ms formats as 0:01 because TimeFormat drops the partial second.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MILLIS, bar.getMax());
        host.play(1000);
        assertTrue(bar.getProgress() >= 1000);
        // After 1000 ms the bar is at 1000 or more and the clock reads the whole second, 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap(2);
        host.play(500);
        click(R.id.pause);
        assertEquals(Paused, service.getPlayerState());
        int at = service.getPosition();
        host.play(500);
        // While paused, 500 ms of device time leaves the position unchanged.
        assertEquals(at, service.getPosition());

        // Leaving the screen and coming back reconnects it to the service; Play still resumes
        controller.pause().stop();
        controller.restart().resume();
        host.pump();
        click(R.id.play);
        assertPlaying("Beep");
        host.play(200);
        // Resuming continues from the paused position rather than from the start.
        assertTrue(service.getPosition() >= at + 200);

        // Rows run Chime (1), Beep (2), Alarm (3), Ding (4): prev from Beep gives Chime, and three
        // nexts reach Ding.
        click(R.id.prev);
        assertPlaying("Chime");
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        assertPlaying("Ding");
        // From the last row, next wraps to Bell in the starting repeat mode, although a track
        // ending there stops playback (see trackEndFollowsRepeatMode).
        click(R.id.next);
        assertPlaying("Bell");

        SeekBar bar = screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A change not made by the user must neither seek nor broadcast; nothing else in this test
        // broadcasts, so the list stays empty.
        listener.onProgressChanged(bar, 300, false);
        host.pump();
        assertTrue(broadcasts.isEmpty());
        // A user change seeks to 700 and broadcasts that value in the SEEK_POSITION extra.
        listener.onProgressChanged(bar, 700, true);
        host.pump();
        assertEquals(700, service.getPosition());
        assertEquals(P + "broadcast.POSITION_CHANGED", lastBroadcast().getAction());
        assertEquals(700, lastBroadcast().getIntExtra(P + "extra.SEEK_POSITION", -1));

        stop();
        assertEquals(Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
        // A stopped service without a track reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        tap(3);
        // Alarm ends and playback moves on to Ding; when Ding, the last row, ends in the starting
        // mode, playback stops and no track remains.
        host.play(END);
        assertPlaying("Ding");
        host.play(END);
        assertEquals(Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());

        // Each click on the repeat indicator moves the mode on: first ONE_TRACK, then ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(1);
        host.play(END);
        assertPlaying("Chime");
        // Under ONE_TRACK the ended track restarts, so the position is back under 500 of its 1500
        // ms.
        assertTrue(service.getPosition() < 500);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(4);
        host.play(END);
        // Under ALL_TRACKS the end of the last row wraps to Bell.
        assertPlaying("Bell");
    }

    @Test
    public void playingShowsANotificationThatOpensTheScreen() {
        tap(1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The ongoing flag keeps the notification from being swiped away while playing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio462650.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Opened from the notification, the screen leaves the playing track alone
        host.play(500);
        screen = host.launch(open).get();
        assertPlaying("Chime");
        // A position of 500 or more shows the track went on instead of restarting.
        assertTrue(service.getPosition() >= 500);
        assertEquals("Chime", text(R.id.track_title));

        stop();
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * An error broadcast carries "title: reason", the screen shows the same message in place of
     * the title, and the service ends stopped without a track.
     */
    private void assertError(String title) {
        assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
        String message = lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.startsWith(title + ": "));
        assertEquals(message, text(R.id.track_title));
        assertEquals(Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
    }

    @Test
    public void unplayableTracksReportAnErrorAndStop() {
        // Alarm's URL is changed to a file the player cannot open, so starting it fails.
        service.getPlaylist().items.get(3).url = "missing.wav";
        tap(3);
        assertError("Alarm");

        tap(1);
        assertPlaying("Chime");
        // Raises an error on the playing track's player, as if it failed during playback.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.pump();
        assertError("Chime");
    }

    @Test
    public void aLoadedMatchingPlaylistIsAdopted() throws Exception {
        tap(2);
        // Sets the current row to 2 and the mode to ONE_TRACK before the load, so the test can
        // check that the loaded playlist takes over both.
        click(R.id.indicator_repeat);
        Resources r = screen.getResources();
        Playlist.Builder builder = new Playlist.Builder(screen);
        // The loaded playlist has the name of the screen's playlist, while other has the same
        // tracks under a different name; only the first is adopted.
        builder.name = "Audio462650/playlist_0";
        builder.setTracks(r.getStringArray(R.array.Audio462650_track_files), r.getStringArray(R.array.Audio462650_track_titles),
                r.getStringArray(R.array.Audio462650_track_descriptions), r.getStringArray(R.array.Audio462650_track_types));
        Playlist loaded = builder.build();
        builder.name = "other";
        Playlist other = builder.build();

        // playlistLoaded is called off the main thread; after join, pump runs whatever it posted
        // to the main looper.
        Thread worker = new Thread(() -> AudioService.playlistLoaded(loaded));
        worker.start();
        worker.join();
        host.pump();
        assertSame(loaded, service.getPlaylist());
        // The adopted playlist takes the old index, repeat mode and player state, so Beep keeps
        // playing.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playing, loaded.playerState);
        assertPlaying("Beep");

        // A playlist with a different name is ignored, even when it is passed on the main thread.
        AudioService.playlistLoaded(other);
        assertSame(loaded, service.getPlaylist());
        // next now moves through the adopted playlist, from row 2 to Alarm at row 3.
        click(R.id.next);
        assertPlaying("Alarm");
        assertEquals(3, loaded.getCurrentIndex());
    }
}
