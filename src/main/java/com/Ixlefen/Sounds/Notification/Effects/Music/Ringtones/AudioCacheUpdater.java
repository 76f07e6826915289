package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one (action
 * SET_DOWNLOADED; extras AUDIO_CACHE_FILENAME, KEY, PATH). The map is the one registered under
 * that name, else the one read from the file, else a new one. The item gets the path, cached
 * true and status DOWNLOADED, and the file is saved. SAVED, ERROR or CANCELLED is broadcast with
 * all the extras the request came with.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    private static final String BROADCAST = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set by onDestroy; an update that has not started by then is reported CANCELLED.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundCompat(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;

        if ((fileName == null) || (fileName.length() == 0) || (key == null) || (key.length() == 0))
            result = "ERROR";
        else if (destroyed)
            result = "CANCELLED";
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);

                if (map == null) {
                    try {
                        map = AudioCacheMap.readFile(this, fileName, AudioCacheService.getDefaultCapacity());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }

                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeFile(this, fileName);

                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);

        super.onDestroy();
    }
}
