/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to other components through local broadcasts. The most recently loaded or
 * expanded playlist is kept in a static field, so an expand or save request works on whatever an
 * earlier request left there, and expanding fails if nothing was loaded first. Every status change
 * is written to private shared preferences, which lets the static isLoading, isSaving and
 * isExpanding checks run from any component without a service instance. Cancel requests arrive on
 * the main thread through onStartCommand and set volatile flags that the worker checks after each
 * long step.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio462650_PlaylistManager extends IntentService {
    /** Sends local broadcasts that report the results of the requested work */
    private LocalBroadcastManager broadcaster;

    private static final String PREFIX = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.";
    /**
     * Name of the shared preferences file where setStatus stores the current status under the
     * STATUS key.
     */
    private static final String PREFERENCES = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager";

    public static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";

    public static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR               = PREFIX + "broadcast.ERROR";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening. It is
     * used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_FRESHNESS_THRESHOLD_IN_MILLISECONDS = 24 * 3600 * 1000;

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age, because its
     * freshness test passes whenever maxAgeMillisecs <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio462650_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Both fields are volatile because the main thread reads and cancels them in onStartCommand
     * and onDestroy while the worker thread assigns and uses them. Each load and each save
     * replaces loader with a new Persister.
     */
    private volatile Playlist.Persister loader;
    private volatile Playlist.Expander expander;

    /**
     * Set only on the main thread by a cancel request. The worker reads it between steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus persists. broadcastError sends its name, so it
     * must be set before an error is broadcast.
     */
    private volatile ExpandState status = ExpandState.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. Successful loads and expansions write it,
     * and expand and save read it.
     */
    private static Playlist loadedPlaylist;

    private static final String STATUS = "STATUS";
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Also counts EXPANDING, because the result comes from the persisted status and not from a
     * live service.
     */
    static boolean isLoading(ContextWrapper context) {
        ExpandState status = readStatus(context);
        return (
            status == ExpandState.LOADING ||
            status == ExpandState.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving because an expansion can be followed by a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        ExpandState status = readStatus(context);
        return (
           status == ExpandState.SAVING ||
            status == ExpandState.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        ExpandState status = readStatus(context);
        return (status == ExpandState.EXPANDING);
    }

    /**
     * The in-memory status and the persisted status are updated together, so readStatus in other
     * components sees each transition.
     */
    private void setStatus(ExpandState newStatus) {
        this.status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string is always written from name() in
     * saveStatus, so valueOf gets a constant name.
     */
    static ExpandState readStatus(ContextWrapper context) {
        ExpandState status = ExpandState.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = ExpandState.valueOf(sharedPreferences.getString(STATUS, ExpandState.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio462650_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    public Audio462650_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio462650_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so every broadcast path
        // can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A persister that is saving is left alone so that a save in progress is not marked
        // cancelled. An unfinished expander is cancelled in every case.
        if (status != ExpandState.SAVING) {
            if (
                loader != null && (
                    loader.status == Playlist.Persister.Status.CREATED ||
                    loader.status == Playlist.Persister.Status.STARTED)) {
                loader.status = Playlist.Persister.Status.CANCELLED;
            }
        }
        if (expander != null && (
                expander.status == Playlist.Expander.Status.CREATED ||
                expander.status == Playlist.Expander.Status.STARTED)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued work. super still queues the
            // intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.status = Playlist.Persister.Status.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests on the IntentService's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(ExpandState.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the one-day default applies. createLoadIntent passes 0,
                // which means no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FRESHNESS_THRESHOLD_IN_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(ExpandState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, so a cancel that arrived during the load is
                // reported as CANCELLED_LOADING instead of a result.
                if (cancelled || (loader != null && loader.isCancelledOrInterrupted()) || (expander != null && expander.isCancelledOrInterrupted())) {
                    this.setStatus(ExpandState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra(EXTRA_STATUS, status.name());
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(returnIntent);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so receivers calling
                    // getLoadedPlaylist get this playlist.
                    loadedPlaylist = playlist;
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(returnIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(ExpandState.EXPANDING);
                Playlist playlist = null;
                Playlist previousPlaylist = loadedPlaylist;
                // Expanding builds on the playlist a previous load left in the static field.
                // Without one there is nothing to expand.
                if (previousPlaylist == null) {
                    this.setStatus(ExpandState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = previousPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    this.setStatus(ExpandState.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.Expander(previousPlaylist.id, previousPlaylist.title);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Settings are copied from the previous playlist, so the expanded playlist
                        // keeps its mount point, partial-playlist flag and activity class.
                        this.expander.mountPoint = previousPlaylist.mountPoint;
                        this.expander.keepPartialPlaylists = previousPlaylist.keepPartialPlaylists;
                        this.expander.playlistId = previousPlaylist.playlistId;
                        this.expander.settings = previousPlaylist.settings;
                        this.expander.activityClassName = previousPlaylist.activityClassName;
                        // The four resource arrays are passed together to expand, which builds the
                        // new playlist.
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // The last time to check for cancellation before returning to the client
                if (this.expander != null && this.expander.isCancelledOrInterrupted()) {
                    this.setStatus(ExpandState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    this.setStatus(ExpandState.EXPANDED);
                    // AudioService gets the previous playlist before loadedPlaylist is replaced by
                    // the expanded one.
                    AudioService.playlistExpanded(previousPlaylist);
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(returnIntent);
                    // The save runs after the expanded broadcast, so clients receive
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(ExpandState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(ExpandState.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses whatever playlist is currently in the static field. If none is
                // loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(returnIntent);
    }

    /**
     * Filename and playlist id are attached only when they are non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(returnIntent);
    }

    /**
     * Returns null in every case except a fresh, uncancelled load. The outcome is left in status
     * for the caller's broadcast.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Persister();
        long now = 0;
        try {
            // The time is taken before the load, so age is measured from the start of the request.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelledOrInterrupted() && loader.status != Playlist.Persister.Status.NOT_LOADED) {
                long age = now - loader.timestamp;
                // For example, with maxAgeMillisecs of 86,400,000 and a file saved 90,000,000 ms
                // earlier, age exceeds the limit and the result is STALE. A timestamp in the
                // future gives a negative age, which is also STALE unless the limit is 0 or less.
                if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                    playlist = new Playlist(loader, this);
                    setStatus(ExpandState.FRESH);
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(ExpandState.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            this.setStatus(ExpandState.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(ExpandState.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The early return on success is the only way out without an error. Invalid input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(ExpandState.SAVING);
            // A new Persister replaces loader, so a cancel request during the save targets this
            // one. onDestroy leaves it running because status is SAVING.
            loader = new Playlist.Persister(playlist);
            try {
                loader.save(this, filename);
                this.setStatus(ExpandState.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(ExpandState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(final String key, final ExpandState status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast follows.
                editor.commit();
            }
        }
    }
}
