package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with MediaPlayer. A screen hands it a list with setPlaylist and
 * sends it action intents; the service reports through local broadcasts and, from the start of a
 * track until stop, stays in the foreground with an ongoing notification.
 */
public class AudioService extends Service {

    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance (set in onCreate, cleared in onDestroy), for the static playlist calls. */
    private static volatile AudioService instance;

    /** Track played by a PLAY intent without TRACK_INDEX; follows the track last started. */
    public int currentIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    /** The item loaded into player (null when there is none). */
    private AudioItem playingItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    /** TRACK_INDEX of a PLAY waiting for the saved playlist to be loaded, or -1. */
    private int pendingLoadIndex = -1;
    private Handler handler;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) return;
            prepared = true;
            // A pause that came while preparing leaves the prepared player unstarted
            if (state != PlayerState.Preparing) return;
            startPlayer();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) return;
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
                startTrack(playlist.getCurrentIndex());
            else
                stop();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) fail(describe("MediaPlayer error " + what + "/" + extra));
            // Handled, so no completion follows
            return true;
        }
    };

    /** Called by the playlist manager (on its worker thread) after loading a saved playlist. */
    static void playlistLoaded(Playlist p) {
        deliver(p, true);
    }

    /** Called by the playlist manager (on its worker thread) after expanding a playlist. */
    static void playlistExpanded(Playlist p) {
        deliver(p, false);
    }

    private static void deliver(final Playlist p, final boolean loaded) {
        final AudioService service = instance;
        if (service == null || p == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (instance == service) service.adoptPlaylist(p, loaded);
            }
        };
        // The player is only touched on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else service.handler.post(r);
    }

    /**
     * Takes p in place of the held list when it is the same list by content, keeping the current
     * track. With no list held, a loaded p is taken only when a PLAY waits for it.
     */
    private void adoptPlaylist(Playlist p, boolean loaded) {
        if (playlist == null) {
            if (!loaded || pendingLoadIndex < 0) return;
        } else {
            if (!p.matches(playlist)) return;
            int index = indexOfPlayingItem(p);
            if (index == -1) index = playlist.getCurrentIndex();
            if (p.isValidIndex(index)) p.setCurrentIndex(index);
            p.repeatMode = playlist.repeatMode;
            p.shuffleMode = playlist.shuffleMode;
            if (playlist.shuffledItems != null) p.shuffledItems = playlist.shuffledItems;
            p.playerState = state;
        }
        playlist = p;

        if (loaded && pendingLoadIndex >= 0) {
            int index = pendingLoadIndex;
            pendingLoadIndex = -1;
            play(index);
        }
    }

    private int indexOfPlayingItem(Playlist p) {
        if (playingItem == null || p.items == null) return -1;
        for (int i = 0; i < p.items.size(); i++) {
            if (playingItem.equals(p.items.get(i))) return i;
        }
        for (int i = 0; i < p.items.size(); i++) {
            if (AudioItem.isSameTrack(playingItem, p.items.get(i))) return i;
        }
        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            pendingLoadIndex = -1;
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex);
            if (playlist != null) {
                play(index);
            } else {
                // Ask the playlist manager for the saved list; playlistLoaded then plays the track
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent == null) {
                    fail(getString(R.string.error_no_playlist));
                    return START_NOT_STICKY;
                }
                pendingLoadIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    fail(getString(R.string.error_no_playlist));
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist == null) {
                stop();
            } else {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentIndex());
            else
                stop();
        }
        return START_NOT_STICKY;
    }

    /** PLAY: resumes the paused track when it is the one asked for, else starts the item. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item != null && state == PlayerState.Paused && player != null
                && AudioItem.isSameTrack(item, playingItem)) {
            resume();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        playingItem = item;

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);

        // Announced before preparing, so Playing (from onPrepared) always follows Preparing
        setState(PlayerState.Preparing);
        sendNowPlayingText(getTrackTitle());
        send(new Intent(BROADCAST_TRACK_CHANGED));
        showNotification();

        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            if (item.isLocalAsset()) {
                String folder = playlist.audioFolder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(item.url);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers IllegalStateException and a rejected data source
            if (mp == player) fail(describe(e.getMessage()));
        }
    }

    private void pause() {
        if (player == null) return;
        if (state == PlayerState.Playing) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                fail(describe(e.getMessage()));
                return;
            }
        } else if (state != PlayerState.Preparing) {
            return;
        }
        setState(PlayerState.Paused);
    }

    private void resume() {
        if (!prepared) {
            // onPrepared starts it
            setState(PlayerState.Preparing);
            return;
        }
        startPlayer();
    }

    /** Starts the prepared player and reports Playing. */
    private void startPlayer() {
        try {
            player.start();
        } catch (IllegalStateException e) {
            fail(describe(e.getMessage()));
            return;
        }
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        playingItem = null;
        pendingLoadIndex = -1;
        stopForeground(true);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stops and reports message; Stopped goes out first so the screen keeps the message shown. */
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private String describe(String reason) {
        String title = getTrackTitle();
        return reason != null && reason.length() > 0 ? title + ": " + reason : title;
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        if (mp != null) mp.release();
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Puts the service in the foreground with the current track's title; tapping opens the list's screen. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Creating an existing channel again changes nothing
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (playlist != null && playlist.activityClassName != null) {
            try {
                Intent intent = new Intent(this, Class.forName(playlist.activityClassName));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("fromNotification", true);
                int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        immutable | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // No screen to open: the notification just has no content intent
            }
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The screen calls this whenever it hands over its list, on each reconnect too. A PLAY for the
     * paused track resumes it whatever is set here, so nothing is kept.
     */
    public void setResumePending(boolean resumePending) {
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** Position in ms, or -1 without a prepared player. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 without a prepared player. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isIdle() {
        return !hasTrack() || state == PlayerState.Stopped;
    }

    /** True while the loaded track is not a bundled asset. */
    public boolean isStreaming() {
        return hasTrack() && !playingItem.isLocalAsset();
    }

    public boolean hasTrack() {
        return player != null && playingItem != null;
    }

    /** The loaded track's title, track_has_no_title for an untitled one, no_track without one. */
    public String getTrackTitle() {
        if (playingItem == null) return getString(R.string.no_track);
        String title = playingItem.title;
        return title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title);
    }

    public AudioItem getCurrentItem() {
        return playingItem;
    }

    public void seekTo(int ms) {
        if (player == null || !prepared) return;
        try {
            player.seekTo(ms);
        } catch (IllegalStateException e) {
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
        send(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
