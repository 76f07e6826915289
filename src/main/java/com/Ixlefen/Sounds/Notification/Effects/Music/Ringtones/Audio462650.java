/*
 * Shows a list of audio tracks with a playback bar and drives a separately bound audio service
 * through start intents, reading its state back from local broadcasts. onStart binds the audio and
 * cache services and registers three local broadcast receivers. onStop saves an expandable
 * playlist, cancels the cache sync task, unbinds the services and unregisters the receivers. The
 * playlist is either loaded from a saved file by the playlist manager service or built at once
 * from bundled string arrays; the manager's broadcasts swap the loaded list in and reconcile it
 * with the one the audio service holds. A per-track context menu sets ringtone, notification or
 * alarm sounds through a two-stage permission flow, shows track info through background lookups
 * and dialogs, and handles cache download, delete, seek and share actions.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity that provides an audio player.
 */
public class Audio462650 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog IDs go through showDialog and removeDialog: onCreateDialog builds each dialog
     * once, and onPrepareDialog refills the track info views or starts a new lookup every time the
     * dialog is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that grant.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Request codes used when asking for permissions to set a sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each code is stored in pendingRingtoneType and also used as the runtime permission request
     * code, so onRequestPermissionsResult can map the answer back to the matching RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * onContextItemSelected reads these back as group IDs, while each item's own ID carries the
     * track index; onCreateTrackContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_CACHED = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_OPEN = 14;
    private static final int MENU_PREPARE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_SEEK_START = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Playlist file name handed to the playlist manager for save, load and expand requests, and to
     * the load intent packed into the cached autoplay PendingIntent.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Audio462650_playlist.json";

    /**
     * The cache service is switched to this shared file whenever it connects.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * This activity's own cache file, which the cache loader merges into the default file and then
     * deletes.
     */
    private static final String CACHE_FILENAME = "Audio462650_cache.dat";

    private static boolean startEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no-track string to decide whether a service title may replace it.
     */
    private String statusText;
    /**
     * Taken from the bound service's LocalBinder on connect and cleared in onDestroy; it is null
     * until the connection arrives, so every use is null-checked.
     */
    private AudioService audioService;
    private Audio462650.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect; onStop unbinds the
     * cache connection only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private Audio462650.SetRingtoneReceiver setRingtoneReceiver;
    private Audio462650.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on every cache service connection and cancelled in onStop.
     */
    private Audio462650.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: saved while the dialog shows, reapplied by a
     * posted scrollTo once the description is set, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * The six track info strings are filled by fillTrackInfo or the media info callback, written
     * into the dialog by onPrepareDialog, and all kept in the saved instance state so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up; a non-null value survives recreation and makes onCreate
     * treat the info dialog as due again.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task now running; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose stats lookup last failed, written by the stats error callback and kept
     * across recreation so that URL is not queried again.
     */
    volatile String lastBadUrl;

    /**
     * True when a saved playlist exists; it decides whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a first launch that did not come from a notification; the first place that has
     * both playlist and service plays track 0 and clears it.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while the refresh action is wanted; when it is null a refresh animation request is
     * parked in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The displayed playlist; manager broadcasts replace it wholesale, and the service connection
     * swaps in the service's own instance when the two match.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the parent class array, or -1 when it is not listed; the share
     * actions use it to name the activity when no track text exists.
     */
    int activityIndex = -1;

    /**
     * Request code and track index of a sound-setting request that waits for a permission answer;
     * -1 in both means nothing is pending, and every exit of the permission flow resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints; applyThemeColors replaces both with theme-based values during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All five flags start true and nothing here changes them; they gate which context menu
     * entries are added and whether a chosen entry acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the track info
     * code uses it to run dialog changes after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; either the
     * service connection or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the displayed playlist is reconciled with the service's: a matching non-empty
     * service list replaces the local one, an empty or missing one is given the local list, and
     * any pending autoplay then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference's get may return null, which is why audioService is checked again
            // below before any use.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the bar first reflects whatever the
            // service reports right now.
            updatePlaybackUi();

            // A paused service that holds this playlist gets the same blinking time display that a
            // Paused broadcast triggers.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                blinkCurrentTime();

            if (playlist != null && audioService != null) {

                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        // The playlist assigned to the audio service is equivalent to, but may not be the exact
                        // same instance of the displayed playlist, so replace the current playlist with
                        // the one that is assigned to the audio service
                        playlist = p;
                        // Done only when a matching list is adopted; a non-matching, non-empty
                        // service list is left untouched, and the service keeps playing its own
                        // list.
                        audioService.currentIndex = 0;
                        audioService.setResumePending(false);

                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the list the service actually advances.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    // An empty or missing service playlist is replaced by the displayed one, so
                    // the autoplay below has something to play.
                    audioService.setPlaylist(playlist);
                    // Make sure the playlist index is always set to zero or the wrong track may play
                    audioService.currentIndex = 0;
                    audioService.setResumePending(false);
                }

                // An explicit track from the intent wins over the first-track autoplay; both flags
                // are cleared so a later reconnect does not restart playback. With no playlist
                // yet, both wait for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }

            // Icons are refreshed after the swap because getShuffleMode and getRepeatMode may now
            // read from the adopted list or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // As with the audio service, the cache service arrives through the LocalBinder's
            // reference.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service over to the default cache file, saving the one in use
            // The switch to the default cache file covers three cases. If no index is loaded, the
            // default file is loaded. If no file name is set, the default file is loaded with the
            // second argument true. If another file is loaded, its index is saved, and then the
            // default file is loaded.
            if (DEFAULT_CACHE_FILENAME.length() > 0) {
                // A null cacheMap means no index is loaded at all, so the default file is loaded
                // without saving anything first.
                if (audioCacheService.cacheMap != null) {
                    if (!DEFAULT_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache(DEFAULT_CACHE_FILENAME, true);
                        } else {
                            // The outgoing file's entries are saved before the switch replaces
                            // the map; the saver finds them by name.
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache(DEFAULT_CACHE_FILENAME, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(DEFAULT_CACHE_FILENAME, false);
                }
            }

            // Merge this activity's cache file into the default one
            // The merge is started only when this activity's file is not already known to the
            // service and is not the file currently loaded. This keeps the merge-and-delete from
            // running twice.
            if (CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFoundMarked(audioCacheService, CACHE_FILENAME)
                    && !CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                // The loader is started from the cache service's context; the two extras name the
                // file to read and ask for it to be merged into the loaded index and then deleted.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        CACHE_FILENAME);
                intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Check the cache index against the files on disk and the playing track
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, services and list view through this back-reference, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio462650.this;
            // Started again on every connection; onStop cancels it, which also stops its per-item
            // loop at the next check.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The bound flag is cleared so the next onStart binds again.
            cacheServiceHolder = null;
        }
    };

    // Timer used to blink the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle visibility of the current time view so it blinks
            if (currentTimeView == null) return;
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on until stopBlinkingCurrentTime forces it visible.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Updates the progress bar and current time displays once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ticks that fire after the service reference is gone do nothing and stop the chain.
            if (audioService == null) return;

            if (seekBar != null) {
                // getPosition returns -1 when the service has no position; the bar then gets -1,
                // which the progress bar limits to its minimum, and the time reads 0:00.
                int i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormat.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }

                // The chain continues only while the service plays, so pausing or stopping ends it
                // without any explicit removal.
                if (audioService.isPlaying())
                    // One second from now, the progress will be updated
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text from an item. With title Song, artist A, no album and year 1999 the text
     * is "Song (A, 1999)", followed by a space and the URL when the item has one, and the result
     * is wrapped in the listening-to string. A missing title gives just the URL; neither gives an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            // An empty title falls back to the raw URL alone, and artist, album and year are then
            // ignored.
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0)
                    nowPlaying = item.url;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the non-empty parts go inside the parentheses, separated by a comma and
                // space; with just an album of B the result is "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                // hasUrl decides the appended URL here, while the title-less branch above checks
                // the URL string directly.
                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }

                nowPlaying = title;
            }
        }

        // An item with neither title nor URL gives an empty text, so callers fall back to the
        // activity name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Records the request first, so the rationale dialog and the system permission callback can
     * both recover type and position. When storage write permission is already granted the sound
     * is set at once and the pending pair is cleared; otherwise the request stays pending until
     * the user answers.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingItemPosition = position;

        // Without storage write permission the request is deferred, and onRequestPermissionsResult
        // finishes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when the system reports it should be; its OK
            // button reuses pendingRingtoneType as the permission request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any answer other than OK, as well as dismissing the dialog,
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio462650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });
                return;
            }
            // Without an explanation the system prompt appears directly, and the method returns
            // with the request still pending.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Only the three REQUEST_SET codes set a sound; any other code does nothing but still
        // clears the pending pair.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Used when the app may not write system settings. The OK button opens the system screen for
     * this app, and onActivityResult reruns setRingtoneWithPermission with the stored pair if the
     * grant now holds; cancelling or dismissing clears the pair.
     */
    private void setRingtoneWithSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so each caller tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * a phone radio when the type is ringtone. The first failure shows a toast and nothing is
     * sent; otherwise SetRingtoneService gets the item, the playlist's audio folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so a position of -1 from a cleared pending pair ends in the
        // could-not-get-item toast instead of a lookup.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on a device that has no phone radio.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                playlist.audioFolder);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the animation once it creates the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared in both cases, so a stop also cancels a request that was waiting for the menu.
        startProgressWhenReady = false;
    }

    // On shutting down, we save the user's current position
    private void saveListPosition() {
        // Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
        // player state and current track in this activity's private preferences;
        // restoreListPosition reads back only the row.
        if (layoutManager != null) {
            // Save position of currently displayed items
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION)
                i = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restore position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Update the seek bar, times and title for the currently playing track
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        // Without a service playing this playlist the bar is disabled and every label reset to the
        // no-track state, and the list is redrawn so no row stays marked as playing.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingCurrentTime();

            // Update the list to show it is not playing a track
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {

            // The maximum is the track duration, so the progress values the listener passes to
            // seekTo are positions in the same units as getPosition.
            seekBar.setMax(audioService.getDuration());

            // The service title is set only when there is no title view yet, no status, or only
            // the no-track text, so a now-playing or error text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getTrackTitle());

            int i = audioService.getPosition();
            if (i != -1) {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormat.format(i));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int n = audioService.getDuration();
            // A duration of -1 means unknown and shows as 0:00.
            setTotalTimeText(n != -1 ? TimeFormat.format(n) : "0:00");

            if (audioService.isPlaying()) {
                // One second from now, the progress will be updated
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // There is no current track
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call. Only user drags act: they seek when the service
        // plays this playlist, and the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update the play and pause buttons, if visible
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only when playback runs and the service holds this playlist;
     * otherwise the play button shows. Both views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPlaybackControls = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showingPlaybackControls)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showingPlaybackControls)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; unlike the title and seek bar, this cached view is not
        // dropped in onStop.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when the view cannot be found, so later comparisons against statusText
        // still see the latest text.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView == null) return;

        // Show the title of the current track
        trackTitleView.setText(title);
    }

    private void stopBlinkingCurrentTime() {
        // Resetting the timer alone could leave the view hidden mid-blink, so it is forced visible
        // afterwards.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the current time display, if not already blinking
    private void blinkCurrentTime() {
        if (blinkTimer != null) {
            // The running flag stops a second chain of ticks from being posted while one is
            // already active.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void resetSeekBar() {
        // Refetches the bar when onStop dropped it, then puts both bar and time back to zero.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        // Named preferences file that holds the saved shuffle and repeat modes, separate from
        // getPreferences, which keeps the list position.
        return getSharedPreferences("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Only the file name travels in the intent; the playlist itself is handed over through the
     * manager's static slot just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.action.SAVE",
                null, this, Audio462650_PlaylistManager.class);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        Audio462650_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeInMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.action.LOAD",
                null, this, Audio462650_PlaylistManager.class);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio462650_PlaylistManager.class);
        // The manager is seeded with a track-less automatic playlist carrying the current shuffle
        // and repeat settings; it fills the tracks from the four bundled arrays, saves the result
        // and reports PLAYLIST_EXPANDED.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio462650/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        Audio462650_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio462650_track_files);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio462650_track_titles);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio462650_track_descriptions);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio462650_track_types);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation is stopped again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Called before onCreate finds the list only in theory; the guard keeps it from touching a
        // missing view.
        if (recyclerView == null) {
            // Our layout has not been inflated yet, so skip further initialization
            return;
        }

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) trackListAdapter.setPlaylist(playlist);
        }
        // Scroll is restored after every rebind, so a replaced list keeps the user's place.
        restoreListPosition();

        // Some tasks only need to be done if we have a current playlist and the audio service
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                // See if the playlists match, and we need to switch to the track index passed in
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                // Playback starts only when the service is idle, or paused on a different list, so
                // reopening during playback of this list does not restart it.
                if (audioService.isIdle() || (audioService.isPaused() && !playingThisList)) {
                    // Audio service is not playing this playlist, so start playing it
                    // from the requested track index
                    playTrackAt(autoPlayTrack);
                }

                // Make sure we don't come here again
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method ends without touching the service.
                if (!shouldAutoPlay) return;

                // See if the playlists match
                boolean playingThisList = playlist.matches(audioService.getPlaylist());

                if (audioService.isIdle() || (audioService.isPaused() && !playingThisList)) {
                    // Audio service is not playing this playlist, so start playing it
                    // from its first track
                    playTrackAt(0);
                }
            }

            // Make sure we don't keep returning here and calling this again
            shouldAutoPlay = false;
        }
    }

    /**
     * Sets the playlist's current index, gives the playlist to the service and starts it with the
     * play action and TRACK_INDEX. Nothing happens while the adapter has no item at that index or
     * the service is not known yet.
     */
    private void playTrackAt(int index) {
        // Switch the current track in the playlist
        if (playlist != null) playlist.setCurrentIndex(index);

        // Start playback of the selected item
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Assign the current playlist to the audio service
            audioService.setPlaylist(playlist);

            // Make sure the playlist index is always set to zero or the wrong track may play
            audioService.currentIndex = 0;
            audioService.setResumePending(false);

            // Start the audio service to play the requested track index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(intent);

            // so title text is displayed
            trackTitleView = null;

            // If the connection dropped, the same play intent is used to bind again, and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Uses the playlist's matches test rather than identity, so an equivalent list held by the
        // service counts as this one.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE rules the device
        // out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Get saved value
        SharedPreferences prefs = getPrefs();
        // Returns the stored name as an enum, OFF when nothing was stored; valueOf throws if the
        // stored text names no constant.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        // Get saved value
        SharedPreferences prefs = getPrefs();
        // Same pattern for the shuffle mode, defaulting to SEQUENTIAL.
        return prefs != null ?
                Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) :
                null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Precedence: saved preference first, then the playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        // If there was no saved value, use the playlist's or the audio service's
        if (repeatMode == null) {
            repeatMode = playlist != null ?
                    playlist.repeatMode : audioService != null ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = loadSavedShuffleMode();

        // If there was no saved value, use the playlist's or the audio service's
        if (shuffleMode == null) {
            shuffleMode = playlist != null ?
                    playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() :
                    Playlist.PlaylistMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, saves it under
     * REPEAT_MODE so getRepeatMode returns it next time, and toasts a non-empty description; menu
     * callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Save
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;

            // OFF gets the plain drawable with the inactive tint, ONE_TRACK the repeat-one
            // drawable, and ALL_TRACKS the plain drawable; both repeating modes end with the
            // active tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling the displayed list first lets the service's list copy that exact shuffled order.
     * With 10 local shuffled items and 10 in the service list, or an empty service list, the order
     * is copied; with 12 in the service list it shuffles itself instead.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String description) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean matchShuffledItems = false;
                if (playlist != null &&
                        playlist.shuffledItems != null &&
                        (p.items == null || p.items.size() == 0 ||
                                playlist.shuffledItems.size() == p.items.size())) {
                    // A new list is made so the service list does not share the displayed list's
                    // shuffled collection.
                    p.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                    matchShuffledItems = true;
                }
                if (!matchShuffledItems) p.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            // SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL resets
            // the drawable and takes the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        // One Toast is reused, so rapid toggles replace the shown text instead of queueing several
        // toasts.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {

        // A primary color of -1 means no swatch color, and the controls background is left alone.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    private void applyThemeColors(int bodyTextColor) {
        // With -1 the active color becomes the inverse color of the toolbar theme when one is set;
        // otherwise the given text color is used directly.
        if (bodyTextColor == -1) {
            int bodyTextTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);

            if (bodyTextTheme != 0) {
                bodyTextColor = ThemeAttrs.getInverseColor(ThemeAttrs.resolveTheme(this, bodyTextTheme));
                activeColor = bodyTextColor;
            }
        } else {
            activeColor = bodyTextColor;
        }

        // The inactive color is the theme blend based on the active color, or equal to it when no
        // toolbar theme is set.
        inactiveColor = activeColor;
        int bodyTextTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (bodyTextTheme != 0) {
            inactiveColor = ThemeAttrs.getBlendedColor(ThemeAttrs.resolveTheme(this, bodyTextTheme), activeColor);
        }

        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null)
            playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null)
            pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(activeColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeColor);
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat indicators start with the inactive tint; updateShuffleIcon and
        // updateRepeatIcon apply the mode-specific tint when called later.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeColor);
    }

    @Override
    public void onClick(View view) {
        // Check to make sure a View was passed in as parameter
        if (view == null) return;

        // Special handling for play and pause
        if (view.getId() == R.id.play) {
            // Before the service connects a tap on play does nothing.
            if (audioService != null) {
                // Make sure the audio service has our playlist
                audioService.setPlaylist(playlist);

                // Make sure the playlist index is always set to zero or the wrong track may play
                audioService.currentIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, so a track chosen with prev or next while
                // idle is the one that starts; without a playlist it asks for track 0.
                intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);

            }

            return;
        }

        // Pause and stop only forward the action to the service.
        if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (view.getId() == R.id.prev) {
            // If service is playing this playlist, perform action in service instead
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Moves only the local current index; no playback starts until play is
                    // pressed.
                    playlist.previous();
                    // Make sure the list shows the change in the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (view.getId() == R.id.next) {
            // If service is playing this playlist, perform action in service instead
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // The MANUAL reason marks this as a user step rather than an end-of-track
                    // advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Make sure the list shows the change in the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (view.getId() == R.id.indicator_shuffle) {
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            // Tapping toggles between SEQUENTIAL and SHUFFLE, saving the new mode and showing a
            // toast.
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            return;
        }

        if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio462650_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control stub must be inflated before any control button is looked up, and the list
        // view must exist before refreshPlaylistView runs further down.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio462650_activity_title);

        // Inflate the music controls so that a media player is available
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub is skipped; setInflatedId with NO_ID keeps the inflated root's own ID,
        // which onToolbarSwatchReady looks up as the controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Wire up play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Wire up pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Wire up previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Wire up next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Wire up shuffle indicator
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);

        // Wire up repeat indicator
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // Wire up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never alter the list view's own size, so the layout pass can be skipped on
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Linear search of the parent class array with the package name prefixed; if the third
        // entry names this class, activityIndex becomes 2, and no match leaves -1.
        if (activityIndex == -1) {
            // Store position of this activity in the parent class array
            String[] classArray = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivityClassName = this.getClass().getName();
            String packageName = this.getPackageName() + ".";
            int i = 0;
            int n = classArray.length;
            while (i < n) {
                String fullClassName = packageName + classArray[i];
                if (thisActivityClassName.equals(fullClassName)) {
                    break;
                }

                i++;
            }
            if (i >= n) i = -1;
            activityIndex = i;
        }

        boolean showingTrackInfoOnResume = false;

        // Saved state is read before the load decision below, because a showing or pending info
        // dialog changes the allowed playlist age.
        if (savedInstanceState != null) {
            // This is being recreated, use saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoOnResume = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending when the activity went away also counts as info to show
            // again.
            if (trackInfoItem != null) showingTrackInfoOnResume = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent mainIntent = getIntent();
        if (mainIntent != null) {
            // The intent extras are read on every creation, including recreation.
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = mainIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay happens only on a first launch not started from a notification; recreation or a
        // notification tap leaves playback as it is.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        if (!Audio462650_PlaylistManager.isLoading(this)) {
            // The list is NOT already loading, so we need to load saved playlist or expand it

            playlistExpandable = Playlist.hasSavedPlaylist(this);

            // If we have a saved playlist, load it, otherwise build it from bundled tracks
            if (playlistExpandable) {
                // Having a saved file also enables the refresh action in the options menu.
                needRefreshAction = true;
                // A list up to a day old is accepted. 0 is passed instead when the track info was
                // showing or is to be shown again.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoOnResume ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Initialize with bundled track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same name as the one expandPlaylist uses, so the bundled list and an expanded
                // list describe the same playlist.
                builder.name = "Audio462650/playlist_0";
                builder.loadMode = Playlist.Builder.Source.BUNDLED;

                Resources r = getResources();
                // The four bundled arrays supply file, title, description and type for the tracks.
                builder.setTracks(
                        r.getStringArray(R.array.Audio462650_track_files),
                        r.getStringArray(R.array.Audio462650_track_titles),
                        r.getStringArray(R.array.Audio462650_track_descriptions),
                        r.getStringArray(R.array.Audio462650_track_types));

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = getClass().getName();

                // Make it the current playlist
                playlist = builder.build();

                // The bundled list is shown at once; autoplay waits for the service connection if
                // the service is not bound yet.
                refreshPlaylistView();
            }
        } else {

            // The list IS already loading (a service task was initiated by a previous incarnation
            // of this activity), so don't load or expand the list

            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed from disk; after recreation the
                // restored values stand.
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }

            // Restore if playlist is expanding
            if (Audio462650_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make sure ad is visible and loaded
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: the pending request is retried only if the grant
        // now holds and a request exists, and the retry still goes through the storage permission
        // check.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the REQUEST_SET code used when asking; a granted answer sets the matching
        // sound for pendingItemPosition, and a denial does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared whatever the answer, including codes passed on to the superclass.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save state so that the activity can be recreated later
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so onCreate gets null otherwise.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is captured only while it shows; onCreate defaults the value to 0
        // when the key is absent.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over an instance for a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restores the playlist state according to the playlist manager's status
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed: EXPANDED status re-expands it from resources,
        // SAVED reloads a file up to a day old, and other states leave the list as it is.
        if (playlistExpandable) {

            AdManager.resume();

            // Look at the current status of the playlist manager to restore the appropriate UI state
            ExpandState status = Audio462650_PlaylistManager.readStatus(this);
            if (status == ExpandState.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save scroll position
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    private void matchPlaylistToService(Playlist p) {
        // Called with a freshly loaded list right after it replaced the displayed one. If the
        // service's list differs from it in any of ten fields but still matches it, the service's
        // current track is located in p and p's current index is set. p then takes the service's
        // player state and becomes the service's playlist.
        if (audioService != null && p != null) {
            Playlist assignedList = audioService.getPlaylist();

            if (assignedList != null) {
                Playlist.verifyState();

                // Compare the displayed playlist with the one assigned to the audio service
                boolean samePlaylist = true;
                // The same instance counts as equal without comparing fields.
                if (playlist != assignedList) {
                    if (playlist != null) {
                        if (!Equality.areEqual(assignedList.name, playlist.name)
                                || !Equality.areEqual(assignedList.playlistId, playlist.playlistId)
                                || !Equality.areEqual(assignedList.source, playlist.source)
                                || !Equality.areEqual(assignedList.audioFolder, playlist.audioFolder)
                                || !Equality.areEqual(assignedList.shuffleMode, playlist.shuffleMode)
                                || !Equality.areEqual(assignedList.activityClassName, playlist.activityClassName)
                                || !Equality.areEqual(assignedList.repeatMode, playlist.repeatMode)
                                || !Equality.areEqual(assignedList.loadMode, playlist.loadMode)
                                || !Equality.areEqual(assignedList.items, playlist.items)
                                || !Equality.areEqual(assignedList.shuffledItems, playlist.shuffledItems)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {
                    // A different list that does not match p leaves both as they are, and the
                    // service keeps its own playlist.
                    if (!assignedList.matches(p)) return;

                    // See if the current track index no longer refers to the same item as the assigned playlist
                    int currentIndex = assignedList.getCurrentIndex();
                    // A current index of -1, or an item at that index that differs from what the
                    // service reports as current, starts a search in p.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(assignedList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Try to match up by seeing what item is currently playing
                        AudioItem playingItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (playingItem != null) {
                            if (p.items != null) {
                                int size = p.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The first pass compares whole items; the second falls back
                                    // to the URL ignoring case. If the service plays a URL that
                                    // sits at index 5 of p, the current index becomes 5.
                                    if (playingItem.equals(p.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (currentIndex == -1) {
                                // Try to match by URL
                                String playingUrl = playingItem.url;
                                if (p.items != null && playingUrl != null) {
                                    int size = p.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (playingUrl.equalsIgnoreCase(p.items.get(i).url)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only an index inside p's range is applied; otherwise p keeps its own current
                    // index.
                    if (p.isValidIndex(currentIndex)) p.setCurrentIndex(currentIndex);
                }

                // p is stamped with the service's player state so the list shows the right playing
                // or paused mark.
                p.playerState = audioService.getPlayerState();
            }

            // Replace the audio service's playlist with this playlist
            audioService.setPlaylist(p);

            // Make sure the playlist index is always set to zero or the wrong track may play
            audioService.currentIndex = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is already under way or done, so repeated starts do not
        // bind twice.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            // The START action intent is only used to bind here; the service is not started by
            // this call.
            Intent audioIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receive messages from background services

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio462650.AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio462650.SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio462650.PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the last known state right away; the service connection refreshes it again once it
        // arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved while it is still current, and not when a save is already running
        // in the manager.
        if (playlistExpandable && !Audio462650_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel with true also interrupts the background loop, which stops at its next
            // cancellation check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the running audio service
        if (serviceBound || serviceBinding) {
            // A binding still waiting for its connection is undone as well.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled so its callback does not open a dialog on a finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either forced onto the toolbar with its icon or removed entirely.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only with a saved playlist; once it exists, a refresh animation
        // requested earlier is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant finishes the menu setup and supplies the return
        // value.
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // handled stays true only for the cases that fully consume the item; the rest are passed
        // on to the superclass.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // The shuffle items act and are then still passed to the superclass.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise the superclass gets
                // them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                // The highlighted row is the shown list's current index, while the service plays it.
                if (isPlayingThisPlaylist() && audioService.hasTrack() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Refresh the playlist
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                // With a service track the text is the listening-to title followed by the URL;
                // otherwise it is built from the playlist's current item, and failing both from
                // the activity name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getTrackTitle();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, s);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Create the AlertDialog object and return it
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation; onPrepareDialog fills these views every time
                // the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing the dialog with OK and cancelling it mark the info
                                // as no longer showing, so it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup, forgets the item and removes the dialog so
                        // it is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional field shows its heading, divider line and text only when non-empty;
            // otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to the last position we left off at
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after layout, once the description's
                            // height is known.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Copied into a final local so the callbacks keep the item after the field is cleared.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Skips the stream lookup for a URL that already failed (kept in lastBadUrl)
                    // and shows basic info instead. A null URL also takes that path.
                    if (isDifferentFromLastBad(trackItem.url)) {

                        ListenerStatsCallback callback = new ListenerStatsCallback() {
                            @Override
                            public void onListenerStats(ListenerStats stats) {
                                showTrackInfo(trackItem, stats);
                            }

                            @Override
                            public void onListenerStatsError() {
                                // Remembering the URL makes the next request for this stream skip
                                // the lookup and show basic info directly.
                                lastBadUrl = trackItem.url;
                                showTrackInfo(trackItem, ListenerStats.unknown());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        // Stored as the current task so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, ListenerStats.unknown());
                    }
                } else {
                    MediaInfoCallback callback = new MediaInfoCallback() {
                        @Override
                        public void onMediaInfo(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);

                            // A found title wins over the item's own title; the listener field is
                            // emptied since this is not a live stream.
                            trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onMediaInfoError() {
                            showTrackInfo(trackItem, ListenerStats.unknown());
                        }
                    };

                    // Bundled files are opened from assets, prefixed with the playlist's audio
                    // folder when set; a folder of audio and a url of bell.mp3 open
                    // audio/bell.mp3.
                    if (trackItem.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.url;
                            String audioFolder = playlist.audioFolder;
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Posting lets the progress dialog finish preparing before it is
                            // replaced by the info dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ListenerStats.unknown());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read by URL in the background.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.url});
                    }
                }
            } else {
                // Closes the progress dialog
                if (handler != null) {
                    // With no item to look up, the progress dialog is removed on the next pass of
                    // the loop rather than while it is still being prepared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL returns false, so it is treated like the last failed URL and the lookup is
        // skipped.
        return (url != null && !url.equals(lastBadUrl));
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The pending fields are cleared at once, while the dialog swap is posted to run after the
        // current call returns.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, stats);

                    // Update content and open the dialog box
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        // Stats count as known only when they are not the shared unknown object. The title becomes
        // the item title, two line breaks and the stream title when one exists, and the listener
        // text is five lines: online or offline status, current and unique listeners, peak,
        // maximum and bitrate.
        if (stats != null && stats != ListenerStats.unknown()) {

            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getStreamTitle().length() > 0 ? item.title + separator + separator + stats.getStreamTitle() : item.title;

            trackInfoShoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, since the stats carry none of them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The checked shuffle item follows getShuffleMode, so it reflects the saved
                // preference.
                MenuItem selectedShuffle = submenu.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffle != null) selectedShuffle.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedRepeat;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Anything other than ALL_TRACKS or ONE_TRACK checks the off item.
                selectedRepeat = submenu.findItem(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all :
                        repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off);
                if (selectedRepeat != null) selectedRepeat.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // An invalid index adds nothing. A null item still gets the setting entries under a
        // generic header; the item ID of every entry is the track index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Configure the context menu for track info
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry is added only on devices with a phone radio, matching the
                // check in setRingtone.
                if (isPhoneCapable()) {
                    menu.add(MENU_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
                menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) return;

        playTrackAt(trackIndex);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int contextMenuItemIndex = item.getItemId();

        // An item ID of -1 carries no track index, so the superclass handles it.
        if (contextMenuItemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // When system settings may already be written, the storage permission step
                    // follows directly; otherwise the settings grant is requested first and the
                    // rest resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, contextMenuItemIndex);
                    } else {
                        // Ask for permission
                        setRingtoneWithSettingsPermission(REQUEST_SET_RINGTONE, contextMenuItemIndex);
                    }
                }
                return result;

            case MENU_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, contextMenuItemIndex);
                    } else {
                        // Ask for permission
                        setRingtoneWithSettingsPermission(REQUEST_SET_NOTIFICATION, contextMenuItemIndex);
                    }
                }
                return result;

            case MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, contextMenuItemIndex);
                    } else {
                        // Ask for permission
                        setRingtoneWithSettingsPermission(REQUEST_SET_ALARM, contextMenuItemIndex);
                    }
                }
                return result;

            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuItemIndex);
                    if (selectedItem != null) {
                        // Storing the item and showing the progress dialog is enough;
                        // onPrepareDialog starts the matching lookup.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return result;

            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(contextMenuItemIndex);
                    // Only cacheable items that are not live streams are downloaded, through the
                    // bound service when available or by starting it with a DOWNLOAD intent.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", downloadItem.url);
                            downloadIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(downloadItem.url);
                        }
                    }
                }
                return result;

            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadItem = playlist.getItem(contextMenuItemIndex);
                    if (downloadItem != null) {
                        String url = downloadItem.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            // Cancel only downloads that are waiting or in progress
                            CacheItem.CacheState state = audioCacheService.cacheMap.getState(url);
                            // Only downloads still queued or running are cancelled; the cancel
                            // intent carries the URL, the current time and the loaded cache file
                            // name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return result;

            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(contextMenuItemIndex);
                    if (itemToDelete != null) {
                        // Without a bound cache service the delete request is sent as an intent
                        // and the service is started to handle it.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", itemToDelete.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(itemToDelete.url);
                        }
                    }
                }
                return result;

            case MENU_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(contextMenuItemIndex);
                    // Builds a PendingIntent that plays this track, then asks the cache to
                    // download the file if needed and fire that intent; the bound call passes the
                    // same autoplay request as the AUTOPLAY extra does.
                    if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent playIntent = buildAutoPlayIntent(playlist, cachedItem, requestCode, contextMenuItemIndex);

                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // Download the file if not yet cached, then autoplay from cache
                                audioCacheService.download(cachedItem.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", cachedItem.url);
                                downloadIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return result;

            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // item can be played.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableItem(contextMenuItemIndex)) {
                        // Make sure the playlist index is always set to zero or the wrong track may play
                        audioService.currentIndex = 0;
                        audioService.setResumePending(false);

                        // Send Intent to pause
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return result;

            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableItem(contextMenuItemIndex)) {
                        // Make sure the playlist index is always set to zero or the wrong track may play
                        audioService.currentIndex = 0;
                        audioService.setResumePending(false);

                        // Send Intent to stop
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return result;

            case MENU_SEEK_START:
                if (audioService != null && playlist != null) {
                    boolean isPlayableItem = (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableItem(contextMenuItemIndex));
                    int newPosition = 0;

                    // The service seeks back to 0 only when it plays this list and item, while the
                    // saved progress is reset whenever the cache service is bound.
                    if (isPlayableItem) {
                        // Make sure the playlist index is always set to zero or the wrong track may play
                        audioService.currentIndex = 0;
                        audioService.setResumePending(false);

                        audioService.seekTo(newPosition);
                    }

                    // Update the saved position so that playback of the track starts at the beginning
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUrl(contextMenuItemIndex), newPosition);

                    // The list is redrawn only if something above actually changed.
                    if (isPlayableItem || audioCacheService != null) {
                        // Update the UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return result;

            case MENU_OPEN:
            // Open and prepare both start the track the same way a row tap does.
            case MENU_PREPARE:
                playTrackAt(contextMenuItemIndex);
                return result;

            case MENU_SHARE:
                if (shareMenuEnabled) {
                    String nowPlaying;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(contextMenuItemIndex);
                        if (selectedItem != null) {
                            // An item that yields no text falls back to the activity name, so the
                            // share text is never empty.
                            nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return result;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds a PendingIntent for the audio service's PLAY action carrying the track index,
     * playlist ID, manager prefix and a non-empty title. A second PendingIntent inside it asks the
     * playlist manager to load the saved file, and each PendingIntent gets its own request code
     * from RequestCodeGenerator.
     */
    private PendingIntent buildAutoPlayIntent(Playlist playlist, AudioItem item, int requestCode, int contextMenuItemIndex) {
        // Intent sent directly to the audio service to play this track
        String title = item.title;
        Intent playIntent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", contextMenuItemIndex);
        playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

        if (playlist != null)
            playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", playlist.playlistId);
        playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                Audio462650_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", title);
        }

        Intent loadIntent = Audio462650_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);
        playIntent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

        return PendingIntent.getService(this, requestCode, playIntent, 0);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action) &&
                    !"com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action))
                return;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the displayed list, keep the
            // current shuffle and repeat settings, reconcile it with the service and redraw; only
            // the loaded case saves the list again, and only the expanded case stops the refresh
            // animation.
            String action = intent.getAction();

            // If the service's playlist matches the current playlist, it gets the new one as well
            boolean matchAudioService;

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no list or holds one
                // matching the list about to be replaced.
                matchAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap, so settings override whatever the loaded
                // file stored.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();

                Playlist p = Audio462650_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    matchPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist we just loaded
                    savePlaylist();

                    if (matchAudioService) {
                        // Update the loaded playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }

                    updatePlaybackUi();

                    // If this playlist is playing and paused, blink the current time display
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        blinkCurrentTime();
                }
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist to load, so expand the playlist
                expandPlaylist();
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matchAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();

                Playlist p = Audio462650_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    matchPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matchAudioService) {
                        // Update the loaded playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }

                // Stopped even when no playlist was handed over, so the animation never keeps
                // spinning.
                stopRefreshAnimation();
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.Audio462650.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // valueOf throws for a status name that is not an ExpandState constant; only
                    // ERROR_EXPANDING has an effect.
                    ExpandState status = ExpandState.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback does
            // not change this one.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");

                // Preparing resets the time and shows the pause button, Stopped resets everything,
                // Playing refreshes the whole bar, and Paused shows the play button and starts
                // blinking.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinkingCurrentTime();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinkingCurrentTime();

                        // Stopping clears a real title to an empty one but keeps the no-track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the playing row mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; a non-empty text arriving while stopped
                // with a real title shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                // The error text replaces the title until the next state or text broadcast.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Walks every playlist item off the main thread to reconcile the cache index with the files on
     * disk and with the track the service is playing. It returns true when any status changed, and
     * onPostExecute then redraws the list. The loops check for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio462650 activity;

        @Override
        protected final Object doInBackground(Object... p) {

            boolean forceUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Get needed values outside the loop for efficiency
                boolean playingThisPlaylist;
                String externalState = Environment.getExternalStorageState();
                // A read-only mount still allows checking whether files exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState);
                // Read once before the loop; it decides whether queued items start downloading.
                boolean autoDownloadAllowed = ConnectivityChecker.canAutoDownload();
                AudioItem currentItem;
                AudioItem playlistItem;

                if (activity.audioService != null) {
                    playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item becomes the current one;
                    // playingThisPlaylist is then false, so the playing-status updates below never
                    // run.
                    if (playingThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {

                        // Get the playlist item
                        playlistItem = activity.playlist.getItem(i);

                        // Skip this position if playlist item is null
                        if (playlistItem == null)
                            continue;

                        // Get the URL
                        String url = playlistItem.url;

                        // Determine if playlist item matches current item
                        boolean matchingItems = (currentItem != null &&
                                playlistItem.url != null && currentItem.url != null) &&
                                (AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));

                        // If inspecting an item that is already tracked...
                        if (activity.audioCacheService.isTracked(url)) {
                            // Get the cache item
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // Items marked for delete lose their saved flag only when the file is
                            // gone; a file that still exists is left alone.
                            if (cacheItem.markedForDelete) {
                                // Get whether the file actually exists
                                boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                // If the file does not actually exist, change saved status to false
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    forceUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check to see if the file exists as expected
                                boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                // A DOWNLOADED item is marked saved when its file exists and reset
                                // to NONE when it is missing; either way the list needs a redraw.
                                if (fileExists) {
                                    // Update status to reflect saved state
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    // Set to not downloaded and not saved
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                forceUpdate = true;
                            }

                            // Queued items start downloading when auto download is allowed and the
                            // item is cacheable and not live; a PLAYING or STREAMING mark on any
                            // item that is not the current one of this playlist is reset to
                            // STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // If downloadable, then download it
                            if (autoDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(playlistItem.url);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !matchingItems)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                forceUpdate = true;
                            }
                        }

                        // If item is currently playing or paused, update its status appropriately
                        if (playingThisPlaylist && matchingItems) {
                            // The current item is marked STREAMING or PLAYING according to the
                            // service, or PAUSED; an idle or stopped service leaves its mark
                            // unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                forceUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                forceUpdate = true;
                            }
                        }
                    }
                } else {

                    // The audio service is not available, so skip the checks that are only applicable
                    // when a current item is playing
                    int n = activity.playlist.size();
                    // Same disk checks as above, without the queue handling and playback marks
                    // that need the audio service.
                    for (int i = 0; i < n && !isCancelled(); i++) {

                        // Get the playlist item
                        playlistItem = activity.playlist.getItem(i);

                        // Skip this position if playlist item is null
                        if (playlistItem == null)
                            continue;

                        // Get the URL
                        String url = playlistItem.url;

                        // If inspecting an item that is already tracked...
                        if (activity.audioCacheService.isTracked(url)) {
                            // Get the cache item
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.markedForDelete) {
                                // Get whether the file actually exists
                                boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                // If the file does not actually exist, change saved status to false
                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    forceUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check to see if the file exists as expected
                                boolean fileExists = storageReadable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    // Update status to reflect saved state
                                    activity.audioCacheService.setItemSaved(url, true);
                                } else {
                                    // Set to not downloaded and not saved
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                forceUpdate = true;
                            }
                        }
                    }
                }
            }

            // Returned as a Boolean, which onPostExecute casts back.
            return forceUpdate;
        }

        @Override
        protected final void onPostExecute(Object r) {
            boolean forceUpdate = (Boolean) r;

            // A cancelled task leaves the list as it is; otherwise the list is redrawn only when
            // some item's status changed.
            if (!isCancelled()) {
                // If we need to update due to a change in the view, update the recycler view
                if (forceUpdate && activity.recyclerView != null && activity.recyclerView.getAdapter() != null)
                    activity.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
