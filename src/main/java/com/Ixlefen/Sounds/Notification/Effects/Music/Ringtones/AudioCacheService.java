/*
 * Keeps an in-memory map of cached audio items for one named cache file and runs the services that
 * load, save and download that data, listening for their local broadcasts and passing the results
 * on as its own broadcasts. A static registry maps cache file names to maps, so a loaded or merged
 * map can be found by name, while cacheMap and currentFileName hold the active one. savingFileName
 * and loadingFileName stop a second request for a file already in flight, and queuedFileName holds
 * a load to start once a save finishes. Each started download raises activeDownloads and keeps the
 * service in the foreground. Each finished, cancelled or failed pending download lowers it, and at
 * zero the service saves any changes and leaves the foreground. onCreate must run first, as it
 * registers the receivers and attaches the status listener that later steps rely on.
 */
package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding to the active cacheMap, and each accessor returns an
 * empty default once onDestroy has set that map to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles results of a save started by startSaver, and only for the file named in
     * savingFileName, so results from any other save are ignored. On each outcome it clears the
     * in-flight name and then starts the queued load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if ((tempFileName != null) && tempFileName.equals(savingFileName)) {
                    // Stamping the save time makes hasChangedSinceSave false until a later status
                    // change moves lastChangeTime past it. Example: a change at 1000 and a save at
                    // 1500 give 1000 > 1500, which is false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intent = new Intent();

                    intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", tempFileName);

                    localBroadcastManager.sendBroadcast(intent);

                    // Cleared before the queued load starts, so startSaver accepts this name again
                    // on the next save.
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        // Reset here as well, because loadCache leaves queuedFileName alone when
                        // it skips a name that is already loading.
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if ((tempFileName != null) && tempFileName.equals(savingFileName)) {
                    // lastSaveTime is left unchanged on cancel, so hasChangedSinceSave still
                    // reports the changes and the next saveIfChanged tries again.
                    broadcastCancelled(tempFileName);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if ((tempFileName != null) && tempFileName.equals(savingFileName)) {
                    // Sends the generic error with an empty FILE extra. As with cancel, the
                    // changes still count as unsaved.
                    broadcastError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. An ordinary load of currentFileName swaps in the loaded map. A
     * merge-and-delete load folds a map stored under another name into the active one, then
     * deletes that file and drops it from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                if ((tempFileName != null) && (tempFileName.length() > 0)) {
                    // A missing extra reads as false, which selects the ordinary load path.
                    boolean isMergeAndDelete = inIntent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    boolean isBroadcastLoaded = false;

                    if (isMergeAndDelete) {
                        // When the merged file has the same name as the active one, nothing
                        // happens and no LOADED broadcast is sent.
                        if (!tempFileName.equals(currentFileName)) {
                            // Looks up the map stored under the loaded name in the static
                            // registry. If none is stored, the branch does nothing and
                            // isBroadcastLoaded stays false.
                            AudioCacheMap otherCache = AudioCacheService.getCache(tempFileName);

                            if (otherCache != null) {
                                // Points the adopted map's listeners at this service, so its
                                // status changes bump lastChangeTime and go out as STATUS_CHANGE
                                // broadcasts.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusChangeListener;

                                // merge is called on the loaded map with the active map as its
                                // argument, and the loaded map then becomes the active one. It is
                                // skipped when both are the same object or when there is no active
                                // map.
                                if (otherCache != cacheMap) {
                                    if (cacheMap != null)
                                        otherCache.merge(cacheMap);
                                }

                                cacheMap = otherCache;

                                // Registers the merged map under the active file name, so later
                                // lookups and saves under that name reach it. Its entry under the
                                // old name is removed below.
                                putCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves a bare name inside the app's private
                                // files directory, so tempFileName is a file name there and not a
                                // full path.
                                File tempFileToDelete = getFileStreamPath(tempFileName);
                                String tempFileToDeletePath = tempFileToDelete.getAbsolutePath();

                                if (tempFileToDelete.exists()) {
                                    // The outcome of the delete is ignored: the map has already
                                    // been merged whether or not the file goes away.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(tempFileToDeletePath);
                                }

                                // Records the file as gone in preferences, so isNotFoundMarked
                                // returns true for it from then on.
                                markNotFound(AudioCacheService.this, tempFileName);

                                // The registry may still be null if putCache has never run with a
                                // non-empty key. Here putCache has just run with currentFileName,
                                // which leaves it non-null unless that name is empty.
                                if (cacheMaps != null) {
                                    if ((tempFileName != null) && (tempFileName.length() > 0)) {
                                        cacheMaps.remove(tempFileName);
                                    }
                                }

                                isBroadcastLoaded = true;
                            }
                        }
                    }
                    else if (tempFileName.equals(currentFileName)) {
                        // Passes true so that, if a map is registered under the name, the active
                        // map is merged into it before it becomes active. If none is registered,
                        // switchCache starts a fresh empty map and another load.
                        switchCache(tempFileName, true);

                        if (tempFileName.equals(queuedFileName))
                            queuedFileName = "";

                        isBroadcastLoaded = true;
                        // Clears the in-flight name, so a later loadCache for the same file is
                        // accepted again.
                        loadingFileName = "";
                    }

                    if (isBroadcastLoaded) {
                        // Even a plain load marks the cache as changed. Example: lastSaveTime
                        // starts at 0, so any load makes hasChangedSinceSave true and the next
                        // saveIfChanged writes the file.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(tempFileName);
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                // Cancels and errors count only for the file being loaded. Late results for other
                // names are dropped.
                if ((tempFileName != null) && tempFileName.equals(loadingFileName)) {
                    broadcastCancelled(tempFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean isMergeAndDelete = inIntent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                // Missing files in a merge-and-delete load are only recorded. loadingFileName is
                // left alone and no error is sent.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, tempFileName);
                }
                else if ((tempFileName != null) && tempFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean isMergeAndDelete = inIntent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped, and only an ordinary load of the
                // in-flight file reports one.
                if (isMergeAndDelete != true) {
                    if ((tempFileName != null) && tempFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Passes FileDownloader events on as AudioCache broadcasts. isAudioCache is true when the
     * download was started for the active cache file, since download sends currentFileName as
     * AUDIO_CACHE_FILENAME. Otherwise an event is handled only if the active map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();
            String tempFileName = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // With a null or different file name, isAudioCache is false and the isTracked checks
            // below decide.
            boolean isAudioCache = ((tempFileName != null) && tempFileName.equals(currentFileName));
            String uri;

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                // Because of short-circuit evaluation, cacheMap.isTracked runs only when the
                // download belongs to another cache file.
                if ((uri != null) && (uri.length() > 0) && (isAudioCache || cacheMap.isTracked(uri))) {
                    String toPath = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    // A set ignores duplicates, so tracking a URI that download already added
                    // leaves it counted once.
                    trackDownload(uri);

                    Intent intent = new Intent();

                    intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(intent);
                }
            }

            // This starts a new if-chain. A DOWNLOADING action matches none of these names, so no
            // event is handled twice.
            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    String toPath;

                    if (isAudioCache || cacheMap.isTracked(uri)) {
                        toPath = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // Marks the item as cached before setting its status, so anything reacting
                        // to the DOWNLOADED status already sees the item as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean isAutoplay = inIntent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

                        if (isAutoplay) {
                            // Sends the caller's PendingIntent to start playback. If it has been
                            // cancelled, CanceledException is swallowed and the rest goes on.
                            PendingIntent playIntent = inIntent.getParcelableExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }

                        // Read before pendingUrls.remove below. After the removal isPending would
                        // return false, and the count would then never drop for this URI.
                        boolean isPendingUri = isPending(uri);
                        boolean reduceActiveDownloadCount = isAudioCache || isPendingUri;

                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                // The set is dropped once empty. isPending and trackDownload both
                                // accept null, and trackDownload builds a new set.
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);

                        // Pairs with the increment in showForegroundNotification, clamped at zero.
                        // Example: two downloads start, so the count is 2. The first DOWNLOADED
                        // makes it 1 and the service stays in the foreground. The second makes it
                        // 0, saves any changes and removes the notification.
                        if (reduceActiveDownloadCount) {
                            activeDownloads -= 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // When the download was started for another cache file, the result goes to
                    // AudioCacheUpdater as SET_DOWNLOADED for that file, and its outcome comes
                    // back through AudioCacheUpdaterReceiver. A URI the active map also tracks
                    // goes through both the block above and this one.
                    if (isAudioCache == false) {
                        toPath = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if ((tempFileName != null) && (tempFileName.length() > 0) &&
                                (uri != null) && (uri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0))
                        {
                            // The hand-off needs a file name, a URI and a path that are all
                            // non-empty. If any is missing, the other file is not told about the
                            // download.
                            Intent intent = new Intent("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader's broadcast first, so
                            // AUTOPLAY and AUTOPLAY_INTENT travel with the request. The explicit
                            // KEY, PATH and file-name extras are added after it.
                            if (inIntent != null)
                                intent.putExtras(inIntent.getExtras());

                            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", tempFileName);
                            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
                            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);

                            // On Android O and up, a service started this way must call
                            // startForeground soon after it starts, or the platform stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                        (isAudioCache || cacheMap.isTracked(uri)))
                {
                    // Missing byte counts read as 0. The int casts below wrap for counts above
                    // Integer.MAX_VALUE, about 2 GB.
                    long progressBytes = inIntent.getLongExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalBytes = inIntent.getLongExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String downloadedFileName = "";
                    String toPath = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    // Shows only the last part of the path after a '/' or, failing that, a '\\'.
                    // Example: "/data/cache/song.mp3" becomes "song.mp3", while "song.mp3" with no
                    // separator is shown whole.
                    if (toPath != null) {
                        downloadedFileName = toPath;
                        int pathIndex = toPath.lastIndexOf('/');

                        if (pathIndex < 0)
                            pathIndex = toPath.lastIndexOf('\\');
                        if (pathIndex >= 0)
                            downloadedFileName = toPath.substring(pathIndex + 1);
                    }

                    // The builder is shared, so the text and progress set here stay on it for the
                    // next build elsewhere until they are overwritten.
                    Notification notification = getNotificationBuilder()
                            .setContentText(downloadedFileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id that startForeground used, so this replaces the foreground
                    // notification and does not add a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                        (isAudioCache || cacheMap.isTracked(uri)))
                {
                    // Unlike DOWNLOADED, a cancel sends no AudioCache broadcast of its own, only
                    // the status change on the map.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    boolean isPendingUri = isPending(uri);

                    // As with DOWNLOADED, the count drops only for downloads this service counted:
                    // those for the active file or still pending.
                    if (isAudioCache || isPendingUri) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                        (isAudioCache || cacheMap.isTracked(uri)))
                {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                    String message = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                    // A non-empty message goes out in the FILE extra of the ERROR broadcast.
                    // Otherwise the generic error with an empty FILE is sent.
                    if ((message != null) && (message.length() > 0)) {
                        Intent intent = new Intent();

                        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", message);

                        localBroadcastManager.sendBroadcast(intent);
                    }
                    else
                        broadcastError();

                    boolean isPendingUri = isPending(uri);

                    if (isAudioCache || isPendingUri) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of SET_DOWNLOADED requests handed to AudioCacheUpdater. Only a URI still
     * in pendingUrls changes activeDownloads, so an outcome for an uncounted download cannot lower
     * the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String action = inIntent.getAction();

            if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    String toPath = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    boolean isAutoplay = inIntent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);

                    // Starts playback from here as well, using the extras that came back from the
                    // updater.
                    if (isAutoplay) {
                        PendingIntent playIntent = inIntent.getParcelableExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }

                    // The pending URI is removed before the count drops, so a repeated SAVED for
                    // the same URI takes the else branch and does not decrement twice.
                    if (isPending(uri) == true) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads -= 1;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, toPath);
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                // Cancels and errors from the updater only release a pending download. They send
                // no broadcast.
                if ((uri != null) && (uri.length() > 0) &&
                        (isPending(uri) == true))
                {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = inIntent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if ((uri != null) && (uri.length() > 0) &&
                        (isPending(uri) == true))
                {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads -= 1;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The capacity given to each AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static registry shared by every instance of the service and by any caller of putCache and
     * getCache. It is created the first time putCache runs with a non-empty key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Empty until switchCache sets it. download sends it with each request so that events can be
     * matched back to the active file.
     */
    String currentFileName = "";
    /**
     * Both in-flight names are reset to empty in onCreate and onDestroy and cleared by the
     * receivers when a result arrives.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Consumed by AudioCacheSaverReceiver after a save ends, and cleared by loadCache and the
     * LOADED handler when they start or finish that same file.
     */
    private String queuedFileName = "";
    /**
     * URIs whose downloads this service counted in activeDownloads. It is null whenever it would
     * be empty.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of foreground downloads in flight. Every path that lowers it clamps it at zero.
     */
    private int activeDownloads;

    /**
     * Optional extra listener. statusChangeListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Given to each map the service creates or adopts, it turns the map's delete results into
     * DELETED broadcasts or into ERROR broadcasts with a message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result == true)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * An empty or null key does nothing. A null map removes the entry for the key.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();        // Thread-safe, but multiple operations aren't atomic

            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty or null key, when the registry was never created, or when nothing
     * is stored under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;

        if ((key != null) && (key.length() > 0) &&
                (cacheMaps != null))
        {
            result = cacheMaps.get(key);
        }

        return result;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply writes to disk in the background and returns at once.
     */
    private static void markNotFound(Context inContext, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = inContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, because length() is called on it. An empty name returns false
     * without reading the preferences.
     */
    static boolean isNotFoundMarked(Context inContext, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = inContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }

        return result;
    }

    /**
     * Field initializers run in source order, so deleteListener above is already set when this map
     * is built. onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Registers the map under the name before the saver starts, and records the name as in flight.
     * A request for the name already being saved is dropped.
     */
    private void startSaver(String inFileName, AudioCacheMap map) {
        if ((inFileName != null) && (inFileName.length() > 0) && (map != null) &&
                !inFileName.equals(savingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            putCache(inFileName, map);
            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", inFileName);

            savingFileName = inFileName;

            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Saves the active map under currentFileName only when a change is newer than the last save.
     * startSaver drops the request when currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    final boolean isPending(String uri) {
        if ((pendingUrls != null) && (uri != null))
            return pendingUrls.contains(uri);
        else
            return false;
    }

    /**
     * Creates the set lazily, since pendingUrls is kept null while empty.
     */
    private void trackDownload(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(uri);
    }

    /**
     * Strict comparison, so a change and a save in the same millisecond count as saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to every active map. Each status change stamps lastChangeTime, so saveIfChanged
     * will write the file, then broadcasts STATUS_CHANGE with the state name and key.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChange(key, status);
        }
    };

    /**
     * Built once and reused. The channel id "audio_cache" matches the channel that onCreate
     * creates on Android O and up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call raises the count by one and posts the notification again under the one shared id,
     * so several downloads show a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastLoaded(String inFileName) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", inFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file already on disk was used and no download was started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String inFileName) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", inFileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();

        intent.setAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes inFileName the active cache in one of three ways. With no registered map, it creates
     * an empty one, registers it and starts a load. With deleteIfNew false, it adopts the
     * registered map as is. With deleteIfNew true, it first merges the active map into the
     * registered one.
     */
    final void switchCache(String inFileName, boolean deleteIfNew) {
        AudioCacheMap tempCache = AudioCacheService.getCache(inFileName);

        if (tempCache == null) {            // Need to create and load.
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap.statusListener = statusChangeListener;
            putCache(inFileName, cacheMap);

            // The empty map is registered before the load starts. When LOADED arrives for this
            // name, switchCache runs again and finds the registered map; if that is still this
            // object, no merge happens.
            loadCache(inFileName);
        }
        else {
            tempCache.deleteListener = deleteListener;
            tempCache.statusListener = statusChangeListener;

            if (deleteIfNew == false) {
                cacheMap = tempCache;
            }
            else {
                if (cacheMap != null) {
                    if (tempCache != cacheMap)
                        tempCache.merge(cacheMap);
                }

                cacheMap = tempCache;
            }
        }

        // Set last, after whichever path ran, so the LOADED check in the loader receiver matches
        // the name just requested.
        currentFileName = inFileName;
    }

    /**
     * Saves whatever map is active under the given name, which may differ from currentFileName.
     */
    final void saveCache(String inFileName) {
        startSaver(inFileName, cacheMap);
    }

    /**
     * Skips empty names and the file already loading. The loader is started with startService and
     * not as a foreground service.
     */
    final void loadCache(String inFileName) {
        if ((inFileName != null) && (inFileName.length() > 0) &&
                !inFileName.equals(loadingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", inFileName);

            loadingFileName = inFileName;

            startService(intent);

            if (inFileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Each item setter forwards to the active map and silently does nothing once onDestroy has
     * cleared it.
     */
    public final void updateItemProgress(String key, int progressBytes, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progressBytes, status);
    }

    public final void setItemProgress(String key, int progressBytes) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progressBytes);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemSaved(String inKey, boolean included) {
        if (cacheMap != null)
            cacheMap.setCached(inKey, included);
    }

    /**
     * Shorthand for a download that keeps a cached copy and does not autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk, or
     * when a download was started. It returns false for a null or empty URI, with no active map,
     * or when offline.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(uri) == true)
            return true;

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // An item marked cached whose file is missing from disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String toPath = cacheMap.getFilePath(uri);

                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    result = true;
                }
            }

            if (result == false) {
                if (ConnectivityChecker.isAvailable() == true) {
                    String toPath = "";

                    // Status goes to QUEUED before the directory and target path are prepared.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                    File cacheDir = new File(cacheMap.getCachePath());
                    // The result of mkdirs is ignored. It also returns false when the directory
                    // already exists.
                    cacheDir.mkdirs();

                    toPath = cacheMap.makeFilePath(uri);
                    cacheMap.setPath(uri, toPath);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getFilePath(uri));
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // The overwrite argument only skips the cache check above. The downloader is
                    // always sent false here.
                    intent.putExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

                    ArrayList<String> strings = new ArrayList<>();
                    strings.add("text/html");
                    // Lists text/html as a MIME type the downloader should not accept for this
                    // request.
                    intent.putStringArrayListExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", strings);
                    // Only a started download counts, as nothing lowers the count for a cached
                    // answer or when offline.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // Both calls run on the main thread, and LocalBroadcastManager delivers
                    // broadcasts on the main looper. So the URI is tracked before any downloader
                    // event for it can be handled.
                    startService(intent);
                    trackDownload(uri);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns true once a cached item has been handled, before any background delete has finished.
     * It returns false when the item is not cached, when offline, or with no active map or URI.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;

        if ((cacheMap != null) &&
                (uri != null) && (uri.length() > 0) &&
                (ConnectivityChecker.isAvailable() == true))
        {
            // A cached item with an empty path is neither deleted nor changed, yet the method
            // still returns true.
            if (cacheMap.isCached(uri) == true) {
                // Perform the delete off the main UI thread.
                final String filePath = cacheMap.getFilePath(uri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File fileToDelete = new File(filePath);
                    if (fileToDelete.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if (deleted == true) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                                    broadcastDeleted(uri, filePath);
                                }
                                else
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        deleteTask.execute(filePath);
                    }
                    else {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCachePath() {
        String result = "";

        if (cacheMap != null)
            result = cacheMap.getCachePath();

        return result;
    }

    public final boolean isTracked(String inKey) {
        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.isTracked(inKey);

        return result;
    }

    public final boolean isCached(String inKey) {
        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.isCached(inKey);

        return result;
    }

    /**
     * With no active map, returns an empty item from CacheItem.createEmpty and never null.
     */
    public final CacheItem getItem(String inKey) {
        CacheItem result;

        if (cacheMap != null)
            result = cacheMap.getItem(inKey);
        else
            result = CacheItem.createEmpty();

        return result;
    }

    public final String getFilePath(String inKey) {
        String result = "";

        if (cacheMap != null)
            result = cacheMap.getFilePath(inKey);

        return result;
    }

    public final String getFileName(String inKey) {
        String result = "";

        if (cacheMap != null)
            result = cacheMap.getFileName(inKey);

        return result;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent inIntent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, and not onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager, connectivity checker and notification channel before any
     * receiver is registered. Each receiver is registered at most once because of its null check,
     * and its in-flight name is reset alongside.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels only exist on Android O and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel with a fresh one, so the
        // status listener below is never attached to the shared sentinel.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);

            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first, so no result arrives during teardown. It then saves, and
     * only after that detaches and drops the map, since the save uses it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if there have been changes since the last save.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, every accessor and setter above returns its default or does nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. SET_ITEM and START do nothing. For saves and loads, an empty or
     * missing FILENAME falls back to currentFileName, and if both are empty, startSaver and
     * loadCache ignore the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // Do nothing here; service is started and waiting for intents.
        }
        else if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }

            // Defaults to false, which saves unconditionally. With true, the save runs only if
            // something changed since the last one.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        }
        else if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    filename = currentFileName;
            }

            loadCache(filename);
        }
        else if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

            deleteCachedFile(uri);
        }

        // If the service is killed after onStartCommand returns, don't call onStartCommand again.
        return START_NOT_STICKY;
    }
}
